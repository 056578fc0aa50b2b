/*
 * Builds the data-entry dialog for a standard bond forward, in which a contract code is chosen and
 * an IRR, a spread and a bid and offer yield source for each of two delivery bonds are entered.
 * initialize runs four steps in a fixed order. First the contract and delivery-bond maps are
 * loaded. Next the yield combo boxes are filled. Last, validation bindings are registered that
 * read those maps. The security check also acts on the dialog as it validates: it fills the active
 * and inactive delivery-bond fields and records their markets in activeMarket and inactiveMarket.
 * It also sets refItem to the contract for the typed code.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.SecFormatter;
import cms.tmx.bond.models.BondForwardPricingModel;
import cms.tmx.bond.models.StdBondForwardModel;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.Formatter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.StdBondForward;
import cms.tmx.entity.data.StdBondForwardDeliver;
import cms.tmx.javafx.utils.FxUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BondForwardDialog extends DialogObj {

    private static final Logger logger = LogManager.getLogger(BondForwardDialog.class);

    @FXML
    protected TextField txtSecurity;
    @FXML
    protected Spinner<Double> spnIrr;
    @FXML
    protected TextField txtActiveSecurity;
    @FXML
    protected ComboBox<String> cmbActiveBidYtm;
    @FXML
    protected ComboBox<String> cmbActiveOfferYtm;
    @FXML
    protected TextField txtInactiveSecurity;
    @FXML
    protected ComboBox<String> cmbInactiveBidYtm;
    @FXML
    protected ComboBox<String>  cmbInactiveOfferYtm;
    @FXML
    protected Spinner<Double> spnDiff;
    @FXML
    protected Label lbSecurityErr;
    @FXML
    protected Label lbIrrErr;
    @FXML
    protected Label lbActiveBidYtmErr;
    @FXML
    protected Label lbActiveOfferYtmErr;
    @FXML
    protected Label lbInactiveBidYtmErr;
    @FXML
    protected Label lbInactiveOfferYtmErr;
    @FXML
    protected Label lbDiffErr;

    @FXML
    protected Label lbPercentActiveBid;
    @FXML
    protected Label lbPercentInactiveBid;
    @FXML
    protected Label lbPercentActiveOffer;
    @FXML
    protected Label lbPercentInactiveOffer;

    @Inject
    protected BondForwardPricingModel priceModel;

    @Inject
    protected StdBondForwardModel model;
    /** 模糊搜索的缓存 */
    private SecSuggest.StrSuggest suggestFundBid = SecSuggest.getStrSuggest();
    private SecSuggest.StrSuggest  suggestFundOffer = SecSuggest.getStrSuggest();

    @Inject
    protected MxAlert alert;

    @Inject
    protected IRefDataMng ref;

    @Inject
    protected MEventService es;

    @Inject
    protected MObjFactory of;

    /**
     * Suggestion source for the contract code field, filled once from codeList in initSecurity.
     */
    private StdSecSuggest suggest = new StdSecSuggest();

    private Collection<RefItem> codeList = new ArrayList<>();

    /**
     * Set by the security check binding to the contract matching the typed code, or null when no
     * contract matches.
     */
    protected RefItem refItem = null;

    /** securityClass -> StdBondForwardDeliver */
    public Map<String,List<StdBondForwardDeliver>> map = new HashMap<>();

    /**
     * Contract code to forward contract, holding only contracts whose status is "B"; a code
     * missing here is reported as invalid.
     */
    public Map<String, StdBondForward> mapStdBond = new HashMap<>();

    protected DoubleSpinnerCtrl ctrlSpnIrr = new DoubleSpinnerCtrl(true, 12, 4);

    protected DoubleSpinnerCtrl ctrlSpnDiff = new DoubleSpinnerCtrl(true, 12, 2);

    /**
     * Markets of the single active and inactive delivery bonds, written only when the security
     * check passes; they keep their last values after a failed check.
     */
    protected String activeMarket = "";
    protected String inactiveMarket = "";

    @FXML
    public void initialize() {
        // The maps must be filled before registerCheck, because the security binding reads
        // mapStdBond and map when it is evaluated.
        initSecurity();
        initDiliverSecurity();
        initYield();
        registerCheck();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	private void initSecurity() {
    	// Falls back to the "SBFWD" reference type only when "FORWARD" yields no items at all.
    	Collection<RefItem> refs = ref.getItems(new String[]{"FORWARD"});
    	if (refs.isEmpty())refs = ref.getItems(new String[]{"SBFWD"});
		for(RefItem ref:refs) {
			if(ref instanceof StdBondForward){
				StdBondForward std = (StdBondForward)ref;
				// Only contracts with status "B" can be picked or validated; other contracts are
				// left out of both codeList and mapStdBond.
				if(std.getStatus().equals("B")) {
					codeList.add(ref);
					mapStdBond.put(std.getCode(), std);
				}
			}
		}
		suggest.addPossibleSuggestions(codeList);

		AutoCompletion<RefItem> auto = Search.bindAutoCompletion(txtSecurity, suggest, of.create(SecConverter.class));
		auto.setPrefWidth(350);
		txtSecurity.setTextFormatter(new SecFormatter("[A-Za-z0-9_]*",12));
	}

	private void initDiliverSecurity(){
    	Collection<RefItem> delivers = ref.getItems(new String[]{"SBFWDDELIVER"});

    	for(RefItem item:delivers){
    		if(item instanceof StdBondForwardDeliver){
    			StdBondForwardDeliver deliver = (StdBondForwardDeliver) item;
    			// Creates the list the first time a security class is seen, so deliveries that
    			// share a class collect in one list.
    			if(map.get(deliver.getSecurityClass()) == null){
					map.put(deliver.getSecurityClass(),new ArrayList<>());
				}
    			map.get(deliver.getSecurityClass()).add(deliver);
			}
		}
	}

	private void initYield(){
		ObservableList<String> listBid = FxUtils.newList();
		listBid.add("BID_最优");
		listBid.add("BID_国际");
		listBid.add("BID_国利");
		listBid.add("BID_信唐");
		listBid.add("BID_中诚");
		listBid.add("BID_平安");

		ObservableList<String> listOffer = FxUtils.newList();
		listOffer.add("OFR_最优");
		listOffer.add("OFR_国际");
		listOffer.add("OFR_国利");
		listOffer.add("OFR_信唐");
		listOffer.add("OFR_中诚");
		listOffer.add("OFR_平安");

		// Both bid combos share one list instance and both offer combos share another, so a change
		// to a list shows in both of its boxes.
		cmbActiveBidYtm.setItems(listBid);
		cmbInactiveBidYtm.setItems(listBid);
		cmbActiveOfferYtm.setItems(listOffer);
		cmbInactiveOfferYtm.setItems(listOffer);
		suggestFundBid.addPossibleSuggestions(listBid);
		suggestFundOffer.addPossibleSuggestions(listOffer);
		Search.bindAutoCompletion(cmbActiveBidYtm.getEditor(),suggestFundBid);
		Search.bindAutoCompletion(cmbActiveOfferYtm.getEditor(),suggestFundOffer);
		Search.bindAutoCompletion(cmbInactiveBidYtm.getEditor(),suggestFundBid);
		Search.bindAutoCompletion(cmbInactiveOfferYtm.getEditor(),suggestFundOffer);
		// Typing in the active bid editor selects the typed text and closes the popup; the other
		// three editors do not get this listener.
		cmbActiveBidYtm.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
			cmbActiveBidYtm.getSelectionModel().select(newValue);
			cmbActiveBidYtm.hide();
		});

		// The percent label is shown while the text is empty or parses as a number, e.g. "3.25".
		// It is hidden for a source name from the list.
		lbPercentActiveBid.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			String text = cmbActiveBidYtm.getEditor().getText();
			if(text.isEmpty())return true;
			try{
				Double.parseDouble(text);
			}catch (Exception e){
				return false;
			}
			return true;
		},cmbActiveBidYtm.getEditor().textProperty()));

		lbPercentActiveOffer.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			String text = cmbActiveOfferYtm.getEditor().getText();
			if(text.isEmpty())return true;
			try{
				Double.parseDouble(text);
			}catch (Exception e){
				return false;
			}
			return true;
		},cmbActiveOfferYtm.getEditor().textProperty()));

		lbPercentInactiveBid.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			String text = cmbInactiveBidYtm.getEditor().getText();
			if(text.isEmpty())return true;
			try{
				Double.parseDouble(text);
			}catch (Exception e){
				return false;
			}
			return true;
		},cmbInactiveBidYtm.getEditor().textProperty()));

		lbPercentInactiveOffer.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			String text = cmbInactiveOfferYtm.getEditor().getText();
			if(text.isEmpty())return true;
			try{
				Double.parseDouble(text);
			}catch (Exception e){
				return false;
			}
			return true;
		},cmbInactiveOfferYtm.getEditor().textProperty()));

		// Starts every yield box on its first list entry.
		cmbActiveBidYtm.getSelectionModel().select(0);
		cmbActiveOfferYtm.getSelectionModel().select(0);
		cmbInactiveBidYtm.getSelectionModel().select(0);
		cmbInactiveOfferYtm.getSelectionModel().select(0);
	}
	
	protected void registerCheck() {
    	ctrlSpnIrr.ctrl(spnIrr);
		// The editor accepts either a number with no leading zero and up to four decimals, such as
		// "0.1234" or "12.5", or a word of letters, digits, underscores and CJK characters, so
		// both typed yields and listed source names pass.
		cmbActiveBidYtm.getEditor().setTextFormatter(new Formatter("^((([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,4})?)|([A-Za-z0-9_\u4e00-\u9fa5]*)$",12));
		cmbActiveOfferYtm.getEditor().setTextFormatter(new Formatter("^((([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,4})?)|([A-Za-z0-9_\u4e00-\u9fa5]*)$",12));
		cmbInactiveBidYtm.getEditor().setTextFormatter(new Formatter("^((([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,4})?)|([A-Za-z0-9_\u4e00-\u9fa5]*)$",12));

		cmbInactiveOfferYtm.getEditor().setTextFormatter(new Formatter("^((([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,4})?)|([A-Za-z0-9_\u4e00-\u9fa5]*)$",12));

		ctrlSpnDiff.ctrl(spnDiff);
		// Pairs each required field with its error label through the inherited registerCheck
		// overload, using non-empty editor text as the condition.
		registerCheck(lbIrrErr, spnIrr.getEditor().textProperty().isNotEmpty());
		registerCheck(lbActiveBidYtmErr,cmbActiveBidYtm.getEditor().textProperty().isNotEmpty());
		registerCheck(lbActiveOfferYtmErr,cmbActiveOfferYtm.getEditor().textProperty().isNotEmpty());
		registerCheck(lbInactiveBidYtmErr,cmbInactiveBidYtm.getEditor().textProperty().isNotEmpty());
		registerCheck(lbInactiveOfferYtmErr,cmbInactiveOfferYtm.getEditor().textProperty().isNotEmpty());
		registerCheck(lbDiffErr, spnDiff.getEditor().textProperty().isNotEmpty());
		// Re-evaluated on every change to the contract code. It first clears both delivery fields,
		// so they stay empty unless the code passes every check below.
		registerCheck(lbSecurityErr, Bindings.createBooleanBinding(() -> {
			txtActiveSecurity.clear();
			txtInactiveSecurity.clear();
			String security = txtSecurity.getText();
			refItem = mapStdBond.get(security);

			logger.info(security);
			if (security.isEmpty()) {
				lbSecurityErr.setText("请输入合约代码");
				return false;
			}

			if(refItem == null){
				lbSecurityErr.setText("合约代码无效");
				return false;
			}

			List<StdBondForwardDeliver> des = map.get(security);
			// A contract counts as configured only when at least one delivery bond is grouped
			// under its code.
			if(des == null || des.size() == 0){
				lbSecurityErr.setText("该合约未设置交割券");
				return false;
			}

			// Counts deliveries by flag. getActive() == 1 is active and any other value is
			// inactive. For example, two deliveries with flags 1 and 0 pass, while flags 1, 1 and
			// 0 fail as a non-unique active bond.
			int active = 0;
			int inactive = 0;

			for (StdBondForwardDeliver de : des) {
				if (de.getActive() == 1) {
					active++;
				} else {
					inactive++;
				}
			}

			if (active == 0) {
				lbSecurityErr.setText("该合约未设置活跃券");
				return false;
			} else if (active > 1) {
				lbSecurityErr.setText("该合约设置的活跃券不唯一");
				return false;
			} else if (inactive == 0) {
				lbSecurityErr.setText("该合约未设置非活跃券");
				return false;
			} else if (inactive > 1) {
				lbSecurityErr.setText("该合约设置的非活跃券不唯一");
				return false;
			} else {
				for (StdBondForwardDeliver deliver : map.get(security)) {
					// Shows the part of the code after the first dot, so "X.123" becomes "123". A
					// code with no dot gives index -1 and is shown whole.
					int index = deliver.getCode().indexOf(".");
					if(deliver.getActive() == 1){
						txtActiveSecurity.setText(deliver.getCode().substring(index+1));
						activeMarket = deliver.getMarket();
					}else{
						txtInactiveSecurity.setText(deliver.getCode().substring(index+1));
						inactiveMarket = deliver.getMarket();
					}
				}
				return true;
			}
		}, txtSecurity.textProperty()));
	}
}
