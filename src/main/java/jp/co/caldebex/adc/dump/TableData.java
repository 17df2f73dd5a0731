package jp.co.caldebex.adc.dump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * テーブルデータ
 * 
 * テーブルの構造やテーブルの中身のデータを保持
 * 
 */
public class TableData extends TableDefinition {

	/**
	 * 1テーブル分のレコードを保持するマップ
	 * 
	 * マップのキーはプライマリーキー,マップの値は列名とデータのマップを保持
	 * 
	 */
	Map<String,Map<String,String>> records;
	
	/**
	 * プライマリーキーのリスト
	 * 
	 * プライマリーキーの順番を保持
	 */
	List<String> pkValues;
	
	/**
	 * Shares the records map and key list with the original, so a change made through either
	 * object shows in both.
	 */
	public TableData(TableData original) {
		super(original);
		records = original.getRecords();
		pkValues = original.getPkValues();
	}

	/**
	 * {@link TableDefinition}とレコードのリストからTableDataを構築
	 * 
	 * 主にダンプから取り込むためのコンストラクタ
	 * 
	 * @param tableDef
	 * @param records
	 */
	public TableData(TableDefinition tableDef, List<Map<String, String>> records) {
		super(tableDef);
		List<String> pkCols = tableDef.getPkColumns();
		
		this.records = new HashMap<String, Map<String,String>>();
		this.pkValues = new ArrayList<String>();
		
		boolean hasPk = pkCols.size() != 0;
		
		// プライマリがない場合は仮のプライマリキーを作成するための連番を定義
		long unpkno = 1;
		
		for (Map<String, String> record : records) {
			StringBuilder pk = new StringBuilder();
			// The key is the PK column values joined in PK order, each preceded by its length and
			// ":". For example, "1" and "23" give "1:12:23", and "12" and "3" give "2:121:3", so
			// different splits of the same digits never share a key. A record whose key repeats
			// replaces the earlier one in records, but pkValues lists the key twice.
			for (String col : pkCols) {
				String value = String.valueOf(record.get(col));
				pk.append(value.length()).append(':').append(value);
			}
			String pkstr = pk.toString();
			
			// プライマリのないテーブルは連番をプライマリキーとして設定するのみ
			if (!hasPk) {
				// Tables without a PK get keys "1", "2" and so on by row order, so compare()
				// matches those rows by position.
				pkstr = String.valueOf(unpkno);
				unpkno++;
			}
			
			this.pkValues.add(pkstr);
			this.records.put(pkstr, record);
		}
		
	}

	/**
	 * insert用のデータのリストを取得
	 * 
	 * @return insert用のデータのリスト
	 */
	public List<List<String>> getInsertDatas() {
		List<List<String>> insertDatas = new ArrayList<List<String>>(records.size());
		
		List<ColumnDefinition> colDefs = getColumnDefinitions();
		
		// Rows come out in input order and columns in definition order. This matches the
		// placeholder order of getInsertSql. A column missing from a record becomes null.
		for (String pk : pkValues) {
			List<String> insertData = new ArrayList<String>(colDefs.size());
			
			Map<String,String> record = records.get(pk);
			
			for (ColumnDefinition col : colDefs) {
				insertData.add(record.get(col.getPhysicalName()));
			}
			
			insertDatas.add(insertData);
		}
		return insertDatas;
	}

	/**
	 * レコード(データ)が存在するかどうか
	 * 
	 * @return レコードが存在する場合はtrue
	 */
	public boolean hasData() {
		return !pkValues.isEmpty();
	}

	public Map<String, Map<String, String>> getRecords() {
		return records;
	}

	public Map<String, String> getRecord(String pk) {
		return records.get(pk);
	}

	public List<String> getPkValues() {
		return pkValues;
	}

