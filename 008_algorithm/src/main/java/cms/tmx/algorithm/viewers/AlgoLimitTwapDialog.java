/*
 * Drives the entry dialog for a limit time-sliced algorithm order: a price floor and ceiling, a
 * start and end time of day, an aggression level and a slice count. initControls wires formatters
 * and listeners, and checks registers one validity binding per error label. Editing any time field
 * calls sliceChange, which resets the allowed slice range and the suggested slice count that the
 * slice check reads. isOK copies the form into algo and submits or updates it through model, while
 * initParam fills the form back from an existing algorithm.
 */
package cms.tmx.algorithm.viewers;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import java.util.Calendar;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 时间价格加权平均算法
 *
 */
public class AlgoLimitTwapDialog extends AlgoDialog {
	
	private static final Logger logger = LogManager.getLogger(AlgoLimitTwapDialog.class);

	@FXML private Label             lbCanName;
	@FXML private Label             lbLowErr;
	@FXML private Label             lbUpErr;
	@FXML private Label             lbStartErr;
	@FXML private Label             lbEndErr;
	@FXML private Label             lbAggressErr;
	@FXML private Label             lbTimeSliceErr;
	@FXML private Spinner<Integer>  spnTimeSlice;
	@FXML private Spinner<Double>   spnPriceLow;
	@FXML private Spinner<Double>   spnPriceUp;
	@FXML private TextField         txtStartHour;
	@FXML private TextField         txtStartMinute;
	@FXML private TextField         txtEndHour;
	@FXML private TextField         txtEndMinute;
	@FXML private ComboBox<MxNode>  cmbAggress;

	@Inject private CcsAccountMap   accountMap;

	protected IntSpinnerCtrl        ctrlSlice     = new IntSpinnerCtrl(true,3,1);
	protected DoubleSpinnerCtrl     ctrlPriceLow  = new DoubleSpinnerCtrl(true,6,0);
	protected DoubleSpinnerCtrl     ctrlPriceUp   = new DoubleSpinnerCtrl(true,6,0);

	/**
	 * Slice bounds shared between sliceChange, which writes them, and the slice check, which reads
	 * them; both stay 0 until a time field first changes.
	 */
	private int                     sliceMax = 0;
	private int                     sliceMin = 0;

	/**
	 * initValues runs first so cmbAggress already holds a root node when initParam reads it. A
	 * read-only algorithm returns before super.initialize and disables the whole grid, while a
	 * cleared one skips initParam so the form starts empty.
	 */
	@Override
	@FXML
	public void initialize() {
		// 初始化属性
		initValues();
		// 任务只读|查看
		if(algo.getAlgorithm().isReadOnly()) {
			// 初始化界面控件
			initParam();
			// 设置界面禁用
			gridPane.setDisable(true);
			return;
		}
		super.initialize();
		// 清空不初始化参数
		if(!algo.getAlgorithm().isClear()) {
			// 初始化界面控件
			initParam();
		}
		// 修改时禁用下面的
		if(algo.getAlgorithm().isUpdate()) {
			// When updating an existing algorithm, account, code, side and quantity are locked and
			// only the other parameters can change.
			disable(cmbFundAcc,cmbSecAcc,txtCode,rdoSell,rdoBuy,spnQuantity);
		}
	}

	private void initValues() {
		// initControls later replaces these items with a root built from a different second
		// argument.
		MxNode root = MxNodeFactory.create("agress_level","0");
		cmbAggress.setItems(root.getNodes());
		cmbAggress.setValue(root);
	}

