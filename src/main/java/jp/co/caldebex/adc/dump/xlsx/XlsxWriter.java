/*
 * Writes database dump tables, either plain table data or comparison results, into a sheet named
 * DUMP of an xlsx workbook, appending below whatever rows the sheet already holds. Each public
 * write call first places an OPERATION_NAME= start row. Then, for each table, it writes two
 * table-name rows, two header rows (logical then physical column names) and one row per record.
 * Before each block, getNextWriteIndex picks the blank gap from the sheet's current last row. The
 * workbook, sheet and style set are created together in a constructor and shared by all helpers.
 * write(List) saves to xlsxPath, writeNoCompare only fills the in-memory workbook, and close
 * releases the workbook without saving.
 */
package jp.co.caldebex.adc.dump.xlsx;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.dump.ColumnDefinition;
import jp.co.caldebex.adc.dump.CompareResult;
import jp.co.caldebex.adc.dump.DiffType;
import jp.co.caldebex.adc.dump.TableData;
import jp.co.caldebex.adc.util.XlsxStyle;
import jp.co.caldebex.adc.util.XlsxStyleUtil;
import jp.co.caldebex.adc.util.XlsxUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * xlsxファイルに対して結果をダンプします。
 *
 *
 */
public class XlsxWriter implements Closeable{

    /** ログ */
    private static final Logger LOGGER = LoggerFactory.getLogger(XlsxWriter.class);

    private static final String EQUAL = "=";

    /** 論理名の接頭辞*/
    private static final String PREFIX_LOGICAL_TABLE_NAME = "LogicalTableName"+EQUAL;

    /** 物理名の接頭辞*/
    private static final String PREFIX_PHYSICAL_TABLE_NAME = "PhysicalTableName"+EQUAL;

    /** 差分ダンプ時削除されたレコードの１カラムの先頭に付ける接頭辞 */
    private static final String PREFIX_IGNORE_RECORD = "//";

    /** ダンプ開始に示すレコード */
    private static final String START_DUMP = "OPERATION_NAME" + EQUAL;

    /** 出力シート名 */
    private static final String DUMP_SHEET = "DUMP";


    /** 各テーブルとのインターバル */
    private static final int TABLE_DUMP_INTERVAL = 2;

    /** 差分比較結果出力ファイル名 */
    private String xlsxPath;

    /** 出力ワークブック */
    private Workbook book;



    /** 出力対象のシート */
    private Sheet outputSheet;

    /** ｘｌｓｘの出力スタイル */
    private XlsxStyle dumpStyle;



    /**
     * 出力先を指定してコンストラクタを生成します。
     *  シート名は DUMPが作成されます。
     *
     * @param xlsxPath 出力先
     */
    public XlsxWriter(String xlsxPath) {
        // The path is kept so that write(List) later saves back to the same file that was opened
        // as the template.
        this.xlsxPath = xlsxPath;
        this.book = this.newWorkbook(xlsxPath);
        // Styles are built from this workbook because POI cell styles belong to the workbook that
        // created them, so this must follow newWorkbook.
        dumpStyle = XlsxStyleUtil.createXlsxStyle(book);
        // An existing DUMP sheet in the template is reused, so new dumps append below its rows; an
        // empty sheet is created only when it is missing.
        outputSheet = book.getSheet(DUMP_SHEET);
        if (outputSheet == null) {
            outputSheet = book.createSheet(DUMP_SHEET);
        }
    }

    /**
     * テンプレートを使用しないコンストラクタ
     */
    public XlsxWriter(){
        // No output path is set here; write(List) saves only after setXlsxPath has given one.
        this.book = new XSSFWorkbook();
        // Same order as the other constructor: styles from the new workbook first, then a fresh
        // DUMP sheet.
        dumpStyle = XlsxStyleUtil.createXlsxStyle(book);
        outputSheet = book.createSheet(DUMP_SHEET);
    }

