/*
 * Chooses a layout parser from the layout file's extension. A ".fmt" path gets the FMT parser and
 * a ".ldtl" path gets the DMX parser; any other path is rejected with a RuntimeException.
 */
package jp.co.caldebex.adc.file;

import jp.co.caldebex.adc.file.dmx.DmxLayoutFileParser;
import jp.co.caldebex.adc.file.fmt.FmtLayoutFileParser;

/**
 * ファイル定義のパーサーを提供するクラス
 *
 */
public class LayoutFileParserSupport {
    /**
     * One instance of each parser is created once and handed to every caller.
     */
    private static final LayoutFileParser FMT_LAYOUT_FILE_PARSER = new FmtLayoutFileParser();
    private static final LayoutFileParser DMX_LAYOUT_FILE_PARSER = new DmxLayoutFileParser();

    private LayoutFileParserSupport() {
    }

    /**
     * レイアウトファイルが定義されているファイルの拡張子を調査し、パーサーを提供を提供する
     *
     * @param filePath
     *            レイアウトファイルのパス
     * @return 指定されたファイルパスを元にFMT定義ファイルであるか DMX定義ファイルであるかを判定し、適切なパーサーを提供する。
     */
    public static final LayoutFileParser getLayoutFileParser(String filePath) {
        LayoutFileParser layoutFileParser = null;
        // The suffix check is case-sensitive, so "layout.FMT" is rejected.
        if (filePath.endsWith(".fmt")) {
            layoutFileParser = FMT_LAYOUT_FILE_PARSER;
        } else if (filePath.endsWith(".ldtl")) {
            layoutFileParser = DMX_LAYOUT_FILE_PARSER;
        }

        /*
         * サポート対象外のファイルが指定された場合
         */
        if (layoutFileParser == null) {
            throw new RuntimeException("対象外のファイルが指定されました。filePath:=" + filePath);
        }

        return layoutFileParser;
    }

}
