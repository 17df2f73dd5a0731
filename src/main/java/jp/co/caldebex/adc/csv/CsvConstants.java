package jp.co.caldebex.adc.csv;

import java.io.File;

/**
 * CSVに関する定数を定義しているクラスです。
 */
public class CsvConstants {

    /** ファイル区切り **/
    public static final String FILE_SEPARATOR = File.separator;

    /** ファイル接頭辞区切り **/
    public static final String PREFIX_SEPARATOR = "_";

    /** CSVファイルエンコーディング　**/
    public static final String ENCODING = "UTF-8";

    /** 改行　**/
    public static final String CRLF = "\r\n";

    /** CSVファイル拡張子　**/
    public static final String EXTENTION_CSV = ".csv";
}
