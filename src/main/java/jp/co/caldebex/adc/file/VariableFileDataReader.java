/*
 * Reads a delimited text file and turns each logical line into a DataRecord of field strings. The
 * constructor resolves the separator and quote characters from the FileDefinition, including
 * backslash escapes, and opens the file in its text encoding. readRecord checks hasNext and splits
 * one record with getCsvElements, which may consume several physical lines for a quoted field
 * containing line breaks. It then chooses the record definition: the only one, or in multi-layout
 * files the first whose classifier column holds its classifier value.
 */
package jp.co.caldebex.adc.file;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class VariableFileDataReader implements FileDataReader {

    private static final String EMPTY = "";

    /**
     * Resolved once in the constructor; a definition value of backslash followed by t becomes a
     * tab.
     */
    private char fieldSeparator;

    private char quoteDelimiter;

    private FileDefinition fileDefinition;

    private BufferedReader reader;

    private String filePath;

    /**
     * コンストラクタ
     * @param filePath 入力ファイル
     * @param fileDefinition 動的データハンドラのレイアウト定義情報
     * @throws IOException ファイルが開けなかった場合
     */
    public VariableFileDataReader(String filePath, FileDefinition fileDefinition) throws IOException {
        this.filePath = filePath;
        this.fileDefinition = fileDefinition;
        // The separator and quote are parsed before the file is opened, so a bad value fails
        // without leaving a file open.
        fieldSeparator = getFieldSeparator(fileDefinition.getFieldSeparator());
        quoteDelimiter = getQuote(fileDefinition.getQuotingDelimiter());
        // An unsupported encoding name fails here with UnsupportedEncodingException, and the
        // file just opened is closed again.
        FileInputStream inputStream = new FileInputStream(this.filePath);
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, fileDefinition.getTextEncoding()));
        } catch (UnsupportedEncodingException e) {
            inputStream.close();
            throw e;
        }
    }

    /**
     * クローズ処理を行います。
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }

    /**
     * レコード処理を行います。
     * <ul>
     * <li>区切り文字、引用符区切り文字、フィールド定義に則って分割を行う。</li>
     * <li>分割したデータを該当するレコード定義とともにDataRecordに格納する</li>
     * </ul>
     * @return 読み込んだレコード。データがない場合は{@code null}
     * @throws IOException
     */
    @Override
    public DataRecord readRecord() throws IOException {
        // Unlike the fixed-length reader, an exhausted file gives null rather than an exception.
        if (!hasNext()) {
            return null;
        }
        List<String> dataList = getCsvElements(this.reader, this.fieldSeparator, this.quoteDelimiter);

        RecordDefinition recordDefinition = null;
        //ファイル上の構造がマルチの場合
        if (!fileDefinition.isSingleLayout()) {

            //分類識別子を取得する
            String classifier = fileDefinition.getClassifier();
            if (classifier.isEmpty()) {
                throw new RuntimeException("[classifier]が設定されていません。");
            }
            for (RecordDefinition tempRecordDefinition : fileDefinition.getRecordDefinitions()) {

                //ディクショナリ名に、分類識別子の物理名を指定し、フィールド定義を取得する。
                FieldDefinition fieldDefinition = tempRecordDefinition.getFieldDefinition(classifier);
                // In variable files the classifier field's start byte is its 1-based column
                // number; "2" reads dataList.get(1).
                int index = Integer.valueOf(fieldDefinition.getStartByte()).intValue() - 1;

                // A line with too few columns skips this candidate instead of failing.
                if (index < dataList.size()
                        && tempRecordDefinition.isApplicableTo(dataList.get(index))) {
                    recordDefinition = tempRecordDefinition;
                    break;
                }
            }
        } else {
            recordDefinition = fileDefinition.getRecordDefinitions().get(0);
        }

        DataRecord dataRecord = new DataRecord(recordDefinition);
        // The fields are stored exactly as split, whatever the number of fields the definition
        // has.
        dataRecord.setDataRecord(dataList);
        return dataRecord;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public boolean hasNext() throws IOException {
        if (reader == null) {
            return false;
        }
        // Peeks one character and resets only when one was read, leaving the reader on it for
        // readLine.
        reader.mark(1);
        int readSize = reader.read();

        if (readSize != -1) {
            reader.reset();
        }
        return readSize != -1;
    }

    /**
     * 1レコード分処理を行います。
     * <ul>
     * <li>区切り文字や引用符区切り文字を元にデータを分割する。</li>
     * <li>分割したデータをリストに追加</li>
     * </ul>
     * @param bufferedReader 入力ファイルのリーダー
     * @param fieldSeparator 区切り文字
     * @param quote 引用符区切り文字
     * @return リストに追加した1行（1レコード分）のCSVデータ
     * @throws IOException
     */
    private List<String> getCsvElements(BufferedReader bufferedReader, char fieldSeparator, char quote)
            throws IOException {

        List<String> elements = new ArrayList<>();
        String line = null;
        // Gives null at end of file; readRecord avoids this by checking hasNext first.
        if ((line = bufferedReader.readLine()) == null) {
            /* 最終行を読み込んだ場合 */
            return null;
        }

        // Each pass builds one field. The inner loop stops at an unquoted separator, and this
        // loop's index++ steps over it. "a,,b" gives "a", "" and "b", and an empty line gives no
        // fields.
        for (int index = 0; index < line.length(); index++) {
            boolean inQuote = false;
            StringBuilder sb = new StringBuilder();

            // i counts the characters seen in the current field, so only a quote at its first
            // position opens quoting.
            int i = 0;
            while (index < line.length()) {
                char ch = line.charAt(index);
                if (!inQuote && ch == fieldSeparator) {
                    break;
                }
                if (ch == quote) {
                    if (i == 0) {
                        /* データの先頭文字がQuote区切り文字 */
                        inQuote = true;
                    } else {
                        if (inQuote) {
                            if ((index + 1) < line.length()) {
                                if (line.charAt(index + 1) == quote) {
                                    // Inside quotes a doubled quote yields one quote character:
                                    // "a""b" gives a"b.
                                    sb.append(line.charAt(++index)); // 二重のダブルクォートの場合は一文字削る
                                } else if (line.charAt(index + 1) == fieldSeparator) {
                                    /* Quote＋フィールド区切り文字の場合 */
                                    inQuote = false;
                                } else {
                                    // A closing quote must be followed by the separator or the end
                                    // of the line; anything else throws.
                                    throw new IOException("想定外のデータを読み込みました。line:=" + line);
                                }
                            } else {
                                /* 最後に引用符で終わっているパターン */
                                inQuote = false; // 引用符内でなくなる
                            }
                        } else {
                            // A quote inside an unquoted field, as in ab"c, throws.
                            throw new IOException("想定外のデータを読み込みました。line:=" + line);
                        }
                    }
                } else {
                    sb.append(ch);
                }

                // A quoted field still open at the end of a line continues on the next line,
                // joined with '\n'. Each empty line read on the way also adds '\n', so "x, an
                // empty line, then y" gives x, two line breaks and y. If the file ends first, the
                // fields so far are returned without the open one.
                if ((index + 1) == line.length() && inQuote) {
                    /* フィールド内改行時 */
                    do {
                        if ((line = bufferedReader.readLine()) == null) {
                            return elements; /* 最終行を読み込んだ場合 */
                        }
                        sb.append('\n');
                    } while (line.length() == 0); // lineの長さが0（内容がない空行）の場合は無視。

                    // Scanning restarts at the new line's first character. i keeps counting, so a
                    // quote there closes or escapes instead of opening.
                    index = -1; /* 最後に、index++が呼ばれる。*/
                }
                index++;
                i++;
            }
            elements.add(sb.toString());
        }

        // The loop never starts a field after a final separator, so this adds the empty last
        // field: "a,b," gives "a", "b" and "". After a multi-line field this checks the last
        // physical line read.
        if (line.length() != 0) {
            /* 末尾がフィールドセパレータの場合は、
             * 空のデータとして取り扱う。 */
            if (line.charAt(line.length() - 1) == fieldSeparator) {
                elements.add(EMPTY);
            }
        }

        return elements;
    }

    /**
     * クオーティングデリミタを取得します。
     * @return クオーティングデリミタ
     */
    private static final char getQuote(String quoteValue) {
        // A one-character value is used as is. A backslash followed by t, b, r, n or f becomes
        // that control character, and a backslash followed by any other character gives that
        // character, so backslash plus a double quote gives a double quote. Other values with two
        // or more characters throw.
        int length = quoteValue.length();
        if (length == 0) {
            throw new RuntimeException("[field-separator]が設定されていません。");
        }
        if (length == 1) {
            return quoteValue.charAt(0);
        }
        if (length == 2 && quoteValue.charAt(0) == '\\') {
            char c = quoteValue.charAt(1);
            if (c == 't') {
                return '\t';
            }
            if (c == 'b') {
                return '\b';
            }
            if (c == 'r') {
                return '\r';
            }
            if (c == 'n') {
                return '\n';
            }
            if (c == 'f') {
                return '\f';
            }
            return c;
        }
        String msg = "[quoting-delimiter]に想定しない文字が設定されています。\n\t"
                + "quoting-delimiter" + quoteValue;
        throw new RuntimeException(msg);
    }

    /**
     * フィールド区切り文字を取得します。
     * @return フィールド区切り文字
     */
    private static final char getFieldSeparator(String fieldSeparatorValue) {
        // Same rules as getQuote: ";" stays ";", backslash plus t becomes a tab, and "ab" throws.
        int length = fieldSeparatorValue.length();
        if (length == 0) {
            throw new RuntimeException("[field-separator]が設定されていません。");
        }
        if (length == 1) {
            return fieldSeparatorValue.charAt(0);
        }
        if (length == 2 && fieldSeparatorValue.charAt(0) == '\\') {
            char c = fieldSeparatorValue.charAt(1);
            if (c == 't') {
                return '\t';
            }
            if (c == 'b') {
                return '\b';
            }
            if (c == 'r') {
                return '\r';
            }
            if (c == 'n') {
                return '\n';
            }
            if (c == 'f') {
                return '\f';
            }
            return c;
        }
        String msg = "[field-separator]に想定しない文字が設定されています。\n\t"
                + "field-separator:=" + fieldSeparatorValue;
        throw new RuntimeException(msg);
    }
}
