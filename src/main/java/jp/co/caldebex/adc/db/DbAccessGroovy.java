/*
 * Runs SQL over plain JDBC with the url, user and password entries of the setting map, opening a
 * new connection per call. select returns each row as a label-to-string map with binary values as
 * hex text, and deleteAndInsertWithTransaction turns such strings back into parameters while
 * refilling tables in one transaction.
 */
package jp.co.caldebex.adc.db;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.dump.ColumnDefinition;
import jp.co.caldebex.adc.dump.TableData;

/**
 * JDBCによるDBアクセスクラス<br>
 * {@link DbAccessSupport}からクラス名で生成される。呼び出しごとに接続を開いて閉じる。
 */
public class DbAccessGroovy implements DbAccess {

    /** null文字列. */
    private static final String NULL_VALUE = "null";

    /** DB接続情報 */
    private final Map<String, String> dbSetting;

    /**
     * コンストラクタ
     * @param dbSetting DB接続情報(url、user、password)
     */
    public DbAccessGroovy(Map<String, String> dbSetting) {
        this.dbSetting = dbSetting;
    }

    /**
     * DBに接続する。<br>
     * @return コネクション
     * @throws SQLException 接続に失敗した場合
     */
    private Connection getConnection() throws SQLException {
        return DriverManager.getConnection(dbSetting.get(DbSetting.KEY_URL),
                dbSetting.get(DbSetting.KEY_USER), dbSetting.get(DbSetting.KEY_PASSWORD));
    }

    /**
     * {@inheritDoc}<br>
     * 値はすべて文字列とし、NULLは"null"、バイナリは16進数の文字列(0x...)とする。
     */
    @Override
    public List<Map<String, String>> select(final String sql) {
        List<Map<String, String>> records = new ArrayList<>();
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, String> record = new LinkedHashMap<>();
                // Values are keyed by column label in result-set order; two columns with the same
                // label keep only the later value, at the earlier position.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    Object value = resultSet.getObject(i);
                    String stringValue;
                    // A BLOB or byte array becomes hex text such as 0x0A1B; a SQL NULL gives a
                    // null object, misses both branches and becomes the text null below.
                    if (value instanceof Blob) {
                        stringValue = BinaryConvertor.convertBlobToHexString((Blob) value);
                    } else if (value instanceof byte[]) {
                        stringValue = BinaryConvertor.convertBytesToHexString((byte[]) value);
                    } else {
                        stringValue = resultSet.getString(i);
                    }
                    record.put(metaData.getColumnLabel(i), stringValue == null ? NULL_VALUE : stringValue);
                }
                records.add(record);
            }
        } catch (SQLException e) {
            // Connection and query failures surface unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
        return records;
    }

    /**
     * {@inheritDoc}<br>
     * すべてのテーブルを1トランザクションで処理し、失敗した場合はロールバックする。
     */
    @Override
    public void deleteAndInsertWithTransaction(List<TableData> tableDataList) {
        try (Connection connection = getConnection()) {
            // With auto-commit off, the deletes and inserts of every table commit together at the
            // end or not at all; tables run in list order, each emptied before its rows are
            // inserted.
            connection.setAutoCommit(false);
            try {
                for (TableData tableData : tableDataList) {
                    try (Statement statement = connection.createStatement()) {
                        statement.executeUpdate(tableData.getDeleteSql());
                    }
                    List<ColumnDefinition> columnDefinitions = tableData.getColumnDefinitions();
                    try (PreparedStatement statement = connection.prepareStatement(tableData.getInsertSql())) {
                        for (List<String> insertData : tableData.getInsertDatas()) {
                            for (int i = 0; i < insertData.size(); i++) {
                                // Values are bound by position and typed by the column definition
                                // at the same index, so each row must list values in
                                // column-definition order; a longer row throws
                                // IndexOutOfBoundsException and triggers the rollback.
                                setParameter(statement, i + 1, insertData.get(i), columnDefinitions.get(i).getDataType());
                            }
                            statement.executeUpdate();
                        }
                    }
                }
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                // SQL and unchecked errors both roll back; an SQLException is then wrapped by the
                // outer catch, while unchecked ones pass through unchanged.
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * パラメータを設定する。<br>
     * "null"はNULL、バイナリ型の16進数の文字列はバイト配列、その他は文字列として設定する。
     * @param statement ステートメント
     * @param index パラメータの位置
     * @param value 値
     * @param dataType データ型
     * @throws SQLException 設定に失敗した場合
     */
    private void setParameter(PreparedStatement statement, int index, String value, String dataType)
            throws SQLException {
        // Both a Java null and the text null become SQL NULL, so the text null cannot be stored as
        // a string.
        if (value == null || NULL_VALUE.equals(value)) {
            statement.setNull(index, Types.NULL);
        } else if (isBinaryType(dataType) && BinaryConvertor.isHexString(value)) {
            statement.setBytes(index, BinaryConvertor.convertHexStringToBytes(value));
        } else {
            statement.setString(index, value);
        }
    }

    /**
     * バイナリ型か判定する。<br>
     * @param dataType データ型
     * @return BLOB、BINARY、RAWを含む場合はtrue
     */
    private boolean isBinaryType(String dataType) {
        // Matching is case-insensitive by substring, so blob, VARBINARY and LONG RAW all count,
        // and a null type does not.
        String type = dataType == null ? "" : dataType.toUpperCase();
        return type.contains("BLOB") || type.contains("BINARY") || type.contains("RAW");
    }
}
