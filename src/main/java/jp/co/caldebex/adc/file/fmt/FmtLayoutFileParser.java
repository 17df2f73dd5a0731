/*
 * Parses a PP layout file (.fmt) into a FileDefinition for fixed- or variable-length data. The
 * file is read as UTF-8; full-line # comments are dropped, and all other lines are joined by
 * spaces into one string that every pattern then searches. Each file-level setting is taken from
 * the first match of its key. A [Classifier] section, if present, names the field whose value
 * tells record types apart. Each [Name] header starts a record whose field lines run up to the
 * next header, and convertDataType maps each field's type code. Any file type other than Fixed or
 * Variable yields null.
 */
package jp.co.caldebex.adc.file.fmt;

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
 * PPレイアウト定義ファイル（*.fmt）を解析する機能を提供します。
 * 対象ファイルが固定長または可変長の場合に解析結果を提供します。
 */
public class FmtLayoutFileParser implements LayoutFileParser {

    /** 空文字 */
    private static final String EMPTY = "";

    /** スペース */
    private static final String SPACE = " ";

    /** 全ファイルフォーマットパターン */
    private static final Pattern FILE_TYPE_PATTERN = Pattern.compile("file\\-type\\:\\s*\"([a-zA-z\\d]+)\"");

    /** 全テキスト文字コードパターン */
    private static final Pattern TEXT_ENCODING_PATTERN = Pattern.compile("text\\-encoding\\:\\s*\"([a-zA-z\\d\\-\\_]+)\"");

    /** 全レコードセパレータパターン */
    private static final Pattern RECORD_SEPARATOR_PATTERN = Pattern.compile("record\\-separator\\:\\s*\"([a-zA-z\\d]+)\"");

    /** レコード種別・一覧パターン */
    private static final Pattern RECORD_TYPE_PATTERN = Pattern.compile("\\[([a-zA-z\\d]+)\\]\\s*(#\\s*\\S*)*");

    /** クラシフィイヤパターン */
    private static final Pattern CLASSIFIER_PATTERN = Pattern.compile("\\[Classifier\\]");

    /** コメント行パターン */
    private static final Pattern COMMENT_LINE_PATTERN = Pattern.compile("^\\s*#");

    /** クラシフイヤ値ベース正規表現 */
    private static final String CLASSIFIER_VALUE_REGEX = "\\s+=\\s+\"*([a-zA-Z_\\-\\d]+)\"*";

    /** 全長さパターン */
    private static final Pattern RECORD_LENGTH_PATTERN = Pattern.compile("record\\-length\\:\\s*([a-zA-z\\d]+)");

    /** 固定長レコード・データ項目パターン */
    private static final Pattern FIXED_FIELD_PATTERN = Pattern
            .compile("(\\d+)\\s+([a-zA-Z\\d\\?\\_\\-]+)\\s+(X|N|XN|Z|SZ|P|SP|B|X9|SX9)\\((\\d+)\\)\\s+([a-zA-Z\\d\\(\\)\\_\"]*)\\s+(#\\s*\\S*)*");

    /** 可変長のレコード・データ項目パターン */
    private static final Pattern VARIABLE_FIELD_PATTERN = Pattern
            .compile("(\\d+)\\s+([a-zA-Z\\d\\?\\_\\-]+)\\s+(X|N|XN|Z|SZ|P|SP|B|X9|SX9)\\s+([a-zA-Z\\d\\(\\)\\_\"]*)\\s+(#\\s*\\S*)*");

    /** 引用符区切文字パターン */
    private static final Pattern QUOTING_DELIMITER_PATTERN = Pattern.compile("quoting\\-delimiter\\:\\s*\"([\\S]+)\"");

    /** データ区切文字パターン */
    private static final Pattern FIELD_SEPARATOR_PATTERN = Pattern.compile("field\\-separator\\:\\s*\"([\\S]+)\"");

    /** デフォルトの引用符区切文字 */
    private static final String DEFAULT_QUOTING_DELIMITER = "\\\"";

    /** ファイル数値ベースのデータ種別：X */
    private static final String FMT_DATA_TYPE_X = "X";

    /** ファイル数値ベースのデータ種別：N */
    private static final String FMT_DATA_TYPE_N = "N";

    /** ファイル数値ベースのデータ種別：XN */
    private static final String FMT_DATA_TYPE_XN = "XN";

    /** ファイル数値ベースのデータ種別：X9 */
    private static final String FMT_DATA_TYPE_X9 = "X9";

    /** ファイル数値ベースのデータ種別：SX9 */
    private static final String FMT_DATA_TYPE_SX9 = "SX9";

    /** ファイル数値ベースのデータ種別：Z */
    private static final String FMT_DATA_TYPE_Z = "Z";