	/**
	 * 初始化
	 */
	@Override
	protected void initControls() {
		super.initControls();

		// Switching side relabels the available and order quantity captions and recomputes the
		// available quantity.
		rdoBuy.selectedProperty().addListener((ov,old,now)->{
			lbCanName.setText(now?"可买数量":"可卖数量");
			lbQty.setText(now?"买入数量":"卖出数量");
			updateCanQty();
		});

		// 价格上下限
		ctrlPriceLow.ctrl(spnPriceLow);
		ctrlPriceUp.ctrl(spnPriceUp);

		SpinnerUtils.arrowsStyle(spnPriceLow);
		SpinnerUtils.arrowsStyle(spnPriceUp);

		// 委托倾向
		MxNode root = MxNodeFactory.create("agress_level","1");
		cmbAggress.setItems(root.getNodes());
		cmbAggress.setValue(root);

		// 时间片数量
		ctrlSlice.ctrl(spnTimeSlice);
		SpinnerUtils.addIntArrowKeyHandler(spnTimeSlice,0,1);
		SpinnerUtils.arrowsStyle(spnTimeSlice);

		// 开始/结束时间输入格式
		txtStartHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$",2));
		txtEndHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$",2));
		txtStartMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$",2));
		txtEndMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$",2));

		// 时间变化时拆都数量刷新
		txtStartHour.textProperty().addListener((InvalidationListener)ob->sliceChange());
		txtEndHour.textProperty().addListener((InvalidationListener)ob->sliceChange());
		txtStartMinute.textProperty().addListener((InvalidationListener)ob->sliceChange());
		txtEndMinute.textProperty().addListener((InvalidationListener)ob->sliceChange());

		// 时间焦点变更
		txtStartHour.focusedProperty().addListener((InvalidationListener)ob->sliceCheck(txtStartHour));
		txtEndHour.focusedProperty().addListener((InvalidationListener)ob->sliceCheck(txtEndHour));
		txtStartMinute.focusedProperty().addListener((InvalidationListener)ob->sliceCheck(txtStartMinute));
		txtEndMinute.focusedProperty().addListener((InvalidationListener)ob->sliceCheck(txtEndMinute));

		// 初始化时间控件 鼠标点击下全选
		txtStartHour.addEventFilter(MouseEvent.MOUSE_CLICKED,event->txtStartHour.selectAll());
		txtEndHour.addEventFilter(MouseEvent.MOUSE_CLICKED,event->txtEndHour.selectAll());
		txtStartMinute.addEventFilter(MouseEvent.MOUSE_CLICKED,event->txtStartMinute.selectAll());
		txtEndMinute.addEventFilter(MouseEvent.MOUSE_CLICKED,event->txtEndMinute.selectAll());

		// 委托时间限制
		AlgoModel.timeLimit(txtStartHour,txtStartMinute,txtEndHour,txtEndMinute,AlgoUtils.isRepo(refItem));
	}

	@Override
	protected void checks() {
		super.checks();
		// A zero floor fails. An empty ceiling skips the comparison so the floor can be entered
		// first; otherwise a floor of 10.5 with a ceiling of 10.0 fails.
		this.registerCheck(lbLowErr,Bindings.createBooleanBinding(()->{
			double priceLow = getDouble(spnPriceLow);
			// 不能为0
			if(priceLow==0) {
				lbLowErr.setText("请输入价格下限");
				return false;
			}
			String text = spnPriceUp.getEditor().getText();
			if(text.isEmpty()) return true;
			double priceUp = getDouble(spnPriceUp);
			if(priceUp<priceLow) {
				lbLowErr.setText("价格下限  <= 价格上限");
				return false;
			}
			return true;
		}, spnPriceUp.getEditor().textProperty(),spnPriceLow.getEditor().textProperty()));

		// Only a zero ceiling fails; no text is set here, so the label keeps whatever text it
		// already shows.
		this.registerCheck(lbUpErr,Bindings.createBooleanBinding(()->{
			double priceUp = getDouble(spnPriceUp);
			// 不能为0
			if(priceUp!=0) {
				return true;
			}
			return false;
		}, spnPriceUp.getEditor().textProperty()));

		// 开始时间
		this.registerCheck(lbStartErr,Bindings.createBooleanBinding(()->{
			// Times are compared as minutes since midnight, for example 09:30 gives 9*60+30 = 570.
			int start = getInt(txtStartHour)*60+getInt(txtStartMinute);
			if(!AlgoModel.timeIsValid(start,AlgoUtils.isRepo(refItem))) {
				lbStartErr.setText("范围 09:30-11:29 13:00-14:59");
				return false;
			}
			return true;
		}, txtStartHour.textProperty(),txtStartMinute.textProperty(),txtEndHour.textProperty(),txtEndMinute.textProperty()));

		// 结束时间
		this.registerCheck(lbEndErr,Bindings.createBooleanBinding(()->{
			int start = getInt(txtStartHour)*60+getInt(txtStartMinute);
			int end = getInt(txtEndHour)*60+getInt(txtEndMinute);

			if(!AlgoModel.timeIsValid(end,AlgoUtils.isRepo(refItem))) {
				lbEndErr.setText("范围 09:30-11:29 13:00-14:59");
				return false;
			}

			// 结束时间需要大于起始时间
			if(end<=start) {
				lbEndErr.setText("结束时间需大于起始时间");
				return false;
			}
			// 结束时间不可小于当前系统时间
			Calendar calender = Calendar.getInstance();
			int hour = calender.get(Calendar.HOUR_OF_DAY);
			int minuter = calender.get(Calendar.MINUTE);
			if(end<(hour*60+minuter)) {
				lbEndErr.setText("结束时间不能小于当前系统时间");
				return false;
			}

			return true;
		}, txtStartHour.textProperty(),txtStartMinute.textProperty(),txtEndHour.textProperty(),txtEndMinute.textProperty(),algo.minuteProperty()));

		// 时间片数量
		this.registerCheck(lbTimeSliceErr,Bindings.createBooleanBinding(()->{
			// Valid only within [sliceMin, sliceMax]; the binding depends only on the editor text,
			// so a new range is checked once the text changes.
			int slice = getInt(spnTimeSlice.getEditor());
			if(slice<=sliceMax&&slice>=sliceMin) {
				return true;
			}
			lbTimeSliceErr.setText("请输入时间片数:"+sliceMin+"~"+sliceMax);
			return false;
		}, spnTimeSlice.getEditor().textProperty()));
	}

