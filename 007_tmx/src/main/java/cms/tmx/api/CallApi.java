package cms.tmx.api;

import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.IErrorMsg;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.utils.StringUtils;

import javax.inject.Inject;

/**
 * Base for remote-call wrappers: fills routing fields on an MEvent, sends it, and turns a failed
 * reply or status into an MException.
 */
public class CallApi {
	@Inject private IErrorMsg msg;
	@Inject protected MEventService es;
	
 
	/**
	 * 调用远程方法 
	 * @param sd 远程服务定义
	 * @param method　方法名称
	 * @param event　消息
	 * @throws MException 远程接口调用抛出的异常
	 */
	protected void action(IServiceDefine sd,String method , MEvent event) throws MException{
		action(sd, method, event, MxTopic.UAP_CALL);
	}
	
	/**
	 *  发送一条消息　
	 * @param sd 远程服务定义
	 * @param method 方法名称
	 * @param event 消息
	 * @param topic 目标队列
	 * @throws MException 远程接口调用抛出的异常
	 */
	private void action(IServiceDefine sd,String method , MEvent event , String topic) throws MException{
		// The payload is copied into "saved_object" before sending, so a reply that replaces the
		// event object leaves the original reachable.
		Object obj = event.getObj();
		event.put("saved_object", obj);
		
		//服务代码(服务代码, 服务分为多种, 每种服务都有其唯一的代码)
		String svrCode = sd.getServerCode();
		
		//消息提供了
		//1. 方法代码. 它由服务代码级联而成, 所以, 每个方法都可以根据方法代码找到其予以服
		// 务的代码. 
		event.put(MxDict.METHOD_CODE, svrCode + method);
		
		//2. 服务类型
		event.put("server_type", sd.getServerType(method));
		 
		// Send must come before the notification post and the isOK check, since the check reads
		// the state that sending leaves on the event.
		es.sendEvent(topic, event);
		es.postEvent(MxTopic.MESSAGE_NOTIFICATION, event);
		if (! event.isOK()) {
			throw new MException(event);
		}
	}
	
 
	
	 /**
	 *  订阅远程方法
	 * @param sd  远程服务定义
	 * @param method  方法名称
	 * @param event  消息
	 * @throws MException 远程接口调用抛出的异常
	 */
	protected void subscribe(IServiceDefine sd,String method , MEvent event) throws MException{
		// These puts repeat what action writes again, so the final values come from action.
		String svrCode = sd.getServerCode();
		 event.put(MxDict.METHOD_CODE, svrCode + method);
		 event.put("server_type", sd.getServerType(method));
		action(sd, method, event, MxTopic.UAP_SUB);
	}
	
	
	/**
	 * 登入远程服务
	 * @param sd 远程方法定义
	 * @param method 方法名称
	 * @param event 消息
	 * @throws MException 远程接口调用抛出的异常
	 */
	protected void login(IServiceDefine sd,String method , MEvent event) throws MException{
		action(sd, method, event,MxTopic.UAP_LOGIN);
	}

	 

	/**
	 * 检查远程方法的返回值
	 * @param obj 远程方法返回对象
	 * @throws MException 远程接口调用抛出的异常
	 */
	protected void checkStatus(Object obj) throws MException{
			// Anything not an OpStatus, null included, counts as no server response and throws
			// 999996.
			if (obj instanceof PBase.OpStatus){
				PBase.OpStatus os = PBase.OpStatus.class.cast(obj);
				int status = os.getStatus();
				// Only statuses 1 and 11 pass; any other value throws with the reply data attached
				// to the exception event.
				if (status != 1 && status != 11){
					// The configured message text wins here; the server reason is only the
					// fallback, and the bare code is the last resort.
					String message = msg.getMsg(status);
					if (StringUtils.isEmpty(message)){
						message = os.getReason();
					}
					if (StringUtils.isEmpty(message)){
						message = "错误码：" + status;
					}
					MException exp = new MException(status , message);
					exp.getEvent().setObj(os.getData());
					throw exp;
				}
			}else{
				throw new MException(999996 , "no server response");
			}
		}
	/**
	 * 检查远程方法的返回值, 优先使用返回的原因作为错误信息
	 * @param obj 远程方法返回对象
	 * @throws MException 远程接口调用抛出的异常
	 */
	protected void checkStatusForReason(Object obj) throws MException{
			if (obj instanceof PBase.OpStatus){
				PBase.OpStatus os = PBase.OpStatus.class.cast(obj);
				int status = os.getStatus();
				if (status != 1 && status != 11){
					// Same checks as checkStatus, but the server reason is tried before the
					// configured message.
					String message = os.getReason();
					if (StringUtils.isEmpty(message)){
						message = msg.getMsg(status);
					}
					if (StringUtils.isEmpty(message)){
						message = "错误码：" + status;
					}
					MException exp = new MException(status , message);
					exp.getEvent().setObj(os.getData());
					throw exp;
				}
			}else{
				throw new MException(999996 , "no server response");
			}
		}
	/**
	 * 构建远程方法调用的分页参数
	 * @param page 分页对象
	 * @return   分页对象
	 */
		protected PBase.Page buildPage(IPageInTurn page){
			// Only page size and start row are copied into the request page.
			PBase.Page.Builder bd = PBase.Page.newBuilder();
			bd.setPageSize(page.getPageSize());
			bd.setStartRow(page.getStartRow());
			return bd.build();
		}
	}
