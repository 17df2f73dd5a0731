/*
 * Builds a set of fonts and cell styles in a given workbook and hands them out through getters, so
 * every cell of one kind shares a single style object. The constructor creates the three fonts
 * first and then the styles, which read the font fields. Each private builder calls
 * book.createFont or book.createCellStyle, so every new XlsxStyle adds its own fonts and styles to
 * the workbook. Instances come from XlsxStyleUtil.createXlsxStyle, since the constructor is
 * protected.
 */
package jp.co.caldebex.adc.util;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

public class XlsxStyle {
    /** フォントスタイル */
    private static final String NORMAL_FONT_NAME = "ＭＳ ゴシック";
    /**
     * Font heights in points: 9 for ordinary cells, 10 for the start-row font.
     */
    private static final short NORMAL_FONT_SIZE = 9;
    private static final short DUMP_TITLE_FONT_SIZE = 10;

    /**
     * Fonts are shared by the styles below; changing one after construction changes every style
     * that uses it.
     */
    private Font normalFont;
    private Font updatedFont;
    private Font startFont;

    /** セルスタイル */
    private CellStyle normalStyle;
    private CellStyle updatedStyle;
    private CellStyle insertedStyle;
    private CellStyle deletedRowStyle;
    private CellStyle headerStyle;
    private CellStyle headStyleForUpdate;
    private CellStyle emptyRowStyle;
    private CellStyle startRowStyle;

    /**
     * コンストラクタ
     */
    protected XlsxStyle(Workbook book) {
        // Fonts must be assigned before the styles, because each style builder passes normalFont,
        // updatedFont or startFont to setFont, and those fields would still be null if the order
        // were reversed.
        this.startFont = createStartFont(book);
        this.normalFont = createNormalFont(book);
        this.updatedFont = createUpdatedFont(book);
        this.headerStyle = createHeaderStyle(book);
        this.normalStyle = createNormalStyle(book);
        this.updatedStyle = createUpdatedStyle(book);
        this.insertedStyle = createInsertedStyle(book);
        this.headStyleForUpdate = createHeadStyleForUpdate(book);
        this.emptyRowStyle = createEmptyRowStyle(book);
        this.deletedRowStyle = createDeleteRowStyle(book);
        this.startRowStyle = createStartRow(book);
    }

    /**
     * テーブル名取得
     */
    public CellStyle getTableNameStyle() {
        // Returns the same object as getEmptyRowStyle, normal font with no fill or border, so
        // changing one changes the other.
        return emptyRowStyle;
    }

    /**
     * 通常レコード取得
     */
    public CellStyle getNormalStyle() {
        return normalStyle;
    }

    /**
     * 更新済みレコード取得
     */
    public CellStyle getUpdatedStyle() {
        return updatedStyle;
    }

    /**
     * 挿入後のレコード取得
     */
    public CellStyle getInsertedStyle() {
        return insertedStyle;
    }

    /**
     * 削除予定レコード取得
     */
    public CellStyle getDeletedCellStyle() {
        return deletedRowStyle;
    }

    /**
     * ヘッダー取得
     */
    public CellStyle getHeaderStyle() {
        return headerStyle;
    }

    /**
     * 更新におけるヘッダー取得
     */
    public CellStyle getHeadStyleForUpdate() {
        return headStyleForUpdate;
    }

    /**
     * 空白用スタイル取得
     */
    public CellStyle getEmptyRowStyle() {
        return emptyRowStyle;
    }

    /**
     * ダンプファイル開始位置スタイル取得
     */
    public CellStyle getStartRowStyle() {
        return startRowStyle;
    }

    /**
     * 空白用セルスタイル作成
     */
    private CellStyle createEmptyRowStyle(Workbook book) {
        // Only the font is set: no fill and no border.
        CellStyle emptyRow = book.createCellStyle();
        emptyRow.setFont(normalFont);
        return emptyRow;
    }

    /**
     * 開始行セルスタイル作成
     */
    private CellStyle createStartRow(Workbook book) {
        CellStyle start = book.createCellStyle();
        start.setFont(startFont);
        // 色
        start.setFillPattern(CellStyle.SOLID_FOREGROUND);
        // The colour shows only because a solid fill pattern is set on the line before; this style
        // has no border.
        start.setFillForegroundColor(IndexedColors.TURQUOISE.getIndex());
        return start;
    }

