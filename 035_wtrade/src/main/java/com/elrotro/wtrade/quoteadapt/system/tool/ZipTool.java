/*
 * Compresses and expands data in the zlib format with java.util.zip, not GZIP. The byte-array
 * methods drive Deflater and Inflater by hand, 1024 bytes at a time, and return the input if an
 * exception occurs. The stream methods wrap DeflaterOutputStream and InflaterInputStream. Output
 * from either compress can be read by either decompress.
 */
package com.elrotro.wtrade.quoteadapt.system.tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ZipTool {

	public static byte[] compress(byte[] byteMsg) {
		byte[] output = new byte[0];
		Deflater compresser = new Deflater();
		compresser.reset();
		compresser.setInput(byteMsg);
		// finish() marks the input as complete, so deflate eventually reports finished(). Without
		// it, deflate would keep returning 0 and the loop would never end.
		compresser.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(byteMsg.length);
		try {
			byte[] buf = new byte[1024];
			while (!compresser.finished()) {
				int i = compresser.deflate(buf);
				bos.write(buf, 0, i);
			}
			output = bos.toByteArray();
		} catch (Exception e) {
			output = byteMsg;
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// end() frees the native zlib memory; the Deflater cannot be used after this call.
		compresser.end();
		return output;

	}

	/**
	 * 使用默认的压缩等级压缩字节数组，并将压缩后的数据存储在out输出流
	 * 
	 * @param buf
	 * @param out
	 */
	public static void compress(byte[] buf, OutputStream out) {
		DeflaterOutputStream dos = new DeflaterOutputStream(out);
		try {
			dos.write(buf, 0, buf.length);
			// finish() writes the remaining compressed data and the trailer but leaves out open.
			// The caller owns out and must close it.
			dos.finish();
			dos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static byte[] decompress(byte[] byteMsg) {
		byte[] output = new byte[0];
		Inflater decompresser = new Inflater();
		decompresser.reset();
		decompresser.setInput(byteMsg);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(byteMsg.length);
		try {
			byte[] buf = new byte[1024];
			while (true) {
				// The loop stops when the stream ends or inflate returns 0. A return of 0 means
				// the input ran out or a dictionary is needed, so truncated input gives partial
				// output instead of an endless loop.
				int i = decompresser.inflate(buf);
				bos.write(buf, 0, i);
				if (decompresser.finished() || i <= 0)
					break;
			}
			output = bos.toByteArray();
		} catch (Exception e) {
			// Input that is not zlib makes inflate throw DataFormatException, and the compressed
			// bytes come back unchanged.
			output = byteMsg;
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		decompresser.end();
		return output;
	}

	/**
	 * 解压缩来自输入流的数据.
	 * 
	 * @param in
	 * @return
	 */
	public static byte[] decompress(InputStream in) {
		InflaterInputStream inf = new InflaterInputStream(in);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int count = buffer.length;
		try {
			// 读取解压缩输入流中的字节，存到输出流中，边读边解压
			while ((count = inf.read(buffer, 0, count)) > 0) {
				bos.write(buffer, 0, count);

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The catch only prints an IOException, so this returns whatever was decompressed before
		// the error, which may be empty.
		return bos.toByteArray();

	}
}
