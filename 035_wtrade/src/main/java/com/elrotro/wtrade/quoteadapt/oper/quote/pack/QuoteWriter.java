/*
 * Writes big-endian numbers and fixed-width UTF-8 strings to a wrapped output stream, using the
 * byte order QuoteReader reads back. Every write ends in write(byte), write(byte[]) or
 * write(byte[],int,int). Each of these catches IOException and only prints it, so a failing stream
 * does not stop the caller and later writes are still attempted.
 */
package com.elrotro.wtrade.quoteadapt.oper.quote.pack;

import com.elrotro.wtrade.quoteadapt.oper.base.IWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class QuoteWriter implements IWriter {

    private OutputStream m_Out;

    public QuoteWriter(OutputStream out) {
        m_Out = out;
    }

    public void write(byte c) {
        try {
            m_Out.write(c);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The high byte goes first, so 258 is written as 0x00 0x00 0x01 0x02.
     */
    public void write(int value) {
        write((byte) ((value >> 24) & 0xFF));
        write((byte) ((value >> 16) & 0xFF));
        write((byte) ((value >> 8) & 0xFF));
        write((byte) ((value) & 0xFF));
    }

    public void write(short value) {
        write((byte) ((value >> 8) & 0xFF));
        write((byte) ((value) & 0xFF));
    }

    /**
     * Always emits exactly len bytes. A shorter encoding is zero-padded, so "AB" with len 4 gives
     * 'A','B',0,0. A longer one is cut at len bytes, which can split a multi-byte UTF-8 character.
     */
    public void write(String value, int len) {
        byte[] bytes = null;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        } finally {
            int sVal;
            if (bytes == null) {
                sVal = 0;
            } else {
                sVal = bytes.length;
            }
            if (sVal < len) {
                byte[] bs = new byte[len];
                if (bytes != null) {
                    System.arraycopy(bytes, 0, bs, 0, sVal);
                }
                bytes = bs;
            }
            write(bytes, 0, len);
        }
    }

    /**
     * Writes the raw UTF-8 bytes with no length prefix or padding, unlike write(String,int).
     */
    public void write(String value) {
        try {
            write(value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void write(byte[] bs) {
        try {
            m_Out.write(bs);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void write(byte[] bs, int offset, int size) {
        try {
            m_Out.write(bs, offset, size);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            m_Out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void write(long value) {
        // Writes the high 32 bits and then the low 32, which is the order QuoteReader.readlong
        // expects.
        write((int) (value >> 32));
        write((int) value);

    }

}
