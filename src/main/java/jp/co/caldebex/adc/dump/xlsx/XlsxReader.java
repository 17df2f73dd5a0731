/*
 * Reads a dump workbook (.xlsx) fully into memory once in the constructor and serves its sheets to
 * callers through the DumpReader methods. The MAIN sheet supplies connection settings from its top
 * rows and dump or insert target tables from a list starting at row 10. DEFINITION supplies
 * per-table column definitions, and INSERT and DUMP hold table blocks that are parsed into
 * TableData. The map returned by readTableDefinition must be passed to readLastDump and
 * readInsertData, which drop any block whose physical table name has no definition. Every read
 * method looks up its sheet by name in the shared book, and close releases that book.
 */
package jp.co.caldebex.adc.dump.xlsx;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.caldebex.adc.dump.DumpReader;
import jp.co.caldebex.adc.dump.TableData;
import jp.co.caldebex.adc.dump.TableDefinition;
import jp.co.caldebex.adc.util.XlsxUtil;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * xlsxファイルからダンプ設定・テーブル定義・ダンプを読み込みます。
 * <p>
 * ブックはメモリに読み込み、ファイルは変更しません。
 */
public class XlsxReader implements DumpReader {

    /** 設定シート名 */
    private static final String MAIN_SHEET = "MAIN";

    /** 定義シート名 */
    private static final String DEFINITION_SHEET = "DEFINITION";

    /** インサートシート名 */
    private static final String INSERT_SHEET = "INSERT";

    /** ダンプシート名 */
    private static final String DUMP_SHEET = "DUMP";

    /** DB接続情報の最終行 */
    private static final int DB_SETTING_LAST_ROW = 7;

    /** テーブル一覧の開始行 */
    private static final int TABLE_LIST_START_ROW = 9;

    /** ダンプ対象列 */
    private static final int DUMP_COLUMN = 3;

    /** インサート対象列 */
    private static final int INSERT_COLUMN = 4;

    /** 物理テーブル名列 */
    private static final int PHYSICAL_TABLE_NAME_COLUMN = 6;

    /** 定義の開始ラベル */
    private static final String LOGICAL_TABLE_NAME = "LogicalTableName";

    /** 物理カラム名ラベル */
    private static final String PHYSICAL_COLUMN_NAME = "PhysicalColumnName";

    /** 論理名の接頭辞 */
    private static final String PREFIX_LOGICAL_TABLE_NAME = "LogicalTableName=";

    /** 物理名の接頭辞 */
    private static final String PREFIX_PHYSICAL_TABLE_NAME = "PhysicalTableName=";

    /** 削除されたレコードの接頭辞 */
    private static final String PREFIX_IGNORE_RECORD = "//";

    /** ダンプ開始を示す接頭辞 */
    private static final String START_DUMP = "OPERATION_NAME=";

    /** NULLを示す文字列 */
    private static final String NULL_VALUE = "null";

    /** 読込可能な日付文字列 */
    private static final Pattern DATE_PATTERN = Pattern
            .compile("(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?)?");

    /** TIMESTAMP型の出力形式 */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /** DATE型の出力形式 */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** 読み込んだワークブック */
    protected Workbook book;

    /**
     * 読込対象を指定してリーダを生成します。
     *
     * @param xlsxPath 読込対象のxlsxファイル
     */
    public XlsxReader(String xlsxPath) {
        // Try-with-resources closes the stream as soon as XSSFWorkbook has parsed it, so the
        // source file is not held open while the reader is in use; any IOException surfaces as an
        // unchecked RuntimeException carrying the path.
        try (InputStream is = new FileInputStream(xlsxPath)) {
            this.book = new XSSFWorkbook(is);
        } catch (IOException e) {
            throw new RuntimeException("エクセルファイルの読込みに失敗しました。パス=" + xlsxPath, e);
        }
    }

