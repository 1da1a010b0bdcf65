package com.selnofen;

import java.io.UnsupportedEncodingException;

/**
 * Base64 character and byte arrays encoding and decoder facilities.
 * 
 */

public class Base64Codec {
	// The line separator string.
	private final static String LINE_SEPARATOR = System.getProperty("line.separator");

	// Encode lookup table.
	private static char[] ENCODE_TABLE = new char[0x40];

	static {
		// Fills exactly 64 entries in standard Base64 order: A–Z, a–z, 0–9, '+', '/'.
		int k = 0;
		for (char c = 'A'; c <= 'Z'; c++) {
			ENCODE_TABLE[k++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++) {
			ENCODE_TABLE[k++] = c;
		}
		for (char c = '0'; c <= '9'; c++) {
			ENCODE_TABLE[k++] = c;
		}
		ENCODE_TABLE[k++] = '+';
		ENCODE_TABLE[k++] = '/';
	}

	// Decode lookup table.
	private static byte[] DECODE_TABLE = new byte[0x80];

	static {
		// Every ASCII code outside the alphabet, including '=', maps to -1 so decoding rejects it.
		for (int i = 0; i < DECODE_TABLE.length; i++) {
			DECODE_TABLE[i] = -1;
		}
		for (int i = 0; i < 0x40; i++) {
			DECODE_TABLE[ENCODE_TABLE[i]] = (byte) i;
		}
	}

	/**
	 * Base64 encodes from a {@link String} into a Base64 encoded
	 * {@link String}, using the UTF-8 standard character set.
	 * 
	 * @param s
	 *            A {@link String} to encode.
	 * @return A Base64 encoded {@link String} based on the specified
	 *         {@link String}.
	 * @exception UnsupportedEncodingException
	 *                if UTF-8 is not supported.
	 * @exception NullPointerException
	 *                if the input is null.
	 */
	public static String encodeString(String s) throws UnsupportedEncodingException {
		return new String(encodeToChars(s.getBytes("UTF-8")));
	}

	/**
	 * Base64 encodes from a byte array into a char array.
	 * 
	 * @param in
	 *            A byte array to Base64 encode.
	 * @return A char array containing the Base64 encoded data.
	 * @exception NullPointerException
	 *                if the input is null.
	 */
	public static char[] encodeToChars(byte[] in) {
		return encodeRange(in, 0, in.length);
	}

	/**
	 * Base64 encodes from a given range of a byte array into a char array.
	 * 
	 * @param in
	 *            A byte array containing data to Base64 encode.
	 * @param inPos
	 *            Position in the array to start the Base64 encoding from.
	 * @param inLen
	 *            Number of bytes to Base64 encode.
	 * @return A char array containing the Base64 encoded data.
	 * @exception NullPointerException
	 *                if the input is null.
	 */
	public static char[] encodeRange(byte[] in, int inPos, int inLen) {
		// outLen counts the data characters; the remaining slots up to the padded length become
		// '='. For example, 4 bytes give outLen 6 in an 8-char array, so the output ends in "==".
		int outLen = (4 * inLen + 2) / 3;
		char[] out = new char[((inLen + 2) / 3) * 4];
		int inPtr = inPos;
		int endPos = inPos + inLen;
		int outPtr = 0;
		while (inPtr < endPos) {
			// Encode 3 source bytes to 4 destination characters.
			int b0 = in[inPtr++] & 0xff;
			// Bytes past the end count as zero; the characters they would feed are replaced by '='
			// below.
			int b1 = inPtr < endPos ? in[inPtr++] & 0xff : 0;
			int b2 = inPtr < endPos ? in[inPtr++] & 0xff : 0;
			int n1 = b0 >>> 2;
			int n2 = ((b0 & 0x3) << 4) | b1 >>> 4;
			int n3 = ((b1 & 0xf) << 2) | b2 >>> 6;
			int n4 = b2 & 0x3f;
			out[outPtr++] = ENCODE_TABLE[n1];
			out[outPtr++] = ENCODE_TABLE[n2];
			out[outPtr] = outPtr < outLen ? ENCODE_TABLE[n3] : '=';
			outPtr++;
			out[outPtr] = outPtr < outLen ? ENCODE_TABLE[n4] : '=';
			outPtr++;
		}
		return out;
	}

	/**
	 * Base64 decodes from a Base64 encoded {@link String} into a
	 * {@link String}, using the UTF-8 standard character set.
	 * 
	 * @param s
	 *            A Base64 encoded {@link String} to decode.
	 * @return A {@link String} decoded from the specified {@link String}.
	 * @exception IllegalArgumentException
	 *                if the input is not valid Base64.
	 * @exception UnsupportedEncodingException
	 *                if UTF-8 is not supported.
	 * @exception NullPointerException
	 *                if the input is null.
	 */
	public static String decodeString(String s) throws UnsupportedEncodingException {
		return new String(decodeToBytes(s), "UTF-8");
	}

	/**
	 * Base64 decodes from a Base64 encoded {@link String} into an array of
	 * bytes.
	 * 
	 * @param s
	 *            A Base64 encoded {@link String} to decode.
	 * @return A byte array containing the decoded data.
	 * @exception IllegalArgumentException
	 *                if the input is not valid Base64.
	 * @exception NullPointerException
	 *                if the input is null.
	 */
	public static byte[] decodeToBytes(String s) {
		return decodeCharsToBytes(s.toCharArray());
	}

	/**
	 * Base64 decodes from a Base64 encoded char array into an array of bytes.
	 * 
	 * @param in
	 *            A Base64 encoded char array to decode.
	 * @return A byte array containing the decoded data.
	 * @exception IllegalArgumentException
	 *                if the input is not valid Base64.
	 * @exception NullPointerException
	 *                if the input is null.
	 */
	public static byte[] decodeCharsToBytes(char[] in) {
		return decodeRange(in, 0, in.length);
	}

	/**
	 * Base64 decodes from a Base64 encoded char array from within a given
	 * range into an array of bytes.
	 * 
	 * @param in
	 *            A Base64 encoded char array to decode.
	 * @param inPos
	 *            The position in the array to start decoding from.
	 * @param inLen
	 *            How many characters to decode.
	 * @return A byte array containing the decoded data.
	 * @exception IllegalArgumentException
	 *                if the input is not valid Base64.
	 * @exception NullPointerException
	 *                if the input is null.
	 */
	public static byte[] decodeRange(char[] in, int inPos, int inLen) {
		// The length check runs before padding is stripped, so unpadded input is rejected.
		if (inLen % 4 != 0) {
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		}
		// Strips every trailing '='. For example, "QQ==" leaves inLen 2 and outLen 1.
		while (inLen > 0 && in[inPos + inLen - 1] == '=') {
			inLen--;
		}
		// For example, 6 data characters yield 4 bytes.
		int outLen = (inLen * 3) / 4;
		byte[] out = new byte[outLen];
		int inPtr = inPos;
		int endPos = inPos + inLen;
		int outPtr = 0;
		while (inPtr < endPos) {
			// Decode 4 source characters to 3 destination bytes.
			int ch0 = in[inPtr++];
			int ch1 = in[inPtr++];
			// Absent characters stand in as 'A' (value 0). The outLen guards below keep their bits
			// from being written.
			int ch2 = inPtr < endPos ? in[inPtr++] : 'A';
			int ch3 = inPtr < endPos ? in[inPtr++] : 'A';
			// Must run before the table lookup, because DECODE_TABLE has only 128 entries and a
			// higher char would index past its end.
			if (ch0 > 0x7f || ch1 > 0x7f || ch2 > 0x7f || ch3 > 0x7f) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			int b0 = DECODE_TABLE[ch0];
			int b1 = DECODE_TABLE[ch1];
			int b2 = DECODE_TABLE[ch2];
			int b3 = DECODE_TABLE[ch3];
			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			// The byte casts below keep only the low 8 bits of each value.
			int o0 = (b0 << 2) | (b1 >>> 4);
			int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
			int o2 = ((b2 & 3) << 6) | b3;
			out[outPtr++] = (byte) o0;
			if (outPtr < outLen) {
				out[outPtr++] = (byte) o1;
			}
			if (outPtr < outLen) {
				out[outPtr++] = (byte) o2;
			}
		}
		return out;
	}
}
