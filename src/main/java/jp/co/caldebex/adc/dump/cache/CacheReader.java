/*
 * Rows are grouped by their physical table name, keeping the order in which each table first
 * appears, and each group then becomes one TableDefinition whose columns follow the file order of
 * its rows.
 */
package jp.co.caldebex.adc.dump.cache;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.dump.DefitinitionReader;
import jp.co.caldebex.adc.dump.TableDefinition;
import jp.co.caldebex.adc.util.CsvUtil;

/**
 * DB定義Cacheからテーブル定義を読み込むリーダです。
 * 
 * Cacheは見出しのないUTF-8のCSVで、1行が1カラムを表す。
 * 項目は物理テーブル名、論理テーブル名、物理カラム名、論理カラム名、データ型、バイト数、PKの順。
 * 
 */
public class CacheReader implements DefitinitionReader {
	
	/** Cacheファイルのエンコーディング */
	private static final String ENCODING = "UTF-8";
	
	/** 項目の位置 */
	private static final int PHYSICAL_TABLE_NAME = 0;
	private static final int LOGICAL_TABLE_NAME = 1;
	private static final int PHYSICAL_COLUMN_NAME = 2;
	private static final int LOGICAL_COLUMN_NAME = 3;
	private static final int DATA_TYPE = 4;
	private static final int BYTE_SIZE = 5;
	private static final int PK = 6;
	
	/** Cacheファイルのパス */
	private String cachePath;
	
	/**
	 * 読込対象のCacheファイルを指定してリーダを生成する
	 * 
	 * @param cachePath Cacheファイルのパス
	 */
	public CacheReader(String cachePath) {
		this.cachePath = cachePath;
	}
	
	/**
	 * Cacheからテーブル定義を、テーブルが最初に現れた順に読み込む
	 * 
	 * @return 物理テーブル名をキーにしたテーブル定義のマップ
	 * @throws IOException ファイルの読込みに失敗した場合
	 */
	@Override
	public Map<String, TableDefinition> readTableDefinition() throws IOException {
		// テーブルごとのカラム行
		Map<String, List<List<String>>> tables = new LinkedHashMap<String, List<List<String>>>();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(cachePath), ENCODING))) {
			List<String> elements;
			// Reading stops when CsvUtil returns null; an empty element list is skipped rather
			// than creating a table.
			while ((elements = CsvUtil.getCsvElements(reader)) != null) {
				if (elements.isEmpty()) {
					continue;
				}
				String tableName = elements.get(PHYSICAL_TABLE_NAME);
				// Rows of one table need not be contiguous: for rows T1/C1, T2/C1, T1/C2, table T1
				// gets columns C1 and C2 and still precedes T2.
				if (!tables.containsKey(tableName)) {
					tables.put(tableName, new ArrayList<List<String>>());
				}
				tables.get(tableName).add(elements);
			}
		}
		
		// LinkedHashMap carries the first-appearance order of the grouping map into the returned
		// map.
		Map<String, TableDefinition> tableDefinitions = new LinkedHashMap<String, TableDefinition>();
		for (Map.Entry<String, List<List<String>>> entry : tables.entrySet()) {
			List<String> physicalNames = new ArrayList<String>();
			List<String> logicalNames = new ArrayList<String>();
			List<String> dataTypes = new ArrayList<String>();
			List<String> byteSizes = new ArrayList<String>();
			List<String> pkNos = new ArrayList<String>();
			// Each row must have at least seven fields; a shorter row throws
			// IndexOutOfBoundsException here, after the file has already been closed.
			for (List<String> column : entry.getValue()) {
				physicalNames.add(column.get(PHYSICAL_COLUMN_NAME));
				logicalNames.add(column.get(LOGICAL_COLUMN_NAME));
				dataTypes.add(column.get(DATA_TYPE));
				byteSizes.add(column.get(BYTE_SIZE));
				pkNos.add(column.get(PK));
			}
			// The logical table name comes from the table's first row only; differing values on
			// later rows are ignored.
			String logicalTableName = entry.getValue().get(0).get(LOGICAL_TABLE_NAME);
			tableDefinitions.put(entry.getKey(), new TableDefinition(entry.getKey(), logicalTableName,
					physicalNames, logicalNames, dataTypes, byteSizes, pkNos));
		}
		return tableDefinitions;
	}
	
	@Override
	public void close() throws IOException {
		// 読込み時にファイルを閉じているため、解放するものはない
	}
}
