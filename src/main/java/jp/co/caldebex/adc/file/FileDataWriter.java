package jp.co.caldebex.adc.file;

import java.io.Closeable;
import java.io.IOException;

/**
 * ファイル出力用のインターフェースです。
 *
 *
 */
public interface FileDataWriter extends Closeable {

    /**
     * １件のデータレコードを出力します。
     * @param dataRecord
     * @throws IOException
     */
    public void writeDataRecord(DataRecord dataRecord) throws IOException;
}
