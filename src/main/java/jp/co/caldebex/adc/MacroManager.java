package jp.co.caldebex.adc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * マクロをOSのコマンドより呼び出すクラス<br>
 * このクラスから呼び出すマクロは以下３種類。<br>
 * <ol>
 * <li>シート内容の消去マクロ</li>
 * <li>画像の貼り付けマクロ</li>
 * <li>SQLの出力マクロ</li>
 * </ol>
 *
 */
public class MacroManager {

    /** 引数を持たないマクロを呼び出すvbsファイルへの相対パス */
    private static final String VBS_NOT_ARG_PATH = "\\conf\\CallMacroArg0.vbs";

    /** 引数を持つマクロを呼び出すvbsファイルへの相対パス */
    private static final String VBS_ARG_PATH = "\\conf\\CallMacroArg1.vbs";

    /** シート内容の消去を行う関数名 */
    private static final String CLEAR_SHEET_FUNCTION = "clearDumpSheet";

    /** SQLの出力を行う関数名 */
    private static final String EXPORT_FUNCTION = "exportDUMP";

    /** 画像の貼り付けを行う関数名 */
    private static final String INSERT_IMAGE_FUNCTION = "insertImage";

    /** 作成中xlsxファイル */
    private String xlsxPath;

    /** 引数を持たないマクロCallMacroArg0.vbsのパス */
    private String vbsNotArg;

    /** 引数を持つマクロCallMacroArg1.vbsのパス */
    private String vbsArg;

    /**
     * 処理ファイルを指定するコンストラクタ
     * @param xlsxPath 作成中Excelファイル
     */
    public MacroManager(String xlsxPath){
        this.xlsxPath = xlsxPath;
        // The scripts are looked up in the conf folder next to the workbook. When xlsxPath has no
        // parent, the path starts with "null", the existence check fails and FileNotFoundException
        // is thrown.
        String parent = new File(xlsxPath).getParent();
        this.vbsNotArg = parent + VBS_NOT_ARG_PATH;
        this.vbsArg = parent + VBS_ARG_PATH;
    }

    /**
     * 画像の貼り付けマクロを呼び出すメソッド
     * @param imagePath 画像ファイルパス
     * @throws IOException ファイル読み取り時の例外
     */
    public void insertImage(String imagePath) throws IOException{
        callMacro(INSERT_IMAGE_FUNCTION,imagePath);
    }

    /**
     * シート内容の消去マクロを呼び出すメソッド
     * @throws IOException ファイル読み取り時の例外
     */
    public void clearSheet() throws IOException{
        callMacro(CLEAR_SHEET_FUNCTION);
    }

    /**
     * SQLの出力マクロを呼び出すメソッド
     * @param fileName 出力ファイル名
     * @throws IOException ファイル読み取り時の例外
     */
    public void exportDump(String fileName) throws IOException{
        callMacro(EXPORT_FUNCTION,fileName);
    }

    /**
     * 引数を利用しないマクロを呼び出すコアメソッド
     * @param macroName マクロ名
     * @throws IOException ファイル読み取り時の例外
     */
    private void callMacro(String macroName) throws IOException{

        // vbsがある場合のみマクロ実行
        if(new File(vbsNotArg).exists()){
            // The command is wscript, script, workbook, macro name and, in the one-argument form,
            // one more argument, each passed as its own argument, so a path containing spaces
            // stays one argument.
            String[] cmd = {"wscript", vbsNotArg, xlsxPath, macroName};
            Runtime runtime = Runtime.getRuntime();
            // exec returns once the process has started and does not wait for it, so the macro may
            // still be running when this method returns.
            runtime.exec(cmd);
        } else {
            throw new FileNotFoundException("VBSファイルが見つかりません。FilePath=" + vbsNotArg);
        }
    }

    /**
     * 引数を利用するマクロを呼び出すコアメソッド
     * @param macroName マクロ名
     * @param arg1 マクロへの引数
     * @throws IOException ファイル読み取り時の例外
     */
    private void callMacro(String macroName,String arg1) throws IOException{

        // vbsがある場合のみマクロ実行
        if(new File(vbsArg).exists()){
            String[] cmd = {"wscript", vbsArg, xlsxPath, macroName, arg1};
            Runtime runtime = Runtime.getRuntime();
            // As with the no-argument form, the call does not wait for the macro to finish, and
            // the process output is not read.
            runtime.exec(cmd);
        } else {
            throw new FileNotFoundException("VBSファイルが見つかりません。FilePath=" + vbsArg);
        }
    }

}
