/*
 * Narrows the instruction account tree to fund accounts on two fixed counter ids. When the
 * reference item names a market, it narrows further to the one counter paired with that market.
 * The class keeps its own instruction, advice, algo parameters, active flag and instruct type, and
 * overrides every accessor for them. Inherited code that goes through those accessors therefore
 * reads and writes the fields declared here. In filterFundAcc, showAll sets the baseline, the
 * market rule refines fund accounts, fund accounts with empty securities subtrees are hidden, and
 * pdShow is applied.
 */
package cms.tmx.instructions.models.regular;

import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.query.current.models.InstructionAccountModel;

import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 只显示特定柜台资金账户的指令账户分配模型
 */
@Creatable
public class InstrCcsAccountMcDistributionModel extends InstrCcsAccountDistributionModel{
	
	private Instruction instruction;
	private OrderAdvice advice;
	private AlgoParam algoAdvice;
	private BooleanProperty  active = new SimpleBooleanProperty(true);
	private StringProperty  instructType = new SimpleStringProperty("");
	
	

	@Inject
	private InstructionAccountModel instructionAccModel;
	
	private static final Logger logger = LogManager.getLogger(InstrCcsAccountMcDistributionModel.class);

	@Override
	public Map<CcsFundAccount, List<SecAccount>> getAccountMap() throws MException {
		// Reads this class's active flag and instruction. Passive mode uses the instruction stored
		// through the overridden setInstruction.
		if(this.isActive())
			return this.instructionAccModel.getActiveAccMap(this.getInstructType());
		else
			return this.instructionAccModel.getPassiveAccMap(this.instruction);
	}

	@Override
	public TreeItem<CcsAccountDistribution> getRoot() {
		// Returns the inherited root item, the node the tree is built under and the one removeTree
		// clears.
		return this.root;
	}

	/**
	 * 类型
	 */
	@Override
	public StringProperty instructTypeProperty() {
		return this.instructType;
	}
	
	@Override
	public String getInstructType() {
		return this.instructTypeProperty().get();
	}
	
	@Override
	public void setInstructPanelType(String instructType) {
		this.instructTypeProperty().set(instructType);
	}

	@Override
	public void filterAcc() {
		if(this.isActive())
			super.filterAcc();
		else
			this.calCount();
	}
	
	@Override
	protected void filterFundAcc(){	
		// Sets the baseline first: every securities account is shown, and fund accounts are shown
		// only on either fixed counter id.
		this.showAll(this.accMxList);
		
		//过滤场所
		if (this.refItem != null && !"".equals(this.refItem.getMarket())) {
			this.accMxList.getOrList().forEach(accEach -> {
				if("XSHE".equals(this.refItem.getMarket()) && isSouthCenter(accEach.getAcc())){
					accEach.setShow(true);
				}else if("XSHG".equals(this.refItem.getMarket()) && isSHCenter(accEach.getAcc())){
					accEach.setShow(true);
				}else{
					accEach.setShow(false);
				}				
			});
		}
		// A fund account whose subtree getObList() is empty is hidden, matched by ext account id.
		// Accounts without a subtree have no key and keep their flag.
		this.mapSecDisMxList.keySet().forEach(each->{
			if(this.mapSecDisMxList.get(each).getObList().size() == 0){
				this.accMxList.getOrList().forEach(accEach -> {
					if(accEach.getAcc().getExtAccntId().equals(each))
						accEach.setShow(false);
				});				
			}
		});
		// The show flags only take effect once the list is filtered with pdShow.
		this.accMxList.filter(this.pdShow);
	}
	
	private boolean isSHCenter(CcsFundAccount acc){
		// An exact string comparison on the counter id. A null counter id gives false.
		return "77777-01-01".equals(acc.getCounterId());
	}
	
	private boolean isSouthCenter(CcsFundAccount acc){
		return "77777-01-02".equals(acc.getCounterId());
	}
	
	/**
	 * 证券账户全部显示，资金账户只显示特定柜台的，然后过滤
	 * @param distList
	 */
	protected void showAll(MxTreeList<CcsAccountDistribution> distList){
		
		// With no original list there is nothing to mark, and the list is not filtered either.
		if(distList.getOrList()==null){
			return;
		}
		distList.getOrList().forEach(each->{
			// Securities accounts are always shown at this stage. Only fund accounts are tested
			// against the two counter ids.
			if(each.isIsSecAcc())
				each.setShow(true);
			else{
				if("77777-01-01".equals(each.getAcc().getCounterId())
						|| "77777-01-02".equals(each.getAcc().getCounterId())){
					each.setShow(true);
				}else{
					each.setShow(false);
				}
			}				
		});
		distList.filter(this.pdShow);
	}

	@Override
	public AlgoParam getAlgoAdvice() {
		return algoAdvice;
	}

	@Override
	public void setAlgoAdvice(AlgoParam algoAdvice) {
		this.algoAdvice = algoAdvice;
	}
	
	/**
	 * 取消所有账户
	 */
	@Override
	public void removeTree(){
		// Clears only the root's children. The maps and mapSecDisMxList are left as they are.
		this.root.getChildren().remove(0,this.root.getChildren().size());
	}
	
	/**主动下单或被动下单*/
	@Override
	public BooleanProperty activeProperty() {
		return this.active;
	}
	
	@Override
	public boolean isActive() {
		return this.activeProperty().get();
	}
	
	@Override
	public void setActive(boolean active) {
		this.activeProperty().set(active);
	}

	@Override
	public Instruction getInstruction() {
		return instruction;
	}

	@Override
	public void setInstruction(Instruction instruction) {
		this.instruction = instruction;
	}

	@Override
	public OrderAdvice getAdvice() {
		return advice;
	}

	@Override
	public void setAdvice(OrderAdvice advice) {
		this.advice = advice;
	}
	
}
