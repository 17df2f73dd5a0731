/*
 * Adds to table data a per-record, per-column DiffType map keyed by primary-key value and a list
 * of records deleted since the last dump.
 */
package jp.co.caldebex.adc.dump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 比較結果
 * 
 * テーブルデータに、レコードごとのカラムの差分種別と削除されたレコードを加えて保持する。
 * 
 */
public class CompareResult extends TableData {
	
	/** プライマリキーとカラム名ごとの差分種別のマップ */
	private Map<String, Map<String, DiffType>> diffTypes;
	
	/** 削除されたレコードのリスト */
	private List<Map<String, String>> deletedRecords;
	
	/**
	 * 差分情報を持たない比較結果を生成する
	 * 
	 * すべてのカラムは{@link DiffType#NONE}となる。
	 * 
	 * @param tableData テーブルデータ
	 */
	public CompareResult(TableData tableData) {
		// Starts from an empty diff map and deleted list, then marks every column of every
		// primary-key value NONE; when getPkValues is empty the map stays empty.
		this(tableData, new HashMap<String, Map<String, DiffType>>(), new ArrayList<Map<String, String>>());
		for (String pk : getPkValues()) {
			Map<String, DiffType> diff = new HashMap<String, DiffType>();
			for (ColumnDefinition col : getColumnDefinitions()) {
				diff.put(col.getPhysicalName(), DiffType.NONE);
			}
			diffTypes.put(pk, diff);
		}
	}
	
	/**
	 * 差分情報を持つ比較結果を生成する
	 * 
	 * @param tableData テーブルデータ
	 * @param diffTypes プライマリキーとカラム名ごとの差分種別のマップ
	 * @param deletedRecords 削除されたレコードのリスト
	 */
	public CompareResult(TableData tableData, Map<String, Map<String, DiffType>> diffTypes,
			List<Map<String, String>> deletedRecords) {
		super(tableData);
		this.diffTypes = diffTypes;
		this.deletedRecords = deletedRecords;
	}
	
	/**
	 * 指定したレコードのカラム名ごとの差分種別を取得する
	 * 
	 * @param pk プライマリキー
	 * @return カラム名と差分種別のマップ
	 */
	public Map<String, DiffType> getDiffTypesOfRecord(String pk) {
		// Returns null for a key with no entry, and hands out the stored inner map itself rather
		// than a copy.
		return diffTypes.get(pk);
	}
	
	/**
	 * 削除されたレコードのリストを取得する
	 * 
	 * @return 削除されたレコードのリスト
	 */
	public List<Map<String, String>> getDeletedRecords() {
		return deletedRecords;
	}
}
