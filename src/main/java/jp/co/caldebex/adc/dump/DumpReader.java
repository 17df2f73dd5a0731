package jp.co.caldebex.adc.dump;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * ダンプファイルを読み込むリーダです。
 * 
 */
public interface DumpReader extends DefitinitionReader {
	
	/**
	 * DB接続情報を読み込みます。
	 * 
	 * @return 項目名と値のマップ
	 * @throws IOException 読み込みに失敗した場合
	 */
	Map<String, String> readDbSetting() throws IOException;
	
	/**
	 * ダンプ対象のテーブルの物理名を読み込みます。
	 * 
	 * @return ダンプ対象のテーブルの物理名のリスト
	 * @throws IOException 読み込みに失敗した場合
	 */
	List<String> readDumpTargets() throws IOException;
	
	/**
	 * インサート対象のテーブルの物理名を読み込みます。
	 * 
	 * @return インサート対象のテーブルの物理名のリスト
	 * @throws IOException 読み込みに失敗した場合
	 */
	List<String> readInsertTargets() throws IOException;
	
	/**
	 * 前回のダンプを読み込みます。
	 * 
	 * @param tableDefinitions テーブル定義
	 * @return 物理テーブル名をキーにしたテーブルデータのマップ
	 * @throws IOException 読み込みに失敗した場合
	 */
	Map<String, TableData> readLastDump(Map<String, TableDefinition> tableDefinitions) throws IOException;
	
	/**
	 * インサートデータを読み込みます。
	 * 
	 * @param tableDefinitions テーブル定義
	 * @return 物理テーブル名をキーにしたテーブルデータのマップ
	 * @throws IOException 読み込みに失敗した場合
	 */
	Map<String, TableData> readInsertData(Map<String, TableDefinition> tableDefinitions) throws IOException;
}
