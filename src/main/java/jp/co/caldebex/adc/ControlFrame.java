/*
 * Swing window with four buttons (DB dump, sheet clear, dump export, insert) that act on one Excel
 * workbook, plus a main loop that keeps feeding screen-dump images into the same workbook.
 * Coordination with Excel relies on its lock file, the workbook name prefixed with ~$ in the same
 * folder: waitEndForXlsx polls until that file disappears, and waitStartForXlsx polls until it
 * appears. Steps that call MacroManager wait for the lock to clear, make the call, then wait for
 * the lock to appear and clear again, so the next step starts only after Excel has reopened and
 * released the file. Any Throwable in main or in a button handler shows a dialog and exits with
 * status 1.
 */
package jp.co.caldebex.adc;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 画面ダンプツール処理クラス
 */
public class ControlFrame extends JFrame implements ActionListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ControlFrame.class);

    private static final long serialVersionUID = 1L;

    /** UIタイトル */
    private static final String TITLE = "ダンプツール";

    /** エクセルテンプレートファイルパス */
    private static final String XLSX_PATH = "/DUMP.xlsm";

    /** DBダンプ取得コマンド */
    private static final String DUMP_COMMAND = "DBダンプ取得";

    /** シートクリアコマンド */
    private static final String SHEET_CLEAR_COMMAND = "シートクリア";

    /** ダンプエクスポートコマンド */
    private static final String DUMP_EXPORT_COMMAND = "DUMPエクスポート";

    /** インサートコマンド */
    private static final String INSERT_TABLE_COMMAND = "インサート";

    /** 出力ファイルフォーマット */
    private static final SimpleDateFormat FILE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    /** 出力時間フォーマット */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss ");

    /** エクセルファイルパス */
    private String xlsxPath;

    /** Excelロックファイル */
    private File lockFile;

    /** 情報ラベル */
    private JLabel infoLabel;

    /**
     * コンストラクタ
     * @param xlsxPath Excelファイルフルパス
     */
    public ControlFrame(String xlsxPath) {
        this.xlsxPath = xlsxPath;

        File xlsx = new File(xlsxPath);
        // The separator is a literal backslash, so C:\work\DUMP.xlsm gives the lock path
        // C:\work\~$DUMP.xlsm.
        String lockFilePath = xlsx.getParent() + "\\~$" + xlsx.getName();
        lockFile = new File(lockFilePath);

        JButton dumpButton = new JButton(DUMP_COMMAND);
        JButton clearButton = new JButton(SHEET_CLEAR_COMMAND);
        JButton exportButton = new JButton(DUMP_EXPORT_COMMAND);
        JButton insertButton = new JButton(INSERT_TABLE_COMMAND);

        // All four buttons share this frame as listener; actionPerformed tells them apart by the
        // action command, which is the button text.
        dumpButton.addActionListener(this);
        clearButton.addActionListener(this);
        exportButton.addActionListener(this);
        insertButton.addActionListener(this);

        JPanel mainPanel = new JPanel();
        mainPanel.add(dumpButton);
        mainPanel.add(clearButton);
        mainPanel.add(exportButton);
        mainPanel.add(insertButton);

        infoLabel = new JLabel(getTime() + "実行できます");
        JPanel infoPanel = new JPanel();
        infoPanel.add(infoLabel);

        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(infoPanel, BorderLayout.PAGE_END);
    }

    public static void main(String[] args) {
        try {
            // With no argument the rooted path /DUMP.xlsm is used, not one relative to the working
            // directory.
            String xlsxPath = XLSX_PATH;

            // 指定ExcelファイルがあればそれをXLSXとして利用
            if ((args != null) && (args.length != 0)) {
                xlsxPath = args[0];
            }
            xlsxPath = new File(xlsxPath).getCanonicalPath();

            LOGGER.info("ツールを起動します。 エクセルファイルパス=" + xlsxPath);

            ControlFrame frame = new ControlFrame(xlsxPath);
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.setBounds(10, 10, 300, 150);
            frame.setTitle(TITLE);
            frame.setVisible(true);

            ImageManager imageManager = new ImageManager(xlsxPath);
            MacroManager macroManager = new MacroManager(xlsxPath);
            // 繰り返し画面ダンプ取得実行
            while (true) {
                // 取り込む画面ダンプ画像を取得
                List<String> imagePaths = imageManager.getImageFiles();
                for (String imagePath : imagePaths) {
                    frame.infoLabel.setText(getTime() + "画面ダンプ取得_ロック解除待ち");

                    // Excel must have released the workbook before MacroManager touches it.
                    frame.waitEndForXlsx();

                    frame.infoLabel.setText(getTime() + "画面ダンプ取得中");
                    macroManager.insertImage(imagePath);
                    LOGGER.info("画面ダンプを取得。FilePath=" + imagePath);

                    // Waiting for the lock to appear and then vanish holds the next image back
                    // until Excel has opened and closed the workbook after insertImage; until the
                    // lock file shows up, this keeps polling.
                    frame.waitStartForXlsx();
                    frame.waitEndForXlsx();
                }
                if (!imagePaths.isEmpty()) {
                    frame.infoLabel.setText(getTime() + "画面ダンプ取得完了");
                }
                // One-second pause between scans, so an empty image list does not make the loop
                // spin.
                sleep(1000);
            }

        } catch (Throwable t) {
            LOGGER.error("エラーが発生しました。", t);
            JFrame errorFrame = new JFrame();

            StringBuilder sb = new StringBuilder();
            sb.append("エラーが発生しました。").append("\r\n") //
                .append("エラー内容はログを確認してください");
            JOptionPane.showMessageDialog(errorFrame, sb.toString());
            // The loop has no normal exit; the process ends here or through EXIT_ON_CLOSE when the
            // window is closed.
            System.exit(1);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            String command = ae.getActionCommand();
            // DBダンプ取得
            if (DUMP_COMMAND.equals(command)) {
                // The manager is created before the wait; only writeDbDump needs Excel to have
                // released the workbook.
                DumpManager manager = new DumpManager(xlsxPath);
                waitEndForXlsx();
                manager.writeDbDump();
                infoLabel.setText(getTime() + "DBダンプを取得しました");
            }
            // シートクリア
            else if (SHEET_CLEAR_COMMAND.equals(command)) {
                clearDump();
            }
            // ダンプエクスポート
            else if (DUMP_EXPORT_COMMAND.equals(command)) {
                exportDump();
            }
            // インサート
            else if (INSERT_TABLE_COMMAND.equals(command)) {
                InsertManager manager = new InsertManager(xlsxPath);
                waitEndForXlsx();
                manager.insertTable();
                infoLabel.setText(getTime() + "インサートを実行しました");
            }
        } catch (Throwable t) {
            LOGGER.error("エラーが発生しました。", t);
            JFrame errorFrame = new JFrame();

            StringBuilder sb = new StringBuilder();
            sb.append("エラーが発生しました。").append("\r\n") //
                .append("エラー内容はログを確認してください");
            JOptionPane.showMessageDialog(errorFrame, sb.toString());
            // A failure in any button ends the whole application, not just that action.
            System.exit(1);
        }
    }

    /**
     * シートクリア
     * @throws IOException
     */
    private void clearDump() throws IOException {
        MacroManager manager = new MacroManager(xlsxPath);
        // Same sequence as image insertion: wait for release, call the macro step, then wait for
        // Excel to lock and release the file again before reporting success.
        waitEndForXlsx();
        manager.clearSheet();

        waitStartForXlsx();
        waitEndForXlsx();
        infoLabel.setText(getTime() + "DUMPシートをクリアしました");
    }

    /**
     * ダンプエクスポート
     * @throws IOException
     */
    private void exportDump() throws IOException {
        String fileName = JOptionPane.showInputDialog(this, "ファイル名を入力してください");
        // キャンセルされた場合
        if (fileName == null) {
            infoLabel.setText(getTime() + "エクスポートを取消しました");
            return;
        }
        // 未入力またはファイル名に使えない文字を含む場合は日時をファイル名にする
        if ((fileName.length() == 0) || isErrorName(fileName)) {
            fileName = FILE_FORMAT.format(new Date());
        }

        MacroManager manager = new MacroManager(xlsxPath);
        waitEndForXlsx();
        manager.exportDump(fileName);

        waitStartForXlsx();
        waitEndForXlsx();
        infoLabel.setText(getTime() + "エクスポートしました" + "[FileName:=" + fileName + ".xlsm]");
    }

    /**
     * ファイル名に使えない文字があるか？
     * @return true:ファイル名に使えない文字がある
     */
    private boolean isErrorName(String fileName) {
        // Only these nine characters are rejected; any other name passes unchanged.
        char[] errors = {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            for (int j = 0; j < errors.length; j++) {
                if (c == errors[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 時間を取得
     * @return 時間
     */
    private static synchronized String getTime() {
        return TIME_FORMAT.format(new Date());
    }

    /**
     * スリープ
     * @param sleepMs スリープ時間
     */
    private static void sleep(long sleepMs) {
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            // The interrupt is logged and swallowed, so a caller's polling loop simply carries on.
            LOGGER.info("スレッドで割り込みが発生", e);
        }
    }

    /**
     * Excelロック解除(ロックファイル消滅)を待つ
     */
    private void waitEndForXlsx() {
        if (lockFile == null) {
            return;
        }
        // Polls every 500 ms with no timeout; returns at once if the lock file is absent.
        while (lockFile.exists()) {
            sleep(500);
        }
    }

    /**
     * Excelロック開始(ロックファイル作成)を待つ
     */
    private void waitStartForXlsx() {
        if (lockFile == null) {
            return;
        }
        while (!lockFile.exists()) {
            sleep(500);
        }
    }
}
