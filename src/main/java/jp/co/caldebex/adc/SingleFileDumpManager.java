/*
 * Dumps one data file into a single-sheet XLSX, laid out according to a definition workbook. main
 * reads all file definitions and picks the one whose key equals the target file's name, without
 * its directory. It then asks FileDataReaderFactory for a reader built from the path and that
 * definition, and streams the records into an SXSSF workbook. Each run of records with the same
 * physical record name gets a pair of header rows, and each record becomes one row. HEX and BIT
 * values are wrapped in markers by convertWriteValue. Missing arguments or a missing definition
 * exit with status 100; other failures are logged and main returns.
 */
package jp.co.caldebex.adc;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.file.DataRecord;
import jp.co.caldebex.adc.file.FieldDefinition;
import jp.co.caldebex.adc.file.FileDataReader;
import jp.co.caldebex.adc.file.FileDataReaderFactory;
import jp.co.caldebex.adc.file.FileDefinition;
import jp.co.caldebex.adc.file.FileDefinitionReader;
import jp.co.caldebex.adc.file.xlsx.FileDefinitionReaderXlsx;
import jp.co.caldebex.adc.util.XlsxStyle;
import jp.co.caldebex.adc.util.XlsxStyleUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 単独ファイルダンプ作成クラス.
 *
 * 引数: [ファイル定義書(XLSX)] [ダンプ対象ファイル] [出力ファイル名(XLSX)]
 */
public class SingleFileDumpManager {

    /** ロガー */
    private static final Logger LOGGER = LoggerFactory.getLogger(SingleFileDumpManager.class);

    /** 16進数のフィールド値接頭辞 */
    private static final String HEX_FIELD_VALUE_PREFIX = "$hex{";

    /** 2進数フィールドのフィールド値接頭辞 */
    private static final String BIT_FIELD_VALUE_PREFIX = "$bit{";

    /**
     * フィールド値の接尾辞
     */
    private static final String FIELD_VALUE_SUFFIX = "}";

