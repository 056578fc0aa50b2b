/*
 * Distributes an order across portfolios and accounts in one of two modes set by the active flag.
 * In active mode it defers to the parent's filtering and account maps and lists portfolios by
 * instruct type. In passive mode it uses only the loaded instruction's portfolio and account map
 * from InstructionAccountModel. fillPorfolio loads an instruction by clearing the tree and
 * quantities, caching its advice or algo parameters, and recording a quantity for each portfolio,
 * fund account and security account. It then switches to passive mode, marks the model selected
 * and rebuilds the tree.
 */
package cms.tmx.portfolio.models;

import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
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
    /**
     * Instruction last loaded by fillPorfolio; passive mode takes its portfolio id for
     * getPortfolios and passes it whole to getPassiveAccMap.
     */
    private Instruction instruction;
    /**
     * Set only when the instruction's raw type is "3"; its quantities fill mapQuantiy.
     */
    private OrderAdvice advice;
    /**
     * Set only when the instruction's raw type is "9"; its count and per-account quantities fill
     * mapQuantiy.
     */
    private AlgoParam param;

    /**
     * @return the instruction
     */
    public Instruction getInstruction() {
        return instruction;
    }
    
    
    
    /**
     * @return the param
     */
    public AlgoParam getParam() {
        return param;
    }



    /**
     * @param param the param to set
     */
    public void setParam(AlgoParam param) {
        this.param = param;
    }



    /**
     * @param instruction
     *            the instruction to set
     */
    public void setInstruction(Instruction instruction) {
        this.instruction = instruction;
    }

    /**
     * @return the advice
     */
    public OrderAdvice getAdvice() {
        return advice;
    }

    /**
     * @param advice
     *            the advice to set
     */
    public void setAdvice(OrderAdvice advice) {
        this.advice = advice;
    }

    /**
     * Starts true, so the model behaves like its parent until fillPorfolio switches it to passive
     * mode.
     */
    private BooleanProperty active = new SimpleBooleanProperty(true);

    /**
     * Empty by default; in active mode it is the key passed to getActivePortfolios.
     */
    private StringProperty instructType = new SimpleStringProperty("");
    
    @Inject
    private InstructionAccountModel instructionAccModel;
    
    private static final Logger logger = LogManager.getLogger(InstrPortfoDistributionModel.class); 
    
    @Override
    public void filterAcc() {
        // Passive mode skips the parent's filtering and only recomputes buy and sell capacities
        // before notifying through changed().
        if (this.isActive()) {
            super.filterAcc();
        } else {
            fundCanBuy();
            calCanBuySell();
            secCanSell();
            changed();
        }

    }
    
    @Override
    public List<Portfolio> getPortfolios() {
        // With no instruction loaded, passive mode asks for the portfolios of an empty portfolio
        // id.
        List<Portfolio> list = this.isActive() ? instructionAccModel.getActivePortfolios(this.getInstructType())
                : instructionAccModel.getPassivePortfolios(instruction != null ? instruction.getPortfolioId() : "");
        // A null result becomes an empty list, so callers can always iterate.
        return list == null ? new LinkedList<Portfolio>() : list;
    }

    @Override
    public Map<CcsFundAccount, List<SecAccount>> getAccSecsMap(Portfolio pf) {
        if (this.isActive()) {
            return super.getAccSecsMap(pf);
        }

        // In passive mode the pf argument is ignored; every portfolio gets the account map of the
        // loaded instruction.
        return instructionAccModel.getPassiveAccMap(instruction);
    }

    public StringProperty instructTypeProperty() {
        return instructType;
    }

    public String getInstructType() {
        return this.instructTypeProperty().get();
    }

    public void setInstructType(String instructType) {
        this.instructTypeProperty().set(instructType);
    }

    @Override
    public long allocateCount() {
        // Capacities are refreshed first so the count delegated to allocateModel reflects current
        // funds and holdings.
        fundCanBuy();
        calCanBuySell();
        showCanBuy();
        return this.allocateModel.allocateCount();
    }

    public void fillPorfolio(Instruction instruction) {
        // Clearing the tree and quantities first keeps entries from a previous instruction out of
        // the new one.
        removeTree();
        mapQuantiy.clear();
        this.setInstruction(instruction);
            if ("3".equals(instruction.getType().getRaw())) {
                this.setAdvice(instruction.getOrderAdvice());
                if (instruction.getIsOrderStep()) {
                    // Order-step instructions record available quantities; the else branch records
                    // order quantities instead.
                    mapQuantiy.put(advice.getPortfolioId(), advice.getOrderAvailableQuantity());
                    advice.getAccSecInfoList().forEach(accSec -> {
                        // Fund-account entries accumulate across their security accounts, while
                        // each security account keeps its own value; e.g. account A with sec
                        // accounts of 100 and 200 ends as A=300.
                        long oldCount = 0;
                        if (mapQuantiy.get(accSec.getAccntId()) != null) {
                            oldCount = mapQuantiy.get(accSec.getAccntId());
                        }
                        mapQuantiy.put(accSec.getSecAccntId(), accSec.getOrderAvailableQuantity());
                        mapQuantiy.put(accSec.getAccntId(), accSec.getOrderAvailableQuantity() + oldCount);
                    });
                }else {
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
                // Algo branch keys the portfolio total by the instruction's portfolio id and
                // narrows the param's quantity to long.
                this.setParam(instruction.getAlgoParam());
                if (instruction.getIsOrderStep()) {
                    mapQuantiy.put(instruction.getPortfolioId(), (long)param.getOrderAvailableQuantity());
                    param.getAccSecInfoList().forEach(accSec -> {
                        long oldCount = 0;
                        if (mapQuantiy.get(accSec.getAccntId()) != null) {
                            oldCount = mapQuantiy.get(accSec.getAccntId());
                        }
                        mapQuantiy.put(accSec.getSecAccntId(), accSec.getOrderAvailableQuantity());
                        mapQuantiy.put(accSec.getAccntId(), accSec.getOrderAvailableQuantity() + oldCount);
                    });
                }else {
                    // Non-order-step algo instructions use param.getCount() as the portfolio total
                    // but each account's order quantity below.
                    mapQuantiy.put(instruction.getPortfolioId(), (long)param.getCount());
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
            // Passive mode must be set before rebuild so getPortfolios and getAccSecsMap read the
            // instruction's data while the tree is built.
            this.setActive(false);
            this.setSelected(true);

        // A failed rebuild is only logged, so the tree can stay empty after removeTree.
        try {
            rebuild();
        } catch (MException e) {
            logger.error("查询投组失败"+e);
        }
    }

    /** Rebuilds the tree for the current mode and instruct type. */
    public void rebuild() throws MException {
        // Builds the tree, then resets the parent's hasChecked flag before calling checkSingle on
        // the new tree.
        createPortfolioTree();
        super.hasChecked = false;
        super.checkSingle();
    }

    public void removeTree() {
        // Removes every child of root in one range call.
        root.getChildren().remove(0, root.getChildren().size());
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

}
