package jp.co.caldebex.adc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.dump.ColumnDefinition;
import jp.co.caldebex.adc.dump.DefitinitionReader;
import jp.co.caldebex.adc.dump.TableDefinition;
import jp.co.caldebex.adc.dump.edm.EdmReader;
import jp.co.caldebex.adc.util.LOGGER;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class EdmToXlsx {

    private static final String EDM_FILE_SUFFIX = ".edm";

    /**
     * With no arguments, it defaults to scanning the "db" folder and writing to ./out.xlsx; a
     * single argument is rejected below.
     */
    public static void main(String[] args) throws Throwable {
        if(args == null||args.length == 0){
            args = new String[]{"db","./out.xlsx"};
        }

        if(args == null|| args.length < 2){
            LOGGER.severeLog("引数が不足しています。");
            return;
        }

        File targetDirectory = new File(args[0]);
        String outputFilePath = args[1];

        if(!targetDirectory.exists()){
            LOGGER.severeLog("指定されたパスは存在しません");
            return;
        }
        if(!targetDirectory.isDirectory()){
            LOGGER.severeLog("指定されたパスはフォルダではありません");
            return;
        }

        // Collects .edm files from the folder and all its subfolders.
        List<File> edmList = searchEdm(targetDirectory, new ArrayList<File>());

        Map<String, TableDefinition> tableDefinitions = new HashMap<>();

        // Streaming workbook that keeps at most 100 rows in memory and flushes older rows to
        // temporary files.
        try(
                SXSSFWorkbook book = new SXSSFWorkbook(100);
                ){

            for(File edm: edmList){
                DefitinitionReader reader = new EdmReader(edm.getCanonicalPath());
                // Definitions are keyed by table, so a table defined in more than one EDM keeps
                // whichever was read last.
                tableDefinitions.putAll(reader.readTableDefinition());
                reader.close();
            }

            // When no definitions were read, it returns before any output file is created.
            if(tableDefinitions.isEmpty()){
                LOGGER.severeLog("EDMが存在しない、または読込みに失敗しました");
                return;
            }
            writeDefinitions(book, tableDefinitions, outputFilePath);

        } catch (IOException e) {
            LOGGER.severeLog("処理に失敗しました。");
            LOGGER.severeLog(e);
        }
    }

    private static void writeDefinitions(SXSSFWorkbook book, Map<String, TableDefinition> tableDefinitions, String outputFilePath) throws Throwable {
        Sheet sheet = book.createSheet("DEFINITION");

        int rowIndex = 0;

        // The definitions are held in a HashMap, so the order of table blocks in the sheet is
        // unspecified.
        for(Map.Entry<String, TableDefinition> entry: tableDefinitions.entrySet()){
            TableDefinition tableDefinition = entry.getValue();

            rowIndex = writeDefinition(tableDefinition, sheet, rowIndex);

        }
        try (FileOutputStream fos = new FileOutputStream(outputFilePath)){
            book.write(fos);
        } catch (IOException e) {

            throw e;
        }
        // Removes the temporary files the streaming workbook wrote.
        book.dispose();
    }
    /**
     * Writes one table block and returns the row where the next block starts. Column 0 holds the
     * labels, and column i+1 holds column i. Each block takes seven rows plus one blank row, so a
     * block starting at row 0 leaves row 7 empty and the next starts at 8.
     */
    private static int writeDefinition(TableDefinition tableDefinition, Sheet sheet, int rowIndex){


        Row logicalTableName = sheet.createRow(rowIndex++);
        logicalTableName.createCell(0).setCellValue("LogicalTableName");
        logicalTableName.createCell(1).setCellValue(tableDefinition.getLogicalName());

        Row physicalTableName = sheet.createRow(rowIndex++);
        physicalTableName.createCell(0).setCellValue("PhysicalTableName");
        physicalTableName.createCell(1).setCellValue(tableDefinition.getPhysicalName());

        System.out.println(tableDefinition.getLogicalName()+"\t"+tableDefinition.getPhysicalName());


        // These rows are created empty first and filled column by column in the loop below through
        // the kept references.
        Row dataTypeRow = sheet.createRow(rowIndex++);
        dataTypeRow.createCell(0).setCellValue("DataType");

        Row byteSizeRow = sheet.createRow(rowIndex++);
        byteSizeRow.createCell(0).setCellValue("ByteSize");

        Row pkRow = sheet.createRow(rowIndex++);
        pkRow.createCell(0).setCellValue("PK");

        Row logicalColumnNameRow = sheet.createRow(rowIndex++);
        logicalColumnNameRow.createCell(0).setCellValue("LogicalColumnName");

        Row physicalColumnNameRow = sheet.createRow(rowIndex++);
        physicalColumnNameRow.createCell(0).setCellValue("PhysicalColumnName");

        List<ColumnDefinition> columnDefinitions = tableDefinition.getColumnDefinitions();

        for(int i = 0; i < columnDefinitions.size(); i++){
            ColumnDefinition columnDefinition = columnDefinitions.get(i);
            dataTypeRow.createCell(i+1).setCellValue(columnDefinition.getDataType());
            pkRow.createCell(i+1).setCellValue(columnDefinition.getPkNum());
            byteSizeRow.createCell(i+1).setCellValue(columnDefinition.getByteSize());
            logicalColumnNameRow.createCell(i+1).setCellValue(columnDefinition.getLogicalName());
            physicalColumnNameRow.createCell(i+1).setCellValue(columnDefinition.getPhysicalName());
        }
        rowIndex++;

        return rowIndex;
    }

    private static List<File> searchEdm(File targetDirectory, List<File> list){
        List<File> edmList = new ArrayList<>();
        edmList.addAll(list);
        File[] files = targetDirectory.listFiles();
        for(File file: files){
            if(file.isDirectory()){
                edmList = searchEdm(file, edmList);
            }
            else if(file.isFile() && file.getName().endsWith(EDM_FILE_SUFFIX)){
                edmList.add(file);
            }
        }
        return edmList;
    }
}