	/**
	 * 基準となるバージョンとの比較を行なう
	 * 
	 * <ul>
	 * <li>{@link DiffType#INSERT}のレコード</li>
	 * <li>{@link DiffType#DELETE}のレコード</li>
	 * <li>{@link DiffType#UPDATE}のカラム</li>
	 * </ul>
	 * 
	 * を算出する。<br/>
	 * 
	 * 基準となるバージョンのテーブルデータが存在しない場合や物理名が一致しない場合、
	 * 差分情報を持たない{@link CompareResult}を生成する。
	 * 
	 * @param lastTableData
	 *            比較対象のテーブルデータ
	 * @return 比較結果
	 */
	public CompareResult compare(TableData lastTableData) {
		// 最終バージョンのテーブルデータが存在しない場合空のCompareResultを作成して返却
		if (lastTableData == null) {
			return new CompareResult(this);
		}
		
		// 物理名が一致しない場合空のCompareResultを作成して返却
		String physicalName = getPhysicalName();
		String lastPhysicalName = lastTableData.getPhysicalName();
		if (!physicalName.equals(lastPhysicalName)) {
			return new CompareResult(this);
		}
		
		List<String> lastPks = lastTableData.getPkValues();

		// 最終バージョンのデータと比較できるレコードを抜き出して比較
		Set<String> comparablePks = getComparablePks(lastPks);
		Map<String, Map<String,DiffType>> diffTypes = 
				new HashMap<String, Map<String,DiffType>>();
		// Only keys present in both versions get per-column NONE or UPDATE flags.
		for (String pk : comparablePks) {
			diffTypes.put(pk, compare(getRecord(pk), lastTableData.getRecord(pk)));
		}
		
		// 新規レコードの場合は全カラムを INSERT で登録
		Set<String> insertedPks = getInsertedPks(lastPks);
		for (String insertedPk : insertedPks) {
			// 行情報に INSERT を設定
			diffTypes.put(insertedPk, createInsertedDiffTypes(getRecord(insertedPk).keySet()));
		}
		
		// 最終バージョンのデータにのみ存在するレコードを削除対象として抽出
		Set<String> deletedPks = getDeletedPks(lastPks);

		List<Map<String,String>> deletedDatas = new ArrayList<Map<String,String>>();
		for (String deletedPk : deletedPks) {
			deletedDatas.add(lastTableData.getRecord(deletedPk));
		}

		// deletedDatas follows HashSet iteration order, not the previous version's row order.
		return new CompareResult(this, diffTypes, deletedDatas);
	}


	/**
	 * 最終バージョンのプライマリでレコードになかったプライマリをDELETE対象とする
	 * 
	 * @param lastPks 最終バージョンのデータのすべてのプライマリキー
	 * @return DELETE対象のプライマリキーのセット
	 */
	private Set<String> getDeletedPks(List<String> lastPks) {
		Set<String> deletedPks = new HashSet<String>();
		for (String lastPk : lastPks) {
			if (!pkValues.contains(lastPk)) {
				deletedPks.add(lastPk);
			}
		}
		return deletedPks;
	}

	/**
	 * 全てのカラムに{@link DiffType#INSERT}のフラグを立てる
	 * 
	 * @param colNames 新規レコードのカラム名のセット
	 * @return {@link DiffType#INSERT}のフラグを立てたカラム名とフラグのマップ
	 */
	private Map<String, DiffType> createInsertedDiffTypes(Set<String> colNames) {
		Map<String, DiffType> diff = new HashMap<String, DiffType>();
		for (String key : colNames) {
			diff.put(key, DiffType.INSERT);
		}
		return diff;
	}

	/**
	 * 最終バージョンでないプライマリキーをINSERT対象とする
	 * 
	 * @param lastPks 最終バージョンのレコードのプライマリキー
	 * @return INSERT対象のプライマリキーのセット
	 */
	private Set<String> getInsertedPks(List<String> lastPks) {
		Set<String> insertedPks = new HashSet<String>();
		for (String pk : pkValues) {
			if (!lastPks.contains(pk)) {
				insertedPks.add(pk);
			}
		}
		return insertedPks;
	}

	/**
	 * 2つのレコードを比較して差分のあったカラムの名前にラベルを付けて返す
	 * 
	 * 差分のないカラムは{@link DiffType#NONE}となる
	 * 
	 * @param record
	 * @param lastRecord
	 * @return 差分のあったカラムにラベルをつけたマップ
	 */
	private Map<String, DiffType> compare(Map<String, String> record, Map<String, String> lastRecord) {
		Map<String, DiffType> diffs = new HashMap<String, DiffType>();
		
		// Only columns of the current record are compared, so columns that exist only in
		// lastRecord are not reported. Values here must be non-null. A missing or null old value
		// counts as UPDATE.
		for(Map.Entry<String, String> entry : record.entrySet()) {
			String key = entry.getKey();
			DiffType type = DiffType.NONE;
			// 更新と判断するのは、double型に是正しない為ソースデータの全桁が一致しないと更新とになるので注意
			if (!entry.getValue().equals(lastRecord.get(key))) {
				// 値が異なる場合は 更新 を設定
				type = DiffType.UPDATE;
			}
			diffs.put(key, type);
		}
		
		return diffs;
	}

	/**
	 * 最後のバージョンと比較可能なすべてのレコードのプライマリキーを返却する
	 * 
	 * @param lastPks 比較対象テーブルのプライマリキー
	 * @return 比較可能なプライマリキーをセットで返却
	 */
	private Set<String> getComparablePks(List<String> lastPks) {
		Set<String> comparable = new HashSet<String>();
		for (String lastPk : lastPks) {
			if (pkValues.contains(lastPk)) {
				comparable.add(lastPk);
			}
		}
		return comparable;
	}

}
