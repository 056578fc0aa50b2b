/*
 * Holds a request's result code, message and originating ask, plus a done flag set by Done(). isOk
 * is true only when nResult is N_OK (0). Because int fields start at 0, a new response counts as
 * OK until nResult is set.
 */
package com.elrotro.wtrade.quoteadapt.oper.base;

/**
 * 返回结果抽象
 */
public abstract class IResponse {
	/**
	 * 请求结果状态
	 */
	public  static class ResponseState{
		/**
		 * 请求成功
		 */
		public static final int N_OK=0;
		/**
		 * 请求失败
		 */
		public static final int N_FAIL=1;
		/**
		 * 请求超时
		 */
		public static final int N_TIMEOUT=2;
		/**
		 * 请求错误
		 */
		public static final int N_ERROR=3;
		/**
		 * 结果未知
		 */
		public static final int N_UNKNOW=4;
	}
	/**
	 * 保存的请求
	 */
	public IAsk ask;
	/**
	 * 请求结果
	 */
	public int nResult;
	/**
	 * 请求结果信息
	 */
	public String message;
	/**
	 * 获取ID
	 * @return
	 */
	public Object GetID() {
		// Returns null when no ask is set; getAsk below has no such check.
		return ask == null ? null : ask.getID() ;
	}
	
	/**
	 * 获取请求
	 * @return
	 */
	public IAsk getAsk() {
		return ask.getAsk();
	}
	
	/**
	 * 判断是否成功
	 */
	public boolean isOk(){
		return nResult==ResponseState.N_OK;
	}
	
	public IResponse(IAsk ask){
		this.ask=ask;
	}
	/**
	 * 获取异常信息
	 * @return 异常信息
	 */
	public String getErrMsg() {
		return message;
	}
	/**
	 * 结果是否获取
	 */
	private boolean mIsDone;
	
	public boolean getIsDone() {
		return mIsDone;
	}
	/**
	 * 处理完毕
	 */
	public void Done() {
		mIsDone = true;
	}
	

}
