package jp.co.caldebex.adc.dump;

/**
 * カラム定義
 * 
 * テーブルの1カラム分の定義を表す。
 * 
 */
public class ColumnDefinition {
	
	/** 物理名 */
	private String physicalName;
	
	/** 論理名 */
	private String logicalName;
	
	/** データ型 */
	private String dataType;
	
	/** バイト数 */
	private String byteSize;
	
	/** プライマリキーの順番(プライマリキーでない場合は空文字) */
	private String pkNum;
	
	/**
	 * カラム定義を生成する
	 * 
	 * @param physicalName 物理名
	 * @param logicalName 論理名
	 * @param dataType データ型
	 * @param byteSize バイト数
	 * @param pkNum プライマリキーの順番
	 */
	public ColumnDefinition(String physicalName, String logicalName, String dataType, String byteSize, String pkNum) {
		this.physicalName = physicalName;
		this.logicalName = logicalName;
		this.dataType = dataType;
		this.byteSize = byteSize;
		this.pkNum = pkNum;
	}

	public String getPhysicalName() {
		return physicalName;
	}

	public String getLogicalName() {
		return logicalName;
	}

	public String getDataType() {
		return dataType;
	}

	public String getByteSize() {
		return byteSize;
	}

	public String getPkNum() {
		return pkNum;
	}
}
