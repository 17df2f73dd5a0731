/*
 * Reads a file of fixed-length binary records and turns each record into a DataRecord holding one
 * string per field, using a FileDefinition layout. readRecord reads exactly one record length of
 * bytes and picks the RecordDefinition: the only one, or in multi-layout files the first whose
 * classifier field decodes to its classifier value. It then cuts out and decodes every field
 * through copyOfFieldData and convertToString. hasNext peeks one byte without consuming it, so
 * callers check it before each readRecord. The isNeedSiSo flag, set once from the text encoding,
 * controls how N fields are decoded.
 */
package jp.co.caldebex.adc.file;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

public class FixedFileDataReader implements FileDataReader {

    /**
     * Splits a BIT field's start value into byte position and bit offset, as in "3,2".
     */
    private static final String DELIMITER_FOR_BIT_FIELD = ",";

    /**
     * Shift-out and shift-in control bytes that addSiSo puts around N field data when the encoding
     * is EBCDIC.
     */
    private static final byte SO = 0x0E;
    private static final byte SI = 0x0F;

    private InputStream inputStream;

    private FileDefinition fileDefinition;

    /**
     * True when the text encoding does not map '0' to the ASCII byte for '0'; N fields are then
     * wrapped with SO and SI before decoding.
     */
    private boolean isNeedSiSo = false;

    /**
     * コンストラクタ
     * @param filePath ファイルパス
     * @param fileDefinition レイアウト定義情報
     * @throws IOException ファイルが存在しない場合、またはその他の原因でファイルが開けなかった場合
     */
    protected FixedFileDataReader(String filePath, FileDefinition fileDefinition) throws IOException {
        // The encoding is checked before the file is opened, so an unsupported one leaves no file
        // open.
        isNeedSiSo = isEbcdic(fileDefinition.getTextEncoding());
        // Buffered so that hasNext can mark and reset a single byte.
        this.inputStream = new BufferedInputStream(new FileInputStream(filePath));
        this.fileDefinition = fileDefinition;
    }

    /**
     * データ系がEBCDICか判定する。
     * @param encoding エンコード
     * @return EBCDICの場合{@code true}
     */
    private boolean isEbcdic(String encoding) {
        // Encodes "0" and compares its first byte with the ASCII code for '0'; any other first
        // byte counts as EBCDIC. An unknown encoding name becomes a RuntimeException.
        final byte zero = (byte) '0';
        try {
            byte[] b = "0".getBytes(encoding);
            return zero != b[0];
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("文字の変換に失敗しました。encoding:=" + encoding, e);
        }
    }