    /** ファイル数値ベースのデータ種別：SZ */
    private static final String FMT_DATA_TYPE_SZ = "SZ";

    /** ファイル数値ベースのデータ種別：P */
    private static final String FMT_DATA_TYPE_P = "P";

    /** ファイル数値ベースのデータ種別：SP */
    private static final String FMT_DATA_TYPE_SP = "SP";

    /** ファイル数値ベースのデータ種別：B */
    private static final String FMT_DATA_TYPE_B = "B";

    /** PPレイアウトファイルのエンコーディング指定 */
    private static final String FMT_ENCODING = "UTF-8";

    /**
     * FMTファイルを解析し、ファイル定義を返します。
     * ファイルフォーマットが固定長・可変長以外の場合はnullを返します。
     * 
     * @param filePath FMTファイル名
     * @return 解析結果
     */
    @Override
    public FileDefinition parse(String filePath) throws IOException {

        File fmtFile = new File(filePath);
        String fileName = fmtFile.getName();
        // The physical file name is the name up to its first dot, so report.v2.fmt gives report. A
        // name without a dot makes indexOf return -1 and substring throw.
        String physicalFileName = fileName.substring(0, fileName.indexOf('.'));

        try (FileInputStream fis = new FileInputStream(fmtFile); InputStreamReader isr = new InputStreamReader(fis, FMT_ENCODING); BufferedReader reader = new BufferedReader(isr)) {
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // コメント行(#から始まる行) 読み飛ばし
                Matcher commentLineMatcher = COMMENT_LINE_PATTERN.matcher(line);
                // Only lines whose first non-blank character is # are dropped. A # later in a line
                // is kept, and it is what the logical-name groups of the header and field patterns
                // capture.
                if (commentLineMatcher.find()) {
                    continue;
                }
                // The appended space keeps tokens of adjacent lines apart. It also supplies the
                // trailing whitespace the field patterns require after each line's last token.
                sb.append(line).append(SPACE);
            }
            String fmt = sb.toString();

            // The settings read below each come from the first match anywhere in the joined text;
            // a missing key yields an empty string.
            String fileType = getFileType(fmt);
            if (!isTargetFileType(fileType)) {
                return null;
            }

            FileDefinition fileDefinition = new FileDefinition();
            fileDefinition.setPhysicalFileName(physicalFileName);
            // ファイルフォーマット
            fileDefinition.setFileType(fileType);
            // テキスト文字コード
            fileDefinition.setTextEncoding(getTextEncoding(fmt));
            // レコードセパレータ
            fileDefinition.setRecordSeparator(getRecordSeparator(fmt));
            // レコード長さ
            fileDefinition.setRecordLength(getRecordLength(fmt));
            // クラシフィイヤ
            String classifier = getClassifier(fmt, fileType);
            fileDefinition.setClassifier(classifier);
            // 引用符区切文字
            fileDefinition.setQuotingDelimiter(getQuotingDelimiter(fmt, fileType));
            // データ区切文字
            fileDefinition.setFieldSeparator(getFieldSeparator(fmt));

            int recordDefStartIndex = 0;
            // With a classifier, the record search starts just after the first occurrence of the
            // classifier's field name, which lies past the [Classifier] header. Without one, the
            // search starts at 0.
            boolean hasClassifier = !"".equals(classifier);
            Pattern classifierValuePattern = null;
            if (hasClassifier) {
                recordDefStartIndex = fmt.indexOf(classifier) + classifier.length();
                // The classifier name is placed into the regex as written, so a value pattern is
                // built per file.
                classifierValuePattern = Pattern.compile(classifier + CLASSIFIER_VALUE_REGEX);
            }

            // レコード種別とデータ項目
            Matcher recordTypeMatcher = RECORD_TYPE_PATTERN.matcher(fmt);
            int endFieldIndex;
            // recordDefStartIndex is set to the next header's start after each record, so headers
            // are visited one by one until find fails.
            while (recordTypeMatcher.find(recordDefStartIndex)) {
                RecordDefinition recordDefinition = new RecordDefinition();
                int recordTypeEndIndex = recordTypeMatcher.end();
                int fieldDefStartIndex = recordTypeEndIndex;
                // The header groups must be read here, because the find that follows reuses this
                // matcher and replaces its match with the next header.
                recordDefinition.setPhysicalRecordName(recordTypeMatcher.group(1));
                // The logical name is the inline comment after the header, including the # and at
                // most one following token; without a comment it is empty.
                String logicalRecordName = recordTypeMatcher.group(2) != null ? recordTypeMatcher.group(2) : "";
                recordDefinition.setLogicalRecordName(logicalRecordName);

                // The record's field area ends where the next header starts, or at the end of the
                // text for the last record.
                endFieldIndex = recordTypeMatcher.find(recordTypeEndIndex) ? recordTypeMatcher.start() : fmt.length();

                String classifierValue = "";
                if (hasClassifier) {
                    Matcher classifierValueMatcher = classifierValuePattern.matcher(fmt);
                    // Looks for "<classifier> = value" after this header, with optional quotes,
                    // e.g. Kbn = "1" gives 1; field definitions are then read from after that
                    // match. A value after the next record header belongs to that record.
                    if (classifierValueMatcher.find(recordTypeEndIndex) && classifierValueMatcher.start() < endFieldIndex) {
                        classifierValue = classifierValueMatcher.group(1);
                        fieldDefStartIndex = classifierValueMatcher.end();
                    }
                }
                // Records without a value inside their own area, and every record when there is no
                // classifier, get an empty classifier value.
                recordDefinition.setClassifierValue(classifierValue);

                // isTargetFileType has already limited fileType to Fixed or Variable, so one
                // branch always assigns the matcher. Matching runs only on this record's
                // substring, so field lines of other records are not picked up.
                Matcher fieldMatcher = null;
                if ("Fixed".equals(fileType)) {
                    fieldMatcher = FIXED_FIELD_PATTERN.matcher(fmt.substring(fieldDefStartIndex, endFieldIndex));
                } else if ("Variable".equals(fileType)) {
                    fieldMatcher = VARIABLE_FIELD_PATTERN.matcher(fmt.substring(fieldDefStartIndex, endFieldIndex));
                }
                // Each find resumes at the end of the previous field match, using indexes relative
                // to the substring.
                for (int tempIndex = 0; fieldMatcher.find(tempIndex); tempIndex = fieldMatcher.end()) {

                    FieldDefinition fieldDefinition = new FieldDefinition();
                    // Group 1, the leading number of the field line, becomes the start byte in
                    // both formats.
                    fieldDefinition.setStartByte(fieldMatcher.group(1));
                    fieldDefinition.setPhysicalName(fieldMatcher.group(2));
                    String dataType = fieldMatcher.group(3);
                    fieldDefinition.setDataType(convertDataType(dataType));
                    // Example for Fixed: "1 CODE X(5) ABC # Code" gives start 1, name CODE, type
                    // X, size 5 and logical name "# Code". Variable lines have no size in
                    // parentheses, so their comment is group 5 instead of group 6.
                    if ("Fixed".equals(fileType)) {
                        fieldDefinition.setFieldSize(fieldMatcher.group(4));
                        String logicalName = fieldMatcher.group(6) != null ? fieldMatcher.group(6) : "";
                        fieldDefinition.setLogicalName(logicalName);
                    } else if ("Variable".equals(fileType)) {
                        String logicalName = fieldMatcher.group(5) != null ? fieldMatcher.group(5) : "";
                        fieldDefinition.setLogicalName(logicalName);
                    }
                    recordDefinition.addFieldDefinition(fieldDefinition);
                }

                fileDefinition.addRecordDefinition(recordDefinition);
                // 次のレコード種別から検索を再開する
                recordDefStartIndex = endFieldIndex;
            }
            return fileDefinition;
        }
    }

    /**
     * ファイル属性の型をレイアウト解析エンジンのデータ種別に変換します。
     * 
     * @param dataType ファイル数値ベースのデータ種別
     * @return レイアウト解析エンジンのデータ種別
     */
    private String convertDataType(String dataType) {
        String converted = null;
        // N stays N, and X, XN, Z, SZ, X9 and SX9 all become X. P, SP and B throw for Fixed and
        // Variable files alike, and any other code throws as well.
        if (FMT_DATA_TYPE_N.equals(dataType)) {
            converted = "N";
        } else if (FMT_DATA_TYPE_X.equals(dataType) //
                || FMT_DATA_TYPE_XN.equals(dataType) //
                || FMT_DATA_TYPE_Z.equals(dataType) //
                || FMT_DATA_TYPE_SZ.equals(dataType) //
                || FMT_DATA_TYPE_X9.equals(dataType) //
                || FMT_DATA_TYPE_SX9.equals(dataType)) {
            converted = "X";
        } else if (FMT_DATA_TYPE_P.equals(dataType) //
                || FMT_DATA_TYPE_SP.equals(dataType) //
                || FMT_DATA_TYPE_B.equals(dataType)) {
            throw new RuntimeException("可変長フォーマットでデータタイプ：S, SP, Bはサポートされません。dataType:=" + dataType);
        } else {
            throw new RuntimeException("想定外のデータタイプが指定されています。。dataType:=" + dataType);
        }
		return converted;
	}

    /**
     * 取込対象のファイルフォーマット（固定長または可変長）かチェックします。
     * 
     * @param fileType ファイルフォーマット
     * @return true：取込対象ファイル
     */
    private boolean isTargetFileType(String fileType) {
        // The comparison is case-sensitive, so "fixed" or "variable" is not accepted.
        return "Fixed".equals(fileType) //
                || "Variable".equals(fileType);
    }

    /**
     * 全長さを取得します。
     * 
     * @param fmt PPレイアウトファイル
     * @return 全長さ
     */
    private String getRecordLength(String fmt) {
        // Returns the first record-length value as written, or an empty string when the key is
        // absent.
        String recordLength = EMPTY;
        Matcher matcher = RECORD_LENGTH_PATTERN.matcher(fmt);
        if (matcher.find()) {
            recordLength = matcher.group(1);
        }
        return recordLength;
    }

    /**
     * クラシフィイヤを取得します。
     * 
     * @param fmt PPレイアウトファイル
     * @param fileType ファイルフォーマット
     * @return クラシフィイヤ
     */
    private String getClassifier(String fmt, String fileType) {
        // The classifier is the name (group 2) of the first field definition after the
        // [Classifier] header: "1 Kbn X(1) ABC # Type" gives Kbn. It stays empty when there is no
        // header or no field line after it.
        String classifier = EMPTY;
        Matcher classifierMatcher = CLASSIFIER_PATTERN.matcher(fmt);
        if (classifierMatcher.find()) {
            Matcher matcher;
            if ("Fixed".equals(fileType)) {
                matcher = FIXED_FIELD_PATTERN.matcher(fmt);
                if (matcher.find(classifierMatcher.end())) {
                    classifier = matcher.group(2);
                }
            } else if ("Variable".equals(fileType)) {
                matcher = VARIABLE_FIELD_PATTERN.matcher(fmt);
                if (matcher.find(classifierMatcher.end())) {
                    classifier = matcher.group(2);
                }
            }
        }
        return classifier;
    }

    /**
     * データ区切文字を取得します。
     * 
     * @param fmt PPレイアウトファイル
     * @return データ区切文字
     */
    private String getFieldSeparator(String fmt) {
        String fieldSeparator = EMPTY;
        Matcher matcher = FIELD_SEPARATOR_PATTERN.matcher(fmt);
        if (matcher.find()) {
            fieldSeparator = matcher.group(1);
        }
        return fieldSeparator;
    }

    /**
     * 引用符区切文字を取得します。
     * 
     * @param fmt PPレイアウトファイル
     * @param fileType ファイルフォーマット
     * @return 引用符区切文字
     */
    private String getQuotingDelimiter(String fmt, String fileType) {
        String quotingDelimiter = EMPTY;
        // Only Variable files carry a quoting delimiter; Fixed files always get an empty string.
        if ("Variable".equals(fileType)) {
            Matcher matcher = QUOTING_DELIMITER_PATTERN.matcher(fmt);
            if (matcher.find()) {
                quotingDelimiter = matcher.group(1) != null ? matcher.group(1) : DEFAULT_QUOTING_DELIMITER;
            } else {
                // Without a quoting-delimiter key, the default is used: the two characters
                // backslash and double quote.
                quotingDelimiter = DEFAULT_QUOTING_DELIMITER;
            }
        }
        return quotingDelimiter;
    }

    /**
     * 全レコードセパレータを取得します。
     * 
     * @param fmt PPレイアウトファイル
     * @return 全レコードセパレータ
     */
    private String getRecordSeparator(String fmt) {
        String recordSeparator = EMPTY;
        // Returns the first record-separator value, or an empty string when the key is absent.
        Matcher matcher = RECORD_SEPARATOR_PATTERN.matcher(fmt);
        if (matcher.find()) {
            recordSeparator = matcher.group(1);
        }
        return recordSeparator;
    }

    /**
     * 全ファイルフォーマットを取得します。
     * 
     * @param fmt PPレイアウトファイル
     * @return 全ファイルフォーマット
     */
    private String getFileType(String fmt) {
        String fileType = EMPTY;
        // The result decides whether parse continues, so an absent key gives an empty type and
        // parse returns null.
        Matcher matcher = FILE_TYPE_PATTERN.matcher(fmt);
        if (matcher.find()) {
            fileType = matcher.group(1);
        }
        return fileType;
    }

    /**
     * 全テキスト文字コードを取得します。
     * 
     * @param fmt PPレイアウトファイル
     * @return 全テキスト文字コード
     */
    private String getTextEncoding(String fmt) {
        String textEncoding = EMPTY;
        // Returns the first text-encoding value, which may contain letters, digits, hyphens and
        // underscores.
        Matcher matcher = TEXT_ENCODING_PATTERN.matcher(fmt);
        if (matcher.find()) {
            textEncoding = matcher.group(1);
        }
        return textEncoding;
    }
}
