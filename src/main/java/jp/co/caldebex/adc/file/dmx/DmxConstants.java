package jp.co.caldebex.adc.file.dmx;

import java.util.regex.Pattern;

/**
 * DMXレイアウトファイルを扱う際の定数クラスです。
 */
public class DmxConstants {

    /** DMXレイアウトのデータ種別 AN */
    public static final String DMX_DATA_TYPE_AN = "AN";
    /** DMXレイアウトのデータ種別 TP */
    public static final String DMX_DATA_TYPE_TP = "TP";
    /** DMXレイアウトのデータ種別 PD */
    public static final String DMX_DATA_TYPE_PD = "PD";
    /** DMXレイアウトのデータ種別 BIT */
    public static final String DMX_DATA_TYPE_BIT = "BIT";
    /** DMXレイアウトのデータ種別 CHARACTER */
    public static final String DMX_DATA_TYPE_CHARACTER = "CHARACTER";

    /** レイアウト定義ブロック開始文字 */
    public static final String RECORDLAYOUT_OPTION = "/RECORDLAYOUT";

    /** レイアウト定義ブロック開始文字 */
    public static final String DTL_OPTION = "/DTL";

    /** レイアウト定義ブロック終了文字 */
    public static final String END_OPTION = "/END";

    /** 入力ファイルオプション */
    public static final String INFILE_OPTION = "/INFILE";

    /** 入力/出力ファイルオプション */
    public static final String FILE_OPTION = "/FILE";
    
    /** 出力ファイルオプション */
    public static final String OUTFILE_OPTION = "/OUTFILE";

    /** レイアウトファイル拡張子 */
    public static final String LAYOUT_FILE_EXTENSION = ".ldtl";

	/** レイアウト定義ブロック開始文字 */
	public static final Pattern RECORDLAYOUT_PATTERN = Pattern
			.compile(RECORDLAYOUT_OPTION + "[ ]+([a-zA-Z_\\d]+)[ ]*\\{([a-zA-Z_\\d, ]+)\\}");

    /** 入力ファイルオプションパターン */
    public static final Pattern INFILE_PATTERN = Pattern.compile(INFILE_OPTION);

    /** レイアウト定義ブロックパターン */
    public static final Pattern DMX_DEFINITION_PATTERN = Pattern.compile(DTL_OPTION + " .+ " + END_OPTION);
}
