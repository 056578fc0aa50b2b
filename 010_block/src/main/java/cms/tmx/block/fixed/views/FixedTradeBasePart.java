/*
 * Gives the fixed-income trade panels their shared behaviour on top of the block trade base. It
 * falls back to the grandparent's FXML when none is found, fixes the price scale at 3, and limits
 * the selectable securities to BOND and FORWARD items on the XSHG market. The trade type combo is
 * built from the fixed_income_ord_type dictionary, and its value follows the buy or sell
 * direction. After base initialization, only the APPOINT_SHBONDBUY panel is shown.
 */
package cms.tmx.block.fixed.views;

import cms.tmx.block.views.BlockTradeBasePart;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.net.URL;
import java.util.Collection;
import java.util.stream.Collectors;

import javafx.fxml.FXML;

public class FixedTradeBasePart extends BlockTradeBasePart {
    @Override
    protected URL getFXMLLocation() {
        URL url = super.getFXMLLocation();
        // For a subclass such as FixedTradeAdvicePart, two getSuperclass steps reach
        // BlockTradeBasePart, so BlockTradeBasePart.fxml is looked up relative to that class.
        if(url == null){
            // fall back to the FXML named after the grandparent class
            url = (this.getClass().getSuperclass()).getSuperclass().getResource(this.getClass().getSuperclass().getSuperclass().getSimpleName() + ".fxml");
        }

        return url;
    }

    @Override
    protected void changePriceUnit() {
        // setScale is called only when the scale actually differs from 3.
        if(ctrlPrice.getScale() != 3){
            ctrlPrice.setScale(3);
        }
    }

    @Override
    protected void changeCmbTrdSubType() {
    }


    @Override
    protected void reloadCmbTrdType(){
        // The selected node is rewritten for the direction, with code "3" when buying and "4"
        // otherwise, and is then set back on the combo.
        MxNode node = cmbTrdType.getValue();
        if(isBuy()) {
            node.removeOthersAndAddThis("3");
            node.setRaw("3");
        }else {
            node.removeOthersAndAddThis("4");
            node.setRaw("4");
        }
        cmbTrdType.setValue(node);
    }

    @Override
    protected Collection<RefItem> getRefItems(){
        Collection<RefItem> items = refMng.getItems(new String[]{"BOND", "FORWARD"});
        // An item is kept only when its market equals "XSHG"; a null market is dropped because the
        // literal is the receiver of equals.
        return items.stream().filter(item -> "XSHG".equals(item.getMarket())).collect(Collectors.toList());
    }

    @Override
    protected void initComboBox(){
        buildCmbTrdType();
        // Selects the first dictionary entry and makes buy the default direction.
        cmbTrdType.getSelectionModel().select(0);
        buyRadio.setSelected(true);
    }

    @Override
    protected void buildCmbTrdType(){
        MxNode node = MxNodeFactory.createNew("fixed_income_ord_type");
        cmbTrdType.setItems(node.getNodes());
    }


    @Override
    @FXML
    public void initialize() {
        super.initialize();

        // Runs after super.initialize(), so the panel's children are replaced by the single
        // APPOINT_SHBONDBUY panel.
        blockTradePanel.getChildren().setAll(panelMap.get("APPOINT_SHBONDBUY"));
    }
}
