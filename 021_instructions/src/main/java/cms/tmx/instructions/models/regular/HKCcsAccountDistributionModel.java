/*
 * Builds a two-level tree of fund accounts and their securities accounts for distributing an
 * order, using the map from accMng.getHkAccountMap() and the inherited weight and quantity maps.
 * fillAccount is the entry point: it clears the tree and both maps, refills the maps from the
 * instruction's account rows, switches to passive mode and calls createTree. createTree reads
 * those maps to decide which accounts are listed and with what weight and count. It also hooks
 * listeners: fund account selection goes to onAccSelectChange, securities account weight and
 * selection to calCount. filterAcc runs the inherited filter only in active mode and otherwise
 * just recounts.
 */
package cms.tmx.instructions.models.regular;

import cms.tmx.core.MException;
import cms.tmx.define.BsDict;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.instructions.models.portfolio.InstrPortfoDistributionModel;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.trade.models.CcsAccountDistributionModel;
import cms.tmx.trade.utils.CcsAccountDistTreeList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class HKCcsAccountDistributionModel extends CcsAccountDistributionModel{
	
	private ObSimpleInstruction instruction;
	private OrderAdvice advice;
	private AlgoParam algoAdvice;
	/**
	 * Starts true. fillAccount sets it false before building, which makes filterAcc skip the
	 * inherited filter and only recount.
	 */
	private BooleanProperty  active = new SimpleBooleanProperty(true);
	private StringProperty  instructType = new SimpleStringProperty("");
	
	

	@Inject
	private InstructionAccountModel instructionAccModel;
	
	private static final Logger logger = LogManager.getLogger(InstrPortfoDistributionModel.class);
	
	private StringProperty market = new SimpleStringProperty("");
	
	/**
	 * When this is true and the instruct type is "3", createTree stops right after creating the
	 * empty main list.
	 */
	private Boolean isShow = true;

	public Map<CcsFundAccount, List<SecAccount>> getAccountMap() throws MException {
		
			// Returns the same map whatever the active flag is. createTree stops building when it
			// is null.
			return accMng.getHkAccountMap();
			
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
	/**
	 * 创建树结构
	 */
	@Override
	protected void createTree() throws MException{
		
		// Brings the root's check state in line with isSelected before any child is added. Each
		// node below copies the same value.
		this.root.getValue().setSelected(this.isSelected()); 
		
		List<CcsAccountDistribution> accList = new LinkedList<>();
		
		// Replaced on each build and keyed by the fund account's ext account id. It only gains
		// entries for accounts whose subtree is attached below.
		this.mapSecDisMxList = new ConcurrentHashMap<>(100);
		
		
		//创建主表
		this.accMxList = new CcsAccountDistTreeList(this.root, this.root.getChildren(),accList);
		
		// With type "3" and isShow true, accList stays empty, so the tree shows no accounts and
		// mapSecDisMxList stays empty.
		if(this.getInstructType().equals("3")&&isShow())
			return;
		
		//创建 List<FundAccount>所对应的资金账户下的证券账户的map
		if(this.getAccountMap()==null)
			return;
		// Takes a copy of the account map. getAccountMap is called again here, after the null
		// check.
		this.mapAccount = new HashMap<>(this.getAccountMap());
		
		//第一张表，创建获取资金账户信息
		Set<CcsFundAccount> accSet = new HashSet(this.mapAccount.keySet());
		
		
		// An account is added to accList only when there are no weights at all or the account has
		// its own weight. Its securities subtree is attached only when the account was added.
		for(FundAccount acc : accSet){	
			// The keys are already CcsFundAccount; the cast narrows the FundAccount loop variable
			// back. Iteration follows HashSet order, so the order of fund accounts in the tree is
			// not fixed.
			CcsFundAccount fundAcc = CcsFundAccount.class.cast(acc);
			CcsAccountDistribution accDst = new CcsAccountDistribution();
			accDst.setAcc(fundAcc);
			accDst.setSelected(this.isSelected());
			
			accDst.selectedProperty().addListener(ob->this.onAccSelectChange());
			// Weight and count are looked up by getNewCashAccntId and default to 0 when the key is
			// absent.
			accDst.setWeight(this.mapWeight.get(fundAcc.getNewCashAccntId()) == null?0:this.mapWeight.get(fundAcc.getNewCashAccntId()));
			accDst.setCount(this.mapQuantiy.get(fundAcc.getNewCashAccntId()) == null?0:this.mapQuantiy.get(fundAcc.getNewCashAccntId()));
			accDst.setAccntName(fundAcc.getAccountName());
			
			//没有权重数据时全部显示
			if(this.mapWeight.isEmpty())
				accList.add(accDst);
			else if(this.mapWeight.get(fundAcc.getNewCashAccntId()) != null)
				//只有账户有权重才添加账户和子树
				accList.add(accDst);;
			
			// The main list is refreshed on every pass, before the subtree block below. That block
			// can then find this account's node among root's children by index.
			this.accMxList.update(accList);
			
			//第二张表，通过mapAccount获取该账户下的证券账户列表
			List<CcsAccountDistribution> secAccList = new LinkedList<>();//创建证券账户表		
			
			
			for(SecAccount secAcc : this.mapAccount.get(acc) ){
				//跳过NEEQ账户
				if ("NEEQ".equals(secAcc.getExchange().getRaw())) {
					continue;	
				}		
				CcsAccountDistribution secDst = new CcsAccountDistribution();
				// A securities account is listed only when isHk() agrees with whether the model's
				// market is in BsDict.HKUSA_MARKET: both true or both false. The weight rule
				// mirrors the fund account rule, keyed by getExtSecAccntId.
				boolean isHk = BsDict.HKUSA_MARKET.contains(this.getMarket());
				
				if(this.mapWeight.isEmpty()){
					if(isHk() && isHk)
						secAccList.add(secDst);
					else if(!isHk() && !isHk)
						secAccList.add(secDst);
				}else if(this.mapWeight.get(secAcc.getExtSecAccntId()) != null){
					if(isHk() && isHk)
						secAccList.add(secDst);
					else if(!isHk() && !isHk)
						secAccList.add(secDst);
				}
				// secDst may already be in secAccList. The list holds the same object, so these
				// settings still reach the tree. Entries that were skipped are configured too but
				// never attached.
				secDst.setIsSecAcc(true);//设置为证券账户属性
				secDst.setSecAcc(secAcc);//证券账户信息
				secDst.setAccParentId(fundAcc.getParentId());
				// Securities accounts default to weight 1 and count 0, unlike fund accounts, whose
				// weight defaults to 0.
				secDst.setWeight(this.mapWeight.get(secAcc.getExtSecAccntId()) == null?1:this.mapWeight.get(secAcc.getExtSecAccntId()));
				secDst.weightProperty().addListener(ob->this.calCount());//权重监听
				secDst.setSelected(this.isSelected());
				secDst.selectedProperty().addListener(ob->this.calCount());
				secDst.setCount(this.mapQuantiy.get(secAcc.getExtSecAccntId()) == null?0:this.mapQuantiy.get(secAcc.getExtSecAccntId()));
				
			}
			
			//证券账户数量不为0时才进行添加
			if(secAccList.size() != 0 && !accList.isEmpty() && accList.get(accList.size()-1) == accDst){
				// The subtree hangs under the last root child, which is this fund account's node
				// because it was just appended to accList.
				MxTreeList<CcsAccountDistribution>	secMxList = new CcsAccountDistTreeList(this.root.getChildren().get(accList.size()-1), this.root.getChildren().get(accList.size()-1).getChildren(),secAccList);
				// Only attached subtrees get an entry, so a fund account with no listed securities
				// accounts has no key here.
				this.mapSecDisMxList.put(fundAcc.getExtAccntId(),secMxList);
			}
		}
		// Filtering, the single-account check and the effective count run once, after every fund
		// account has been handled.
		this.filterFundAcc();
		this.checkSingle();
		this.calEffectiveSecAccCount();
	}
	

	@Override
	public void filterAcc() {
		// In passive mode, which fillAccount sets, filtering is replaced by a recount.
		if(this.isActive())
			super.filterAcc();
		else
			this.calCount();
	}

	/**
	 * 动态添加子节点
	 */
	public void fillAccount(ObSimpleInstruction instruction){
		// The old tree and both maps are cleared first, so weights from a previous instruction
		// cannot carry into the new build.
		this.removeTree();
		
		this.mapQuantiy.clear();
		this.mapWeight.clear();
		this.setInstruction(instruction);
		List<AccntSecInfo> list = instruction.getOrderDetail().getAccntSecInfo();;
		instruction.getMarket().getValue();
		// Order-step instructions use the available quantity; others use the order quantity. Both
		// branches store the same keys.
		if(instruction.getIsOrderStep()){
			for(AccntSecInfo accSec : list){
				long oldCount = 0l;
				int oldWeight = 0;
				// A cash account adds up the rows that share it, in quantity and in weight: rows of
				// 100 and 50 under one cash id give 150, of weight 2.
				if(this.mapQuantiy.get(accSec.getAccountId().getCashAccntId()) != null)
					oldCount = this.mapQuantiy.get(accSec.getAccountId().getCashAccntId());
				if(this.mapWeight.get(accSec.getAccountId().getCashAccntId()) != null)
					oldWeight = this.mapWeight.get(accSec.getAccountId().getCashAccntId());
				// A securities id is overwritten rather than summed. Two rows with the same
				// secAccntId keep only the later quantity, while their cash id still adds both.
				// Securities and cash ids go into the same two maps.
				this.mapQuantiy.put(accSec.getAccountId().getSecAccntId(),
						(long) accSec.getAvailableQty());//可委托数量
				this.mapQuantiy.put(accSec.getAccountId().getCashAccntId(),
						(long)(accSec.getAvailableQty()+oldCount));//可委托数量
				this.mapWeight.put(accSec.getAccountId().getSecAccntId(), 1);//权重都为1
				this.mapWeight.put(accSec.getAccountId().getCashAccntId(), 1 + oldWeight);//各证券账号权重之和
			}
		}else{
			for(AccntSecInfo accSec : list){
				long oldCount = 0l;
				int oldWeight = 0;
				if(this.mapQuantiy.get(accSec.getAccountId().getCashAccntId()) != null)
					oldCount = this.mapQuantiy.get(accSec.getAccountId().getCashAccntId());
				if(this.mapWeight.get(accSec.getAccountId().getCashAccntId()) != null)
					oldWeight = this.mapWeight.get(accSec.getAccountId().getCashAccntId());
				this.mapQuantiy.put(accSec.getAccountId().getSecAccntId(),
						(long) accSec.getOrderQty());//委托数量
				this.mapQuantiy.put(accSec.getAccountId().getCashAccntId(),
						(long)(accSec.getOrderQty()+oldCount));//委托数量
				this.mapWeight.put(accSec.getAccountId().getSecAccntId(), 1);//权重都为1
				this.mapWeight.put(accSec.getAccountId().getCashAccntId(), 1 + oldWeight);//各证券账号权重之和
			}
		}
		// Passive mode and model selection are set before createTree, which copies isSelected onto
		// the root and onto each node.
		this.setActive(false);
		this.setSelected(true);
		try {
			this.createTree();
		} catch (MException e) {
			// An MException from building is only logged. The tree stays cleared, and the maps
			// keep the new values.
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
		// remove(0, size) empties the root's children in one call. The maps and mapSecDisMxList
		// are left untouched.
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

	public ObSimpleInstruction getInstruction() {
		return instruction;
	}

	public void setInstruction(ObSimpleInstruction instruction) {
		this.instruction = instruction;
	}

	public OrderAdvice getAdvice() {
		return advice;
	}

	public void setAdvice(OrderAdvice advice) {
		this.advice = advice;
	}
	
	public final StringProperty marketProperty() {
		return this.market;
	}
	
	public final String getMarket() {
		return this.marketProperty().get();
	}
	
	public final void setMarket(final String market) {
		this.marketProperty().set(market);
	}

	/**
	 * A Boolean that starts true and changes only through setIsShow.
	 */
	public Boolean isShow() {
		return isShow;
	}

	public void setIsShow(Boolean isShow) {
		this.isShow = isShow;
	}
	
}
