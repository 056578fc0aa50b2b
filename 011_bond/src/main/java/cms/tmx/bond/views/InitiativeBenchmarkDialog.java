/*
 * Dialog for editing active-benchmark pricing on a standard bond forward: a capital cost and a
 * yield-to-maturity formula for each of two deliverable bonds. setRefItem must be called before
 * the FXML loader runs initialize, because initialize reads both stored objects to fill the
 * fields. initialize also installs input formatters, formula autocompletion and validation checks.
 * When the dialog is confirmed, isOK writes the edited values back into the same settings object
 * the caller passed in.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.FormulaModel;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.LocalFilter;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.search.MatchConverter;
import cms.tmx.control.search.Search;
import cms.tmx.control.search.localSuggest;
import cms.tmx.entity.data.StdBondForward;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.ActiveBenchmarkPricingSettings;
import cms.tmx.utils.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public class InitiativeBenchmarkDialog extends DialogObj
{
    @FXML
    private TextField txtCode;
    @FXML
    private TextField txtPosCost;
    @FXML
    private Label lbPosCostErr;

    @FXML
    private Label lbDeliver1;
    @FXML
    private Label lbDeliver2;
    @FXML
    private TextField txtYtmFormula1;
    @FXML
    private Label lbYtmFormula1Err;
    @FXML
    private TextField txtYtmFormula2;
    @FXML
    private Label lbYtmFormula2Err;

    /**
     * Autocompletion state shared by both formula fields, with "]." passed as the completer's
     * local symbol.
     */
    private MatchConverter matchCt = new MatchConverter();
    private localSuggest spFormula = new localSuggest("].");

    private ActiveBenchmarkPricingSettings activeBenchmark;
    private StdBondForward refItem;

    @FXML
    private void initialize()
    {

        // The capital-cost pattern's alternatives cover 0–99 with up to two decimal places, or
        // exactly 100.
        this.txtPosCost.setTextFormatter(new MxFormatter("^((([0-9]|([1-9][0-9])))(\\.(\\d){0,2})?)|(100)$", 5));

        // 收益率公式自动补全
        spFormula.addPossibleSuggestions(new FormulaModel().values("xbond_ytm"));
        Search.bindAutoCompletion(txtYtmFormula1, spFormula, matchCt, spFormula.getLocalSymbol());
        Search.bindAutoCompletion(txtYtmFormula2, spFormula, matchCt, spFormula.getLocalSymbol());

        // Formula text is limited to letters, digits, + - * /, dots, square brackets, 【】,
        // parentheses, underscores and spaces.
        this.txtYtmFormula1.setTextFormatter(new TextFormatter<>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$", 300)));
        this.txtYtmFormula2.setTextFormatter(new TextFormatter<>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$", 300)));
        // A null refItem leaves the code field empty, and a null activeBenchmark leaves the other
        // fields empty.
        if (refItem != null)
        {
            this.txtCode.setText(refItem.getCode());
        }
        if (activeBenchmark != null)
        {
            Double posCost = activeBenchmark.getCapitalCost();
            // The cost is rounded HALF_UP to two decimals, then trailing zeros are stripped. For
            // example, 3.456 becomes "3.46", 2.50 becomes "2.5", and 100.0 becomes "100" because
            // toPlainString avoids the 1E+2 form.
            this.txtPosCost.setText(posCost != null
                    ? BigDecimal.valueOf(posCost).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
                    : "");
            Instrument deliver1 = activeBenchmark.getBond1();
            if (deliver1 != null)
            {
                // Each deliverable bond's security id is shown inside 【】 brackets, and a null bond
                // leaves its label unchanged.
                this.lbDeliver1.setText("【" + deliver1.getSecurityId() + "】");
            }
            Instrument deliver2 = activeBenchmark.getBond2();
            if (deliver2 != null)
            {
                this.lbDeliver2.setText("【" + deliver2.getSecurityId() + "】");
            }
            String ytmFormula1 = activeBenchmark.getBond1YtmFormula();
            this.txtYtmFormula1.setText(ytmFormula1 != null ? ytmFormula1 : "");
            String ytmFormula2 = activeBenchmark.getBond2YtmFormula();
            this.txtYtmFormula2.setText(ytmFormula2 != null ? ytmFormula2 : "");
        }

        // The checks are registered after the fields are filled, so validation starts from the
        // loaded values.
        registerCheck();
    }

    protected void registerCheck()
    {
        // Clearing the inherited mapValid first stops repeated calls from stacking duplicate
        // checks.
        mapValid.clear();
        // The binding sets the error text itself before failing. For example, an empty field shows
        // "请输入持仓成本", and "0.00" parses to 0 and shows "持仓成本应大于0".
        registerCheck(lbPosCostErr, Bindings.createBooleanBinding(() -> {
            if (this.txtPosCost.getText().isEmpty())
            {
                this.lbPosCostErr.setText("请输入持仓成本");
                return false;
            }
            if (StringUtils.parseDouble(txtPosCost.getText()) == 0)
            {
                this.lbPosCostErr.setText("持仓成本应大于0");
                return false;
            }
            return true;
        }, txtPosCost.textProperty()));

        // A formula field counts as valid whenever it is non-empty; its syntax is not checked
        // here.
        registerCheck(lbYtmFormula1Err, txtYtmFormula1.textProperty().isNotEmpty());

        registerCheck(lbYtmFormula2Err, txtYtmFormula2.textProperty().isNotEmpty());

    }

    /**
     * Stores the references as given; initialize reads them, so this must run before the FXML is
     * loaded.
     */
    public void setRefItem(StdBondForward refItem, ActiveBenchmarkPricingSettings activeBenchmark)
    {
        this.refItem = refItem;
        this.activeBenchmark = activeBenchmark;
    }

    @Override
    protected boolean isOK(ButtonType bt)
    {
        // The values are written regardless of which button was pressed, and the method always
        // returns true. Double.valueOf parses the raw cost text.
        activeBenchmark.setCapitalCost(Double.valueOf(txtPosCost.getText()));
        activeBenchmark.setBond1YtmFormula(txtYtmFormula1.getText());
        activeBenchmark.setBond2YtmFormula(txtYtmFormula2.getText());
        return true;
    }
}
