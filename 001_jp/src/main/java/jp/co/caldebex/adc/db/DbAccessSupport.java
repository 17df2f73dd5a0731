package jp.co.caldebex.adc.db;

import java.util.Map;

/**
 * DBアクセス機能の提供を行うためのクラス
 * 
 */
public class DbAccessSupport {

	private static final String CLASS_NAME = "jp.co.caldebex.adc.db.DbAccessGroovy";

	/**
	 * Every call builds a new MyDbAccess from the given settings.
	 */
	public static final DbAccess createDbAccessInstance(Map<String, String> dbSetting) {
		return new MyDbAccess(dbSetting);
	}
}
