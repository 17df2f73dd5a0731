/*
 * Chooses a DumpReader for a dump path: an existing regular file whose path ends in .xlsx or .xlsm
 * (case-sensitive) gets an XlsxReader, while any other extension, a directory or a missing path
 * yields null, so callers must check the result.
 */
package jp.co.caldebex.adc.dump;

import java.io.File;
import java.io.IOException;

import jp.co.caldebex.adc.dump.xlsx.XlsxReader;

/**
 * リーダクラスの生成を担うファクトリです。
 * 
 */
public class ReaderFactory {

	private static final String XLSX_FILE_EXTENTION = ".xlsx";
	private static final String XLSM_FILE_EXTENTION = ".xlsm";
	
	/**
	 * ダンプリーダインスタンスを生成します。
	 * 
	 * @param path ダンプファイルパス
	 * @return ファイルに合わせたリーダクラスのインスタンス
	 */
	public static DumpReader createDumpReaderInstance(String path) throws IOException {
		DumpReader reader = null;

		File file = new File(path);
		if (file.isFile()) {
			// ファイルが指定されている場合
			if (path.endsWith(XLSX_FILE_EXTENTION) || path.endsWith(XLSM_FILE_EXTENTION)) {
				// XLSXファイルの場合
				reader = new XlsxReader(path);
			}
		} else if (file.isDirectory()) {
			// ディレクトリが指定されている場合
			// TODO まだインプリメントされていない
		}
		return reader;
	}
}
