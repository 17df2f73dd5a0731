/*
 * Command-line entry point that checks two arguments, an Excel file path and a command type, then
 * either writes a DB dump into the workbook through DumpManager or runs an insert through
 * InsertManager. Each rejected argument and each exception from the run is logged before being
 * thrown again, so a bad call ends the process with an exception rather than a quiet return.
 */
package jp.co.caldebex.adc;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * コマンドライン実行管理クラス
 */
public class CommandManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandManager.class);

    /** DBダンプコマンド */
    public static final String COMMAND_TYPE_DUMP = "dump";

    /** インサートコマンド */
    public static final String COMMAND_TYPE_INSERT = "insert";

    /**
     * コマンドライン実行
     * @param args 第1引数はExcelファイルのパス
     *             第2引数はコマンドタイプ
     *                  dump・・・DBダンプ取得。
     *                  insert・・・インサート実行。
     */
    public static void main(String[] args) {

        // A null array or fewer than two arguments is rejected before anything is read; arguments
        // after the second are ignored.
        if ((args == null) || (args.length < 2)) {
            String message = "引数の設定が不正です。 args:=" + Arrays.toString(args);
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        String xlsPath;
        try {
            // Canonicalising makes the logged path and the path given to the managers absolute; a
            // path that cannot be resolved is rejected here.
            xlsPath = new File(args[0]).getCanonicalPath();
        } catch (IOException e) {
            String message = "第1引数の設定が無効です。 args[0]:=" + args[0];
            LOGGER.error(message);
            throw new IllegalArgumentException(message, e);
        }

        String type = args[1];
        // コマンドタイプ指定が正しくない
        if (!(COMMAND_TYPE_DUMP.equals(type) || COMMAND_TYPE_INSERT.equals(type))) {
            String message = "第2引数の設定が無効です。 args[1]:=" + args[1];
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        LOGGER.info("コマンド実行を開始します。 エクセルファイルパス:=" + xlsPath + ", 実行タイプ:=" + type);

        try {
            // The check above leaves only dump or insert, so the else branch always means insert.
            if (COMMAND_TYPE_DUMP.equals(type)) {
                DumpManager manager = new DumpManager(xlsPath);
                manager.writeDbDump();
            } else {
                InsertManager manager = new InsertManager(xlsPath);
                manager.insertTable();
            }
        } catch (Exception e) {
            String message = "想定外のエラーが発生しました。";
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }

        LOGGER.info("コマンド実行を終了します。");
    }
}
