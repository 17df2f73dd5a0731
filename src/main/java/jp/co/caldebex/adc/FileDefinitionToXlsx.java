/*
 * Reads every layout definition file found under a folder and dumps them all onto one sheet of a
 * new xlsx workbook. main checks the two arguments and parses each listed file with the parser
 * LayoutFileParserSupport picks for its path. It collects the results in a map keyed by physical
 * file name. writeDefinition then streams that map to the sheet as one block per file: a file row
 * from writeFileDefinitionRow, followed by the record blocks of writeRecordInfo. Each block's
 * start is derived from the sheet's last row number, so the writers must run in that order on the
 * same sheet.
 */
package jp.co.caldebex.adc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.file.FieldDefinition;
import jp.co.caldebex.adc.file.FileConstants;
import jp.co.caldebex.adc.file.FileDefinition;
import jp.co.caldebex.adc.file.LayoutFileParser;
import jp.co.caldebex.adc.file.LayoutFileParserSupport;
import jp.co.caldebex.adc.file.RecordDefinition;
import jp.co.caldebex.adc.util.FileUtil;
import jp.co.caldebex.adc.util.XlsxStyle;
import jp.co.caldebex.adc.util.XlsxStyleUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多数ファイルの定義情報を一括でExcelファイルへ書き込むクラス<br>
 * 定義ファイルの親フォルダパスを引数として起動する。<br>
 * 以下が必須。<br>
 *
 * <pre>
  　 - 引数1：定義ファイルの親フォルダパス
   - 引数2：出力Excelファイルパス
 * </pre>
 */