    /**
     * メイン処理.
     *
     * @param args 引数
     */
    public static void main(String[] args) {
        // 引数のチェック
        if (args.length < 3) {
            // Runs before any args index is read, so fewer than three arguments never reach an
            // ArrayIndexOutOfBoundsException; arguments past the third are ignored.
            LOGGER.error("引数が不足しています。");
            System.exit(100);
        }
        String xlsxPath = args[0];
        String readTargetPath = args[1];
        String outputXlsx = args[2];

        FileDefinition fileDefinition = null;
        String readTargetName = null;
        // ファイル定義情報の取得
        try (FileDefinitionReader fileDefinitionReader = new FileDefinitionReaderXlsx()) {
            // The definition map is keyed by file name, so the lookup below uses only the last
            // path element, e.g. "/data/in/ABC.DAT" is looked up as "ABC.DAT".
            Map<String, FileDefinition> fileDefinitions = fileDefinitionReader.readFileDefinitions(xlsxPath);
            readTargetName = new File(readTargetPath).getName();
            fileDefinition = fileDefinitions.get(readTargetName);
            if (fileDefinition == null) {
                LOGGER.error("対象とするファイルの定義情報が見つかりません。");
                LOGGER.error("targetName:=" + readTargetName);
                // Listing every available key shows how the name on disk differs from the names in
                // the definition workbook.
                LOGGER.error("definition files:=" + fileDefinitions.keySet().toString());
                System.exit(100);
            }
        } catch (Throwable t) {
            // Unlike the checks above, this path does not call System.exit; main simply returns
            // without creating the output file.
            LOGGER.error("エラーが発生しました。処理を終了します。", t);
            return;
        }

        // ダンプの出力
        try (FileDataReader fileDataReader = FileDataReaderFactory.createFileDataReader(readTargetPath, fileDefinition)) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(outputXlsx)) {
                // SXSSF keeps only the newest 1000 rows in memory and flushes older ones to
                // temporary files, so rows must be created in increasing order; rowIndex only ever
                // increments, which keeps that rule.
                try (SXSSFWorkbook workbook = new SXSSFWorkbook(1000)) {
                    // 一枚のテーブルが収まるシートから成るxlsx
                    // ※シートが物理ファイルの単位、フィールドが物理ファイルの項目
                    Sheet sheet = workbook.createSheet(readTargetName);

                    // スタイルユーティリティ
                    XlsxStyle xlsxStyle = XlsxStyleUtil.createXlsxStyle(workbook);

                    // ファイル名を書き込む
                    int rowIndex = 0;
                    // Rows 0 and 1 hold the logical and physical file names; records start at row
                    // 2.
                    Cell logicalNameCell = sheet.createRow(rowIndex++).createCell(0);
                    logicalNameCell.setCellValue("LogicalFileName=" + fileDefinition.getLogicalFileName());
                    logicalNameCell.setCellStyle(xlsxStyle.getEmptyRowStyle());
                    Cell physicalNameCell = sheet.createRow(rowIndex++).createCell(0);
                    physicalNameCell.setCellValue("PhysicalFileName=" + fileDefinition.getPhysicalFileName());
                    physicalNameCell.setCellStyle(xlsxStyle.getEmptyRowStyle());

                    // Starts empty, so the first record's name normally differs and triggers a
                    // header pair, unless that name is itself empty.
                    String previousDataRecord = "";
                    while (fileDataReader.hasNext()) {
                        DataRecord dataRecord = fileDataReader.readRecord();
                        List<FieldDefinition> fieldDefinitions = dataRecord.getFieldDefinitions();

                        // ヘッダーの作成
                        if (!previousDataRecord.equals(dataRecord.getPhysicalRecordName())) {
                            // Headers are written whenever the record name changes from the
                            // previous record, not once per name: records A, A, B, A produce three
                            // header pairs, before rows 1, 3 and 4.
                            Row logicalNameRow = sheet.createRow(rowIndex++);
                            Cell logicalTopCell = logicalNameRow.createCell(0);
                            logicalTopCell.setCellStyle(xlsxStyle.getHeaderStyle());
                            logicalTopCell.setCellValue("LogicalFieldName");
                            for (int i = 0; i < fieldDefinitions.size(); i++) {
                                Cell cell = logicalNameRow.createCell(i + 1);
                                cell.setCellValue(fieldDefinitions.get(i).getLogicalName());
                                cell.setCellStyle(xlsxStyle.getHeaderStyle());
                            }
                            Row physicalNameRow = sheet.createRow(rowIndex++);
                            Cell physicalTopCell = physicalNameRow.createCell(0);
                            physicalTopCell.setCellStyle(xlsxStyle.getHeaderStyle());
                            physicalTopCell.setCellValue("PhysicalFieldName");
                            for (int i = 0; i < fieldDefinitions.size(); i++) {
                                Cell cell = physicalNameRow.createCell(i + 1);
                                cell.setCellValue(fieldDefinitions.get(i).getPhysicalName());
                                cell.setCellStyle(xlsxStyle.getHeaderStyle());
                            }
                        }

                        // フィールド値のXlsxライティング
                        Row dataRow = sheet.createRow(rowIndex++);
                        // Column 0 carries the record name and field i goes to column i + 1,
                        // matching the offsets used in both header rows.
                        Cell topCell = dataRow.createCell(0);
                        topCell.setCellStyle(xlsxStyle.getNormalStyle());
                        topCell.setCellValue(dataRecord.getPhysicalRecordName());

                        // A count mismatch is only printed to standard output; the loop below
                        // still runs over the number of field definitions.
                        if (fieldDefinitions.size() != dataRecord.getDataRecord().size()) {
                            System.out.println("エラー size:=" + dataRecord.getDataRecord().size());
                        }
                        for (int i = 0; i < fieldDefinitions.size(); i++) {
                            Cell cell = dataRow.createCell(i + 1);
                            cell.setCellStyle(xlsxStyle.getNormalStyle());
                            cell.setCellValue(convertWriteValue(dataRecord.getData(i), fieldDefinitions.get(i)));
                        }
                        // Updated only after the row is written, so the comparison above always
                        // sees the previous record's name.
                        previousDataRecord = dataRecord.getPhysicalRecordName();
                    }

                    // Xlsxの書き込み
                    workbook.write(fileOutputStream);
                    // Removes the temporary files SXSSF created for flushed rows, once the
                    // workbook has been written to the stream.
                    workbook.dispose();

                    LOGGER.info(
                        "ファイルダンプを正常に取得しました。inputFile:=" + readTargetPath + ", outputFile:=" + outputXlsx);
                } // end try
            } // end try
        } catch (Throwable t) {
            // Errors from reading, writing or closing are logged here and main ends normally,
            // without an exit status.
            LOGGER.error("エラーが発生しました。処理を終了します。", t);
        }
    } // end main

    /**
     * フィールド定義に応じたxlsxへの書き込み値を生成する.
     *
     * @param fieldValue フィールド値
     * @param fieldDefinition フィールド定義
     * @return xlsxへの書き込み値
     */
    private static String convertWriteValue(String fieldValue, FieldDefinition fieldDefinition) {
        // Any data type other than HEX or BIT, including a null type, leaves the value unchanged.
        String writeValue = fieldValue;

        String dataType = fieldDefinition.getDataType();
        // データ型によってxlsxへの書き込み値を加工
        if ("HEX".equals(dataType)) {
            writeValue = HEX_FIELD_VALUE_PREFIX + fieldValue + FIELD_VALUE_SUFFIX;
        } else if ("BIT".equals(dataType)) {
            writeValue = BIT_FIELD_VALUE_PREFIX + fieldValue + FIELD_VALUE_SUFFIX;
        }

        return writeValue;
    }
}
