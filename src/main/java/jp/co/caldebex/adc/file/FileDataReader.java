package jp.co.caldebex.adc.file;

import java.io.Closeable;
import java.io.IOException;

/**
 * ファイルデータを読み込むためのメソッドを宣言してるインターフェースです。
 *
 *
 */
public interface FileDataReader extends Closeable {

    /**
     * データレコードを読み込みレコード定義と紐づけて取得します。
     * @return データレコード格納情報
     * @throws IOException
     */
    public DataRecord readRecord() throws IOException;

    /**
     * この後もレコードが存在するかを返します。
     * @return 存在していればtrue;
     * @throws IOException
     */
    public boolean hasNext() throws IOException;
}
