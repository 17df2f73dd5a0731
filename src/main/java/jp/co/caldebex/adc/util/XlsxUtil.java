/*
 * Reduces POI rows and cells to strings: getStringValue converts one cell, and isEmpty and
 * convertToList apply it across a row. Only string and numeric cells produce text; every other
 * cell type reads as an empty string.
 */
package jp.co.caldebex.adc.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * Excelユーティリティ
 *
 * Excel関連のヘルパクラス
 */
public class XlsxUtil {

    /**
     * コンストラクタ
     */
    private XlsxUtil() {
    }

    /**
     * 空行かどうかの判定
     *
     * @param row Row
     * @return 空白：true / 非空白 : false
     */
    public static final boolean isEmpty(final Row row) {
        boolean isEmpty = true;
        // A row with no cells reports -1 from getLastCellNum. Otherwise the row is non-empty only
        // if some cell gives a non-empty string, so a row of only boolean, formula or blank cells
        // counts as empty.
        if ((row == null) || (row.getLastCellNum() == -1)) {
            return isEmpty;
        } else
            for (Cell cell : row) {
                // 一つでも値が入っていれば終了
                if (!"".equals(getStringValue(cell))) {
                    isEmpty = false;
                    break;
                }
            }

        return isEmpty;
    }

    /**
     * セル内の値を文字列にして返す
     *
     * @param cell Cell
     * @return 文字列に変換されたセル内の値
     */
    public static final String getStringValue(final Cell cell) {
        String value = "";
        if (cell != null) {
            switch (cell.getCellType()) {
            case Cell.CELL_TYPE_STRING:
                value = cell.getStringCellValue();
                break;
            case Cell.CELL_TYPE_NUMERIC:
                // セルの中の数値は末尾に".0"がつくので除去する
                // 12.0 becomes "12", 12.5 stays "12.5", and 1.0E7 becomes "10000000".
                value = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
                break;
            default:
                /* 現状対応しているCellType以外の場合は空文字 */
                break;
            }
        }
        return value;
    }


    /**
     * Rowオブジェクトをリストに抽出し、各セル内の値を文字列にして返却する
     *
     * @param row Row
     * @return Rowオブジェクトから各セル内の値をセットしたリスト
     */
    public static final List<String> convertToList(final Row row) {
        List<String> list = new ArrayList<String>();

        // The iterator visits only cells that exist, so list positions follow existing cells
        // rather than column positions; a null row throws NullPointerException.
        for (Cell cell : row) {
            list.add(getStringValue(cell));
        }

        return list;
    }
}
