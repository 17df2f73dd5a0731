/*
 * Writes selected database tables to CSV files, driven by a configuration workbook. The
 * constructor stores the workbook's canonical path. writeDbDump reads the DB connection settings,
 * the dump target list and the table definitions from that workbook through XlsxReader. It runs
 * each defined table's select SQL and passes the rows, wrapped in TableData, to CsvWriter. Output
 * goes to a "csv" folder beside the workbook, and one timestamp is shared by every table in a run.
 */
package jp.co.caldebex.adc.csv;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.db.DbAccess;
import jp.co.caldebex.adc.db.DbAccessSupport;
import jp.co.caldebex.adc.dump.TableData;
import jp.co.caldebex.adc.dump.TableDefinition;
import jp.co.caldebex.adc.dump.xlsx.XlsxReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DBダンプをCSVで出力するクラス.
 */
public class CsvDumpManager {

  /** ロガー */
  private static final Logger LOGGER = LoggerFactory.getLogger(CsvDumpManager.class);

  /** 日付パターン(ミリ秒)   */
  private static final String FORMAT = "yyyyMMddHHmmssSSS";

  /** エクセルファイルのフルパス */
  private String xlsxPath;

  /**
   * コンストラクタ
   */
  public CsvDumpManager(String xlsxPath) {
    // Canonicalising resolves relative paths and "..", so getParentFile in writeDbDump yields a
    // real directory; an IOException here becomes an IllegalArgumentException.
    try {
      // 設定ファイルのフルパス
      this.xlsxPath = new File(xlsxPath).getCanonicalPath();
    } catch(IOException e) {
      LOGGER.error("エクセルファイルへのアクセス中にエラーが発生しました。 パス=" + xlsxPath);
      throw new IllegalArgumentException("エクセルファイルへのアクセス中にエラーが発生しました。 パス=" + xlsxPath);
    }
  }

  /**
   * メイン処理.
   */
  public static void main(String[] args) {

    // 引数チェック
    if (args == null || args.length == 0) {
      LOGGER.error("引数が設定されていません");
      return;
    }

    try {
      // Only the first argument is used; any failure below is logged, not rethrown.
      String path = new File(args[0]).getCanonicalPath();
      CsvDumpManager csvDumpManager = new CsvDumpManager(path);
      csvDumpManager.writeDbDump();
    } catch (Throwable t) {
      LOGGER.error("エラーが発生しました。", t);
    }
  }

  /**
   * DBダンプを作成する.
   */
  public void writeDbDump() throws IOException {

    // 出力先フォルダの作成
    String outputDir = new File(xlsxPath).getParentFile().getCanonicalPath()
        + CsvConstants.FILE_SEPARATOR + "csv";
    // The return value is ignored, so a folder that already exists is fine; e.g.
    // "/work/conf/dump.xlsx" gives "/work/conf/csv".
    new File(outputDir).mkdirs();

    // 日時の取得
    String time = getDateTimeMillisString();

    // ダンプの取得
    LOGGER.info("DBダンプ(CSV)の取得を開始します。");

    // Xlsxリーダの作成
    try (XlsxReader reader = new XlsxReader(xlsxPath)) {
      // DBへの接続
      DbAccess dbAccess =
          DbAccessSupport.createDbAccessInstance(reader.readDbSetting());

      // ダンプ対象の取得
      List<String> targetTables = reader.readDumpTargets();

      // テーブル定義の読み込み
      Map<String, TableDefinition> tableDefinitions = reader.readTableDefinition();

      // ダンプの取得
      for (String tableName : targetTables) {
        // シート:DEFINITIONに論理テーブル名、物理テーブル名の定義が正しく設定されているかをチェック
        if (!tableDefinitions.containsKey(tableName)) {
          // A target with no definition is skipped, so the remaining tables are still dumped.
          LOGGER.warn("シート：DEFINITIONに存在しないテーブルがシート:MAINに設定されています。PhysicalTableName=" + tableName);
          continue;
        }

        // DBダンプの取得
        LOGGER.info("PhysicalTableName=" + tableName + "のDBダンプ(CSV)を取得します。");
        TableDefinition tableDefinition = tableDefinitions.get(tableName);

        // レコードの取得
        List<Map<String, String>> records =
            dbAccess.select(tableDefinition.getSelectSql());

        // ダンプの作成
        TableData tableData = new TableData(tableDefinition, records);
        // The time string is computed once before the loop, so every CSV from this run shares the
        // same stamp.
        CsvWriter.writeCsv(outputDir, time, tableData);

      }
    }
  }

  /**
   * 日付をミリ秒まで表示した文字列を取得する。
   *
   * @return yyyyMMddHHmmssSSS形式の日付(String)
   */
  private String getDateTimeMillisString() {
    // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; the
    // result is 17 digits down to milliseconds.
    SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
    return sdf.format(new Date());
  }
}
