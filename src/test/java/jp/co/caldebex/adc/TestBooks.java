/*
 * Shared fixtures for the tool tests. newDb builds a separately named H2 in-memory database with
 * three tables and sample rows, and sql and query run statements against it. newWorkbook turns the
 * CACHE text into a dump workbook through InitDumpExcelFromDBCache and fills in its MAIN sheet.
 * The Apache POI helpers edit, set and rows load a workbook from disk and then change and save it
 * or read it, so each call sees the file's current state. find locates block header rows in the
 * lists that rows returns.
 */
package jp.co.caldebex.adc;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import cbai.dump.tool.InitDumpExcelFromDBCache;
import jp.co.caldebex.adc.util.XlsxUtil;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * テスト用のDBとダンプブックを準備するヘルパ
 */
public final class TestBooks {

    /** DB名の連番 */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** 3テーブル分の定義Cache(ORDERSは2項目のキー、LOGSはキーなし) */
    public static final String CACHE = "ORDERS,注文,ORDER_NO,注文番号,INT,4,1\n"
            + "ORDERS,注文,LINE_NO,明細番号,INT,4,2\n"
            + "ORDERS,注文,NAME,名前,VARCHAR,20,\n"
            + "ORDERS,注文,NOTE,備考,VARCHAR,20,\n"
            + "ORDERS,注文,CREATED,作成日時,TIMESTAMP,8,\n"
            + "ORDERS,注文,IMG,画像,BLOB,,\n"
            + "LOGS,ログ,MSG,メッセージ,VARCHAR,50,\n"
            + "LOGS,ログ,LOGGED,記録日,DATE,4,\n"
            + "ITEMS,品目,ID,ID,INT,4,1\n"
            + "ITEMS,品目,NAME,名称,VARCHAR,20,\n";

    private TestBooks() {
    }

    /**
     * 3テーブルとデータを持つインメモリDBを作成する
     * @return 接続URL(ユーザsa、パスワードpw)
     */
    public static String newDb() throws SQLException {
        // The counter gives each call its own database name, so tests in one JVM never share rows;
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after sql closes its connection,
        // without which the inserted rows would be gone before the next connection.
        String url = "jdbc:h2:mem:db" + SEQ.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
        // ORDERS starts with three rows under keys (1,1), (1,2) and (2,1), LOGS with two and ITEMS
        // with one; CsvToolsTest's expected values rest on exactly these rows.
        sql(url, "CREATE TABLE ORDERS (ORDER_NO INT, LINE_NO INT, NAME VARCHAR(20), NOTE VARCHAR(20),"
                + " CREATED TIMESTAMP, IMG BLOB, PRIMARY KEY (ORDER_NO, LINE_NO))",
                "CREATE TABLE LOGS (MSG VARCHAR(50), LOGGED TIMESTAMP(0))",
                "CREATE TABLE ITEMS (ID INT PRIMARY KEY, NAME VARCHAR(20))",
                "INSERT INTO ORDERS VALUES (1, 1, 'りんご', NULL, '2024-01-02 03:04:05', X'0102FF'),"
                        + " (1, 2, 'みかん', 'note', NULL, NULL), (2, 1, 'ぶどう', NULL, NULL, NULL)",
                "INSERT INTO LOGS VALUES ('start', '2024-05-06'), ('end', NULL)",
                "INSERT INTO ITEMS VALUES (10, 'pen')");
        return url;
    }

