/*
 * Checks ExcelToTestCsv, which reads sheets named "test" plus a number. It writes the first block
 * of each such sheet as a data CSV into one folder and the second as an expected CSV into another,
 * and lists the cases as test methods in case.txt in the working directory. The block helper
 * writes ITEMS blocks in the layout the dump reader expects.
 */
package cbai.dump.tool;

import static jp.co.caldebex.adc.TestBooks.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import jp.co.caldebex.adc.TestBooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * テストケースシートからのCSV出力(ExcelToTestCsv)
 */
class ExcelToTestCsvTest {

    /** 作業フォルダに出力されるケース一覧 */
    private static final Path CASE_TXT = Paths.get("case.txt");

    @TempDir
    Path dir;

    @AfterEach
    void removeCaseList() throws Exception {
        // case.txt goes to the working directory rather than the temp folder, so it is removed
        // after each test; deleteIfExists keeps this from failing when the file was never made.
        Files.deleteIfExists(CASE_TXT);
    }

    @Test
    void eachTestSheetGivesDataAndExpectedCsv() throws Exception {
        Path book = TestBooks.newWorkbook(dir, "jdbc:test");
        // The "null" marker must come out in the CSV as an empty quoted field.
        block(book, "test01", 0, "1", "pen", "2", "null");
        // A second block ten rows down on the same sheet supplies the expected data, and its "//2"
        // row must be left out.
        block(book, "test01", 10, "1", "pen2", "//2", "gone");
        block(book, "test02", 0, "5", "box");
        // A block with headers and no rows still produces an expected file, which is empty.
        block(book, "test02", 10);
        // A sheet named just "test" carries no case number and must produce no CSV.
        block(book, "test", 0, "9", "not a case");
        Path out = Files.createDirectories(dir.resolve("out"));
        Path expected = Files.createDirectories(dir.resolve("expected"));

        ExcelToTestCsv.main(new String[] { book.toString(), out.toString(), expected.toString() });
        assertEquals(Arrays.asList("test01_ITEMS.csv", "test02_ITEMS.csv"), sorted(out));
        // Every field is quoted, records are joined by CRLF, and the last record has no line
        // break.
        assertEquals("\"1\",\"pen\"\r\n\"2\",\"\"", read(out.resolve("test01_ITEMS.csv")));
        assertEquals("\"1\",\"pen2\"", read(expected.resolve("test01_ITEMS_expected.csv")));
        assertEquals("", read(expected.resolve("test02_ITEMS_expected.csv")));
        String cases = read(CASE_TXT);
        assertTrue(cases.contains("    public void test01() {\r\n        doTest();\r\n    }\r\n"));
        assertTrue(cases.contains("public void test02()"));

        // A fourth argument limits the run to the named case, and case.txt is rewritten to hold
        // only that case.
        ExcelToTestCsv.main(new String[] { book.toString(), out.toString(), expected.toString(), "test02" });
        assertTrue(read(CASE_TXT).contains("public void test02()"));
        assertFalse(read(CASE_TXT).contains("test01"));
    }

    /** OPERATION_NAME=から始まるITEMSの1ブロックを書き込む */
    private static void block(Path book, String sheet, int row, String... values) throws Exception {
        set(book, sheet, row, 0, "OPERATION_NAME=");
        set(book, sheet, row + 2, 0, "LogicalTableName=品目");
        set(book, sheet, row + 3, 0, "PhysicalTableName=ITEMS");
        set(book, sheet, row + 4, 0, "ID", "名称");
        set(book, sheet, row + 5, 0, "ID", "NAME");
        // Values come in pairs of ID and NAME, one pair per data row from row+6 onward.
        for (int i = 0; i < values.length; i += 2) {
            set(book, sheet, row + 6 + i / 2, 0, values[i], values[i + 1]);
        }
    }

    private static java.util.List<String> sorted(Path folder) {
        // File.list gives names in no guaranteed order, hence the sort before comparing.
        String[] names = new File(folder.toString()).list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static String read(Path path) throws Exception {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }
}
