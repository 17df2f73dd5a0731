/*
 * Holds one record layout: its names, the classifier value that selects it in multi-layout files,
 * and its field definitions, kept both in order and by physical name. The readers walk
 * getFieldDefinitions to decode or store fields, and use getFieldDefinition with isApplicableTo to
 * pick the layout for a record.
 */
package jp.co.caldebex.adc.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * レコードのレイアウト定義を格納するクラスです。
 *
 */
public class RecordDefinition {

    /**
     * Names and the classifier value start as the empty string, so a definition never given a
     * classifier value matches only an empty classifier field.
     */
    private static final String EMPTY = "";

    private String physicalRecordName = EMPTY;

    private String logicalRecordName = EMPTY;

    private String classifierValue = EMPTY;

    /**
     * The order here is the order in which the readers decode and store fields.
     */
    private List<FieldDefinition> fieldList = new ArrayList<>();

    /**
     * Lookup by physical name; with a duplicate name the list keeps both entries but the map keeps
     * only the last.
     */
    private Map<String, FieldDefinition> fieldMap = new HashMap<>();

    public FieldDefinition getFieldDefinition(String fieldKey) {
        return fieldMap.get(fieldKey);
    }

    /**
     * QUEUE型のフィールドのレイアウト定義を設定する。
     * @param fieldDefinition フィールドのレイアウト定義
     */
    public void addFieldDefinition(FieldDefinition fieldDefinition) {
        String fieldName = fieldDefinition.getPhysicalName();
        fieldList.add(fieldDefinition);
        fieldMap.put(fieldName, fieldDefinition);
    }

    /**
     * QUEUE型のフィールドのレイアウト定義を取得する。
     * @return フィールドのレイアウト定義
     */
    public List<FieldDefinition> getFieldDefinitions() {
        // Returns the live list, so a caller's changes change this definition.
        return fieldList;
    }

    /**
     * 物理レコード名を取得します。
     * @return 物理レコード名
     */
    public String getPhysicalRecordName() {
        return physicalRecordName;
    }

    /**
     * 物理レコード名を設定します。
     * @param physicalRecordName  物理レコード名
     */
    public void setPhysicalRecordName(String physicalRecordName) {
        this.physicalRecordName = physicalRecordName;
    }

    /**
     * 論理レコード名を取得します。
     * @return  論理レコード名
     */
    public String getLogicalRecordName() {
        return logicalRecordName;
    }

    /**
     * 論理レコード名を設定します。
     * @param logicalRecordName  論理レコード名
     */
    public void setLogicalRecordName(String logicalRecordName) {
        this.logicalRecordName = logicalRecordName;
    }

    /**
     * 分類識別子の値を取得します。
     * @return 分類識別子の値
     */
    public String getClassifierValue() {
        return classifierValue;
    }

    /**
     * 分類識別子の値を設定します。
     * @param classifierValue 分類識別子の値
     */
    public void setClassifierValue(String classifierValue) {
        this.classifierValue = classifierValue;
    }

    /**
     * 自分のレコード定義が、指定された文字列に一致するか判定する。
     * @param value 文字列
     * @return 一致している場合{@code true}
     */
    public boolean isApplicableTo(String value) {
        // Exact, case-sensitive comparison with no trimming; a null value gives false.
        return classifierValue.equals(value);
    }

    /**
     * フィールドのレイアウト定義をまとめて追加する
     * @param fieldDefinitions 追加するフィールドのレイアウト定義
     */
    protected void addAllFieldDefinition(List<FieldDefinition> fieldDefinitions) {
        // Appends in the given order, with the same duplicate-name rule as addFieldDefinition.
        fieldList.addAll(fieldDefinitions);
        for (FieldDefinition fieldDefinition : fieldDefinitions) {
            fieldMap.put(fieldDefinition.getPhysicalName(), fieldDefinition);
        }
    }
}
