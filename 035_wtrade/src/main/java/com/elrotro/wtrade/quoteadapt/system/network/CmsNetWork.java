/*
 * Sends a GET or a POST through a URLConnection and reads the whole response body into a byte
 * array. Both request methods pass the connection's input stream to inputStreamToByteArray.
 * byteTOInputStream goes the other way and wraps an existing array in a stream. httpGet and
 * httpPost print any failure and return null instead of throwing, so callers must check for null.
 */
package com.elrotro.wtrade.quoteadapt.system.network;

import com.elrotro.wtrade.quoteadapt.system.tool.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * 这个类完成Get与Post数据<br>
 * 
 * 
 */
public class CmsNetWork {

	/**
	 * 对指定地址发起GET请求，并返回响应数据
	 * 
	 * @param urlString
	 *            ：请求的地址
	 * @return 响应数据，出错时返回null
	 */
	public static byte[] httpGet(String urlString) throws Exception {
		URLConnection connection = null;

		try {
			connection = new URL(urlString).openConnection();
			// Request headers have to be set before connect(); URLConnection rejects
			// setRequestProperty once the connection is open.
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			connection.setRequestProperty("Content-Type",
					"Application/json;charset=utf-8");
			connection.connect();
			return inputStreamToByteArray(connection.getInputStream());

		} catch (Exception e) {
			// Every failure ends up here and gives null. That includes an HTTP error status,
			// because getInputStream throws for it on an HTTP connection.
			System.out.println("\ufffd\ufffd\ufffd\ufffdGET\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3\ufffd\ufffd" + e);
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 
	 * <br>
	 * Post一个数据，并将返回的数据返回<br>
	 * 
	 * @param urlString
	 * @param sendData
	 * @param contentType
	 * @return
	 * @throws Exception
	 */
	public static byte[] httpPost(String urlString, byte[] sendData,
			String contentType) throws Exception {

		URLConnection connection = null;
		DataOutputStream dataOutputStream = null;

		try {
			connection = new URL(urlString).openConnection();
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			// setDoOutput(true) must come before getOutputStream, or getOutputStream throws.
			// setDoInput(true) lets the response be read afterwards.
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// The value is in milliseconds. It is written to JVM-wide system properties, so every
			// connection in the process can see it, not only this one.
			final String SOCKET_TIMEOUT = "30000";
			System.setProperty("sun.net.client.defaultConnectTimeout",
					SOCKET_TIMEOUT);
			System.setProperty("sun.net.client.defaultReadTimeout",
					SOCKET_TIMEOUT);
			// getOutputStream opens the connection by itself, so this path needs no explicit
			// connect() call.
			dataOutputStream = new DataOutputStream(
					connection.getOutputStream());
			dataOutputStream.write(sendData);
			dataOutputStream.flush();
			return inputStreamToByteArray(connection.getInputStream());
		} catch (Exception e) {
			System.out.println("\ufffd\ufffd\ufffd\ufffd POST \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3\ufffd\ufffd" + e);
			e.printStackTrace();
			return null;
		} finally {
			// The finally block closes the output stream on both success and failure. A close
			// error is only printed, so it never replaces the value being returned.
			try {
				if (dataOutputStream != null) {
					dataOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * InputStream turn to Byte[]
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static byte[] inputStreamToByteArray(InputStream is)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The buffer is 1 MiB. The loop stops as soon as read returns 0 or -1, so a 2.5 MiB body
		// takes at least three passes.
		byte[] buffer = new byte[1024 * 1024];
		int len;
		while ((len = is.read(buffer)) > 0) {
			baos.write(buffer, 0, len);
		}
		baos.flush();
		return baos.toByteArray();
	}

	/**
	 * 将byte组转为InputStream
	 * 
	 * @param b
	 * @return
	 * @throws Exception
	 */
	public static InputStream byteTOInputStream(byte[] b) throws Exception {
		ByteArrayInputStream byteArrayInputStream = null;
		// A null array gives back a null stream, not an exception.
		if (null != b) {
			try {
				byteArrayInputStream = new ByteArrayInputStream(b);
			} catch (Exception e) {
				Log.i("net.post.byteTOInputStream.err", e.getMessage());
			}
		}
		return byteArrayInputStream;
	}

}
