/*
 * Places portfolio basket orders as mail instructions. initialize() marks the injected info and
 * model objects as mail, builds the portfolio-account tree, sets the window titles and hands both
 * objects to the base class before its own setup runs. It then removes the gear entries "100" and
 * "-100". order() validates the selection and fills a confirmation dialog whose content depends on
 * the instruction panel type. After OK, it checks that sell positions are available for each
 * portfolio, submits through doAction(), posts a mail-position refresh event, reports the success
 * and failure counts and then refreshes the view.
 */
package cms.tmx.instructions.viewers.portfolio.basket.mail;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.WorkflowTemplete;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.entity.trade.instruction.BasketOrderAdvice;
import cms.tmx.entity.trade.instruction.BasketSecurityInst;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.trade.views.basket.BasketEntrustConfirmDialog;
import cms.tmx.utils.StringUtils;

import cn.hutool.core.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.inject.Inject;

public class InstructionPortfBsktMailInstructionPart extends InstructionPortfBsktMailBasePart {


    /**
     * Instruction model shared with the base class through setModel() in initialize(); order()
     * reads the selection, accounts and maps from it and doAction() submits through it.
     */
    @Inject
    private InstructionPortfBsktMailInstructionModel model;


    /**
     * Basket info object; it is flagged as mail in initialize() and passed to the base through
     * setBi(), and order() reads the chosen basket from it.
     */
    @Inject
    private InstructionPortfBsktInfoMailInstruction bi;

    /**
     * 初始化投组账号树结构面板，并绑定相关方法
     */
    @Override
    @FXML
    public void initialize() {

        // These mail settings and the account tree are prepared before super.initialize(), so the
        // base setup runs with mail-configured objects.
        bi.setMail(true);
        initPortfAccntModel();

        setBuySimbol("邮件指令下达");
        setSellSimbol("邮件指令下达");
        setBsSimbol("邮件指令下达");
        // The confirm symbol becomes the title of the confirmation dialog in order(); an empty
        // value falls back to the generic confirmation title.
        setConfirmSimbol("邮件指令下达确认");

        setBi(bi);
        setModel(model);


        // Runs only after setBi() and setModel(), so the base class works on this part's own info
        // object and model.
        super.initialize();

        // The gear entries are removed after the base setup has run, leaving these two values out
        // of the choices for mail instructions.
        model.getGear().removeNode("100");
        model.getGear().removeNode("-100");
    }

    /**
     * Defaults to panel type "1" and portfolio instruction type "1" for the distribution model. A
     * failed create() is logged and shown in an alert but not rethrown, so initialize() continues
     * without the tree.
     */
    private void initPortfAccntModel() {
        model.setInstructionPanelType("1");//默认投组指令面板
        instDistModel.setMail(true);
        instDistModel.setInstructType("1");//投组指令
        try {
            instDistModel.create();
        } catch (MException e) {
            logger.error("创建投组账号树失败", e);
            alert.alert(Alert.AlertType.ERROR, "创建投组账号树失败");
        }
    }


    @Override
    protected BasketSubmitResult doAction() throws MException {
        // Called from order() only after the sell-availability checks have passed or been
        // confirmed by the user.
        return model.submitInstruction();
    }

    @Override
    protected void showPart() {
        // The mail instruction query part opens only when the unfinished-after-order setting is
        // on; otherwise nothing is shown.
        if (settings.isUnfinishedAfterOrder())
            uiService.showPart(MxConf.CCS_PORTF_TRADE_INSTRUCTION_QUERY_MAIL_PART);

    }


