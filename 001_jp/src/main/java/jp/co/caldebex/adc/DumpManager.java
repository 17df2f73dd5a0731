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
import jp.co.caldebex.adc.util.LOGGER;

/**
 * Takes a dump of each table listed for dumping, compares it with the previous dump held in the
 * same workbook, and writes the comparison results back to that workbook.
 */
public class DumpManager {

    private String xlsxPath;

    public DumpManager(String xlsxPath, String[] option) {
        this.xlsxPath = xlsxPath;
    }

    public void writeDbDump() throws IOException {

        // A missing workbook only logs a warning; the database is never contacted and nothing is
        // written.
        if (!new File(xlsxPath).exists()) {
            LOGGER.warningLog("エクセルファイルが存在しません。パス=" + xlsxPath);
            return;
        }

        List<CompareResult> compareResults = new ArrayList<>();

        try (XlsxReader xlsxReader = new XlsxReader(xlsxPath);) {
            try {
                LOGGER.infoLog("DBダンプの取得を開始します。");

                DbAccess dbAccess = DbAccessSupport.createDbAccessInstance(xlsxReader.readDbSetting());

                List<String> targetTables = xlsxReader.readDumpTargets();

                Map<String, TableDefinition> tableDifinitions = xlsxReader.readTableDefinition();

                Map<String, TableData> lastTableDatas = xlsxReader.readLastDump(tableDifinitions);

                for (String tableName : targetTables) {

                    // Tables listed for dumping but absent from the definitions are skipped with a
                    // warning, so one bad name does not stop the other tables.
                    if (tableDifinitions.containsKey(tableName)) {
                        LOGGER.infoLog("PhysicalTableName=" + tableName + "のDBダンプを取得します。");

                        TableDefinition tableDefinition = tableDifinitions.get(tableName);

                        List<Map<String, String>> records = dbAccess.select(tableDefinition.getSelectSql());
                        List<ColumnDefinition> definitions = tableDefinition.getColumnDefinitions();
                        for(ColumnDefinition definition:definitions){
                            String dataType = definition.getDataType();
                            // Substring match, so any type containing DATE or TIMESTAMP, such as
                            // DATETIME, is rewritten in place through XlsxReader.convertDateString
                            // before the records are wrapped in TableData.
                            if (dataType.contains("TIMESTAMP") || dataType.contains("DATE")) {
                                for (Map<String, String> record: records){
                                    record.put(definition.getPhysicalName(),XlsxReader.convertDateString(record.get(definition.getPhysicalName()), dataType));
                                }
                            }
                        }
                        TableData tableData = new TableData(tableDefinition, records);

                        CompareResult compareResult = new TableData(tableData).compare(lastTableDatas.get(tableName));
                        compareResults.add(compareResult);

                    } else {
                        LOGGER.warningLog("シート：DEFINITIONに存在しないテーブルがシート:MAINに設定されています。PhysicalTableName=" + tableName);
                    }
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }

        // The reader's try block has ended here, so that workbook is closed before the same path
        // is opened for writing.
        try (XlsxWriter writer = new XlsxWriter(xlsxPath)) {
            writer.write(compareResults);
            LOGGER.infoLog("DBダンプの取得を終了します。");
        }

    }
}
