/*
 * Parses a DMX-style layout definition into a FileDefinition of fixed-length records. The whole
 * file is read as UTF-8 into one space-joined string. Each /RECORDLAYOUT name {…} block becomes a
 * RecordDefinition, and each comma-separated entry inside its braces becomes a FieldDefinition.
 * Field start positions come from a running bit count, so BIT fields pack inside bytes while other
 * types start on the next whole byte. convertDataType maps DMX type names to the engine's type
 * codes. Record length and physical file name are rewritten for every block, so the values of the
 * last block remain.
 */
package jp.co.caldebex.adc.file.dmx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.caldebex.adc.file.FieldDefinition;
import jp.co.caldebex.adc.file.FileDefinition;
import jp.co.caldebex.adc.file.LayoutFileParser;
import jp.co.caldebex.adc.file.RecordDefinition;

/**
 * DMXレイアウト定義ファイルを解析する機能を提供します。
 */
public class DmxLayoutFileParser implements LayoutFileParser {

    /** 空文字 */
    private static final String EMPTY = "";

    /** スペース */
    private static final String SPACE = " ";

    /** コンマ */
    private static final String COMMA = ",";

    /** ドット */
    private static final String DOT = ".";

    /** アンダースコア */
    private static final String LOW_LINE = "_";

    /** ファイル文字セット */
    private static final String FILE_ENCODING = "windows-31j";

    /** 定義ファイル文字セット */
    private static final String DEFINITION_FILE_ENCODING = "UTF-8";

    /** 物理ファイル名抽出用正規表現 */
    private static final String LAYOUT_NAME_SUFFIX = "_[0-9]*$";

    /** 定義解析用正規表現パターン */
    private static final Pattern DEFINITION_REGEX = Pattern.compile("[ ]*([a-zA-Z0-9_]+)[ ]+([a-zA-Z0-9_]+)[ ]+([a-zA-Z0-9_]+)[ ]*");

