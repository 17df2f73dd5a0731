/*
 * Builds comparison workbooks from CSV dumps: the first argument names the definition workbook,
 * whose folder holds a "csv" input folder and receives an "xlsx" output folder. Table definitions,
 * the target table list and the dump prefixes are read once through DiffHelper, then each prefix
 * gets its own XlsxWriter. For each prefix, the previous prefix's tables are written uncompared,
 * and then each target table of the current dump is compared with its predecessor. Any failure is
 * logged and ends the whole run.
 */
package jp.co.caldebex.adc.csv;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.caldebex.adc.dump.CompareResult;
import jp.co.caldebex.adc.dump.TableData;
import jp.co.caldebex.adc.dump.TableDefinition;
import jp.co.caldebex.adc.dump.xlsx.XlsxWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one xlsx per dump prefix, comparing each prefix's CSV dump with the one from the prefix
 * before it in the list.
 */
public class CsvDiffManager {
    /** ロガー */
    private static final Logger LOGGER = LoggerFactory.getLogger(CsvDiffManager.class);

    public static void main(String[] args) {

        // 引数チェック
        if (args == null | args.length == 0) {
            LOGGER.error("引数が設定されていません");
            return;
        }

        try {

            // パス取得
            File file = new File(args[0]).getCanonicalFile();
            String xlsxPath = file.getCanonicalPath();
            String parentPath = file.getParent();
            String inputPath = parentPath + CsvConstants.FILE_SEPARATOR + "csv";
            String outputPath = parentPath + CsvConstants.FILE_SEPARATOR + "xlsx";
            // Creates the output folder along with any missing parents; an existing folder is left
            // as it is.
            new File(outputPath).mkdirs();

            // テーブル定義の読み込み
            Map<String, TableDefinition> tableDefinitions = DiffHelper.readTableDefinition(xlsxPath);

            // 対象のテーブル名を取得
            List<String> targetTables = DiffHelper.getTargetTables(xlsxPath);

            // プレフィックス取得
            List<String> prefixList = DiffHelper.getDumpPrefixList(inputPath);

            // １ｘｌｓｘファイルの作成
            for (int i = 0; i < prefixList.size(); i++) {
                // The list order decides which dump counts as previous: prefix i is compared with
                // prefix i - 1, so the order from getDumpPrefixList sets every pairing.
                String prefix = prefixList.get(i);

                // A prefix whose workbook already exists is skipped, but the next prefix still
                // reads this prefix's CSVs as its predecessor.
                String outputFilePath = getOutputFile(outputPath, prefix);

                // ファイルが存在しない場合のみ出力
                if (!new File(outputFilePath).exists()) {
                    // プレフィックスごとに新しいブックへ出力
                    XlsxWriter writer = new XlsxWriter();
                    writer.setXlsxPath(outputFilePath);

                    // 初期DUMPも追加
                    Map<String, TableData> previousTableDatas = new HashMap<>();
                    // The first prefix has no predecessor, so previousTableDatas stays empty and
                    // compare receives null for every table.
                    if (i != 0) {
                        String previousPrefix = prefixList.get(i - 1);

                        // The previous dump is parsed with the same table definitions as the
                        // current one, so both sides share column layouts.
                        previousTableDatas = DiffHelper.getCsvDump(inputPath, previousPrefix, tableDefinitions);

                        // 対象のテーブルのデータのみ抽出
                        List<TableData> outputTarget = new ArrayList<>();
                        // Target tables missing from the previous dump are left out of the
                        // uncompared section without a warning.
                        for (String targetTable : targetTables) {
                            if (previousTableDatas.containsKey(targetTable)) {
                                outputTarget.add(previousTableDatas.get(targetTable));
                            }
                        }
                        // The previous dump's tables are written uncompared, in targetTables
                        // order, before the comparison results.
                        writer.writeNoCompare(outputTarget);
                    }

                    // csvを読み込む
                    Map<String, TableData> tableDatas = DiffHelper.getCsvDump(inputPath, prefix, tableDefinitions);

                    // データ比較
                    List<CompareResult> compareResults = new ArrayList<>();
                    // A table found only in the previous dump yields no result; a table new in the
                    // current dump is compared with null.
                    for (String targetTable : targetTables) {
                        if (tableDatas.containsKey(targetTable)) {
                            compareResults.add(tableDatas.get(targetTable)
                                .compare(previousTableDatas.get(targetTable)));
                        }
                    }
                    writer.write(compareResults);
                    // Closing after write finishes this prefix's workbook before the loop moves on
                    // to the next one.
                    writer.close();
                    LOGGER.info("DUMPファイルを出力しました。パス=" + outputFilePath);
                }
            }
        } catch (

        Throwable t) {
            LOGGER.error("エラーが発生しました。", t);
        }
    }

    /**
     * 出力先ファイルのパスを作成する
     * @param outputPath 出力先フォルダ
     * @param prefix ファイル接頭辞
     * @return 出力ファイルパス
     */
    private static String getOutputFile(String outputPath, String prefix) {
        // Prefix "A1" gives outputPath/A1_DUMP.xlsx.
        return outputPath + CsvConstants.FILE_SEPARATOR + prefix + "_DUMP.xlsx";
    }
}
