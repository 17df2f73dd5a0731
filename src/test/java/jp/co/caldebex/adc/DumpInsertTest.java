/*
 * Runs dump and insert end to end against a fresh database from TestBooks.newDb and a workbook
 * from TestBooks.newWorkbook. It checks the DUMP sheet through TestBooks.rows and the tables
 * through TestBooks.query, which gives each row as its values joined by "|". The cases cover how a
 * second dump marks changes, that a dump pasted into INSERT restores the same data, rollback of
 * every table when one fails, an explicit DbSetting taking the workbook's place, and that a failed
 * connection leaves the file untouched.
 */
package jp.co.caldebex.adc;

import static jp.co.caldebex.adc.TestBooks.find;
import static jp.co.caldebex.adc.TestBooks.query;
import static jp.co.caldebex.adc.TestBooks.rows;
import static jp.co.caldebex.adc.TestBooks.set;
import static jp.co.caldebex.adc.TestBooks.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import jp.co.caldebex.adc.db.DbSetting;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ダンプとインサート(jp.co.caldebex.adc.CommandManager、cbai.dump.tool.CommandManager)
 */
class DumpInsertTest {

    @TempDir
    Path dir;

    @Test
    void secondDumpMarksUpdateInsertAndDelete() throws Exception {
        String url = TestBooks.newDb();
        Path book = TestBooks.newWorkbook(dir, url);
        // The first dump is the baseline the second one is compared against.
        CommandManager.main(new String[] { book.toString(), "dump" });
        // One update, one insert and one delete in ORDERS, plus one insert in LOGS: one change of
        // each kind.
        sql(url, "UPDATE ORDERS SET NAME = 'メロン' WHERE ORDER_NO = 1 AND LINE_NO = 2",
                "INSERT INTO ORDERS VALUES (3, 1, 'もも', NULL, NULL, NULL)",
                "DELETE FROM ORDERS WHERE ORDER_NO = 2", "INSERT INTO LOGS VALUES ('more', NULL)");
        // The second dump is appended below the first, so its block starts at the later
        // OPERATION_NAME= row.
        CommandManager.main(new String[] { book.toString(), "dump" });

        List<List<String>> dump = rows(book, "DUMP");
        List<Integer> starts = find(dump, "OPERATION_NAME=");
        assertEquals(2, starts.size());
        // get(1) picks the second dump's ORDERS block; its data starts three rows below the
        // PhysicalTableName row, after the logical and physical header rows.
        int orders = find(dump, "PhysicalTableName=ORDERS").get(1) + 3;
        // An unchanged row shows NULL as "null", a timestamp with milliseconds, and a binary value
        // as 0x followed by upper-case hex.
        assertEquals(Arrays.asList("1", "1", "りんご", "null", "2024-01-02 03:04:05.000", "0x0102FF"), dump.get(orders));
        // The updated row stays in its place with the new value.
        assertEquals(Arrays.asList("1", "2", "メロン", "note", "null", "null"), dump.get(orders + 1));
        // The new row (3, 1) follows the kept rows, and the deleted row (2, 1) comes last with
        // "//" before its first cell, the prefix XlsxReader skips when reading.
        assertEquals(Arrays.asList("3", "1", "もも", "null", "null", "null"), dump.get(orders + 2));
        assertEquals(Arrays.asList("//2", "1", "ぶどう", "null", "null", "null"), dump.get(orders + 3));
        int logs = find(dump, "PhysicalTableName=LOGS").get(1) + 3;
        // This LOGS value is written in whole seconds, without milliseconds.
        assertEquals(Arrays.asList("start", "2024-05-06 00:00:00"), dump.get(logs));
        // logs+2 is the row added by the INSERT statement; the row between them is not checked.
        assertEquals(Arrays.asList("more", "null"), dump.get(logs + 2));

        try (InputStream is = new FileInputStream(book.toFile()); XSSFWorkbook workbook = new XSSFWorkbook(is)) {
            XSSFSheet sheet = workbook.getSheet("DUMP");
            // Only the changed NAME cell of the updated row is italic; that row's first cell is
            // filled light cornflower blue, the inserted row rose, and the deleted row 25% grey.
            assertEquals(false, sheet.getRow(orders).getCell(2).getCellStyle().getFont().getItalic());
            assertEquals(true, sheet.getRow(orders + 1).getCell(2).getCellStyle().getFont().getItalic());
            assertEquals(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex(),
                    sheet.getRow(orders + 1).getCell(0).getCellStyle().getFillForegroundColor());
            assertEquals(IndexedColors.ROSE.getIndex(), sheet.getRow(orders + 2).getCell(5).getCellStyle().getFillForegroundColor());
            assertEquals(IndexedColors.GREY_25_PERCENT.getIndex(),
                    sheet.getRow(orders + 3).getCell(1).getCellStyle().getFillForegroundColor());
        }
    }