    /**
     * 出力先を設定します。
     *
     * @param xlsxPath 出力先
     */
    public void setXlsxPath(String xlsxPath) {
        // Only changes where the next write(List) saves; the workbook content is not touched.
        this.xlsxPath = xlsxPath;
    }

    /**
     * テーブル単独のテーブルデータをダンプするメソッド
     *
     * ファイル出力は行わない。
     * @param tableDatas
     */
    public void writeNoCompare(List<TableData> tableDatas){

        /* 開始位置の検索 */
        int writeIndex = getNextWriteIndex(outputSheet);

        /** ダンプ開始レコードを出力 */
        Row dumpStartRow = outputSheet.createRow(writeIndex++);
        // The start row marks one dump operation; getNextWriteIndex later treats a last row
        // starting with OPERATION_NAME= as needing one blank row instead of two.
        CellStyle style = dumpStyle.getStartRowStyle();
        dumpStartRow.setRowStyle(style);

        Cell aCell = dumpStartRow.createCell( 0 );
        aCell.setCellStyle(style);
        aCell.setCellType(Cell.CELL_TYPE_STRING);
        aCell.setCellValue(START_DUMP);


        /* データ出力 */
        for(TableData tableData : tableDatas){
            // Each table calls getNextWriteIndex again through writeTableName, so its block starts
            // after every row created so far, including the start row just made.
            write(tableData);
        }

    }

    /**
     * 比較結果をｘＬＳＸ形式で出力するメソッド
     *
     * @param compareResults 比較結果のリスト
     * @throws IOException 処理中に何らかの入出力例外が発生した際にスローします。
     */
    public void write(List<CompareResult> compareResults) throws IOException {

        /* 出力開始位置の検索 */
        int writeIndex = getNextWriteIndex(outputSheet);

        /** ダンプ開始レコードを出力 */
        Row dumpStartRow = outputSheet.createRow(writeIndex++);
        CellStyle style = dumpStyle.getStartRowStyle();
        dumpStartRow.setRowStyle(style);

        Cell aCell = dumpStartRow.createCell( 0 );
        aCell.setCellStyle(style);
        aCell.setCellType(Cell.CELL_TYPE_STRING);
        aCell.setCellValue(START_DUMP);

        // 比較結果のデータ１つが１テーブル分に相当
        for(CompareResult compareResult : compareResults){
            write(compareResult);
        }
        // Saving happens once, after all tables are written; xlsxPath must be set, since new
        // File(null) throws NullPointerException.
        writeWorkbook(xlsxPath);
    }

    /**
     * １テーブル分の比較結果を出力するメソッド
     *
     */
    private void write(CompareResult compareResult){
        // CompareResult is passed where TableData is expected, so it is a TableData; its two name
        // rows come first, at the position getNextWriteIndex chooses.
        int writeRowIndex = writeTableName(compareResult);

        List<ColumnDefinition> columnDefinitions = compareResult.getColumnDefinitions();
        writeRowIndex = writeHeader(columnDefinitions, writeRowIndex);

        /** 更新もしくは追加されたデータレコードの出力 */
        for (String pkValue : compareResult.getPkValues()) {
            // Rows follow getPkValues order, each below the previous one; for example, with names
            // at rows 7-8 and headers at 9-10, the first record goes to row 11.
            writeDataRecord(compareResult.getRecord(pkValue), columnDefinitions,
                    compareResult.getDiffTypesOfRecord(pkValue), writeRowIndex++);

        }

        /** 削除されたレコードの出力 */
        for (Map<String, String> deletedRecord : compareResult.getDeletedRecords()) {
            // Deleted records continue right after the last updated or inserted row, with no blank
            // gap.
            writeDeletedRecord(deletedRecord, columnDefinitions, writeRowIndex++);
        }
    }