    @FXML
    @Override
    protected void order() {
        // Each guard returns on failure. An empty account list is allowed only for panel types "3"
        // and "4".
        if (!getAlert().check(model.getAccList().size() > 0 || "3".equals(model.getInstructionPanelType()) || "4".equals(model.getInstructionPanelType()), Alert.AlertType.ERROR, getAccntSizeTip()))
            return;
        if (!getAlert().check(getBi().getBasket() != null, Alert.AlertType.ERROR, "未选择篮子"))
            return;
        if (!getAlert().check(model.getSelectedList().size() > 0, Alert.AlertType.ERROR, "未选择成份股"))
            return;
        if (!getAlert().check(model.getTotalQuantity() > 0, Alert.AlertType.ERROR, "交易数量不合法"))
            return;

        // Both sides are enabled, so getEntrustList() is asked for buy and sell components alike.
        boolean canStarBuy = true;
        boolean canStarSell = true;

        // Clearing both maps keeps expiry and trader entries from an earlier order out of this
        // dialog.
        model.getInsExpiredMap().clear();
        model.getFundTraderMap().clear();
        final BasketEntrustConfirmDialog entrustDialog = of.create(BasketEntrustConfirmDialog.class);
        entrustDialog.setInstructionPanelType(model.getInstructionPanelType());
        entrustDialog.setMail(true);
        entrustDialog.setInstructionType(model.isNormal() ? "5" : "13");// 普通篮子5，委托篮子13
        // Types "0" and "4" go straight to execution and show the component list with a difference
        // note; the other types show the entrust basket with trader settings.
        if ("0".equals(model.getInstructionPanelType()) || "4".equals(model.getInstructionPanelType())) {//直接成交
            entrustDialog.setInstruction(true);
            entrustDialog.setExecution(true);
            final ObservableList<BasketTradeItem> entrustList = FxUtils.newList();//实际委托的成份股
            entrustList.addAll(model.getEntrustList(canStarBuy, canStarSell));

            final FilteredList<BasketTradeItem> selectedItems = model.getItems().filtered(pd -> pd.isSelected() && pd.isVisible() && pd.getAvailableQty() > 0);//目标成份股
            // A subset of the target components whose amount, computed for the side whose raw code
            // is "49", comes out zero.
            final FilteredList<BasketTradeItem> errorItems = model.getItems().filtered(pd -> pd.isSelected() && pd.isVisible() && pd.getAvailableQty() > 0 && pd.getAmt(pd.getBsTrade().getRaw().equals("49")) == 0);

            final StringBuilder sb = new StringBuilder();//说明栏记录差异信息
            // For example, 10 target components and 8 actually entrusted give the note
            // "目标成分股10只，实际委托成分股8只," followed by any components without an amount.
            sb.append("目标成分股").append(selectedItems.size()).append("只，实际委托成分股").append(entrustList.size()).append("只,");
            for (BasketTradeItem basketTradeItem : errorItems) {
                // Suspended securities are left out of the missing-amount list.
                if (!(basketTradeItem.getItem().getMktItem().getStop().getValue())) {
                    sb.append(basketTradeItem.getItem().getRefItem().getCode()).append(basketTradeItem.getItem().getRefItem().getName()).append("未取到金额 ");
                }
            }

            entrustDialog.setEntrustInfo(sb.toString());
            // o2 is compared to o1, so the list is sorted by tip in descending order.
            Collections.sort(entrustList, (o1, o2) -> o2.getTip().compareTo(o1.getTip()));
            entrustDialog.setList(entrustList);
        } else {
            entrustDialog.setInstruction(true);
            entrustDialog.setExecution(false);
            entrustDialog.setBsSymbol(currentBsSimbol);
            ObservableList<BasketTradeItem> entrustBasket = model.getEntrustBasket();

            //两步指令或三步风控流程时，获取固定交易员
            if ("2".equals(model.getInstructionPanelType()) || "1".equals(model.getInstructionPanelType())) {
                for (BasketTradeItem entrust : entrustBasket) {
                    // Only portfolios whose workflow is the two-step instruction or three-step
                    // risk template get an appointed trader. Entries are keyed by account, so a
                    // later basket row for the same account replaces an earlier one.
                    WorkFlowDescriptor workFlow = model.getWorkFlowByPortfolioId(entrust.getPortfolioId());
                    if (workFlow != null) {
                        if (WorkflowTemplete.TWO_STEP_INST.getId() == workFlow.getId() || WorkflowTemplete.THREE_STEP_RISK.getId() == workFlow.getId()) {
                            AppointedTraderSetting traderSetting = model.buildTraderSetting(workFlow);
                            traderSetting.setWt(WorkflowTemplete.getWorkflowTemplete(workFlow.getId()));
                            model.getFundTraderMap().put(entrust.getAcc(), traderSetting);
                        }
                    }
                }
            }
            // The basket is fetched from the model again rather than reusing the local list
            // iterated above.
            entrustDialog.setList(model.getEntrustBasket());//实际委托的成份股
            entrustDialog.setInsExpiredMap(model.getInsExpiredMap());
            entrustDialog.setFundTraderMap(model.getFundTraderMap());
        }
        entrustDialog.setShowWarning(false);//邮件提交不显示预警

        final MxDialog dialog = df.create(entrustDialog, StringUtils.isEmpty(confirmSimbol) ? "下单确认" : confirmSimbol);

        // Any result other than OK ends the order with nothing submitted and no refresh.
        if (dialog.launch() == ButtonType.OK) {
            if (model.getInstruction() != null) {
                // The postil is stored on the current instruction when one exists, and always on
                // the model.
                model.getInstruction().setPostil(entrustDialog.getPostil());
            }
            model.setPostil(entrustDialog.getPostil());
            try {
                //下单前校验卖出指令对应的股份可用量
                List<BasketOrderAdvice> orderAdvices = model.getBasketOrderAdvice();
                List<String> portfolioIds = new ArrayList<String>();
                List<PInstructionManagement.CheckResult> checkRes = new ArrayList<PInstructionManagement.CheckResult>();
                // Each advice adds its portfolio id. Only sell items (side '2') become check
                // items, and the position check is called only for portfolios with at least one
                // sell, so its results build up in checkRes.
                for (BasketOrderAdvice advice : orderAdvices) {
                    portfolioIds.add(advice.getPortfolioId());
                    List<PInstructionManagement.CheckItem> items = new ArrayList<PInstructionManagement.CheckItem>();
                    List<BasketSecurityInst> basketSecInstList = advice.getItemList();
                    for (BasketSecurityInst basketSecInst : basketSecInstList) {
                        if (basketSecInst.getSide() != '2') //只有卖出的指令下达才需要判断。
                            continue;
                        PInstructionManagement.CheckItem.Builder newBuilder = PInstructionManagement.CheckItem.newBuilder();
                        newBuilder.setMarket(basketSecInst.getMarket());
                        newBuilder.setOrderQty(basketSecInst.getOrderQty());
                        newBuilder.setSecurityId(basketSecInst.getSecurityId());
                        newBuilder.setSecurityType(basketSecInst.getSecurityType());
                        newBuilder.setSubSecAccntId(basketSecInst.getSubSecAccntId());
                        items.add(newBuilder.build());
                    }
                    if (!CollectionUtil.isEmpty(items)) {
                        checkRes.addAll(model.getInsModel().checkAvalidPosition(advice.getPortfolioId(), "", "", items));
                    }
                }
                //开始校验投组是否允许下达
                if (!CollectionUtil.isEmpty(checkRes)) {
                    boolean permitOrder = true;
                    // Once one portfolio is refused, permitOrder() is not called for the rest;
                    // with ids A, B, C and B refused, C is never queried.
                    for (String portfolioId : portfolioIds) {
                        if (permitOrder) {
                            permitOrder = model.getInsModel().permitOrder(portfolioId);
                        }
                    }
                    //允许下达弹窗
                    if (permitOrder) {
                        StringBuilder sb = new StringBuilder("");
                        for (PInstructionManagement.CheckResult result : checkRes) {
                            RefItem item = null;
                            String secName = "";
                            // For the SHSC and SZSC markets, the lookup key joins the security
                            // type and the market; other markets use the security type alone.
                            if ("SHSC".equals(result.getMarket()) || "SZSC".equals(result.getMarket())) {
                                item = refMng.getItem((result.getSecurityType() + "" + result.getMarket()), result.getMarket(), result.getSecurityId());
                            } else {
                                item = refMng.getItem(result.getSecurityType(), result.getMarket(), result.getSecurityId());

                            }
                            if (null != item) {
                                secName = item.getName();
                            }
                            // One row per shortfall: the security id padded to 6, the name padded
                            // to 4, then the sell quantity and the available quantity.
                            sb.append(StringUtils.rightPad(result.getSecurityId(), 6)).append(StringUtils.rightPad(secName, 4)).append("卖出：").append(result.getOrderQty()).append(" 可用：").append(result.getAvalidPos()).append("\r\n");
                        }
                        // If the user declines, the method returns before submitting, and the
                        // later showPart() and reset steps are skipped as well.
                        boolean confirm = alert.alert(Alert.AlertType.CONFIRMATION, "指令的可用数量不足，是否继续下单？\r\n" + sb.toString());
                        if (!confirm) {
                            return;
                        }
                    } else {
                        //不允许下达
                        StringBuilder sb = new StringBuilder("");
                        for (PInstructionManagement.CheckResult result : checkRes) {
                            RefItem item = null;
                            String secName = "";
                            if ("SHSC".equals(result.getMarket()) || "SZSC".equals(result.getMarket())) {
                                item = refMng.getItem((result.getSecurityType() + "" + result.getMarket()), result.getMarket(), result.getSecurityId());
                            } else {
                                item = refMng.getItem(result.getSecurityType(), result.getMarket(), result.getSecurityId());

                            }
                            if (null != item) {
                                secName = item.getName();
                            }
                            sb.append(StringUtils.rightPad(result.getSecurityId(), 6)).append(StringUtils.rightPad(secName, 4)).append("卖出：").append(result.getOrderQty()).append(" 可用：").append(result.getAvalidPos()).append("\r\n");
                        }
                        // When any portfolio is refused, the shortfall list is shown as an error
                        // and nothing is submitted.
                        alert.alert(Alert.AlertType.ERROR, "指令的可用数量不足\r\n" + sb.toString());
                        return;
                    }
                }
                // Submission follows the checks, and the refresh event below is posted right after
                // it, even when the result is null.
                BasketSubmitResult submitResult = doAction();
                //通知刷新邮件持仓
                es.postEvent(MxTopic.REFRESH_MAIL_POSITION, null);

                if (submitResult != null) {
                    // The error alert type is used when at least one submission failed. The
                    // message goes through alert.check() with the negated order-tips setting, so
                    // that setting decides whether it appears.
                    if (submitResult.getFailedTimes().get() > 0) {
                        alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, "提交成功" + submitResult.getSuccessedTimes().get() + "笔" + " " + "失败" + submitResult.getFailedTimes().get() + "笔 " + submitResult.getDesc());

                    } else {
                        alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION, "提交成功" + submitResult.getSuccessedTimes().get() + "笔" + " " + "失败" + submitResult.getFailedTimes().get() + "笔 " + submitResult.getDesc());

                    }
                }
            } catch (MException e) {
                // MException messages are shown as they are; any other exception is shown with the
                // failure prefix. Both are logged, and the method still continues to the refresh
                // steps.
                getAlert().alert(Alert.AlertType.ERROR, e.getMessage());
                logger.error("投组篮子下达指令失败", e);
            } catch (Exception e) {
                getAlert().alert(Alert.AlertType.ERROR, "投组篮子下达指令失败" + e.toString());
                logger.error("投组篮子下达指令失败", e);
            }

            // Runs after a submission or a caught failure, but not after the early returns: it
            // shows the query part when configured, clears the search text and recalculates the
            // securities.
            showPart();
            searchTxt.setText("");
            model.calSecs();
        }
    }


}
