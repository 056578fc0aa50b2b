/*
 * Manages one client connection over a Netty channel and turns request and reply packets into
 * blocking calls. init starts the connect on a pool thread and waits on condClient until
 * OnConnected reports success, a failure is recorded or the timeout passes; otherwise it throws an
 * exception that carries the failed address. synCall, login and subscribe register a UAPSynNode in
 * mapSynCall under the request id and block inside it. OnResponse gets each decoded packet,
 * removes the node by id and hands it the reply, while push packets go to the registered callback.
 * OnConnected updates the state, notifies a subscriber and, after a lost connection, calls reInit
 * again and again, sleeping five seconds between tries, until the state is CONNECTED.
 */
package cms.tmx.uap.internal;

import cms.tmx.core.MException;
import cms.tmx.uap.api.IUapCallback;
import cms.tmx.uap.api.UapClientInfo;
import cms.tmx.uap.api.UapEvent;
import cms.tmx.uap.protocol.KeyVal;
import cms.tmx.uap.protocol.KeyValList;
import cms.tmx.uap.protocol.Pack;
import cms.tmx.uap.protocol.UapBody;
import cms.tmx.uap.protocol.UapCmd;
import cms.tmx.uap.protocol.UapHeader;
import cms.tmx.uap.protocol.UapPack;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ResourceLeakDetector;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UapClient {

	/**
	 * Connection lifecycle: OnConnected moves CONNECTING to CONNECTED and CONNECTED to
	 * DISCONNECTED, and close sets CLOSING, after which OnConnected returns early.
	 */
	private enum STATE {
		STARTING, CONNECTING, CONNECTED, DISCONNECTED, FAILED,  CLOSING 
	}
	private static final Logger logger=LogManager.getLogger(UapClient.class);
	private NettyClient clientNetty;
	private ClientChannelInitializer initializer;
    private ChannelHandlerContext ctxt;
	/**
	 * init holds this lock while it waits on condClient; the connecting task and OnConnected take
	 * it to change state and signal.
	 */
	private Lock lockClient = new ReentrantLock();
	private Condition condClient = lockClient.newCondition();
    public UapClientInfo info;
	/**
	 * Failure text written by the connecting task and used as the message of the exception thrown
	 * by initClientAgain.
	 */
	private String message = "";
	private STATE state = STATE.STARTING;
	private IUapCallback cbOnConnected;

	/**
	 * Logs every transition; it synchronizes on the instance, which is a different lock from
	 * lockClient.
	 */
	private synchronized void setState(STATE state) {
		logger.info("[UapClient] state change from " + this.state+ " to " + state);
		this.state = state;
	}
    
    // pending synchronous calls, keyed by request id
    private ConcurrentHashMap<String, UAPSynNode> mapSynCall = new ConcurrentHashMap<String, UAPSynNode>();  
    /**
     * Runs the connecting task from init and the reconnect loop from OnConnected; close shuts it
     * down.
     */
    private ExecutorService exe=Executors.newCachedThreadPool();
	/**
	 * Receives push packets after eventAdapt converts them; when null, pushes are only logged.
	 */
	private IUapCallback callBack=null;

	public UapClient(UapClientInfo info) {
		this.info = info;
	}

    public void init() throws MException {
    	lockClient.lock();
    	// Already connected or connecting: returns at once, so a second caller does not wait for
    	// the first attempt's result.
    	if(state==STATE.CONNECTED || state == STATE.CONNECTING) {
    		lockClient.unlock();
    		return;
    	}
    	
    	try {
    		setState(STATE.CONNECTING);
    		// The task blocks on lockClient until the calling thread releases it inside
    		// condClient.await, so a failure signal cannot be sent before the caller starts
    		// waiting.
    		exe.execute(()-> {
    			try {
    				lockClient.lock();
    				ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED);
    				initializer = new ClientChannelInitializer(this);
    				clientNetty = new NettyClient(info.getValue("ip"), info.getPort(), initializer);
    				ChannelFuture future = clientNetty.start(4);
    				// The timeout in info is in seconds; for example, a value of 10 waits up to
    				// 10000 ms for the connect to finish.
    				future.await(info.getTimeOut()*1000, TimeUnit.MILLISECONDS);
    				// Only failure is handled here; success is reported separately through
    				// OnConnected, which sets CONNECTED and signals.
    				if(!future.isSuccess()) {
    					setState(STATE.FAILED);
    					message="未连接统一接入平台: " + ((future.cause() == null) ? "" : future.cause().getMessage());
    				}
    			}catch (Exception e1 ) {
    				setState(STATE.FAILED);
    				message="未连接统一接入平台: " + e1;
    				logger.error("netty client start exception: " + message);
    				return;
    			}finally {
    				// Signals the waiting init only on failure; on success the signal comes from
    				// OnConnected.
    				if(state==STATE.FAILED) {
    					condClient.signalAll();
    				}
    				lockClient.unlock();
    			}
    			
    		});
    		try {
    			// wait until connected, failed or timed out
    			condClient.await(info.getTimeOut(), TimeUnit.SECONDS);
    		} catch (InterruptedException e) {
    			logger.error("client init failted" + Thread.currentThread(), e);
    		}
    		// Any state other than CONNECTED after the wait ends in an exception; an attempt still
    		// in CONNECTING (a timeout) has its Netty client closed first, while FAILED skips the
    		// close.
    		if (state != STATE.CONNECTED ) {
    			if (state == STATE.CONNECTING && clientNetty !=null) {
    				clientNetty.close();
    			}
    			initClientAgain();
    		}
    	}finally {
    		lockClient.unlock();
    	}
    }

	/**
	 * Always throws: the MException carries ERROR_GENERAL, the recorded failure message and, in
	 * its event, the failed ip and port.
	 */
	private void initClientAgain() throws MException {
		MException mException = new MException(ERROR_GENERAL,message);
		mException.getEvent().put("failed_ip",info.getValue("ip"));
		mException.getEvent().put("failed_port", info.getPort());
		throw mException;
	}
	
	/**
	 * Sets CLOSING first so any later OnConnected call returns early, then closes the channel
	 * context and the Netty client, stops the pool and drops pending synchronous calls; it always
	 * returns 0.
	 */
	public int close() {
		setState(STATE.CLOSING);
		if (ctxt != null) {
			ctxt.close();
		}
		if (clientNetty != null) {
			clientNetty.close();
		}
		exe.shutdownNow();
		mapSynCall.clear();
 		return 0;
    }
    
	public boolean isConnected(){
		if(state == STATE.CONNECTED) return true;
		else  return false;
	}
	
	public void OnConnected(boolean bConnected, String ip, int port) {
		// try re-connect here
		logger.info(String.format("Server [%d] connection change [%b] ip [%s]", info.getServerType(),  bConnected, ip));

		if(state==STATE.CLOSING) return;
		// The subscriber hears about every change except while closing, and hears before the state
		// is updated.
		pushConnectionEvent(bConnected, ip, port);
		
		lockClient.lock();
		try {
		// Only two combinations are real transitions; every other one, including a connect
		// reported outside CONNECTING, sets DISCONNECTED.
		if(bConnected && state == STATE.CONNECTING) {
			setState(STATE.CONNECTED);
		}else if(!bConnected && state == STATE.CONNECTED){
			setState(STATE.DISCONNECTED);
			// Reconnect loop on a pool thread: reInit, then a 5000 ms sleep, repeated until the
			// state is CONNECTED; each reInit blocks in init for up to the timeout.
			exe.execute( () -> {
				while(state != STATE.CONNECTED) {
					reInit();
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
		}else{
			setState(STATE.DISCONNECTED);
		}
		// Wakes init waiting in condClient.await, whatever the outcome.
		condClient.signalAll();
		}finally {
			lockClient.unlock();
		}
	}
	
	/**
	 * Set while reInit runs, so a call made during that time returns at once.
	 */
	private boolean reconnecting = false;
	private static final int RECONNECT_INTERVAL = 5000; // 5秒重试间隔
	
	// ===== 错误码定义 =====
	/** 通用错误码 */
	public static final int ERROR_GENERAL = 999999;

	/** 请求超时错误码 */
	public static final int ERROR_TIME_OUT = 999997;

	/** 认证错误码 */
	public static final int ERROR_AUTH = 999996;

	/** 输入为空错误码 */
	public static final int ERROR_INPUT = 999995;

	/** 未连接 */
	public static final int ERROR_NOT_CONNECTED = 999994;

	/** session失效 */
	public static final int ERROR_UAP_DISCONNECTED = 999993;

	// ===== 错误描述定义 =====
	/** 请求超时描述 */
	public static final String ERROR_DESC_TIME_OUT = "应答超时，请检查网络及刷新信息";

	/** 后台服务未启动描述 */
	public static final String ERROR_DESC_SERVER = "后台服务未启动";

	/** 输入为空描述 */
	public static final String ERROR_DESC_INPUT = "输入为空";

	/** session失效描述 */
	public static final String ERROR_DESC_SESSION_EXPIRE = "统一接入平台SESSION失效";

	/** 未连接平台描述 */
	public static final String ERROR_DESC_NOT_CONNECTED = "未连接统一接入平台";
	
	
	/**
	 * Closes the old Netty client and runs init again; the MException from a failed attempt is
	 * logged and not rethrown, so the reconnect loop keeps going.
	 */
	private void reInit() {
        if (reconnecting) {
            return;
        }
        reconnecting = true;

        try {
	    	if(clientNetty !=null) {
				clientNetty.close();
			}
            init();
        } catch (MException e) {
            logger.error("UapClient reconnection failed: " + e.getMessage());
        } finally {
            reconnecting = false;
        }
    }

	// Receives the response from other server
	public void OnResponse(UapPack pack)
	{
 		if(pack == null || pack.getHeader()==null) {
			logger.error("Received null response");
			return;
		}
		
		UapHeader head = pack.getHeader(); 
		int cmd = head.getCMD();
		String id=head.getRequestID();
		int code = head.getRetCode();
		String log = String.format("Response [%d %s][%d: %s] received [%d] bytes, code [%d], message: %s", head.getServerType(), head.getRequestNo(), cmd, id,
                head.getBodyLen(), code ,head.getErrorMsg());
		// 20 is the push command; it is not logged here
		if (!head.isSuccess()) {
			// Failed replies are logged at error level and successful ones only at debug level.
			if(cmd != UapCmd.PUSH)
				logger.error(log);
		}else {
			if(cmd != UapCmd.PUSH) {

				if(logger.isDebugEnabled()) {
					logger.debug(log);
				}
			}
		}

		// synCall should be parsed on return
		switch (head.getCMD()) {
		// A heartbeat is answered by changing the command of the same packet to HEARTBEAT_REPLY
		// and writing it back.
		case  UapCmd.HEARTBEAT:
			if (head.isSuccess()) {
				head.setCMD(UapCmd.HEARTBEAT_REPLY);
				ctxt.writeAndFlush(pack);
			}
			break;
		// A successful login stores the session id and user number in info, so later synCall
		// requests carry them; there is no break, so the login reply also reaches its waiting
		// caller below.
		case  UapCmd.LOGIN:
			if(head.isSuccess()) {
				info.setSessionID(head.getSessionId());
				info.setUserID(head.getUserNo());
			}
		case UapCmd.REQUEST:
		case UapCmd.SUBSCRIBE:
		case 19:
	    	//同步，根据UUID来应答
	    	UAPSynNode node = mapSynCall.remove(pack.getRequestID());
	    	// No node means the id is unknown or the caller has already timed out and removed it;
	    	// the reply is dropped.
	    	if (node == null) {
	    		logger.error("Can't find syn node "+id);
	    		return;
	    	}
	    	node.onResponse(pack);
			break;
		case UapCmd.PUSH: 
			push(pack);
			break;
		default:
			logger.error("Received unknown response type "+head.getCMD() + " " + head.getRequestID());
			break;
		}
	}

	/**
	 * @param ctxt
	 */
	void SetContext(ChannelHandlerContext ctxt)
    {
    		// Stores the channel context used by synCall, heartBeat and the heartbeat reply; the
    		// private synCall returns null until it is set.
    		this.ctxt = ctxt;
    }

	/**
	 * @param e
	 * @return
	 */
    public UapEvent synCall(UapEvent e)
    {
    	if (!isConnected()) {
    		// These are the codes ERROR_NOT_CONNECTED and ERROR_INPUT.
    		return new UapEvent(ERROR_NOT_CONNECTED, "未连接统一接入平台");
    	}
    	
    	int iType = e.getServerType();
    	// Falls back to the server type and function configured in info when the event leaves them
    	// as 0 or empty; for example, type 0 in the event and 5 in info sends to type 5.
    	if (iType == 0) iType = info.getServerType();
    	String strFunction = e.getFunction();
    	if (strFunction == null || strFunction.isEmpty())
    			strFunction =info.getFunction();
    	// If either is still missing after the fallback, ERROR_INPUT is returned and nothing is
    	// sent.
    	if (iType == 0 || strFunction == null || strFunction.isEmpty()) {
    		logger.error("Server type or request number is empty");
    		return new UapEvent(ERROR_INPUT, "输入为空", null);
    	}
    	UapPack req = UapCmd.request(iType, strFunction, e.getStream(), e.getName());
    	return synCall(req);
    }

    private UapEvent synCall(UapPack req) {
    	// Returns null, not an error event, when the request, the context or the request id is
    	// missing.
    	if (req == null || ctxt==null || req.getRequestID().isEmpty()) {
    		logger.error("Request is null");
    		return null;
    	}
    	UapHeader head = req.getHeader();
    	String id = head.getRequestID();
    	int cmd = head.getCMD();
    	
    	// The session id and user number from an earlier login are stamped onto the header.
    	if (info.getSessionID() !=null)  head.setSessionId(info.getSessionID());
    	if (info.getUserID() !=null)  head.setUserNo(info.getUserID());
    	
    	// The node's timeout is in milliseconds, derived from the seconds in info.
    	UAPSynNode node = new UAPSynNode(ctxt, id, info.getTimeOut()*1000);
    	mapSynCall.put(id, node);
    	if(logger.isDebugEnabled()) {
    		logger.debug( String.format("Request  [%d][%d: %s] sent", 
    			head.getServerType(), cmd, id ));
    	}
    	//同步等待响应
    	UapPack res = node.send(req);
    	// A null reply counts as a timeout; eventAdapt then returns ERROR_TIME_OUT.
    	if (res == null) {
    		logger.error( String.format("Request  [%d][%d: %s] timed out", 
    		      			head.getServerType(), cmd, id ));
    	}
    	// Removes the entry on both paths; after a normal reply OnResponse has already removed it,
    	// so this matters for timeouts.
    	mapSynCall.remove(id);

    	return eventAdapt(res, head.getName());
    }
    
    /**
     * Copies the request id, the mapped return code and the body bytes into a new event; a null
     * packet or header becomes ERROR_TIME_OUT with its description.
     */
    private UapEvent eventAdapt(UapPack pack, String name) {
    	UapEvent event = new UapEvent();
    	if(pack !=null && pack.getHeader()!=null) {
    		UapHeader head = pack.getHeader();
    		event.uuid =  head.getRequestID();
    		// The request's name is put on the reply header so errCodeExchange can choose between
    		// the session-expired and not-connected codes.
    		head.setName(name);
    		errCodeExchange(head,event);
    		UapBody body = pack.getBody();
    		if(body!=null) {
    			event.setStream(body.getBytes());
    		}
    	}else {
    		event.setCode(ERROR_TIME_OUT);
    		event.setMessage(ERROR_DESC_TIME_OUT);
    	}
    	return event;
    }
    
    private void errCodeExchange(UapHeader head ,UapEvent event) {
    	int code = head.getRetCode();
		// Three server codes are replaced: with header name "default" they become
		// ERROR_UAP_DISCONNECTED, otherwise ERROR_NOT_CONNECTED, each with the original code
		// appended to the message; all other codes and messages pass through unchanged.
		if (code == 690020014 ||   //校验 uap_session_id 错误
			code == 690020015 ||   //uap_user_no 该uap到DB2没有对应用户编号 
			code == 690020016) {   //uap_user_no S_SESSION 表里没有该用户编号
			if ("default".equals(head.getName()) ) {
				event.setCode(ERROR_UAP_DISCONNECTED);
				event.setMessage(ERROR_DESC_SESSION_EXPIRE+"errorCode:"+code);
			}else {
				event.setCode( ERROR_NOT_CONNECTED);
				event.setMessage(ERROR_DESC_NOT_CONNECTED+"errorCode:"+code);
			}
		}else {
			event.setCode(code);
			event.setMessage(head.getErrorMsg());
		}
    }

	/**
	 * @param e
	 * @return
	 */
	public UapEvent login(UapEvent e)  {
		UapPack req = UapCmd.login(e.getServerType(), e.getStream());
		req.getHeader().setRequestNo(e.getFunction());
		req.getHeader().setUserNo(e.getUserID());
		
        // The user id is stored in info before sending, so it is kept even if the login fails.
        info.setUserID(e.getUserID());
        return synCall(req);
	}
    
	/**
	 * @param e
	 * @return
	 */
	public UapEvent subscribe(UapEvent e) {
		String function=e.getFunction();
		// The function is required; without it ERROR_INPUT is returned and nothing is sent.
		if (function == null ||function.isEmpty()) {
    		return new UapEvent(null, ERROR_INPUT, "输入为空");
    	}
    	UapPack req  = UapCmd.subscribe(e.getServerType(),e.getStream());
    	UapHeader head = req.getHeader();
    	head.setUserNo(info.getUserID());
		head.setRequestNo(e.getFunction());
    	// The client's id is sent as device_id in the header's key-value list.
    	KeyValList kvList=new KeyValList(new KeyVal("device_id",info.getID()));
    	head.setKeyValList(kvList);
    	UapEvent eRet = synCall(req);
    	
		return eRet;
	}

	
	/**
	 * @param pack
	 */
	public void push(UapPack pack) {
		UapHeader head = pack.getHeader();
		if (callBack != null) {
			// Converted with an empty name, so session codes in a push map to ERROR_NOT_CONNECTED.
			callBack.onResponse(eventAdapt(pack,""));
		} else {
			logger.error("callback is null: target " + head.getServerType() + " " + head.getRequestNo()
					+ " uuid " + head.getRequestID());
		}
	}

    public void heartBeat() {

		Pack req = UapCmd.heartbeat(0);
		// Written straight to the channel, so SetContext must have been called first.
		ctxt.writeAndFlush(req);
    }

	/**
	 * @return the info
	 */
	public UapClientInfo getInfo() {
		return info;
	}

	public void subOnConnected(IUapCallback cb) {
		cbOnConnected = cb;
	}

	private void pushConnectionEvent(boolean bConnected, String ip, int port) {
		
		if (cbOnConnected == null) {
			return;
		}

		UapEvent e = new UapEvent();
		e.SetName(info.getName());
		e.setServerType(info.getServerType());
		// The event code is 1 for connected and 0 for disconnected.
		e.setCode(bConnected ? 1 : 0);
		if (ip.isEmpty() == false)
			e.setIp(ip);
		e.setPort(port);

		cbOnConnected.onResponse(e);
	}

	public IUapCallback getCallBack() {
		return callBack;
	}

	/**
	 * @param callBack the callBack to set
	 */
	public void setCallBack(IUapCallback callBack) {
		this.callBack = callBack;
	}

}
