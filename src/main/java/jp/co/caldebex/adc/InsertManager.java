/*
 * Loads the insert targets, table data and connection settings from one xlsx workbook, then writes
 * the chosen tables to the database in a single deleteAndInsertWithTransaction call. insertTable
 * keeps the target order read from the workbook and skips, with a warning, any target that has no
 * data. It writes nothing when no target remains, and the reader is closed when the method ends,
 * even on failure.
 */
package jp.co.caldebex.adc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.db.DbAccess;
import jp.co.caldebex.adc.db.DbAccessSupport;
import jp.co.caldebex.adc.db.DbSetting;
import jp.co.caldebex.adc.dump.TableData;
import jp.co.caldebex.adc.dump.xlsx.XlsxReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 指定されたExcelシートのうち「シート:MAIN」に指定されたテーブルをDBに永続化するクラス<br>
 */
public class InsertManager {

    /**{@link Logger}インスタンス*/
    private static final Logger LOGGER = LoggerFactory.getLogger(InsertManager.class);

    /**処理対象Excelファイル*/
    private final String xlsxPath;

    /**DB接続情報を指定するインスタンス*/
    private final DbSetting dbSetting;

    /**
     * Excelから読み込んだ接続情報にてDB接続を行い<br>
     * インスタンスを初期化するコンストラクタ
     * @param xlsxPath 処理対象Excelファイル
     */
    public InsertManager(String xlsxPath){
        // A null setting makes insertTable use the connection settings stored in the workbook.
        this(xlsxPath, null);
    }

    /**
     * 別途指定したDB接続情報を利用してDB接続を行いインスタンスを初期化するコンストラクタ
     * @param xlsxPath 処理対象Excelファイル
     * @param dbSetting DB接続情報
     */
    public InsertManager(String xlsxPath,DbSetting dbSetting){
        this.xlsxPath = xlsxPath;
        this.dbSetting = dbSetting;
    }


    /**
     * 指定されたExcelシートのうち「シート:MAIN」に指定されたテーブルをDBに永続化メソッド
     * @throws IOException ファイル読み取り時の例外
     */
    public void insertTable() throws IOException{
        LOGGER.info("インサートを開始します。");
        // ExcelからINSERT対象、テーブル定義+データ、DB接続情報をそれぞれ取得。
        try (XlsxReader reader = new XlsxReader(xlsxPath)){
            List<String> targets = reader.readInsertTargets();
            // The table definitions are read first and passed in, since the insert data is read
            // against them.
            Map<String,TableData> insertData = reader.readInsertData(reader.readTableDefinition());
            DbAccess dbAccess = DbAccessSupport.createDbAccessInstance(
                    dbSetting == null ? reader.readDbSetting() : dbSetting.toMap());

            List<TableData> insertTableData = new ArrayList<>();
            // Tables are collected in target order; a name listed twice is added twice.
            for( String tableName : targets ){
                if( insertData.containsKey(tableName) ){
                    insertTableData.add(insertData.get(tableName));
                } else {
                    LOGGER.warn("シート：INSERTに存在しないテーブルがシート:MAINに設定されています。"
                            + "PhysicalTableName=" + tableName );
                }
            }

            // With nothing to insert, no database write is made, although the DbAccess instance
            // has already been created.
            if( !insertTableData.isEmpty() ){
                dbAccess.deleteAndInsertWithTransaction(insertTableData);
                LOGGER.info("データのインサートをコミット。");
            } else {
                LOGGER.warn("シート:MAINに挿入対象が設定されていません。");
            }
            LOGGER.info("インサートを終了します。");
        }
    }
}
