/*
 * Extends the xlsx reader with sheet listing and block-wise reading of test data from a named
 * sheet of the workbook the parent reader holds.
 */
package jp.co.caldebex.adc.dump.xlsx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.dump.TableData;
import jp.co.caldebex.adc.dump.TableDefinition;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * テストケースのxlsxファイルからテストデータを読み込みます。
 * <p>
 * テストケースのシートは、ダンプ開始行(OPERATION_NAME=)ごとに
 * テスト前のデータ、期待値の順でテーブルデータを保持します。
 */
public class TestCaseXlsxReader extends XlsxReader {

    /**
     * 読込対象を指定してリーダを生成します。
     *
     * @param xlsxPath 読込対象のxlsxファイル
     */
    public TestCaseXlsxReader(String xlsxPath) {
        super(xlsxPath);
    }

    /**
     * すべてのシート名をブックの順に取得します。
     *
     * @return シート名のリスト
     */
    public List<String> readSheetNames() {
        List<String> sheetNames = new ArrayList<>();
        // Sheet names come from the workbook opened by the parent reader.
        for (int i = 0; i < book.getNumberOfSheets(); i++) {
            sheetNames.add(book.getSheetName(i));
        }
        return sheetNames;
    }

    /**
     * 指定シートのテストデータを、ダンプ開始行ごとにシートの順で読み込みます。
     *
     * @param tableDefinitions テーブル定義
     * @param sheetName シート名
     * @return 物理テーブル名をキーにしたテーブルデータのマップのリスト
     */
    public List<Map<String, TableData>> readTestData(Map<String, TableDefinition> tableDefinitions, String sheetName) {
        Sheet sheet = book.getSheet(sheetName);
        List<Integer> startRows = findStartRows(sheet);
        List<Map<String, TableData>> testData = new ArrayList<>();
        // With no start rows the result is an empty list.
        for (int i = 0; i < startRows.size(); i++) {
            // Each block runs from the row after its start row to the row before the next start,
            // and the last block to the sheet's last row; start rows 0 and 10 with last row 25
            // give rows 1–9 and 11–25.
            int lastRow = (i + 1 < startRows.size()) ? startRows.get(i + 1) - 1 : sheet.getLastRowNum();
            testData.add(readTableDatas(sheet, startRows.get(i) + 1, lastRow, tableDefinitions));
        }
        return testData;
    }
}
