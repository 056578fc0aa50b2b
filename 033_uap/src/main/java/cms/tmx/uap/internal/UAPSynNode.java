/*
 * Holds one pending synchronous request. send writes the request on the stored context and waits
 * up to timeOut milliseconds on a condition. onResponse, called from another thread, stores the
 * reply and wakes the waiter. send returns the stored reply, or null if none arrived in time.
 */
package cms.tmx.uap.internal;

import cms.tmx.uap.protocol.UapPack;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UAPSynNode {
	private Lock lock = new ReentrantLock();
	private Condition cond = lock.newCondition();
	public String id;
	private long lLastTime = System.currentTimeMillis();
	private UapPack res;
	private ChannelHandlerContext ctxt;
	private int timeOut;
	private static final Logger logger = LogManager.getLogger(UAPSynNode.class);
	
	public UAPSynNode(ChannelHandlerContext ctxt, String id, int timeOut) {
		this.id = id;
		this.ctxt = ctxt;
		this.timeOut= timeOut;
	}
	
	public UapPack send(UapPack req){		
		
		// The lock is taken before writing, so a fast reply cannot signal before await starts;
		// onResponse blocks on the lock until await releases it.
		lock.lock();
		ctxt.writeAndFlush(req);		
		try{
			// Returns on a signal, a timeout or a spurious wakeup. An interrupt is only logged and
			// is not rethrown.
			cond.await(timeOut, TimeUnit.MILLISECONDS);
		}catch(InterruptedException e){    
				logger.error("UAPSynNode InterruptException " + Thread.currentThread(),e);
		}finally{
			lock.unlock();
		}
		return res;
	}
	
	public void onResponse(UapPack res){
		
		lock.lock();
		try{
			this.res = res;
			cond.signalAll();
		}finally{			
			lock.unlock();
		}
	}
	
	/**
	 * Returns the creation time, since nothing in this class updates lLastTime.
	 */
	public long getLastTime(){
		return lLastTime;
	}
}
