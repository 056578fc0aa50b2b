/*
 * Declares writes for bytes, ints, shorts, longs, byte arrays or ranges, and strings with or
 * without a length, plus close.
 */
package com.elrotro.wtrade.quoteadapt.oper.base;

public interface IWriter {
	public  void write(byte var);
	public  void write(int var);
	public  void write(short var);
	public  void write(long var);
	public  void write(String var,int len);
	public  void write(String var);
	public  void write(byte[] bytes);
	public  void write(byte[] b, int off, int len);
	public  void close();
}
