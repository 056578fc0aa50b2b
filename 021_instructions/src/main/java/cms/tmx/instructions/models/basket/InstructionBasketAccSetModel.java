/*
 * Keeps a tree of fund accounts, each with its XSHG and XSHE security accounts, for choosing which
 * accounts a basket instruction goes to. The tree is built once after injection from the
 * distribution model's account map. rebuildTree then shows only the funds in that model's current
 * map, clears all selections, and restores them from the cached selectedMap. For a listed fund
 * with no cached entry, it picks one XSHG and one XSHE account. getSelectedMap reads the tick
 * state back from the tree and caches it until the next rebuild.
 */
package cms.tmx.instructions.models.basket;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.trade.utils.CcsAccountDistTreeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class InstructionBasketAccSetModel {
	@Inject
	private InstructionBasketDistributionModel instAccDistModel;
	
	private String instructType = "";
	/** 
	 * 处理过滤时缓存数据 
	 * 
	 **/
	private Map<CcsFundAccount, List<SecAccount>> selectedMap = new HashMap<>();
	
	/**
	 * Funds allowed a selection in rebuildTree; funds missing from this list stay unselected even
	 * when they appear in selectedMap.
	 */
	private List<CcsFundAccount> selectedFundList = new ArrayList<>();
	
	protected MxTreeList<CcsAccountDistribution> accMxList;
	
	/**
	 * Security account tree lists, one per fund, keyed by the fund's external account id and
	 * filled in createTree.
	 */
	protected Map<String, MxTreeList<CcsAccountDistribution>> mapSecDisMxList;
	
	/**
	 * 获取选择的账号
	 * @return
	 */
	public Map<CcsFundAccount, List<SecAccount>> getSelectedMap() {
		// A non-empty cache is returned as is, even if the tree has changed since; rebuildTree
		// clears it and setSelectedMap replaces it. A selected fund with no selected security
		// account is stored with an empty list, and if no fund is selected the map stays empty and
		// the next call scans again.
		if(!selectedMap.isEmpty()){
			return selectedMap;
		}
		root.getChildren().forEach(fundItem->{
			if(fundItem.getValue().isSelected()){
				List<SecAccount> secList = new LinkedList<>();
				fundItem.getChildren().forEach(secItem->{
					if(secItem.getValue().isSelected()){
						secList.add(secItem.getValue().getSecAcc());
					}
				});
				selectedMap.put(fundItem.getValue().getAcc(), secList);
			}	
		});
		return selectedMap;
	}
	
	protected TreeItem<CcsAccountDistribution> root = new TreeItem<>(new CcsAccountDistribution());
	
	public TreeItem<CcsAccountDistribution> getRoot() {
		return root;
	}

	@Inject
	private MObjFactory of;
	
	/**
	 * Filled in createTree from the distribution model's account map while its panel type is "0";
	 * the tree's fund nodes are built from its keys.
	 */
	private Map<CcsFundAccount,List<SecAccount>> mapAccount = new HashMap<>();

	/**
	 *  初始化时创建树节点,私有 只从方法入口进去
	 * @throws MException 
	 */
	@PostConstruct
	private void init() throws MException {
		createTree();
	}
	private final int MAP_CAP = 100;
	private void createTree() throws MException {
		// Selection is cleared and panel type "0" is set before the account map is read, so the
		// tree holds the accounts the model gives for that type.
		instAccDistModel.clearSelect();
		instAccDistModel.setInstructPanelType("0");
		this.getMapAccount().clear();
		for(CcsFundAccount item : instAccDistModel.getAccountMap().keySet()){
			this.getMapAccount().put(item, instAccDistModel.getAccountMap().get(item));
		}
		root.getValue().setSelected(true);
		
		List<CcsAccountDistribution> accList = new LinkedList<>();
		mapSecDisMxList = new HashMap<>(MAP_CAP);
		
		accMxList = new CcsAccountDistTreeList(root, root.getChildren(), accList);
		for(CcsFundAccount fundAcc:this.getMapAccount().keySet()){
			CcsAccountDistribution accDst =of.create(CcsAccountDistribution.class); 
			accDst.setAcc(fundAcc);
			
			accList.add(accDst);
			
			// update runs after each append, so the fund's node exists before its child node is
			// looked up below.
			accMxList.update(accList);
			
			List<CcsAccountDistribution> secAccList = new LinkedList<CcsAccountDistribution>();
			for(SecAccount secAcc:this.getMapAccount().get(fundAcc)){
				// Security accounts on exchanges other than XSHE and XSHG get no node.
				if(!"XSHE".equals(secAcc.getExchange().getRaw()) && !"XSHG".equals(secAcc.getExchange().getRaw()) ){
					continue;
				}
				CcsAccountDistribution secDst =of.create(CcsAccountDistribution.class);
				secAccList.add(secDst);
				
				secDst.setSecAcc(secAcc);
				secDst.setIsSecAcc(true);
			}
			// The fund's node is taken as root child accList.size()-1, which relies on update
			// keeping root's children in accList order.
			MxTreeList<CcsAccountDistribution> secMxList = new CcsAccountDistTreeList(root.getChildren().get(accList.size()-1),
				root.getChildren().get(accList.size()-1).getChildren(), secAccList);

			// reSelected and pickTwoDefault look up by this same key and leave security accounts
			// untouched when no entry exists.
			mapSecDisMxList.put(fundAcc.getExtAccntId(), secMxList);
		}
	}
	/**
	 *  重置账户的显示与选择状态，再恢复选择
	 *  
	 *  无缓存选择时 为已选资金账户默认选择沪深各一个证券账号
	 * @throws MException 
	 */
	public void rebuildTree() throws MException {
		clearShowAndSelected();

		for(CcsAccountDistribution fundDis : accMxList.getOrList()){
			// With no cached selection, every fund goes through pickTwoDefault, which ignores
			// funds outside selectedFundList.
			if(selectedMap.isEmpty()){
				pickTwoDefault(fundDis.getAcc(), fundDis);
				continue;
			}
			// A cached fund still in selectedFundList gets its earlier security choice back; a
			// listed fund absent from the cache gets the default pick; unlisted funds match no
			// branch and stay unselected.
			if(!selectedMap.isEmpty() && selectedMap.keySet().contains(fundDis.getAcc()) && getSelectedFundList().contains(fundDis.getAcc())){
				reSelected(fundDis.getAcc(), fundDis);
				continue;
			}
			if(!selectedMap.isEmpty() && !selectedMap.keySet().contains(fundDis.getAcc())&& getSelectedFundList().contains(fundDis.getAcc())){
				pickTwoDefault(fundDis.getAcc(), fundDis);
				continue;
			}
		}
		// Clearing the cache makes the next getSelectedMap read the rebuilt tree.
		selectedMap.clear();
	}
	
	private void clearShowAndSelected() throws MException{
		for(TreeItem<CcsAccountDistribution> fundItem : root.getChildren()){
			fundItem.setExpanded(false);
		}
		accMxList.getOrList().forEach(item -> item.setShow(false));
		accMxList.getOrList().forEach(item -> item.setSelected(false));
		
		for(MxTreeList<CcsAccountDistribution> secTreeList:mapSecDisMxList.values()){
			secTreeList.getOrList().forEach(item -> item.setSelected(false));
		}
		
		// Panel type is switched to instructType before the account map is read, so visible funds
		// are those the distribution model returns for that type; a null map hides every fund.
		instAccDistModel.setInstructPanelType(getInstructType());
		if(instAccDistModel.getAccountMap()==null){
			accMxList.getOrList().stream().forEach(item -> item.setShow(false));
			accMxList.filter(item -> item.isShow());
			return;
		}
		for(CcsFundAccount account:instAccDistModel.getAccountMap().keySet()){
			accMxList.getOrList().stream().forEach(item -> {
				// A fund is shown when its account equals a key of the current account map.
				if(account.equals(item.getAcc())) item.setShow(true);
			});
		}
		accMxList.filter(item -> item.isShow());
		
	}
	
	private void reSelected(CcsFundAccount fundAcc, CcsAccountDistribution accDst) {
		accDst.setSelected(true);
		// secList is non-null here because rebuildTree only calls this for funds that are keys of
		// selectedMap.
		List<SecAccount> secList = selectedMap.get(fundAcc);

		if(mapSecDisMxList.get(fundAcc.getExtAccntId())!=null){
			for(CcsAccountDistribution secDis:mapSecDisMxList.get(fundAcc.getExtAccntId()).getOrList()){
				if(secList.contains(secDis.getSecAcc())){
					secDis.setSelected(true);
				}
			}
		}
	}
	
	private void pickTwoDefault(CcsFundAccount fundAcc, CcsAccountDistribution accDst) {
		if(!getSelectedFundList().contains(fundAcc)) return;
		accDst.setSelected(true);
		boolean xshg = true;
		boolean xshe = true;
		if(mapSecDisMxList.get(fundAcc.getExtAccntId())!=null){
			for(CcsAccountDistribution secDis:mapSecDisMxList.get(fundAcc.getExtAccntId()).getOrList()){
				// Selects the first account of each exchange in list order: XSHG a, XSHG b, XSHE c
				// selects a and c.
				if(getSelectedFundList().contains(fundAcc) && xshg && "XSHG".equals(secDis.getSecAcc().getExchange().getRaw())){
					secDis.setSelected(true);
					xshg = false;
				}
				if(getSelectedFundList().contains(fundAcc) && xshe && "XSHE".equals(secDis.getSecAcc().getExchange().getRaw()) ){
					secDis.setSelected(true);
					xshe = false;
				}
			}
		}
	}
	
	public Map<CcsFundAccount, List<SecAccount>> getMapAccount() {
		return mapAccount;
	}

	public void setMapAccount(Map<CcsFundAccount, List<SecAccount>> mapAccount) {
		this.mapAccount = mapAccount;
	}
	
	public List<CcsFundAccount> getSelectedFundList() {
		return selectedFundList;
	}

	public void setSelectedFundList(List<CcsFundAccount> selectedFundList) {
		this.selectedFundList = selectedFundList;
	}

	public InstructionBasketDistributionModel getInstAccDistModel() {
		return instAccDistModel;
	}

	public void setInstAccDistModel(InstructionBasketDistributionModel instAccDistModel) {
		this.instAccDistModel = instAccDistModel;
	}

	public String getInstructType() {
		return instructType;
	}

	public void setInstructType(String instructType) {
		this.instructType = instructType;
	}

	public void setSelectedMap(Map<CcsFundAccount, List<SecAccount>> selectedMap) {
		this.selectedMap = selectedMap;
	}


}
