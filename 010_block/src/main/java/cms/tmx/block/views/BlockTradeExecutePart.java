/*
 * Block-trade panel for executing instructions, using panel type 4 with plain buy and sell labels.
 * It accepts type 32 instructions at an order step from the panel event and fills the form with
 * fillInstruction(false) once initialized. On confirm it passes the instruction to the workflow
 * execute step, runs the base action with the param and then refreshes the instruction.
 */
package cms.tmx.block.views;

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

public class BlockTradeExecutePart extends BlockTradeBasePart {
	private static final Logger logger = LogManager.getLogger(BlockTradeExecutePart.class);
	@Inject
	public BlockTradeExecutePart() {
		super();
	}

	@Override
	@PostConstruct
	public void init() {
		super.init();
		this.instruction = null;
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

		// Fills any instruction that arrived before the FXML loaded.
		this.initFinished = true;

		this.doFill();
	}

	@Override
	protected void doAction(BlockTradeParam param) throws MException {
		// Execution is recorded first, so the base action and updateInstruction run only if it
		// does not throw.
		model.execute(instruction);
		super.doAction(param);
		this.updateInstruction(); // 更新指令数据
	}

	protected MEvent instructEvent = new MEvent();
	protected boolean initFinished = false;

	@PreDestroy
	private void dispose() {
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
		// Queued on the FX application thread because it updates controls.
		Platform.runLater(() -> {
			// 注意这里需要界面初始化完成后才处理
			if (initFinished && null != instruction) {
				if (StringUtils.belongto(instruction.getType().getRaw(), new String[]{"32"})) {
					try {
						this.fillInstruction(false);
					} catch (MException | Exception e) {
					    this.alert.alert(Alert.AlertType.ERROR,"指令回填出错"+e.getMessage());
					    logger.error("指令执行回填出错:"+instruction.getId(),  e);
					}
				}
			}
		});
	}

	/**
	 * Left empty, so no part is shown or cleared here.
	 */
	@Override
	protected void showPart() {
		
	}

	/**
	 * Only type 32 instructions with the order-step flag set are accepted. Others are ignored, and
	 * the current instruction stays.
	 */
	private boolean validOrderFill(Instruction ins) {
		if (StringUtils.belongto(ins.getType().getRaw(), new String[]{"32"})) {
			if (ins.getIsOrderStep()) {
				return true;
			}
		}
		return false;
	}
}
