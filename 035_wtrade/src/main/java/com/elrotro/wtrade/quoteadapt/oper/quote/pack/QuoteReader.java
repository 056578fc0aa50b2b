/*
 * Reads big-endian numbers and fixed-width UTF-8 strings from a wrapped input stream, in the byte
 * order QuoteWriter produces. Every number is built from single-byte read() calls, so the end of
 * the stream raises IOException rather than turning -1 into part of a value.
 */
package com.elrotro.wtrade.quoteadapt.oper.quote.pack;

import com.elrotro.wtrade.quoteadapt.oper.base.IReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 *         文件读取工具类
 * 
 */
public class QuoteReader implements IReader {
    private InputStream m_In;

    public QuoteReader(InputStream in) {
        m_In = in;
    }

    /**
     * Returns one byte as 0..255, or throws when the stream is exhausted.
     */
    public int read() throws IOException {
        int b = m_In.read();
        if (b == -1)
            throw new IOException("\u5230\u6587\u4ef6\u5c3e\u90e8\u4e86");
        return b;
    }

    public int readInt() throws IOException {
        // Java evaluates the four read() calls left to right, so the first byte is the highest:
        // 0x00 0x00 0x01 0x02 gives 258.
        return (read() << 24) + (read() << 16) + (read() << 8) + read();
    }

    public short readShort() throws IOException {
        int high = read();
        int low = read();
        return (short) ((short) (high << 8) + low);
    }

    public String readString(int len) throws IOException {
        String ret = "";
        byte[] bytes = readBytes(len);
        int count = bytes.length;
        // Trailing zero padding is dropped before decoding, so bytes 'A','B',0,0 give "AB".
        while (count > 0 && bytes[count - 1] == 0)
            count--;
        ret = new String(bytes, 0, count, "UTF-8");
        return ret;
    }

    public byte[] readBytes(int len) throws IOException {
        byte[] ret;
        ret = new byte[len];
        m_In.read(ret);
        return ret;
    }

    @Override
    public long readlong() throws IOException {
        // The high four bytes come first; readLong4 already yields a long, so shifting by 32 keeps
        // both halves.
        return (readLong4() << 32) + readLong4();
    }

    @Override
    public double readDouble8() throws IOException {
        return (((long) read()) << 55) * 2.0 + (((long) read()) << 48)
                + (((long) read()) << 40) + (((long) read()) << 32)
                + readLong4();
    }

    @Override
    public void close() {
        try {
            m_In.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public long readLong4() throws IOException {
        // The first byte is widened to long before shifting, so 0x80 0x00 0x00 0x00 gives
        // 2147483648 rather than a negative int.
        return ((long) read() << 24) + (read() << 16) + (read() << 8) + read();
    }

}