public class FileDefinitionToXlsx {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileDefinitionToXlsx.class);

    /**
     * 起動処理
     * @param args 引数
     */
    public static void main(String[] args){

        // Missing arguments only log an error and return, so the process ends normally with
        // nothing written; arguments after the second are ignored.
        if(args == null || args.length < 2){
            LOGGER.error("引数が不足しています。");
            return;
        }

        // 第１引数はレイアウトファイルディレクトリパス
        String targetDirectoryPath = args[0];
        // The output path is never checked here. An existing file there is overwritten later by
        // FileOutputStream, and a missing parent folder only fails at write time, after all
        // parsing is done.
        File targetDirectory = new File(targetDirectoryPath);

        // 第２引数は出力ファイル名
        String outputFilePath = args[1];

        // 第１引数のディレクトリが存在しない場合、異常終了
        if(!targetDirectory.exists()){
            LOGGER.error("指定されたパスは存在しません。targetDirectoryPath:=" + targetDirectoryPath);
            return;
        }

        // 第１引数のファイルがディレクトリでない場合、異常終了
        if(!targetDirectory.isDirectory()){
            LOGGER.error("指定されたパスはフォルダではありません。targetDirectoryPath:=" + targetDirectoryPath);
            return;
        }

        // 定義ファイル情報読み込み
        Map<String,FileDefinition> fileDefinitions = new HashMap<>();
        try {
            // The folder's canonical path and the layout extensions from FileConstants decide
            // which files are read. Each file's own canonical path is then used both to pick its
            // parser and to parse it.
            List<File> files = FileUtil.listFiles(targetDirectory.getCanonicalPath(),FileConstants.LAYOUT_FILE_EXTENSIONS);
            for( File file : files ){
                String filePath = file.getCanonicalPath();
                // The parser is chosen per file, so one folder may mix layout formats.
                LayoutFileParser layoutFileParser = LayoutFileParserSupport.getLayoutFileParser(filePath);
                FileDefinition fileDefinition = layoutFileParser.parse(filePath);
                // A null result marks a format the parser does not expect; that file is skipped
                // with a warning and the run goes on.
                if( fileDefinition != null ){
                    // Files are keyed by physical file name, so when two files share one, the one
                    // parsed later replaces the earlier. HashMap keeps no order, so the file
                    // blocks on the sheet do not follow the folder's file order.
                    fileDefinitions.put(fileDefinition.getPhysicalFileName(),fileDefinition);
                } else {
                    LOGGER.warn("想定外のフォーマットを検出。次のファイルをスキップしました。\r\n" + "filePath:=" + filePath);
                }
            }
        } catch (IOException e) {
            LOGGER.error("定義情報の読み込みに失敗しました。", e);
            // Any I/O failure while listing or parsing stops the whole run before a workbook is
            // created, so no partial output is written.
            throw new RuntimeException(e);
        }

        // 定義情報をファイルに書き込み
        try {
            // With no usable definition, no workbook is built and any existing output file is left
            // untouched.
            if(!fileDefinitions.isEmpty()){
                writeDefinition(outputFilePath, fileDefinitions);
                LOGGER.info("定義情報の読み込み・書込みが正常終了しました。");
            } else {
                LOGGER.info("定義情報が見つかりませんでした。");
            }
        } catch (IOException e) {
            LOGGER.error("定義情報の読み込みに失敗しました。", e);
            // A failure while writing is rethrown unchecked, so main ends with an exception
            // instead of returning.
            throw new RuntimeException(e);
        }
    }

    /**
     * レイアウト情報書き込み
     */
    private static void writeDefinition(String outputFilePath , Map<String,FileDefinition> fileDefinitions) throws IOException {

        // メモリにシートを保持しない設計
        SXSSFWorkbook book = new SXSSFWorkbook(1000);
        // SXSSFWorkbook keeps only the latest 1000 rows in memory and flushes older ones to
        // temporary files, which dispose removes in the finally block. All definitions share this
        // single sheet.
        Sheet sheet = book.createSheet("FILE_DEFINITION");

        // スタイル設定
        XlsxStyle dumpStyle = XlsxStyleUtil.createXlsxStyle(book);

        // Each file's start row comes from the last row written. When getLastRowNum is 0, the file
        // row goes at row 0; otherwise one blank row is left, so a previous block ending at row 12
        // puts the next file row at 14. The header and normal styles are created once for the
        // workbook and shared by every cell.
        for( Map.Entry<String, FileDefinition> entry : fileDefinitions.entrySet()){

            // 空ならば0、空ではないなら lastRowNum + 1 + PADDING　の値が startRowIndex となる。
            int rowIndex = (sheet.getLastRowNum() == 0) ? 0 : sheet.getLastRowNum() + 1 + 1;

            // ファイル情報
            FileDefinition fileDefinition = entry.getValue();
            // The file row must exist before writeRecordInfo runs, because that method starts on
            // the row right after the sheet's last row, directly below this one.
            Row fileInfoRow = sheet.createRow(rowIndex++);
            writeFileDefinitionRow(fileInfoRow,fileDefinition,dumpStyle);

            // レコード情報の書き込み
            writeRecordInfo(sheet,fileDefinition,dumpStyle);
        }
        // try-with-resources closes the stream before the finally block runs, and dispose runs
        // even when writing fails, so the temporary files are removed in both cases.
        try (FileOutputStream outputStream = new FileOutputStream(new File(outputFilePath))) {
            book.write(outputStream);
        } finally {
            book.dispose();
        }
    }

    /**
     * Writes each record of one file as a block of six rows, starting directly below the sheet's
     * last row: a record header row, then five rows labelled in column 0 as physical name, logical
     * name, data type, start byte and field length. Each field then fills one column, from column
     * 1 onward, across those five rows. For a record starting at row 10 with 3 fields, rows 10 to
     * 15 are used and the fields sit in columns 1 to 3. The next record then begins at row 16 with
     * no blank row between.
     */
    private static final void writeRecordInfo(Sheet sheet ,FileDefinition fileDefinition , XlsxStyle dumpStyle){

        // The start is read from the sheet only once; from then on rowIndex alone tracks the
        // position, so every row of every record follows on without gaps.
        int rowIndex = sheet.getLastRowNum() + 1;
        for( RecordDefinition recordDefinition : fileDefinition.getRecordDefinitions() ){

            // レコード定義情報（ヘッダ）
            Row recordDefinitionHeader = sheet.createRow(rowIndex++);
            writeRecordDefinitionHeader(recordDefinitionHeader,recordDefinition,dumpStyle);

            // Column 0 holds the labels of the five field rows, so the field values start at
            // column 1.
            int columnIndex = 0;

            // フィールドヘッダ行
            Row physicalFieldNameRow = sheet.createRow(rowIndex++);
            Cell physicalFieldNameCell = physicalFieldNameRow.createCell(columnIndex);
            physicalFieldNameCell.setCellStyle(dumpStyle.getHeaderStyle());
            physicalFieldNameCell.setCellValue("physical-field-name");

            Row logicalFieldNameRow = sheet.createRow(rowIndex++);
            Cell logicalFieldNameCell = logicalFieldNameRow.createCell(columnIndex);
            logicalFieldNameCell.setCellStyle(dumpStyle.getHeaderStyle());
            logicalFieldNameCell.setCellValue("logical-field-name");

            Row dataTypeRow = sheet.createRow(rowIndex++);
            Cell dataTypeCell = dataTypeRow.createCell(columnIndex);
            dataTypeCell.setCellStyle(dumpStyle.getHeaderStyle());
            dataTypeCell.setCellValue("data-type");

            Row startByteRow = sheet.createRow(rowIndex++);
            Cell startByteCell = startByteRow.createCell(columnIndex);
            startByteCell.setCellStyle(dumpStyle.getHeaderStyle());
            startByteCell.setCellValue("start-byte");

            Row fieldLengthRow = sheet.createRow(rowIndex++);
            Cell fieldLengthCell = fieldLengthRow.createCell(columnIndex);
            fieldLengthCell.setCellStyle(dumpStyle.getHeaderStyle());
            fieldLengthCell.setCellValue("field-length");

            // フィールドヘッダ行以外の行を1列として設定する。
            columnIndex++;

            // The five cells of one field go into the same column of the five rows made above. The
            // order in which they are written does not matter, since each goes to its own row. A
            // record with no fields leaves only the labels.
            for( FieldDefinition fieldDefinition : recordDefinition.getFieldDefinitions() ){

                Cell dataTypeValueCell = dataTypeRow.createCell(columnIndex);
                dataTypeValueCell.setCellStyle(dumpStyle.getNormalStyle());
                dataTypeValueCell.setCellValue(fieldDefinition.getDataType());

                Cell startByteValueCell = startByteRow.createCell(columnIndex);
                startByteValueCell.setCellStyle(dumpStyle.getNormalStyle());
                startByteValueCell.setCellValue(fieldDefinition.getStartByte());

                Cell fieldLengthValueCell = fieldLengthRow.createCell(columnIndex);
                fieldLengthValueCell.setCellStyle(dumpStyle.getNormalStyle());
                fieldLengthValueCell.setCellValue(fieldDefinition.getFieldSize());

                Cell physicalFieldNameValueCell = physicalFieldNameRow.createCell(columnIndex);
                physicalFieldNameValueCell.setCellStyle(dumpStyle.getNormalStyle());
                physicalFieldNameValueCell.setCellValue(fieldDefinition.getPhysicalName());

                Cell logicalFieldNameValueCell = logicalFieldNameRow.createCell(columnIndex);
                logicalFieldNameValueCell.setCellStyle(dumpStyle.getNormalStyle());
                logicalFieldNameValueCell.setCellValue(fieldDefinition.getLogicalName());

                columnIndex++;
            }
        }

    }
    /**
     * Fills one record header row with three label/value pairs in columns 0 to 5: physical record
     * name, logical record name and classifier value. Labels take the header style and values the
     * normal style.
     */
    private static final void writeRecordDefinitionHeader(Row row , RecordDefinition recordDefinition,XlsxStyle dumpStyle){

        int columnIndex = 0;
        Cell physicalRecordNameHeader = row.createCell(columnIndex++);
        physicalRecordNameHeader.setCellStyle(dumpStyle.getHeaderStyle());
        physicalRecordNameHeader.setCellValue("physical-record-name");

        Cell physicalRecordName = row.createCell(columnIndex++);
        physicalRecordName.setCellStyle(dumpStyle.getNormalStyle());
        physicalRecordName.setCellValue(recordDefinition.getPhysicalRecordName());

        Cell logicalRecordNameHeader = row.createCell(columnIndex++);
        logicalRecordNameHeader.setCellStyle(dumpStyle.getHeaderStyle());
        logicalRecordNameHeader.setCellValue("logical-record-name");

        Cell logicalRecordName = row.createCell(columnIndex++);
        logicalRecordName.setCellStyle(dumpStyle.getNormalStyle());
        logicalRecordName.setCellValue(recordDefinition.getLogicalRecordName());

        Cell classifierValueHeader = row.createCell(columnIndex++);
        classifierValueHeader.setCellStyle(dumpStyle.getHeaderStyle());
        classifierValueHeader.setCellValue("classifier-value");

        Cell classifierValue = row.createCell(columnIndex++);
        classifierValue.setCellStyle(dumpStyle.getNormalStyle());
        classifierValue.setCellValue(recordDefinition.getClassifierValue());
    }

    /**
     * Fills the single row that heads a file's block with nine label/value pairs in columns 0 to
     * 17, from physical file name to quoting delimiter. Each label cell takes the header style,
     * and the value to its right takes the normal style.
     */
    private static final void writeFileDefinitionRow(Row fileInfoRow , FileDefinition fileDefinition,XlsxStyle dumpStyle){

        int columnIndex = 0;
        Cell physicalFileNameHeader = fileInfoRow.createCell(columnIndex++);
        physicalFileNameHeader.setCellStyle(dumpStyle.getHeaderStyle());
        physicalFileNameHeader.setCellValue("physical-file-name");

        Cell physicalFileName = fileInfoRow.createCell(columnIndex++);
        physicalFileName.setCellStyle(dumpStyle.getNormalStyle());
        physicalFileName.setCellValue(fileDefinition.getPhysicalFileName());

        Cell logicalFileNameHeader = fileInfoRow.createCell(columnIndex++);
        logicalFileNameHeader.setCellStyle(dumpStyle.getHeaderStyle());
        logicalFileNameHeader.setCellValue("logical-file-name");

        Cell logicalFileName = fileInfoRow.createCell(columnIndex++);
        logicalFileName.setCellStyle(dumpStyle.getNormalStyle());
        logicalFileName.setCellValue(fileDefinition.getLogicalFileName());

        Cell fileTypeHeader = fileInfoRow.createCell(columnIndex++);
        fileTypeHeader.setCellStyle(dumpStyle.getHeaderStyle());
        fileTypeHeader.setCellValue("file-type");

        Cell fileType = fileInfoRow.createCell(columnIndex++);
        fileType.setCellStyle(dumpStyle.getNormalStyle());
        fileType.setCellValue(fileDefinition.getFileType());

        Cell textEncodingHeader = fileInfoRow.createCell(columnIndex++);
        textEncodingHeader.setCellStyle(dumpStyle.getHeaderStyle());
        textEncodingHeader.setCellValue("text-encoding");

        Cell textEncoding = fileInfoRow.createCell(columnIndex++);
        textEncoding.setCellStyle(dumpStyle.getNormalStyle());
        textEncoding.setCellValue(fileDefinition.getTextEncoding());

        Cell recordLengthHeader = fileInfoRow.createCell(columnIndex++);
        recordLengthHeader.setCellStyle(dumpStyle.getHeaderStyle());
        recordLengthHeader.setCellValue("record-length");

        Cell recordLength = fileInfoRow.createCell(columnIndex++);
        recordLength.setCellStyle(dumpStyle.getNormalStyle());
        recordLength.setCellValue(fileDefinition.getRecordLength());

        Cell classifierHeader = fileInfoRow.createCell(columnIndex++);
        classifierHeader.setCellStyle(dumpStyle.getHeaderStyle());
        classifierHeader.setCellValue("classifier");

        Cell classifier = fileInfoRow.createCell(columnIndex++);
        classifier.setCellStyle(dumpStyle.getNormalStyle());
        classifier.setCellValue(fileDefinition.getClassifier());

        Cell recordSeparatorHeader = fileInfoRow.createCell(columnIndex++);
        recordSeparatorHeader.setCellStyle(dumpStyle.getHeaderStyle());
        recordSeparatorHeader.setCellValue("record-separator");

        Cell recordSeparator = fileInfoRow.createCell(columnIndex++);
        recordSeparator.setCellStyle(dumpStyle.getNormalStyle());
        recordSeparator.setCellValue(fileDefinition.getRecordSeparator());

        Cell fieldSeparatorHeader = fileInfoRow.createCell(columnIndex++);
        fieldSeparatorHeader.setCellStyle(dumpStyle.getHeaderStyle());
        fieldSeparatorHeader.setCellValue("field-separator");

        Cell fieldSeparator = fileInfoRow.createCell(columnIndex++);
        fieldSeparator.setCellStyle(dumpStyle.getNormalStyle());
        fieldSeparator.setCellValue(fileDefinition.getFieldSeparator());

        Cell quotingDelimiterHeader = fileInfoRow.createCell(columnIndex++);
        quotingDelimiterHeader.setCellStyle(dumpStyle.getHeaderStyle());
        quotingDelimiterHeader.setCellValue("quoting-delimiter");

        Cell quotingDelimiter = fileInfoRow.createCell(columnIndex++);
        quotingDelimiter.setCellStyle(dumpStyle.getNormalStyle());
        quotingDelimiter.setCellValue(fileDefinition.getQuotingDelimiter());

    }
}
