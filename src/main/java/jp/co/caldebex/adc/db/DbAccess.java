package jp.co.caldebex.adc.db;

import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.dump.TableData;

/**
 * Implemented by a class loaded by name in DbAccessSupport.
 */
public interface DbAccess {

    /**
     * 指定したSQLの結果を取得する。
     * @param sql データを取得するSQL
     * @return 取得したレコードのリスト
     */
    List<Map<String, String>> select(final String sql);

    /**
     * 指定したTableDataを用いて、DBのデータ初期化(DELETE＆INSERT)を行う。<br>
     * @param tableDataList データ設定対象のテーブル
     */
    void deleteAndInsertWithTransaction(List<TableData> tableDataList);
}
