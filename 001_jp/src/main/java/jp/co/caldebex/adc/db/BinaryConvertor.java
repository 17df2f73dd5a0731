package jp.co.caldebex.adc.db;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;

import javax.xml.bind.DatatypeConverter;

/**
 * Converts between binary column values and "0x"-prefixed hex text sized to fit in one spreadsheet
 * cell.
 */
public class BinaryConvertor {
	
	private static final String NULL_VALUE = "null";
	private static final String PREFIX_HEX_STRING = "0x";
	private static final Integer CELL_MAX_LENGTH = 32767;
	private static final String HEX_STRING_PATTERN = "^" + PREFIX_HEX_STRING + "([0-9a-fA-F][0-9a-fA-F])+$";
	
	/**
	 * A null blob yields the literal text "null", not hex. The whole blob is read into memory, and
	 * any read failure is rethrown unchecked.
	 */
	public static final String convertBlobToHexString(Blob blob) {
		if (blob == null) {
			return NULL_VALUE;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			InputStream is = blob.getBinaryStream();
			// 空のBLOBでもread()が進むよう、バッファは最低1バイト確保する
			byte[] work = new byte[Math.max(1, (int)blob.length())];
			int length = 0;
			// read() returns -1 only at end of stream, so the loop keeps going until every chunk
			// has been copied.
			while ((length = is.read(work)) >= 0) {
				baos.write(work, 0, length);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return convertBytesToHexString(baos.toByteArray());
	}
	
	public static String convertBytesToHexString(byte[] bytes) {
		if (bytes == null) {
			return NULL_VALUE;
		}
		
		StringBuilder sb = new StringBuilder(PREFIX_HEX_STRING);
		sb.append(DatatypeConverter.printHexBinary(bytes));
		
		// セルの文字数上限を超える場合は、末尾を除去
		if (sb.length() > CELL_MAX_LENGTH - 1) {
			// Cutting at 32766 characters keeps "0x" plus 32764 hex digits, which is 16382 whole
			// bytes. The cut string therefore still passes isHexString.
			return sb.substring(0, CELL_MAX_LENGTH - 1);
		} else {
			return sb.toString();
		}
	}

	public static byte[] convertHexStringToBytes(String hexString) {
		// The first two characters are dropped without being checked, so check input with
		// isHexString first.
		return DatatypeConverter.parseHexBinary(hexString.substring(2));
	}

	public static boolean isHexString(String hexString) {
		boolean isHexString = false;
		if (hexString != null) {
			// The pattern needs a lowercase "x" and at least one byte pair. The empty-array output
			// "0x" therefore returns false.
			if (hexString.matches(HEX_STRING_PATTERN) && hexString.length() % 2 == 0) {
				isHexString = true;
			}
		}
		return isHexString;
	}
}
