/*
 * Holds one record's field values as strings, next to the record definition they were read with.
 * The constructor copies the names, classifier value and field definitions from a given
 * RecordDefinition and starts with an empty value list. addData fills that list in order, so
 * getData(i) returns the i-th value added.
 */
package jp.co.caldebex.adc.file;

import java.util.ArrayList;
import java.util.List;

/**
 * PMとデータレコードを紐づけるためのクラス。
 *
 *
 */
public class DataRecord extends RecordDefinition {

    /** レコードデータ */
    private List<String> dataRecord;

    /**
     * 指定したRecordDefinitionからDataRecordを作成するコンストラクタ
     * @param recordDefinition PM定義
     */
    public DataRecord(RecordDefinition recordDefinition) {
        this.setPhysicalRecordName(recordDefinition.getPhysicalRecordName());
        this.setLogicalRecordName(recordDefinition.getLogicalRecordName());
        this.setClassifierValue(recordDefinition.getClassifierValue());
        this.addAllFieldDefinition(recordDefinition.getFieldDefinitions());
        dataRecord = new ArrayList<String>();
    }

    public List<String> getDataRecord() {
        return dataRecord;
    }

    public void setDataRecord(List<String> dataRecord) {
        this.dataRecord = dataRecord;
    }

    public void addData(String fieldData) {
        dataRecord.add(fieldData);
    }

    /**
     * 指定したIndexのカラムデータを取得します。
     *
     * @param i 取得対象の位置（０アリジン)
     * @return 取得データ
     */
    public String getData(int i) {
        // Throws IndexOutOfBoundsException when i is outside 0 to size-1.
        return dataRecord.get(i);
    }

}
