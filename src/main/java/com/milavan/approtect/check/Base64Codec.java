/*
 * Encodes bytes and strings to standard Base64 (A–Z, a–z, 0–9, '+', '/', with '=' padding) and
 * decodes it back. Two static initialisers build the 64-entry encode alphabet and a 128-entry
 * reverse table. The alphabet block must run first, because the decode table is filled from it.
 * encodeString and encodeLines both go through encodeChunk, while decodeString feeds decodeChars,
 * which rejects any character missing from the reverse table.
 */
package com.milavan.approtect.check;

/**
 * 基本的Base64编码工具类 使用换行最大长度为57
 */
public final class Base64Codec {

	/** 换行符 */
	private static final String lineSeparator = System.getProperty("line.separator");

	/** 使用的表 */
	private static char[] alphabet = new char[64];

	/** 初始化编码表 */
	static {
		// cnt runs from 0 to 63: 26 upper-case letters, 26 lower-case letters, 10 digits and 2
		// symbols fill the 64 slots exactly.
		int cnt = 0;
		for (char c = 'A'; c <= 'Z'; c++) {
			alphabet[cnt++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++) {
			alphabet[cnt++] = c;
		}
		for (char c = '0'; c <= '9'; c++) {
			alphabet[cnt++] = c;
		}
		alphabet[cnt++] = '+';
		alphabet[cnt++] = '/';
	}

	/** 解码表 */
	private static byte[] decodeTable = new byte[128];

	/** 初始化解码表 */
	static {
		// Every slot starts at -1 so that decodeChars can reject any ASCII character that is not
		// in the alphabet.
		for (int i = 0; i < decodeTable.length; i++) {
			decodeTable[i] = -1;
		}
		for (int i = 0; i < alphabet.length; i++) {
			decodeTable[alphabet[i]] = (byte) i;
		}
	}

	/** 编码指定字符串 */
	public static String encodeString(String s) {
		// getBytes uses the platform default charset, so decodeString gives back the same text
		// only under the same charset.
		byte[] bytes = s.getBytes();
		// 不需要换行
		return new String(encodeChunk(bytes, 0, bytes.length));
	}

	/** 将字节流编码成指定的串 自动支持换行 */
	public static String encodeLines(byte[] in, int iLen) {
		final int chunkSize = 57;

		int remaining = iLen;
		int inPtr = 0;
		// Ceiling division: 57 bytes give one line and 58 bytes give two.
		int lines = (iLen + chunkSize - 1) / chunkSize;
		// Only sizes the builder. For example, 58 bytes give 20 groups of four, which is 80
		// characters, plus two separators.
		int outputLength = ((iLen + 2) / 3) * 4 + (lineSeparator.length() * lines);
		StringBuilder buf = new StringBuilder(outputLength);
		while (remaining > 0) {
			int thisChunkSize = Math.min(remaining, chunkSize);
			// Each slice is encoded on its own. Because 57 is divisible by 3, only the last line
			// can carry '=' padding, and each full line is 76 characters.
			buf.append(encodeChunk(in, inPtr, thisChunkSize));
			buf.append(lineSeparator);
			inPtr += thisChunkSize;
			remaining -= thisChunkSize;
		}
		return buf.toString();
	}

	/**
	 * Decode Base64 encoded data.
	 * <p>
	 * Note that if the caller provides any characters that are not either part
	 * of the normal base64 encoding character set (A-Z, a-z, 0-9, '+', '/' or
	 * '=' for padding) then this method throws IllegalArgumentException.
	 * </p>
	 * 
	 * @param data
	 *            Base64 encoded data.
	 * @param dataLen
	 *            length of the data to decode
	 * @return decoded bytes.
	 */
	private static byte[] decodeChars(final char[] data, final int dataLen) {
		// Unpadded input is rejected, so "QQ" fails while "QQ==" is accepted.
		if (dataLen % 4 != 0) {
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		}
		int off = 0;
		int len = dataLen;
		// Accumulate number of characters that have padding to be removed
		while (len > 0 && data[off + len - 1] == '=') {
			len--;
		}
		// Allocate the output
		int outLen = len * 3 / 4;
		final byte[] out = new byte[outLen];

		int end = off + len; // Points to the char after the last char of data to
		// include

		int ip = off; // Where to get input from
		int op = 0; // Where to store the results

		while (ip < end) {
			final char i0 = data[ip++];
			final char i1 = data[ip++];
			// Missing positions in the last group read as 'A' (value 0). The surplus bytes this
			// yields are dropped by the outLen checks below.
			final char i2 = ip < end ? data[ip++] : 'A';
			final char i3 = ip < end ? data[ip++] : 'A';

			// Characters above 127 would index past the 128-entry table, so they are rejected
			// before the lookup.
			if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127)
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			final byte b0 = decodeTable[i0];
			final byte b1 = decodeTable[i1];
			final byte b2 = decodeTable[i2];
			final byte b3 = decodeTable[i3];
			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");

			// Packs four 6-bit values into three bytes: 6+2, then 4+4, then 2+6 bits.
			final int o0 = (b0 << 2) | (b1 >>> 4);
			final int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
			final int o2 = ((b2 & 3) << 6) | b3;
			out[op++] = (byte) o0;
			if (op < outLen)
				out[op++] = (byte) o1;
			if (op < outLen)
				out[op++] = (byte) o2;
		}
		return out;
	}

	/** Encodes chunkSize bytes of the array starting at offset, padding with '='. */
	private static char[] encodeChunk(final byte[] in, int offset, final int chunkSize) {
		// raw data
		int b0 = 0;
		int b1 = 0;
		int b2 = 0;

		// encoded output stored in these 4 characters:
		final int charCount = ((chunkSize * 4 + 2) / 3);
		char c0 = 0;
		char c1 = 0;
		char c2 = 0;
		char c3 = 0;

		// Always rounds up to whole 4-character groups, so a chunk of 1 or 2 bytes still yields 4
		// characters.
		final char[] chars = new char[(chunkSize + 2) / 3 * 4];
		final int end = offset + chunkSize;
		int k = 0;
		while (offset < end) {
			b0 = in[offset++] & 0xff;
			// A short final group is completed with zero bytes, and their bits only reach
			// positions that become '='.
			if (offset < end) {
				b1 = in[offset++] & 0xff;
			} else {
				b1 = 0;
			}
			if (offset < end) {
				b2 = in[offset++] & 0xff;
			} else {
				b2 = 0;
			}

			c0 = (char) (b0 >>> 2);
			c1 = (char) (((b0 & 0x3) << 4) | (b1 >>> 4));
			c2 = (char) (((b1 & 0xf) << 2) | (b2 >>> 6));
			c3 = (char) (b2 & 0x3f);

			chars[k++] = alphabet[c0];
			chars[k++] = alphabet[c1];
			// Positions at or beyond charCount become '='. With one input byte, k is 2 and then 3,
			// both at least 2, so the group ends in "==".
			chars[k] = k < charCount ? alphabet[c2] : '=';
			k++;
			chars[k] = k < charCount ? alphabet[c3] : '=';
			k++;
		}
		return chars;
	}

	/** 解码指定字符串 */
	public static String decodeString(String s) {
		char[] chars = s.toCharArray();
		return new String(decodeChars(chars, chars.length));
	}

}
