/*
 * Turns connection, login, order, instruction, risk, strategy and algorithm events from the event
 * service into MessagePrompt objects with a type label, content text and audio cue, and hands each
 * one to the notice-tips settings manager. `init` subscribes every handler and then fills the
 * method-code filter used for request responses. HTTP push topics carry Gson JSON that is turned
 * into DTOs. Server-subscribed notices must pass the `careReport` user and push-type check before
 * they are sorted. Nearly every path ends in the synchronized `logger(MessagePrompt)`, which runs
 * `CheckExceptionTip` and then `recordShow`. The public helpers let other code post instruction
 * and order prompts the same way.
 */
package cms.tmx.trade.message;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.notification.MessagePromptApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.datatype.proto.workflow.PWorkflow;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.notice.AlgorithmStatusNoticeReport;
import cms.tmx.entity.notice.CancelRejectReport;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.notice.InstructionReport;
import cms.tmx.entity.notice.MxNotice;
import cms.tmx.entity.notice.ResourceReport;
import cms.tmx.entity.notice.RiskMonitorReport;
import cms.tmx.entity.notice.StrategyNoticeReport;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.instruction.AdjustPosAdvice;
import cms.tmx.entity.trade.instruction.BasketOrderAdvice;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.http.api.strategy.dto.AlgoStatus;
import cms.tmx.http.api.strategy.dto.ContextSettings;
import cms.tmx.http.api.strategy.dto.EventType;
import cms.tmx.http.api.strategy.dto.ExecType;
import cms.tmx.http.api.strategy.dto.HedgeStatus;
import cms.tmx.http.api.strategy.dto.HedgeTaskInfo;
import cms.tmx.http.api.strategy.dto.OrderCancelReject;
import cms.tmx.http.api.strategy.dto.RiskEvent;
import cms.tmx.http.api.strategy.dto.StrategyEvent;
import cms.tmx.http.api.strategy.dto.TransPosReport;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.http.workflow.dto.HttpInsPushMessage;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.utils.MessagePromptFactory;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class MessagePromptMng
{
	// 过滤器
	private Map<String, String> filter = new HashMap<String, String>();
	
	/**
	 * Content strings for the login and exit prompts; they are shown under the "用户登录 " type.
	 */
	private static final String LOGIN = "登录成功！";
	private static final String EXIT = "退出系统！";
	/**
	 * Public so other code can reuse them; `ipLogin` and `macLogin` pick the PB variant (advise a
	 * password change) when passed true and the PRO variant (advise contacting the advisor) when
	 * passed false.
	 */
	public static final String FIRST_LOGIN = "这是您首次登录交易大师，欢迎使用！";
	public static final String PB_IP = "本次登录IP与上次登录IP不符，如果不是您本人行为，请及时修改密码！";
	public static final String PRO_IP = "本次登录IP与上次登录IP不符，如果不是您本人行为，请及时联系我司投顾更改！";
	public static final String PB_MAC = "本次登录设备与上次登录设备不同，如果不是您本人行为，请及时修改密码！";
	public static final String PRO_MAC = "本次登录设备与上次登录设备不同，如果不是您本人行为，请及时联系我司投顾更改！";
	
	@Inject private MEventService es;
	@Inject private MessagePromptApi api;
	@Inject private MObjFactory of;
	@Inject private SoundControl sound;
	/**
	 * Core session event; `careReport` reads `USER_ID` from it to keep only notices for the
	 * logged-in user.
	 */
	@Inject @Named(MxDict.CORE_EVENT) private MEvent eCore;
	
	/**
	 * Final sink for every finished prompt: `recordShow` for displayed prompts and `recordData`
	 * for data-only ones.
	 */
	@Inject private NoticeTipsSettingsMng ntsMng;
	/**
	 * Called by `httpExecutionReport` after the prompt is logged, with both the report and the
	 * prompt.
	 */
	@Inject private XBondAlertMng xbondMng;
	@Inject private MessagePromptFactory mpf;
	@Inject protected IBaseApi baseApi;
	
	/**
	 * Shared Gson instance used by every HTTP push handler to turn JSON payloads into DTOs.
	 */
	private Gson gson = GsonFactory.getInstance();
	
	private static final Logger logger = LogManager.getLogger(MessagePromptMng.class);
	
	/**
	 * Configuration source; `report` reads the "instruction.push.prompt" flag from it, defaulting
	 * to true.
	 */
	@Inject private MConfService cs;
	
	@PostConstruct
	public void init()
	{
		// Each connection topic maps to one reconnect or disconnect message, all shown under the
		// "系统异常 " type.
		es.subscribe(MxTopic.SERVER_HB_RECONNECTED, e -> connected(true));
		es.subscribe(MxTopic.SERVER_HB_DISCONNECTED, e -> connected(false));
		es.subscribe(MxTopic.MARKET_HB_RECONNECTED  , e -> connectedMarket(true)); 
		es.subscribe(MxTopic.MARKET_HB_DISCONNECTED  , e -> connectedMarket(false)); 
		es.subscribe(MxTopic.FUTURE_MARKET_HB_RECONNECTED  , e -> connectedFutureMarket(true)); 
		es.subscribe(MxTopic.FUTURE_MARKET_HB_DISCONNECTED  , e -> connectedFutureMarket(false)); 
		es.subscribe(MxTopic.SERVER_WEB_RECONNECTED, 	  e -> connectedWeb(true));
		es.subscribe(MxTopic.SERVER_WEB_DISCONNECTED,	  e -> connectedWeb(false));
		es.subscribe(MxTopic.STRATEGY_HB_RECONNECTED,	  e -> connectedStrategy(true));
		es.subscribe(MxTopic.STRATEGY_HB_DISCONNECTED,	  e -> connectedStrategy(false));
		
		es.subscribe(MxTopic.STAGE_AFTER_LOGIN,    e -> logger("", "用户登录 ", LOGIN)); 
		es.subscribe(MxTopic.MESSAGE_FIRST_LOGIN,  e -> logger("", "用户登录 ", FIRST_LOGIN));
		// Unlike the two fixed login messages above, this one takes its content from the event
		// description.
		es.subscribe(MxTopic.MESSAGE_INFO_LOGIN,   e -> logger("用户登录 ", e.getDesc()));
		es.subscribe(MxTopic.IP_PB_LOGIN,   	e -> ipLogin(true));
		es.subscribe(MxTopic.IP_PRO_LOGIN,   	e -> ipLogin(false));
		es.subscribe(MxTopic.MAC_PB_LOGIN,   	e -> macLogin(true));
		es.subscribe(MxTopic.MAC_PRO_LOGIN,   	e -> macLogin(false));
		es.subscribe(MxTopic.ON_EXIT,       	e -> logger("", "用户登录 ", EXIT));
		
		// File-order log lines use "文件单" as the account column and the order-placed type.
		es.subscribe(MxTopic.MESSAGE_LOG, e -> logger("文件单", "委托下达 ", e.getDesc()));
		// Request responses; only method codes present in `filter` produce a prompt (see
		// `onCall`).
		es.subscribe(MxTopic.MESSAGE_NOTIFICATION, e -> onCall(e));
		// Server-subscribed notices; `report` first runs `careReport` on them.
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, e -> report(e));
		es.subscribe(MxTopic.MISE_CANCEL, e -> algoMiseCancel(e));
		es.subscribe(MxTopic.BLOCK_TRADE, e -> blockTrade(e));
		
		es.subscribe(MxTopic.STRATEGY_STOPPED_ALGO, e -> strategyAlgoStopped(e));
		es.subscribe(MxTopic.STRATEGY_STOPPED_AUTO, e -> strategyAutoStopped(e));
		
		// http 回报推送
		es.subscribe("uap.push.ExecutionReport", e -> httpExecutionReport(e));
		// HTTP push payloads arrive as JSON elements in the event object; StrategyEvent and
		// HedgeTaskEvent share one handler, which tells them apart by the event's `PUSH_TYPE`.
		es.subscribe("uap.push.InsEvent", e -> httpInsReport(e));
		es.subscribe("uap.push.TransPosReport", e -> httpTransPosReport(e));
		es.subscribe("uap.push.RiskEvent", e -> riskReport(e));
		es.subscribe("uap.push.BondWarning", e -> httpBondWarningReport(e));
		es.subscribe("uap.push.StrategyEvent", e -> httpStrategyReport(e));
		es.subscribe("uap.push.HedgeTaskEvent", e -> httpStrategyReport(e));
		es.subscribe("uap.push.OrderCancelReject", e -> ordRejectReport(e));
		
		es.subscribe(MxTopic.MARKET_NO_MESSAGE, e -> marketNoMessage(e));
		
		// The filter is built from method codes supplied by the notification API, so the API must
		// be injected by this point; the `MessagePrompt` created here through the object factory
		// is not kept.
		initFilter();
		of.create(MessagePrompt.class);
	}
	
	/**
	 * Maps request method codes to the prompt type prefix. Several codes share a prefix, and a
	 * repeated code would overwrite the earlier entry. The null key is allowed by `HashMap`, so a
	 * response with no method code still passes `onCall` and gets the system-error prefix.
	 */
	private void initFilter()
	{
		filter.put(api.getNewOrderSingleMethodCode(), "委托下达 "); //下单
		filter.put(api.getNewOrderCrossMethodCode(), "委托下达 ");  //下单
		filter.put(api.getOrderCancelMethodCode(), "撤单");		//撤单
		filter.put(api.getOrderCancelReplaceMethodCode(), "撤单重下");	//撤单重下
		
		filter.put(api.getAlgoOrderEntrustMethodCode(), "委托下达 ");  //算法母单下单 
		filter.put(api.getAlgoOrderCancelMethodCode(), "撤单");   //算法母单撤单 
		filter.put(api.getAlgoOrderCancelReplaceMethodCode(), "撤单重下"); //算法母单撤单重下

		filter.put(api.getWorkFlowDoActionMethodCode(), "指令下达 ");   // 指令下达返回

		filter.put(api.getBlockOrderCancelMethodCode(), "撤单");		//撤单
		
		// 异常信息即其它
		filter.put(null, "系统异常 ");
	}
	
	/**
	 * 后台重连
	 */
	private void connected(boolean result)
	{
		// true comes from the reconnected topic and false from the disconnected topic; the same
		// pattern holds in the four methods below.
		logger("", "系统异常 ", result ? "后台重连成功！" : "后台连接断开，正在重连...");
	}
	
	/**
	 * 现货行情服务重连
	 */
	private void connectedMarket(boolean result)
	{
		logger("", "系统异常 ", result ? "现货行情服务重连成功！" : "现货行情服务连接断开，正在重连...");
	}
	/**
	 * 期货行情服务重连
	 */
	private void connectedFutureMarket(boolean result)
	{
		logger("", "系统异常 ", result ? "期货行情服务重连成功！" : "期货行情服务连接断开，正在重连...");
	}
	
	/**
	 * web 重连
	 */
	private void connectedWeb(boolean result)
	{
		logger("", "系统异常 ", result ? "web服务重连成功！" : "web服务连接断开，正在重连...");
	}
	/**
	 * strategy 重连
	 */
	private void connectedStrategy(boolean result)
	{
		logger("", "系统异常 ", result ? "策略服务重连成功！" : "策略服务连接断开，正在重连...");
	}
	
	/**
	 * true comes from the PB topic, false from the PRO topic.
	 */
	private void ipLogin(boolean result)
	{
		logger("", "系统异常 ", result ? PB_IP : PRO_IP);
	}
	
	private void macLogin(boolean result)
	{
		logger("", "系统异常 ", result ? PB_MAC : PRO_MAC);
	}
	
	/**
	 * Entry point for request responses; the saved request object travels inside the event.
	 */
	private void onCall(MEvent e)
	{
		String method = e.getStr(MxDict.METHOD_CODE);
		// The saved object is removed from the event before the filter check, so it is taken out
		// even when the event is then ignored.
		Object obj = e.remove("saved_object");
		
		if (!filter.containsKey(method)) return;
		parse(obj, e);
	}
	
	/**
	 * Builds a prompt from a filtered response. It pulls the `OpStatus` out of whichever response
	 * type arrived; any other object leaves it null.
	 */
	private void parse(Object saveObj, MEvent e)
	{
		String method = e.getStr(MxDict.METHOD_CODE);
		
		// Always found here, because `onCall` checked `containsKey` first.
		String prefix = filter.get(method);
		MessagePrompt mp = mpf.createMessagePrompt();
		mp.setType(prefix);
		
		PBase.OpStatus opStatus = null;
		Object obj = e.getObj();
		if(obj instanceof PBase.OpStatus)opStatus = PBase.OpStatus.class.cast(obj);
		else if(obj instanceof PAlgorithmTrade.AlgoBaseOrderEntrustResp)opStatus = PAlgorithmTrade.AlgoBaseOrderEntrustResp.class.cast(obj).getOpStatus();
		else if(obj instanceof PAlgorithmTrade.AlgoBaseOrderCancleResp)opStatus = PAlgorithmTrade.AlgoBaseOrderCancleResp.class.cast(obj).getOpStatus();
		else if(obj instanceof PAlgorithmTrade.AlgoBaseOrderCancelReplaceResp)opStatus = PAlgorithmTrade.AlgoBaseOrderCancelReplaceResp.class.cast(obj).getOpStatus();
		else if(obj instanceof PWorkflow.DoActionResp) opStatus = PWorkflow.DoActionResp.class.cast(obj).getStatus();
		
		// 成交回报仅处理撤销类型
		if(saveObj instanceof PPostTrade.TradeCaptureReport)
		{
			// Trade capture reports only produce a prompt when their type is cancel; any other
			// report type returns before anything is logged.
			PPostTrade.TradeCaptureReport tradeCaptureReport = PPostTrade.TradeCaptureReport.class.cast(saveObj);
			if(!tradeCaptureReport.getTradeReportType().equals(PField.TradeReportType.TRADE_REPORT_TYPE_CANCEL)) return;
		}
				
		mp.setOpStatus(opStatus);
		
		// `update` fills the prompt from the saved request and may return a second, warning
		// prompt, which is logged as well when not null.
		MessagePrompt mpWarn = mp.update(saveObj);
		
		// The filter prefix set earlier is in place while `update` runs and is replaced by the
		// order-placed type only afterwards.
		mp.setType("委托下达 ");
		mp.setAudio(SoundControl.Audio.DEAL);
		this.logger(mp);
		
		if (mpWarn  != null)
		{
			mp.setType("委托下达 ");
			mp.setAudio(SoundControl.Audio.DEAL);
			this.logger(mpWarn);
		}
	}
	
	/**
	 * Decides whether a server notice concerns this user and is worth a prompt. The notice's user
	 * id is cut at the first '|', e.g. "u1|x" becomes "u1", and must equal the core `USER_ID`.
	 * After that the checks run in order: algorithm status, push type 150 or 124, execution,
	 * cancel-reject, risk and strategy notices pass; push type 600 is dropped; otherwise only
	 * event scope 10 passes.
	 */
	private boolean careReport(MEvent e)
	{
		String pushType = e.getStr(MxDict.PUSH_TYPE);
		MxNotice report = e.getObj(MxNotice.class);
		// A missing notice is treated as not relevant rather than raising an error.
		if (report == null) return false;
		
		PMisc.Notice notice = report.getNotice();
		
		String userId = notice.getOpUser().getUserId();
		int index = userId.indexOf("|");
		if (index != -1) userId = userId.substring(0, index);
		
		String coreId = eCore.getStr(MxDict.USER_ID);
		if (!userId.equals(coreId)) return false;
		
		if (report instanceof AlgorithmStatusNoticeReport) return true;
		
		// 推送类型 150、124 直接接收
		if (pushType.equals("150") || pushType.equals("124")) 	return true;
		
		// 成交回报
		else if (report instanceof ExecutionReport) return true;		
		
		// 撤单拒绝
		else if (report instanceof CancelRejectReport) return true;
		
		// 风险
		else if (report instanceof RiskMonitorReport) return true;
		
		// 策略
		else if (report instanceof StrategyNoticeReport) return true;
				
		// 算法状态
		else if (report instanceof AlgorithmStatusNoticeReport) return true;
				
		else if (e.getInt(MxDict.PUSH_TYPE) == 600) return false;
	
		else if (report.getNotice().getEventScope() == 10) return true;
		
		return false;
	}
	
	/**
	 * Market no-data warning; the text comes from the event's "reason" entry and plays the error
	 * sound.
	 */
	private void marketNoMessage(MEvent e)
	{
		MessagePrompt mp = mpf.createMessagePrompt();
		mp.setType("系统异常 ");
		mp.setContent(e.getStr("reason"));
		mp.setAudio(SoundControl.Audio.ERROR);
	
		this.logger(mp);
	}
	
	/**
	 * Position-transfer push. The exec type value becomes the raw push-type code: 70 gives a deal
	 * prompt, 56 an error prompt, and anything else, including a missing exec type, a deal prompt.
	 */
	private void httpTransPosReport(MEvent e)
	{
		JsonObject jobj = (JsonObject) e.getObj();
		TransPosReport transPosReport = gson.fromJson(jobj.toString(), TransPosReport.class);
		
		// The "push_type" node converts the raw code into a display label, which is used as the
		// prompt type while `update` runs and then overwritten below.
		MxNode mx = MxNodeFactory.create("push_type");
		
		if(transPosReport.getExecType() != null)
		{
			mx.setRaw(transPosReport.getExecType().getValue());
		}
		
		MessagePrompt mp = mpf.createMessagePrompt();
		mp.setType(mx.getValue());
		mp.update(transPosReport);
		
		String pushType = mx.getRaw();
		// 委托成交
		if ("70".equals(pushType))
		{
			mp.setType("委托成交 ");
			mp.setAudio(SoundControl.Audio.DEAL);
			this.logger(mp);
			
		}
		// 异常
		else if ("56".equals(pushType))
		{
			mp.setType("委托异常 ");
			mp.setAudio(SoundControl.Audio.ERROR);
			this.logger(mp);
		}	
		else
		{
			mp.setType("委托成交 ");
			mp.setAudio(SoundControl.Audio.DEAL);
			this.logger(mp);
		}	
		
	}
	
	/**
	 * Order cancel-reject push; it is always shown as an order exception with the error sound.
	 * Here the prompt comes from the object factory instead of the prompt factory.
	 */
	private void ordRejectReport(MEvent e)
	{
		JsonObject obj = (JsonObject) e.getObj();
		OrderCancelReject rejRes = gson.fromJson(obj, OrderCancelReject.class);
		
		MessagePrompt mp = of.create(MessagePrompt.class);
		mp.update(rejRes);

		mp.setType("委托异常 ");
		mp.setAudio(SoundControl.Audio.ERROR);
		this.logger(mp);
	}
	
	/**
	 * Execution-report push. Pending-new and pending-cancel reports are dropped early. The raw
	 * exec type then picks the prompt: 70 deal, 56 exception, 48 order placed, 52 cancel with no
	 * sound, anything else deal.
	 */
	private void httpExecutionReport(MEvent e)
	{
		JsonObject obj = (JsonObject) e.getObj();
		cms.tmx.http.api.strategy.dto.ExecutionReport execReport = gson.fromJson(obj, cms.tmx.http.api.strategy.dto.ExecutionReport.class);
		
		MxNode mx = MxNodeFactory.create("push_type");
		
		if(execReport.getExecType() != null)
		{
			if(execReport.getExecType().equals(ExecType.EXEC_TYPE_PENDING_CANCEL)
			|| execReport.getExecType().equals(ExecType.EXEC_TYPE_PENDING_NEW)
					) return;
			mx.setRaw(execReport.getExecType().getValue());
		}
		
		MessagePrompt mp = mpf.createMessagePrompt();
		mp.setType(mx.getValue());
		mp.update(execReport);
		
		String pushType = mx.getRaw();
		// 委托成交
		if ("70".equals(pushType))
		{
			mp.setType("委托成交 ");
			mp.setAudio(SoundControl.Audio.DEAL);
			this.logger(mp);
			
		}
		// 异常
		else if ("56".equals(pushType))
		{
			mp.setType("委托异常 ");
			mp.setAudio(SoundControl.Audio.ERROR);
			this.logger(mp);
		}	
		// 报单状态 (委托下达)
		else if ("48".equals(pushType))
		{
			mp.setType("委托下达 ");
			mp.setAudio(SoundControl.Audio.DEAL);
			this.logger(mp);
		}	
		// 撤销状态 (委托下达)
		else if ("52".equals(pushType))
		{
			mp.setType("委托下达 ");
			mp.setAudio(SoundControl.Audio.NONE);
			this.logger(mp);
		}	
		else
		{
			mp.setType("委托成交 ");
			mp.setAudio(SoundControl.Audio.DEAL);
			this.logger(mp);
		}	
		
		// Runs after the prompt is logged, and only for reports that were not dropped as pending.
		xbondMng.alert(execReport, mp);
	}
	
	/**
	 * Instruction push. The raw JSON is logged first. Messages with no instruction or a zero
	 * timestamp are dropped.
	 */
	private void httpInsReport(MEvent e)
	{
		JsonObject insEvent = e.getObj(JsonObject.class);
		logger.info("instruction push :" + insEvent.toString());

		HttpInsPushMessage insPushMsg = gson.fromJson(insEvent.toString(), HttpInsPushMessage.class);
		if (insPushMsg == null || insPushMsg.getInstruction() == null || insPushMsg.getTimestamp() == 0)
		{
			return;
		}

		MessagePrompt mp = mpf.createMessagePrompt();
		mp.update(insPushMsg);
		// A prompt that `update` already marked as an instruction exception keeps that type and
		// gets no audio set; every other prompt becomes an instruction-status prompt with the
		// instruction sound. Both branches of the submitted/executing check set the same type.
		if (!"指令异常 ".equals(mp.getType()))
		{
			String status_S = BsDict.NEW_INSTRUCTION_STATUS_MAP.get("kStatusSubmitted");
			String status_E = BsDict.NEW_INSTRUCTION_STATUS_MAP.get("kStatusExecuting");
			
			if (mp.getCont().contains(status_S) || mp.getCont().contains(status_E))
			{
				mp.setType("指令状态 ");
			}
			else
			{
				mp.setType("指令状态 ");
			}
			mp.setAudio(SoundControl.Audio.INST);
		}
		this.logger(mp);
	}
		
	/**
	 * Risk-event push; only the risk result is passed to `update`, and the prompt is always typed
	 * as risk monitoring with the risk sound.
	 */
	private void riskReport(MEvent e)
	{
		JsonObject obj = (JsonObject) e.getObj();
		RiskEvent rek = gson.fromJson(obj, RiskEvent.class);
		
		MessagePrompt mp = mpf.createMessagePrompt();
		mp.setType("风险监控 ");
		mp.update(rek.getRiskResult());
			
		mp.setType("风险监控 ");
		mp.setAudio(SoundControl.Audio.RISK);
		this.logger(mp);
	}
	
	/**
	 * Bond warning push; only a JSON primitive is accepted, and its string value becomes the
	 * prompt content.
	 */
	private void httpBondWarningReport(MEvent e)
	{
		Object obj = e.getObj();
		if(!(obj instanceof JsonPrimitive))
		{
			return; 
		}
		String text = JsonPrimitive.class.cast(obj).getAsString();
		MessagePrompt mp = mpf.createMessagePrompt();
		
		mp.setContent(text);
		mp.setType("风险监控 ");
		mp.setAudio(SoundControl.Audio.RISK);
		this.logger(mp);
	}
	
	/**
	 * Strategy and hedge-task pushes. NOTICE events are ignored. Otherwise a prompt is logged only
	 * when the details carry text and report a stopped strategy or hedge task, shown as a strategy
	 * exception with the error sound.
	 */
	private void httpStrategyReport(MEvent e)
	{
		JsonElement obj = (JsonElement) e.getObj();
		StrategyEvent se = gson.fromJson(String.valueOf(obj), StrategyEvent.class);
		
		String pushType = e.getStr(MxDict.PUSH_TYPE);
		MessagePrompt mp = of.create(MessagePrompt.class);
		
		if (EventType.NOTICE.equals(se.getType())) return;
		
		if ("StrategyEvent".equals(pushType))
		{
			ContextSettings rek = gson.fromJson(se.getDetails(), ContextSettings.class);
			
			if (rek.getText() != null)
			{
				if(rek.getAlgoStatus().equals(AlgoStatus.ALGO_STATUS_STOPPED))
			{
				mp.update(rek);
				mp.setType("策略异常 ");
				mp.setAudio(SoundControl.Audio.ERROR);
				this.logger(mp);
			}
			}
		}
		else if ("HedgeTaskEvent".equals(pushType))
		{
			HedgeTaskInfo rek = gson.fromJson(se.getDetails(), HedgeTaskInfo.class);
			
			if (rek.getText() != null)
			{
				if(rek.getHedgeStatus().equals(HedgeStatus.HEDGE_STATUS_STOPPED))
			{
				mp.update(rek);
				mp.setType("策略异常 ");
				mp.setAudio(SoundControl.Audio.ERROR);
				this.logger(mp);
			}
			}
		}
	}
	
	/**
	 * Sorts server notices that pass `careReport`. The first matching check wins: risk notices,
	 * then raw push-type codes 70, 56, 48 and 52 taken from execution reports, then cancel-reject
	 * and strategy notices, then instruction, resource and algorithm notices, which are shown only
	 * when the config flag is on. Any exception is logged and swallowed.
	 */
	private void report(MEvent e)
	{
		if (!careReport(e)) return;
		
		try
		{
			
			MxNotice report = e.getObj(MxNotice.class);
			
			MxNode mx = MxNodeFactory.create("push_type");
			
			// 成交回报, 设置成交类型
			if (report instanceof ExecutionReport)
			{
				ExecutionReport execution = e.getObj(ExecutionReport.class);
				// Only execution reports set a raw code; for other notices it stays unset, so none
				// of the numeric branches below match for them.
				mx.setRaw(""+ execution.getType());
			}
			
			MessagePrompt mp = mpf.createMessagePrompt();
			mp.setType(mx.getValue());
			mp.update(e.getObj());
			
			String pushType = mx.getRaw();
			boolean push = cs.getValueAsBool("instruction.push.prompt", true);

			// 风险控制
			if (report instanceof RiskMonitorReport)
			{
				mp.setType("风险监控 ");
				mp.setAudio(SoundControl.Audio.RISK);
				this.logger(mp);
			}
			// 委托成交
			else if ("70".equals(pushType))
			{
				mp.setType("委托成交 ");
				mp.setAudio(SoundControl.Audio.DEAL);
				this.logger(mp);
				
			}
			// 异常
			else if ("56".equals(pushType))
			{
				mp.setType("委托异常 ");
				mp.setAudio(SoundControl.Audio.ERROR);
				this.logger(mp);
			}	
			// 报单状态 (委托下达)
			else if ("48".equals(pushType))
			{
				mp.setType("委托下达 ");
				mp.setAudio(SoundControl.Audio.DEAL);
				this.logger(mp);
			}	
			// 撤销状态 (委托下达)
			else if ("52".equals(pushType))
			{
				mp.setType("委托下达 ");
				mp.setAudio(SoundControl.Audio.DEAL);
				this.logger(mp);
			}	
			// 撤单拒绝
			else if (report instanceof CancelRejectReport)
			{
				mp.setType("委托下达 ");
				mp.setAudio(SoundControl.Audio.DEAL);
				this.logger(mp);
			}
			
			// 策略
			else if (report instanceof StrategyNoticeReport)
			{
				mp.setType("策略异常 ");
				mp.setAudio(SoundControl.Audio.ERROR);
				this.logger(mp);
			}
			else if (push && report instanceof InstructionReport)
			{
				// 类型已是指令异常时保持不变
				if (!"指令异常 ".equals(mp.getType()))
				{
					// An instruction whose content contains "审批中" becomes an approval prompt; any
					// other becomes a status prompt.
					if (mp.getCont().contains("审批中"))
					{
						mp.setType("指令审批 ");
					}
					else 
					{
						mp.setType("指令状态 ");
					}
					mp.setAudio(SoundControl.Audio.INST);
				}
				this.logger(mp);
			}
			// 指令下达
			else if (push && report instanceof ResourceReport)
			{
				mp.setType("指令下达 ");
				mp.setAudio(SoundControl.Audio.INST);
				this.logger(mp);
			}
			
			// 算法
			else if (push && report instanceof AlgorithmStatusNoticeReport)
			{
				// Algorithm status codes 1, 2 and 3 give a normal algorithm-status prompt, and 999
				// and 5 an algorithm-exception prompt; any other code logs nothing.
				if (mp.getAlgoStatus().getRaw().equals("1") || mp.getAlgoStatus().getRaw().equals("2")
				  || mp.getAlgoStatus().getRaw().equals("3"))
				{
					mp.setType("算法状态 ");
					mp.setAudio(SoundControl.Audio.DEAL);
					// The account is cleared when it equals the current operator's user id, so the
					// operator's own account is not shown.
					if (mp.getAccount().equals(baseApi.getOpUser().getUserId()))
					{
						mp.setAccount(""); // 账号为当前操作用户时不显示
					}
					this.logger(mp);
				}
				else if (mp.getAlgoStatus().getRaw().equals("999") || mp.getAlgoStatus().getRaw().equals("5"))
				{
					mp.setType("算法异常 ");
					mp.setAudio(SoundControl.Audio.ERROR);
					if (mp.getAccount().equals(baseApi.getOpUser().getUserId()))
					{
						mp.setAccount(""); // 账号为当前操作用户时不显示
					}
					this.logger(mp);
				}
				
			}	
				
		}
		catch(Exception fe){
			logger.error("push message prompt faild: ", fe);
		}
	} 
	
	/**
	 * Same as `logger(account, type, cont)` but ends in `recordData` instead of `recordShow`.
	 */
	public void loggerData(String account, String type, String cont)
	{
		MessagePrompt mp = mpf.createMessagePrompt();
		mp.setAccount(account);
		mp.setType(type);
		mp.setContent(cont);
		
		loggerData(mp);
	}
	
	public void logger(String account, String type, String cont)
	{
		MessagePrompt mp = mpf.createMessagePrompt();
		mp.setAccount(account);
		mp.setType(type);
		mp.setContent(cont);
		
		logger(mp);
	}
	
	/**
	 * Variant with no account; the prompt keeps whatever account the factory gave it.
	 */
	public void logger(String type, String cont)
	{
		MessagePrompt mp = mpf.createMessagePrompt();
		mp.setType(type);
		mp.setContent(cont);
		
		logger(mp);
	}
	
	/**
	 * Synchronized with `logger(MessagePrompt)`, so prompts from different event threads reach the
	 * settings manager one at a time.
	 */
	public synchronized void loggerData(MessagePrompt mp)
	{
		mp.CheckExceptionTip();
		ntsMng.recordData(mp);
	}
	
	/**
	 * Every display path ends here; `CheckExceptionTip` runs on the prompt before it is recorded
	 * for display.
	 */
	public synchronized void logger(MessagePrompt mp)
	{
		mp.CheckExceptionTip();
		ntsMng.recordShow(mp);
	}
	
	/**
	 * Called directly by instruction-placing code, not by an event; the same holds for
	 * `regularInst`, `algoInst` and `algoMise`, which all show an instruction prompt with the
	 * instruction sound.
	 */
	public void basketInst(BasketOrderAdvice basketOrderAdvice, String act, Object conf, String pubRefId)
	{
		
		MessagePrompt mp = mpf.createMessagePrompt();
		mp.updateBasketInst(basketOrderAdvice, act, conf, pubRefId);
		mp.setType("指令下达 ");
		mp.setAudio(SoundControl.Audio.INST);
		logger(mp);
	}
	
	public void regularInst(OrderAdvice orderAdvice, String act, Object conf, String pubRefId)
	{
		MessagePrompt mp = mpf.createMessagePrompt();
		mp.updateRegularInst(orderAdvice, act, conf, pubRefId);
		mp.setType("指令下达 ");
		mp.setAudio(SoundControl.Audio.INST);
		logger(mp);
	}
	
	public void algoInst(AlgoParam algoParam, String act, Object conf, String pubRefId)
	{
		MessagePrompt mp = mpf.createMessagePrompt();
		mp.updateAlgoInst(algoParam, act, conf, pubRefId);
		mp.setType("指令下达 ");
		mp.setAudio(SoundControl.Audio.INST);
		logger(mp);
	}
	
	public void algoMise(AdjustPosAdvice adviceAdj, String act, Object conf)
	{
		MessagePrompt mp = mpf.createMessagePrompt();
		mp.updateMise(adviceAdj, act, conf);
		mp.setType("指令下达 ");
		mp.setAudio(SoundControl.Audio.INST);
		logger(mp);
	}
	
	/**
	 * Order-level counterpart of `algoMise`; it is shown as order placed with the deal sound.
	 */
	public void algoMiseOrder(MEvent e, Object conf)
	{
		MessagePrompt mp = mpf.createMessagePrompt();
		mp.updateMiseOrder(e, conf);
		mp.setType("委托下达 ");
		mp.setAudio(SoundControl.Audio.DEAL);
		logger(mp);
	}
	
	/**
	 * Subscribed to `MISE_CANCEL` in `init`; `update` reads the cancel details from the event
	 * itself.
	 */
	public void algoMiseCancel(MEvent e)
	{
		MessagePrompt mp = mpf.createMessagePrompt();
		mp.updateMiseCancel(e);
		mp.setType("委托下达 ");
		mp.setAudio(SoundControl.Audio.DEAL);
		logger(mp);
	}
	
	/**
	 * Subscribed to `BLOCK_TRADE`; built from the event like `algoMiseCancel`.
	 */
	public void blockTrade(MEvent e)
	{
		MessagePrompt mp = mpf.createMessagePrompt();
		mp.updateBlockTrade(e);
		mp.setType("委托下达 ");
		mp.setAudio(SoundControl.Audio.DEAL);
		logger(mp);
	}
	
	/**
	 * Strategy-stop events only play a sound through `SoundControl` and do not create a prompt.
	 */
	public void strategyAlgoStopped(MEvent e)
	{
		sound.notifyAlgoStopped(SoundControl.Audio.STRATEGY_ALGO);
	}
	
	public void strategyAutoStopped(MEvent e)
	{
		sound.notifyAlgoStopped(SoundControl.Audio.STRATEGY_AUTO);
	}
}
