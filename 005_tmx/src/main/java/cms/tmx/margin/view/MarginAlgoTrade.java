/*
 * Margin algorithm order entry form. On FXML initialization it creates a fresh MarginTradeModel
 * for the algorithm model, then runs the inherited and local control setup and the checks. order()
 * works in this sequence: validate the form and market state, push the parameters into the model,
 * check roll interval, slippage and account selection, build a buy row and a matching short-sell
 * row for each entrust, and show a confirmation dialog. Only an OK answer submits, and submitOrder
 * reports how many submissions succeeded and how many failed. setBaseModel lets a caller swap in a
 * shared trade model after creation.
 */
package cms.tmx.margin.view;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.MarginSingleEntrust;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.margin.model.MarginAlgoModel;
import cms.tmx.margin.model.MarginTradeModel;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 正常的算法下单界面
 */
@Creatable
public class MarginAlgoTrade extends MarginAlgoNode {
	@Inject
	private MarginAlgoModel model;
	@Inject
    protected UserPreOrderTips setTips;
	/**
	 * Rows shown in the confirmation dialog. The list is cleared and rebuilt on each order() call.
	 */
	private List<MarginSingleEntrust> entrustsAll = new ArrayList<>();

	@FXML 
    public void initialize() {
		// Replaces any base model with a new instance before the rest of setup runs. setBaseModel
		// can override it later.
		model.baseModel = of.create(MarginTradeModel.class);
		initAlgo();
    	super.initControl();
    	initControl();
    	checks();
	}
	
