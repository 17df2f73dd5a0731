/*
 * Builds a dump workbook with TestBooks, writes extra cells into its MAIN, DEFINITION, INSERT and
 * DUMP sheets, and checks what XlsxReader returns from each: the DB setting, the target lists,
 * table definitions, insert data and the last dump block. It also checks that ReaderFactory picks
 * the reader by file extension, and how convertDateString normalises date text for each data type.
 * The first test compares the file's bytes before and after reading, so the reader must not write
 * back to the book.
 */
package jp.co.caldebex.adc.dump.xlsx;

import static jp.co.caldebex.adc.TestBooks.set;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.caldebex.adc.TestBooks;
import jp.co.caldebex.adc.dump.ReaderFactory;
import jp.co.caldebex.adc.dump.TableData;
import jp.co.caldebex.adc.dump.TableDefinition;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ブックのシートの読込み規則
 */
class XlsxReaderTest {

    @TempDir
    Path dir;

    @Test
    void readsMainDefinitionInsertAndLastDumpWithoutChangingTheFile() throws Exception {
        // Beyond newWorkbook's settings, MAIN row 0 gets the schema, row 11 column 4 adds ITEMS as
        // an insert target, and row 12 column 3 marks a row past the three tables, which
        // readDumpTargets ignores.
        Path book = TestBooks.newWorkbook(dir, "jdbc:test");
        set(book, "MAIN", 0, 1, "schema", "S");
        set(book, "MAIN", 12, 3, "o");
        set(book, "MAIN", 11, 4, "o");
        // 末尾のByteSizeが空のITEMS
        set(book, "DEFINITION", 19, 2, (String) null);
        set(book, "INSERT", 0, 0, "OPERATION_NAME=");
        set(book, "INSERT", 2, 0, "LogicalTableName=x");
        set(book, "INSERT", 3, 0, "PhysicalTableName=NOPE");
        set(book, "INSERT", 5, 0, "A");
        set(book, "INSERT", 6, 0, "1");
        set(book, "INSERT", 9, 0, "LogicalTableName=品目");
        set(book, "INSERT", 10, 0, "PhysicalTableName=ITEMS");
        set(book, "INSERT", 12, 0, "ID", "NAME");
        set(book, "INSERT", 13, 0, "//1", "deleted");
        set(book, "INSERT", 14, 0, "2", "kept");
        set(book, "INSERT", 16, 0, "3", "after blank");
        // 数値のセル
        TestBooks.edit(book, workbook -> {
            // Row 14 becomes numeric, and the reader must turn 1.0E7 into the text 10000000, not
            // exponent form, while 12.5 stays 12.5.
            workbook.getSheet("INSERT").getRow(14).getCell(0).setCellValue(1.0E7);
            workbook.getSheet("INSERT").getRow(14).getCell(1).setCellValue(12.5);
        });
        // Two DUMP blocks of the same table start at rows 0 and 8, with data 0/v0 and 8/v8;
        // readLastDump must return the later block.
        for (int start : new int[] { 0, 8 }) {
            set(book, "DUMP", start, 0, "OPERATION_NAME=");
            set(book, "DUMP", start + 2, 0, "LogicalTableName=品目");
            set(book, "DUMP", start + 3, 0, "PhysicalTableName=ITEMS");
            set(book, "DUMP", start + 5, 0, "ID", "NAME");
            set(book, "DUMP", start + 6, 0, String.valueOf(start), "v" + start);
        }
        // Snapshot of the file, compared at the end to show that reading left it byte-for-byte
        // unchanged.
        byte[] before = Files.readAllBytes(book);

        try (XlsxReader reader = (XlsxReader) ReaderFactory.createDumpReaderInstance(book.toString())) {
            Map<String, String> setting = new LinkedHashMap<>();
            setting.put("schema", "S");
            setting.put("url", "jdbc:test");
            setting.put("user", "sa");
            setting.put("password", "pw");
            // Map equality ignores entry order, so only keys and values are checked here.
            assertEquals(setting, reader.readDbSetting());
            assertEquals(Arrays.asList("ORDERS", "LOGS"), reader.readDumpTargets());
            assertEquals(Arrays.asList("ORDERS", "LOGS", "ITEMS"), reader.readInsertTargets());

            Map<String, TableDefinition> definitions = reader.readTableDefinition();
            // Definitions keep the cache's table order, and the ORDERS select is sorted by its two
            // key columns, numbered 1 and 2 in the cache.
            assertEquals(Arrays.asList("ORDERS", "LOGS", "ITEMS"), Arrays.asList(definitions.keySet().toArray()));
            assertEquals("SELECT ORDER_NO,LINE_NO,NAME,NOTE,CREATED,IMG FROM ORDERS ORDER BY ORDER_NO,LINE_NO",
                    definitions.get("ORDERS").getSelectSql());
            // The deleted trailing ByteSize cell reads as an empty string, not null.
            assertEquals("", definitions.get("ITEMS").getColumnDefinitions().get(1).getByteSize());

            // Only ITEMS comes back: NOPE has no definition, and ORDERS and LOGS have no INSERT
            // block. In the ITEMS block the //1 row is skipped and row 16, after blank row 15, is
            // not read, which leaves only row 14.
            Map<String, TableData> insert = reader.readInsertData(definitions);
            assertEquals(Collections.singleton("ITEMS"), insert.keySet());
            assertEquals(Arrays.asList(Arrays.asList("10000000", "12.5")), insert.get("ITEMS").getInsertDatas());

            TableData last = reader.readLastDump(definitions).get("ITEMS");
            assertEquals(Arrays.asList(Arrays.asList("8", "v8")), last.getInsertDatas());
        }
        assertArrayEquals(before, Files.readAllBytes(book));
    }

