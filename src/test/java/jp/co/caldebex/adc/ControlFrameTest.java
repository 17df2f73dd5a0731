/*
 * Drives the ControlFrame buttons and the image pipeline of ImageManager and MacroManager against
 * a workbook in a temp folder. Macro calls go to a wscript stub on the PATH that records each call
 * in wscript.log in the workspace, so the tests check log lines instead of a running spreadsheet.
 * The label helper finds the status text the frame shows after each action.
 */
package jp.co.caldebex.adc;

import static jp.co.caldebex.adc.TestBooks.find;
import static jp.co.caldebex.adc.TestBooks.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 画面(ControlFrame)とその画像取込み。マクロはPATH上のstubs/wscriptが受ける。
 */
class ControlFrameTest {

    @TempDir
    Path dir;

    @Test
    void buttonsDumpAndCallTheMacro() throws Exception {
        // Creating a frame needs a display, so the test is skipped in headless runs.
        assumeFalse(GraphicsEnvironment.isHeadless(), "画面がない環境では実行しない");
        Path book = TestBooks.newWorkbook(Files.createDirectories(dir.resolve("ws")), TestBooks.newDb());
        // The macro script has to sit in a conf folder next to the book for the button to run it.
        Files.copy(Paths.get("conf/CallMacroArg0.vbs"), dir.resolve("ws\\conf\\CallMacroArg0.vbs"));
        ControlFrame frame = new ControlFrame(book.toString());
        try {
            // Button commands are sent straight to actionPerformed, with the button text as the
            // action command.
            frame.actionPerformed(new ActionEvent(frame, 0, "DBダンプ取得"));
            assertEquals(1, find(rows(book, "DUMP"), "OPERATION_NAME=").size());
            assertTrue(label(frame).endsWith("DBダンプを取得しました"), label(frame));

            frame.actionPerformed(new ActionEvent(frame, 0, "シートクリア"));
            // The clear button runs exactly one macro call, clearDumpSheet.
            assertEquals(Arrays.asList("clearDumpSheet"), Files.readAllLines(dir.resolve("ws/wscript.log")));
            assertTrue(label(frame).endsWith("DUMPシートをクリアしました"), label(frame));
            // No "~$" lock file may remain beside the book after the clear.
            assertFalse(Files.exists(dir.resolve("ws\\~$DUMP.xlsx")));
        } finally {
            // dispose runs in finally so that a failed assertion does not leave a window open.
            frame.dispose();
        }
    }

    @Test
    void picturesReachInsertImageOldestFirst() throws Exception {
        // 空白を含むフォルダ
        Path book = Files.createDirectories(dir.resolve("my ws")).resolve("DUMP.xlsx");
        Path img = Files.createDirectories(dir.resolve("my ws\\img"));
        Files.copy(Paths.get("conf/CallMacroArg1.vbs"), dir.resolve("my ws\\conf\\CallMacroArg1.vbs"));
        Files.write(img.resolve("left.jpg"), new byte[0]);
        // Creating the manager empties the img folder, so the stale left.jpg is gone before any
        // new image arrives.
        ImageManager images = new ImageManager(book.toString());
        assertEquals(Collections.emptyList(), Arrays.asList(img.toFile().list()));

        File png = img.resolve("first.png").toFile();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Modification times are set two seconds and one second back, so first.png is the older
        // file and is returned first.
        png.setLastModified(System.currentTimeMillis() - 2000);
        File jpg = img.resolve("second.jpg").toFile();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        jpg.setLastModified(System.currentTimeMillis() - 1000);

        List<String> paths = images.getImageFiles();
        // The PNG comes back converted to a JPG with the same base name, and the PNG itself is
        // deleted.
        String first = img.toRealPath().resolve("first.jpg").toString();
        assertEquals(Arrays.asList(first, jpg.getCanonicalPath()), paths);
        assertFalse(png.exists());
        // Files already returned are not returned again.
        assertEquals(Collections.emptyList(), images.getImageFiles());

        // JPGにできないPNGは、そのまま残して渡す
        File alpha = img.resolve("alpha.png").toFile();
        // The alpha channel keeps this PNG from converting, and broken.png is not an image at all;
        // both keep their names and come back ordered by age.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", alpha);
        alpha.setLastModified(System.currentTimeMillis() - 2000);
        File broken = Files.write(img.resolve("broken.png"), new byte[] { 1, 2, 3 }).toFile();
        assertEquals(Arrays.asList(alpha.getCanonicalPath(), broken.getCanonicalPath()), images.getImageFiles());
        assertTrue(alpha.exists() && broken.exists());

        MacroManager macro = new MacroManager(book.toString());
        Path log = dir.resolve("my ws/wscript.log");
        for (int i = 0; i < paths.size(); i++) {
            macro.insertImage(paths.get(i));
            // insertImage returns before the macro finishes, so the loop polls the log for up to
            // ten seconds (100 waits of 100 ms) until it holds i + 1 lines.
            for (int wait = 0; wait < 100 && (!Files.exists(log) || Files.readAllLines(log).size() <= i); wait++) {
                Thread.sleep(100);
            }
        }
        // Calls reach the macro in the order they were made, each with the full path.
        assertEquals(Arrays.asList("insertImage " + first, "insertImage " + jpg.getCanonicalPath()), Files.readAllLines(log));
    }

    /** 状態表示ラベルの文字列 */
    private static String label(Container container) {
        // Depth-first search: the first JLabel met is returned even when its text is empty, and
        // other containers are searched in component order.
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel) {
                return ((JLabel) component).getText();
            }
            String text = (component instanceof Container) ? label((Container) component) : "";
            if (!text.isEmpty()) {
                return text;
            }
        }
        return "";
    }
}
