/*
 * Keeps the trade push subscription alive and forwards push notices to the UI. init registers
 * handlers: login calls subTrade, while a heartbeat reconnect or a requery request clears the
 * subscribed flag and subscribes again. subTrade retries every few seconds on the scheduled
 * executor until it succeeds, except for error 3100, which stops the retries and asks the user
 * before exiting. onNotice turns each pushed Notice into an MxNotice and posts it on
 * TOPIC_SERVER_SUB.
 */
package cms.tmx.trade.models;

import cms.tmx.api.trade.ITradePushApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.notice.MxNotice;
import cms.tmx.entity.notice.NoticeFactory;
import cms.tmx.javafx.MxModel;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 订阅管理器
 *
 */
@Singleton
@Creatable
public class SubMng extends MxModel {
	@Inject
	private MEventService es;
	@Inject
	private ITradePushApi tradePush;
	@Inject
	private NoticeFactory nf;
	@Inject
	private ScheduledExecutorService exe;
	@Inject
	private MxAlert alert;

	/**
	 * Guards subTrade from subscribing twice; true only after a successful subscribe.
	 */
	private boolean subbed = false; // 是否已订阅
	/**
	 * Milliseconds, so a failed subscribe is retried after three seconds.
	 */
	private static final int SUB_RETRY_INTERVAL = 3000; // 订阅重试间隔

	@PostConstruct
	private void init() {
		// 事件订阅
		es.subscribe(MxTopic.STAGE_AFTER_LOGIN, event -> afterLogin(event)); // 登录之后
		es.subscribe(tradePush.getItemPushTopic(), event -> onNotice(event)); // 成交推送通知
		es.subscribe(MxTopic.SERVER_HB_RECONNECTED, event -> onReconnected()); // 服务器心跳已重新连接
		es.subscribe(MxTopic.REQUERY_DATA, event -> onReconnected()); // 请求重新获取数据
	}

	private void afterLogin(MEvent event) {
		subTrade();
	}

	private void onReconnected() {
		logger.info("[SubMng] server hb reconnected");
		// 重新订阅交易推送
		subbed = false;
		subTrade();
	}

	/**
	 * Synchronized because login, reconnect events and scheduled retries can call it on different
	 * threads.
	 */
	private synchronized void subTrade() {
		// 若已订阅则直接返回
		if (subbed)
			return;

		boolean retry = true; // 是否安排后续重试
		try {
			// 订阅交易推送
			tradePush.subscribe();
			logger.info("SubManager: trade sub OK");
			subbed = true;
		} catch (MException e) {
			// Code 3100 means retrying cannot help. The user is asked on the FX thread, and
			// confirming exits the application. No further retry is scheduled in this case.
			if (e.getCode() == 3100) {
				retry = false;
				logger.error("订阅返回3100，触发重新登录", e);
				Platform.runLater(() -> {
					if (alert.alert(Alert.AlertType.CONFIRMATION, "重新订阅交易推送失败，需要重新登录才能正常使用推送。")) {
						Platform.exit();
					}
				});
			}

			logger.error("[SubMng] sub trade push failed", e);
		} finally {
			// 若没有订阅成功，则安排后续重试操作
			if (!subbed && retry) {
				// Each retry calls subTrade again, so the chain goes on until a success or a 3100
				// error.
				exe.schedule(() -> subTrade(), SUB_RETRY_INTERVAL, TimeUnit.MILLISECONDS);
			}
		}
	}

	// 处理消息通知事件(特别是交易消息通知)
	private void onNotice(MEvent event) {
		PMisc.Notice pNotice = event.getObj(PMisc.Notice.class);
		MxNotice notice = nf.createNotice(pNotice);
		MEvent ePush = new MEvent();
		// With no MxNotice created, the event is still posted, only without id and object.
		if (notice != null) {
			ePush.setId(event.getId());
			ePush.setObj(notice);
		}
		// The event code is sent as a decimal string under PUSH_TYPE so listeners can tell notices
		// apart.
		ePush.putStr(MxDict.PUSH_TYPE, String.valueOf(pNotice.getEventCode()));
		// 向UI显示部分发布通知
		es.postEvent(MxTopic.TOPIC_SERVER_SUB, ePush);
	}

}
