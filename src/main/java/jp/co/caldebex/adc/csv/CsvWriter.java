/*
 * Writes a TableData to a UTF-8 CSV file, one line per primary-key value in the order getPkValues
 * yields them. Each record map is first flattened into column-definition order by getDataList,
 * then formatted by CsvUtil.getCsvLine.
 */
package jp.co.caldebex.adc.csv;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.dump.ColumnDefinition;
import jp.co.caldebex.adc.dump.TableData;
import jp.co.caldebex.adc.util.CsvUtil;

public class CsvWriter {

    /**
     * 指定したテーブル情報をCSVへ出力する
     * @param outputDir CSVファイルの出力先ディレクトリ
     * @param prefix ファイル名プレフィックス
     * @param tableData CSV出力するテーブル情報
     */
    public static void writeCsv(final String outputDir, final String prefix, final TableData tableData) {

        // Example: outputDir "out", prefix "P1" and table "EMP" give "out" + separator +
        // "P1_EMP.csv"; an existing file of that name is truncated and rewritten.
        final String csvFilePath = outputDir + CsvConstants.FILE_SEPARATOR + prefix + "_" + tableData.getPhysicalName() + ".csv";

        try (FileOutputStream fos = new FileOutputStream(csvFilePath);
             OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
             BufferedWriter writer = new BufferedWriter(osw);
             ) {

            List<ColumnDefinition> columnDefinitions = tableData.getColumnDefinitions();
            for (String pkValue : tableData.getPkValues()) {

                String csvLine = CsvUtil.getCsvLine(getDataList(tableData.getRecord(pkValue), columnDefinitions));
                // Lines always end in CRLF, whatever the platform's separator.
                writer.write(csvLine + "\r\n");
            }
            writer.flush();

        } catch (Exception e) {
            throw new RuntimeException("CSV出力中にエラーが発生しました。", e);
        }
    }

    /**
     * Mapから対応するカラムの値を取り出し、List形式で返却する。<br>
     * @param record レコード(key:物理名)
     * @param columnDefinitions カラム定義
     * @return カラム定義順の値のリスト
     */
    private static final List<String> getDataList(final Map<String, String> record, final List<ColumnDefinition> columnDefinitions) {
        List<String> dataList = new ArrayList<>();
        for (ColumnDefinition columnDefinition : columnDefinitions) {
            // A column missing from the record adds null at its position, so the list always has
            // one entry per column definition.
            dataList.add(record.get(columnDefinition.getPhysicalName()));
        }
        return dataList;
    }
}
