/*
 * Order-entry dialog for an algorithm trade that collects side, fund account, securities account,
 * security code and quantity. initialize must run listeners, initControls and checks in that
 * order: it attaches the reference-data and market listeners, wires the controls, and then
 * registers the validation bindings that read those controls. A security chosen in the code field
 * goes through onSecurityChange. That updates the shared MarketItem and refItem, then secAccFilter
 * narrows listSecAcc to accounts usable in the security's market, and updateCanQty refreshes the
 * maximum quantity. onFinished removes the two listeners that listeners() added. setAlgorithm can
 * replace btnType, which is the array getTypes returns.
 */
package cms.tmx.algorithm.viewers;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.algorithm.models.AlgoTradeModel;
import cms.tmx.algorithm.models.CanQtyModel;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * 证券下单参数面板
 *
 */
public class AlgoDialog extends DialogObj{
	
	private static final Logger logger = LogManager.getLogger(AlgoDialog.class);
	
	/*界面组件*/
	protected ButtonType[] btnType = {new ButtonType("下单",ButtonBar.ButtonData.OK_DONE),ButtonType.CANCEL};
	@FXML protected GridPane gridPane;
	@FXML protected RadioButton rdoBuy,rdoSell;
	@FXML protected ComboBox<String> cmbFundAcc,cmbSecAcc;
	@FXML protected TextField txtCode;
	@FXML protected Label lbCode,lbQty,lbUnit,lbExpUnit,lbCanQty;
	@FXML protected Spinner<Integer> spnQuantity;
	@FXML protected Label lbCodeErr,lbQtyErr,lbFundErr,lbSecErr,lbTips;
	
	@Inject private CcsAccountMap accountMap;
	
