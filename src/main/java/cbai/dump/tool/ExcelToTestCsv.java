/*
 * Converts test-case sheets of an xlsx workbook into CSV files and a text file of JUnit-style
 * method stubs. The test cases are either the single name given as the fourth argument or every
 * sheet whose name matches "test" followed by non-whitespace. For each case, the reader's first
 * data set becomes a dump CSV per table under outDir, and its second becomes an expected CSV per
 * table under expectedDir. After all cases, a stub method for each one is collected and written to
 * ./case.txt.
 */
package cbai.dump.tool;

import jp.co.caldebex.adc.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.dump.TableData;
import jp.co.caldebex.adc.dump.TableDefinition;
import jp.co.caldebex.adc.dump.xlsx.TestCaseXlsxReader;

public class ExcelToTestCsv {

    public static void main(String[] args) {

        // With fewer than three arguments, only a usage line is printed and the method returns
        // normally.
        if (args.length < 3) {
            System.err.println("java -jar xlsxFile outDir expectedDir [testCase]");
            return;
        }
        String xlsxPath = args[0];
        String outPath = args[1];
        String expectedPath = args[2];

        List<String> testCaseList = new ArrayList<>();
        if (args.length > 3) testCaseList.add(args[3]);

        System.out.println("xlsxFile:" + xlsxPath);
        System.out.println("outDir:" + outPath);
        System.out.println("expectedDir:" + expectedPath);

        TestCaseXlsxReader reader = new TestCaseXlsxReader(xlsxPath);
        if(testCaseList.isEmpty()) {
            List<String> sheetNames = reader.readSheetNames();
            for (String name : sheetNames) {
                // matches must cover the whole name and needs at least one character after "test".
                // For example, "test01" is selected, while "test", "Test01" and "mytest" are not.
                if (name.matches("test\\S+")) {
                    testCaseList.add(name);
                }
            }
        }

        StringBuilder caseBuf = new StringBuilder();
        try {
            // テーブル定義を取得
            Map<String, TableDefinition> tableDefinitions = reader.readTableDefinition();

            StringBuilder sb = new StringBuilder();
            for (String testCase : testCaseList) {
                System.out.println("make " + testCase + "...");

                // Each list element maps table names to their data. Only indexes 0 and 1 are given
                // a file name below.
                List<Map<String, TableData>> testDataList = reader.readTestData(tableDefinitions, testCase);

                for (int i = 0; i < testDataList.size(); i++) {
                    for (String tableName : testDataList.get(i).keySet()) {
                        TableData tableData = testDataList.get(i).get(tableName);
                        // The one builder is reused for every table, so it is cleared here to keep
                        // earlier tables' rows out of this file.
                        sb.setLength(0);

                        int rowIndex = 0;
                        List<List<String>> insertDatas = tableData.getInsertDatas();
                        for (List<String> rowData : insertDatas) {
                            // Rows are separated by CRLF, with no line break after the last row.
                            if (rowIndex > 0) {
                                sb.append("\r\n");
                            }

                            int colIndex = 0;
                            for (String item : rowData) {
                                if (colIndex > 0) {
                                    sb.append(",");
                                }

                                // csv出力する際、"null"を文字列のnullではなく空文字列で出力する
                                if ("null".equals(item)) {
                                    // The literal text "null" becomes an empty quoted field. For
                                    // example, the row [a, null, x"y] is written as "a","","x""y".
                                    sb.append("\"").append("").append("\"");
                                } else {
                                    // 値の中の"は""にする
                                    sb.append("\"").append(String.valueOf(item).replace("\"", "\"\"")).append("\"");
                                }
                                colIndex++;
                            }

                            rowIndex++;
                        }

                        boolean isExpected = false;
                        String fileName = "";
                        // 2レコード目は期待値
                        if (i == 1) {
                            isExpected = true;
                            fileName = expectedPath + "/" + testCase + "_" + tableData.getPhysicalName()
                                    + "_expected.csv";
                            // 先頭レコードはダンプファイル
                        } else if (i == 0){
                            fileName = outPath + "/" + testCase + "_" + tableData.getPhysicalName() + ".csv";
                        }
                        // 期待値は空ファイルでも出力する
                        if (isExpected || sb.length() > 0) {
                            FileUtil.writeStringToFile(sb.toString(), fileName, "UTF-8");
                        }
                    }
                }

                // Appends a stub annotated with @Test whose method name is the test-case name and
                // whose body calls doTest(). All stubs are written together after the loop.
                caseBuf.append("    /**").append("\r\n");
                caseBuf.append(String.format("     * テストケース%s", testCase)).append("\r\n");
                caseBuf.append("     *").append("\r\n");
                caseBuf.append("     */").append("\r\n");
                caseBuf.append("    @Test").append("\r\n");
                caseBuf.append(String.format("    public void %s() {", testCase)).append("\r\n");
                caseBuf.append("        doTest();").append("\r\n");
                caseBuf.append("    }").append("\r\n");
            }

            // The relative path "./case.txt" resolves against the process working directory, not
            // against outDir.
            FileUtil.writeStringToFile(caseBuf.toString(), "./case.txt", "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
