/*
 * Encrypts a string into lowercase hex, and decrypts that hex back into a string, with a block-TEA
 * style cipher. The cipher works on 32-bit words and uses a 128-bit key built from the first 16
 * characters of the key string. Text and key go through toBytes and are packed little-endian into
 * ints by toIntArray, mixed in place, then unpacked by toByteArray and written by toHex. decrypt
 * runs the same chain backwards through fromHex and toText.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;

import java.util.Arrays;

public class TEA
{

	public static String encrypt(String in, String key) {
		
		int[] v = toIntArray(toBytes(in));
		// Key bytes shorter than 16 are zero-filled to four words below; if they run past 16
		// bytes, only the first four words are kept.
		byte[] kbytes = toBytes(key.length()> 16 ? key.substring(0,16) : key);
		int[] k = toIntArray(kbytes);
		// pad the key to four 32-bit words
		int[] k2 = new int[4];
		for(int i = 0; i < k2.length; i++) {
			if(i < k.length)
				k2[i] = k[i];
			else
				k2[i] = 0;
		}
		k = k2;
		
		int n = v.length;		
		if(n==0) {
			return "";
		}
		// the algorithm needs at least two words
		if(n==1) {
			// A one-word block gets a zero word added, so a 1 to 4 byte input still yields 8
			// bytes, which is 16 hex characters.
			v = Arrays.copyOf(v, 2);
			n = 2;
		}
		
		int z = v[n-1];
		int y = v[0];
		int delta = 0x9E3779B9;
		int mx,e;
		int p;
		
		// The round count is 6 + 52/n rounded down: n = 2 gives 32 rounds and n = 3 gives 23.
		int q = (int)Math.floor(6+52/(n+0.0));
		int sum = 0;
		while(q-- > 0) {
			sum += delta;
			e = (sum>>>2) & 3;
			for(p=0; p<n-1; p++) {
				y = v[p+1];
				// Java precedence reads this as (A + B) ^ (C + D), and k[p&3^e] reads k[(p & 3) ^
				// e].
				mx=((z>>>5)^(y<<2))+((y>>>3)^(z<<4))^(sum^y)+(k[p&3^e]^z);
				y = v[p] += mx;
				z = y;
			}
			y = v[0];
			mx=((z>>>5)^(y<<2))+((y>>>3)^(z<<4))^(sum^y)+(k[p&3^e]^z);
			z = v[n-1] += mx;
		}
		return toHex(toByteArray(v));	
	}
	public static String decrypt(String in, String key) {

		int[] v = toIntArray(fromHex(in));
		byte[] kbytes = toBytes(key.length()> 16 ? key.substring(0,16) : key);
		int[] k = toIntArray(kbytes);
		// pad the key to four 32-bit words
		int[] k2 = new int[4];
		for(int i = 0; i < k2.length; i++) {
			if(i < k.length)
				k2[i] = k[i];
			else
				k2[i] = 0;
		}
		k = k2;		
	
		int n = v.length;
		if(n==0) {
			return "";
		}
		
		int z = v[n-1];
		int y = v[0];
		int delta = 0x9E3779B9;
		int mx,e;
		int p;
		
		int q = (int)Math.floor(6+52/(n+0.0));
		// q * delta wraps modulo 2^32, and subtracting delta once per round brings sum back to
		// exactly 0 after q rounds. This walks back through the sums encrypt used, in reverse
		// order.
		int sum = q * delta;
		while(sum != 0) {
			e = (sum>>>2) & 3;
			for(p=n-1; p>0; p--) {
				z = v[p-1];
				mx=((z>>>5)^(y<<2))+((y>>>3)^(z<<4))^(sum^y)+(k[p&3^e]^z);
				y = v[p] -= mx;
			}
			z = v[n-1];
			mx=((z>>>5)^(y<<2))+((y>>>3)^(z<<4))^(sum^y)+(k[p&3^e]^z);
			y = v[0] -= mx;
			sum -= delta;
		}
		
		// trim also drops the zero bytes that padded the last word, along with any leading or
		// trailing whitespace of the original text.
		return toText(toByteArray(v));
	}
	
	private static int[] toIntArray(byte[] b)
	{
		int[] output = new int[(int)Math.ceil(b.length/4.0)];

		for(int i=0; i<output.length; i++) {
			output[i] = 0;
			// Bytes are packed little-endian, and missing tail bytes read as zero: bytes 01 02 03
			// 04 05 become 0x04030201 and 0x00000005.
			output[i] |= (((i<<2)+3) < b.length) ? (b[(i<<2)+3] & 0xff) : 0x00;
			output[i] <<= 8;
			output[i] |= (((i<<2)+2) < b.length) ? (b[(i<<2)+2] & 0xff) : 0x00;
			output[i] <<= 8;
			output[i] |= (((i<<2)+1) < b.length) ? (b[(i<<2)+1] & 0xff) : 0x00;
			output[i] <<= 8;
			output[i] |= b[(i<<2)] & 0xFF;
		}

		return output;
	}
	private static byte[] toByteArray(int[] b)
	{
		byte[] output = new byte[b.length<<2];

		for(int i=0; i<b.length; i++) {
			output[(i<<2)+0] = (byte)(b[i]&0xFF);
			output[(i<<2)+1] = (byte)((b[i]>>8)&0xFF);
			output[(i<<2)+2] = (byte)((b[i]>>16)&0xFF);
			output[(i<<2)+3] = (byte)((b[i]>>24)&0xFF);
		}

		return output;
	}
	
	private static String toHex(byte[] ba) 
	{
		String s = "";		
		for(int i = 0; i < ba.length; i++) {
			String hex = Integer.toHexString(ba[i] & 0xFF);
			if(hex.length() < 2)
				hex = "0" + hex;
			s += hex;
		}
		return s;
	}

	private static byte[] fromHex(String s) 
	{
		byte[] xb = new byte[s.length()/2];
		for(int i = 0; i < s.length() / 2; i++) {
			// Each pair of hex digits becomes one byte; an odd trailing digit is ignored.
			xb[i] = (byte)(Integer.parseInt(s.substring(i<<1, (i<<1)+2), 16) & 0xFF);
		}		
		return xb;
	}
    
	private static String toText(byte[] b)
	{
		String text = null;
		try
		{
			text = new String(b, Base64.getChars(18 + 103, ""));
			text = text.trim();
		}
		catch (Exception e)
		{
		}
		return text;
	}

	private static byte[] toBytes(String text)
	{
		byte[] b = null;
		try
		{
			b = text.getBytes(Base64.getChars(15 * 23, ""));
		}
		catch (Exception e)
		{
		}
		return b;
	}
	
}
