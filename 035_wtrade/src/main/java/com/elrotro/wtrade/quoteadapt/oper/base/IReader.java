package com.elrotro.wtrade.quoteadapt.oper.base;

import java.io.IOException;

/**
 * 读取流抽象
 */
public interface IReader {
	/**
	 * 读入byte
	 * @return
	 * @throws IOException
	 */
	public   int read() throws IOException;
	/**
	 * 读入int
	 * @return
	 * @throws IOException
	 */
	public  int readInt() throws IOException;
	/**
	 * 读取long4
	 * @return
	 * @throws IOException
	 */
	public  long readLong4() throws IOException;
	/**
	 * 读入short
	 * @return
	 * @throws IOException
	 */
	public  short readShort() throws IOException;
	/**
	 * 读入string
	 * @param len 长度
	 * @return
	 * @throws IOException
	 */
	public   String readString(int len) throws IOException;
	/**
	 * 读入byte[]
	 * @param len 长度
	 * @return
	 * @throws IOException
	 */
	public  byte[] readBytes(int len) throws IOException;
	/**
	 * 读入long8
	 * @return
	 * @throws IOException
	 */
	public   long readlong() throws IOException;
	/**
	 * 关闭
	 */
	public  void close();
	/**
	 * 读入double8
	 * @return
	 * @throws IOException
	 */
	public   double readDouble8() throws IOException;
	
	
	
}