    @Test
    void readerFactoryChoosesByExtension() throws Exception {
        Path book = TestBooks.newWorkbook(dir, "jdbc:test");
        Path xlsm = Files.copy(book, dir.resolve("DUMP.xlsm"));
        // Both .xlsx and .xlsm give an XlsxReader, while any other extension, here the cache CSV,
        // gives null.
        assertTrue(ReaderFactory.createDumpReaderInstance(book.toString()) instanceof XlsxReader);
        assertTrue(ReaderFactory.createDumpReaderInstance(xlsm.toString()) instanceof XlsxReader);
        assertNull(ReaderFactory.createDumpReaderInstance(dir.resolve("cache.csv").toString()));
    }

    @Test
    void convertDateStringFollowsTheDataType() {
        // TIMESTAMP(3) pads the fraction to three digits, TIMESTAMP without precision cuts 123456
        // to 123, DATE turns slashes into dashes and adds midnight, and DATETIME drops the
        // fraction without rounding .9 up.
        assertEquals("2024-01-02 03:04:05.120", XlsxReader.convertDateString("2024-01-02 03:04:05.12", "TIMESTAMP(3)"));
        assertEquals("2024-01-02 03:04:05.123", XlsxReader.convertDateString("2024-01-02 03:04:05.123456", "TIMESTAMP"));
        assertEquals("2024-01-02 00:00:00", XlsxReader.convertDateString("2024/01/02", "DATE"));
        assertEquals("2024-01-02 03:04:05", XlsxReader.convertDateString("2024-01-02 03:04:05.9", "DATETIME"));
        // A type that is not a date type, text that is not a valid date such as month 13, the
        // string null and a null value all come back unchanged.
        assertEquals("2024-01-02 03:04:05", XlsxReader.convertDateString("2024-01-02 03:04:05", "VARCHAR"));
        assertEquals("2024-13-02", XlsxReader.convertDateString("2024-13-02", "DATE"));
        assertEquals("soon", XlsxReader.convertDateString("soon", "DATE"));
        assertEquals("null", XlsxReader.convertDateString("null", "DATE"));
        assertNull(XlsxReader.convertDateString(null, "DATE"));
    }
}