    /**
     * 削除されたレコードであることがわかるように出力する。
     *  １カラムの先頭に //（コメントアウト）を付ける。
     *
     * @param deletedRecord 削除されたレコード
     * @param columnDefinitions カラム定義
     * @param writeRowIndex 書き込み対象の行インデックス(0アリジン）
     */
    private void writeDeletedRecord(Map<String, String> deletedRecord, List<ColumnDefinition> columnDefinitions, int writeRowIndex){
        // Every cell gets the deleted style; only column 0 also carries the prefix, so the row
        // reads as commented out.
        Row deletedRecordRow = outputSheet.createRow(writeRowIndex);
        deletedRecordRow.setRowStyle(dumpStyle.getEmptyRowStyle());
        for(int colIndex = 0; colIndex < columnDefinitions.size(); colIndex++){
            Cell cell = deletedRecordRow.createCell(colIndex);
            cell.setCellType(Cell.CELL_TYPE_STRING);
            cell.setCellStyle(dumpStyle.getDeletedCellStyle());

            String value = deletedRecord.get(columnDefinitions.get(colIndex).getPhysicalName());
            if(colIndex == 0){
                // For example, a first-column value 1001 is written as //1001.
                value = PREFIX_IGNORE_RECORD + value;
            }

            cell.setCellValue(value);
        }
    }

    /**
     * １件のデータレコードを出力します。
     *  新規追加、更新された違いが判るように出力を行います。
     * @param record データレコード
     * @param columnDefinitions カラム定義
     * @param diffTypesOfRecord データレコードの各カラム（物理名をキー）の増減を表すdiffTypeのマップ
     * @param writeRowIndex 書き込み対象の行インデックス(0アリジン）
     */
    private void writeDataRecord(Map<String, String> record, List<ColumnDefinition> columnDefinitions,
            Map<String, DiffType> diffTypesOfRecord, int writeRowIndex){
        Row dataRecordRow = outputSheet.createRow(writeRowIndex);
        dataRecordRow.setRowStyle(dumpStyle.getEmptyRowStyle());
        for(int colIndex = 0; colIndex < columnDefinitions.size(); colIndex++){
            Cell cell = dataRecordRow.createCell(colIndex);
            cell.setCellType(Cell.CELL_TYPE_STRING);

            String colName = columnDefinitions.get(colIndex).getPhysicalName();

            // diffTypesOfRecord needs an entry for every column's physical name, because a null
            // DiffType reaches the switch in getCellStyle and throws NullPointerException.
            cell.setCellStyle(getCellStyle(diffTypesOfRecord.get(colName)));

            cell.setCellValue(record.get(colName));

        }
        // 更新されたレコードは先頭セルを更新用のスタイルにする
        if(diffTypesOfRecord.containsValue(DiffType.UPDATE)){
            dataRecordRow.getCell(0).setCellStyle(dumpStyle.getHeadStyleForUpdate());
        }
    }

    /**
     * DiffTypeに適したセルスタイルを返します。
     * @param diffType 比較結果としての増減タイプ
     * @return 対応するスタイル
     */
    private CellStyle getCellStyle(DiffType diffType){
        CellStyle cellStyle = null;
        // INSERT and UPDATE each get their own style, and any other DiffType value gets the normal
        // style.
        switch(diffType){
        case INSERT:
            cellStyle = dumpStyle.getInsertedStyle();
            break;
        case UPDATE:
            cellStyle = dumpStyle.getUpdatedStyle();
            break;

        default:
            cellStyle = dumpStyle.getNormalStyle();
            break;
        }
        return cellStyle;
    }

    /**
     * １件のデータレコードを出力します。
     *
     * @param record データレコード
     * @param columnDefinitions カラム定義
     * @param writeRowIndex 書き込み対象の行インデックス(0アリジン）
     */
    private void writeDataRecord(Map<String, String> record, List<ColumnDefinition> columnDefinitions, int writeRowIndex) {
        // Used for writeNoCompare's plain dumps: no row style, and every cell in the normal style
        // with no diff marking.
        Row dataRecordRow = outputSheet.createRow(writeRowIndex);
        for(int colIndex = 0; colIndex < columnDefinitions.size(); colIndex++){
            Cell cell = dataRecordRow.createCell(colIndex);
            cell.setCellType(Cell.CELL_TYPE_STRING);
            cell.setCellStyle(dumpStyle.getNormalStyle());
            cell.setCellValue(record.get(columnDefinitions.get(colIndex).getPhysicalName()));
        }
    }


