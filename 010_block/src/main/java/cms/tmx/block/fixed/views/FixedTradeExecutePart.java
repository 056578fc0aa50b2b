/*
 * Sets up a fixed-income execution panel that fills itself from an instruction sent on the event
 * service. init subscribes hSetCodeExe to INSTRUCTION_SET_ON_PANEL, and dispose removes that
 * subscription. The handler accepts only instructions with type code "34" that are at the order
 * step; it stores the instruction and calls doFill, which fills the form on the JavaFX thread with
 * fillInstruction(false). Filling waits until initialize sets initFinished.
 */
package cms.tmx.block.fixed.views;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.BlockTradeParam;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.utils.StringUtils;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FixedTradeExecutePart extends FixedTradeBasePart{
    private static final Logger logger = LogManager.getLogger(FixedTradeExecutePart.class);

    @Inject
    public FixedTradeExecutePart(){
    }

    @Override
    @PostConstruct
    public void init(){
        super.init();
        // Starts with no instruction, so doFill does nothing until the handler accepts one.
        instruction = null;
        es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeExe);
    }

    @Override
    @FXML
    public void initialize() {
        setBuySymbol("买入");
        setSellSymbol("卖出");
        setConfirmSymbol("");
        setInstructionPanelType("4");
        componentDisabled();
        super.initialize();

        // doFill is called right after the flag is set, so an instruction that arrived before
        // initialize finished is filled now.
        initFinished = true;
        doFill();
    }

    @Override
    protected void doAction(BlockTradeParam param) throws MException {
        // Order matters here: execute runs on the model before the base trade submission.
        // updateInstruction runs only if neither call throws.
        model.execute(instruction);
        super.doAction(param);
        updateInstruction();
    }

    protected MEvent instructEvent = new MEvent();
    protected boolean initFinished = false;

    @PreDestroy
    private void dispose() {
        es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeExe);
    }

    protected MEventHandler hSetCodeExe = event -> {
        instructEvent = event;
        if (instructEvent.get("instruction") != null && (instructEvent.get("instruction") instanceof Instruction)) {
            Instruction ins = Instruction.class.cast(instructEvent.get("instruction"));
            // An instruction that is rejected leaves the previously stored instruction and the
            // form as they are.
            if(!validOrderFill(ins)){
                return;
            }

            instruction = ins;
            doFill();
        }
    };

    private void doFill(){
        Platform.runLater(() -> {
            // Both orders of arrival are covered: an event that comes before initialize is filled
            // by initialize's doFill call, and one that comes after is filled here.
            if(!initFinished || instruction == null){
                return;
            }
            if(StringUtils.belongto(instruction.getType().getRaw(), new String[]{"34"})){
                try {
                    fillInstruction(false);
                }catch (Exception | MException e){
                    alert.alert(Alert.AlertType.ERROR, "指令回填出错" + e.getMessage());
                    logger.error("指令执行回填出错:" + instruction.getId(), e);
                }
            }
        });
    }

    @Override
    protected void showPart() {
    }

    private boolean validOrderFill(Instruction ins){
        if(StringUtils.belongto(ins.getType().getRaw(), new String[]{"34"}) && ins.getIsOrderStep()){
            return true;
        }
        return false;
    }
}
