/*
 * Builds a bottom status bar from FXML inside the injected box and keeps it current from
 * event-service topics and scheduled tasks. Heartbeat topics switch the connection label's break
 * state, a login topic fills the user, post and party labels from the core event, and index-market
 * events are routed by code to price, rise and deal labels. A fixed-delay task alternates two
 * slide animations between hbox1 and hbox2 every 3 seconds, while width listeners drop or restore
 * sub-boxes as those bars resize. Clicking lbHide toggles one of two model menu elements, chosen
 * by the active perspective. Heartbeat, login, index and market-status handlers post their label
 * changes through Platform.runLater.
 */
package cms.tmx.app.parts;

import cms.tmx.app.models.IIndexInfo;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Duration;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class BottomPart extends MxPart {

	/**
	 * Keys read from eCore in setUser.
	 */
	private static final String USER_NAME = "user_name";
	private static final String POST_NAME = "post_name";
	private static final String PARTY_NAME = "party_name";
	/**
	 * Pseudo-class applied through FxUtils.makePC to lbConn while the connection is down and to
	 * lbTip while the market channel is not ready.
	 */
	public static final String CSS_BREAK = "break";
	public static final String CSS_HIDE = "hide";
	private static final String CONNECT_BREAK = "后台服务连接中断";
	private static final String CONNECTED = "后台服务已连接";
	private static final String CLOSE = "隐藏菜单导航";
	private static final String SHOW = "显示菜单导航";
	private static final String INIT_MENU = "cms.tmx.app.psc.left"; // 初始化菜单
	private static final String MAIN_MENU = "cms.tmx.app.psc.main.list"; // 主菜单
	private static final String INIT_PER = "cms.tmx.per.init"; // 初始化界面

	/**
	 * Formats the first argument with grouping and two decimals, e.g. 1234.5 gives "1,234.50"
	 * under a comma-grouping default locale.
	 */
	private static final String NUM_FORMATTER = "%1$,.2f";

	@FXML
	private Label lbTip;
	@FXML
	private Label lbConn;
	@FXML
	private Label lbUser;
	@FXML
	private Label lbPost;
	@FXML
	private Label lbParty;

	@FXML
	private Label lbPriceSH;
	@FXML
	private Label lbRiseSH;
	@FXML
	private Label lbDealSH;

	@FXML
	private Label lbPriceSZ;
	@FXML
	private Label lbRiseSZ;
	@FXML
	private Label lbDealSZ;

	@FXML
	private Label lbPrice300;
	@FXML
	private Label lbRise300;
	@FXML
	private Label lbDeal300;

	@FXML
	private Label lbPriceSM;
	@FXML
	private Label lbRiseSM;
	@FXML
	private Label lbDealSM;

	@FXML
	private Label lbPriceCyb;
	@FXML
	private Label lbRiseCyb;
	@FXML
	private Label lbDealCyb;

	@FXML
	private Label lbPriceFund;
	@FXML
	private Label lbRiseFund;
	@FXML
	private Label lbDealFund;
	@FXML
	private Label lbHide;

	@FXML
	private HBox hboxSH;
	@FXML
	private HBox hboxSZ;
	@FXML
	private HBox hbox300;
	@FXML
	private HBox hboxCyb;
	@FXML
	private HBox hboxFund;

	@FXML
	private HBox hbox1;
	@FXML
	private HBox hbox2;

	@FXML
	private Label lbTime;

	@Inject
	private HBox box;

	@Inject
	private MEventService es;

	@Inject
	private ScheduledExecutorService ses;

	@Inject
	private EModelService eService;

	@Inject
	private MApplication app;

	@Inject
	private MWindow window;

	/**
	 * Tooltip on lbConn whose text checkConn switches between CONNECTED and CONNECT_BREAK.
	 */
	private Tooltip tip = new Tooltip();
	/**
	 * Tooltip on lbHide, reading CLOSE while the current menu is visible and SHOW while it is
	 * hidden.
	 */
	private Tooltip tipShow = new Tooltip();

	private Tooltip tipParty = new Tooltip();
	private Tooltip tipPost = new Tooltip();

	private Tooltip tipUser = new Tooltip();

	/**
	 * Last connection state seen by checkConn; starts true to match the CONNECTED text set in
	 * initialize.
	 */
	private boolean flag = true;

	private static final Logger logger = Logger.getLogger(BottomPart.class);

	/**
	 * setCSSRise leaves exactly one of these two pseudo-classes set on an index box.
	 */
	static PseudoClass pcRise = PseudoClass.getPseudoClass("rise");
	static PseudoClass pcFall = PseudoClass.getPseudoClass("fall");

	/**
	 * Event topic whose arrival re-runs initElement.
	 */
	private final String SHRINK = "shrink";

	/**
	 * Tick counter for the slide task: even values run showHBox2, odd values run showHBox1.
	 */
	private int times = 0;
	private MUIElement initElement; // 初始化界面左侧菜单
	private MUIElement mainElement; // 主界面菜单

	private static final String MARKET_CLOSE = "极速交易通道正在准备中，暂时无法下达委托，请稍后！";
	private static final String MARKET_OPEN = "极速交易通道已经准备完成，可以下达委托";

	/**
	 * Drives all slide timings: outgoing bars move for 0.5 s, incoming bars wait 0.2 s and then
	 * move for 0.25 s.
	 */
	private final double animationTime = 0.5; // 秒

	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	/**
	 * Loads the FXML and adds its content to box with ALWAYS horizontal grow; an IOException is
	 * only logged, and subscriptions and timers are still set up.
	 */
	@PostConstruct
	public void init() {
		try {
			loadFXML();
			box.getChildren().add(content);
			HBox.setHgrow(content, Priority.ALWAYS);
		} catch (IOException e) {
			logger.error(e);
		}

		es.subscribe(MxTopic.SERVER_HB_OK, event -> checkConn(true));
		es.subscribe(MxTopic.SERVER_HB_FAIL, event -> checkConn(false));

		es.subscribe(MxTopic.STAGE_AFTER_LOGIN, event -> setUser());
		es.subscribe(MxTopic.INDEX_MARKET, event -> setIndex(event));
		es.subscribe(SHRINK, event -> initElement());
		// Requests index data only after the INDEX_MARKET handler is subscribed.
		es.postEvent(MxTopic.SUB_INDEX_MARKET, null);

		// First run after 3 s, then 3 s after each run ends; runLater keeps the animations and the
		// times update on the FX thread. Trace: times 0 runs showHBox2, 1 runs showHBox1, 2 runs
		// showHBox2.
		ses.scheduleWithFixedDelay(() -> Platform.runLater(() -> {
			try {
				if (times % 2 == 1) {
					showHBox1();
				} else {
					showHBox2();
				}
			} catch (InterruptedException e1) {
				logger.error(new StringBuilder("BottomPart InterruptedException").append(Thread.currentThread())
						.toString());
				// Restores the interrupt flag after logging.
				Thread.currentThread().interrupt();
			}
			times++;
		}), 3000, 3000, TimeUnit.MILLISECONDS);

		// Must precede any lbHide click, since the click handler dereferences the two elements
		// looked up here.
		initElement(); // 初始化导航栏设置
		menuNavigation();

		addWidthListener(); // 增加面板宽度监听
		hackTooltipStartTiming(); // 调整气泡延迟显示时间

		/** 极速交易提示 **/
		int type = eCore.getInt("client.type");
		// client.type 0 or 2 hides lbTip; 1 shows it in the not-ready state until a marketStatus
		// event arrives; any other value leaves lbTip as loaded.
		if (0 == type || 2 == type) {
			lbTip.setVisible(false);
		} else if (1 == type) {
			lbTip.setVisible(true);
			Tooltip tooltip = new Tooltip();
			lbTip.setTooltip(tooltip);
			tooltip.setText(MARKET_CLOSE);
			FxUtils.makePC(lbTip, CSS_BREAK, true);
			es.subscribe("marketStatus", event -> {
				// True switches lbTip to the ready text and clears break; false restores the
				// not-ready text and break.
				boolean bool = event.getBool("market_status");
				if (bool) {
					Platform.runLater(() -> {
						tooltip.setText(MARKET_OPEN);
						FxUtils.makePC(lbTip, CSS_BREAK, false);
					});
				} else {
					Platform.runLater(() -> {
						tooltip.setText(MARKET_CLOSE);
						FxUtils.makePC(lbTip, CSS_BREAK, true);
					});
				}
			});
		}
	}

	/**
	 * Reaches the tooltip behaviour object through its private BEHAVIOR field read from a
	 * throwaway Tooltip, then rewrites its activation timer to 100 ms and its hide timer to 20000
	 * ms. Any reflection failure is printed and tooltip timing stays as it was.
	 */
	private static void hackTooltipStartTiming() {
		try {
			Tooltip tooltip = new Tooltip();
			Field fieldBehavior = tooltip.getClass().getDeclaredField("BEHAVIOR");
			fieldBehavior.setAccessible(true);
			Object objBehavior = fieldBehavior.get(tooltip);

			Field fieldTimer = objBehavior.getClass().getDeclaredField("activationTimer");
			fieldTimer.setAccessible(true);
			Timeline objTimer = (Timeline) fieldTimer.get(objBehavior);

			Field fieldHideTimer = objBehavior.getClass().getDeclaredField("hideTimer");
			fieldHideTimer.setAccessible(true);
			Timeline hideTimer = (Timeline) fieldHideTimer.get(objBehavior);

			// Clearing and adding one frame makes that frame's time the timer's whole duration.
			objTimer.getKeyFrames().clear();
			objTimer.getKeyFrames().add(new KeyFrame(new Duration(100)));

			hideTimer.getKeyFrames().clear();
			hideTimer.getKeyFrames().add(new KeyFrame(new Duration(20000)));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化菜单
	 */
	private void initElement() {
		// Runs at start and on each SHRINK event: resets the lbHide tooltip to CLOSE and looks up
		// both menu elements in the application model by id.
		tipShow.setText(CLOSE);
		lbHide.setTooltip(tipShow);
		initElement = eService.find(INIT_MENU, app);
		mainElement = eService.find(MAIN_MENU, app);
	}

	/**
	 * 折叠菜单
	 */
	private void menuNavigation() {
		// Toggles the left menu when the active perspective id contains INIT_PER, otherwise the
		// main menu. Example: visible menu is clicked, becomes hidden, CSS_HIDE turns on, tooltip
		// reads SHOW.
		lbHide.setOnMouseClicked(event -> {
			MPerspective mPerspective = eService.getActivePerspective(window);
			if (mPerspective.getElementId().contains(INIT_PER)) {
				initElement.setVisible(!initElement.isVisible());
				FxUtils.makePC(lbHide, CSS_HIDE, !initElement.isVisible());
				tipShow.setText(initElement.isVisible() ? CLOSE : SHOW);
			} else {
				mainElement.setVisible(!mainElement.isVisible());
				FxUtils.makePC(lbHide, CSS_HIDE, !mainElement.isVisible());
				tipShow.setText(mainElement.isVisible() ? CLOSE : SHOW);
			}
		});
	}

	/**
	 * 展示数据信息栏一
	 */
	private void showHBox1() throws InterruptedException {
		// Slides hbox2 out from -10 down to its own height over 0.5 s, then after 0.2 s slides
		// hbox1 in from a third of its height above to 10 over 0.25 s. With height 30: hbox2 goes
		// -10 to 30, hbox1 goes -10 to 10.
		KeyValue initKeyValue = new KeyValue(hbox2.translateYProperty(), -10);
		KeyFrame initFrame = new KeyFrame(Duration.ZERO, initKeyValue);
		KeyValue endKeyValue = new KeyValue(hbox2.translateYProperty(), hbox2.getHeight());
		KeyFrame endFrame = new KeyFrame(Duration.seconds(animationTime), endKeyValue);
		Timeline timeline1 = new Timeline(initFrame, endFrame);
		timeline1.setCycleCount(1);
		timeline1.play();

		// hbox1 ends at 10, the start value showHBox2 uses for it.
		KeyValue initKeyValue2 = new KeyValue(hbox1.translateYProperty(), -1 * hbox1.getHeight() / 3);
		KeyFrame initFrame2 = new KeyFrame(Duration.ZERO, initKeyValue2);
		KeyValue endKeyValue2 = new KeyValue(hbox1.translateYProperty(), 10);
		KeyFrame endFrame2 = new KeyFrame(Duration.seconds(animationTime / 2), endKeyValue2);
		Timeline timeline2 = new Timeline(initFrame2, endFrame2);
		timeline2.setCycleCount(1);
		timeline2.setDelay(Duration.seconds(animationTime * 2 / 5));
		timeline2.play();
	}

	/**
	 * 展示数据信息栏二
	 */
	private void showHBox2() throws InterruptedException {
		// Mirror of showHBox1: hbox1 leaves from 10 to twice its height, then hbox2 is made
		// visible and enters from one height above to -10, the start value showHBox1 uses for it.
		KeyValue initKeyValue = new KeyValue(hbox1.translateYProperty(), 10);
		KeyFrame initFrame = new KeyFrame(Duration.ZERO, initKeyValue);
		KeyValue endKeyValue = new KeyValue(hbox1.translateYProperty(), 2 * hbox1.getHeight());
		KeyFrame endFrame = new KeyFrame(Duration.seconds(animationTime), endKeyValue);
		Timeline timeline1 = new Timeline(initFrame, endFrame);
		timeline1.setCycleCount(1);
		timeline1.play();

		hbox2.setVisible(true);
		KeyValue initKeyValue2 = new KeyValue(hbox2.translateYProperty(), -1 * hbox2.getHeight());
		KeyFrame initFrame2 = new KeyFrame(Duration.ZERO, initKeyValue2);
		KeyValue endKeyValue2 = new KeyValue(hbox2.translateYProperty(), -10);
		KeyFrame endFrame2 = new KeyFrame(Duration.seconds(animationTime / 2), endKeyValue2);
		Timeline timeline2 = new Timeline(initFrame2, endFrame2);
		timeline2.setCycleCount(1);
		timeline2.setDelay(Duration.seconds(animationTime * 2 / 5));
		timeline2.play();
	}

	/**
	 * 指数样式
	 */
	private void setCSSRise(HBox hbox, double d) {
		// Clears both states before setting one; zero counts as fall. Example: 0.0 gives fall,
		// 0.01 gives rise.
		hbox.pseudoClassStateChanged(pcRise, false);
		hbox.pseudoClassStateChanged(pcFall, false);
		if (d > 0)
			hbox.pseudoClassStateChanged(pcRise, true);
		else
			hbox.pseudoClassStateChanged(pcFall, true);
	}

	/**
	 * 显示市场当前指数
	 */
	public void setIndex(MEvent event) {
		// Each event carries one record, matched against fixed codes. Some codes fill price, rise
		// and deal; some only price and rise; some only a deal label, so one box's labels can come
		// from different codes. Deal values get the 亿 suffix, e.g. 1234.5 becomes "1,234.50亿".
		// Codes not listed are ignored.
		Platform.runLater(() -> {
			IIndexInfo info = event.getObj(IIndexInfo.class);
			if (info.getCode().equals("999999")) {
				lbPriceSH.setText(String.format(NUM_FORMATTER, info.getPrice()));
				lbRiseSH.setText(String.format(NUM_FORMATTER, info.getRise()));
				lbDealSH.setText(String.format(NUM_FORMATTER, info.getDeal()) + "亿");
				setCSSRise(hboxSH, info.getRise());
			}
			if (info.getCode().equals("999990")) {
				lbPriceFund.setText(String.format(NUM_FORMATTER, info.getPrice()));
				lbRiseFund.setText(String.format(NUM_FORMATTER, info.getRise()));
				lbDealFund.setText(String.format(NUM_FORMATTER, info.getDeal()) + "亿");
				setCSSRise(hboxFund, info.getRise());
			}
			if (info.getCode().equals("000300")) {
				lbPrice300.setText(String.format(NUM_FORMATTER, info.getPrice()));
				lbRise300.setText(String.format(NUM_FORMATTER, info.getRise()));
				lbDeal300.setText(String.format(NUM_FORMATTER, info.getDeal()) + "亿");
				setCSSRise(hbox300, info.getRise());
			}
			if (info.getCode().equals("399006")) {
				lbPriceCyb.setText(String.format(NUM_FORMATTER, info.getPrice()));
				lbRiseCyb.setText(String.format(NUM_FORMATTER, info.getRise()));
				setCSSRise(hboxCyb, info.getRise());
			}
			if (info.getCode().equals("399001")) {
				lbPriceSZ.setText(String.format(NUM_FORMATTER, info.getPrice()));
				lbRiseSZ.setText(String.format(NUM_FORMATTER, info.getRise()));
				setCSSRise(hboxSZ, info.getRise());
			}
			if (info.getCode().equals("399101")) {
				lbDealSM.setText(String.format(NUM_FORMATTER, info.getDeal()) + "亿");
			}
			if (info.getCode().equals("399102")) {
				lbDealCyb.setText(String.format(NUM_FORMATTER, info.getDeal()) + "亿");
			}
			if (info.getCode().equals("399106")) {
				lbDealSZ.setText(String.format(NUM_FORMATTER, info.getDeal()) + "亿");
			}
		});
	}

	/**
	 * 登录成功后的用户
	 */
	public void setUser() {
		// Copies each label's text into its tooltip so the value also shows on hover.
		Platform.runLater(() -> {
			lbUser.setText(eCore.getStr(USER_NAME));
			lbPost.setText(eCore.getStr(POST_NAME).toString());
			lbParty.setText(eCore.getStr(PARTY_NAME).toString());

			tipParty.setText(lbParty.getText());
			tipPost.setText(lbPost.getText());
			tipUser.setText(lbUser.getText());

			lbUser.setTooltip(tipUser);
			lbPost.setTooltip(tipPost);
			lbParty.setTooltip(tipParty);
		});
	}

	/**
	 * Starts a clock that sets lbTime right away and then every second at a fixed rate, on the FX
	 * thread, and gives lbConn its initial CONNECTED tooltip.
	 */
	@FXML
	public void initialize() {
		// 时间的监听
		ses.scheduleAtFixedRate(() -> Platform.runLater(() -> lbTime.setText(getDateTime())), 0, 1000,
				TimeUnit.MILLISECONDS);
		// tip说明
		tip.setText(CONNECTED);
		lbConn.setTooltip(tip);
	}

	/**
	 * 时间
	 */
	private String getDateTime() {
		// 24-hour local time, e.g. 14:05:09.
		LocalDateTime cdt = LocalDateTime.now();
		return cdt.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
	}

	/**
	 * 后台的服务是否关闭
	 */
	private synchronized void checkConn(boolean bool) {
		// Acts only when the state changes, so repeated heartbeats cost nothing. old is captured
		// before flag changes: true to false adds break and shows CONNECT_BREAK; false to true
		// removes break and shows CONNECTED.
		if (flag != bool) {
			boolean old = flag;
			Platform.runLater(() -> {
				FxUtils.makePC(lbConn, CSS_BREAK, old);
				tip.setText(bool ? CONNECTED : CONNECT_BREAK);
			});
			flag = bool;
		}
	}

	/**
	 * 增加面板的宽度的监听
	 */
	private void addWidthListener() {
		// Bands for hbox1 width: 450 to 650 removes hboxFund and keeps hboxSZ; 200 to 450 removes
		// hboxSZ and keeps hboxSH; under 200 removes hboxSH; over 650 re-adds all three at the
		// end. Widths of exactly 200, 450 or 650 match no band and change nothing. Example: 500
		// drops hboxFund.
		hbox1.widthProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue.intValue() > 450 && newValue.intValue() < 650) {
				hbox1.getChildren().remove(hboxFund);
				if (!hbox1.getChildren().contains(hboxSZ)) {
					hbox1.getChildren().add(hboxSZ);
				}
			} else if (newValue.intValue() > 200 && newValue.intValue() < 450) {
				hbox1.getChildren().remove(hboxSZ);
				if (!hbox1.getChildren().contains(hboxSH)) {
					hbox1.getChildren().add(hboxSH);
				}
			} else if (newValue.intValue() < 200) {
				hbox1.getChildren().remove(hboxSH);
			} else if (newValue.intValue() > 650) {
				if (!hbox1.getChildren().contains(hboxFund)) {
					hbox1.getChildren().add(hboxFund);
				}
				if (!hbox1.getChildren().contains(hboxSH)) {
					hbox1.getChildren().add(hboxSH);
				}
				if (!hbox1.getChildren().contains(hboxSZ)) {
					hbox1.getChildren().add(hboxSZ);
				}
			}
		});
		// Same bands for hbox2: 450 to 650 removes hbox300 and keeps hboxCyb; 200 to 450 removes
		// hboxCyb; over 650 re-adds both. At 200 or below, and at exact boundaries, nothing
		// changes.
		hbox2.widthProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue.intValue() > 450 && newValue.intValue() < 650) {
				hbox2.getChildren().remove(hbox300);
				if (!hbox2.getChildren().contains(hboxCyb)) {
					hbox2.getChildren().add(hboxCyb);
				}
			} else if (newValue.intValue() > 200 && newValue.intValue() < 450) {
				hbox2.getChildren().remove(hboxCyb);
			} else if (newValue.intValue() > 650) {
				if (!hbox2.getChildren().contains(hbox300)) {
					hbox2.getChildren().add(hbox300);
				}
				if (!hbox2.getChildren().contains(hboxCyb)) {
					hbox2.getChildren().add(hboxCyb);
				}
			}
		});
	}
}