    /**
     * テーブル名を出力します。
     * @param tableData テーブルデータ
     * @return 書き込み行（次にテーブル見出しを書き込み可能な行)
     */
    private int writeTableName(TableData tableData) {

        // Each table block starts from the sheet's current end, so blocks land below earlier rows.
        int writeRowIndex = getNextWriteIndex(outputSheet);

        String logicalTableName  = tableData.getLogicalName();
        // The logical name goes in the first row and the physical name in the next, each in column
        // 0 as the prefix plus the name, e.g. PhysicalTableName=ORDERS.
        writeTableName(PREFIX_LOGICAL_TABLE_NAME + logicalTableName, writeRowIndex++);
        String physicalTableName = tableData.getPhysicalName();
        writeTableName(PREFIX_PHYSICAL_TABLE_NAME + physicalTableName, writeRowIndex++);
        return writeRowIndex;
    }

    /**
     * 次の出力開始位置のインデックスを取得
     *
     * @return 次の開始位置（０アリジン)
     */
    private int getNextWriteIndex(Sheet sheet){

        // The gap before a block depends on what the last row holds: a start row gets one blank
        // row, anything else gets two.
        int lastIndex = sheet.getLastRowNum();

        int nextIndex = 0;

        // A last row index of 0 can mean an empty sheet or a sheet holding only row 0, so the else
        // branch tells these apart by whether row 0 is empty.
        if(lastIndex != 0){
            // 非空
            Row lastRow = sheet.getRow(lastIndex);

            // Example: a start row at index 5 gives one blank row at 6 and a result of 7; a data
            // row at 10 gives blanks at 11 and 12 and a result of 13.
            if(!XlsxUtil.isEmpty(lastRow) && XlsxUtil.getStringValue(lastRow.getCell(0)).startsWith(START_DUMP) ){
                /* 最終セルがダンプ開始の場合*/
                skipRow(sheet, 1);
            } else {
                skipRow(sheet, TABLE_DUMP_INTERVAL);
            }
            // This is read after skipRow so that the blank rows just added are counted.
            nextIndex = sheet.getLastRowNum() + 1;
        } else if( !XlsxUtil.isEmpty(sheet.getRow(0)) ){
            /* 差分ダンプの場合は、A1セルの時点でダンプがあるのでスキップ*/
            skipRow(sheet, 1);
            // Row 0 is occupied and row 1 was just left blank, so writing starts at 2.
            nextIndex = 2;
        }


        // The result stays 0 only when the last row index is 0 and row 0 counts as empty.
        return nextIndex;
    }

    /**
     * ヘッダ（論理名、物理名）を書き込みます。
     * @param columnDefinitions カラム定義
     * @param writeRowIndex　書き込み行(0アリジン）
     * @return 次に書き込み可能な行インデックス(0アリジン）
     */
    private int writeHeader(List<ColumnDefinition> columnDefinitions, int writeRowIndex){

        // Logical names go in the first header row and physical names in the second; the physical
        // names are the keys used to look up record values.
        Row logicalNameRow = outputSheet.createRow(writeRowIndex++);
        logicalNameRow.setRowStyle(dumpStyle.getEmptyRowStyle());

        Row physicalNameRow = outputSheet.createRow(writeRowIndex++);
        physicalNameRow.setRowStyle(dumpStyle.getEmptyRowStyle());

        for(int columnIndex = 0; columnIndex < columnDefinitions.size(); columnIndex++){
            ColumnDefinition columnDefinition = columnDefinitions.get(columnIndex);

            Cell logicalNameCell = logicalNameRow.createCell(columnIndex);
            logicalNameCell.setCellType(Cell.CELL_TYPE_STRING);
            logicalNameCell.setCellStyle(dumpStyle.getHeaderStyle());
            logicalNameCell.setCellValue(columnDefinition.getLogicalName());


            Cell physicalNameCell = physicalNameRow.createCell(columnIndex);
            physicalNameCell.setCellType(Cell.CELL_TYPE_STRING);
            physicalNameCell.setCellStyle(dumpStyle.getHeaderStyle());
            physicalNameCell.setCellValue(columnDefinition.getPhysicalName());

        }
        // Returns the given index plus 2 whatever the column count, even for an empty column list.
        return writeRowIndex;
    }

