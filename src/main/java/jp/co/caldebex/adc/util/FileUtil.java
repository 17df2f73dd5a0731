/*
 * Static helpers for files: a recursive search by file-name ending, writing a string to a file in
 * a chosen charset, and splitting a path into its name and its parent folder. The private
 * constructor keeps the class from being instantiated.
 */
package jp.co.caldebex.adc.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * ファイルユーティリティ.
 */
public class FileUtil {

    /**
     * コンストラクタ.
     */
    private FileUtil() {
    }

    /**
     * 指定フォルダ配下(サブフォルダを含む)のファイルのうち、指定した拡張子で終わるものを返却する.
     *
     * @param folderPath フォルダのパス
     * @param extensions 拡張子の配列
     * @return ファイルのリスト
     */
    public static List<File> listFiles(String folderPath, String[] extensions) {
        List<File> list = new ArrayList<>();
        // File.listFiles returns null when the path is not a readable directory, so a missing
        // folder yields an empty list instead of an error.
        File[] files = new File(folderPath).listFiles();
        if (files == null) {
            return list;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                list.addAll(listFiles(file.getPath(), extensions));
            } else {
                for (String extension : extensions) {
                    // Matching is a plain, case-sensitive endsWith on the name; the break adds a
                    // file only once even when several extensions match, e.g. "a.xlsx" against
                    // {"xlsx", ".xlsx"}.
                    if (file.getName().endsWith(extension)) {
                        list.add(file);
                        break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * 文字列をファイルに書き込む.
     *
     * @param text 書き込む文字列
     * @param filePath ファイルのパス
     * @param encoding エンコーディング(nullの場合はプラットフォームのデフォルト)
     */
    public static void writeStringToFile(String text, String filePath, String encoding) {
        Charset charset = (encoding == null) ? Charset.defaultCharset() : Charset.forName(encoding);
        // FileOutputStream creates or truncates the file; an unknown encoding name makes
        // Charset.forName throw before the file is opened.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(filePath), charset)) {
            writer.write(text);
        } catch (IOException e) {
            throw new RuntimeException("ファイルの書込みに失敗しました。パス=" + filePath, e);
        }
    }

    /**
     * 拡張子を含むファイル名を取得する.
     *
     * @param filePath ファイルのパス
     * @return ファイル名
     */
    public static String getFileName(String filePath) {
        return new File(filePath).getName();
    }

    /**
     * ファイルのあるフォルダのパスを取得する.
     *
     * @param filePath ファイルのパス
     * @return フォルダのパス
     */
    public static String getFilePath(String filePath) {
        // Returns null when the path has no parent part, e.g. "a.txt".
        return new File(filePath).getParent();
    }
}
