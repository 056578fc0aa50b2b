/*
 * Shows a stored AlgoParam in the algorithm form instead of placing an order; order is empty, so
 * this form never submits. The caller must assign algo before doOrderFill, which looks up refItem
 * from refMng, fills the controls from the parameters and then disables them. The disable overload
 * with three arguments toggles the controls of one algorithm subtype, and when enabling it clears
 * the inputs and reapplies the default time window.
 */
package cms.tmx.algorithm.viewers;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.BsDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.util.List;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AlgoNodeDialogContent extends AlgoNode {

	@Inject
	private UserPreOrderTips setTips;
	@Inject
	private AlgoModel param;
	@Inject
	private IMarketDataMng mktMng;
	protected SecSuggest spCode = new SecSuggest();
	protected AutoCompletion<RefItem> autoCompletionAlgo;
	public AlgoParam algo;
	private MxDialog dialog;
	@Inject
	private IRefDataMng refMng;

	@FXML
	public void initialize() {
		super.initAlgo();
		initControl();
	}

	public void doOrderFill() {
		AlgoParam param = algo;
		String type = param.getType();
		String market = param.getMarket();
		// For SHSC and SZSC the market is appended to the type, so the reference lookup key is
		// type + market.
		if (StringUtils.belongto(market, new String[] { "SHSC", "SZSC" })) {
			type += market;
		}
		String code = param.getCode();
		int algoNewType = param.getAlgoNewType();
		// Stores the inherited refItem, which disable(int, boolean, boolean) later reads for its
		// repo check.
		refItem = refMng.getItem(type, market, code);

		String unit = QueryUtils.getUnit(type, market);
		int scale = refItem.getScale();

		txtCode.setText(code);
		lbName.setText(refItem.getName());
		// SIDE_BORROW counts as the buy side, the same as BUY.
		boolean isBuy = param.getSide() == BsDict.BUY || param.getSide() == BsDict.SIDE_BORROW;
		int algoSelect = 0;
		cmbEngine.getSelectionModel().select("Mise引擎");
		cmbAlgo.setItems(getAlgoList());
		// Maps the stored type to its index in getAlgoList: 20, 21, 22 and 23 go to 1, 2, 3 and 4;
		// any other type selects index 0.
		if (algoNewType == 20) {
			algoSelect = 1;
		} else if (algoNewType == 21) {
			algoSelect = 2;
		} else if (algoNewType == 22) {
			algoSelect = 3;
		} else if (algoNewType == 23) {
			algoSelect = 4;
		}
		// Index 0 falls back to the first algorithm, type 19.
		cmbAlgo.getSelectionModel().select(algoSelect);
		buyRadio.setSelected(isBuy);
		sellRadio.setSelected(!isBuy);
		boolean isRepo = AlgoUtils.isRepo(refItem);
		// Repo securities relabel the buy and sell radios with the repo terms.
		buyRadio.setText(isRepo ? "正回购" : "买");
		sellRadio.setText(isRepo ? "逆回购" : "卖");
		spnQty.getEditor().setText(String.valueOf(param.getCount()));
		ctrlCount.setUnit(refItem.getBuyUnit());
		lbUnit.setText(unit);
		lbExpUnit.setText(unit);
		ctrlPriceLow.setScale(scale);
		ctrlPriceUp.setScale(scale);
		ctrlPriceMost.setScale(scale);
		// 限价时有单独字段
		double priceUp = param.getPriceUp();
		double priceLow = param.getPriceLow();
		// For type 22 both price bounds show the single limit price.
		if (algoNewType == 22) {
			priceUp = param.getLimitPrice();
			priceLow = param.getLimitPrice();
		}
		spnPriceUp.getEditor().setText(String.valueOf(priceUp));
		spnPriceLow.getEditor().setText(String.valueOf(priceLow));
		txtCode.setEditable(false);
		txtStartHour.setText(AlgoModel.complement(param.getStartHour()));
		txtStartMinute.setText(AlgoModel.complement(param.getStartMinute()));
		txtEndHour.setText(AlgoModel.complement(param.getEndHour()));
		txtEndMinute.setText(AlgoModel.complement(param.getEndMinute()));
		MxNode node = cmbAggress.getValue().getNode(param.getAggress() + "");
		cmbAggress.getSelectionModel().select(node);
		spnTimeSlice.getEditor().setText(String.valueOf(param.getSlice()));
		spnSumMinute.getEditor().setText(String.valueOf(param.getSumMinute()));
		// The stored fraction is shown as a truncated whole percent, e.g. 0.155 shows 15.
		txtMarketPercent.setText(String.valueOf((int) (param.getMarketPercent() * 100)));
		// 显露数量大于0时隐藏可选标签，否则显示
		if (param.getQtyExposed() > 0) {
			lbOptional.setVisible(false);
		} else {
			lbOptional.setVisible(true);
		}
		spnQtyExposed.getEditor().setText(String.valueOf(param.getQtyExposed()));
		MxNode nodePriceType = cmbIcePriceType.getValue().getNode(param.getPriceType() + "");
		cmbIcePriceType.getSelectionModel().select(nodePriceType);
		disable();
	}

	/**
	 * Leaves cmbAlgo and btnOrder alone; AlgoNodeDialog hides them.
	 */
	public void disable() {
		// 禁用
		cmbEngine.setDisable(true);
		buyRadio.setDisable(true);
		sellRadio.setDisable(true);
		spnQty.setDisable(true);
		spnPriceUp.setDisable(true);
		spnPriceLow.setDisable(true);
		txtStartHour.setDisable(true);
		txtStartMinute.setDisable(true);
		txtEndHour.setDisable(true);
		txtEndMinute.setDisable(true);
		cmbAggress.setDisable(true);
		spnTimeSlice.setDisable(true);
		spnSumMinute.setDisable(true);
		txtMarketPercent.setDisable(true);

		spnQtyExposed.setDisable(true);
		cmbIcePriceType.setDisable(true);
	}

	/**
	 * @param algoType
	 *            算法子类型
	 * @param disable
	 *            是否禁用
	 * @param passQty
	 *            是否可以不输入数量
	 */
	public void disable(int algoType, boolean disable, boolean passQty) {
		// Disables or enables every node that mapAlgo lists for this subtype, then the shared
		// controls below.
		for (Node node : mapAlgo.get(algoType)) {
			node.setDisable(disable);
		}
		// 起止时间
		lbStart.setDisable(disable);
		lbEnd.setDisable(disable);
		// 数量
		if (passQty) {
			// This only ever re-enables the quantity group, overriding a disable done by the loop
			// above.
			spnQty.getParent().setDisable(false);
		}
		// 算法引擎
		cmbAlgo.getParent().setDisable(disable);
		// 证券代码
		txtCode.setEditable(!disable);
		// 买卖方向
		buyRadio.getParent().setDisable(disable);
		// 特殊处理
		if (!disable) {
			// Enabling starts a fresh entry: inputs are cleared, focus moves to the code field,
			// and timeLimit refills the time window based on the current refItem.
			txtCode.clear();
			lbName.setText("");
			txtCode.requestFocus();
			spnPriceLow.getEditor().clear();
			spnPriceUp.getEditor().clear();
			spnPriceMost.getEditor().clear();
			txtRise.clear();
			txtPercent.clear();
			spnQty.getEditor().clear();
			AlgoModel.timeLimit(txtStartHour, txtStartMinute, txtEndHour, txtEndMinute, AlgoUtils.isRepo(refItem));
			spnTimeSlice.getEditor().clear();
			txtDelay.clear();
		}
	}

	@Override
	public void order() {

	}

	/**
	 * The list order 19 to 23 matches the indexes chosen in doOrderFill.
	 */
	private ObservableList<Algorithm> getAlgoList() {
		ObservableList<Algorithm> list = FxUtils.newList();
		list.add(algoFunc.getAlgorithm(19));
		list.add(algoFunc.getAlgorithm(20));
		list.add(algoFunc.getAlgorithm(21));
		list.add(algoFunc.getAlgorithm(22));
		list.add(algoFunc.getAlgorithm(23));
		return list;
	}

	@Override
	public void initControl() {
		super.initControl();
	}

	@Override
	protected void checks() {
		super.checks();
	}

	public TextField getTxtCode() {
		return txtCode;
	}

	@Override
	public List<Algorithm> getAlgos(String engine, Boolean isBuy) {
		return algoFunc.getRegularAlgo(engine, isBuy);
	}

	public void setMxDialog(MxDialog dialog) {
		this.dialog = dialog;
	}
}
