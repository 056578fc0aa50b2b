/*
 * Shows only the child orders of batch transfers in the margin order view. The search predicate,
 * copy and Excel export all drop orders whose parent id is empty, and afterTableRestore hides nine
 * columns (price, order type, amounts, margin, fill figures, reference and algorithm id). Copy
 * runs on the FX thread, while export snapshots the list and writes the file on the exe executor.
 */
package cms.tmx.query.margin.views;

import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.utils.FxUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

public class MarginBatchTransferOrderPart extends MarginOrderPart{

    @SuppressWarnings("unchecked")
    @Override
    protected void afterTableRestore() {
        // The columns are hidden after the parent's restore runs, so these visibility settings are
        // applied last.
        super.afterTableRestore();
        price.setVisible(false);//委托价格
        ordTypeDesc.setVisible(false);//委托方式
        orderAmount.setVisible(false);//委托金额
        frozenMargin.setVisible(false);//冻结保证金额
        avgPx.setVisible(false);//成交均价
        reference.setVisible(false);//参考账户
        algoId.setVisible(false);//算法编号
        cumQty.setVisible(false);//母单成交量
        donePercent.setVisible(false);//母单完成率
    }

    /**
     * 复制
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void copy() {
        ObservableList<SingleOrder> listExec = FxUtils.newList();
        // The snapshot is taken while holding the list's lock, and filtering then works on the
        // copy.
        synchronized (mxList.getList()) {
            listExec.addAll(mxList.getList());
        }
        // Keeps only orders with a non-empty parent id, the same rule predicate uses for display.
        List<SingleOrder> collect = listExec.stream().filter(item -> !item.getParentId().isEmpty()).collect(Collectors.toList());
        listExec.clear();
        listExec.addAll(collect);
        TableUtils.copyContentWithHead(tableView, listExec);
    }

    /**
     * 导出excel
     */
    @Override
    public void exportExcel() {
        List<SingleOrder> listExec = new ArrayList<>();
        synchronized (mxList.getList()) {
            listExec.addAll(mxList.getList());
        }
        // The file is written on exe, away from the FX thread; on failure the error is logged and
        // shown through runLater back on the FX thread.
        exe.execute(() -> {
            try {
                List<SingleOrder> collect = listExec.stream().filter(item -> !item.getParentId().isEmpty()).collect(Collectors.toList());
                ExcelUtils.writeExcel(tableView,collect,"融资融券委托查询");
            } catch (Exception e) {
                logger.error("导出EXCEL异常", e);
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            }
        });
    }

    /**
     * 搜索
     */
    @Override
    protected boolean predicate(SingleOrder en) {
        String text = searchText.getText().trim();
        // An order with no parent id is never shown, whatever the search text. Other orders match
        // on security id, security name, external order id or investor id, and an empty search
        // matches them all.
        if(en.getParentId().isEmpty()){
            return false;
        }
        if (en.getSecurityId().contains(text) || en.getSecurityName().contains(text) || en.getExtOrderId().contains(text) || en.getInvestorId().contains(text)) {
            return true;
        }
        return false;
    }
}
