package com.frame.timerplatform;

import java.nio.charset.Charset;

/**
 *  字符集转换
 */
public class CharSetUtil {

	/**
	 * Reads the bytes of data in fromCharSet back as toCharSet, so that transfer(transfer(s, a, b), b, a)
	 * gives s again when b maps every byte (ISO-8859-1 does). null stays null.
	 * @param data
	 * @param fromCharSet
	 * @param toCharSet
	 * @return
	 */
	public static String transfer(String data, String fromCharSet, String toCharSet)
	{
		if(data==null)
		{
			return null;
		}
		return new String(data.getBytes(Charset.forName(fromCharSet)), Charset.forName(toCharSet));
	}
}
