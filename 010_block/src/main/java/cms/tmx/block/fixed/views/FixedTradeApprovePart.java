/*
 * Sets up a fixed-income approval panel that fills itself from an instruction sent on the event
 * service. When confirmed, it shows the block instruction query part and gives that instruction to
 * the model's approve. init subscribes hSetCodeExe to INSTRUCTION_SET_ON_PANEL, and dispose
 * removes that subscription. The handler accepts only instructions with type code "34" that are at
 * the approve step, stores the instruction, and calls doFill, which hands the fill to the JavaFX
 * thread.
 */
package cms.tmx.block.fixed.views;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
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

public class FixedTradeApprovePart extends FixedTradeBasePart{
    private static final Logger logger = LogManager.getLogger(FixedTradeApprovePart.class);

    @Inject
    public FixedTradeApprovePart(){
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
        setBuySymbol("审批通过");
        setSellSymbol("审批通过");
        setConfirmSymbol("审批");
        setInstructionPanelType("3");
        componentDisabled();
        super.initialize();

        // The flag is set before doFill, so an instruction that arrived before the FXML view was
        // ready gets filled now.
        initFinished = true;
        doFill();
    }

    @Override
    protected void doAction(BlockTradeParam param) throws MException {
        uiService.showPart(MxConf.BLOCK_INSTRUCTION_QUERY_PART);
        // The query part is shown before approve runs, so it is shown even if approve throws
        // MException.
        model.approve(instruction);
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

    protected void doFill(){
        Platform.runLater(() -> {
            // Both orders of arrival are covered: an event that comes before initialize is filled
            // by initialize's own doFill call, and one that comes after is filled here.
            if(!initFinished || instruction == null){
                return;
            }
            if(StringUtils.belongto(instruction.getType().getRaw(), new String[]{"34"})){
                try {
                    fillInstruction(true);
                }catch (Exception | MException e){
                    alert.alert(Alert.AlertType.ERROR, "指令回填出错" + e.getMessage());
                    logger.error("指令审批回填出错:" + instruction.getId(), e);
                }
            }
        });
    }

    @Override
    protected void showPart(){
        // Clears the filled form instead of switching to another part.
        clearFill(true);
    }

    private boolean validOrderFill(Instruction ins){
        if(StringUtils.belongto(ins.getType().getRaw(), new String[]{"34"}) && ins.isIsApproveStep()){
            return true;
        }
        return false;
    }
}