    /**
     * 解析対象のレイアウトファイル名を条件に、
     * 該当するファイルの解析結果を返します。
     * ファイルが空の場合はnullを返します。
     *
     * @param filePath レイアウトファイル名
     * @return レイアウトファイル解析結果
     */
    @Override
    public FileDefinition parse(String filePath) throws IOException {
        File layoutDtl = new File(filePath);
        String ldtl = null;
        try (FileInputStream inputStream = new FileInputStream(layoutDtl);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, DEFINITION_FILE_ENCODING);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append(SPACE);
            }
            // Lines are joined with a space and runs of spaces are collapsed to one, so a block
            // that spans several lines matches RECORDLAYOUT_PATTERN as a single string.
            ldtl = sb.toString().replaceAll("[ ]+", SPACE);
        }

        // An empty or blank file returns null. A file with no /RECORDLAYOUT block still returns a
        // definition that has only the text encoding set.
        if (ldtl == null || ldtl.trim().length() == 0) {
            return null;
        }

        FileDefinition fileDefinition = new FileDefinition();
        // The data file encoding is fixed at windows-31j, separate from the UTF-8 used to read
        // this definition file.
        fileDefinition.setTextEncoding(FILE_ENCODING);
        Matcher recordLayoutMatcher = DmxConstants.RECORDLAYOUT_PATTERN.matcher(ldtl);
        int startIndex = 0;
        // find(startIndex) resets the matcher and scans from the end of the previous block, so
        // blocks are consumed in order.
        while (recordLayoutMatcher.find(startIndex)) {
            // bitSize counts the bits used so far in the current record and restarts at zero for
            // each layout.
            int bitSize = 0;

            String layoutName = recordLayoutMatcher.group(1);
            RecordDefinition recordDefinition = new RecordDefinition();
            recordDefinition.setPhysicalRecordName(layoutName);
            recordDefinition.setLogicalRecordName(recordDefinition.getPhysicalRecordName());

            // フィールド解析
            String[] fieldElements = recordLayoutMatcher.group(2).split(COMMA);
            // Entries without three space-separated tokens fail DEFINITION_REGEX and are skipped
            // silently.
            for (String fieldElement : fieldElements) {
                Matcher fieldMatcher = DEFINITION_REGEX.matcher(fieldElement);
                if (fieldMatcher.find()) {
                    String fieldName = fieldMatcher.group(1);

                    String dataType = null;
                    String fieldSize = null;
                    // The size may come before or after the type: "AMT 5 AN" and "AMT AN 5" both
                    // give type AN with size 5. If neither token is all digits, the file is
                    // rejected. The type is upper-cased, so lowercase names map the same way.
                    if (fieldMatcher.group(2).matches("^\\d+$")) {
                        dataType = fieldMatcher.group(3).toUpperCase();
                        fieldSize = fieldMatcher.group(2);
                    } else if (fieldMatcher.group(3).matches("^\\d+$")) {
                        dataType = fieldMatcher.group(2).toUpperCase();
                        fieldSize = fieldMatcher.group(3);
                    } else {
                        throw new RuntimeException("想定しない定義ファイルを読み込みました。");
                    }

                    FieldDefinition fieldDefinition = new FieldDefinition();
                    fieldDefinition.setPhysicalName(fieldName);
                    fieldDefinition.setLogicalName(fieldName);
                    fieldDefinition.setDataType(convertDataType(dataType));
                    fieldDefinition.setFieldSize(fieldSize);
                    String startByteString = null;
                    // BIT fields get "byte,bit", both 1-based. With bitSize 10 the field starts at
                    // "2,3", and bitSize then grows by the field size in bits. A size too large
                    // for an int makes Integer.valueOf throw NumberFormatException.
                    if (DmxConstants.DMX_DATA_TYPE_BIT.equals(dataType)) {
                        // ビット型の場合、レコード開始位置を計算
                        startByteString = String.valueOf(bitSize / 8 + 1) //
                                + COMMA + String.valueOf(bitSize % 8 + 1);
                        // ビット数の合計を算出
                        bitSize += Integer.valueOf(fieldSize);
                    } else {
                        // バイト型のレコードの場合、レコード開始位置を算出
                        int tempStart = (bitSize / 8 + 1);
                        // Example: after a 3-bit field (bitSize 3), a 4-byte field gets tempStart
                        // 1 and r 3. bitSize becomes 0 + 32, and because r is non-zero the start
                        // moves to byte 2 and bitSize to 40, so the partly used byte is skipped.
                        int r = bitSize % 8;

                        // ビット数の合計を算出
                        bitSize = bitSize / 8 * 8 + Integer.valueOf(fieldSize) * 8;
                        // 端数ビットがある場合は次のバイト境界から開始
                        if (r > 0) {
                            tempStart++;
                            bitSize += 8;
                        }
                        startByteString = String.valueOf(tempStart);
                    }

                    fieldDefinition.setStartByte(startByteString);
                    recordDefinition.addFieldDefinition(fieldDefinition);
                }
            }

            // The record length rounds bitSize up to whole bytes: 40 bits give 5 and 43 bits give
            // 6.
            int recordLength = bitSize / 8;
            int r = bitSize % 8;
            if (r > 0) {
                recordLength ++;
            }

            fileDefinition.addRecordDefinition(recordDefinition);
            // These file-level values are set on the shared FileDefinition once per block, so each
            // block overwrites the previous one's values.
            fileDefinition.setRecordLength(String.valueOf(recordLength));
            // The physical name drops a trailing underscore-plus-digits suffix and turns the
            // remaining underscores into dots: SALES_DAT_01 becomes SALES.DAT.
            fileDefinition.setPhysicalFileName(layoutName.replaceAll(LAYOUT_NAME_SUFFIX, EMPTY).replaceAll(LOW_LINE, DOT));
            fileDefinition.setLogicalFileName(fileDefinition.getPhysicalFileName());
            fileDefinition.setFileType("Fixed");
            startIndex = recordLayoutMatcher.end();
        }

        return fileDefinition;
    }

    /**
     * DMXのデータ型を標準の型に変換します。
     * 
     * @param dataType DMXのデータ型
     * @return 変換後のデータ型
     */
    private String convertDataType(String dataType) {

        // Unrecognised types fall through to HEX, the same result as PD. AN, TP and CHARACTER all
        // become X, and only BIT keeps its own code.
        String converted = "HEX";
        if (DmxConstants.DMX_DATA_TYPE_BIT.equals(dataType)) {
            converted = "BIT";
        } else if (DmxConstants.DMX_DATA_TYPE_PD.equals(dataType)) {
            converted = "HEX";
        } else if (DmxConstants.DMX_DATA_TYPE_AN.equals(dataType)) {
            converted = "X";
        } else if (DmxConstants.DMX_DATA_TYPE_TP.equals(dataType)) {
            converted = "X";
        } else if (DmxConstants.DMX_DATA_TYPE_CHARACTER.equals(dataType)) {
            converted = "X";
        }
		return converted;
	}
}
