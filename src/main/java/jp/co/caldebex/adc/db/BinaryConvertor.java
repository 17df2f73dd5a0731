/*
 * Converts binary column values to and from text made of "0x" followed by hex digit pairs, using
 * the string "null" for a null BLOB or byte array. Text output is cut short to fit within the cell
 * maximum. isHexString checks whether text read back has the expected shape, and
 * convertHexStringToBytes strips the prefix and parses the remaining pairs.
 */
package jp.co.caldebex.adc.db;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;

import javax.xml.bind.DatatypeConverter;

public class BinaryConvertor {

    /** コンストラクタ. */
    private BinaryConvertor() {
    }

    /** null文字列. */
    private static final String NULL_VALUE = "null";

    /** 16進数の接頭辞. */
    private static final String PREFIX_HEX_STRING = "0x";

    /** CELLの最大長. */
    private static final Integer CELL_MAX_LENGTH = 32767;

    /** 16進数の正規表現. */
    private static final String HEX_STRING_PATTERN = "^" + PREFIX_HEX_STRING + "([0-9a-fA-F][0-9a-fA-F])*$";

    /**
     * BLOB型をバイナリ形式から16進数の文字列に変換する。<br>
     * @param blob 対象のBLOB型
     * @return blobの16進数の文字列(0x[16進数の文字列])
     */
    public static final String convertBlobToHexString(final Blob blob) {
        if (blob == null) {
            return NULL_VALUE;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try (InputStream inputStream = blob.getBinaryStream()) {
            // 長さ0のバッファではreadが0を返し続けるため、最低1バイト確保する
            byte[] buffer = new byte[Math.max((int) blob.length(), 1)];
            while (true) {
                int len = inputStream.read(buffer);
                if (len < 0) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, len);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return convertBytesToHexString(byteArrayOutputStream.toByteArray());
    }

    /**
     * バイト配列を16進数の文字列に変換する。<br>
     * @param bytes 対象のバイト配列
     * @return bytesの16進数の文字列(0x[16進数の文字列])
     */
    public static String convertBytesToHexString(final byte[] bytes) {
        if (bytes == null) {
            return NULL_VALUE;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(PREFIX_HEX_STRING);
        // printHexBinary gives two uppercase digits per byte, e.g. bytes 0x0A and 0xFF become
        // "0x0AFF".
        sb.append(DatatypeConverter.printHexBinary(bytes));

        // CELLの最大長-1を超えている場合は、その長さまでの文字列のみ返す。
        if (sb.length() > CELL_MAX_LENGTH - 1) {
            // Example: 20000 bytes give 2 + 40000 characters, cut to 32766; as 32766 minus the
            // 2-character prefix is even, the cut keeps 16382 whole bytes.
            return sb.substring(0, CELL_MAX_LENGTH - 1);
        }

        return sb.toString();
    }

    /**
     * 16進数の文字列をバイト配列に変換する。<br>
     * @param hexString 16進数の文字列(0x[16進数の文字列])
     * @return hexStringのバイト配列
     */
    public static byte[] convertHexStringToBytes(final String hexString) {
        // The first two characters are dropped without being checked; the shape isHexString
        // accepts meets this precondition.
        return DatatypeConverter.parseHexBinary(hexString.substring(PREFIX_HEX_STRING.length()));
    }

    /**
     * Excelから取得した文字列が16進数の文字列か判定する。<br>
     * @param hexString Excelから取得した文字列
     * @return hexStringが16進数の文字列の場合はtrueを返却する。
     */
    public static boolean isHexString(final String hexString) {
        boolean isHexString = false;
        if (hexString == null) {
            return isHexString;
        }
        // The pattern takes either letter case and allows zero pairs: "0x" and "0xab" pass, while
        // "0xabc" and "0Xab" fail.
        if (!hexString.matches(HEX_STRING_PATTERN)) {
            return isHexString;
        }
        if (hexString.length() % 2 != 0) {
            return isHexString;
        }
        isHexString = true;
        return isHexString;
    }
}