    /**
     *
     * @param name 設定するテーブル名
     * @param writeRowIndex 書き込み行(0アリジン）
     */
    private void writeTableName(String name, int writeRowIndex){
        // The name cell uses the empty-row style rather than the header style.
        Row row = outputSheet.createRow(writeRowIndex);
        row.setRowStyle(dumpStyle.getEmptyRowStyle());

        Cell cell = row.createCell(0);
        cell.setCellValue(name);
        cell.setCellType(Cell.CELL_TYPE_STRING);
        cell.setCellStyle(dumpStyle.getEmptyRowStyle());

    }


    /**
     * 指定した数分行をスキップ（空の行を挿入します）
     * @param sheet シート
     * @param interval スキップ数
     */
    private void skipRow(Sheet sheet, int interval){
        // Rows are appended after the current last row; for example, interval 2 on last row 10
        // creates rows 11 and 12, each with the empty-row style.
        int lastIndex = sheet.getLastRowNum();
        for(int i = 1; i <= interval; i++){
            sheet.createRow(lastIndex + i).setRowStyle(dumpStyle.getEmptyRowStyle());
        }

    }

    private Workbook newWorkbook(String xlsxPath){

        // The file at xlsxPath must already exist; it serves as the template that the dump is
        // added to.
        try {
            // ファイル指定でリソースパス作成して作成
            return new XSSFWorkbook(new FileInputStream(new File(xlsxPath)));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Both checked failures are wrapped unchecked so the constructor declares no
            // IOException.
            throw new RuntimeException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }


    /**
     * 対象のワークブックを任意xlsxPathに出力します。
     *
     * @param xlsxPath 出力先
     * @throws IOException 処理中に何らかの入出力例外が発生した際にスローします。
     */
    private void writeWorkbook(String xlsxPath) throws IOException {

        if (this.book != null) {
            if (this.outputSheet != null) {
                // try-with-resources closes the stream even if write fails; the target file is
                // overwritten with the whole workbook.
                try (FileOutputStream outputStream = new FileOutputStream(new File(xlsxPath))) {
                    outputSheet.getWorkbook().write(outputStream);
                } catch (FileNotFoundException e) {
                    // The error is logged and the same exception is rethrown to the caller of
                    // write(List).
                    LOGGER.error("エクセルファイルが存在しないのでDBダンプ出力が行えません。");
                    throw e;
                }
            }
        }
    }

    private void write(TableData tableData) {
        // Same layout as the comparison variant, but records use the plain writeDataRecord and no
        // deleted rows follow.
        int writeRowIndex = writeTableName(tableData);

        List<ColumnDefinition> columnDefinitions = tableData.getColumnDefinitions();
        writeRowIndex = writeHeader(columnDefinitions, writeRowIndex);

        for(String pkValue  : tableData.getPkValues()){
            writeDataRecord(tableData.getRecord(pkValue) , columnDefinitions, writeRowIndex++);
        }
    }

    @Override
    public void close() throws IOException {
        // Closing releases the workbook only; anything not already saved by write(List) is not
        // written to disk.
        if(this.book!=null){
            this.book.close();
        }
    }

}
