/*
 * Supplies the futures account map for an instruction's distribution table, choosing between two
 * lookups on the injected instruction account model. While active is true, the map is looked up by
 * the instruction panel type. fillAccount loads a given instruction and turns active off, so later
 * lookups use the passive map for that instruction. It then marks rows selected and rebuilds the
 * table through the inherited createTableList, logging rather than throwing a lookup failure.
 */
package cms.tmx.futures.instructions.models;

import cms.tmx.core.MException;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.futures.models.CtpAccountDistributionModel;
import cms.tmx.query.current.models.InstructionAccountModel;

import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstrFuturesAccountDistributionModel extends CtpAccountDistributionModel{

	private Instruction instruction;
	private OrderAdvice advice;
	/**
	 * Starts true, so a fresh model reads the active map until fillAccount turns it off.
	 */
	private BooleanProperty active = new SimpleBooleanProperty(true);
	private StringProperty instructType = new SimpleStringProperty("");

	@Inject
	private InstructionAccountModel instructionAccModel;

	@Override
	public Map<CtpFundAccount, List<SecAccount>> getAccountMap() throws MException {
		if (isActive())
			return instructionAccModel.getCtpActiveAccMap(getInstructType());
		return instructionAccModel.getCtpPassiveAccMap(instruction);
	}

	public void fillAccount(Instruction instruction) {
		setInstruction(instruction);
		setAdvice(instruction.getOrderAdvice());
		// Set before the rebuild, so from here on getAccountMap takes the passive branch for this
		// instruction.
		setActive(false);
		setSelected(true);
		try {
			// An MException from the rebuild is logged and swallowed, so callers of fillAccount
			// get no signal that the account query failed.
			createTableList();
		} catch (MException e) {
			logger.error("查询资金账号失败" + e);
		}
	}

	public StringProperty instructTypeProperty() {
		return instructType;
	}

	public String getInstructType() {
		return instructTypeProperty().get();
	}

	public void setInstructPanelType(String instructType) {
		instructTypeProperty().set(instructType);
	}

	public BooleanProperty activeProperty() {
		return active;
	}

	public boolean isActive() {
		return activeProperty().get();
	}

	public void setActive(boolean active) {
		activeProperty().set(active);
	}

	public Instruction getInstruction() {
		return instruction;
	}

	public void setInstruction(Instruction instruction) {
		this.instruction = instruction;
	}

	public OrderAdvice getAdvice() {
		return advice;
	}

	public void setAdvice(OrderAdvice advice) {
		this.advice = advice;
	}

}
