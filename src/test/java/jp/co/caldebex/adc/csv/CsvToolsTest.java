/*
 * Runs the three CSV tools against a fresh H2 database and dump workbook from TestBooks. Repeated
 * CsvDumpManager runs write CSV files with a 17-digit prefix into csv, CsvDiffManager turns them
 * into one workbook per run in xlsx, and CsvInsertManager loads the newest insert CSV of each
 * table. Both tests depend on the folders next to the book and on the rows newDb inserts.
 */
package jp.co.caldebex.adc.csv;

import static jp.co.caldebex.adc.TestBooks.find;
import static jp.co.caldebex.adc.TestBooks.query;
import static jp.co.caldebex.adc.TestBooks.rows;
import static jp.co.caldebex.adc.TestBooks.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import jp.co.caldebex.adc.TestBooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CSVダンプ(CsvDumpManager、CsvDiffManager、CsvInsertManager)
 */
class CsvToolsTest {

    @TempDir
    Path dir;

    @Test
    void threeCsvDumpsGiveThreeComparedWorkbooks() throws Exception {
        String url = TestBooks.newDb();
        Path book = TestBooks.newWorkbook(dir, url);
        String[] args = { book.toString() };
        CsvDumpManager.main(args);
        // The pauses keep each run's 17-digit file prefix distinct, which the count of six files
        // below depends on.
        Thread.sleep(5);
        sql(url, "UPDATE ORDERS SET NAME = 'a,\"b\"' WHERE LINE_NO = 2");
        CsvDumpManager.main(args);
        Thread.sleep(5);
        sql(url, "DELETE FROM LOGS WHERE MSG = 'end'");
        CsvDumpManager.main(args);

        String[] csv = new File(dir.toFile(), "csv").list();
        Arrays.sort(csv);
        // Three runs times the two dump targets, ORDERS and LOGS; sorting puts LOGS before ORDERS
        // within a prefix, so csv[3] is the second run's ORDERS file.
        assertEquals(6, csv.length);
        assertTrue(csv[0].matches("\\d{17}_LOGS\\.csv"), csv[0]);
        assertEquals("1,2,\"a,\"\"b\"\"\",note,null,null", Files.readAllLines(dir.resolve("csv").resolve(csv[3])).get(1));

        CsvDiffManager.main(args);
        String[] xlsx = new File(dir.toFile(), "xlsx").list();
        Arrays.sort(xlsx);
        // One workbook per run, named by that run's prefix and the book's name.
        assertEquals(Arrays.asList(csv[0].substring(0, 17) + "_DUMP.xlsx", csv[2].substring(0, 17) + "_DUMP.xlsx",
                csv[4].substring(0, 17) + "_DUMP.xlsx"), Arrays.asList(xlsx));
        assertEquals(1, find(rows(dir.resolve("xlsx").resolve(xlsx[0]), "DUMP"), "OPERATION_NAME=").size());
        List<List<String>> second = rows(dir.resolve("xlsx").resolve(xlsx[1]), "DUMP");
        // The second run changed one ORDERS row, so its workbook holds both the old and new values
        // of (1,2); the third workbook marks the deleted LOGS row with //.
        assertEquals(2, find(second, "OPERATION_NAME=").size());
        assertTrue(second.contains(Arrays.asList("1", "2", "みかん", "note", "null", "null")));
        assertTrue(second.contains(Arrays.asList("1", "2", "a,\"b\"", "note", "null", "null")));
        assertTrue(rows(dir.resolve("xlsx").resolve(xlsx[2]), "DUMP").contains(Arrays.asList("//end", "null")));

        // A second diff run must leave existing workbooks alone: the first keeps its modification
        // time, and the emptied third stays empty.
        long modified = dir.resolve("xlsx").resolve(xlsx[0]).toFile().lastModified();
        Files.write(dir.resolve("xlsx").resolve(xlsx[2]), new byte[0]);
        CsvDiffManager.main(args);
        assertEquals(3, new File(dir.toFile(), "xlsx").list().length);
        assertEquals(modified, dir.resolve("xlsx").resolve(xlsx[0]).toFile().lastModified());
        assertEquals(0, Files.size(dir.resolve("xlsx").resolve(xlsx[2])));
    }

    @Test
    void newestInsertCsvOfEachTableIsInserted() throws Exception {
        String url = TestBooks.newDb();
        Path book = TestBooks.newWorkbook(dir, url);
        Path insert = Files.createDirectories(dir.resolve("insert"));
        // Only the newer ORDERS file is loaded and the table's earlier rows are replaced;
        // UNDEFINED has no definition and is passed over without error.
        write(insert.resolve("20240101000000000_ORDERS.csv"), "1,1,old,null,null,null\r\n");
        write(insert.resolve("20240102000000000_ORDERS.csv"), "9,1,新,null,2024-03-04 05:06:07,0xABCD\r\n9,2,\"a,b\",,null,null\r\n");
        write(insert.resolve("20240101000000000_LOGS.csv"), "csv,null\r\n");
        write(insert.resolve("20240101000000000_UNDEFINED.csv"), "x\r\n");
        CsvInsertManager.main(new String[] { book.toString() });

        // The literal null becomes SQL NULL while an empty field stays an empty string, and 0xABCD
        // fills the BLOB; ORDER BY 2 sorts by LINE_NO.
        assertEquals(Arrays.asList("9|1|新|null|2024-03-04 05:06:07|abcd", "9|2|a,b||null|null"),
                query(url, "SELECT ORDER_NO, LINE_NO, NAME, COALESCE(NOTE, 'null'), COALESCE(CAST(CREATED AS VARCHAR), 'null'),"
                        + " COALESCE(RAWTOHEX(IMG), 'null') FROM ORDERS ORDER BY 2"));
        assertEquals(Arrays.asList("csv|null"), query(url, "SELECT MSG, COALESCE(CAST(LOGGED AS VARCHAR), 'null') FROM LOGS"));

        write(insert.resolve("20240103000000000_LOGS.csv"), "short\r\n");
        // A one-field row for the two-column LOGS table makes the insert throw, and LOGS keeps its
        // earlier contents.
        assertThrows(RuntimeException.class, () -> CsvInsertManager.main(new String[] { book.toString() }));
        assertEquals(Arrays.asList("csv"), query(url, "SELECT MSG FROM LOGS"));
    }

    private static void write(Path path, String text) throws Exception {
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }
}
