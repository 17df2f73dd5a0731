/*
 * Describes one table's structure without row data: its columns in sheet order, its primary-key
 * columns ordered by PK number, and DELETE, SELECT and INSERT statements built from these. The map
 * constructor reads template lists by parameter name and passes them to the list constructor,
 * which derives everything and stores the SQL at once. The copy constructor shares the original's
 * lists. Each SQL getter rebuilds its statement from the current fields only when the stored
 * statement is null, as after the no-argument constructor.
 */
package jp.co.caldebex.adc.dump;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * テーブル定義
 * 
 * テーブルの定義を表す。中のデータは保持しない。
 * 
 */
public class TableDefinition {
	/**
	 * Zero-pads PK numbers to four digits so the TreeMap's string order matches numeric order: 2
	 * becomes "0002" and sorts before "0010".
	 */
	private static final String PK_NO_FORMAT = "%1$04d";

	/**
	 * String.matches must match the whole string, so "1" passes while "", "1a" and " 1" do not.
	 */
	private static final String NUMERIC = "^\\d+";

	private static final String DELIMITER = ",";

	private static final String PREFIX_DELETE_SQL = "DELETE FROM ";
	
	private String physicalName;
	private String logicalName;
	
	private List<ColumnDefinition> columnDefinitions;
	private List<String> pkColumns;
	private String deleteSql;
	private String selectSql;
	private String insertSql;
	
	public TableDefinition() {
		
	}
	
	public TableDefinition(TableDefinition original) {
		physicalName = original.getPhysicalName();
		logicalName = original.getLogicalName();
		columnDefinitions = original.getColumnDefinitions();
		pkColumns = original.getPkColumns();
		deleteSql = original.getDeleteSql();
		selectSql = original.getSelectSql();
		insertSql = original.getInsertSql();
	}

	/**
	 * マップからTableDefinitionを生成する
	 * 
	 * @param map テーブルの定義情報を保持するマップ。キーはテンプレートのパラメータ名で、値はキーに対応するテンプレート上の値
	 */
	public TableDefinition(Map<String, List<String>> map) {
		// Only the first entry of each table-name list is used; a missing key throws
		// NullPointerException.
		this(map.get("PhysicalTableName").get(0),
				map.get("LogicalTableName").get(0),
				map.get("PhysicalColumnName"), 
				map.get("LogicalColumnName"),
				map.get("DataType"), 
				map.get("ByteSize"),
				map.get("PK"));
	}
	
	public TableDefinition(String physicalName, String logicalName, List<String> physicalNames, 
			List<String> logicalNames, List<String> dataTypes, List<String> byteSizes, List<String> pkNos) {
		this.physicalName = physicalName;
		this.logicalName = logicalName;
		
		this.columnDefinitions = new ArrayList<ColumnDefinition>();
		
		TreeMap<String, String> pkColTree = new TreeMap<String, String>();
		// physicalNames sets the column count, so the logical name, type and size lists must be at
		// least as long; pkNos may be shorter, and missing entries count as non-key.
		for (int i = 0 ; i < physicalNames.size() ; i++) {
			String pColName = physicalNames.get(i);
			String lColName = logicalNames.get(i);
			String dataType = dataTypes.get(i);
			String byteSize = byteSizes.get(i);

			String pkNo = "";
			if (i < pkNos.size()) {
				pkNo = pkNos.get(i);
			}
			
			// For columns A, B, C with PK cells "2", "", "1", pkColumns becomes [C, A]. "01" and
			// "1" both map to "0001", so the later column replaces the earlier one. A digit string
			// too large for int makes Integer.valueOf throw NumberFormatException.
			if (pkNo.matches(NUMERIC)) {
				// pk順にソートするために0埋めでフォーマット
				pkColTree.put(String.format(PK_NO_FORMAT, Integer.valueOf(pkNo)), pColName);
			}

			// Every column is kept, key or not, with its raw PK text.
			this.columnDefinitions.add(new ColumnDefinition(pColName, lColName, dataType, byteSize, pkNo));
		}
		
		// プライマリ定義
		this.pkColumns = new ArrayList<String>();
		
		for (String key : pkColTree.keySet()) {
			this.pkColumns.add(pkColTree.get(key));
		}
		
		// pkColumns must be filled before this, because createSelectSql reads it for ORDER BY.
		this.deleteSql = PREFIX_DELETE_SQL + this.physicalName;
		this.selectSql = createSelectSql();
		this.insertSql = createInsertSql();
	}

