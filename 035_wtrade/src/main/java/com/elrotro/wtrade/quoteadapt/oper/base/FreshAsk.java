/*
 * Wraps another ask and adds a refresh type and a refresh time. The response and the ID come from
 * the wrapped ask, and CMSOper sends that inner ask instead of the wrapper. stop() sets the type
 * to NONE, and cancel() sets a separate flag that isCanceled() reports.
 */
package com.elrotro.wtrade.quoteadapt.oper.base;

/**
 * 刷新请求
 */
public class FreshAsk extends IAsk {
	/**
	 * 请求类型
	 * 
	 */
	public static class FreshType {
		/**
		 * 不刷新
		 */
		public final static int NONE =0;
		/**
		 * 自动
		 */
		public final static int AUTO =1;
		/**
		 * 强制
		 */
		public final static int FORCE=2;
	}

	/**
	 * 刷新时间
	 * 
	 */
	public static class FreshTime {
		/**
		 * 默认刷新
		 */
		public final static int Default = 0;
		/**
		 * 时间很短的刷新
		 */
		public final static int ShortTime = 1;
		/**
		 * 时间较长的刷新
		 */
		public final static int LongTime = 2;
		/**
		 * 时间特别长的数据
		 */
		public final static int HugeTime = 3;
	}
	/**
	 * 是否取消
	 */
	protected  boolean bCanceled=false;
	/**
	 * 刷新类型
	 */
	protected  int mFreshType;
	/**
	 * 刷新时间
	 */
	protected  int mFreshTime;

	private IAsk mAsk;

	/**
	 * Defaults to a time of 0 (FreshTime.Default) and the AUTO type.
	 */
	public FreshAsk(IAsk ask) {
		init(ask, 0, FreshType.AUTO);
	}

	public FreshAsk(IAsk ask, int nTime) {
		init(ask, nTime, FreshType.AUTO);
	}

	public FreshAsk(IAsk ask, int nTime, int nType) {
		init(ask, nTime, nType);
	}

	@Override
	public IAsk getAsk() {
		return mAsk;
	}

	/**
	 * 获取刷新时间
	 * @return 时间
	 */
	public int getFreshTime() {
		return mFreshTime;
	}
	
	/**
	 * 获取刷新状态
	 */
	public int getFreshType(){
		return mFreshType;
	}

	@Override
	public  IResponse getResponse() {
		return mAsk.getResponse();
	}
	
	/**
	 * 初始化刷新
	 */

	private void init(IAsk ask, int nTime, int nType) {
		this.mAsk = ask;
		this.mFreshTime = nTime;
		this.mFreshType = nType;
	}

	/**
	 * 停止刷新
	 */
	public void stop() {
		// Changes only the refresh type; isCanceled() stays false unless cancel() is called.
		mFreshType = FreshType.NONE;
	}

	/**
	 * 取消刷新
	 */
	public void cancel() {
		bCanceled = true;
	}

	/**
	 * 是否取消
	 */
	public boolean isCanceled() {
		return bCanceled;
	}

	/*
	 * 获取ID
	 */
	@Override
	public Object getID() {
		// Uses this wrapper's own ID first and falls back to the wrapped ask's ID when it is
		// unset.
		Object obj = super.getID();
		if (obj == null && getAsk() != null)
			obj = getAsk().getID();
		return obj;
	}
	
	public IAsk getmAsk() {
		// When no ask is wrapped, this falls back to IAsk.getAsk(), which returns this wrapper
		// itself.
		return mAsk == null ? super.getAsk() : mAsk;
	}
}
