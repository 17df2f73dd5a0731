package jp.co.caldebex.adc.util;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excelのスタイルユーティリティ.
 * Excelファイル用のスタイル(Font, CellStyle)を集約したクラスを生成して返却する.
 */
public class XlsxStyleUtil {
    /**
     * コンストラクタ
     */
    private XlsxStyleUtil(){
    }

    /**
     * スタイルを作成して返却
     * @param workbook スタイルを作成するワークブック
     * @return 作成したスタイル
     */
    public static final XlsxStyle createXlsxStyle(final Workbook workbook) {
        // Each call adds a new set of fonts and styles to the workbook, so reuse the result.
        return new XlsxStyle(workbook);
    }
}