	/**
	 * 时间变更拆都数量变更
	 */
	private void sliceChange() {
		int startHour = getInt(txtStartHour);
		int startMinute = getInt(txtStartMinute);
		int endHour = getInt(txtEndHour);
		int endMinute = getInt(txtEndMinute);

		// Minimum is a tenth of the maximum and the default a fifth, each raised to 1 when below
		// 2. A maximum of 60 gives a range of 6 to 60 and a default of 12, and a maximum of 15
		// gives 1 to 15 and a default of 3. A maximum of 0 still gives a minimum of 1, so no slice
		// count passes.
		sliceMax = AlgoModel.computeSlice(startHour,startMinute,endHour,endMinute);
		sliceMin = sliceMax/10;
		sliceMin = sliceMin<2?1:sliceMin;

		int sliceDef = sliceMax/5;
		sliceDef = sliceDef<2?1:sliceDef;
		spnTimeSlice.getEditor().setText(String.valueOf(sliceDef));
	}

	/**
	 * 证券代码变更
	 */
	@Override
	protected void onSecurityChange() {
		// Clears quantity and both prices, hides their error labels, and sets both price
		// controllers to the new security's scale.
		super.onSecurityChange();
		// 此时已选中Item，清空界面数据
		spnQuantity.getEditor().clear();

		// 价格上下限
		spnPriceLow.getEditor().clear();
		spnPriceUp.getEditor().clear();

		lbQtyErr.setOpacity(0);
		lbLowErr.setOpacity(0);
		lbUpErr.setOpacity(0);
		ctrlPriceLow.setScale(getScale());
		ctrlPriceUp.setScale(getScale());
	}

