/*
 * Command-line entry point that checks two arguments and then either dumps the database into an
 * Excel file or inserts the Excel file's data into tables. The first argument is turned into a
 * canonical path and the second must be exactly "dump" or "insert". Every failure is logged at
 * severe level and then rethrown, so the process ends with an exception instead of a silent
 * return.
 */
package cbai.dump.tool;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import jp.co.caldebex.adc.DumpManager;
import jp.co.caldebex.adc.InsertManager;
import jp.co.caldebex.adc.util.LOGGER;

public class CommandManager {

    public static final String COMMAND_TYPE_DUMP = "dump";

    public static final String COMMAND_TYPE_INSERT = "insert";

    public static void main(String[] args) {
        // A null array or fewer than two entries is rejected before any index is read. Extra
        // arguments beyond the second are ignored.
        if (args == null || args.length < 2) {
            String message = "引数の設定が不正です。 args:=" + Arrays.toString(args);
            LOGGER.severeLog(message);
            throw new IllegalArgumentException(message);
        }

        /* 第1引数(ダンプ情報ファイルパス)のチェック */
        String xlsPath = null;
        try {
            // getCanonicalPath resolves relative parts such as "." or ".." against the working
            // directory. It does not require the file to exist.
            xlsPath = new File(args[0]).getCanonicalPath();
        } catch (IOException e) {
            String message = "第1引数の設定が無効です。 args[0]:=" + args[0];
            LOGGER.severeLog(message);
            throw new IllegalArgumentException(message, e);
        }

        /* 第2引数(実行区分)のチェック */
        String type = args[1];
        // The comparison is case-sensitive, so "Dump" or "INSERT" is rejected.
        if (!COMMAND_TYPE_DUMP.equals(type) && !COMMAND_TYPE_INSERT.equals(type)) {
            String message = "第2引数の設定が無効です。 args[1]:=" + args[1];
            LOGGER.severeLog(message);
            throw new IllegalArgumentException(message);
        }

        LOGGER.infoLog("コマンド実行を開始します。 エクセルファイルパス:=" + xlsPath + ", 実行タイプ:=" + type);

        try {
            if (COMMAND_TYPE_DUMP.equals(type)) {
                // The dump is run with an empty String array as its second argument.
                DumpManager manager = new DumpManager(xlsPath, new String[0]);
                manager.writeDbDump();
            } else {
                InsertManager manager = new InsertManager(xlsPath);
                manager.insertTable();
            }
        } catch (Exception t) {
            String message = "想定外のエラーが発生しました。";
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.flush();
            message += "\n" + sw.toString();
            LOGGER.severeLog(message);
            throw new RuntimeException(message, t);
        }

        LOGGER.infoLog("コマンド実行を終了します。");
    }
}