    /**
     * Runs each statement in order on one new connection in JDBC's default auto-commit mode; the
     * first failing statement throws SQLException, and the statements before it stay applied.
     */
    public static void sql(String url, String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, "sa", "pw");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * @return 1行を"|"で連結した文字列のリスト
     */
    public static List<String> query(String url, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, "sa", "pw");
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    values.add(resultSet.getString(i));
                }
                // String.join writes a null value as the text null, so a SQL NULL and the string
                // null look the same in the result.
                rows.add(String.join("|", values));
            }
        }
        return rows;
    }

    /**
     * Cacheからダンプブックを作成し、接続情報とORDERS、LOGSのダンプ・インサート対象を設定する
     */
    public static Path newWorkbook(Path dir, String url) throws IOException {
        // The cache file and the book go straight into dir under fixed names, so a second call
        // with the same directory overwrites both.
        Path cache = dir.resolve("cache.csv");
        Files.write(cache, CACHE.getBytes(StandardCharsets.UTF_8));
        Path book = dir.resolve("DUMP.xlsx");
        // Once the book exists, MAIN rows 1 to 3 get url, user sa and password pw in column 2, and
        // rows 9 and 10 get o in columns 3 and 4, which XlsxReaderTest reads as ORDERS and LOGS
        // being both dump and insert targets.
        InitDumpExcelFromDBCache.main(new String[] { cache.toString(), book.toString() });
        set(book, "MAIN", 1, 2, url);
        set(book, "MAIN", 2, 2, "sa");
        set(book, "MAIN", 3, 2, "pw");
        set(book, "MAIN", 9, 3, "o", "o");
        set(book, "MAIN", 10, 3, "o", "o");
        return book;
    }

    /**
     * 指定セルから右へ値を設定する(nullはセルを削除、シートがなければ作成)
     */
    public static void set(Path book, String sheetName, int rowIndex, int column, String... values)
            throws IOException {
        edit(book, workbook -> {
            // A missing sheet or row is created, so set can write into a fresh sheet such as
            // INSERT; row and column indexes are zero-based, as in POI.
            Sheet sheet = workbook.getSheet(sheetName) == null ? workbook.createSheet(sheetName) : workbook.getSheet(sheetName);
            Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
            for (int i = 0; i < values.length; i++) {
                // A null value deletes the cell instead of writing an empty string, which lets a
                // test make a trailing cell truly absent.
                if (values[i] == null) {
                    if (row.getCell(column + i) != null) {
                        row.removeCell(row.getCell(column + i));
                    }
                } else {
                    // createCell replaces any cell already at that index, so an existing value of
                    // any type becomes a string cell.
                    row.createCell(column + i).setCellValue(values[i]);
                }
            }
        });
    }

    /**
     * ブックを開いて変更し、保存する
     */
    public static void edit(Path book, Consumer<Workbook> change) throws IOException {
        Workbook workbook;
        // The input stream is closed before the output stream opens and truncates the same file;
        // by then the whole workbook is in memory.
        try (InputStream is = new FileInputStream(book.toFile())) {
            workbook = new XSSFWorkbook(is);
        }
        // The file is rewritten only if the consumer returns normally; if it throws, the output
        // stream is never opened and the file stays as it was.
        change.accept(workbook);
        try (OutputStream os = new FileOutputStream(book.toFile())) {
            workbook.write(os);
        }
    }

    /**
     * @return シートの全行の値(行のない位置は空のリスト)
     */
    public static List<List<String>> rows(Path book, String sheetName) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        try (InputStream is = new FileInputStream(book.toFile()); Workbook workbook = new XSSFWorkbook(is)) {
            // A sheet name that is not in the book gives null here, and the loop then throws
            // NullPointerException.
            Sheet sheet = workbook.getSheet(sheetName);
            for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                List<String> values = new ArrayList<>();
                Row row = sheet.getRow(i);
                // A missing row yields an empty list; getLastCellNum is one past the last cell, so
                // every position up to it is read, gaps included.
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    values.add(XlsxUtil.getStringValue(row.getCell(c)));
                }
                rows.add(values);
            }
        }
        return rows;
    }

    /**
     * @return 先頭セルが指定文字列で始まる行の番号
     */
    public static List<Integer> find(List<List<String>> rows, String prefix) {
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // Empty lists, which rows returns for missing sheet rows, are skipped before get(0) so
            // they do not throw.
            if (!rows.get(i).isEmpty() && rows.get(i).get(0).startsWith(prefix)) {
                found.add(i);
            }
        }
        return found;
    }
}
