/*
 * Holds the layout of one file: its names, file type, classifier, separators, encoding, record
 * length, quoting delimiter and record definitions. The constructor sets every string to the empty
 * string and starts an empty definition list, so getters return non-null values unless a setter is
 * given null. fileType is the value FileDataReaderFactory matches to choose a reader.
 */
package jp.co.caldebex.adc.file;

import java.util.ArrayList;
import java.util.List;

/**
 * 中継ファイル一つ分の（ＰＭ）情報。
 *  DMｘ、ＤＳｘ読み込み時にレイアウトデータ格納用としても使用する。
 *
 *
 */
public class FileDefinition {

    private static final String EMPTY = "";
    /** 物理ファイル名 */
    private String physicalFileName;

    /** 論理ファイル名 */
    private String logicalFileName;

    /** ファイルタイプ */
    private String fileType;

    /** 弁別子 */
    private String classifier;

    /** レコード区切り文字 */
    private String recordSeparator;

    /** 項目区切り文字 */
    private String fieldSeparator;

    /** 文字エンコード　*/
    private String textEncoding;

    /** レコード長　*/
    private String recordLength;

    /** クォーティング区切り文字 */
    private String quotingDelimiter;

    /** レコード定義情報 */
    private List<RecordDefinition> recordDefinitions;

    /** 初期化 */
    public FileDefinition(){
        // Unset fields read as empty strings; for example, getFileType returns "" and
        // FileDataReaderFactory reports it as an unsupported file-type.
        logicalFileName = EMPTY;
        physicalFileName = EMPTY;
        fileType = EMPTY;
        classifier = EMPTY;
        recordSeparator = EMPTY;
        fieldSeparator = EMPTY;
        textEncoding = EMPTY;
        recordLength = EMPTY;
        quotingDelimiter = EMPTY;
        recordDefinitions = new ArrayList<RecordDefinition>();
    }

    /**
     * RecordDefinitionの追加
     * @param recordDefinition　PM定義情報
     */
    public void addRecordDefinition(RecordDefinition recordDefinition) {
        // Definitions keep insertion order, and duplicates are not checked.
        recordDefinitions.add(recordDefinition);
    }

    public String getLogicalFileName() {
        return logicalFileName;
    }

    public String getQuotingDelimiter() {
        return quotingDelimiter;
    }

    public void setQuotingDelimiter(String quotingDelimiter) {
        this.quotingDelimiter = quotingDelimiter;
    }

    public void setLogicalFileName(String logicalFileName) {
        this.logicalFileName = logicalFileName;
    }

    public String getPhysicalFileName() {
        return physicalFileName;
    }

    public void setPhysicalFileName(String physicalFileName) {
        this.physicalFileName = physicalFileName;
    }

    public String getTextEncoding() {
        return textEncoding;
    }

    public void setTextEncoding(String textEncoding) {
        this.textEncoding = textEncoding;
    }

    /**
     * @return recordLength
     */
    public String getRecordLength() {
        return recordLength;
    }

    /**
     * @param recordLength セットする recordLength
     */
    public void setRecordLength(String recordLength) {
        // The record length is kept as text; no numeric check is done here.
        this.recordLength = recordLength;
    }

    /**
     * Returns the internal list itself, so changes made through it alter this definition.
     */
    public List<RecordDefinition> getRecordDefinitions() {
        return recordDefinitions;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }

    public String getRecordSeparator() {
        return recordSeparator;
    }

    public void setRecordSeparator(String recordSeparator) {
        this.recordSeparator = recordSeparator;
    }

    public String getFieldSeparator() {
        return fieldSeparator;
    }

    public void setFieldSeparator(String fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
    }

    /**
     * @return レコード定義が1件のみの場合true
     */
    public boolean isSingleLayout() {
        // False both for zero definitions and for two or more.
        return recordDefinitions.size() == 1;
    }
}