	public void setPhysicalName(String physicalName) {
		this.physicalName = physicalName;
	}

	public void setLogicalName(String logicalName) {
		this.logicalName = logicalName;
	}

	public void setColumnDefinitions(List<ColumnDefinition> columnDefinitions) {
		this.columnDefinitions = columnDefinitions;
	}

	public void setPkColumns(List<String> pkColumns) {
		this.pkColumns = pkColumns;
	}

	public String getPhysicalName() {
		return physicalName;
	}

	public String getLogicalName() {
		return logicalName;
	}

	public List<ColumnDefinition> getColumnDefinitions() {
		return columnDefinitions;
	}

	public void setDeleteSql(String deleteSql) {
		this.deleteSql = deleteSql;
	}

	public String getDeleteSql() {
		return deleteSql != null ? deleteSql : PREFIX_DELETE_SQL + physicalName;
	}

	public void setSelectSql(String selectSql) {
		this.selectSql = selectSql;
	}

	public String getSelectSql() {
		// createSelectSql reads columnDefinitions and pkColumns, so after the no-argument
		// constructor both must be set before this call.
		return selectSql != null ? selectSql : createSelectSql();
	}

	public void setInsertSql(String insertSql) {
		this.insertSql = insertSql;
	}

	public String getInsertSql() {
		return insertSql != null ? insertSql : createInsertSql();
	}

	public List<String> getPkColumns() {
		return pkColumns;
	}

	/**
	 * selectのSQL文を生成
	 * 
	 * @return selectのSQL文
	 */
	private String createSelectSql() {
		StringBuilder sb = new StringBuilder();
		
		int colCount = columnDefinitions.size();
		
		sb.append("SELECT ");
		// With columns ID and NAME, key ID and table T, the result is "SELECT ID,NAME FROM T ORDER
		// BY ID".
		for (int i = 0 ; i < colCount ; i++) {
			ColumnDefinition columnDef = columnDefinitions.get(i);
			sb.append(columnDef.getPhysicalName());
			
			if (i != colCount - 1) {
				sb.append(DELIMITER);
			}
		}
		
		sb.append(" FROM ").append(physicalName);
		
		// With no key columns, ORDER BY is left out and this statement does not fix the row order.
		if (!pkColumns.isEmpty()) {
			sb.append(" ORDER BY ");
			int pkColCount = pkColumns.size();
			for (int i = 0 ; i < pkColCount ; i++) {
				sb.append(pkColumns.get(i));
				
				if (i != pkColCount - 1) {
					sb.append(DELIMITER);
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * 挿入文を生成する
	 * 
	 * @return 挿入文
	 */
	private String createInsertSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(physicalName).append(" (");
		StringBuilder value = new StringBuilder();
		
		int fieldCount = columnDefinitions.size();
		
		for (int i = 0 ; i < fieldCount ; i++) {
			ColumnDefinition columnDefinition = columnDefinitions.get(i);
			sb.append(columnDefinition.getPhysicalName());
			// One placeholder per column in list order, e.g. "INSERT INTO T (ID,NAME) VALUES
			// (?,?)".
			value.append("?");
			
			if (i + 1 != fieldCount) {
				sb.append(",");
				value.append(",");
			}
		}
		sb.append(") VALUES (").append(value).append(")");
		return sb.toString();
	}
}