    /**
     * シート:MAINの1～8行目からDB接続情報を読み込みます。
     *
     * @return 項目名と値のマップ
     */
    @Override
    public Map<String, String> readDbSetting() {
        // LinkedHashMap keeps the settings in sheet row order; if a label appears twice, the value
        // from the lower row wins.
        Map<String, String> setting = new LinkedHashMap<>();
        Sheet sheet = book.getSheet(MAIN_SHEET);
        // Row indexes are zero-based, so indexes 0 through 7 are the sheet's rows 1 to 8; absent
        // rows are skipped.
        for (int rowIndex = 0; rowIndex <= DB_SETTING_LAST_ROW; rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            if (row != null) {
                String label = XlsxUtil.getStringValue(row.getCell(1));
                // Rows whose label cell (column B) is empty are skipped, while an empty value in
                // column C is still stored as an empty string.
                if (!label.isEmpty()) {
                    setting.put(label, XlsxUtil.getStringValue(row.getCell(2)));
                }
            }
        }
        return setting;
    }

    /**
     * シート:MAINからダンプ対象のテーブルを読み込みます。
     *
     * @return 物理テーブル名のリスト
     */
    @Override
    public List<String> readDumpTargets() {
        return readTargets(DUMP_COLUMN);
    }

    /**
     * シート:MAINからインサート対象のテーブルを読み込みます。
     *
     * @return 物理テーブル名のリスト
     */
    @Override
    public List<String> readInsertTargets() {
        return readTargets(INSERT_COLUMN);
    }

    /**
     * シート:MAINのテーブル一覧から、指定列に値がある行の物理テーブル名を読み込みます。
     *
     * @param column 対象を示す列
     * @return 物理テーブル名のリスト
     */
    private List<String> readTargets(int column) {
        List<String> targets = new ArrayList<>();
        Sheet sheet = book.getSheet(MAIN_SHEET);
        // Scanning starts at index 9 and runs to the last physical row, so rows above the table
        // list are never read as targets.
        for (int rowIndex = TABLE_LIST_START_ROW; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            if (row == null) {
                continue;
            }
            String tableName = XlsxUtil.getStringValue(row.getCell(PHYSICAL_TABLE_NAME_COLUMN));
            // A row counts only when both its flag cell and its physical name cell in column G are
            // non-empty; any text in the flag cell selects it, e.g. readInsertTargets (column 4)
            // picks a row with "o" in column E.
            if (!XlsxUtil.getStringValue(row.getCell(column)).isEmpty() && !tableName.isEmpty()) {
                targets.add(tableName);
            }
        }
        return targets;
    }

    /**
     * シート:DEFINITIONからテーブル定義を読み込みます。
     *
     * @return 物理テーブル名をキーにしたテーブル定義のマップ
     */
    @Override
    public Map<String, TableDefinition> readTableDefinition() {
        Map<String, TableDefinition> definitions = new LinkedHashMap<>();
        Sheet sheet = book.getSheet(DEFINITION_SHEET);
        int rowIndex = 0;
        // The outer loop skips rows until column A holds exactly "LogicalTableName"; the inner
        // loop then consumes the whole block, so rowIndex keeps advancing and the scan ends.
        while (rowIndex <= sheet.getLastRowNum()) {
            Row row = sheet.getRow(rowIndex);
            if (XlsxUtil.isEmpty(row) || !LOGICAL_TABLE_NAME.equals(XlsxUtil.getStringValue(row.getCell(0)))) {
                rowIndex++;
                continue;
            }
            // 空行までをラベルと値のリストのマップとして読み込む
            Map<String, List<String>> block = new LinkedHashMap<>();
            // Each row up to the next empty row becomes one entry keyed by its column A label; a
            // repeated label replaces the earlier row's values.
            while (!XlsxUtil.isEmpty(row = sheet.getRow(rowIndex))) {
                block.put(XlsxUtil.getStringValue(row.getCell(0)), readValues(row));
                rowIndex++;
            }
            // 物理カラム名の数に他の行の値の数を揃える
            List<String> physicalNames = block.get(PHYSICAL_COLUMN_NAME);
            // Trailing empty physical column names are trimmed so the column count follows the
            // last named column, e.g. ["ID","NAME","",""] becomes ["ID","NAME"].
            while (!physicalNames.isEmpty() && physicalNames.get(physicalNames.size() - 1).isEmpty()) {
                physicalNames.remove(physicalNames.size() - 1);
            }
            // Shorter lists are padded with empty strings up to that count; longer lists are not
            // cut.
            for (List<String> values : block.values()) {
                while (values.size() < physicalNames.size()) {
                    values.add("");
                }
            }
            TableDefinition definition = new TableDefinition(block);
            // A later block with the same physical table name replaces an earlier one.
            definitions.put(definition.getPhysicalName(), definition);
        }
        return definitions;
    }

