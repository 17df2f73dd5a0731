/*
 * Chooses the FileDataReader implementation from the file type string in a FileDefinition: Fixed
 * gives a FixedFileDataReader and Variable gives a VariableFileDataReader, both built with the
 * same path and definition.
 */
package jp.co.caldebex.adc.file;

import java.io.IOException;

/**
 * FileDataReaderのインスタンスを返すためのファクトリクラスです。
 *
 *
 */
public class FileDataReaderFactory {

    /**
     * ファイル読み込み用のFileDataReaderのインスタンスを作成して返します。
     * FileDefinition情報からファイル形式を解析して、適切なFileDataReaderのインスタンスを返します。
     *
     * @param filePath ファイルのパス
     * @param fileDefinition ファイル定義
     * @return 生成したFileDataReaderのインスタンス
     */
    public static FileDataReader createFileDataReader(String filePath, FileDefinition fileDefinition){
        FileDataReader fileDataReader = null;
        String fileType = fileDefinition.getFileType();
        try{
            // Matching is exact and case-sensitive, so "fixed" or an empty type falls through to
            // the unsupported-type error.
            if(FileConstants.FILE_TYPE_FIXED.equals(fileType)){
                fileDataReader = new FixedFileDataReader(filePath, fileDefinition);
            }else if(FileConstants.FILE_TYPE_VARIABLE.equals(fileType)){
                fileDataReader = new VariableFileDataReader(filePath, fileDefinition);
            }
        }catch(IOException e){
            // An IOException from opening a reader is rethrown unchecked, with the cause kept.
            throw new RuntimeException("FileDataReaderの生成に失敗しました。", e);
        }
        if(fileDataReader == null){
            throw new RuntimeException("サポート対象外のfile-typeが指定されました。file-type:=" + fileType);
        }
        return fileDataReader;
    }

    /**
     * Private, so the class is used only through its static method.
     */
    private FileDataReaderFactory(){

    }
}
