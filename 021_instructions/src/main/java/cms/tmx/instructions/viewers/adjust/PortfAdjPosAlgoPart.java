/*
 * Runs the portfolio-side version of the rebalancing algorithm panel. It fills the adjustment-way
 * and adjustment-type combos, and binds the capital combo to the portfolios held by the capital
 * model, keeping the two in step. A change in the combo pushes the portfolio into the model,
 * reruns the trial and clears the amount. setCapital opens PortfAdjPosCapitalDialog on the same
 * capital model. On OK it copies the chosen portfolio back into the combo; otherwise it resets the
 * model.
 */
package cms.tmx.instructions.viewers.adjust;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.entity.Portfolio;
import cms.tmx.instructions.models.adjust.AdjPosAlgoModel;
import cms.tmx.instructions.models.adjust.PortfAdjPosAlgoCapitalModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.util.Iterator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 【指令维护】- 调仓执行算法
 *
 */
public abstract class PortfAdjPosAlgoPart extends AdjPosAlgoPart<Portfolio> {
    private static final Logger logger = LogManager.getLogger(PortfAdjPosAlgoPart.class);


    @Override
    @FXML
    public void initialize() {
        super.initialize();
        this.lbCapital.setText("交易投组");

        // The code tree is copied into a new list before filtering, so removing the entry whose
        // raw code is "7" changes only this combo's items and leaves the created node's own child
        // list untouched.
        MxNode node = MxNodeFactory.create("adj_way_type", "1");
        ObservableList<MxNode> list = FxUtils.newList();
        list.addAll(node.getNodes());
        Iterator<MxNode> iterator = list.iterator();
        while (iterator.hasNext()) {
            MxNode nodeI = iterator.next();
            if (nodeI.getRaw().equals("7")) {
                iterator.remove();
            }
        }
        this.cmbAdjWay.setItems(list);
    }

    @Override
    protected void initCapital() {
        this.cmbCapital.setItems(FXCollections.observableList(this.getCapitalModel().getListPortf()));

        // Pushes the current selection, which is null if nothing is selected yet, so the model
        // starts out matching the combo before any change fires.
        getCapitalModel().selectedPortf(this.cmbCapital.getSelectionModel().getSelectedItem());

        // Each later change updates the model first, then clears and reruns the trial, then
        // empties the amount field.
        this.cmbCapital.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
            this.getCapitalModel().selectedPortf(now);
            this.clearThenTrial();
            this.txtAdjMoney.clear();
        });
    }

    @Override
    @FXML
    public void setCapital() {
        PortfAdjPosCapitalDialog obj = of.create(PortfAdjPosCapitalDialog.class);
        obj.setCapitalModel(this.getCapitalModel());
        MxDialog dialog = df.create(obj, "选择证券账号");

        if (dialog.launch().equals(ButtonType.OK)) {
            // Selecting the model's portfolio fires the listener from initCapital when it differs
            // from the current item, which also clears the trial and the amount.
            this.cmbCapital.getSelectionModel().select(this.getCapitalModel().getSelectedPortf());
            this.getModel().setItemAccount();
        } else {
            this.getCapitalModel().reset();
        }
    }

    @Override
    protected void setParam() {
        // Defaults to the first portfolio; the combo listener then passes it to the model.
        this.cmbCapital.getSelectionModel().select(0);
    }

    @Override
    protected void adjTypeControl() {
        // Each adjustment type stays only if the user passes the rights check for its function id.
        // Raw code "1" is checked against the ".derict" id and every other code against the
        // ".terget" id. If every type is removed, nothing is selected.
        Iterator<MxNode> iterator = this.cmbAdjType.getItems().iterator();
        while (iterator.hasNext()) {
            MxNode node = iterator.next();
            String funcId = "cms.tmx.instructions.part.port.adj.terget";
            if (node.getRaw().equals("1")) {
                funcId = "cms.tmx.instructions.part.port.adj.derict";
            }
            boolean authority = right.registerCheck(funcId);
            if (!authority) {
                iterator.remove();
            }
        }
        if (!this.cmbAdjType.getItems().isEmpty()) {
            this.cmbAdjType.getSelectionModel().select(0);
        }
    }

    @Override
    protected abstract AdjPosAlgoModel getModel();

    @Override
    protected abstract PortfAdjPosAlgoCapitalModel getCapitalModel();
}
