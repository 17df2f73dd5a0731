/*
 * Command-line entry point that builds a dump Excel workbook from a DB definition cache. It turns
 * the cache path and the output xlsx path into canonical paths. It then fills the classpath
 * template /DUMP.xlsx through DumpUtil.createDumpExcelFile, using a CacheReader as the source of
 * table definitions. If the workbook is created, it also writes a dump script and an insert script
 * beside the workbook.
 */
package cbai.dump.tool;

import jp.co.caldebex.adc.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import jp.co.caldebex.adc.dump.DefitinitionReader;
import jp.co.caldebex.adc.dump.cache.CacheReader;
import jp.co.caldebex.adc.util.LOGGER;

/**
 * DB定義Cacheから定義情報を読み込んで、ダンプエクセルを生成します。
 * <p>
 */
public class InitDumpExcelFromDBCache {

    public static void main(String[] args) {
        // A null array or fewer than two arguments is logged and rejected with
        // IllegalArgumentException before any path is resolved.
        if (args == null || args.length < 2) {
            String message = "引数の設定が不正です。 args:=" + Arrays.toString(args);
            LOGGER.severeLog(message);
            throw new IllegalArgumentException(message);
        }

        /* 第1引数(Cacheパス)のチェック */
        String cachePath = null;
        try {
            // Canonicalisation only normalises the path. A cache file that does not exist is not
            // rejected here and shows up later as an empty or failed read.
            cachePath = new File(args[0]).getCanonicalPath();
        } catch (IOException e) {
            String message = "第1引数の設定が無効です。 args[0]:=" + args[0];
            LOGGER.severeLog(message);
            throw new IllegalArgumentException(message, e);
        }

        /* 第2引数(エクセルファイルパス)のチェック */
        String xlsPath = null;
        try {
            xlsPath = new File(args[1]).getCanonicalPath();
        } catch (IOException e) {
            String message = "第2引数の設定が無効です。 args[1]:=" + args[1];
            LOGGER.severeLog(message);
            throw new IllegalArgumentException(message, e);
        }

        // キャッシュから定義情報読み込み
        DefitinitionReader reader =  new CacheReader(cachePath);
        // If the cache yields no table definitions, this returns false and no output file is
        // written.
        boolean result = DumpUtil.createDumpExcelFile(reader,
                InitDumpExcelFromDBCache.class.getResourceAsStream("/DUMP.xlsx"), xlsPath);

        /*
         * スクリプトファイル作成
         */
        if (result) {
            StringBuilder batSb = new StringBuilder();
            batSb.append("@echo off").append("\r\n");
            // The dump script passes only FileUtil.getFileName of the workbook path. The insert
            // script below passes the full canonical path.
            batSb.append(String.format("dump.bat %s", FileUtil.getFileName(xlsPath)));
            // Both scripts are written into the directory returned by FileUtil.getFilePath. Their
            // names are dump_ or insert_ followed by the workbook's file name and ".bat", so
            // running the tool again for the same workbook overwrites them.
            FileUtil.writeStringToFile(batSb.toString(),
                    String.format("%s/%s.bat", FileUtil.getFilePath(xlsPath), "dump_" + FileUtil.getFileName(xlsPath)),
                    null);

            // The builder is cleared so that the insert script does not contain the dump script's
            // lines.
            batSb.setLength(0);
            batSb.append("@echo off").append("\r\n");
            batSb.append(String.format("insert.bat %s", xlsPath));
            FileUtil.writeStringToFile(batSb.toString(),
                    String.format("%s/%s.bat", FileUtil.getFilePath(xlsPath), "insert_" + FileUtil.getFileName(xlsPath)),
                    null);
        }
    }
}