    /**
     * 行の2列目以降の値を読み込みます。
     *
     * @param row 行
     * @return 値のリスト
     */
    private List<String> readValues(Row row) {
        List<String> values = new ArrayList<>();
        // getLastCellNum is one past the last cell index (and -1 for a row with no cells), so the
        // loop reads column B through the last cell, and each column index adds one entry, which
        // keeps positions aligned with columns even across gaps.
        for (int column = 1; column < row.getLastCellNum(); column++) {
            values.add(XlsxUtil.getStringValue(row.getCell(column)));
        }
        return values;
    }

    /**
     * シート:DUMPから最後のダンプを読み込みます。
     *
     * @param tableDefinitions テーブル定義
     * @return 物理テーブル名をキーにしたテーブルデータのマップ
     */
    @Override
    public Map<String, TableData> readLastDump(Map<String, TableDefinition> tableDefinitions) {
        Sheet sheet = book.getSheet(DUMP_SHEET);
        List<Integer> startRows = findStartRows(sheet);
        // No OPERATION_NAME= row means the sheet holds no dump yet, so an empty map is returned.
        if (startRows.isEmpty()) {
            return new LinkedHashMap<>();
        }
        // Only the block after the last start row is read, from the row below it to the sheet's
        // last row; e.g. start rows [0, 40] read rows 41 onward.
        return readTableDatas(sheet, startRows.get(startRows.size() - 1) + 1, sheet.getLastRowNum(), tableDefinitions);
    }

    /**
     * シート:INSERTからインサートデータを読み込みます。
     *
     * @param tableDefinitions テーブル定義
     * @return 物理テーブル名をキーにしたテーブルデータのマップ
     */
    @Override
    public Map<String, TableData> readInsertData(Map<String, TableDefinition> tableDefinitions) {
        Sheet sheet = book.getSheet(INSERT_SHEET);
        // The whole INSERT sheet is read; start markers play no part here.
        return readTableDatas(sheet, 0, sheet.getLastRowNum(), tableDefinitions);
    }

    /**
     * ダンプ開始行(OPERATION_NAME=)の行番号をシートの順に取得します。
     *
     * @param sheet シート
     * @return ダンプ開始行の行番号のリスト
     */
    protected List<Integer> findStartRows(Sheet sheet) {
        List<Integer> startRows = new ArrayList<>();
        for (int rowIndex = 0; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            // Only column A is checked, by prefix, so "OPERATION_NAME=" followed by any name
            // matches.
            if (row != null && XlsxUtil.getStringValue(row.getCell(0)).startsWith(START_DUMP)) {
                startRows.add(rowIndex);
            }
        }
        return startRows;
    }

