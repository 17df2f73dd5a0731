package jp.co.caldebex.adc.file;

/**
 * ファイルダンプに関する定数クラスです。
 *
 *
 */
public class FileConstants {

    /* 固定長項目のフィールドタイプ */

    /** フィールドタイプ　最大バイト長 */
    public static final String DATA_TYPE_X = "X";
    /** フィールドタイプ　文字種指定あり 0-9 */
    public static final String DATA_TYPE_N = "N";
    /** フィールドタイプ　16進数 */
    public static final String DATA_TYPE_HEX = "HEX";
    /** フィールドタイプ　ビット */
    public static final String DATA_TYPE_BIT = "BIT";

/* ファイルタイプ */
    /** 固定長 */
    public static final String FILE_TYPE_FIXED = "Fixed";
    /** 可変長 */
    public static final String FILE_TYPE_VARIABLE = "Variable";


    /** 中継テーブル定義書 拡張子*/
    public static final String FMT_FILE_EXTENSION = ".fmt";
    /** データミキシング編集ツール レイアウト定義ファイル 拡張子 */
    public static final String DMX_LAYOUT_FILE_EXTENSION = ".ldtl";
    /** PM 拡張子一覧 */
    public static final String[] LAYOUT_FILE_EXTENSIONS = new String[] {FMT_FILE_EXTENSION,
            DMX_LAYOUT_FILE_EXTENSION };

}
