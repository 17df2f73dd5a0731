/*
 * Builds a dump Excel workbook from a classpath template and table definitions supplied by a
 * DefitinitionReader. createDumpExcelFile reads the definitions into an insertion-ordered map and
 * fills the DEFINITION sheet through writeDefinitions and writeDefinition. It then lists the same
 * tables, in the same order, on the MAIN sheet and writes the workbook to the output path. The
 * caller hands over ownership of the reader: it is closed in every case, whether the call succeeds
 * or fails.
 */
package cbai.dump.tool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.dump.ColumnDefinition;
import jp.co.caldebex.adc.dump.DefitinitionReader;
import jp.co.caldebex.adc.dump.TableDefinition;
import jp.co.caldebex.adc.util.LOGGER;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DumpUtil {

    private DumpUtil() {

    }

    /**
     * ダンプエクセルファイルを生成します。
     * <p>
     * @param reader
     * @param templateInputStream ダンプエクセルファイルの雛形を示すInputStream
     * @param outputExcelFile
     * @return 生成に成功した場合はtrue
     */
    public static boolean createDumpExcelFile(DefitinitionReader reader,
                                        InputStream templateInputStream,
                                        String outputExcelFile) {

        // テーブル定義情報を取得
        Map<String, TableDefinition> tableDefinitions = new LinkedHashMap<>();
        // The reader, the workbook and the output stream are closed in finally, in that order.
        FileOutputStream fos = null;
        Workbook book = null;
        try {
            // The template stream is fully read into memory here. Opening it before reading the
            // definitions means a bad template fails before the reader is used.
            book = new XSSFWorkbook(templateInputStream);
            // LinkedHashMap keeps the order in which the reader's map iterates. Both sheets walk
            // this one map, so row n on MAIN and the n-th block on DEFINITION describe the same
            // table.
            tableDefinitions.putAll(reader.readTableDefinition());

            // 存在チェック
            if (tableDefinitions.isEmpty()) {
                LOGGER.severeLog("Cacheが存在しない、または読込みに失敗しました");
                return false;
            }

            writeDefinitions(book, tableDefinitions);
            writeMainTableLists(book, tableDefinitions);

            // The output file is only opened once both sheets have been filled. A failure while
            // filling them therefore leaves any existing file untouched.
            fos = new FileOutputStream(outputExcelFile);
            book.write(fos);
            return true;
        } catch (IOException e) {
            LOGGER.severeLog("処理に失敗しました。");
            LOGGER.severeLog(e);
            return false;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (book != null) {
                try {
                    book.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * MAINシートのテーブルリストを設定します。
     * <p>
     * @param book
     * @param tableDefinitions
     */
    private static void writeMainTableLists(Workbook book, Map<String, TableDefinition> tableDefinitions) {
        // MAINシートに出力
        Sheet sheet = book.getSheet("MAIN");
        // Index 9 is zero-based, so the first table goes on the tenth sheet row. The template must
        // already contain rows from there on, each with cells 5 and 6, because getRow and getCell
        // return only existing ones and would give null otherwise.
        int rowIndex = 9;
        Iterator<Map.Entry<String, TableDefinition>> iterator = tableDefinitions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TableDefinition> entry = iterator.next();
            TableDefinition tableDefinition = entry.getValue();

            Row row = sheet.getRow(rowIndex++);
            row.getCell(5).setCellValue(tableDefinition.getLogicalName());
            row.getCell(6).setCellValue(tableDefinition.getPhysicalName());
        }
    }

    /**
     * DEFINITIONシートにテーブルの定義情報を出力します。
     * <p>
     * @param book
     * @param tableDefinitions
     */
    private static void writeDefinitions(Workbook book, Map<String, TableDefinition> tableDefinitions) {
        // DEFINITIONシートにテーブル定義出力
        Sheet sheet = book.getSheet("DEFINITION");
        // The first table block starts at the very top of the DEFINITION sheet. Each later block
        // starts at the index returned by the previous writeDefinition call.
        int rowIndex = 0;
        Iterator<Map.Entry<String, TableDefinition>> iterator = tableDefinitions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TableDefinition> entry = iterator.next();
            TableDefinition tableDefinition = entry.getValue();
            rowIndex = writeDefinition(tableDefinition, sheet, rowIndex);
        }
    }

    /**
     * 指定シートに指定テーブル定義情報を出力します。
     * <p>
     * @param tableDefinition
     * @param sheet
     * @param rowIndex 書き込み開始行
     * @return 次の書き込み開始行
     */
    private static int writeDefinition(TableDefinition tableDefinition, Sheet sheet, int rowIndex) {
        // LogicalTableName
        Row logicalTableName = sheet.createRow(rowIndex++);
        logicalTableName.createCell(0).setCellValue("LogicalTableName");
        logicalTableName.createCell(1).setCellValue(tableDefinition.getLogicalName());

        // PhysicalTableName
        Row physicalTableName = sheet.createRow(rowIndex++);
        physicalTableName.createCell(0).setCellValue("PhysicalTableName");
        physicalTableName.createCell(1).setCellValue(tableDefinition.getPhysicalName());

        // DataType
        Row dataTypeRow = sheet.createRow(rowIndex++);
        dataTypeRow.createCell(0).setCellValue("DataType");

        // ByteSize
        Row byteSizeRow = sheet.createRow(rowIndex++);
        byteSizeRow.createCell(0).setCellValue("ByteSize");

        // PK
        Row pkRow = sheet.createRow(rowIndex++);
        pkRow.createCell(0).setCellValue("PK");

        // LogicalColumnName
        Row logicalColumnNameRow = sheet.createRow(rowIndex++);
        logicalColumnNameRow.createCell(0).setCellValue("LogicalColumnName");

        // PhysicalColumnName
        Row physicalColumnNameRow = sheet.createRow(rowIndex++);
        physicalColumnNameRow.createCell(0).setCellValue("PhysicalColumnName");

        // 項目出力
        List<ColumnDefinition> columnDefinitions = tableDefinition.getColumnDefinitions();
        // Column i of the definition list goes into sheet column i + 1 on each of the five
        // per-column rows, so all attributes of one column line up vertically. A table with no
        // columns still gets its seven label rows.
        for (int i = 0; i < columnDefinitions.size(); i++) {
            ColumnDefinition columnDefinition = columnDefinitions.get(i);
            // DataType
            dataTypeRow.createCell(i + 1).setCellValue(columnDefinition.getDataType());

            // pk
            pkRow.createCell(i + 1).setCellValue(columnDefinition.getPkNum());

            // ByteSize
            byteSizeRow.createCell(i + 1).setCellValue(columnDefinition.getByteSize());

            // LogicalColumnName
            logicalColumnNameRow.createCell(i + 1).setCellValue(columnDefinition.getLogicalName());

            // PhysicalColumnName
            physicalColumnNameRow.createCell(i + 1).setCellValue(columnDefinition.getPhysicalName());
        }

        // This skips one row, leaving an empty separator between consecutive table blocks.
        rowIndex++;

        return rowIndex;
    }
}