	@Override
	public void initControl() {
		ObservableList<String> engineList = FxUtils.newList();
		engineList.add("Mise引擎");
		cmbEngine.setItems(engineList);
		
		ObservableList<Algorithm> algoList = FxUtils.newList();
		Algorithm algo = new Algorithm();
		// The algorithm list is fixed to one entry built locally with type 24, and it does not
		// come from algoFunc. The engine list likewise has a single entry, which is selected at
		// the end of this method.
		algo.setType(24);
		algo.setName("Marstag"); 	// 算法列表界面展示，前端自定义
		algoList.add(algo);
		cmbAlgo.setItems(algoList);
		cmbAlgo.getSelectionModel().select(0);
		cmbAlgo.getSelectionModel().selectedItemProperty().addListener((ob,old,now)->selectedAlgo(now));
		
		txtCode.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			txtCode.selectAll();
		});

		// Limits the security code to letters and digits, at most six characters.
		txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
		txtCode.focusedProperty().addListener((ChangeListener<Boolean>) (ob,old,newV)-> loseFocus(newV));
		CssUtils.addStyleClass(btnOrder, "btnRed");
		
		cmbEngine.getSelectionModel().select(0);
	}
	
	@Override
	public void order() {
		// Moves focus to the code field, so the control that held focus loses it before validation
		// runs.
		txtCode.requestFocus();
		if(!valid()) {
    		alert.alert(AlertType.WARNING,"参数设置错误！");
    		return;
    	}
		// Blocks ordering only when market info is loaded and reports the security as suspended.
		if(model.baseModel.getMI() != null && model.baseModel.getMI().getStop().getValue()) {
			alert.alert(AlertType.WARNING,"证券停牌");
			return;
		}
		// Must run before the checks below, because they read the roll interval, slippage and
		// account selection from the model.
		submitParam();	

		// 轧平间隔需大于0
		String tipRoll ="轧平间隔需大于0，请重新输入";
		if(!alert.check(model.getRollInterval() >0, AlertType.WARNING, tipRoll))return;
		// 价格滑点需大于0
		String tipSlip ="价格滑点需大于0，请重新输入";
		if(!alert.check(model.getPriceSlip() >0, AlertType.WARNING, tipSlip))return;
		//未选择证券账号
		String tipAcc = "未选择证券账号";
		if(!alert.check(model.baseModel.getAccDisModel().getSelectedNum()>=1, AlertType.WARNING, tipAcc))return;
		List<MarginSingleEntrust> entrusts = model.getEntrustList(false);
		MarginAlgoConfirmDialog confirmDialog = of.create(MarginAlgoConfirmDialog.class);
		entrustsAll.clear();
		for (MarginSingleEntrust buyEntrust : entrusts) {
			// Entrusts that already carry a market label are skipped, so only unlabeled ones get a
			// label and a sell partner.
			if (buyEntrust.getMarketIndicateShow()!=null){
				continue;
			}
			// The buy label depends on the chosen buy strategy: CASH_BUY is labelled as a financed
			// buy, and anything else as a collateral buy.
			buyEntrust.setMarketIndicateShow(model.getBuyStg().equals("CASH_BUY") ? "融资买入" :"担保品买入" );
			buyEntrust.setMarket(model.baseModel.getMI().getRefItem().getMarket());
			buyEntrust.setPrice(model.getPrice());
			buyEntrust.setAlgoName("Marstag算法");
			entrustsAll.add(buyEntrust);
			// Each buy row gets a short-sell partner with the same security, quantity, price and
			// investor ids. For example, three unlabeled entrusts give six confirmation rows.
			MarginSingleEntrust sellEntrust = new MarginSingleEntrust();
			sellEntrust.setSec(buyEntrust.getSec());
			sellEntrust.setSecType(buyEntrust.getSecType());
			sellEntrust.setSecName(buyEntrust.getSecName());
			sellEntrust.setMarketIndicateShow("融券卖出");
			sellEntrust.setMarket(model.baseModel.getMI().getRefItem().getMarket());
			sellEntrust.setQuantity(buyEntrust.getQuantity());
			sellEntrust.setPrice(model.getPrice());
			sellEntrust.setAlgoName("Marstag算法");
			sellEntrust.setInvestorId(buyEntrust.getInvestorId());
			sellEntrust.setInvestorSecId(buyEntrust.getInvestorSecId());
			entrustsAll.add(sellEntrust);
		}
		confirmDialog.setMktItem(model.baseModel.getMI());
		confirmDialog.setRefItem(model.baseModel.getMI().getRefItem());
		confirmDialog.setUnit(lbUnit.getText());
		confirmDialog.setList(entrustsAll);
		MxDialog dialog = df.create(confirmDialog, "下单确认");
		// Only an OK result submits. Any other dialog result drops the order and leaves the form
		// as it is.
		if(dialog.launch() == ButtonType.OK) {
			submitOrder();
		}
	}

	private void submitOrder() {
		try {
			ObservableList<Boolean> listCont = model.submitMise();
			String errorMsg = StringUtils.isEmpty(model.getRespMsg()) ? "" : model.getRespMsg();
			// The result list is split into true and false outcomes. For example, [true, true,
			// false] reports 2 succeeded and 1 failed as an error. The response message is
			// appended, or an empty string if there is none.
			if (listCont.filtered(each -> !each).size() > 0) {
				alert.alert(AlertType.ERROR, (new StringBuilder("提交成功")).append(listCont.filtered(each -> each).size())
						.append("笔").append(" ").append("失败").append(listCont.filtered(each -> !each).size()).append("笔").append(" ").append(errorMsg).toString());
			} else {
				alert.alert(AlertType.INFORMATION, (new StringBuilder("提交成功")).append(listCont.filtered(each -> each).size())
						.append("笔").append(" ").append("失败").append(listCont.filtered(each -> !each).size()).append("笔").append(" ").append(errorMsg).toString());
			}
		} catch (Exception e) {
			// The alert for a failed submit is posted to the JavaFX thread with runLater.
			Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
		}
		// Runs whether the submission succeeded, partly failed or threw an exception.
		layout();
	}
	
	protected void submitParam() {
		// Reads the reference item from the current market info, with no null check here.
		RefItem refItem = model.baseModel.getMI().getRefItem();
		super.submitParam(refItem);
	}

	/**
	 * 【说明】普通下单各引擎算法统一使用正常算法列表
	 * 
	 * @param engine 算法引擎
	 */
	@Override
	public List<Algorithm> getAlgos(String engine,Boolean isBuy) {
		// Unlike the inherited lookup, this one passes the buy/sell flag through to the regular
		// algorithm list.
		return algoFunc.getRegularAlgo(engine,isBuy);
	}

	public void setBaseModel(MarginTradeModel baseModel) {
		model.baseModel = baseModel;
	}

	public TextField getTxtCode() {
		return txtCode;
	}

}
