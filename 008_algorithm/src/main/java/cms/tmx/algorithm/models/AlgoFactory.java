/*
 * Opens the editing or viewing dialog for an algorithm order. Events on the ALGO_DIALOG and
 * ALGO_UPDATE topics, or direct calls, carry an AlgoBaseOrder. setupAlgo or updateAlgo copies the
 * order's parameters onto its Algorithm and sets mode flags for the life of the dialog. launch
 * then picks a dialog class by numeric algorithm type, wraps it through DialogFactory and shows
 * it. Success means the user closed it with an OK_DONE button. subscribe must be called once
 * before events reach this singleton.
 */
package cms.tmx.algorithm.models;

import cms.tmx.algorithm.viewers.AlgoEnhanceLiquidityDialog;
import cms.tmx.algorithm.viewers.AlgoFollowUpDialog;
import cms.tmx.algorithm.viewers.AlgoLimitTwapDialog;
import cms.tmx.algorithm.viewers.AlgoMiseDefaultDialog;
import cms.tmx.algorithm.viewers.AlgoMiseWapDialog;
import cms.tmx.algorithm.viewers.AlgoNodeDialog;
import cms.tmx.algorithm.viewers.AlgoRangeTradeDialog;
import cms.tmx.algorithm.viewers.AlgoTwapDialog;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.Algorithm;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class AlgoFactory {

    private static final Logger logger = LogManager.getLogger(AlgoFactory.class);

    @Inject
    private MEventService es;

    @Inject
    private MObjFactory of;

    @Inject
    private DialogFactory df;

    /**
     * Each topic is bound to one handler; the event variants pull the AlgoBaseOrder out of the
     * MEvent and go through the same private paths as direct callers.
     */
    public void subscribe() {
        es.subscribe(MxTopic.ALGO_DIALOG, event -> {
            dialog(event);
        });
        es.subscribe(MxTopic.ALGO_UPDATE, event -> {
            updateAlgo(event);
        });
    }

    /**
     * When copy is true the dialog opens editable with the clear flag off; otherwise it opens
     * read-only. The return value is launch's OK result.
     */
    public boolean dialog(AlgoBaseOrder abo, boolean copy){
        return setupAlgo(abo, copy);
    }

    public void dialog(MEvent event) {
        AlgoBaseOrder abo = event.getObj(AlgoBaseOrder.class);
        setupAlgo(abo, false);
    }

    public void updateAlgo(MEvent event) {
        AlgoBaseOrder abo = event.getObj(AlgoBaseOrder.class);
        updateAlgo(abo);
    }

    /**
     * The flags are set just before launch and restored right after it returns, so they describe
     * the mode only while the dialog is open. The restored values are clear=true and
     * readOnly=false.
     */
    private boolean setupAlgo(AlgoBaseOrder abo, boolean copy) {
        boolean result = false;
        Algorithm algo = abo.getAlgorithm();
        algo.setAlgoParam(abo.getAlgoParam());
        if(copy) {
            algo.setClear(false);
            result = launch(algo, abo.isMiseSingleSecuirty());
            algo.setClear(true);
        }else {
            // launch reads the read-only flag after the dialog closes and ignores OK while it is
            // set, so this view path reports success only if the flag was cleared meanwhile.
            algo.setReadOnly(true);
            result = launch(algo, abo.isMiseSingleSecuirty());
            algo.setReadOnly(false);
        }
        return result;
    }

    /**
     * Prepares an update of a running order. The order id becomes the parameter's sysId and its
     * deal count is copied, so the dialog knows which order and how much has traded. Clear is off
     * and update is on during the dialog, then both are reset.
     */
    private boolean updateAlgo(AlgoBaseOrder abo) {
        boolean result = false;
        Algorithm algo = abo.getAlgorithm();
        algo.setAlgoParam(abo.getAlgoParam());
        algo.getAlgoParam().setSysId(abo.getId());
        algo.getAlgoParam().setDealCount(abo.getDealCount());
        algo.setClear(false);
        algo.setUpdate(true);
        launch(algo, abo.isMiseSingleSecuirty());
        algo.setClear(true);
        algo.setUpdate(false);
        return result;
    }

    /**
     * Chooses a dialog by algorithm type and titles it with the algorithm name. Types 15, 16 and
     * 19–23 rename single-security orders by replacing "篮子" with "MISE_". An unknown type leaves
     * the dialog null, which is logged and returns false. True is returned only when a button was
     * pressed, the algorithm is not read-only, and the button data is OK_DONE.
     */
    public boolean launch(Algorithm algo, boolean isMiseSingleSecurity) {
        MxDialog dialog = null;
        int type = algo.getType();
        String name = algo.getName();
        switch (type) {
            case 5:// twap edit
            case 6: // vwap edit
                AlgoTwapDialog twap = of.create(AlgoTwapDialog.class);
                twap.setAlgorithm(algo);
                dialog = df.create(twap, name);
                break;
            case 7: // 价格区间交易，root=7
                AlgoRangeTradeDialog range = of.create(AlgoRangeTradeDialog.class);
                range.setAlgorithm(algo);
                dialog = df.create(range, name);
                break;
            case 10:
            case 11:
                // The static buy flag is set before of.create, so it is already in place when the
                // dialog is built; type 10 means buy and 11 means sell.
                AlgoEnhanceLiquidityDialog.setBuy(algo.getType() == 10);
                AlgoEnhanceLiquidityDialog liquidity =of.create(AlgoEnhanceLiquidityDialog.class);
                liquidity.setAlgorithm(algo);
                dialog =df.create(liquidity, name);
                break;
            case 12: // TWAP限价
            case 13: // VWAP限价
                AlgoLimitTwapDialog lt = of.create(AlgoLimitTwapDialog.class);
                lt.setAlgorithm(algo);
                dialog = df.create(lt, name);
                break;
            case 14: // Mise算法交易
                // The Mise dialogs are bound to a fresh AlgoModel loaded from the algorithm's
                // parameters rather than to the Algorithm itself.
                AlgoMiseDefaultDialog mise = of.create(AlgoMiseDefaultDialog.class);
                AlgoModel mo = of.create(AlgoModel.class);
                mo.update(algo.getAlgoParam());
                mise.setMise(mo);
                mise.isAllRepo = true;
                dialog = df.create(mise, name);
                // The pane is disabled only after df.create has wrapped the view, so the shown
                // dialog's inputs cannot be edited.
                mise.anchorPane.setDisable(true);
                break;
            case 15: // twapedit
            case 16: // vwapedit

                if (isMiseSingleSecurity) {
                    name = name.replace("篮子", "MISE_");
                }
                AlgoMiseWapDialog miseWap = of.create(AlgoMiseWapDialog.class);
                AlgoModel moWap = of.create(AlgoModel.class);
                moWap.update(algo.getAlgoParam());
                miseWap.setMise(moWap);
                miseWap.isAllRepo = true;
                dialog = df.create(miseWap, name);
                miseWap.setDisable(true);
                break;
            case 18:// 跟踪算法交易
                AlgoFollowUpDialog follow = of.create(AlgoFollowUpDialog.class);
                follow.setAlgorithm(algo);
                dialog = df.create(follow, name);
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                if (isMiseSingleSecurity) {
                    name = name.replace("篮子", "MISE_");
                    AlgoNodeDialog obj =  of.create(AlgoNodeDialog.class);
                    dialog = df.create(obj, name);
                    // init receives the already created wrapping dialog, so the node view has to
                    // be created and wrapped before it is initialised.
                    obj.init(dialog, algo);
                } else {
                    dialog = createBasketDialog(algo, name);
                }
                break;
        }
        if (dialog == null) {
            logger.error(new StringBuilder("algo dialog faild:").append(algo.getName()).append("，目前不支持").toString());
        } else {
            ButtonType bt = dialog.launch();
            if (bt != null && !algo.isReadOnly()) {
                if (bt.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the basket-style dialog for types 19–23 when the order is not single-security. It
     * mirrors the type 15/16 setup and adds a limit-price hint for types 19 and 20.
     */
    private MxDialog createBasketDialog(Algorithm algo, String name) {
        AlgoMiseWapDialog miseWap = of.create(AlgoMiseWapDialog.class);
        AlgoModel moWap = of.create(AlgoModel.class);
        moWap.update(algo.getAlgoParam());
        miseWap.setMise(moWap);
        if (algo.getType() == 19 || algo.getType() == 20) {
            int side = algo.getAlgoParam().getSide();
            // Side 49 and side 71 both mean buy; these match the buy values AlgoTradeModel writes
            // into the remark for ordinary and REPO orders.
            boolean isBuy = side == 49 || side == 71;
            miseWap.setLimitPriceHint(isBuy);
        }
        miseWap.isAllRepo = true;
        MxDialog dialog = df.create(miseWap, name);
        miseWap.setDisable(true);
        return dialog;
    }
}
