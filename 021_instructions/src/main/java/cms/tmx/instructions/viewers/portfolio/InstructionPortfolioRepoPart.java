/*
 * Turns the place part into a repo part. Before the parent setup, the algo node is marked as repo
 * and its first engine is selected. Reference items are limited to type "REPO", and after an order
 * the part opens the repo unfinished query part.
 */
package cms.tmx.instructions.viewers.portfolio;

import cms.tmx.define.MxConf;
import cms.tmx.entity.data.RefItem;

import java.net.URL;
import java.util.Collection;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class InstructionPortfolioRepoPart extends InstructionPortfolioPlacePart {

    @Inject
    public InstructionPortfolioRepoPart() {
    }

    @Override
    @FXML
    public void initialize() {

        algoNode.setRepo(true);
        algoNode.cmbEngine.getSelectionModel().clearSelection();
        algoNode.cmbEngine.getSelectionModel().select(0);

        // The labels are set after super.initialize because the parent's initialize sets its own
        // buy and sell labels, which these replace.
        super.initialize();

        buyRadio.setText("正回购");
        sellRadio.setText("逆回购");
        setBuySymbol("正回购");
        setSellSymbol("逆回购");
        algoNode.buyRadio.setText("正回购");
        algoNode.sellRadio.setText("逆回购");

        btnOrder.setText("正回购");
    }

    @Override
    protected boolean priceValid() {
        String tip3 = "未输入价格";
        if (!alert.check(model.isMktPrice() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3))
            return false;

        return true;
    }

    @Override
    protected Collection<RefItem> getRefItems() {
        return refMng.getItems(new String[]{"REPO"});
    }

    @Override
    protected URL getFXMLLocation() {
        // With no location from the parent, the layout file is named after the grandparent class,
        // InstructionPortfolioBasePart for an instance of this class, and resolved against load's
        // class.
        URL url = super.getFXMLLocation();
        if (url == null)
            url = load.getClass().getResource(getClass().getSuperclass().getSuperclass().getSimpleName() + ".fxml");
        return url;
    }
    //按设置在下单后打开回购未完成查询部件
    @Override
    protected void showPart(){
        if(preModel.isUnfinishedAfterOrder()) {
            uiService.showPart(MxConf.CCS_PORTF_REPO_TRADE_UNFINISHED_QUERY_PART);
        }
    }

}
