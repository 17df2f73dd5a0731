/*
 * Loads table data from CSV files in an "insert" folder beside the configuration workbook and
 * writes it into the database. The workbook supplies the list of insert targets and the connection
 * settings through XlsxReader; DiffHelper reads the table definitions and the CSV data. Only
 * targets that have CSV data are collected, and all of them are passed together to
 * deleteAndInsertWithTransaction. Failures are logged and rethrown as RuntimeException.
 */
package jp.co.caldebex.adc.csv;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.db.DbAccess;
import jp.co.caldebex.adc.db.DbAccessSupport;
import jp.co.caldebex.adc.dump.TableData;
import jp.co.caldebex.adc.dump.TableDefinition;
import jp.co.caldebex.adc.dump.xlsx.XlsxReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvInsertManager {

    /** ロガー */
    private static final Logger LOGGER = LoggerFactory.getLogger(CsvInsertManager.class);

    public static void main(String[] args) {

        // 引数チェック
        if (args == null | args.length == 0) {
            LOGGER.error("引数が設定されていません");
            // Throws instead of returning, so a missing argument ends the program with an uncaught
            // exception.
            throw new IllegalArgumentException("引数が設定されていません");
        }

        File file;
        String xlsxPath;
        String inputPath;
        try {
            file = new File(args[0]).getCanonicalFile();
            xlsxPath = file.getCanonicalPath();
            // The folder is resolved from the canonical workbook file, e.g. "/work/conf/load.xlsx"
            // gives "/work/conf/insert".
            inputPath = file.getParent() + CsvConstants.FILE_SEPARATOR + "insert";
        } catch (IOException e) {
            LOGGER.error("エラーが発生しました。", e);
            throw new RuntimeException(e);
        }

        try (XlsxReader reader = new XlsxReader(xlsxPath)) {

            // シート:MAINからINSERT対象のテーブルをリスト化する
            List<String> targets = reader.readInsertTargets();

            // テーブル定義の読み込み
            Map<String, TableDefinition> tableDefinitions = DiffHelper.readTableDefinition(xlsxPath);

            // insertデータの読み込み
            Map<String, TableData> insertData = DiffHelper.getCsvDump(inputPath, tableDefinitions);

            // DBに接続する
            DbAccess dbAccess =
                DbAccessSupport.createDbAccessInstance(reader.readDbSetting());

            // インサート対象の設定
            List<TableData> insertTableData = new ArrayList<>();
            // Insert order follows the target list in the workbook; a target matches only if its
            // name equals a key of the loaded CSV data exactly.
            for (String tableName : targets) {
                // insertデータが存在するかをチェック
                if (insertData.containsKey(tableName)) {
                    insertTableData.add(insertData.get(tableName));
                    LOGGER.info("PhysicalTableName=" + tableName + "をインサート対象として設定します。");
                } else {
                    LOGGER.warn("データが存在しないテーブルがシート:MAINに設定されています。PhysicalTableName=" + tableName);
                    continue;
                }
            }

            // インサート処理
            LOGGER.info("インサート処理を開始します。");
            // With no matching targets, the database is not written to at all.
            if (!insertTableData.isEmpty()) {
                // All collected tables go in one call, so they are handled within a single
                // transaction rather than one per table.
                dbAccess.deleteAndInsertWithTransaction(insertTableData);
                LOGGER.info("インサート処理をコミットしました。");
            } else {
                LOGGER.warn("シート:MAINに挿入対象が設定されていません。");
            }
            LOGGER.info("インサート終了を終了します。");

        } catch (Exception e) {
            LOGGER.error("エラーが発生しました。", e);
            // Unlike the other managers, errors are rethrown after logging, so a caller or the JVM
            // sees the failure.
            throw new RuntimeException(e);
        }

    }
}
