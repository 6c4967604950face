/*
 * Converts between byte arrays and upper-case hex text, with or without a single space between
 * byte pairs, and fills a two-byte checksum at the end of a frame. Every byte-to-hex overload maps
 * each byte to 0..255 and emits two digits through getHexChar, and the length overloads stop after
 * the first length bytes. hexToByte parses each two-character pair with Integer.decode.
 */
package org.cyreno.util.common;

import java.util.List;

public class HexToByte {

	public static byte[] hexToByte(String hex) {
		return hexToByte(hex, false);
	}
	
	public static byte[] hexToByte(String hex, boolean hasspace) {
		byte[] result;
        if(hasspace) {
        	// With spaces, each byte takes three characters except the last, so n bytes need 3n-1
        	// characters; for example, "0A FF" has length 5 and (5+1)/3 gives 2 bytes.
        	result = new byte[(hex.length() + 1)/3];
        	for(int i = 0; i < result.length; i++) {
		        String sub = "0x" + hex.substring(i * 3, i * 3+2);
		        result[i] = Integer.decode(sub).byteValue();
		    }
        } else {
        	// An odd trailing character is ignored, so a length of 5 yields 2 bytes.
        	result = new byte[hex.length() / 2];
        	for (int i = 0; i < result.length; i++) {
		        String sub = "0x" + hex.substring(i * 2, i * 2 + 2);
		        result[i] = Integer.decode(sub).byteValue();
		    }
        }
        return result;
	}
	
	public static String byteToHex(byte[] bytes) {
		return byteToHex(bytes, false);
	}
	
	public static String byteToHex(byte[] bytes,boolean hasspace) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < bytes.length; i++) {
			if( hasspace) {
				if(i > 0) {
					sb.append(" ");
				}
			}
			// Maps a signed byte to 0..255: -1 becomes (-1+256)%256 = 255, which prints as "FF".
			int temp = (bytes[i] + 256)%256;
			sb.append(""+getHexChar(temp / 16) + getHexChar(temp % 16));
		}
		return sb.toString();
	}
	
	public static String byteToHex(List<Byte> bytes) {
		return byteToHex(bytes, false);
	}
	
	public static String byteToHex(List<Byte> bytes,boolean hasspace) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < bytes.size(); i++) {
			if( hasspace) {
				if(i > 0) {
					sb.append(" ");
				}
			}
			int temp = (bytes.get(i) + 256)%256;
			sb.append(""+getHexChar(temp / 16) + getHexChar(temp % 16));
		}
		return sb.toString();
	}
	
	public static String byteToHex(List<Byte> bytes, int length) {
		return byteToHex(bytes, length, false);
	}
	
	public static String byteToHex(List<Byte> bytes, int length,boolean hasspace) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < length; i++) {
			if( hasspace) {
				if(i > 0) {
					sb.append(" ");
				}
			}
			// Reads exactly length elements, so length must not exceed bytes.size().
			int temp = (bytes.get(i) + 256)%256;
			sb.append(""+getHexChar(temp / 16) + getHexChar(temp % 16));
		}
		return sb.toString();
	}
	
	public static String byteToHex(byte[] bytes, int length) {
		return byteToHex(bytes, length, false);
	}
	
	public static String byteToHex(byte[] bytes, int length,boolean hasspace) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < length; i++) {
			if( hasspace) {
				if(i > 0) {
					sb.append(" ");
				}
			}
			int temp = (bytes[i] + 256)%256;
			sb.append(""+getHexChar(temp / 16) + getHexChar(temp % 16));
		}
		return sb.toString();
	}
	
	private static String getHexChar(int number) {
		String result;
		if(number < 10) {
			result = ""+number;
		}else {
			// Values 10..15 become 'A'..'F', since 65 is 'A'. The callers pass only temp/16 and
			// temp%16, which are always 0..15.
			result = ""+(char)(number - 10 + 65);
		}
		return result;
	}
	
	public static byte[] setVerify(byte[] bytes) {
		int number = 0;
		// Sums every byte from index 2 up to the last two, each as 0..255, then stores the sum low
		// byte first in the last two slots. For example, payload 0x10, 0xF5 sums to 261, giving
		// 0x05 then 0x01. The array must hold at least two bytes; it is changed in place and also
		// returned.
		for(int i=2; i<bytes.length-2; i++) {
			number += (bytes[i] + 256)%256;
		}
		bytes[bytes.length-2] = (byte)(number%256);
		bytes[bytes.length-1] = (byte)(number/256);
		
		return bytes;
	}
}
