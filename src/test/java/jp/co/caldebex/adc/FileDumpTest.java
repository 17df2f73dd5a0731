/*
 * Builds a layout folder of two .fmt files and one .ldtl file, converts it into definition.xlsx
 * with FileDefinitionToXlsx before every test, and checks the result three ways: the rows of the
 * generated sheet, the definitions FileDefinitionReaderXlsx reads back, and the workbooks
 * SingleFileDumpManager writes for sample data files. The definition workbook written by
 * writeDefinitionSheet is the state each test reads. The dump helper writes one workbook per data
 * file next to it. Expected rows are compared through TestBooks.rows, so row offsets and empty
 * cells in the generated sheets matter.
 */
package jp.co.caldebex.adc;

import static jp.co.caldebex.adc.TestBooks.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.co.caldebex.adc.file.xlsx.FileDefinitionReaderXlsx;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * レイアウト定義によるデータファイルのダンプ(FileDefinitionToXlsx、SingleFileDumpManager)
 */
class FileDumpTest {

    /**
     * With record-length 20, the H record is KBN (byte 1), HNAME (bytes 2-11) and FILL (bytes
     * 12-20), and the D record is KBN, CODE (2-6), QTY (7-10) and DNAME (11-20), so both record
     * types fill exactly 20 bytes.
     */
    private static final String FIXED_FMT = "# 固定長\nfile-type: \"Fixed\"\ntext-encoding: \"MS932\"\nrecord-length: 20\n\n"
            + "[Classifier]\n    1   KBN     X(1)        # 区分\n\n"
            + "[H]    # ヘッダ\n    KBN = \"H\"\n    1   KBN     X(1)        # 区分\n"
            + "    2   HNAME   N(10)       # 名称\n    12  FILL    X(9)        # 予備\n\n"
            + "[D]    # 明細\n    KBN = \"D\"\n    1   KBN     X(1)        # 区分\n"
            + "    2   CODE    X(5)        # コード\n    7   QTY     Z(4)        # 数量\n    11  DNAME   N(10)       # 品名\n";

    private static final String VARIABLE_FMT = "file-type: \"Variable\"\ntext-encoding: \"UTF-8\"\nfield-separator: \",\"\n\n"
            + "[R]    # レコード\n    1   ID      X           # ID\n    2   NAME    X           # 名前\n";

    /**
     * The expected start-byte row follows from these sizes: F1 takes bytes 1-4 and F2 bytes 5-7;
     * F3 starts at byte 8 bit 1 and F4 at byte 8 bit 4, after F3's 3 bits; F5 starts at byte 10,
     * once the bit fields end.
     */
    private static final String LDTL = "/RECORDLAYOUT BIN_DATA_01 {\n    F1 AN 4,\n    F2 PD 3,\n    F3 BIT 3,\n    F4 BIT 8,\n    F5 AN 2\n}\n";

    @TempDir
    Path dir;

    private Path definition;

    @BeforeEach
    void writeDefinitionSheet() throws Exception {
        // VARDATA.fmt and BIN.ldtl go into a subdirectory, so the three expected definitions also
        // show that the converter searches below the folder it is given.
        Path layout = Files.createDirectories(dir.resolve("layout/sub"));
        Files.write(dir.resolve("layout/FIXDATA.fmt"), FIXED_FMT.getBytes(StandardCharsets.UTF_8));
        Files.write(layout.resolve("VARDATA.fmt"), VARIABLE_FMT.getBytes(StandardCharsets.UTF_8));
        Files.write(layout.resolve("BIN.ldtl"), LDTL.getBytes(StandardCharsets.UTF_8));
        definition = dir.resolve("definition.xlsx");
        FileDefinitionToXlsx.main(new String[] { dir.resolve("layout").toString(), definition.toString() });
    }

