/*
 * Base request that carries a retry count, transfer lengths, an ID and a list of timestamps. The
 * constructor records the first timestamp, and callers such as CMSOper add one per attempt.
 * getTime, print and getMsg report the spans between these timestamps. getAsk returns the request
 * to send, which is this object unless a subclass overrides it.
 */
package com.elrotro.wtrade.quoteadapt.oper.base;

import com.elrotro.wtrade.quoteadapt.system.tool.Log;

import java.util.ArrayList;

/**
 * 请求
 */
public abstract class IAsk{
	/**
	 * 是否是测试速度
	 */
	public final static boolean IsSpeed=true;
	/**
	 * 尝试次数
	 */
	public int tryNum;
	/**
	 * 上传长度
	 */
	public int upLoadLength;
	/**
	 * 下载长度
	 */
	public int downLoadLength;
	/**
	 * 返回结果抽象对象
	 */
	public abstract IResponse getResponse();
	/**
	 * ID
	 */
	private Object mID;
	/**
	 * 请求时间
	 */
	private ArrayList m_times;
	/**
	 * 默认构造函数
	 */
	protected IAsk() {
		// This first timestamp is the baseline that getTime measures from.
		Add(System.currentTimeMillis());
	}
	/**
	 * 获取id
	 * @return
	 */
	 public Object getID(){
		return mID;
	 }
	 /**
	  * 重置尝试次数
	  */
	 public void reSetTryNum(){
		 // Allows exactly one attempt in CMSOper's retry loop.
		 tryNum=1;
	 }
	/**
	 * 设置ID
	 * @param mID
	 */
	 public void setID(Object mID) {
		this.mID = mID;
	 }
	 /**
	  * 添加请求时间
	  * @param l
	  */
	 public void Add(long l){
		 Add(new Long(l));
	 }
	 /**
	  * 添加请求时间
	  * @param l
	  */
	 public void Add(Long l){
		 // IsSpeed is a constant true, so every call adds a timestamp and the list only grows.
		 if(IsSpeed){
			if(m_times==null)
				m_times=new ArrayList();
			m_times.add(l);
		 }
	 }
	 /**
	  * 打印返回时间
	  */
	 public void print(){
		 if(IsSpeed){
			 
			 ArrayList times = m_times;
			 if(times != null){
			    int size = times.size();
			    // Logs each gap between neighbouring timestamps. For times [100, 130, 180] it logs
			    // "1" with 30 and "2" with 50.
			    for (int i = 1; i < size; i++) {
		    	   Long a = (Long) times.get(i);
		    	   Long b = (Long) times.get(i -1);
		    	   Log.i("" + i,a + " - " + b + " = " + (a - b));
			    }
			 }
		 }
	 }
	 /**
	  * 获取处理结果时间
	  * @return
	  */
	 public long getTime(){
		 if(IsSpeed){
			 
			    ArrayList times = m_times;
			    if(times != null && times.size() > 1){
			    	// Gives the last timestamp minus the first: for [100, 130, 180] the result is
			    	// 80. With fewer than two timestamps it returns -1.
			    	return (Long)times.get(times.size() - 1) - (Long)times.get(0); 
			    }
			    
		 }
		 
		 return -1;
	 }
	 
	 public String getMsg(){
		 if(IsSpeed){
			 
			    ArrayList times = m_times;
			    if(times != null && times.size() > 1){
			    	// Returns an empty string unless at least two timestamps exist.
			    	String result = "Request:" + this.getClass().getName() + "\t\t\t\t\t";
			    	result += "total:" + getTime()  + "\n";
			    	return result;
			    }
			    
		 }
		 
		 return "";
	 }
	 
	 /**
	  * 获取实际的请求
	  * @return
	  */
	 public IAsk getAsk(){
		 return this;
	 }
}
