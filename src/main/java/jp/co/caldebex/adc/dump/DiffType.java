package jp.co.caldebex.adc.dump;

/**
 * 前回ダンプとの比較結果の種別
 * 
 */
public enum DiffType {
	/** 追加 */
	INSERT,
	/** 更新 */
	UPDATE,
	/** 削除 */
	DELETE,
	/** 差分なし */
	NONE
}
