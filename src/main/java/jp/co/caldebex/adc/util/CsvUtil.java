/*
 * Converts between CSV text and lists of field strings. Both getCsvElements methods use the same
 * parsing rules: a field ends at an unquoted comma, a field that opens with a double quote may
 * contain commas, and two quotes inside it stand for one. The reader version keeps reading lines
 * while a quoted field is open, while the string version sees only its one line. getCsvLine goes
 * the other way and quotes only the fields that need it.
 */
package jp.co.caldebex.adc.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CSVユーティリティ.
 */
public class CsvUtil {
    private static final char DELIMITER = ',';
    private static final String EMPTY = "";

    /**
     * コンストラクタ.
     */
    private CsvUtil() {
    }

    /**
     * CSVの1行を読み込み、要素をリスト化して返却する.
     * <li>引用符の中で行が終わっている場合は、引用符が閉じるまで次の行も読み込む</li>
     *
     * @param br バッファー
     * @return 1行分の要素(読み込む行が無い場合はnull)
     * @throws IOException 入出力例外
     */
    public static List<String> getCsvElements(final BufferedReader br) throws IOException {

        // Returns null only at end of stream; an empty line gives an empty list.
        List<String> elements = new ArrayList<>();

        String line = null;
        if ((line = br.readLine()) == null) {
            return null;
        }
        // Each pass builds one field. The inner loop stops on the separating comma, and this
        // loop's own i++ steps past it. num counts characters taken for the field, so a quote
        // opens quoting only as the field's first character.
        for (int i = 0; i < line.length(); i++) {
            int num = 0;
            StringBuilder sb = new StringBuilder();
            boolean quoteFlg = false;
            while (i < line.length()) {
                char ch = line.charAt(i);
                if (!quoteFlg && ch == DELIMITER) {
                    // 文字列エスケープではなく、カンマの場合
                    break;
                } else if (ch == '"') {
                    if (num == 0) {
                        // エスケープ開始
                        quoteFlg = true;
                    } else if (quoteFlg) {
                        // エスケープ処理
                        if ((i + 1) < line.length()) {
                            // Inside quotes, two quotes in a row yield one quote and a quote
                            // followed by a comma closes the field; a quote followed by anything
                            // else returns only the fields completed so far.
                            if (line.charAt(i + 1) == '"') {
                                i++;
                                sb.append(line.charAt(i));
                            } else if (line.charAt(i + 1) != DELIMITER) {
                                // ここに来た場合、CSVの書き方がおかしいとみなす
                                return elements;
                            } else {
                                // カンマを読み飛ばす
                                quoteFlg = false;
                            }
                        } else {
                            quoteFlg = false;
                        }
                    } else {
                        // A quote in the middle of an unquoted field also ends parsing with only
                        // the fields completed so far.
                        return elements;
                    }
                } else {
                    sb.append(ch);
                }

                // A quoted field is still open at the end of a line, so the next line is read and
                // a line separator appended, one per empty line too, so blank lines inside the
                // value survive. i = -1 plus the i++ below restarts at index 0 of the new line. At
                // end of stream the open field is dropped.
                if (((i + 1) == line.length()) && quoteFlg) {
                    do {
                        if ((line = br.readLine()) == null) {
                            return elements;
                        }
                        sb.append(System.getProperty("line.separator"));
                    } while (line.length() == 0);
                    i = -1;
                }
                i++;
                num++;
            }
            elements.add(sb.toString());
        }

        // The loop ends at the last character, so a trailing comma would lose its empty final
        // field: "a,b," gives a and b from the loop and "" here. line is the last physical line
        // read.
        if ((line.length() != 0) && (line.charAt(line.length() - 1) == DELIMITER)) {
            elements.add(EMPTY);
        }
        return elements;
    }

    /**
     * リストを指定し、csvを生成して返却する.
     *
     * @param elements リスト
     * @return csv
     */
    public static String getCsvLine(List<String> elements) {
        // Null and empty elements both write nothing between commas. An element containing a
        // quote, comma, CR or LF is wrapped in quotes with each quote doubled, so a"b becomes
        // "a""b". An empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.size(); i++) {
            if (i != 0) {
                sb.append(',');
            }
            if (elements.get(i) == null) {
                sb.append(EMPTY);
            } else {
                String element = elements.get(i);
                if ((element.indexOf('"') >= 0) || (element.indexOf(',') >= 0) || (element.indexOf("\n") >= 0)
                        || (element.indexOf("\r") >= 0)) {
                    sb.append('"');
                    for (int j = 0; j < element.length(); j++) {
                        char ch = element.charAt(j);
                        if (ch == '"') {
                            sb.append("\"\"");
                        } else {
                            sb.append(ch);
                        }
                    }
                    sb.append('"');
                } else {
                    sb.append(element);
                }
            }
        }

        return sb.toString();
    }

    /**
     * CSVの1行を指定し、要素をリスト化して返却する.
     *
     * @param line CSVの1行
     * @return 要素のリスト
     */
    public static List<String> getCsvElements(String line) {


        // Same rules as the reader version, but a quoted field still open at the end of the line
        // returns only the fields before it: a,"b gives just a.
        List<String> elements = new ArrayList<>();

        for (int i = 0; i < line.length(); i++) {
            int num = 0;
            StringBuffer sb = new StringBuffer();
            boolean quoteFlg = false;
            while (i < line.length()) {
                char ch = line.charAt(i);
                if (!quoteFlg && ch == DELIMITER) {
                    // 文字列エスケープではなく、カンマの場合
                    break;
                } else if (ch == '"') {
                    if (num == 0) {
                        // エスケープ開始
                        quoteFlg = true;
                    } else if (quoteFlg) {
                        // エスケープ処理
                        if ((i + 1) < line.length()) {
                            if (line.charAt(i + 1) == '"') {
                              //エスケープ対象の"があった場合はスキップして、エスケープをとる
                                i++;
                                sb.append(line.charAt(i));
                            } else if (line.charAt(i + 1) != DELIMITER) {
                                // ここに来た場合、CSVの書き方がおかしいとみなす
                                return elements;
                            } else {
                                // カンマを読み飛ばす
                                quoteFlg = false;
                            }
                        } else {
                            quoteFlg = false;
                        }
                    } else {
                        return elements;
                    }
                } else {
                    sb.append(ch);
                }

                if (((i + 1) == line.length()) && quoteFlg) {
                    return elements;
                }
                i++;
                num++;
            }
            //１要素をリストにセット
            elements.add(sb.toString());
        }

        if ((line.length() != 0) && (line.charAt(line.length() - 1) == DELIMITER)) {
            elements.add(EMPTY);
        }
        return elements;
    }
}
