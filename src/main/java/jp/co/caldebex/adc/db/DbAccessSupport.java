/*
 * Creates the DbAccess implementation by reflection, loading the class named in CLASS_NAME at run
 * time and calling its public constructor that takes a Map.
 */
package jp.co.caldebex.adc.db;

import java.lang.reflect.Constructor;
import java.util.Map;

public class DbAccessSupport {

    /** コンストラクタ. */
    private DbAccessSupport() {}

    /** DBアクセス実装クラス名. */
    private static final String CLASS_NAME = "jp.co.caldebex.adc.db.DbAccessGroovy";

    /**
     * DBアクセスクラスのインスタンスを生成する<br>
     * @param dbSetting DBアクセスに必要な設定情報
     * @return DBアクセスクラスのインスタンス
     */
    public static final DbAccess createDbAccessInstance(final Map<String, String> dbSetting){
        Object instance = null;
        try {
            final Class<?> clazz = Class.forName(CLASS_NAME);
            final Constructor<?> constructor = clazz.getConstructor(Map.class);
            instance = constructor.newInstance(dbSetting);
        } catch (Exception e) {
            // A missing class, a missing Map constructor or a constructor that throws all arrive
            // here wrapped in one RuntimeException.
            throw new RuntimeException(e);
        }
        return (DbAccess) instance;
    }
}