	/*非界面组件*/
	protected SecSuggest spCode = new SecSuggest();
	protected SecSuggest.StrSuggest spSec = SecSuggest.getStrSuggest();
	protected SecSuggest.StrSuggest spFund = SecSuggest.getStrSuggest();
	protected SecConverter secCvt;
	protected ToggleGroup group = new ToggleGroup();
	protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);
	protected ObservableList<String> listSecAcc = FxUtils.newList();//证券账号
	/**
	 * Remembers the last valid securities account picked for a fund account, stored under the fund
	 * account alone and again under the fund account followed by that account's exchange raw code;
	 * secAccFilter reads it back to restore the choice.
	 */
	protected Map<String,String> mapRecord = new HashMap<>();
	protected CcsPosition ccsPosition = null;
	protected RefItem refItem = null;
	
	@Inject protected AlgoModel algo;//客户端算法数据 
	@Inject protected AlgoTradeModel model;//算法下单参数 
	@Inject protected CcsPositionModel posModel;//持仓数据
	@Inject protected MObjFactory of;
	@Inject protected IRefDataMng refMng;
	@Inject protected MxAlert alert;
	@Inject private CanQtyModel canQtyModel;
	
	/**
	 * Reloads the code suggestions from the STOCK, BOND and FUND reference items whenever
	 * reference data changes.
	 */
	private InvalidationListener refListener = ob->{
		Collection<RefItem> list = refMng.getItems(new String[]{"STOCK","BOND","FUND"});
		spCode.setAllSuggestions(list);
	};
	
	/**
	 * Any change on the market item recomputes the maximum orderable quantity.
	 */
	private InvalidationListener mktListener = ob->updateCanQty();
	
	@Override
	public ButtonType[] getTypes() {
		
		return btnType;
	}
	
	@FXML
	public void initialize(){
		
		listeners();
		initControls();
		checks();
		if(algo.getAlgorithm().isUpdate()){
			lbTips.setVisible(true);;
		}
	}
	
	@Override
	public void onFinished(ButtonType bt){
		
		// Detaches the listeners added in listeners(), so the injected data sources stop calling
		// into a closed dialog.
		algo.close();
		refMng.changedProperty().removeListener(refListener);
		algo.getMI().changedProperty().removeListener(mktListener);
	}
	
	protected void listeners(){
		
		ccsPosition = of.create(CcsPosition.class);
		refMng.changedProperty().addListener(refListener);
		algo.getMI().changedProperty().addListener(mktListener);
	}
	
	protected void initControls(){
		
		rdoBuy.setToggleGroup(group);
		rdoSell.setToggleGroup(group);
		// The binding is made before setSelected(true), so algo's buy property also becomes true;
		// the listener below is added afterwards, so this initial selection does not call it.
		rdoBuy.selectedProperty().bindBidirectional(algo.buyProperty());
		rdoBuy.setSelected(true);
		rdoBuy.selectedProperty().addListener((ob,old,now)->{
			lbQty.setText(now ? "最大可买" : "最大可卖");
			updateCanQty();
		});
		
		// TAB and ENTER in the code field move focus to the quantity spinner (see codeKeyPress).
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED,event->codeKeyPress(txtCode, event));
		txtCode.addEventFilter(MouseEvent.MOUSE_CLICKED, event->txtCode.selectAll());
		txtCode.focusedProperty().addListener((ob, old, newV)->{
			loseFocus(newV);
		});
		
		secCvt = of.create(SecConverter.class);
		spCode.setAllSuggestions(refMng.getItems(new String[]{"STOCK","BOND","FUND"}));
		// onSecurityChange reads the chosen item from txtCode's user data rather than from the
		// typed text.
		Search.bindAutoCompletion(txtCode, spCode, secCvt).changedProperty().addListener((ob,oldV,newV)->{
			onSecurityChange();
		});
		// Accepts letters and digits only; the six-character checks in loseFocus and the code
		// validation treat a six-character entry as a complete code.
		txtCode.setTextFormatter(new TextFormatter<String>(new SecFilter("[A-Za-z0-9]*",6)));
		
		spFund.addPossibleSuggestions(accountMap.getFundAccList());
		Search.bindAutoCompletion(cmbFundAcc.getEditor(), spFund);
		cmbFundAcc.getItems().addAll(accountMap.getFundAccList());
		cmbFundAcc.getEditor().setTextFormatter(new MxFormatter("[0-9]+",16));
		cmbFundAcc.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, event->cmbFundAcc.getEditor().selectAll());
		// Editing the fund account re-filters the securities accounts on every keystroke.
		cmbFundAcc.getEditor().textProperty().addListener((ob, old, now)->{
			secAccFilter();
		});
		
		spSec.addPossibleSuggestions(listSecAcc);
		Search.bindAutoCompletion(cmbSecAcc.getEditor(), spSec);
		cmbSecAcc.setItems(listSecAcc);
		cmbSecAcc.getEditor().setTextFormatter(new MxFormatter("[A-Za-z0-9]+",16));
		cmbSecAcc.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, event->cmbSecAcc.getEditor().selectAll());
		cmbSecAcc.getEditor().textProperty().addListener((ob, old, now)->{
			cmbSecAcc.getSelectionModel().select(now);
			cmbSecAcc.hide();
			// Only a known account is remembered, so partially typed text never ends up in
			// mapRecord.
			if(listSecAcc.contains(now)){
				SecAccount secAcc = accountMap.getSecAcc(now, "");
				String raw = secAcc.getExchange().getRaw();
				String fund = cmbFundAcc.getEditor().getText();
				mapRecord.put(fund, now);
				mapRecord.put(fund+raw, now);
			}
			updateCanQty();
		});
		
		// Preselects the first entries; on an empty list select(0) selects nothing.
		cmbFundAcc.getSelectionModel().select(0);
		cmbSecAcc.getSelectionModel().select(0);
		
		ctrlCount.ctrl(spnQuantity);
		spnQuantity.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, event->spnQuantity.getEditor().selectAll());
		SpinnerUtils.addIntArrowKeyHandler(spnQuantity, 0, 100);
		SpinnerUtils.arrowsStyle(spnQuantity);
		
		// The computed maximum is written into lbCanQty, and the quantity check parses that text
		// back into a number.
		canQtyModel.init(algo.getMI(), lbCanQty.textProperty(), lbCanQty.textProperty());
	}
	
	private void loseFocus(Boolean val){
		
		//changedProperty监听不到未停牌到停牌的变化，如果代码输入框不是焦点lbCode显示的是当前证券停牌状态
		if(!val && txtCode.getText().length() == 6 && algo.getMI().getStop().getValue()){
			lbCode.setText(algo.getMI().getStatus());
		}
	}
	
	protected void checks(){
		
		// Each binding writes the error text as a side effect and returns whether the field is
		// valid; it is recomputed whenever one of the listed properties changes.
		registerCheck(lbFundErr, Bindings.createBooleanBinding(()->{
			if(cmbFundAcc.getEditor().getText().isEmpty()){
				lbFundErr.setText("请输入资金账号");
				return false;
			}
			if(accountMap.getFundAcc(cmbFundAcc.getEditor().getText()) == null){
				lbFundErr.setText("资金账号不存在");
				return false;
			}
			return true;
		},cmbFundAcc.getEditor().textProperty()));
		
		registerCheck(lbSecErr,Bindings.createBooleanBinding(()->{
			if(cmbSecAcc.getEditor().getText().isEmpty()){
				lbSecErr.setText("请输入证券账号");
				return false;
			}
			if(!listSecAcc.contains(cmbSecAcc.getEditor().getText())){
				lbSecErr.setText("证券账号不存在");
				return false;
			}
			return true;
		},cmbSecAcc.getEditor().textProperty()));
		
		registerCheck(lbCodeErr, Bindings.createBooleanBinding(()->{
			// While the field has focus, a partial code such as 600 passes. Once focus leaves with
			// lbCode still empty, the code is rejected.
			if(!txtCode.isFocused() && lbCode.getText().isEmpty()){
				lbCodeErr.setText("输入的代码无效");
				return false;
			}
			if(txtCode.getText().isEmpty()){
				lbCodeErr.setText("请输入证券代码");
				return false;
			}
			if(txtCode.getText().length() == 6 && lbCode.getText().isEmpty()){
				lbCodeErr.setText("输入的代码无效");
				return false;
			}
			return true;
		},txtCode.textProperty(), lbCode.textProperty(), txtCode.focusedProperty()));
		
		registerCheck(lbQtyErr, Bindings.createBooleanBinding(()->{
			if(algo.getAlgorithm().isUpdate()){//算法修改时不校验委托数量
				return true;
			}
			int count = getInt(spnQuantity.getEditor());
			// For example, a label of 12,300 becomes 12300; a quantity of 12400 is then rejected
			// and 12300 is accepted.
			String str = lbCanQty.getText().replaceAll(",", "");//去掉千分位分隔符
			long canQty = Long.parseLong(str);
			if(count == 0){
				lbQtyErr.setText("请输入委托数量");
				return false;
			}
			if(count > canQty){
				lbQtyErr.setText("不能超过可委托数量");
				return false;
			}
			
			return true;
		},spnQuantity.getEditor().textProperty(), lbCanQty.textProperty()));
	}
	
	protected void onSecurityChange(){
		
		// The user data is the RefItem chosen through auto-completion; it becomes the refItem that
		// secAccFilter and getScale read.
		refItem = (RefItem) txtCode.getUserData();
		MarketItem mkt = algo.getMI();
		mkt.setRefItem(refItem);
		algo.onSecChange();
		// Runs after refItem is updated, so the account list is filtered by the new security's
		// market.
		secAccFilter();
		
		String unit = "";
		if(refItem != null){
			String type = refItem.getType();
			String market = refItem.getMarket();
			unit = QueryUtils.getUnit(type, market);
			ctrlCount.setUnit(refItem.getBuyUnit());
		}
		String name = mkt.getStop().getValue() ? mkt.getStatus() : mkt.getRefItem().getName();
		lbUnit.setText(unit);
		lbExpUnit.setText(unit);
		lbCode.setText(name);
		updateCanQty();
	}
	
	protected int getScale(){
		
		// Falls back to 0 when no security is chosen.
		int scale = 0;
		if(refItem != null){
			scale = refItem.getScale();
		}
		
		return scale;
	}
	
	/**
	 * 根据当前的资金账号过滤证券账号，使得只能选择当前有权限的选项<br><br>
	 * 
	 * 资金账号不存在时，清空所有选项并删除联想数据<br>
	 * 否则得到资金账号所对应的证券账号ID集合<br>
	 * 已选证券时，只保留该证券市场下存在的证券账号
	 * 
	 */
	protected void secAccFilter(){
		
		String fund = cmbFundAcc.getEditor().getText();
		// Keeps the combo selection in step with typed text that matches an item.
		cmbFundAcc.getSelectionModel().select(fund);
		CcsFundAccount fundAcc = accountMap.getFundAcc(fund);
		// An unknown fund account empties both the account list and its suggestions, which also
		// makes the securities-account check fail.
		if(fundAcc == null) {
			listSecAcc.clear();
			spSec.clearSuggestions();
			return;
		}
		cmbFundAcc.hide();//选中了就隐藏
		
		List<String> listTemp = new ArrayList<>();
		try{
			for(String sec:accountMap.getSecAccIdList(fund)){
				// With a security chosen, accounts that have no entry for its market are dropped;
				// without one, every account of the fund is kept.
				if(refItem != null && accountMap.getSecAcc(sec, refItem.getMarket()) == null){
					continue;
				}
				listTemp.add(sec);
			}
		}catch(MException e){
			logger.error(e,e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
		
		listSecAcc.setAll(listTemp);
		spSec.clearSuggestions();
		spSec.addPossibleSuggestions(listSecAcc);
		
		// The lookup key is the fund account alone when no security is chosen, otherwise the fund
		// account followed by the security's market; with no remembered account the first entry is
		// selected.
		if(refItem != null){
			fund += refItem.getMarket();
		}
		String oldAcc = mapRecord.get(fund);
		if(oldAcc == null){
			cmbSecAcc.getSelectionModel().select(0);
		}else{
			cmbSecAcc.getSelectionModel().select(oldAcc);
		}
	}
	
	/**
	 * 获取最大可委托数量更新委托数量
	 * 
	 */
	protected void updateCanQty() {
		
		CcsFundAccount fundAcc = accountMap.getFundAcc(cmbFundAcc.getEditor().getText());
		SecAccount secAcc = accountMap.getSecAcc(cmbSecAcc.getEditor().getText(), "");
		// Buying is limited by the fund account and selling by the securities account; either may
		// be null when the typed text matches no account.
		canQtyModel.updateCanQty(rdoBuy.isSelected() ? fundAcc : secAcc);
	}
	
	public void codeKeyPress(TextField ctrl,KeyEvent key){
		
		if(KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()){
			//ctrl:code->count
			if(ctrl == txtCode){
				spnQuantity.requestFocus();
				spnQuantity.getEditor().selectAll();
			}else{
				spnQuantity.getEditor();
			}
			// Consuming the key stops the default focus traversal or action after focus has been
			// moved.
			key.consume();
			return;
		}
	}
	
	protected int getInt(TextField txt){
		
		// Empty text counts as 0, which the quantity check reports as a missing quantity.
		return txt.getText().isEmpty() ? 0 : StringUtils.parseInt(txt.getText());
	}
	
	protected double getDouble(Spinner<?> spn){
		
		String txt = spn.getEditor().getText();
		return txt.isEmpty() ? 0 : StringUtils.parseDouble(txt);
	}
	
	protected void sliceCheck(TextField tf){
		
		// While focused, the field only selects its text; padding happens once focus has left.
		if(tf.isFocused()){
			tf.selectAll();
			return;
		}
		String slice = tf.getText();
		// When the text passes the [0-9]? pattern a leading 0 is inserted; for example, 5 becomes
		// 05.
		if(StringUtils.patternCheck("[0-9]?", slice)){
			tf.insertText(0, "0");
		}
	}
	
	/**
	 * 更新算法和算法下单参数，eg：更新算法当前的order参数
	 * 
	 * @param algorithm 选中的算法
	 */
	public void setAlgorithm(Algorithm algorithm){//(选中)
		
		AlgoParam param = algorithm.getAlgoParam();
		// The order parameters are applied before the algorithm itself is set on the model.
		algo.update(param);
		algo.setAlgorithm(algorithm);
		// A read-only algorithm gets a single close button in place of the order and cancel
		// buttons.
		if(algorithm.isReadOnly()){
			btnType = new ButtonType[]{new ButtonType("关闭",ButtonBar.ButtonData.OK_DONE)};
		}
	}
	
	/**
	 * 不可用
	 * 
	 * @param nodes 不可用的控件
	 */
	public void disable(Node...nodes){
		
		// Nodes are only ever disabled here; nothing in this dialog enables them again.
		for(Node node:nodes){
			node.setDisable(true);
		}
	}
}
