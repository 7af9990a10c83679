/*
 * Two static helpers that never throw: each catches any exception, logs it and returns a fixed
 * fallback in place of the real value.
 */
package com.melmeza.rhmq;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.log4j.Logger;

public class Utils {
	private static Logger log = Logger.getLogger(Utils.class);

	/** 本机IP，用作生产者/消费者的默认名称 */
	public static String getLocalIP() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			log.error("get local ip error", e);
			return "127.0.0.1";
		}
	}

	/** 数据的MD5（十六进制），用作默认的pk */
	public static String MD5(String str) {
		try {
			byte[] md5Bytes = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder hexValue = new StringBuilder();
			for (byte b : md5Bytes) {
				// b & 0xff maps the signed byte to 0..255 so %02x always writes two hex digits,
				// e.g. byte -1 becomes "ff"; the 16-byte digest gives 32 characters.
				hexValue.append(String.format("%02x", b & 0xff));
			}
			return hexValue.toString();
		} catch (Exception e) {
			log.error(e);
			// Any failure, including a null str, yields an empty pk.
			return "";
		}
	}
}