    @Test
    void layoutFilesBecomeFileDefinitionSheet() throws Exception {
        List<List<String>> sheet = rows(definition, "FILE_DEFINITION");
        // Rows are found by their label instead of a fixed index, so the order in which files are
        // converted does not matter; the offsets fixed+1, +5 and +8 are relative to the FIXDATA
        // header row.
        int fixed = TestBooks.find(sheet, "physical-file-name").stream()
                .filter(i -> sheet.get(i).get(1).equals("FIXDATA")).findFirst().get();
        assertEquals(Arrays.asList("Fixed", "MS932", "20", "KBN"),
                Arrays.asList(sheet.get(fixed).get(5), sheet.get(fixed).get(7), sheet.get(fixed).get(9), sheet.get(fixed).get(11)));
        assertEquals(Arrays.asList("physical-record-name", "H", "logical-record-name", "# ヘッダ", "classifier-value", "H"),
                sheet.get(fixed + 1));
        assertEquals(Arrays.asList("start-byte", "1", "2", "12"), sheet.get(fixed + 5));
        assertEquals(Arrays.asList("physical-field-name", "KBN", "CODE", "QTY", "DNAME"), sheet.get(fixed + 8));
        // These rows come from BIN.ldtl, where 8,1 and 8,4 are byte,bit positions of the two BIT
        // fields, and from VARDATA, whose two fields are both X.
        assertTrue(sheet.contains(Arrays.asList("start-byte", "1", "5", "8,1", "8,4", "10")));
        assertTrue(sheet.contains(Arrays.asList("data-type", "X", "X")));

        // ファイルの間の空行を除いても、すべての定義を読む
        TestBooks.edit(definition, book -> {
            Sheet definitionSheet = book.getSheet("FILE_DEFINITION");
            // Walking upward from the last row, each missing row is closed up by shifting every
            // row below it up by one, so runs of blank rows all go and row 0 is kept.
            for (int i = definitionSheet.getLastRowNum(); i > 0; i--) {
                if (definitionSheet.getRow(i) == null) {
                    definitionSheet.shiftRows(i + 1, definitionSheet.getLastRowNum(), -1);
                }
            }
        });
        // The BIN.ldtl layout is keyed as BIN.DATA, the same name the dump test gives its binary
        // file.
        assertEquals(new HashSet<>(Arrays.asList("FIXDATA", "VARDATA", "BIN.DATA")),
                new FileDefinitionReaderXlsx().readFileDefinitions(definition.toString()).keySet());
    }

    @Test
    void dataFilesAreDumpedByTheirDefinition() throws Exception {
        Charset ms932 = Charset.forName("MS932");
        Path data = Files.createDirectories(dir.resolve("data"));
        Files.write(data.resolve("FIXDATA"), ("H" + "テスト商店" + "         " + "DA00010012りんご　　" + "DB00020300みかん箱　").getBytes(ms932));
        // The second line's quoted field holds doubled quotes, and the dump must return each pair
        // as a single quote character.
        Files.write(data.resolve("VARDATA"), "1,\"a,b\"\n2,\"say \"\"hi\"\"\"\n".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        bin.write("ABCD".getBytes(StandardCharsets.US_ASCII));
        // The first three bytes fill F2, and the next two hold the 3-bit and 8-bit fields; the
        // expected row shows F2 as hex and each bit field as its bits, with the 5 unused bits
        // passed over before F5 reads XY.
        bin.write(new byte[] { 0x12, 0x34, 0x5C, (byte) 0xB3, (byte) 0xC0 });
        bin.write("XY".getBytes(StandardCharsets.US_ASCII));
        Files.write(data.resolve("BIN.DATA"), bin.toByteArray());

        List<List<String>> fixed = dump(data.resolve("FIXDATA"));
        // Row 3 holds the field names of the first record type and row 4 its data, led by the
        // record name; the D names are at row 6, with one data row per D record.
        assertEquals(Arrays.asList("PhysicalFieldName", "KBN", "HNAME", "FILL"), fixed.get(3));
        assertEquals(Arrays.asList("H", "H", "テスト商店", "         "), fixed.get(4));
        assertEquals(Arrays.asList("PhysicalFieldName", "KBN", "CODE", "QTY", "DNAME"), fixed.get(6));
        assertEquals(Arrays.asList("D", "D", "A0001", "0012", "りんご　　"), fixed.get(7));
        assertEquals(Arrays.asList("D", "D", "B0002", "0300", "みかん箱　"), fixed.get(8));

        List<List<String>> variable = dump(data.resolve("VARDATA"));
        assertEquals(Arrays.asList("R", "1", "a,b"), variable.get(4));
        assertEquals(Arrays.asList("R", "2", "say \"hi\""), variable.get(5));

        List<List<String>> binary = dump(data.resolve("BIN.DATA"));
        assertEquals(Arrays.asList("BIN_DATA_01", "ABCD", "$hex{12345C}", "$bit{101}", "$bit{10011110}", "XY"), binary.get(4));
    }

    @Test
    void dataFileWithoutDefinitionExitsWith100() throws Exception {
        Path other = Files.write(dir.resolve("OTHER"), new byte[1]);
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The tool runs in a child JVM on the same class path so its exit status can be checked; a
        // status of 100 needs an explicit exit, which would end the test JVM if main were called
        // directly.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                SingleFileDumpManager.class.getName(), definition.toString(), other.toString(), dir.resolve("o.xlsx").toString())
                .redirectErrorStream(true).start();
        // Draining the merged output stops the child from blocking on a full pipe before waitFor
        // returns.
        while (process.getInputStream().read() >= 0) {
            // 出力を読み捨てる
        }
        assertEquals(100, process.waitFor());
    }

    private List<List<String>> dump(Path dataFile) throws Exception {
        // The output workbook is named after the data file, and rows reads the sheet that carries
        // the data file's name.
        Path out = dir.resolve(dataFile.getFileName() + ".xlsx");
        SingleFileDumpManager.main(new String[] { definition.toString(), dataFile.toString(), out.toString() });
        return rows(out, dataFile.getFileName().toString());
    }
}
