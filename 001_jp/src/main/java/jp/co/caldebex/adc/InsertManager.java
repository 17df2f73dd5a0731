package jp.co.caldebex.adc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.db.DbAccess;
import jp.co.caldebex.adc.db.DbAccessSupport;
import jp.co.caldebex.adc.dump.TableData;
import jp.co.caldebex.adc.dump.xlsx.XlsxReader;
import jp.co.caldebex.adc.util.LOGGER;

public class InsertManager {

    private String xlsxPath;

    public InsertManager(String xlsxPath, String[] option) {
        this.xlsxPath = xlsxPath;
    }

    /**
     * Loads the INSERT sheet data for the tables listed on MAIN and replaces their contents in one
     * transaction.
     */
    public void insertTable()  throws IOException{
        LOGGER.infoLog("インサートを開始します。");

        XlsxReader reader = new XlsxReader(xlsxPath);
        try {

            List<String> targets = reader.readInsertTargets();

            Map<String, TableData> insertData = reader.readInsertData(reader.readTableDefinition());

            DbAccess dbAccess = DbAccessSupport.createDbAccessInstance(reader.readDbSetting());

            List< TableData> insertTableData = new ArrayList<>();
            // Rows are queued in MAIN's order, and that order is passed to
            // deleteAndInsertWithTransaction.
            for(String tableName: targets) {
                if (insertData.containsKey(tableName)) {
                    insertTableData.add(insertData.get(tableName));
                }else {
                    LOGGER.warningLog("シート：INSERTに存在しないテーブルがシート:MAINに設定されています。PhysicalTableName="+tableName);
                }
            }

            // With nothing to insert, the database is not modified.
            if (!insertTableData.isEmpty()){
                dbAccess.deleteAndInsertWithTransaction(insertTableData);
                LOGGER.infoLog("データのインサートをコミット。");
            }else {
                LOGGER.warningLog("シート:MAINに挿入対象が設定されていません。");
            }

            LOGGER.infoLog("インサートを終了します。");

        } finally {
            if (reader != null) {
                // Swallowing errors here keeps a failure in close from replacing an exception
                // thrown in the try block.
                try {
                    reader.close();
                } catch (Throwable e) {
                    // errors on close are ignored
                }
            }
        }
    }
}
