/*
 * Lets the user pick one shareholder account per exchange from a table with a checkbox column and
 * the investor security id. The caller must set the list with setSecDisList before the FXML loads,
 * because initialize binds the table to it and reapplies selections. Being a singleton, the dialog
 * keeps selectedMap between openings. On confirm, isOK records the checked rows per exchange into
 * selectedMap. The next reSelectSec uses that map to restore the choice, and clearSelected makes
 * it fall back to defaults.
 */
package cms.tmx.block.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.entity.trade.CcsAccountDistribution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class BlockSecSetDialog extends DialogObj {

    @FXML
    private TableView<CcsAccountDistribution> tableSec;

    @FXML
    private TableColumn<CcsAccountDistribution, Boolean> colSelected; // 选择

    @FXML
    private TableColumn<CcsAccountDistribution, String> colInvestorSecId; // 股东账户

    private ObservableList<CcsAccountDistribution> secDisList;
    /**
     * Keyed by the exchange's raw code, so it holds at most one account per exchange.
     */
    private Map<String,CcsAccountDistribution> selectedMap = new HashMap<String,CcsAccountDistribution>();

    @FXML
    private void initialize() {
        createTable();
        reSelectSec();
    }

    /**
     * Only sets checks and never clears them. With an empty map, the first XSHG row and the first
     * XSHE row found are checked. For example, rows XSHE-a, XSHG-b and XSHG-c check a and b.
     */
    private void reSelectSec() {
        if(selectedMap.isEmpty()) {
            // 未选过时，每个交易所默认选中第一个股东账户
            Boolean xshgF = false;
            Boolean xsheF = false;
            for (CcsAccountDistribution dist : secDisList) {
                if("XSHG".equals(dist.getSecAcc().getExchange().getRaw()) && xshgF==false) {
                    xshgF = true;
                    dist.setSelected(true);
                }
                if("XSHE".equals(dist.getSecAcc().getExchange().getRaw()) && xsheF==false) {
                    xsheF = true;
                    dist.setSelected(true);
                }
            }
        }else {
            for (CcsAccountDistribution dist : secDisList) {
                // Matches rows with equals on the distribution objects, so stored entries must
                // equal rows of the current list to be checked again.
                if(selectedMap.values().contains(dist)) {
                    dist.setSelected(true);
                }
            }
        }
    }

    private void createTable() {
        colSelected.setCellValueFactory(data -> data.getValue().selectedProperty());
        colSelected.setCellFactory(data -> new BlockCheckBoxTableCell());
        colSelected.setSortable(false);
        colSelected.getTableView().setEditable(true);

        colInvestorSecId.setCellValueFactory(data -> data.getValue().getSecAcc().inverstorSecIdProperty());
        tableSec.setItems(secDisList);
    }

    public void clearSelected() {
        this.selectedMap.clear();
    }

    /**
     * Always accepts. Each checked row overwrites the entry for its exchange, while an exchange
     * with no checked row keeps its earlier entry.
     */
    protected boolean isOK(ButtonType bt) {
        List<CcsAccountDistribution> selectedList = secDisList.stream().filter(item -> item.isSelected()).collect(Collectors.toList());
        for (CcsAccountDistribution ccsAccountDistribution : selectedList) {
            this.selectedMap.put(ccsAccountDistribution.getSecAcc().getExchange().getRaw(), ccsAccountDistribution);
        }
        return true;
    }

    public ObservableList<CcsAccountDistribution> getSecDisList() {
        return secDisList;
    }

    public void setSecDisList(ObservableList<CcsAccountDistribution> secDisList) {
        this.secDisList = secDisList;
    }
    
    public Map<String,CcsAccountDistribution> getSelectedMap(){
        return selectedMap;
    }

    /**
     * Copies into the existing map rather than keeping the argument, so later isOK updates leave
     * the caller's map alone.
     */
    public void setSelectedMap(Map<String,CcsAccountDistribution> secSelectList) {
        this.selectedMap.clear();
        this.selectedMap.putAll(secSelectList);
    }


    /**
     * Each non-empty cell gets a new CheckBox bound two-way to the row's selected property.
     * Checking it unchecks every other row on the same exchange with a different external account
     * id, which keeps one choice per exchange.
     */
    public class BlockCheckBoxTableCell extends CheckBoxTableCell<CcsAccountDistribution, Boolean> {

        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);

            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                CcsAccountDistribution dist = CcsAccountDistribution.class.cast(getTableRow().getItem());

                // A checked cell is disabled, so a choice changes only when another account on the
                // same exchange is checked.
                disableProperty().bind(dist.selectedProperty());

                try {
                    CheckBox checkbox = new CheckBox();
                    checkbox.selectedProperty().bindBidirectional(dist.selectedProperty());
                    // 选中时取消同一交易所下其他股东账户的选中
                    checkbox.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                        if (newValue) {
                            for (CcsAccountDistribution ccsDist : BlockCheckBoxTableCell.this.getTableView().getItems()) {
                                if (!dist.getSecAcc().getExtSecAccntId().equals(ccsDist.getSecAcc().getExtSecAccntId())) {
                                    if (dist.getSecAcc().getExchange().getRaw().equals(ccsDist.getSecAcc().getExchange().getRaw())) {
                                        ccsDist.setSelected(false);
                                    }
                                }
                            }
                        }

                    });
                    setGraphic(checkbox);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
