/*
 * Reads connection settings, the list of target tables, the table definitions and the previous
 * dump from the Excel workbook, then selects current rows for each target table and writes their
 * comparison with the previous dump back into the workbook. The reader is closed before the
 * XlsxWriter opens the same file, so the two never hold the workbook at once.
 */
package jp.co.caldebex.adc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.db.DbAccess;
import jp.co.caldebex.adc.db.DbAccessSupport;
import jp.co.caldebex.adc.dump.ColumnDefinition;
import jp.co.caldebex.adc.dump.CompareResult;
import jp.co.caldebex.adc.dump.TableData;
import jp.co.caldebex.adc.dump.TableDefinition;
import jp.co.caldebex.adc.dump.xlsx.XlsxReader;
import jp.co.caldebex.adc.dump.xlsx.XlsxWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DBダンプ取得管理クラス
 */
public class DumpManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DumpManager.class);

    /** エクセルファイルパス */
    private String xlsxPath;

    /**
     * コンストラクタ
     * @param xlsxPath Excelテンプレートファイルのパス
     */
    public DumpManager(String xlsxPath, String... option) {
        this.xlsxPath = xlsxPath;
    }

    /**
     * DUMPシートにDBテーブルのダンプを書き込む
     * 処理
     * 1,テーブル定義取得(DEFINITION)
     * 2,前回ダンプ取得
     * 3,前回ダンプとの比較結果作成
     * @throws IOException
     */
    public void writeDbDump() throws IOException {
        // エクセルファイル存在しないなら早期リターン
        if (!new File(xlsxPath).exists()) {
            LOGGER.error("エクセルファイルが存在しません。パス=" + xlsxPath);
            return;
        }

        // 全テーブルダンプ実データ
        List<CompareResult> compareResults = new ArrayList<>();
        try (XlsxReader xlsxReader = new XlsxReader(xlsxPath);) {
            LOGGER.info("DBダンプの取得を開始します。");

            // 設定シートから取得する
            DbAccess dbAccess = DbAccessSupport.createDbAccessInstance(xlsxReader.readDbSetting());
            // ダンプ対象テーブル
            List<String> targetTables = xlsxReader.readDumpTargets();
            // 全テーブル定義情報
            Map<String, TableDefinition> tableDefinitions = xlsxReader.readTableDefinition();
            // Keyed by table name like tableDefinitions, so each target's previous data is looked
            // up by that name below.
            Map<String, TableData> lastTableDatas = xlsxReader.readLastDump(tableDefinitions);

            // ダンプ対象のすべてのテーブルのダンプを処理
            for (String tableName : targetTables) {
                // DEFINITIONに定義されているものだけ処理
                if (tableDefinitions.containsKey(tableName)) {
                    LOGGER.info("PhysicalTableName=" + tableName + "のDBダンプを取得します。");
                    TableDefinition tableDefinition = tableDefinitions.get(tableName);
                    // テーブル定義からデータ取得
                    List<Map<String, String>> records = dbAccess.select(tableDefinition.getSelectSql());
                    // DATE、TIMESTAMPを含むデータ型の値は日付文字列に変換する
                    for (ColumnDefinition definition : tableDefinition.getColumnDefinitions()) {
                        String dataType = definition.getDataType();
                        // Matching is by substring, so DATE, TIMESTAMP or TIMESTAMP(6) all
                        // qualify; each row map's value is replaced in place under the column's
                        // physical name.
                        if (dataType.contains("TIMESTAMP") || dataType.contains("DATE")) {
                            for (Map<String, String> record : records) {
                                record.put(definition.getPhysicalName(),
                                        XlsxReader.convertDateString(record.get(definition.getPhysicalName()), dataType));
                            }
                        }
                    }
                    TableData tableData = new TableData(tableDefinition,records);

                    // 比較した結果をアドオン
                    CompareResult compareResult = new TableData(tableData).compare(lastTableDatas.get(tableName));
                    compareResults.add(compareResult);
                } else {
                    LOGGER.warn("シート：DEFINITIONに存在しないテーブルがシート:MAINに設定されています。PhysicalTableName=" + tableName);
                }
            }

        }

        // 処理結果（DUMPシート）書き込み部
        try (XlsxWriter writer = new XlsxWriter(xlsxPath)) {
            writer.write(compareResults);
            LOGGER.info("DBダンプの取得を終了します。");
        }

    }

}