	public boolean isOK(ButtonType bt) {
		// A read-only dialog closes without writing anything back to algo.
		if(algo.getAlgorithm().isReadOnly()) {
			return true;
		}
		algo.setBuy(rdoBuy.isSelected());
		algo.setFundAccId(accountMap.getFundAcc(cmbFundAcc.getEditor().getText()).getExtAccntId());
		algo.setSecAccId(accountMap.getSecAcc(cmbSecAcc.getEditor().getText(),"").getExtSecAccntId());
		// Grouping commas are stripped before parsing, so "1,000" becomes 1000; the slice count is
		// read the same way below.
		algo.setCount(Integer.valueOf(spnQuantity.getEditor().getText().replaceAll(",","")));

		algo.setPriceUp(getDouble(spnPriceUp));
		algo.setPriceLow(getDouble(spnPriceLow));

		algo.setStartHour(Integer.valueOf(txtStartHour.getText()));
		algo.setStartMinute(Integer.valueOf(txtStartMinute.getText()));
		algo.setEndHour(Integer.valueOf(txtEndHour.getText()));
		algo.setEndMinute(Integer.valueOf(txtEndMinute.getText()));

		// The aggression level comes from the raw value of the selected node.
		algo.setAggress(Integer.valueOf(cmbAggress.getValue().getRaw()));
		algo.setSlice(Integer.valueOf(spnTimeSlice.getEditor().getText().replaceAll(",","")));
		// Returning true lets the dialog close; an MException is logged and shown in an error
		// alert, and returning false keeps the dialog open for correction.
		try {
			if(algo.getAlgorithm().isUpdate()) {
				model.update(algo);
			} else {
				model.submit(algo);
			}
			return true;
		} catch(MException e1) {
			// 提交失败，弹框提示，不关闭界面
			logger.error(e1,e1);
			alert.alert(Alert.AlertType.ERROR,e1.getDesc());
			return false;
		}
	}

	private void initParam() {
		boolean isBuy = algo.getAlgorithm().getAlgoParam().isBuy();
		lbQty.setText(isBuy?"买入数量":"卖出数量");
		lbCanName.setText(isBuy?"可买数量":"可卖数量");
		rdoBuy.setSelected(isBuy);
		rdoSell.setSelected(!isBuy);
		cmbFundAcc.getEditor().setText(algo.getFundAccId());
		cmbSecAcc.getEditor().setText(algo.getSecAccId());

		String type = algo.getAlgorithm().getAlgoParam().getType();
		String market = algo.getAlgorithm().getAlgoParam().getMarket();
		String code = algo.getAlgorithm().getAlgoParam().getCode();
		String name = algo.getAlgorithm().getAlgoParam().getName();
		txtCode.setText(code);
		lbCode.setText(name);
		// The security's RefItem, if found, supplies the price scale and becomes the code field's
		// user data.
		RefItem item = refMng.getItem(type,market,code);

		if(!algo.getAlgorithm().isClear()) {
			if(item!=null) {
				txtCode.setText(code);
				lbCode.setText(name);
				txtCode.setUserData(item);
				// onSecurityChange clears quantity and prices, which is why they are refilled only
				// after this call.
				onSecurityChange();
			}
		} else {
			txtCode.setText(code);
			lbCode.setText(name);
			lbCanQty.setText("");
		}

		spnQuantity.getEditor().setText(String.valueOf(algo.getCount()));

		// Without a RefItem, prices are formatted to 3 decimal places.
		int scale = item==null?3:item.getScale();
		spnPriceUp.getEditor().setText(StringUtils.toStr(algo.getPriceUp(),scale));
		spnPriceLow.getEditor().setText(StringUtils.toStr(algo.getPriceLow(),scale));

		spnQuantity.getEditor().setText(String.valueOf(algo.getCount()));
		if(algo.getAlgorithm().isUpdate()) {
			// An update shows only the remaining quantity, for example 1000 ordered minus 300
			// dealt gives 700.
			spnQuantity.getEditor().setText(String.valueOf(algo.getCount()-algo.getAlgorithm().getAlgoParam().getDealCount()));
		}

		// Setting these fields fires sliceChange, which overwrites the slice editor, so the saved
		// slice count must be restored after them.
		txtStartHour.setText(AlgoModel.complement(algo.getStartHour()));
		txtStartMinute.setText(AlgoModel.complement(algo.getStartMinute()));
		txtEndHour.setText(AlgoModel.complement(algo.getEndHour()));
		txtEndMinute.setText(AlgoModel.complement(algo.getEndMinute()));

		MxNode root = cmbAggress.getValue();
		// Selects the child of the current root whose key matches the saved aggression level.
		MxNode leaf = root.getNode(String.valueOf(algo.getAggress()));
		cmbAggress.getSelectionModel().select(leaf);

		spnTimeSlice.getEditor().setText(String.valueOf(algo.getSlice()));

		String unit = QueryUtils.getUnit(type,market);
		lbUnit.setText(unit);
	}
}