    /**
     * Returns a new array two bytes longer, with SO first, SI last and the data between; 4 field
     * bytes become 6. This puts the decoder into its shifted mode for the field's bytes.
     */
    private byte[] addSiSo(byte[] data) {
        byte[] b = new byte[data.length + 2];
        b[0] = SO;
        for (int i = 0; i < data.length; i++) {
            b[i + 1] = data[i];
        }
        b[b.length - 1] = SI;
        return b;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public DataRecord readRecord() throws IOException {

        // レコード長を取得されたレイアウト定義情報より取得
        int recordLength = Integer.valueOf(fileDefinition.getRecordLength());
        byte[] buf = new byte[recordLength];
        // レコード長分のデータを読み込む。
        int readByteLength = inputStream.read(buf, 0, recordLength);
        // A read that returns fewer bytes, including -1 at end of file, throws. Calling readRecord
        // without hasNext at end of file therefore fails instead of returning null, and a trailing
        // partial record fails too.
        if (recordLength != readByteLength) {
            throw new IOException("レコードサイズ分のデータが存在しません");
        }

        RecordDefinition recordDefinition = null;
        //ファイル上の構造がマルチの場合
        if (!fileDefinition.isSingleLayout()) {
            //分類識別子を取得する
            String classifier = fileDefinition.getClassifier();
            if (classifier.isEmpty()) {
                throw new RuntimeException("[classifier]が設定されていません。");
            }
            for (RecordDefinition tempRecordDefinition : fileDefinition.getRecordDefinitions()) {

                //ディクショナリ名に、分類識別子の物理名を指定し、フィールド定義を取得する。
                FieldDefinition fieldDefinition = tempRecordDefinition.getFieldDefinition(classifier);
                // A record definition without the classifier field is skipped, not treated as an
                // error.
                if (fieldDefinition == null) {
                    continue;
                }
                // The classifier is decoded with the same rules as any field, and isApplicableTo
                // compares exactly, so a 3-byte X field holding "A  " matches only the value "A
                // ", padding included.
                String classifierValue = convertToString(copyOfFieldData(buf, fieldDefinition), fieldDefinition);
                // 分類識別子の値(classifierValue)が合致するか比較する
                if (tempRecordDefinition.isApplicableTo(classifierValue)) {
                    recordDefinition = tempRecordDefinition;
                    // The first matching definition in list order wins.
                    break;
                }
            }

            if (recordDefinition == null) {
                throw new RuntimeException("読み込めないレコードが存在します。または、定義情報の設定が不正です。");
            }
        } else {
            // Single-layout files use the first record definition for every record.
            recordDefinition = fileDefinition.getRecordDefinitions().get(0);
        }
        return convertTo(buf, recordDefinition);
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public boolean hasNext() throws IOException {
        if (inputStream == null) {
            return false;
        }
        // Mark, read and reset leave the position unchanged, so the next readRecord still sees the
        // peeked byte.
        inputStream.mark(1);
        int readByte = inputStream.read();
        inputStream.reset();

        return readByte != -1;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        if (inputStream != null) {
            inputStream.close();
            // Nulling the stream makes a second close do nothing and makes hasNext return false.
            inputStream = null;
        }
    }

    /**
     * レコードデータを対応するクラスのインスタンスへ詰めます。
     * @param record レコードデータ。
     * @param recordDefinition レイアウト定義情報
     * @return 対応クラスのインスタンス
     */
    private final DataRecord convertTo(byte[] record, RecordDefinition recordDefinition) {
        DataRecord dataRecord = new DataRecord(recordDefinition);
        List<FieldDefinition> list = recordDefinition.getFieldDefinitions();
        // Fields are decoded and appended in definition order, and each takes its bytes from its
        // own start position, so fields may leave gaps or overlap.
        for (FieldDefinition fieldDefinition : list) {

            // フィールドデータをコピーする
            byte[] fieldData = copyOfFieldData(record, fieldDefinition);
            // フィールドデータを文字列に変換する
            String stringValue = convertToString(fieldData, fieldDefinition);

            dataRecord.addData(stringValue);
        }
        return dataRecord;
    }

    /**
     * Start positions are 1-based. For BIT fields, the start is "byte,bit", and the byte count is
     * the bits before the offset plus the bit size, rounded up. For example, "3,2" with size 10
     * copies record[2..4), and "3,2" with size 8 copies record[2..4) as well.
     * Arrays.copyOfRange pads with zero bytes past the end of the record.
     */
    private final byte[] copyOfFieldData(byte[] record, FieldDefinition fieldDefinition) {
        String dataType = fieldDefinition.getDataType();
        int startIndex = 0;
        int endIndex = 0;
        if ("BIT".equals(dataType)) {
            String[] elements = fieldDefinition.getStartByte().split(DELIMITER_FOR_BIT_FIELD);
            startIndex = Integer.valueOf(elements[0]).intValue() - 1;
            int bitSize = Integer.valueOf(elements[1]).intValue() - 1 + Integer.valueOf(fieldDefinition.getFieldSize());
            endIndex = startIndex + (bitSize / 8) + ((bitSize % 8 != 0) ? 1 : 0);
        } else {
            // Other types take fieldSize bytes from the 1-based start; start 5 with size 3 copies
            // record[4..7).
            startIndex = Integer.valueOf(fieldDefinition.getStartByte()).intValue() - 1;
            endIndex = startIndex + Integer.valueOf(fieldDefinition.getFieldSize()).intValue();
        }
        return Arrays.copyOfRange(record, startIndex, endIndex);
    }

    /**
     * フィールドデータをデータタイプに応じて変換します。
     * X型は文字列に変換します。
     * B型は16進数表記の文字列に変換します。
     * BIT型は2進数表記の文字列に変換します。
     * @param fieldData フィールドデータ
     * @param fieldDefinition フィールド定義
     * @return 変換後の文字列
     */
    private final String convertToString(byte[] fieldData, FieldDefinition fieldDefinition) {
        String stringValue = null;
        String dataType = fieldDefinition.getDataType();
        String encoding = fileDefinition.getTextEncoding();
        if ("X".equals(dataType)) {
            stringValue = convertToString(fieldData, encoding);
        } else if ("N".equals(dataType)) {
            // N fields get SO and SI only when the constructor found the encoding to be EBCDIC.
            if (isNeedSiSo) {
                fieldData = addSiSo(fieldData);
            }
            stringValue = convertToString(fieldData, encoding);
        } else if ("BIT".equals(dataType)) {
            stringValue = convertBitString(fieldData, fieldDefinition);
        } else {
            // Every other type, such as B, becomes uppercase hex; bytes 0x1A 0x2B give "1A2B".
            stringValue = DatatypeConverter.printHexBinary(fieldData);
        }
        return stringValue;
    }

    private final String convertBitString(byte[] b, FieldDefinition fieldDefinition) {
        StringBuilder sb = new StringBuilder();
        // Expands each byte into eight characters, most significant bit first. BitSet.valueOf puts
        // bit 0 at the byte's lowest bit, hence the loop from 7 down; 0xA0 gives "10100000".
        for (int j = 0; j < b.length; j++) {
            byte[] tmp = new byte[] { b[j] };
            BitSet bit = BitSet.valueOf(tmp);
            for (int i = 7; 0 <= i; i--) {
                if (bit.get(i)) {
                    sb.append('1');
                } else {
                    sb.append('0');
                }
            }
        }
        // Keeps fieldSize bits from the 1-based bit offset: "3,2" with size 10 copies 2 bytes,
        // giving 16 characters, and takes characters 1 to 11.
        int startIndex = Integer.valueOf(
                fieldDefinition.getStartByte().split(DELIMITER_FOR_BIT_FIELD)[1]).intValue() - 1;
        int endIndex = startIndex + Integer.valueOf(fieldDefinition.getFieldSize()).intValue();
        return sb.substring(startIndex, endIndex);
    }

    /**
     * バイト配列を指定されたエンコードで文字列に変換する。
     * @param bytes バイト配列
     * @param encoding エンコード
     * @return 変換後の文字列
     */
    private final String convertToString(byte[] bytes, String encoding) {
        try {
            // An unknown encoding name becomes an unchecked RuntimeException, not an IOException.
            return new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("文字の変換に失敗しました。encoding:=" + encoding, e);
        }
    }
}
