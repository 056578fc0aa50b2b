/*
 * Shows a row of futures monitor panels in a flow pane and saves each panel's fund account and
 * instrument as a JSON array in a per-user, per-post text file. FXML initialization subscribes to
 * a shutdown topic so panels can be removed, and restores the saved panels only once both the fund
 * account list and the futures reference items filtered by FuturesUtils.getNationalDebtCode are
 * non-empty. If either is empty, it waits on change listeners. Adding and restoring both insert
 * panels before the pane's last child. Destroying the part writes the panels back and detaches the
 * listeners.
 */
package cms.tmx.futures.views;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.futures.FuturesUtils;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.CtpAccountMap;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FutureMonitorPartAll extends MxPart {
	private static final Logger logger = LogManager.getLogger(FutureMonitorPartAll.class);
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	@Inject
	@Named("base.path")
	private String pathBase;

	@FXML
	private FlowPane flowPane;

	@Inject
	private MObjFactory of;

	@FXML
	private AnchorPane addPane;

	@Inject
	private MEventService es;

	@Inject
	private IRefDataMng refMng;

	@Inject
	public CtpAccountMap accMng;

	/**
	 * Mirrors the flow pane's children by position: entry i is the panel whose content is child i,
	 * and the pane's last child has no entry.
	 */
	private List<FutureMonitorPart> list = new ArrayList<>();
	private static final String FUNDACCT = "fundAcct";
	private static final String TYPE = "type";
	private static final String MARKET = "market";
	private static final String CODE = "code";

	private static final String TOPIC_MONITOR = "shutdown.monitor";

	/**
	 * Removes a panel when a shutdown event carries its Parent node; events with any other payload
	 * are ignored.
	 */
	private MEventHandler handler = event -> {
		if (event.getObj() instanceof Parent) {
			Parent parent = (Parent) event.getObj();
			remove(parent);
		}
	};

	/**
	 * Set by the first showLast call, so the saved panels are restored at most once even if both
	 * listeners fire.
	 */
	private boolean loaded = false;
	List<RefItem> nationalRefList = null;

	@FXML
	private void initialize() {
		es.subscribe(TOPIC_MONITOR, handler);
		nationalRefList = FuturesUtils.getNationalDebtCode(refMng.getItems(new String[] { "FUT" }));

		// Each empty source gets a listener, and restoring waits until both sources have data.
		if (accMng.getFundAccList().size() == 0) {
			logger.error("资金账号为空，启动监听...");
			accMng.changedProperty().addListener(acctChange);
		}

		if (nationalRefList.size() == 0) {
			logger.error("静态数据为空，启动监听...");
			refMng.changedProperty().addListener(refChange);
		}

		if (!(accMng.getFundAccList().size() == 0 || nationalRefList.size() == 0)) {
			showLast();
		}
	}

	/**
	 * Only the cached reference list is checked here, since this fires when accounts change.
	 */
	private InvalidationListener acctChange = ob -> {
		logger.debug("触发了资金账号change:" + nationalRefList.size());
		if (nationalRefList.size() != 0) {
			Platform.runLater(() -> showLast());
		}
	};

	private InvalidationListener refChange = ob -> {
		logger.debug("触发了静态数据change:" + accMng.getFundAccList().size());
		// Recomputed because the list may have been empty when the part was initialized.
		nationalRefList = FuturesUtils.getNationalDebtCode(refMng.getItems(new String[] { "FUT" }));
		if (!(accMng.getFundAccList().size() == 0 || nationalRefList.size() == 0)) {
			Platform.runLater(() -> showLast());
		}
	};

	private void showLast() {
		logger.debug("开始渲染，showLast!" + accMng.getFundAccList().size() + "  " + nationalRefList.size());
		if (loaded) {
			return;
		} else {
			loaded = true;
		}

		String userId = eCore.getStr(MxDict.USER_ID);
		String postId = eCore.getStr("post_id");
		// Resolves to base.path/data/<userId>/<postId>/future_marketmaking_monitor.txt, the same
		// file close writes.
		File file = Paths.get(pathBase, "data", userId, postId, "future_marketmaking_monitor.txt").toFile();
		if (file.exists()) {
			try {
				FileInputStream in = new FileInputStream(file);
				byte[] b = new byte[in.available()];
				in.read(b);
				String json = new String(b);
				Gson gson = new Gson();
				JsonArray array = gson.fromJson(json, JsonArray.class);
				if (array != null) {
					for (JsonElement element : array) {
						if (element.isJsonObject()) {
							JsonObject obj = element.getAsJsonObject();
							// Entries saved without a selected instrument have no code and are
							// skipped, so empty panels are not restored.
							if (obj.get(FUNDACCT) != null && obj.get(CODE) != null) {
								logger.debug(obj.get(FUNDACCT) + " " + obj.get(CODE));
								FutureMonitorPart part = of.create(FutureMonitorPart.class);
								// The saved account is selected only if the panel's combo still
								// offers it.
								if (part.cmbAcct.getItems().contains(obj.get(FUNDACCT).getAsString())) {
									part.cmbAcct.getSelectionModel().select(obj.get(FUNDACCT).getAsString());
								}
								part.txtCode.setText(obj.get(CODE).getAsString());
								part.txtCode.setUserData(refMng.getItem(obj.get(TYPE).getAsString(),
										obj.get(MARKET).getAsString(), obj.get(CODE).getAsString()));
								part.auto.setChange(obj.get(CODE).getAsString());
								// Example: with two panels plus the last node the pane has 3
								// children, so index is 2 and the new panel goes just before that
								// last node, at the same position in list.
								int index = flowPane.getChildren().size() - 1;
								flowPane.getChildren().add(index, part.content);
								list.add(index, part);
							}
						}
					}
				}
				in.close();
			} catch (IOException e) {
				logger.error(e.getMessage() + "showLast异常", e);
				e.printStackTrace();
			}
		}
	}

	@PreDestroy
	private void close() {
		es.unSubscribe(TOPIC_MONITOR, handler);
		String userId = eCore.getStr(MxDict.USER_ID);
		String postId = eCore.getStr("post_id");
		File file = Paths.get(pathBase, "data", userId, postId, "future_marketmaking_monitor.txt").toFile();
		// Every panel adds one object, even with no account or instrument, and the file is fully
		// overwritten.
		JsonArray array = new JsonArray();
		for (FutureMonitorPart part : list) {
			JsonObject obj = new JsonObject();
			if (part.cmbAcct.getSelectionModel().getSelectedItem() != null)
				obj.addProperty(FUNDACCT, part.cmbAcct.getSelectionModel().getSelectedItem());
			if (part.mktItem != null && part.mktItem.getRefItem() != null) {
				obj.addProperty(TYPE, part.mktItem.getRefItem().getType());
				obj.addProperty(MARKET, part.mktItem.getRefItem().getMarket());
				obj.addProperty(CODE, part.mktItem.getRefItem().getCode());
			}
			array.add(obj);
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(array.toString().getBytes());
			out.flush();
			out.close();
		} catch (IOException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}

		// Detached so a later data change cannot call showLast on a destroyed part.
		accMng.changedProperty().removeListener(acctChange);
		refMng.changedProperty().removeListener(refChange);

	}

	@FXML
	private void add() {
		FutureMonitorPart part = of.create(FutureMonitorPart.class);
		// Same insertion rule as restoring, so list and pane positions stay aligned.
		int index = flowPane.getChildren().size() - 1;
		flowPane.getChildren().add(index, part.content);
		list.add(index, part);
	}

	private void remove(Parent parent) {
		// The position is read before removal so list.remove(int) drops the matching panel. A node
		// not in the pane changes nothing.
		int index = flowPane.getChildren().indexOf(parent);
		if (flowPane.getChildren().contains(parent)) {
			flowPane.getChildren().remove(parent);
			list.remove(index);
		}
	}
}
