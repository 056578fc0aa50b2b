/*
 * Feeds the inherited account distribution tree from an Instruction. fillAccount clears the tree
 * and the maps and takes the account rows from either the order advice or the algo parameters. It
 * stores quantities and weights keyed by securities id plus market and by cash account id, then
 * switches to passive mode and rebuilds with createTree. getAccountMap follows the active flag:
 * active mode asks instructionAccModel for the map of the current instruct type, and passive mode
 * asks for the map of the stored instruction.
 */
package cms.tmx.instructions.models.regular;

import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.instructions.models.portfolio.InstrPortfoDistributionModel;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.trade.models.CcsAccountDistributionModel;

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
public class InstrCcsAccountDistributionModel extends CcsAccountDistributionModel{
	
	private Instruction instruction;
	private OrderAdvice advice;
	private AlgoParam algoAdvice;
	private BooleanProperty  active = new SimpleBooleanProperty(true);
	private StringProperty  instructType = new SimpleStringProperty("");
	
	

	@Inject
	private InstructionAccountModel instructionAccModel;
	
	private static final Logger logger = LogManager.getLogger(InstrPortfoDistributionModel.class);

	public Map<CcsFundAccount, List<SecAccount>> getAccountMap() throws MException {
		// Passive mode needs setInstruction to have run. fillAccount stores the instruction before
		// it clears the active flag.
		if(this.isActive())
			return this.instructionAccModel.getActiveAccMap(this.getInstructType());
		else
			return this.instructionAccModel.getPassiveAccMap(this.instruction);
	}

	/**
	 * 类型
	 */
	public StringProperty instructTypeProperty() {
		return this.instructType;
	}
	
	public String getInstructType() {
		return this.instructTypeProperty().get();
	}
	
	public void setInstructPanelType(String instructType) {
		this.instructTypeProperty().set(instructType);
	}

	@Override
	public void filterAcc() {
		// Only active mode runs the inherited filter. Passive mode, which fillAccount sets, just
		// recounts.
		if(this.isActive())
			super.filterAcc();
		else
			this.calCount();
	}

	/**
	 * 动态添加子节点
	 */
	public void fillAccount(Instruction instruction){
		this.removeTree();
		
		this.mapQuantiy.clear();
		this.mapWeight.clear();
		this.setInstruction(instruction);
		// Both the advice and the algo parameters are stored before the branch below, which reads
		// one of them according to the type.
		this.setAdvice(instruction.getOrderAdvice());
		this.setAlgoAdvice(instruction.getAlgoParam());
		List<AccntSecInfo> list;
		String market = "";
		// Type raw "2" takes rows and market from the order advice; any other type takes them from
		// the algo parameters. The chosen source must be non-null.
		if(instruction.getType().getRaw().equals("2")){
			list=this.advice.getAccSecInfoList();
			market=this.advice.getMarket();
		}else{
			list=this.algoAdvice.getAccSecInfoList();
			market=this.algoAdvice.getMarket();
		}
		
		// Order-step instructions use the available quantity and others use the order quantity. In
		// both cases the weight comes from the row.
		if(instruction.getIsOrderStep()){
			for(AccntSecInfo accSec : list){
				long oldCount = 0l;
				int oldWeight = 0;
				// Cash quantities are looked up and stored under the bare accntId,
				// so each row adds to the quantity of the earlier rows.
				if(this.mapQuantiy.get(accSec.getAccntId())!= null)
					oldCount = this.mapQuantiy.get(accSec.getAccntId());
				if(this.mapWeight.get(accSec.getAccntId())!= null)
					oldWeight = this.mapWeight.get(accSec.getAccntId());
				// Securities keys append the market: secAccntId "S1" with market "M" gives "S1M".
				// The same securities id in two markets therefore gets two entries, and a repeated
				// pair keeps only the later row.
				this.mapQuantiy.put(accSec.getSecAccntId()+market, accSec.getOrderAvailableQuantity());
				this.mapQuantiy.put(accSec.getAccntId(), (accSec.getOrderAvailableQuantity()+oldCount));
				// Weights come from each row here, not a fixed 1. The cash weight adds up the
				// weights of its rows, as the quantity does.
				this.mapWeight.put(accSec.getSecAccntId()+market, accSec.getOrderWeight());
				// Example: two rows of weight 3 and 2 under one accntId store 5 for that cash id.
				this.mapWeight.put(accSec.getAccntId(), accSec.getOrderWeight() + oldWeight);
			}
		}else{
			for(AccntSecInfo accSec : list){
				long oldCount = 0l;
				int oldWeight = 0;
				if(this.mapQuantiy.get(accSec.getAccntId()) != null)
					oldCount = this.mapQuantiy.get(accSec.getAccntId());
				if(this.mapWeight.get(accSec.getAccntId()) != null)
					oldWeight = this.mapWeight.get(accSec.getAccntId());
				this.mapQuantiy.put(accSec.getSecAccntId()+market, accSec.getOrderQty());
				this.mapQuantiy.put(accSec.getAccntId(), (accSec.getOrderQty()+oldCount));
				this.mapWeight.put(accSec.getSecAccntId()+market, accSec.getOrderWeight());
				this.mapWeight.put(accSec.getAccntId(), accSec.getOrderWeight() + oldWeight);
			}
		}
		
		// The active flag is cleared before createTree, so getAccountMap answers with the passive
		// map for the instruction stored above.
		this.setActive(false);
		this.setSelected(true);
		try {
			this.createTree();
		} catch (MException e) {
			// On MException the failure is only logged, and the tree stays empty.
			logger.error("查询投组失败" + e);
		}
	}
	public AlgoParam getAlgoAdvice() {
		return algoAdvice;
	}

	public void setAlgoAdvice(AlgoParam algoAdvice) {
		this.algoAdvice = algoAdvice;
	}
	
	/**
	 * 取消所有账户
	 */
	public void removeTree(){
		// Removes all root children in one call. fillAccount clears the quantity and weight maps
		// separately.
		this.root.getChildren().remove(0,this.root.getChildren().size());
	}
	
	/**主动下单或被动下单*/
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
