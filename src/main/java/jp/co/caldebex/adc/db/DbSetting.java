package jp.co.caldebex.adc.db;

import java.util.HashMap;
import java.util.Map;

/**
 * DB接続情報を保持するクラス
 */
public class DbSetting {

    /** 接続URLのキー */
    public static final String KEY_URL = "url";

    /** ユーザのキー */
    public static final String KEY_USER = "user";

    /** パスワードのキー */
    public static final String KEY_PASSWORD = "password";

    /** 接続URL */
    private final String url;

    /** ユーザ */
    private final String user;

    /** パスワード */
    private final String password;

    /**
     * コンストラクタ
     * @param url 接続URL
     * @param user ユーザ
     * @param password パスワード
     */
    public DbSetting(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * DBアクセスクラスに渡す設定情報のマップに変換する。<br>
     * @return url、user、passwordをキーにしたマップ
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_URL, url);
        map.put(KEY_USER, user);
        map.put(KEY_PASSWORD, password);
        return map;
    }
}
