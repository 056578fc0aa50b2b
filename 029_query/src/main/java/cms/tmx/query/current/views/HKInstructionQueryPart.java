/*
 * Hong Kong (XHKG) instruction query view built on NeeqInstructionQueryPart that fills its table
 * from the injected HKInstructionModel. When the model's changed property is invalidated,
 * lstnModel snapshots the model list on the JavaFX thread, pushes it into mxList, orders rows by
 * id, reapplies the search filter and refreshes the table, which is bound to mxList. Setup runs
 * listener registration, column setup, refresh and focus in that order, and close detaches the
 * listener. Handing a row to sendEvent checks its market and step, updates available quantity, may
 * activate a part, then posts it on the event bus.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.ZeroDoubleTableCell;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.query.current.models.HKInstructionModel;
import cms.tmx.query.history.views.InstructionSideCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class HKInstructionQueryPart extends NeeqInstructionQueryPart {

    /* ------------------------------ Fields ------------------------------ */
    @Inject
    public HKInstructionModel hkModel;
    
    /**
     * Platform.runLater moves the rebuild onto the JavaFX thread, because the table and its items
     * may only be changed there, whatever thread invalidates the model.
     */
    private InvalidationListener lstnModel = (ob) -> {

        Platform.runLater(() -> {
            
            // The copy is taken while holding the model list's own monitor, so writers that lock
            // the same list cannot change it halfway through the copy.
            List<ObSimpleInstruction> newList = Collections.synchronizedList(new ArrayList<>());
            synchronized (getModel().getList().getList()) {
                newList.addAll(getModel().getList().getList());
            }
            mxList.update(newList, pd);
            handleCheckBox();           
            // Newest-first by id, e.g. ids 3, 7, 5 become 7, 5, 3; this runs after update and
            // handleCheckBox so those do not reorder it.
            Collections.sort(mxList.getList(), (o1, o2) -> o2.getId().compareTo(o1.getId()));
            // Called directly with a null observable to rerun the search filter over the new rows.
            lstnSearch.invalidated(null);
            tableNewInstruction.refresh();
            // Reapplies any column sort the user picked, which takes precedence over the id order
            // above.
            tableNewInstruction.sort();
        });
    };

    @FXML
    @Override
    public void initialize() {
        super.initialize();
        // Registering before createTable and refresh means a model change during setup still
        // triggers a rebuild.
        listener();
        createTable();
        refresh();
        onFocus();
    }

    @Override
    protected void listener() {
        // The same instance from getLstnModel is removed in close; removeListener only matches
        // that exact object.
        getModel().changedProperty().addListener(getLstnModel());
        lstnSearch.invalidated(null);
    }

    @PreDestroy
    private void close() {
        // Detaching on dispose stops the model from keeping this part alive and rebuilding a
        // disposed table.
        getModel().changedProperty().removeListener(getLstnModel());
    }

    @Override
    public HKInstructionModel getModel() {
        return hkModel;
    }

    @Override
    public void createTable() {

        // Each column reads a property of the row's ObSimpleInstruction; the option and detail
        // columns compute theirs through setOperate and setDetail.
        colInsId.setCellValueFactory(data -> data.getValue().idProperty());
        colLevelInfo.setCellValueFactory(data -> data.getValue().levelInfoProperty());
        colInsType.setCellValueFactory(data -> data.getValue().typeNameProperty());
        colInsStatus.setCellValueFactory(data -> data.getValue().statusNameProperty());
        colSide.setCellValueFactory(data -> data.getValue().sideNameProperty());
        colSide.setCellFactory(cell -> new InstructionSideCell<>());
        colSecId.setCellValueFactory(data -> data.getValue().securityCodeProperty());
        colSecName.setCellValueFactory(data -> data.getValue().securityNameProperty());
        colBeginTime.setCellValueFactory(data -> data.getValue().beginTimeProperty());
        colEndTime.setCellValueFactory(data -> data.getValue().endTimeProperty());
        colInsOption.setCellValueFactory(data -> setOperate(data.getValue()));
        colInsDetail.setCellValueFactory(data -> setDetail(data.getValue()));
        colInsInfo.setCellValueFactory(data -> data.getValue().errInfoProperty());
        // Both custom cells are given this part as their owner.
        colInsInfo.setCellFactory(cell -> new ErrInfoTableCell(this));
        colBelongTo.setCellValueFactory(data -> data.getValue().belongToProperty());
        colBelongTo.setCellFactory(cell -> new BelongToTableCell(this));
        colInsProgress.setCellValueFactory(data -> data.getValue().ratioProperty());
        colInsProgress.setCellFactory(cell -> new DoubleTableCell());
        colQty.setCellValueFactory(data -> data.getValue().totalExpectationQtyProperty());
        colQty.setCellFactory(cell -> new NumberTableCell());
        colInsPrice.setCellValueFactory(data -> data.getValue().insPriceStrProperty());
        colOrderAmount.setCellValueFactory(data -> data.getValue().orderAmountProperty());
        colOrderAmount.setCellFactory(cell -> new DoubleTableCell());
        colAvgPx.setCellValueFactory(data -> data.getValue().avgPxProperty());
        colAvgPx.setCellFactory(cell -> new ZeroDoubleTableCell());
        colCumAmount.setCellValueFactory(data -> data.getValue().cumAmountProperty());
        colCumAmount.setCellFactory(cell -> new ZeroDoubleTableCell());
        colSecuritySubType.setCellValueFactory(data -> data.getValue().securitySubTypeProperty());
        colMarket.setCellValueFactory(data -> data.getValue().marketProperty());
        colCumQty.setCellValueFactory(data -> data.getValue().cumQtyProperty());
        colCumQty.setCellFactory(cell -> new NumberTableCell());
        colTif.setCellValueFactory(data -> data.getValue().tifProperty());

        // These columns keep their factories but are taken off the table, so they are not shown.
        tableNewInstruction.getColumns().remove(colSecuritySubType);
        tableNewInstruction.getColumns().remove(colLevelInfo);
        tableNewInstruction.getColumns().remove(colOrderAmount);
        tableNewInstruction.getColumns().remove(colBeginTime);
        tableNewInstruction.getColumns().remove(colEndTime);

        // An empty Label makes an empty table show a blank area instead of the default placeholder
        // text.
        tableNewInstruction.setPlaceholder(new Label());

        TableUtils.orgnizeClmWidth(tableNewInstruction);// table自适应
        // The table shows mxList's list directly, so the sort in lstnModel reorders the rows.
        tableNewInstruction.setItems(mxList.getList());

        /* 双击设置 */ 
        tableDoubleClickHandler();
    }

    @Override
    protected void sendEvent(ObSimpleInstruction instruction) {
        // Null instructions and any outside the XHKG market are ignored without feedback.
        if(instruction==null) return;
        if(!"XHKG".equals(instruction.getSecMarket())) return;
        if (!instruction.getIsOrderStep() && !instruction.isIsApproveStep()) {
            this.alert.alert(Alert.AlertType.WARNING, "双击操作无效，请确认指令状态");
            return;
        }
        if (instruction.getIsOrderStep() || instruction.isIsApproveStep()) {
            try {
                // On MException the user gets an error alert, the error is logged and no event is
                // sent.
                this.getModel().udpateAvailableOrderQty(instruction);
            } catch (MException e) {
                this.alert.alert(Alert.AlertType.ERROR, "更新资源详情出错");
                logger.error("更新资源详情出错", e);
                return;
            }
        }
        MEvent eCall = new MEvent();
        MPart newPart = null;
        // Only these two detail types bring the execution or approval part to the front; other types still get
        // the event below without showing a part.
        if ("SimpleDetail".equals(instruction.getType())
                || "SimpleAlgoDetail".equals(instruction.getType())) {
            if (instruction.getIsOrderStep()) {
                // An order-step instruction opens the HK execution part.
                newPart = eps.findPart("cms.tmx.stock.cp.hk.execution");
            } else if (instruction.isIsApproveStep()) {
                // approved in 港股被动下单 (InstructionHkPassivePart), which takes approve-step instructions
                newPart = eps.findPart("cms.tmx.instructions.viewers.hk.part.InstructionHkPassivePart");
            } else {
                return;
            }
            // ACTIVATE shows the found part and brings it to the front.
            eps.showPart(newPart, EPartService.PartState.ACTIVATE);
        }
        eCall.put("instruction", instruction);
        // Every instruction that gets this far is posted under the key "instruction", including
        // types that opened no part.
        es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, eCall);
    }

    @Override
    protected InvalidationListener getLstnModel() {
        return lstnModel;
    }

    @Override
    public boolean premise(ObSimpleInstruction order) {
        // Tests the raw market value against "XHKG"; the order's market must be non-null here.
        if(order.getMarket().getRaw().equals("XHKG")) {
            return true;
        }else {
            return false;
        }
    }
}
