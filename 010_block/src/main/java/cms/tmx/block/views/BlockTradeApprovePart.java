/*
 * Block-trade panel for approving instructions, using panel type 3. It accepts only type 32
 * instructions at an approval step from the panel event and fills the form with
 * fillInstruction(true) on the FX application thread. Confirming opens the block instruction query
 * part and approves the stored instruction; the param is not used.
 */
package cms.tmx.block.views;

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

public class BlockTradeApprovePart extends BlockTradeBasePart {
	private static final Logger logger = LogManager.getLogger(BlockTradeApprovePart.class);
	@Inject
	public BlockTradeApprovePart() {
		super();
	}

	@Override
	@PostConstruct
	public void init() {
		super.init();
		// Starts with no instruction, so doFill does nothing until an event supplies one.
		this.instruction = null;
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
		// An instruction may arrive before the FXML loads, and doFill skips it then. It is filled
		// here once initialization is done.
		this.initFinished = true;
		this.doFill();
	}

	@Override
	protected void doAction(BlockTradeParam param) throws MException {
		uiService.showPart(MxConf.BLOCK_INSTRUCTION_QUERY_PART);
		model.approve(instruction);
	}

	protected MEvent instructEvent = new MEvent();
	protected boolean initFinished = false;

	@PreDestroy
	private void dispose() {
		// Unsubscribing on destroy stops the handler from filling a disposed panel.
		es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeExe);
	}

	protected MEventHandler hSetCodeExe = (event) -> {
		instructEvent = event;
		if (null != instructEvent.get("instruction") && instructEvent.get("instruction") instanceof Instruction) {
			Instruction ins = Instruction.class.cast(instructEvent.get("instruction"));
			if (!validOrderFill(ins)) {
				return;
			}
			instruction = ins;
			doFill();
		}
	};

	private void doFill() {
		// The fill is queued onto the FX application thread, which must own all control updates.
		Platform.runLater(() -> {
			// 注意这里需要界面初始化完成后才处理
			if (initFinished && null != instruction) {
				if (StringUtils.belongto(instruction.getType().getRaw(), new String[]{"32"})) {
					try {
						this.fillInstruction(true);
					} catch (MException | Exception e) {
					    this.alert.alert(Alert.AlertType.ERROR,"指令回填出错"+e.getMessage());
					    logger.error("指令审批回填出错:"+instruction.getId(),  e);
					}
				}
			}
		});
	}

	@Override
	protected void showPart() {
		// Here showPart only clears the filled form instead of opening another part.
		clearFill(true);
	}

	/**
	 * Only type 32 instructions at the approve step pass. Any other instruction is ignored, and
	 * the current one stays.
	 */
	private boolean validOrderFill(Instruction ins) {
		if (StringUtils.belongto(ins.getType().getRaw(), new String[]{"32"})) {
			if (ins.isIsApproveStep()) {
				return true;
			}
		}
		return false;
	}
}
