package jp.co.caldebex.adc.dump;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * テーブル定義を読み込むリーダです。
 * 
 */
public interface DefitinitionReader extends Closeable {
	
	/**
	 * テーブル定義を読み込みます。
	 * 
	 * @return 物理テーブル名をキーにしたテーブル定義のマップ
	 * @throws IOException 読み込みに失敗した場合
	 */
	Map<String, TableDefinition> readTableDefinition() throws IOException;
}
