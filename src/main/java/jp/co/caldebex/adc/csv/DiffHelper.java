/*
 * Finds dump CSV files in a directory by a name made of 17 digits, an underscore, a table name and
 * ".csv", and loads them into TableData keyed by table name; it also reads dump targets and table
 * definitions from the settings workbook through XlsxReader. The first 17 characters act as the
 * dump prefix and the rest after the underscore as the table name, so getFilePrefix and
 * getTableName rely on the name having matched the pattern. One getCsvDump keeps only the latest
 * file per table across all dumps, the other loads the files of one prefix. Both skip tables that
 * have no definition.
 */
package jp.co.caldebex.adc.csv;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.caldebex.adc.dump.TableData;
import jp.co.caldebex.adc.dump.TableDefinition;
import jp.co.caldebex.adc.dump.xlsx.XlsxReader;

public class DiffHelper {

    /** key:YYYYMMddHHmmssSSS_<TABLE_NAME>.csv. */
    private static final String CSV_FILE_NAME_REGEX = "[\\d]{17}_.+\\.csv";

    /**
     * ダンプ設定ブックからDiffの対象となるテーブルのテーブル名を取得する。<br>
     * @param xlsxPath ダンプ設定ブック(XLSX)ファイルの格納パス
     * @return Diff対象のテーブル一覧
     * @throws IOException 指定したファイルが読み込みに失敗した場合
     */
    public static List<String> getTargetTables(final String xlsxPath) throws IOException {
        // try-with-resources closes the workbook reader even when reading throws.
        try (XlsxReader reader = new XlsxReader(xlsxPath)) {
            return reader.readDumpTargets();
        }
    }

    /**
     * ダンプ設定ブックからExcelテーブル定義を取得する。<br>
     * @param xlsxPath ダンプ設定ブック(XLSX)ファイルの格納パス
     * @return テーブル定義
     * @throws IOException 指定したファイルが読み込みに失敗した場合
     */
    public static Map<String, TableDefinition> readTableDefinition(final String xlsxPath) throws IOException {
        try (XlsxReader reader = new XlsxReader(xlsxPath)) {
            return reader.readTableDefinition();
        }
    }

    /**
     * CSVディレクトリからCSVファイルを取得する。<br>
     * @param csvDir CSV格納ディレクトリのパス
     * @param tableDefinitions ダンプ設定ブックから読み込んだテーブル定義
     * @return TableDataのMap
     * @throws IOException CSV読み込み時に異常が発生した場合
     */
    public static Map<String, TableData> getCsvDump(final String csvDir, final Map<String, TableDefinition> tableDefinitions) throws IOException {

        // ディレクトリ直下のCSVファイル一覧を取得
        List<String> list = new ArrayList<>();
        // listFiles returns null when the path is not a readable directory; that case becomes a
        // FileNotFoundException here.
        File[] files = new File(csvDir).listFiles();
        if (files == null) {
            throw new FileNotFoundException("フォルダが見つかりません。FilePath=" + csvDir);
        }
        for (File file : files) {
            String fileName = file.getName();
            if (file.isFile() && fileName.matches(CSV_FILE_NAME_REGEX)) {
                // All paths share the same directory part, so sorting them orders the files by
                // name, that is by their leading digits.
                list.add(file.getCanonicalPath());
            }
        }

        // 先頭のタイムスタンプでソートされるため、ABC順にソートされる
        Collections.sort(list);

        // 同じテーブルから複数CSVが出力されている場合は、タイムスタンプが一番後のものだけ残る
        Map<String, String> paths = new HashMap<>();
        for (String path : list) {
            // Example: files with prefixes ending 0001 and 0002 for table EMP both map to key EMP;
            // the second put replaces the first, leaving the later dump's path.
            paths.put(getTableName(new File(path)), path);
        }

        Map<String, TableData> returnVal = new HashMap<>();
        for (Map.Entry<String, String> entry : paths.entrySet()) {
            // A table with no entry in tableDefinitions is passed over.
            if (tableDefinitions.containsKey(entry.getKey())) {
                returnVal.put(entry.getKey(), CsvReader.readCsv(new File(entry.getValue()), tableDefinitions.get(entry.getKey())));
            }
        }

        return returnVal;
    }

    /**
     * 指定ディレクトリに指定されたダンプファイルを読み込み、TableDataのMapを生成する。<br>
     * @param csvDir ファイル格納ディレクトリのパス
     * @param prefix ファイル名のプレフィックス
     * @param tableDefinitions ダンプ設定ブックから読み込んだテーブル定義
     * @return TableDataのMap
     */
    public static Map<String, TableData> getCsvDump(final String csvDir, final String prefix, final Map<String, TableDefinition> tableDefinitions) {

        // ディレクトリ直下のCSVファイル一覧を取得
        Map<String, TableData> map = new HashMap<>();
        // A prefix shorter than 17 digits can match several dumps; the map then keeps whichever
        // file for a table listFiles returns last, an order the JDK does not specify.
        for (File file : new File(csvDir).listFiles()) {
            String fileName = file.getName();
            if (file.isFile() && fileName.matches(CSV_FILE_NAME_REGEX) && fileName.startsWith(prefix)) {
                String tableName = getTableName(fileName);
                // A table with no entry in tableDefinitions is passed over.
                if (tableDefinitions.containsKey(tableName)) {
                    map.put(tableName, CsvReader.readCsv(file, tableDefinitions.get(tableName)));
                }
            }
        }

        return map;
    }

    /**
     * ディレクトリに格納されているCSVファイルを元に、表示するためのダンプ出力IDのリストを取得する。<br>
     * @param csvDir CSV格納ディレクトリのパス
     * @return ダンプ出力IDのリスト
     */
    public static List<String> getDumpPrefixList(final String csvDir) {

        // The set collapses the many table files of one dump into a single prefix; sorting
        // afterwards puts the prefixes in ascending digit order.
        Set<String> set = new HashSet<>();
        for (File file : new File(csvDir).listFiles()) {
            String name = file.getName();
            if (file.isFile() && name.matches(CSV_FILE_NAME_REGEX)) {
                set.add(getFilePrefix(name));
            }
        }
        List<String> list = new ArrayList<>();
        list.addAll(set);

        Collections.sort(list);

        return list;
    }

    /**
     * DumpファイルのPrefixを取得する。<br>
     * @param fileName ダンプファイル名
     * @return ダンプファイルのPrefix
     */
    private static String getFilePrefix(final String fileName) {
        // Example: a name of 17 digits followed by "_EMP.csv" yields just the 17 digits.
        return fileName.substring(0, 17);
    }

    /**
     * テーブル名を取得する。<br>
     * @param file ダンプファイル
     * @return テーブル名
     */
    private static String getTableName(final File file) {
        return getTableName(file.getName());
    }

    /**
     * ファイル名前からテーブル名を取得する。<br>
     * @param fileName ダンプファイル名
     * @return テーブル名
     */
    private static String getTableName(final String fileName) {
        // substring(18) skips the 17 digits and the underscore, so the same name yields "EMP";
        // replace removes every ".csv" occurrence in the remainder, not only the final one.
        return fileName.substring(18).replace(".csv", "");
    }
}
