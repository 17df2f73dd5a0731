/*
 * Checks the tools that build workbooks from table definitions. EdmToXlsx turns every EDM file
 * under a folder into a DEFINITION sheet, InitDumpExcelByEdm builds a dump workbook and two batch
 * scripts from one EDM file, and the cache-based builder, driven through TestBooks.newWorkbook,
 * lists tables in source order. Sheets are checked through TestBooks.rows as lists of cell
 * strings, and a missing source must write nothing.
 */
package cbai.dump.tool;

import static jp.co.caldebex.adc.TestBooks.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import jp.co.caldebex.adc.EdmToXlsx;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * EDMと定義Cacheからの定義の読込み(EdmToXlsx、InitDumpExcelByEdm、InitDumpExcelFromDBCache)
 */
class DefinitionSourceTest {

    /**
     * One entity whose PK numbers run against column order (2 then 1) and whose BLOB column has no
     * LENGTH or PK, to show how absent attributes are written.
     */
    private static final String EDM_A = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ERD>"
            + "<ENTITY P-NAME=\"ORDERS\" L-NAME=\"注文\">"
            + "<ATTR P-NAME=\"ORDER_NO\" L-NAME=\"注文番号\" DATATYPE=\"INT\" LENGTH=\"4\" PK=\"2\"/>"
            + "<ATTR P-NAME=\"LINE_NO\" L-NAME=\"明細番号\" DATATYPE=\"INT\" LENGTH=\"4\" PK=\"1\"/>"
            + "<ATTR P-NAME=\"IMG\" L-NAME=\"画像\" DATATYPE=\"BLOB\"/></ENTITY></ERD>";

    /**
     * Two entities in one file, LOGS before ITEMS, so the output order can be checked against file
     * order.
     */
    private static final String EDM_B = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ERD>"
            + "<ENTITY P-NAME=\"LOGS\" L-NAME=\"ログ\"><ATTR P-NAME=\"MSG\" L-NAME=\"メッセージ\" DATATYPE=\"VARCHAR\" LENGTH=\"50\"/></ENTITY>"
            + "<ENTITY P-NAME=\"ITEMS\" L-NAME=\"品目\"><ATTR P-NAME=\"ID\" L-NAME=\"ID\" DATATYPE=\"INT\" LENGTH=\"4\" PK=\"1\"/></ENTITY></ERD>";

    @TempDir
    Path dir;

    @Test
    void edmFolderBecomesDefinitionSheet() throws Exception {
        // b.edm goes into a subfolder so that the folder search has to recurse to find it.
        Files.createDirectories(dir.resolve("db/sub"));
        Files.write(dir.resolve("db/a.edm"), EDM_A.getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("db/sub/b.edm"), EDM_B.getBytes(StandardCharsets.UTF_8));
        Path out = dir.resolve("out.xlsx");
        EdmToXlsx.main(new String[] { dir.resolve("db").toString(), out.toString() });

        List<List<String>> definition = rows(out, "DEFINITION");
        // Blocks are located by their PhysicalTableName row; the LogicalTableName row sits one row
        // above it, and the other rows follow in a fixed order.
        int orders = definition.indexOf(Arrays.asList("PhysicalTableName", "ORDERS")) - 1;
        assertEquals(Arrays.asList("LogicalTableName", "注文"), definition.get(orders));
        assertEquals(Arrays.asList("DataType", "INT", "INT", "BLOB"), definition.get(orders + 2));
        // Missing LENGTH and PK attributes become empty cells, so each row keeps one cell per
        // column.
        assertEquals(Arrays.asList("ByteSize", "4", "4", ""), definition.get(orders + 3));
        assertEquals(Arrays.asList("PK", "2", "1", ""), definition.get(orders + 4));
        assertEquals(Arrays.asList("LogicalColumnName", "注文番号", "明細番号", "画像"), definition.get(orders + 5));
        assertEquals(Arrays.asList("PhysicalColumnName", "ORDER_NO", "LINE_NO", "IMG"), definition.get(orders + 6));
        assertTrue(definition.contains(Arrays.asList("PhysicalTableName", "LOGS")));
        assertTrue(definition.contains(Arrays.asList("PhysicalTableName", "ITEMS")));
    }

    @Test
    void edmFileBecomesDumpWorkbookWithScripts() throws Exception {
        Files.write(dir.resolve("b.edm"), EDM_B.getBytes(StandardCharsets.UTF_8));
        Path book = dir.resolve("B.xlsx");
        InitDumpExcelByEdm.main(new String[] { dir.resolve("b.edm").toString(), book.toString() });

        List<List<String>> main = rows(book, "MAIN");
        // Table list rows start at index 9, with the logical name in column F and the physical
        // name in column G (the column XlsxReader reads); the dump and insert flag columns D and E
        // start empty.
        assertEquals(Arrays.asList("", "", "", "", "", "ログ", "LOGS"), main.get(9));
        assertEquals(Arrays.asList("", "", "", "", "", "品目", "ITEMS"), main.get(10));
        // Each seven-row definition block is followed by one empty row, so the second entity's
        // PhysicalTableName row lands at index 9.
        assertEquals(Arrays.asList("PhysicalTableName", "ITEMS"), rows(book, "DEFINITION").get(9));
        // The dump script names the book by file name only, while the insert script uses its real
        // absolute path; lines end with CRLF and the last line has no line break.
        assertEquals("@echo off\r\ndump.bat B.xlsx", new String(Files.readAllBytes(dir.resolve("dump_B.xlsx.bat"))));
        assertEquals("@echo off\r\ninsert.bat " + book.toRealPath(),
                new String(Files.readAllBytes(dir.resolve("insert_B.xlsx.bat"))));
    }

    @Test
    void cacheBecomesDumpWorkbookInFileOrder() throws Exception {
        Path book = jp.co.caldebex.adc.TestBooks.newWorkbook(dir, "jdbc:test");

        List<List<String>> main = rows(book, "MAIN");
        assertEquals(Arrays.asList("注文", "ORDERS"), main.get(9).subList(5, 7));
        assertEquals(Arrays.asList("ログ", "LOGS"), main.get(10).subList(5, 7));
        assertEquals(Arrays.asList("品目", "ITEMS"), main.get(11).subList(5, 7));
        // The PK row of the first block, ORDERS, is filled out to its six columns with empty
        // strings.
        assertEquals(Arrays.asList("PK", "1", "2", "", "", "", ""), rows(book, "DEFINITION").get(4));
        // Script names follow dump_<book file name>.bat and insert_<book file name>.bat, as in the
        // EDM test.
        assertTrue(Files.exists(dir.resolve("dump_DUMP.xlsx.bat")));
        assertTrue(Files.exists(dir.resolve("insert_DUMP.xlsx.bat")));
    }

    @Test
    void missingSourceWritesNoWorkbook() {
        // Both tools must return without throwing when their source file is absent.
        InitDumpExcelFromDBCache.main(new String[] { dir.resolve("none.csv").toString(), dir.resolve("a.xlsx").toString() });
        InitDumpExcelByEdm.main(new String[] { dir.resolve("none.edm").toString(), dir.resolve("b.xlsx").toString() });
        assertFalse(Files.exists(dir.resolve("a.xlsx")));
        assertFalse(Files.exists(dir.resolve("b.xlsx")));
        assertFalse(Files.exists(dir.resolve("dump_a.xlsx.bat")));
    }
}