    @Test
    void dumpedBlockInsertsBackTheSameValues() throws Exception {
        String url = TestBooks.newDb();
        Path book = TestBooks.newWorkbook(dir, url);
        // 連結すると同じ文字列になるキー
        sql(url, "INSERT INTO ORDERS VALUES (1, 23, 'x', NULL, NULL, NULL), (12, 3, 'y', NULL, NULL, NULL)");
        // The reference rows include keys (1, 23) and (12, 3), which join to the same string
        // "123", so a key built by plain concatenation would lose one of them.
        List<String> orders = query(url, "SELECT * FROM ORDERS ORDER BY 1, 2");
        List<String> logs = query(url, "SELECT * FROM LOGS ORDER BY 1");
        CommandManager.main(new String[] { book.toString(), "dump" });

        // DUMPの内容をそのままINSERTに写して、DBを入れ替える
        List<List<String>> dump = rows(book, "DUMP");
        // Every DUMP row, the OPERATION_NAME= line included, is copied to the same position on
        // INSERT; the insert reader passes over that line because it only looks for
        // LogicalTableName= rows.
        for (int i = 0; i < dump.size(); i++) {
            set(book, "INSERT", i, 0, dump.get(i).toArray(new String[0]));
        }
        // The extra 'other' row in LOGS must be gone afterwards for the equality below to hold, so
        // insert has to replace the table's contents.
        sql(url, "DELETE FROM ORDERS", "DELETE FROM LOGS", "INSERT INTO LOGS VALUES ('other', NULL)");
        cbai.dump.tool.CommandManager.main(new String[] { book.toString(), "insert" });

        assertEquals(orders, query(url, "SELECT * FROM ORDERS ORDER BY 1, 2"));
        assertEquals(logs, query(url, "SELECT * FROM LOGS ORDER BY 1"));
        // "0x0102FF" goes back in as bytes and "null" as SQL NULL.
        assertEquals(Arrays.asList("0102ff|null"), query(url, "SELECT RAWTOHEX(IMG), NOTE FROM ORDERS WHERE LINE_NO = 1 AND ORDER_NO = 1"));
    }

    @Test
    void failingTableRollsBackEveryTable() throws Exception {
        String url = TestBooks.newDb();
        Path book = TestBooks.newWorkbook(dir, url);
        set(book, "MAIN", 11, 4, "o");
        set(book, "INSERT", 0, 0, "LogicalTableName=注文");
        set(book, "INSERT", 1, 0, "PhysicalTableName=ORDERS");
        set(book, "INSERT", 3, 0, "ORDER_NO", "LINE_NO", "NAME", "NOTE", "CREATED", "IMG");
        set(book, "INSERT", 4, 0, "9", "9", "new", "null", "null", "null");
        set(book, "INSERT", 6, 0, "LogicalTableName=品目");
        set(book, "INSERT", 7, 0, "PhysicalTableName=ITEMS");
        set(book, "INSERT", 9, 0, "ID", "NAME");
        set(book, "INSERT", 10, 0, "1", "a");
        set(book, "INSERT", 11, 0, "1", "b");
        List<String> before = query(url, "SELECT * FROM ORDERS ORDER BY 1, 2");

        // ITEMS, flagged for insert by "o" in row 12, column E of MAIN, repeats ID 1, so its
        // insert fails after ORDERS has already taken row (9, 9).
        assertThrows(RuntimeException.class, () -> CommandManager.main(new String[] { book.toString(), "insert" }));
        // ORDERS is unchanged, so row (9, 9) was rolled back together with the failing table, and
        // ITEMS keeps its only row.
        assertEquals(before, query(url, "SELECT * FROM ORDERS ORDER BY 1, 2"));
        assertEquals(Arrays.asList("10|pen"), query(url, "SELECT * FROM ITEMS"));
    }

    @Test
    void givenDbSettingIsUsedAndTableWithoutBlockOnlyWarns() throws Exception {
        String url = TestBooks.newDb();
        // The workbook points at a database that does not exist, and IFEXISTS=TRUE makes a
        // connection through it fail, so rows can only arrive through the DbSetting given below.
        Path book = TestBooks.newWorkbook(dir, "jdbc:h2:mem:absent;IFEXISTS=TRUE");
        set(book, "INSERT", 0, 0, "LogicalTableName=ログ");
        set(book, "INSERT", 1, 0, "PhysicalTableName=LOGS");
        set(book, "INSERT", 3, 0, "MSG", "LOGGED");
        set(book, "INSERT", 4, 0, "//skipped", "null");
        set(book, "INSERT", 5, 0, "kept", "2020-01-02");

        // The "//skipped" row must not be inserted, and the date-only "2020-01-02" must be stored
        // as midnight.
        new InsertManager(book.toString(), new DbSetting(url, "sa", "pw")).insertTable();
        assertEquals(Arrays.asList("kept|2020-01-02 00:00:00"), query(url, "SELECT * FROM LOGS"));
        // ORDERS has no block on INSERT and keeps its three rows; its absence does not stop the
        // insert.
        assertEquals(3, query(url, "SELECT * FROM ORDERS").size());
    }

    @Test
    void wrongPasswordEndsWithErrorAndLeavesWorkbook() throws Exception {
        Path book = TestBooks.newWorkbook(dir, TestBooks.newDb());
        set(book, "MAIN", 3, 2, "wrong");
        // Before this, the setting value in row 4, column C of MAIN is overwritten with a wrong
        // one; the bytes saved here are compared after the failed dump.
        byte[] before = Files.readAllBytes(book);

        RuntimeException e = assertThrows(RuntimeException.class,
                () -> CommandManager.main(new String[] { book.toString(), "dump" }));
        // The SQLException sits two causes down in the thrown exception.
        assertTrue(e.getCause().getCause() instanceof java.sql.SQLException);
        // The workbook file must be byte-for-byte unchanged after the failed dump.
        assertArrayEquals(before, Files.readAllBytes(book));
    }
}