    /**
     * 指定範囲の行からテーブルデータを読み込みます。
     * <p>
     * テーブル名2行、論理名、物理名の見出し行の後、空行までをデータ行とします。
     * 削除されたレコード(先頭が//)とテーブル定義のないテーブルは読み飛ばします。
     *
     * @param sheet シート
     * @param startRow 開始行
     * @param lastRow 最終行
     * @param tableDefinitions テーブル定義
     * @return 物理テーブル名をキーにしたテーブルデータのマップ
     */
    protected Map<String, TableData> readTableDatas(Sheet sheet, int startRow, int lastRow,
            Map<String, TableDefinition> tableDefinitions) {
        Map<String, TableData> tableDatas = new LinkedHashMap<>();
        int rowIndex = startRow;
        while (rowIndex <= lastRow) {
            // rowIndex is advanced as each row is taken, so after a match it already points at the
            // row below the LogicalTableName= row.
            Row row = sheet.getRow(rowIndex++);
            if (XlsxUtil.isEmpty(row) || !XlsxUtil.getStringValue(row.getCell(0)).startsWith(PREFIX_LOGICAL_TABLE_NAME)) {
                continue;
            }
            // The row directly below must hold the physical name; the prefix length is cut off
            // without checking the text, e.g. "PhysicalTableName=ITEMS" yields "ITEMS".
            String physicalName = XlsxUtil.getStringValue(sheet.getRow(rowIndex++).getCell(0))
                    .substring(PREFIX_PHYSICAL_TABLE_NAME.length());
            // 論理名の見出し行を読み飛ばし、物理名の見出し行を読み込む
            rowIndex++;
            // For a block starting at row r, column names come from row r+3 and data begins at
            // r+4.
            List<String> headers = XlsxUtil.convertToList(sheet.getRow(rowIndex++));

            List<Map<String, String>> records = new ArrayList<>();
            // Data stops at the first empty row or at lastRow, whichever comes first.
            while (rowIndex <= lastRow && !XlsxUtil.isEmpty(row = sheet.getRow(rowIndex))) {
                rowIndex++;
                // A row whose column A starts with "//" is consumed but not stored.
                if (XlsxUtil.getStringValue(row.getCell(0)).startsWith(PREFIX_IGNORE_RECORD)) {
                    continue;
                }
                Map<String, String> record = new LinkedHashMap<>();
                // Only as many cells as there are headers are read; extra cells are ignored, and a
                // repeated header keeps the value of its rightmost column.
                for (int column = 0; column < headers.size(); column++) {
                    record.put(headers.get(column), XlsxUtil.getStringValue(row.getCell(column)));
                }
                records.add(record);
            }
            // Blocks without a definition are still consumed row by row before being dropped, so
            // the scan resumes after them; a repeated table name keeps the later block.
            if (tableDefinitions.containsKey(physicalName)) {
                tableDatas.put(physicalName, new TableData(tableDefinitions.get(physicalName), records));
            }
        }
        return tableDatas;
    }

    /**
     * 日付文字列をデータ型に合わせた形式に変換します。
     * <p>
     * TIMESTAMPを含むデータ型は yyyy-MM-dd HH:mm:ss.SSS、その他のDATEを含むデータ型は
     * yyyy-MM-dd HH:mm:ss に変換します。読み込めない値はそのまま返却します。
     *
     * @param value 日付文字列(yyyy-MM-dd、yyyy/MM/dd、時刻・小数秒付きも可)
     * @param dataType データ型
     * @return 変換後の文字列
     */
    public static String convertDateString(String value, String dataType) {
        // Both null and the literal "null" marker pass through unchanged before dataType is looked
        // at.
        if (value == null || NULL_VALUE.equals(value)) {
            return value;
        }
        // TIMESTAMP is tested first, so a type containing both words gets millisecond output; any
        // other type containing DATE, such as DATETIME, gets whole seconds.
        DateTimeFormatter format = dataType.contains("TIMESTAMP") ? TIMESTAMP_FORMAT
                : dataType.contains("DATE") ? DATE_FORMAT : null;
        Matcher matcher = DATE_PATTERN.matcher(value.trim());
        // The pattern is matched against the trimmed text, but non-dates and non-date types return
        // the original untrimmed value.
        if (format == null || !matcher.matches()) {
            return value;
        }
        try {
            String fraction = matcher.group(7) == null ? "" : matcher.group(7);
            // The fraction is right-padded with zeros and cut to three digits to give
            // milliseconds, so ".5" becomes 500 and ".123456" becomes 123; this is then multiplied
            // by 1,000,000 for nanoseconds.
            fraction = (fraction + "000").substring(0, 3);
            LocalDateTime dateTime = LocalDateTime.of(Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)),
                    toInt(matcher.group(4)), toInt(matcher.group(5)), toInt(matcher.group(6)),
                    Integer.parseInt(fraction) * 1000000);
            // Example: "2020/1/2" with a DATE type has no time part, so hour, minute and second
            // are 0 and the result is "2020-01-02 00:00:00".
            return dateTime.format(format);
        } catch (DateTimeException e) {
            // Out-of-range fields such as month 13 or 2024-02-30 make LocalDateTime.of throw
            // DateTimeException, and the input comes back unchanged.
            return value;
        }
    }

    /**
     * 時刻の値を数値に変換します。
     *
     * @param value 時刻の値(省略時はnull)
     * @return 数値(省略時は0)
     */
    private static int toInt(String value) {
        // Only the optional time groups come here; a group the regex did not match is null and
        // counts as zero.
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Call this after all read methods, since each of them works on the shared book.
     */
    @Override
    public void close() throws IOException {
        // ファイルからは読込済みのため、ブックのみ解放する
        book.close();
    }
}