    /**
     * 削除行セルスタイル作成
     */
    private CellStyle createDeleteRowStyle(Workbook book) {
        CellStyle deleted = book.createCellStyle();
        deleted.setFont(normalFont);
        // 色
        deleted.setFillPattern(CellStyle.SOLID_FOREGROUND);
        // Grey fill plus the thin border on all sides.
        deleted.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // 罫線
        setBorderAround(deleted);
        return deleted;
    }

    /**
     * 更新データ見出しスタイル作成
     */
    private CellStyle createHeadStyleForUpdate(Workbook book) {
        CellStyle head = book.createCellStyle();
        head.setFont(normalFont);
        // 色
        head.setFillPattern(CellStyle.SOLID_FOREGROUND);
        head.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
        // 罫線
        setBorderAround(head);
        return head;
    }

    /**
     * 挿入データセルスタイル作成
     */
    private CellStyle createInsertedStyle(Workbook book) {
        CellStyle inserted = book.createCellStyle();
        inserted.setFont(normalFont);
        // 色
        inserted.setFillPattern(CellStyle.SOLID_FOREGROUND);
        // Same rose fill as the updated style; the two differ only in font, normal here and bold
        // italic blue there.
        inserted.setFillForegroundColor(IndexedColors.ROSE.getIndex());
        // 罫線
        setBorderAround(inserted);
        return inserted;
    }

    /**
     * 通常セルスタイル作成
     */
    private CellStyle createNormalStyle(Workbook book) {
        CellStyle normal = book.createCellStyle();
        // Normal font and thin borders, with no fill.
        normal.setFont(normalFont);
        // 罫線
        setBorderAround(normal);
        return normal;
    }
    /**
     * 更新セルスタイル作成
     */
    private CellStyle createUpdatedStyle(Workbook book) {
        CellStyle updated = book.createCellStyle();
        updated.setFont(updatedFont);
        // 色
        updated.setFillForegroundColor(IndexedColors.ROSE.getIndex());
        updated.setFillPattern(CellStyle.SOLID_FOREGROUND);
        // 罫線
        setBorderAround(updated);
        return updated;
    }
    /**
     * ヘッダーセルスタイル作成
     */
    private CellStyle createHeaderStyle(Workbook book) {
        CellStyle header = book.createCellStyle();
        header.setFont(normalFont);
        // 色
        header.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
        header.setFillPattern(CellStyle.SOLID_FOREGROUND);
        // 罫線
        setBorderAround(header);
        return header;
    }

    /**
     * 更新フォント作成
     */
    private Font createUpdatedFont(Workbook book) {
        // Built from a fresh normal font rather than the normalFont field, so making it bold,
        // italic and blue leaves the normal font unchanged.
        Font updated = createNormalFont(book);
        updated.setItalic(true);
        updated.setBoldweight(Font.BOLDWEIGHT_BOLD);
        // 色
        updated.setColor(IndexedColors.BLUE.getIndex());
        return updated;
    }

    /**
     * スタートフォント作成
     */
    private Font createStartFont(Workbook book) {
        // Bold italic at 10 points, built on its own rather than from createNormalFont.
        Font start = book.createFont();
        start.setFontName(NORMAL_FONT_NAME);
        start.setFontHeightInPoints(DUMP_TITLE_FONT_SIZE);
        start.setItalic(true);
        start.setBoldweight(Font.BOLDWEIGHT_BOLD);
        return start;
    }

    /**
     * 通常フォント作成
     */
    private Font createNormalFont(Workbook book) {
        Font normal = book.createFont();
        normal.setFontName(NORMAL_FONT_NAME);
        normal.setFontHeightInPoints(NORMAL_FONT_SIZE);
        return normal;
    }

    /**
     * 罫線設定
     * @param cellStyle 罫線を設定するセルスタイル
     */
    private void setBorderAround(CellStyle cellStyle) {
        // Thin lines on all four sides; every style except the empty-row and start-row styles
        // calls this.
        cellStyle.setBorderTop(CellStyle.BORDER_THIN);
        cellStyle.setBorderRight(CellStyle.BORDER_THIN);
        cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
        cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
    }

}
