/*
 * Handles navigation requests from the home page. Each goTo variant resolves an identifier to a
 * part-configuration event through the rights service and posts it as a UI navigation event. When
 * no configuration comes back, it shows an error alert instead. goToQuote and goToCenter first
 * mark the shared WebQuote object changed and then navigate the same way.
 */
package cms.tmx.metrics.models;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;
import cms.tmx.rights.IRightService;

import com.google.gson.Gson;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class HomepageMng {
	private static final String QUOTE_RISE = "quote.rise";
	private static final String QUOTE_FALL = "quote.fall";
	private static final String QUOTE_ONE = "quote.one";
	
	private Gson gson = new Gson(); 
	
	@Inject private IRightService funcMng;
	@Inject private MxAlert alert;
	@Inject private MEventService es;
	@Inject private MConfService cs;
	@Inject private WebQuote webQuote;
	
	private static final Logger logger = LogManager.getLogger(HomepageMng.class);

	public void goTo(String identify) {
		MEvent event = this.funcMng.getPartConf(identify);
		// A null from getPartConf means the identifier has no configured part. The alert is queued
		// with runLater so it runs on the JavaFX thread whichever thread calls goTo.
		if (event == null) {
			Platform.runLater(() -> {
				this.alert.alert(Alert.AlertType.ERROR, "尚未开放该功能!");
			});
		} else {
			this.es.postEvent(MxTopic.UI_NAVIGATE, event);
		}
	}

	public void goToNews(String identify, String id) {
		this.goTo(identify);
	}
	/**
	 * 通知报价页面变化并跳转
	 * @param identify
	 * @param info
	 */
	public void goToQuote(String identify, String info) {	
		// changed() runs before goTo, so the quote object is flagged even when navigation ends in
		// the error alert.
		this.webQuote.changed();
		this.goTo(identify);
	}
	/**
	 * 通知报价页面变化并跳转
	 * @param identify
	 */
	public void goToCenter(String identify) {
		this.webQuote.changed();
		this.goTo(identify);
	}
}
