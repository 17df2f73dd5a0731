package jp.co.caldebex.adc.file;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * PMを読み込むためのインターフェースです。
 *
 *
 */
public interface FileDefinitionReader extends Closeable {

    /** 引数で指定したPMのパス配下のすべてのPMを取得します。
     * @param fileDefinitionPath
     * @return 中継ファイル定義情報のリスト
     * @throws IOException
     */
    public Map<String, FileDefinition> readFileDefinitions(String fileDefinitionPath) throws IOException;

}
