/*
 * Holds one field's layout definition as plain strings (physical and logical names, data type,
 * start position and size), set and read through getters and setters with no parsing or checks.
 */
package jp.co.caldebex.adc.file;

/**
 * フィールドのレイアウト定義を格納するクラスです。
 *
 */
public class FieldDefinition {

    /** 物理フィールド名 */
    private String physicalName;

    /** 論理フィールド名 */
    private String logicalName;

    /** データタイプ */
    private String dataType;

    /** 開始バイト(BIT型の場合は"バイト位置,ビット位置") */
    private String startByte;

    /** フィールド長(BIT型の場合はビット数) */
    private String fieldSize;

    public String getPhysicalName() {
        return physicalName;
    }

    public void setPhysicalName(String physicalName) {
        this.physicalName = physicalName;
    }

    public String getLogicalName() {
        return logicalName;
    }

    public void setLogicalName(String logicalName) {
        this.logicalName = logicalName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * The start position is kept as text, so the "byte,bit" form used for BIT fields is stored
     * exactly as given; nothing here splits or validates it.
     */
    public String getStartByte() {
        return startByte;
    }

    public void setStartByte(String startByte) {
        this.startByte = startByte;
    }

    public String getFieldSize() {
        return fieldSize;
    }

    public void setFieldSize(String fieldSize) {
        this.fieldSize = fieldSize;
    }
}
