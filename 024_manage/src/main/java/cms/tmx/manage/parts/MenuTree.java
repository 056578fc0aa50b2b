/*
 * A JavaFX side menu part offering six module entries, each kept or dropped according to the
 * injected model. At startup it removes the entries the model rejects, restores or picks a
 * highlighted entry, and finds the workbench sash container whose width it changes. Clicking an
 * entry highlights its icon, clears the other five, stores the choice in the model, asks the model
 * for that module's menu, and expands the panel again. The width is kept as one of the strings
 * "185", "60" or "0" under a layout-width key in the container's persisted state, and every width
 * change hides and then shows the container. Event-bus topics for shrink, close-menu and
 * full-screen trigger the same width changes from outside this part.
 */
package cms.tmx.manage.parts;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.MenuTreeModel;
import cms.tmx.manage.models.MenuTreeModel.ModuleType;

import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class MenuTree extends MxPart {

	@FXML
	private ScrollPane funcitonScroll;

	@Inject
	private MenuTreeModel model;
	@FXML
	private VBox vboxHome;
	@FXML
	private VBox vboxTrade;
	@FXML
	private VBox vboxNews;
	@FXML
	private VBox vboxData;
	@FXML
	private VBox vboxMng;
	@FXML
	private VBox vboxAnalysis;
	@FXML
	private VBox vboxRoot;
	@FXML
	private Label imgHome;
	@FXML
	private Label imgTrade;
	@FXML
	private Label imgNews;
	@FXML
	private Label imgData;
	@FXML
	private Label imgMng;
	@FXML
	private Label imgAnalysis;
	@FXML
	private Label lbArrow;
	@FXML
	private Label lbHome;
	@FXML
	private Label lbTrade;
	@FXML
	private Label lbNews;
	@FXML
	private Label lbData;
	@FXML
	private Label lbMng;
	@FXML
	private Label lbAnalysis;

	private static final String HOME_CHOOICE = "homeChooice";
	private static final String TRADE_CHOOICE = "tradeChooice";
	private static final String NEWS_CHOOICE = "newsChooice";
	private static final String DATA_CHOOICE = "dataChooice";
	private static final String MNG_CHOOICE = "mngChooice";
	private static final String ANALYSIS_CHOOICE = "analysisChooice";
	private final String SHRINK = "shrink";

	/**
	 * Starts as a box that is not in the layout, so the first click on any entry always passes the
	 * "not already selected" test.
	 */
	private VBox selectVbox = new VBox();
	/**
	 * The order of this list sets the default module: check() removes rejected modules and
	 * initValues() takes the first one left. For example, if HOME_PAGE and TRADE are rejected,
	 * NEWS becomes the default.
	 */
	private List<ModuleType> list = new LinkedList<ModuleType>() {
		private static final long serialVersionUID = 1L;
		{
			add(ModuleType.HOME_PAGE);
			add(ModuleType.TRADE);
			add(ModuleType.NEWS);
			add(ModuleType.MARKET);
			add(ModuleType.MANAGEMENT);
			add(ModuleType.ANALYSIS);
		}
	};

	@Inject
	private MApplication app;
	@Inject
	private EModelService eService;
	public static final String CSS_LEFT = "left";

	/**
	 * Widths are strings because the persisted state maps strings to strings; they are compared
	 * with equals, not parsed.
	 */
	private static final String NORMAL_SIZE = "185";
	private static final String SHORT_SIZE = "60";
	private static final String CLOSE_SIZE = "0";
	private static final String LAYOUT_WIDTH = "fx_layout_width";
	private static final String INIT_MENU = "cms.tmx.app.psc.left";

	private MUIElement initElement;

	/**
	 * check() must run before initValues() so that the default is taken from the modules the model
	 * allows; initElement() must run before any arrow click or bus event, because those handlers
	 * read initElement.
	 */
	@PostConstruct
	public void init() {
		super.initSynchronized();
		funcitonScroll.setContent(model.getvBox());
		initCss();
		check();
		initValues();
		initElement();
		closeMenu();
		sub();
	}

	private void sub() {
		// This only brings the arrow style into line with the current width and leaves the width
		// unchanged: the arrow gets the "left" class whenever the width is not "185", for example
		// "60" or "0".
		es.subscribe(SHRINK, event -> FxUtils.makePC(lbArrow, CSS_LEFT, !NORMAL_SIZE.equalsIgnoreCase(initElement.getPersistedState().get(LAYOUT_WIDTH))));
		es.subscribe(MxTopic.CLOSE_MENU, event -> shrink(event));
		// Leaving full screen always restores "185", even if the panel was at "60" before full
		// screen began.
		es.subscribe("full_screen", event -> {
			if (event.getBool("full_screen")) {
				initElement.getPersistedState().put(LAYOUT_WIDTH, CLOSE_SIZE);
				initElement.setVisible(false);
				initElement.setVisible(true);
			} else {
				initElement.getPersistedState().put(LAYOUT_WIDTH, NORMAL_SIZE);
				initElement.setVisible(false);
				initElement.setVisible(true);
			}
		});
	}

	/**
	 * Each rejected module loses both its entry box in vboxRoot and its place in the default-order
	 * list. The checks are independent, so their order does not matter.
	 */
	private void check() {
		if (!model.checkModuleType(ModuleType.HOME_PAGE.getCode())) {
			vboxRoot.getChildren().remove(vboxHome);
			list.remove(ModuleType.HOME_PAGE);
		}
		if (!model.checkModuleType(ModuleType.TRADE.getCode())) {
			vboxRoot.getChildren().remove(vboxTrade);
			list.remove(ModuleType.TRADE);
		}
		if (!model.checkModuleType(ModuleType.ANALYSIS.getCode())) {
			vboxRoot.getChildren().remove(vboxAnalysis);
			list.remove(ModuleType.ANALYSIS);
		}
		if (!model.checkModuleType(ModuleType.MANAGEMENT.getCode())) {
			vboxRoot.getChildren().remove(vboxMng);
			list.remove(ModuleType.MANAGEMENT);
		}
		if (!model.checkModuleType(ModuleType.NEWS.getCode())) {
			vboxRoot.getChildren().remove(vboxNews);
			list.remove(ModuleType.NEWS);
		}
		if (!model.checkModuleType(ModuleType.MARKET.getCode())) {
			vboxRoot.getChildren().remove(vboxData);
			list.remove(ModuleType.MARKET);
		}
	}

	/**
	 * Restores the highlight from the box the model remembers by matching fx ids, not references.
	 * If no id matches, no icon is highlighted here.
	 */
	private void initCss() {
		if (null != model.getChooiceBox()) {
			VBox vBox = model.getChooiceBox();
			if (vBox.getId().equals(vboxHome.getId())) {
				FxUtils.makePC(imgHome, HOME_CHOOICE, true);
			} else if (vBox.getId().equals(vboxTrade.getId())) {
				FxUtils.makePC(imgTrade, TRADE_CHOOICE, true);
			} else if (vBox.getId().equals(vboxNews.getId())) {
				FxUtils.makePC(imgNews, NEWS_CHOOICE, true);
			} else if (vBox.getId().equals(vboxData.getId())) {
				FxUtils.makePC(imgData, DATA_CHOOICE, true);
			} else if (vBox.getId().equals(vboxMng.getId())) {
				FxUtils.makePC(imgMng, MNG_CHOOICE, true);
			} else if (vBox.getId().equals(vboxAnalysis.getId())) {
				FxUtils.makePC(imgAnalysis, ANALYSIS_CHOOICE, true);
			}
		}
		// The six handlers below follow one pattern, and clicking the entry that is already
		// selected does nothing. A new module would need its own handler, and its icon would have
		// to be cleared in every other handler.
		vboxHome.setOnMouseClicked(event -> {
			if (vboxHome != this.selectVbox) {
				FxUtils.makePC(imgHome, HOME_CHOOICE, true);
				selectVbox = vboxHome;
				lableRequestFocus(lbHome);

				FxUtils.makePC(imgAnalysis, ANALYSIS_CHOOICE, false);
				FxUtils.makePC(imgData, DATA_CHOOICE, false);
				FxUtils.makePC(imgMng, MNG_CHOOICE, false);
				FxUtils.makePC(imgTrade, TRADE_CHOOICE, false);
				FxUtils.makePC(imgNews, NEWS_CHOOICE, false);

				model.setChooiceBox(vboxHome);
				model.getMenuByType(ModuleType.HOME_PAGE.getCode());
				// Expands the panel from "60" back to "185" so the newly loaded menu can be seen;
				// a "0" width is left as it is.
				shrink();
			}
		});

		vboxTrade.setOnMouseClicked(event -> {
			if (vboxTrade != this.selectVbox) {
				FxUtils.makePC(imgTrade, TRADE_CHOOICE, true);
				selectVbox = vboxTrade;
				lableRequestFocus(lbTrade);

				FxUtils.makePC(imgAnalysis, ANALYSIS_CHOOICE, false);
				FxUtils.makePC(imgData, DATA_CHOOICE, false);
				FxUtils.makePC(imgMng, MNG_CHOOICE, false);
				FxUtils.makePC(imgHome, HOME_CHOOICE, false);
				FxUtils.makePC(imgNews, NEWS_CHOOICE, false);

				model.setChooiceBox(vboxTrade);
				model.getMenuByType(ModuleType.TRADE.getCode());
				shrink();

			}
		});

		vboxNews.setOnMouseClicked(event -> {
			if (vboxNews != this.selectVbox) {
				FxUtils.makePC(imgNews, NEWS_CHOOICE, true);
				selectVbox = vboxNews;
				lableRequestFocus(lbNews);

				FxUtils.makePC(imgAnalysis, ANALYSIS_CHOOICE, false);
				FxUtils.makePC(imgData, DATA_CHOOICE, false);
				FxUtils.makePC(imgMng, MNG_CHOOICE, false);
				FxUtils.makePC(imgHome, HOME_CHOOICE, false);
				FxUtils.makePC(imgTrade, TRADE_CHOOICE, false);

				model.setChooiceBox(vboxNews);
				model.getMenuByType(ModuleType.NEWS.getCode());
				shrink();

			}
		});

		vboxData.setOnMouseClicked(event -> {
			if (vboxData != this.selectVbox) {
				FxUtils.makePC(imgData, DATA_CHOOICE, true);
				selectVbox = vboxData;
				lableRequestFocus(lbData);

				FxUtils.makePC(imgAnalysis, ANALYSIS_CHOOICE, false);
				FxUtils.makePC(imgTrade, TRADE_CHOOICE, false);
				FxUtils.makePC(imgMng, MNG_CHOOICE, false);
				FxUtils.makePC(imgHome, HOME_CHOOICE, false);
				FxUtils.makePC(imgNews, NEWS_CHOOICE, false);

				model.setChooiceBox(vboxData);
				model.getMenuByType(ModuleType.MARKET.getCode());
				shrink();

			}
		});

		vboxMng.setOnMouseClicked(event -> {
			if (vboxMng != this.selectVbox) {
				FxUtils.makePC(imgMng, MNG_CHOOICE, true);
				selectVbox = vboxMng;
				lableRequestFocus(lbMng);

				FxUtils.makePC(imgAnalysis, ANALYSIS_CHOOICE, false);
				FxUtils.makePC(imgData, DATA_CHOOICE, false);
				FxUtils.makePC(imgTrade, TRADE_CHOOICE, false);
				FxUtils.makePC(imgHome, HOME_CHOOICE, false);
				FxUtils.makePC(imgNews, NEWS_CHOOICE, false);

				model.setChooiceBox(vboxMng);
				model.getMenuByType(ModuleType.MANAGEMENT.getCode());
				shrink();

			}
		});

		vboxAnalysis.setOnMouseClicked(event -> {
			if (vboxAnalysis != this.selectVbox) {
				FxUtils.makePC(imgAnalysis, ANALYSIS_CHOOICE, true);
				selectVbox = vboxAnalysis;
				lableRequestFocus(lbAnalysis);

				FxUtils.makePC(imgTrade, TRADE_CHOOICE, false);
				FxUtils.makePC(imgData, DATA_CHOOICE, false);
				FxUtils.makePC(imgMng, MNG_CHOOICE, false);
				FxUtils.makePC(imgHome, HOME_CHOOICE, false);
				FxUtils.makePC(imgNews, NEWS_CHOOICE, false);

				model.setChooiceBox(vboxAnalysis);
				model.getMenuByType(ModuleType.ANALYSIS.getCode());
				shrink();

			}
		});
	}

	/**
	 * Focus is requested later on the FX thread, after the current mouse event has been handled.
	 */
	private void lableRequestFocus(Label label) {
		Platform.runLater(() -> label.requestFocus());
	}

	/**
	 * Runs only while the model's first type is still 0. Setting it below makes later calls skip
	 * this work, and an empty list means no module is loaded. The switch matches the module code
	 * to its icon, and an unknown code highlights nothing. Neither selectVbox nor the model's
	 * chosen box is set here.
	 */
	private void initValues() {
		if (0 != model.getFirstType()) {
			return;
		}
		if (list.isEmpty()) {
			return;
		}
		model.getMenuByType(list.get(0).getCode());
		model.setFirstType(list.get(0).getCode());
		switch (list.get(0).getCode()) {
			case 1:
				FxUtils.makePC(imgHome, HOME_CHOOICE, true);
				break;
			case 2:
				FxUtils.makePC(imgTrade, TRADE_CHOOICE, true);
				break;
			case 3:
				FxUtils.makePC(imgNews, NEWS_CHOOICE, true);
				break;
			case 4:
				FxUtils.makePC(imgData, DATA_CHOOICE, true);
				break;
			case 5:
				FxUtils.makePC(imgMng, MNG_CHOOICE, true);
				break;
			case 6:
				FxUtils.makePC(imgAnalysis, ANALYSIS_CHOOICE, true);
				break;
			default:
				break;
		}
	}

	private void initElement() {
		// Takes the second sash container found with this id (index 1); if fewer than two are
		// found, the list lookup throws.
		initElement = eService.findElements(app, INIT_MENU, MPartSashContainer.class, null).get(1);
	}

	private void closeMenu() {
		lbArrow.setOnMouseClicked(event -> {
			// The arrow switches between "185" and "60"; any other width, such as "0" after full
			// screen, goes to "185".
			if (NORMAL_SIZE.equals(initElement.getPersistedState().get(LAYOUT_WIDTH))) {
				initElement.getPersistedState().put(LAYOUT_WIDTH, SHORT_SIZE);
			} else {
				initElement.getPersistedState().put(LAYOUT_WIDTH, NORMAL_SIZE);
			}
			initElement.setVisible(false);
			initElement.setVisible(true);
			FxUtils.makePC(lbArrow, CSS_LEFT, !(NORMAL_SIZE.equalsIgnoreCase(initElement.getPersistedState().get(LAYOUT_WIDTH))));
		});
	}

	/**
	 * Only a "60" width is widened; "185" and "0" stay as they are. The hide and show still
	 * happens, and the arrow style is refreshed.
	 */
	private void shrink() {
		if (SHORT_SIZE.equals(initElement.getPersistedState().get(LAYOUT_WIDTH))) {
			initElement.getPersistedState().put(LAYOUT_WIDTH, NORMAL_SIZE);
		}
		// hide and show again so the new persisted width is applied
		initElement.setVisible(false);
		initElement.setVisible(true);
		FxUtils.makePC(lbArrow, CSS_LEFT, !(NORMAL_SIZE.equalsIgnoreCase(initElement.getPersistedState().get(LAYOUT_WIDTH))));
	}

	/**
	 * Sets the width from the event's close flag: true gives "60" and false gives "185", whatever
	 * the width was before.
	 */
	private void shrink(MEvent event) {
		if (event.getBool(MxDict.CLOSE_PART)) {
			initElement.getPersistedState().put(LAYOUT_WIDTH, SHORT_SIZE);
		} else {
			initElement.getPersistedState().put(LAYOUT_WIDTH, NORMAL_SIZE);
		}
		initElement.setVisible(false);
		initElement.setVisible(true);
		FxUtils.makePC(lbArrow, CSS_LEFT, !(NORMAL_SIZE.equalsIgnoreCase(initElement.getPersistedState().get(LAYOUT_WIDTH))));
	}

}
