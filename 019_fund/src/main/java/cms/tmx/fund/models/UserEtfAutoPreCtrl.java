/*
 * Keeps one user's ETF strategy-dialog preferences as plain fields and JavaFX properties, and
 * applies them to the strategy dialog's spinners. After injection, init subscribes the reload
 * handler to the settings-refresh event and sets defaults. doSet, or any refresh event, fetches
 * the settings for the panel type and menu given to setType, copies them in through
 * getUserSetting, then runs initControls. initControls reads its spinners from the dialog given to
 * setStrategyDialog, so that must be set before doSet or any refresh; while it is null,
 * getStrategyDialog() returns null and the call throws a NullPointerException.
 */
package cms.tmx.fund.models;

import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.EtfTradeSettings;
import cms.tmx.fund.views.StrategyDialog;
import cms.tmx.web.service.IUserSettingsService;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class UserEtfAutoPreCtrl {
	// 用户设置
	@Inject
	protected MEventService es;
	@Inject
	protected IUserSettingsService usMng;
	/**
	 * Together with menuId, this is the key passed to getSettingsDetail. Both stay null until
	 * setType is called, and while either is null no settings are fetched and only the controls
	 * are wired.
	 */
	protected String funcPanelType;
	protected String menuId;
	

	/**
	 * Starts true and initSet sets it true again; getUserSetting replaces it with whether the
	 * stored flag equals "1".
	 */
	private boolean popBeforeOrder = true;
	private boolean popBeforeCancel = true;
	/**
	 * Zero until init calls initSet, which sets 1. selectTwoOrAllPriceDecimal passes it unchanged
	 * to TextFieldUtils for each price spinner.
	 */
	private int priceChoose;

	private static final Logger logger = LogManager.getLogger(UserEtfAutoPreCtrl.class);	
	private StrategyDialog strategyDialog;

	// 初始化用户设置值
	private StringProperty fundAccnt = new SimpleStringProperty("");
	private StringProperty SecAccnt = new SimpleStringProperty("");
	private SimpleStringProperty defBenchmark = new SimpleStringProperty("");

	/**
	 * Loaded by getUserSetting and exposed through the property accessors. Of these properties,
	 * only the two price floats and the two quantity floats are handed to the spinner handlers in
	 * initControls.
	 */
	private DoubleProperty buyPriceFloat = new SimpleDoubleProperty(0.00);
	private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0.00);
	private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0.00);
	private DoubleProperty defBuyDiff = new SimpleDoubleProperty(0);
	private DoubleProperty defSellDiff = new SimpleDoubleProperty(0);
	private LongProperty buyQuantity = new SimpleLongProperty(0);
	private LongProperty sellQuantity = new SimpleLongProperty(0);
	private DoubleProperty upDownQuantityFloat = new SimpleDoubleProperty(0);
	private DoubleProperty leftRightQuantityFloat = new SimpleDoubleProperty(0);

	/**
	 * Runs after injection, so es is already set here. The reload field is ready because instance
	 * field initialisers run during construction.
	 */
	@PostConstruct
	public void init() {
		es.subscribe(MxDict.SETTINGS_REFRESH, reload);
		initSet();
	}
	
	/**
	 * Unsubscribes the same handler instance that init subscribed, so refresh events stop reaching
	 * this object once the container disposes of it.
	 */
	@PreDestroy	
	private void close(){
		es.unSubscribe(MxDict.SETTINGS_REFRESH, reload);
	}
	
	/**
	 * Unlike doSet, this handler logs a failed load and does not rethrow it. When the fetched
	 * settings are not EtfTradeSettings (null included, since instanceof is then false), it
	 * neither copies values nor rewires the controls.
	 */
	private MEventHandler reload = (event)->{
		if(funcPanelType == null || menuId == null){
			initControls();
			return;
		}
		try{
			BaseSettings basesetting = usMng.getSettingsDetail(funcPanelType, menuId);
			if(basesetting instanceof EtfTradeSettings ){
				EtfTradeSettings csts = EtfTradeSettings.class.cast(basesetting);
				getUserSetting(csts);
				initControls();
			}
		}catch (MException e) {
			logger.error("加载用户设置数据失败");
		}		
	};
	
	/**
	 * The finally block runs initControls whether the load succeeds, returns another settings
	 * type, or throws. A thrown MException still reaches the caller after the controls are wired.
	 */
	public void doSet() throws MException{
		if(funcPanelType !=null && menuId != null){
			try{
				BaseSettings basesetting = usMng.getSettingsDetail(this.funcPanelType, this.menuId);
				if(basesetting instanceof EtfTradeSettings ){
					EtfTradeSettings csts = EtfTradeSettings.class.cast(basesetting);
					getUserSetting(csts);
				}
			}catch (MException e) {
				throw e;
			}finally {
				this.initControls();				
			}
		}else{
			this.initControls();	
		}
		
	}
	
	/**
	 * Applies the current priceChoose to the editors of the threshold spinner and the two diff
	 * spinners; the quantity spinners are not touched.
	 */
	public void selectTwoOrAllPriceDecimal(){
		TextFieldUtils.selectTwoOrNoPriceDecimal(this.getPriceChoose(), this.getStrategyDialog().getSpnThreshold().getEditor());
		TextFieldUtils.selectTwoOrNoPriceDecimal(this.getPriceChoose(), this.getStrategyDialog().getSpnDiffBuy().getEditor());
		TextFieldUtils.selectTwoOrNoPriceDecimal(this.getPriceChoose(), this.getStrategyDialog().getSpnDiffSell().getEditor());			
	}
		
	/**
	 * Defaults used until stored settings arrive: both confirmation flags on, and priceChoose 1.
	 */
	private void initSet() {
		setPopBeforeOrder(true);
		setPopBeforeCancel(true);
		setPriceChoose(1);	
	}

	/**
	 * The parameter es shadows the injected event service. A flag becomes true only for the exact
	 * string "1": "1" gives true, while "0" or "Y" give false. A null flag throws
	 * NullPointerException from equals. A null default fund account also throws, which leaves the
	 * fields set before it updated and those after it unchanged.
	 */
	public void getUserSetting(EtfTradeSettings es) {
		setPopBeforeOrder(es.getPopBeforeOrder().equals("1") ? true : false);
		setPopBeforeCancel(es.getPopBeforeCancel().equals("1") ? true : false);
		setPriceChoose(es.getPriceChoose());
		setDefBuyDiff(es.getDefBuyDiff());
		setDefSellDiff(es.getDefSellDiff());
		setDefBenchmark(es.getDefBenchmark());
		setFundAccnt(es.getDefFundAccount().getInvestorId());
		setSecAccnt(es.getDefSecurityAccount());

		setUpDownPriceFloat(es.getUpDownPriceFloat());
		setLeftRightPriceFloat(es.getLeftRightPriceFloat());
		setBuyQuantity(es.getBuyQuantity());
		setSellQuantity(es.getSellQuantity());
		setUpDownQuantityFloat(es.getUpDownQuantityFloat());
		setLeftRightQuantityFloat(es.getLeftRightQuantityFloat());
		setBuyPriceFloat(es.getBuyPriceFloat());
	}

	/**
	 * Only stores the key and fetches nothing; call doSet, or wait for a refresh, to load the
	 * matching settings.
	 */
	public void setType(String funcPanelType,String menuId){
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}
	
	/**
	 * The three price spinners get the double handler with the price float pair, and both quantity
	 * spinners get the int handler with the quantity float pair. Each load calls this again, so it
	 * always works on the spinners of the dialog set at that moment.
	 */
	public void initControls() {
		SpinnerUtils.addDoubleArrowKeyHandler(this.getStrategyDialog().getSpnThreshold(), this.upDownPriceFloatProperty(),
				this.leftRightPriceFloatProperty());
		SpinnerUtils.addDoubleArrowKeyHandler(this.getStrategyDialog().getSpnDiffBuy(), this.upDownPriceFloatProperty(),
				this.leftRightPriceFloatProperty());
		SpinnerUtils.addDoubleArrowKeyHandler(this.getStrategyDialog().getSpnDiffSell(), this.upDownPriceFloatProperty(),
				this.leftRightPriceFloatProperty());
		SpinnerUtils.addIntArrowKeyHandler(this.getStrategyDialog().getSpnQtyBuy(), this.upDownQuantityFloatProperty(),
				this.leftRightQuantityFloatProperty());
		SpinnerUtils.addIntArrowKeyHandler(this.getStrategyDialog().getSpnQtySell(), this.upDownQuantityFloatProperty(),
				this.leftRightQuantityFloatProperty());

	}
	public boolean isPopBeforeOrder() {
		return popBeforeOrder;
	}

	public void setPopBeforeOrder(boolean popBeforeOrder) {
		this.popBeforeOrder = popBeforeOrder;
	}

	public boolean isPopBeforeCancel() {
		return popBeforeCancel;
	}

	public void setPopBeforeCancel(boolean popBeforeCancel) {
		this.popBeforeCancel = popBeforeCancel;
	}

	public int getPriceChoose() {
		return priceChoose;
	}

	public void setPriceChoose(int priceChoose) {
		this.priceChoose = priceChoose;
	}

	public final StringProperty fundAccntProperty() {
		return this.fundAccnt;
	}

	public final String getFundAccnt() {
		return this.fundAccntProperty().get();
	}

	public final void setFundAccnt(final String fundAccnt) {
		this.fundAccntProperty().set(fundAccnt);
	}

	public final StringProperty SecAccntProperty() {
		return this.SecAccnt;
	}

	public final String getSecAccnt() {
		return this.SecAccntProperty().get();
	}

	public final void setSecAccnt(final String SecAccnt) {
		this.SecAccntProperty().set(SecAccnt);
	}

	public final SimpleStringProperty defBenchmarkProperty() {
		return this.defBenchmark;
	}

	public final String getDefBenchmark() {
		return this.defBenchmarkProperty().get();
	}

	public final void setDefBenchmark(final String defBenchmark) {
		this.defBenchmarkProperty().set(defBenchmark);
	}

	public final DoubleProperty buyPriceFloatProperty() {
		return this.buyPriceFloat;
	}

	public final double getBuyPriceFloat() {
		return this.buyPriceFloatProperty().get();
	}

	public final void setBuyPriceFloat(final double buyPriceFloat) {
		this.buyPriceFloatProperty().set(buyPriceFloat);
	}

	public final DoubleProperty upDownPriceFloatProperty() {
		return this.upDownPriceFloat;
	}

	public final double getUpDownPriceFloat() {
		return this.upDownPriceFloatProperty().get();
	}

	public final void setUpDownPriceFloat(final double upDownPriceFloat) {
		this.upDownPriceFloatProperty().set(upDownPriceFloat);
	}

	public final DoubleProperty leftRightPriceFloatProperty() {
		return this.leftRightPriceFloat;
	}

	public final double getLeftRightPriceFloat() {
		return this.leftRightPriceFloatProperty().get();
	}

	public final void setLeftRightPriceFloat(final double leftRightPriceFloat) {
		this.leftRightPriceFloatProperty().set(leftRightPriceFloat);
	}

	public final DoubleProperty defBuyDiffProperty() {
		return this.defBuyDiff;
	}

	public final double getDefBuyDiff() {
		return this.defBuyDiffProperty().get();
	}

	public final void setDefBuyDiff(final double defBuyDiff) {
		this.defBuyDiffProperty().set(defBuyDiff);
	}

	public final DoubleProperty defSellDiffProperty() {
		return this.defSellDiff;
	}

	public final double getDefSellDiff() {
		return this.defSellDiffProperty().get();
	}

	public final void setDefSellDiff(final double defSellDiff) {
		this.defSellDiffProperty().set(defSellDiff);
	}

	public final LongProperty buyQuantityProperty() {
		return this.buyQuantity;
	}

	public final long getBuyQuantity() {
		return this.buyQuantityProperty().get();
	}

	public final void setBuyQuantity(final long buyQuantity) {
		this.buyQuantityProperty().set(buyQuantity);
	}

	public final LongProperty sellQuantityProperty() {
		return this.sellQuantity;
	}

	public final long getSellQuantity() {
		return this.sellQuantityProperty().get();
	}

	public final void setSellQuantity(final long sellQuantity) {
		this.sellQuantityProperty().set(sellQuantity);
	}

	public final DoubleProperty upDownQuantityFloatProperty() {
		return this.upDownQuantityFloat;
	}

	public final double getUpDownQuantityFloat() {
		return this.upDownQuantityFloatProperty().get();
	}

	public final void setUpDownQuantityFloat(final double upDownQuantityFloat) {
		this.upDownQuantityFloatProperty().set(upDownQuantityFloat);
	}

	public final DoubleProperty leftRightQuantityFloatProperty() {
		return this.leftRightQuantityFloat;
	}

	public final double getLeftRightQuantityFloat() {
		return this.leftRightQuantityFloatProperty().get();
	}

	public final void setLeftRightQuantityFloat(final double leftRightQuantityFloat) {
		this.leftRightQuantityFloatProperty().set(leftRightQuantityFloat);
	}
	
	/**
	 * Must be set before doSet, a refresh event, initControls or selectTwoOrAllPriceDecimal,
	 * because each of them dereferences it.
	 */
	public StrategyDialog getStrategyDialog() {
		return strategyDialog;
	}

	public void setStrategyDialog(StrategyDialog strategyDialog) {
		this.strategyDialog = strategyDialog;
	}

}
