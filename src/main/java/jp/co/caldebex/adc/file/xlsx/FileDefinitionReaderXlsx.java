/*
 * Reads the FILE_DEFINITION sheet of an .xlsx workbook and turns it into FileDefinition objects
 * keyed by physical file name. readFileDefinitions walks the rows from top to bottom. A row whose
 * first cell is physical-file-name starts a file block, which createFileDefinitionInstance turns
 * into a FileDefinition. Each row directly after it whose first cell is physical-record-name
 * starts a six-row record block, read by createRecordDefinitionInstance plus the five field rows
 * beneath it. Every cell value passes through XlsxUtil's string conversion, and the workbook is
 * opened and closed within the single call.
 */
package jp.co.caldebex.adc.file.xlsx;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.file.FieldDefinition;
import jp.co.caldebex.adc.file.FileDefinition;
import jp.co.caldebex.adc.file.FileDefinitionReader;
import jp.co.caldebex.adc.file.RecordDefinition;
import jp.co.caldebex.adc.util.XlsxUtil;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ファイル定義の読込を行う.
 * <pre>
 * Excelフォーマットの
 * ファイル定義の読込を行う.
 * </pre>
 */
public class FileDefinitionReaderXlsx implements FileDefinitionReader {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileDefinitionReaderXlsx.class);
    /** ファイル定義アイテム */
    private static final int PHYSICAL_FILE_NAME_INDEX = 1;
    private static final int LOGICAL_FILE_NAME_INDEX = 3;
    private static final int FILE_TYPE_INDEX = 5;
    private static final int TEXT_ENCODING_INDEX = 7;
    private static final int RECORD_LENGTH_INDEX = 9;
    private static final int CLASSIFIER_INDEX = 11;
    private static final int RECORD_SEPARATOR_INDEX = 13;
    private static final int FIELD_SEPARATOR_INDEX = 15;
    private static final int QUOTING_DELIMITER_INDEX = 17;

    /** レコード定義アイテム */
    private static final int PHYSICAL_RECORD_NAME_INDEX = 1;
    private static final int LOGICAL_RECORD_NAME_INDEX = 3;
    private static final int CLASSIFIER_VALUE_INDEX = 5;
    /** シート名 */
    private static final String FILE_DEFINITION_SHEET_NAME = "FILE_DEFINITION";
    /** 各アイテムブロックのキー値 */
    private static final String FILE_DEFINITION_KEY = "physical-file-name";
    private static final String RECORD_DEFINITION_KEY = "physical-record-name";

    /**
     * A record block is read only when it starts directly below its file header or below the
     * previous record block; record rows reached any other way are passed over by the outer loop.
     * The workbook must contain the FILE_DEFINITION sheet, because getSheet returns null when it
     * is missing.
     */
    @Override
    public Map<String, FileDefinition> readFileDefinitions(String filePath) throws IOException {
        Map<String, FileDefinition> fileDefinitions = new HashMap<String, FileDefinition>();
        // Opened read-only; try-with-resources closes the package and the workbook, so nothing
        // stays open after this method returns, even when the workbook cannot be built.
        try (OPCPackage opcPackage = OPCPackage.open(filePath, PackageAccess.READ);
                Workbook workbook = new XSSFWorkbook(opcPackage)) {
            Sheet sheet = workbook.getSheet(FILE_DEFINITION_SHEET_NAME);

            // getLastRowNum is zero-based, hence the <=; the body also advances rowNum past the
            // rows a file block has consumed.
            for (int rowNum = 0; rowNum <= sheet.getLastRowNum(); rowNum++) {
                // getRow gives null for rows never written, so isEmpty runs first and getCell(0)
                // is reached only on a real row.
                Row row = sheet.getRow(rowNum);
                //ファイル定義の開始行を処理
                if (!XlsxUtil.isEmpty(row) && FILE_DEFINITION_KEY.equals(XlsxUtil.getStringValue(row.getCell(0)))) {
                    FileDefinition fileDefinition = createFileDefinitionInstance(row);

                    Row targetRow = null;
                    rowNum++;
                    //同一ファイル内のレコード情報を順に処理(1レコード定義は6行)
                    while (!XlsxUtil.isEmpty((targetRow = sheet.getRow(rowNum))) && RECORD_DEFINITION_KEY.equals(XlsxUtil.getStringValue(targetRow.getCell(0)))) {
                        // A file header with no record header below it still yields a
                        // FileDefinition, just with no records.
                        RecordDefinition recordDefinition = createRecordDefinitionInstance(targetRow);
                        // The five rows under the record header each hold one value per field, by
                        // column; all five rows must exist, because convertToList iterates the row
                        // directly.
                        List<String> physicalFieldNameRow = XlsxUtil.convertToList(sheet.getRow(rowNum + 1));
                        List<String> logicalFieldNameRow = XlsxUtil.convertToList(sheet.getRow(rowNum + 2));
                        List<String> dataTypeRow = XlsxUtil.convertToList(sheet.getRow(rowNum + 3));
                        List<String> startByteRow = XlsxUtil.convertToList(sheet.getRow(rowNum + 4));
                        List<String> fieldSizeRow = XlsxUtil.convertToList(sheet.getRow(rowNum + 5));

                        // Position 0 is skipped and the physical-name row sets the count: four
                        // entries give three fields from positions 1 to 3, and the other four rows
                        // need at least as many entries or get throws IndexOutOfBoundsException.
                        for (int i = 1; i < physicalFieldNameRow.size(); i++) {
                            FieldDefinition fieldDefinition = new FieldDefinition();
                            fieldDefinition.setLogicalName(logicalFieldNameRow.get(i));
                            fieldDefinition.setPhysicalName(physicalFieldNameRow.get(i));
                            fieldDefinition.setDataType(dataTypeRow.get(i));
                            fieldDefinition.setStartByte(startByteRow.get(i));
                            fieldDefinition.setFieldSize(fieldSizeRow.get(i));
                            recordDefinition.addFieldDefinition(fieldDefinition);
                        }
                        
                        fileDefinition.addRecordDefinition(recordDefinition);
                        // Example: a record header at row 11 uses rows 11 to 16, so the next
                        // record header is looked for at row 17.
                        rowNum += 6;
                    }

                    // rowNum now points at the row that ended the record loop. It steps back one
                    // row, so the for increment checks that row again, and a file header directly
                    // below the last record block is read too.
                    rowNum--;
                    // HashMap.put keeps only the last file block for a repeated physical file
                    // name.
                    fileDefinitions.put(fileDefinition.getPhysicalFileName(), fileDefinition);
                }
            }
        } catch (IOException e) {
            LOGGER.error("ファイル定義の読取に失敗しました。", e);
            throw e;
        } catch (InvalidFormatException e) {
            LOGGER.error("ファイル定義の読取に失敗しました。", e);
            // InvalidFormatException is not in the throws clause, so it leaves as a
            // RuntimeException with the original as its cause.
            throw new RuntimeException(e);
        }

        return fileDefinitions;
    }

    /**
     * レコード定義のための定義を生成する.
     *
     * @param row レコード定義の開始行
     * @return レコード定義
     */
    private RecordDefinition createRecordDefinitionInstance(Row row) {
        RecordDefinition recordDefinition = new RecordDefinition();
        //各値の取出
        List<String> stringCellValues = XlsxUtil.convertToList(row);
        // Values sit at positions 1, 3 and 5 of the converted list; a header row with fewer than
        // six existing cells throws IndexOutOfBoundsException.
        recordDefinition.setPhysicalRecordName(stringCellValues.get(PHYSICAL_RECORD_NAME_INDEX));
        recordDefinition.setLogicalRecordName(stringCellValues.get(LOGICAL_RECORD_NAME_INDEX));
        recordDefinition.setClassifierValue(stringCellValues.get(CLASSIFIER_VALUE_INDEX));
        return recordDefinition;
    }

    /**
     * ファイル定義の生成を行う.
     *
     * @param row ファイル定義の開始行
     * @return ファイル定義
     */
    private FileDefinition createFileDefinitionInstance(Row row) {
        FileDefinition fileDefinition = new FileDefinition();
        //各値の取出
        List<String> stringCellValues = XlsxUtil.convertToList(row);
        // Positions 1 to 17 in steps of two. The list holds only cells that exist, so an unset
        // cell shifts every later value left, and fewer than 18 entries throws
        // IndexOutOfBoundsException.
        fileDefinition.setPhysicalFileName(stringCellValues.get(PHYSICAL_FILE_NAME_INDEX));
        fileDefinition.setLogicalFileName(stringCellValues.get(LOGICAL_FILE_NAME_INDEX));
        fileDefinition.setFileType(stringCellValues.get(FILE_TYPE_INDEX));
        fileDefinition.setTextEncoding(stringCellValues.get(TEXT_ENCODING_INDEX));
        fileDefinition.setRecordLength(stringCellValues.get(RECORD_LENGTH_INDEX));
        fileDefinition.setClassifier(stringCellValues.get(CLASSIFIER_INDEX));
        fileDefinition.setRecordSeparator(stringCellValues.get(RECORD_SEPARATOR_INDEX));
        fileDefinition.setFieldSeparator(stringCellValues.get(FIELD_SEPARATOR_INDEX));
        fileDefinition.setQuotingDelimiter(stringCellValues.get(QUOTING_DELIMITER_INDEX));
        return fileDefinition;
    }

    /**
     * Nothing to release; the workbook is already closed inside readFileDefinitions.
     */
    @Override
    public void close() throws IOException {
    }

}
