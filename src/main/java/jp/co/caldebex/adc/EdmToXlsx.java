/*
 * Recursively collects .edm files under a directory, reads table definitions from each through
 * EdmReader, and writes them all to one DEFINITION sheet of a new streaming workbook saved at the
 * output path. Each table takes seven labelled rows followed by one blank row, with column
 * attributes placed from column index 1 onward. Definitions from all files are merged into one
 * map, so a key returned by more than one file keeps the definition read last. Tables appear on
 * the sheet in the HashMap's iteration order, not in file order.
 */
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

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 指定されたディレクトリ以下のEDMファイルを読み込み、テーブル定義をエクセルに出力する
 */
public class EdmToXlsx {

	/** ロガー */
	private static final Logger LOGGER = LoggerFactory.getLogger(EdmToXlsx.class);

	/** EDMファイル拡張子 */
	private static final String EDM_FILE_SUFFIX = ".edm";

	/**
	 * args[0] is the directory to scan recursively and args[1] is the output path. With no
	 * arguments, "db" and "./out.xlsx" are used. Every failure is only logged, and main returns
	 * normally.
	 */
	public static void main(String[] args) {
		// 引数なしの場合は db フォルダを読み込み ./out.xlsx に出力する
		if (args == null || args.length == 0) {
			// Because the defaults are filled in here, the length check below only rejects a
			// single supplied argument.
			args = new String[] { "db", "./out.xlsx" };
		}

		// 引数チェック
		if (args == null || args.length < 2) {
			LOGGER.error("引数が不足しています。");
			return;
		}

		// EDMディレクトリ
		File targetDirectory = new File(args[0]);
		// 出力エクセルパス
		String outputFilePath = args[1];

		// EDMディレクトリチェック
		if (!targetDirectory.exists()) {
			LOGGER.error("指定されたパスは存在しません");
			return;
		}
		if (!targetDirectory.isDirectory()) {
			LOGGER.error("指定されたパスはフォルダではありません");
			return;
		}

		// 指定ディレクトリ配下のすべてのEDMを探す
		List<File> edmList = searchEdm(targetDirectory, new ArrayList<File>());

		// 読み込んだテーブル定義の物理テーブル名をキーにしたマップ
		Map<String, TableDefinition> tableDefinitions = new HashMap<String, TableDefinition>();

		// SXSSFWorkbook keeps 100 rows in memory and flushes older ones to temporary files;
		// dispose in writeDefinitions deletes those files.
		try (/*-------------------------------*/
				SXSSFWorkbook book = new SXSSFWorkbook(100); //
		/*-------------------------------*/) {
			// すべてのEDMを読み込む
			for (File edm : edmList) {
				// Each reader is closed after its file; an IOException from any file jumps to the
				// outer catch, so no workbook is written at all.
				try (DefitinitionReader reader = new EdmReader(edm.getCanonicalPath())) {
					// EDMを読み込む
					tableDefinitions.putAll(reader.readTableDefinition());
				}
			}

			// Also reached when the search found no .edm file, since the map then stays empty.
			if (tableDefinitions.isEmpty()) {
				LOGGER.error("EDMが存在しない、または読込みに失敗しました");
				return;
			}

			// エクセル出力
			writeDefinitions(book, tableDefinitions, outputFilePath);
		} catch (IOException exception) {
			LOGGER.error("処理に失敗しました。", exception);
		}
	}

	/**
	 * 定義シートにエクセルに出力する
	 * @param book エクセルブック
	 * @param tableDefinitions 読込み済みのテーブル定義Map
	 * @param outputFilePath 出力エクセルパス
	 */
	private static void writeDefinitions(
			SXSSFWorkbook book,
			Map<String, TableDefinition> tableDefinitions,
			String outputFilePath) throws IOException {
		// シート作成
		Sheet sheet = book.createSheet("DEFINITION");

		int rowIndex = 0;

		for (Map.Entry<String, TableDefinition> entry : tableDefinitions.entrySet()) {
			TableDefinition tableDefinition = entry.getValue();
			// テーブル定義をシートに出力
			rowIndex = writeDefinition(tableDefinition, sheet, rowIndex);
		}

		try (/*-------------------------------*/
				FileOutputStream fos = new FileOutputStream(outputFilePath); //
		/*-------------------------------*/) {
			book.write(fos);
		}
		book.dispose();
	}

	/**
	 * テーブル定義をエクセルに出力
	 * @param tableDefinition テーブル定義
	 * @param sheet シート
	 * @param rowIndex 行番号
	 * @return 次出力を行う行index
	 */
	private static int writeDefinition(TableDefinition tableDefinition, Sheet sheet, int rowIndex) {
		// 論理テーブル名行作成
		Row logicalTableName = sheet.createRow(rowIndex++);
		// 列作成
		logicalTableName.createCell(0).setCellValue("LogicalTableName");
		logicalTableName.createCell(1).setCellValue(tableDefinition.getLogicalName());

		// 物理テーブル名行作成
		Row physicalTableName = sheet.createRow(rowIndex++);
		// 列作成
		physicalTableName.createCell(0).setCellValue("PhysicalTableName");
		physicalTableName.createCell(1).setCellValue(tableDefinition.getPhysicalName());

		// 行作成
		Row dataTypeRow = sheet.createRow(rowIndex++);
		// 列作成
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
		// Column i of the definition goes to spreadsheet column i + 1, leaving column 0 for the
		// row labels; for example, the third column (i = 2) fills cell index 3 of every attribute
		// row.
		for (int i = 0; i < columnDefinitions.size(); i++) {
			ColumnDefinition columnDefinition = columnDefinitions.get(i);
			dataTypeRow.createCell(i + 1).setCellValue(columnDefinition.getDataType());
			pkRow.createCell(i + 1).setCellValue(columnDefinition.getPkNum());
			byteSizeRow.createCell(i + 1).setCellValue(columnDefinition.getByteSize());
			logicalColumnNameRow.createCell(i + 1).setCellValue(columnDefinition.getLogicalName());
			physicalColumnNameRow.createCell(i + 1).setCellValue(columnDefinition.getPhysicalName());
		}
		// The pre-increment skips a row as a blank separator; a table starting at row 0 fills rows
		// 0 to 6, and the next table starts at row 8.
		return ++rowIndex;
	}

	/**
	 * 指定ディレクトリ配下のEDMファイルを検索
	 * @param targetDirectory 指定ディレクトリ
	 * @param list EDMを追加するためのリスト
	 * @return 指定ディレクトリ配下のEDMファイルのリスト
	 */
	private static List<File> searchEdm(File targetDirectory, List<File> list) {
		// 呼び出し元から受け取ったリストをコピーして使用
		List<File> edmList = new ArrayList<File>();
		// Works on a copy, so the caller's list is left untouched; each recursive result replaces
		// edmList, carrying the accumulated files back up.
		edmList.addAll(list);

		File[] files = targetDirectory.listFiles();
		// 読み込めないフォルダは飛ばす
		if (files == null) {
			LOGGER.warn("フォルダを読み込めないためスキップしました。path:=" + targetDirectory);
			return edmList;
		}
		for (File file : files) {
			if (file.isDirectory()) {// フォルダなら配下のEDMファイルを検索
				edmList = searchEdm(file, edmList);
			} else if (file.isFile()) {// EDMリストに登録
				// endsWith is case-sensitive, so a name ending in .EDM is skipped.
				if (file.getName().endsWith(EdmToXlsx.EDM_FILE_SUFFIX)) {
					edmList.add(file);
				}
			}
		}
		return edmList;
	}

}
