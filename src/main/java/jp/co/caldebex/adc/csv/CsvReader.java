/*
 * Turns a UTF-8 CSV file into a TableData by pairing each row's fields, by position, with the
 * physical names of the given table definition's columns. The String overload only wraps the path
 * in a File and delegates. Rows are pulled one at a time through CsvUtil until it returns null. A
 * field-count mismatch or any read failure aborts the whole read with a RuntimeException, so no
 * partial TableData is returned.
 */
package jp.co.caldebex.adc.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.dump.ColumnDefinition;
import jp.co.caldebex.adc.dump.TableData;
import jp.co.caldebex.adc.dump.TableDefinition;
import jp.co.caldebex.adc.util.CsvUtil;

public class CsvReader {

    /**
     * 指定したCSVを読み込みTableDataに変換後返却する。<br>
     * @param csvPath 読み込むCSVパス
     * @param tableDefinition CSVに対応するテーブル定義
     * @return TableData
     */
    public static final TableData readCsv(final String csvPath, final TableDefinition tableDefinition) {
        File file = new File(csvPath);
        return readCsv(file, tableDefinition);
    }

    /**
     * 指定したCSVを読み込みTableDataに変換後返却する。<br>
     * @param csv 読み込むCSV
     * @param tableDefinition CSVに対応するテーブル定義
     * @return TableData
     */
    public static final TableData readCsv(final File csv, final TableDefinition tableDefinition) {

        List<Map<String, String>> records = new ArrayList<>();
        List<String> csvElements = null;
        List<ColumnDefinition> columnDefinitions = tableDefinition.getColumnDefinitions();

        try (FileInputStream fis = new FileInputStream(csv);
             InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
             BufferedReader reader = new BufferedReader(isr);) {

            while((csvElements = CsvUtil.getCsvElements(reader)) != null) {

                // A row with 3 fields against a 4-column definition fails here, before any of its
                // values are stored.
                if (csvElements.size() != columnDefinitions.size()) {
                    throw new RuntimeException("テーブルの項目数とCSVの要素数が一致しません");
                }

                // Keys are physical names, so if two columns share a name, the later field
                // overwrites the earlier one.
                Map<String, String> record = new HashMap<>();
                for (int i = 0; i < csvElements.size(); i++) {
                    record.put(columnDefinitions.get(i).getPhysicalName(), csvElements.get(i));
                }

                records.add(record);
            }

        } catch (Exception e) {
            // This catch also receives the mismatch exception above, which then reaches callers as
            // the cause of this wrapper.
            throw new RuntimeException("CSV読込み中にエラーが発生しました。", e);
        }

        TableData tableData = new TableData(tableDefinition, records);

        return tableData;
    }
}
