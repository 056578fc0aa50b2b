/*
 * Dialog for editing a bond forward's hedge benchmark pricing settings: position cost, trade
 * formula and spread. The caller passes the forward and the settings object through setRefItem.
 * initialize copies their values into the fields and registers validation, and isOK writes the
 * edited values back into that same settings object.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.FormulaModel;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.DoubleStrConverter;
import cms.tmx.control.formatters.LocalFilter;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.search.MatchConverter;
import cms.tmx.control.search.Search;
import cms.tmx.control.search.localSuggest;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.StdBondForward;
import cms.tmx.http.api.strategy.dto.HedgeBenchmarkPricingSettings;
import cms.tmx.utils.StringUtils;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public class HedgeBenchmarkDialog extends DialogObj {
	
    @FXML
    private TextField txtCode;    // 可交割
    @FXML
    private TextField txtPosCost;    // 持仓成本
    @FXML
    private Label lbPosCostErr;
    @FXML
    private TextField txtDealFormula;    // 交易公式
    @FXML
    private Label lbDealFormulaErr;
    @FXML
    private Label lbSpread;    // 可交割1与可交割2的利差
    @FXML
    private TextField txtSpread;    // 可交割1与可交割2的利差
    
    private MatchConverter matchCt = new MatchConverter();
    private localSuggest spFormula = new localSuggest("].");
    
    private HedgeBenchmarkPricingSettings hedgeBenchmark;
    private RefItem refItem;

    @FXML
    private void initialize() {
        // The pattern describes a cost such as 12.34 or exactly 100.
        txtPosCost.setTextFormatter(new MxFormatter("^((([0-9]|([1-9][0-9])))(\\.(\\d){0,2})?)|(100)$", 5));
        // Formula suggestions come from the xswap formula list and are offered while typing in the
        // formula field.
        spFormula.addPossibleSuggestions(new FormulaModel().values("xswap"));
        Search.bindAutoCompletion(txtDealFormula, spFormula, matchCt, spFormula.getLocalSymbol());
        txtDealFormula
        .setTextFormatter(new TextFormatter<>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$", 300)));
        txtSpread.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(), null, new DoubleFilter(true, 3, 2)));
        
        // Both fields are read here, so they take effect only if setRefItem runs before the FXML
        // initialize.
        if (refItem != null) {
        	txtCode.setText(refItem.getCode());
        }
        if (hedgeBenchmark != null) {
        	// 设置持仓成本
        	Double posCost = hedgeBenchmark.getCapitalCost();
        	txtPosCost.setText(posCost != null ? String.valueOf(posCost) : "");
        	// 设置交易公式
        	String dealFormula = hedgeBenchmark.getFormula();
        	txtDealFormula.setText(dealFormula != null ? dealFormula : "");
        	// 设置可交割标识
        	String spreadSymbol = lbSpread.getText();
        	spreadSymbol = spreadSymbol.replace("可交割2", hedgeBenchmark.getBond2().getSecurityId());
        	spreadSymbol = spreadSymbol.replace("可交割1", hedgeBenchmark.getBond1().getSecurityId());
        	lbSpread.setText(spreadSymbol);
        	// 设置利差
        	Double spread = hedgeBenchmark.getSpread();
        	txtSpread.setText(spread != null ? String.valueOf(spread) : "");
        }

        registerCheck();
    }

    protected void registerCheck() {
        // Clears earlier checks so that calling this again does not register the fields twice.
        mapValid.clear();
        // Position cost is valid only when it is non-empty and does not parse to zero; e.g. "0.00"
        // shows the greater-than-zero message, while "5" passes.
        registerCheck(lbPosCostErr, Bindings.createBooleanBinding(() -> {
        	if (txtPosCost.getText().isEmpty()) {
        		lbPosCostErr.setText("请输入持仓成本");
        		return false;
        	}
        	if (StringUtils.parseDouble(txtPosCost.getText()) == 0D) {
        		lbPosCostErr.setText("持仓成本应大于0");
        		return false;
        	}
        	return true;
        }, txtPosCost.textProperty()));
        // The formula only needs to be non-empty.
        registerCheck(lbDealFormulaErr, txtDealFormula.textProperty().isNotEmpty());
    }

    public void setRefItem(StdBondForward refItem, HedgeBenchmarkPricingSettings hedgeBenchmark) {
        this.refItem = refItem;
        this.hedgeBenchmark = hedgeBenchmark;
    }
    
    protected boolean isOK(ButtonType bt) {
    	// Writes back into the object passed to setRefItem, so hedgeBenchmark must be non-null
    	// here; the method always returns true.
    	hedgeBenchmark.setCapitalCost(StringUtils.parseDouble(txtPosCost.getText()));
    	hedgeBenchmark.setFormula(txtDealFormula.getText());
    	hedgeBenchmark.setSpread(StringUtils.parseDouble(txtSpread.getText()));
    	return true;
    }
}
