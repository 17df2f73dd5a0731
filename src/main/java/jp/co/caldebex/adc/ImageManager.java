package jp.co.caldebex.adc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel操作時にスクリーンショットにより取得した画像ファイルの制御を行うクラス<br>
 * Excel操作時にスクリーンショットにより取得した画像ファイルを作業ファイルと<br>
 * 同じ階層にあるimgフォルダより削除、読み込みなどを行う。
 */
public class ImageManager {

    /**{@link Logger} インスタンス*/
    private static final Logger LOGGER = LoggerFactory.getLogger(ImageManager.class);

    /**日付文字列変換用{@link SimpleDateFormat}*/
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /** Excelと同じ階層にある画像格納フォルダ */
    private static final String SUFFIX_IMAGE_DIR = "\\img";

    /**サポート拡張子　jpg*/
    private static final String EXTENSION_JPG = ".jpg";

    /**サポート拡張子　png*/
    private static final String EXTENSION_PNG = ".png";

    /**サポート拡張子　bmp*/
    private static final String EXTENSION_BMP = ".bmp";

    /**サポート拡張子　gif*/
    private static final String EXTENSION_GIF = ".gif";

    /**PNGファイル変換の最大再試行回数*/
    private static final int MAX_RETRY_COUNT = 10;

    /**画像フォルダパス*/
    private File imageDir;

    /** 1回目は全件、逐次では不足分を記録 */
    private List<String> returnFiles;

    /**
     * 処理ファイルパス指定のコンストラクタ<br>
     * Excelファイルと同階層上にimgフォルダを選択する。<br>
     * フォルダ内の画像ファイルを全削除する。
     * @param xlsxPath ExcelのFilePath
     * @throws IOException フォルダパス取得時の例外
     */
    public ImageManager(String xlsxPath) throws IOException{
        File file = new File(xlsxPath);
        try {
            // xlsxPath must contain a parent directory part, because getParentFile returns null
            // when it has none.
            String parent = file.getParentFile().getCanonicalPath();
            // The img folder is built with a Windows path separator next to the workbook.
            String imageDirPath = parent + SUFFIX_IMAGE_DIR;
            this.imageDir = new File(imageDirPath);
        } catch (IOException e) {
            throw e;
        }
        LOGGER.info("imgフォルダを初期化します。");
        // The img folder must already exist, since listFiles returns null for a missing folder.
        // Only files are deleted; subfolders are left in place.
        deleteImage();
        returnFiles = new ArrayList<>();
    }

    /**
     * 画像フォルダより未取得の画像ファイルを更新日時順に返すメソッド。
     *
     * @return 画像ファイルパスリスト
     * @throws IOException パス取得時の例外
     * @throws InterruptedException スレッド割り込み時の例外
     */
    public List<String> getImageFiles() throws IOException, InterruptedException{

        // ファイルパスの取得
        File[] files = imageDir.listFiles();
        // The key is the modification time down to the millisecond, in fixed-width digits, so the
        // TreeMap sorts oldest first. If two files share a timestamp, only the last one put is
        // kept for this call.
        TreeMap<String,String> sort = new TreeMap<>();
        for(int i = 0; i < files.length; i++){
            File file = files[i];
            if(file.isFile()){
                try {
                    String filePath = file.getCanonicalPath();
                    String lastModify = FORMAT.format(new Date(file.lastModified()));
                    // returnFiles holds every path already returned. A converted PNG is recorded
                    // under its JPG path, and the PNG itself is deleted, so it is not picked up
                    // again.
                    if(!returnFiles.contains(filePath)){
                        // Extension matching is case-sensitive, so a file such as ".JPG" is
                        // ignored.
                        if( filePath.endsWith(EXTENSION_JPG) ){
                            sort.put(lastModify, filePath);
                        } else if ( filePath.endsWith(EXTENSION_PNG) ){
                            sort.put(lastModify, replaceToJpg(filePath, 0));
                        } else if ( filePath.endsWith(EXTENSION_BMP) ){
                            sort.put(lastModify, filePath);
                        } else if ( filePath.endsWith(EXTENSION_GIF) ){
                            sort.put(lastModify, filePath);
                        }
                    }
                } catch (IOException e) {
                    throw e;
                }
            }
        }

        // 画像ファイルのリスト作成
        List<String> imageFilePaths = new ArrayList<>();
        for(Map.Entry<String,String> entry : sort.entrySet()){
            imageFilePaths.add(entry.getValue());
        }

        returnFiles.addAll(imageFilePaths);

        return imageFilePaths;
    }

    /**
     * PNGファイルをJPG形式に変換するメソッド<br>
     * 変換に失敗した場合は待機して再試行し、変換後に元のPNGファイルを削除する。<br>
     * JPG形式で書き込めない場合や再試行しても変換できない場合は、PNGファイルをそのまま残す。
     * @param pngPath PNGファイルのパス
     * @param retryCount 再試行した回数
     * @return JPGファイルのパス。変換できなかった場合はPNGファイルのパス。
     * @throws InterruptedException スレッド割り込み時の例外
     */
    private String replaceToJpg(String pngPath, int retryCount) throws InterruptedException{
        // Every ".png" in the whole path is replaced, including any inside folder names.
        String jpgPath = pngPath.replace(EXTENSION_PNG, EXTENSION_JPG);
        File png = new File(pngPath);
        try {
            BufferedImage bufferedImage = ImageIO.read(png);
            // A PNG whose pixel type has no JPEG writer, such as one with an alpha channel, is
            // handed on as it is.
            if (!ImageIO.write(bufferedImage, "jpg", new File(jpgPath))) {
                return pngPath;
            }
        } catch (IOException | IllegalArgumentException iio){
            // An image that cannot be read yet gives null, which write rejects.
            if (retryCount >= MAX_RETRY_COUNT) {
                LOGGER.warn("PNGファイルをJPGに変換できませんでした。FilePath=" + pngPath, iio);
                return pngPath;
            }
            try {
                // A failed read or write, such as while the image is still being saved, is retried
                // every 500 ms, up to MAX_RETRY_COUNT times.
                Thread.sleep(500l);
            } catch (InterruptedException e) {
                throw e;
            }
            return replaceToJpg(pngPath, retryCount + 1);
        }
        // The PNG is deleted only after a conversion has completed.
        png.delete();
        return jpgPath;
    }

    /**
     * 画像フォルダ内のファイルを削除するメソッド
     */
    private void deleteImage(){
        File[] files = imageDir.listFiles();
        for(int i =0; i < files.length; i++){
            File file = files[i];
            if(file.isFile()){
                file.delete();
            }
        }
    }
}
