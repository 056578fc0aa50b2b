/*
 * Extends the portfolio distribution model with a passive mode that is driven by a loaded
 * instruction, alongside the default active mode. While active is true, filtering and account maps
 * come from the parent, and portfolios come from active queries keyed by the instruction type.
 * fillPorfolio loads an instruction and seeds quantities per portfolio, fund account and
 * securities account from its order advice or algorithm parameters. It then switches to passive
 * and rebuilds the tree. In passive mode, portfolio and account lookups come from the injected
 * account model, based on the loaded instruction.
 */
package cms.tmx.instructions.models.portfolio;

import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.portfolio.models.PortfolioDistributionModel;
import cms.tmx.query.current.models.InstructionAccountModel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstrPortfoDistributionModel extends PortfolioDistributionModel {

	protected Instruction instruction;
	protected OrderAdvice advice;
	protected AlgoParam param;
	/**
	 * Starts true, so a new model behaves like the parent until fillPorfolio switches it off.
	 */
	protected BooleanProperty active = new SimpleBooleanProperty(true);
	protected StringProperty instructType = new SimpleStringProperty("");
	@Inject
	protected InstructionAccountModel instructionAccModel;
	protected static final Logger logger = LogManager.getLogger(InstrPortfoDistributionModel.class);

	@Override
	public void filterAcc() {
		// Passive mode skips the parent filter and only recomputes the can-buy and can-sell
		// figures before notifying listeners.
		if (isActive()) {
			super.filterAcc();
		} else {
			fundCanBuy();
			calCanBuySell();
			secCanSell();
			changed();
		}
	}

	public List<Portfolio> getPortfolios() {
		List<Portfolio> list = null;
		// isMail selects the external portfolio queries. Passive queries use the loaded
		// instruction's portfolio id, or an empty id if none is loaded.
		if (isMail()) {
			list = isActive() ? instructionAccModel.getExtActivePortfolios(getInstructType())
					: instructionAccModel.getPassiveExtPortfolios(instruction != null ? instruction.getPortfolioId() : "");
		} else {
			list = isActive() ? instructionAccModel.getActivePortfolios(getInstructType())
					: instructionAccModel.getPassivePortfolios(instruction != null ? instruction.getPortfolioId() : "");
		}
		// Never returns null, so callers can iterate without a check.
		return list == null ? new LinkedList<>() : list;
	}

	// 查询可以使用的账户
	@Override
	public Map<CcsFundAccount, List<SecAccount>> getAccSecsMap(Portfolio pf) {
		if (isActive()) {
			return super.getAccSecsMap(pf);
		}
		// Passive accounts come from the loaded instruction, not from the portfolio argument.
		return instructionAccModel.getPassiveAccMap(instruction);
	}

	public StringProperty instructTypeProperty() {
		return this.instructType;
	}

	public String getInstructType() {
		return this.instructTypeProperty().get();
	}

	public void setInstructType(String instructType) {
		this.instructTypeProperty().set(instructType);
	}

	public long allocateCount() {
		// Capacity figures are recalculated before delegating, so the allocation count is based on
		// fresh values.
		fundCanBuy();
		calCanBuySell();
		showCanBuy();
		return allocateModel.allocateCount();
	}

	public void fillPorfolio(Instruction instruction) {

		// Clears the tree and the old quantities so that nothing from a previously loaded
		// instruction remains.
		removeTree();
		mapQuantiy.clear();
		setInstruction(instruction);
		// Type 3 reads quantities from the order advice and type 9 from the algorithm parameters.
		// Other types leave mapQuantiy empty but still rebuild the tree.
		if ("3".equals(instruction.getType().getRaw())) {
			setAdvice(instruction.getOrderAdvice());
			// Order-step instructions seed available quantities instead of ordered quantities.
			if (instruction.getIsOrderStep()) {
				mapQuantiy.put(advice.getPortfolioId(), advice.getOrderAvailableQuantity());
				advice.getAccSecInfoList().forEach(accSec -> {
					long oldCount = 0;
					// A fund account can appear under several securities accounts, so its quantity
					// accumulates. For example, entries of 300 and 200 under one account give 500,
					// while each securities account keeps its own value.
					if (mapQuantiy.get(accSec.getAccntId()) != null) {
						oldCount = mapQuantiy.get(accSec.getAccntId());
					}
					mapQuantiy.put(accSec.getSecAccntId(), accSec.getOrderAvailableQuantity());
					mapQuantiy.put(accSec.getAccntId(), accSec.getOrderAvailableQuantity() + oldCount);
				});
			} else {
				mapQuantiy.put(advice.getPortfolioId(), advice.getOrderQty());
				advice.getAccSecInfoList().forEach(accSec -> {
					long oldCount = 0;
					if (mapQuantiy.get(accSec.getAccntId()) != null) {
						oldCount = mapQuantiy.get(accSec.getAccntId());
					}
					mapQuantiy.put(accSec.getSecAccntId(), accSec.getOrderQty());
					mapQuantiy.put(accSec.getAccntId(), accSec.getOrderQty() + oldCount);
				});
			}
		} else if ("9".equals(instruction.getType().getRaw())) {
			setParam(instruction.getAlgoParam());
			if (instruction.getIsOrderStep()) {
				mapQuantiy.put(instruction.getPortfolioId(), (long) param.getOrderAvailableQuantity());
				param.getAccSecInfoList().forEach(accSec -> {
					long oldCount = 0;
					if (mapQuantiy.get(accSec.getAccntId()) != null) {
						oldCount = mapQuantiy.get(accSec.getAccntId());
					}
					mapQuantiy.put(accSec.getSecAccntId(), accSec.getOrderAvailableQuantity());
					mapQuantiy.put(accSec.getAccntId(), accSec.getOrderAvailableQuantity() + oldCount);
				});
			} else {
				mapQuantiy.put(instruction.getPortfolioId(), (long) param.getCount());
				param.getAccSecInfoList().forEach(accSec -> {
					long oldCount = 0;
					if (mapQuantiy.get(accSec.getAccntId()) != null) {
						oldCount = mapQuantiy.get(accSec.getAccntId());
					}
					mapQuantiy.put(accSec.getSecAccntId(), accSec.getOrderQty());
					mapQuantiy.put(accSec.getAccntId(), accSec.getOrderQty() + oldCount);
				});
			}
		}

		// Switched to passive before the tree is built, so any getPortfolios or getAccSecsMap
		// calls made during the build take the passive branch.
		setActive(false);
		setSelected(true);
		try {
			createPortfolioTree();
			hasChecked = false;
			checkSingle();
		} catch (MException e) {
			// A query failure is only logged, and the model stays in passive mode.
			logger.error("查询投组失败" + e);
		}
	}

	public void removeTree() {
		// Removes every child of the root in one range call.
		root.getChildren().remove(0, root.getChildren().size());
	}

	public BooleanProperty activeProperty() {
		return this.active;
	}

	public boolean isActive() {
		return this.activeProperty().get();
	}

	public void setActive(boolean active) {
		this.activeProperty().set(active);
	}

	public Instruction getInstruction() {
		return instruction;
	}

	public AlgoParam getParam() {
		return param;
	}

	public void setParam(AlgoParam param) {
		this.param = param;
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
