/*
 * Keeps a two-level selection tree of fund accounts and, under each one, its securities accounts
 * on XSHE or XSHG, so a basket can be limited to chosen accounts. After injection, createTree
 * copies the distribution model's account map and builds one node per fund, with a child list per
 * fund keyed by external account id. rebuildTree hides and deselects everything and shows only
 * funds still in the distribution model's map. It then reselects from the saved selectedMap, or
 * picks defaults for funds in selectedFundList. getSelectedMap reads the ticks back and caches
 * them until the next rebuildTree.
 */
package cms.tmx.margin.models.basket;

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

@Creatable
@Singleton
public class MarginBasketAccSetModel {

	@Inject
	private MarginBasketDistributionModel instAccDistModel;

	private String instructType="";;
	
	
	/**
	 * Acts as a cache: while non-empty, getSelectedMap returns it as it is and rebuildTree
	 * restores ticks from it; rebuildTree empties it at the end.
	 */
	private Map<CcsFundAccount, List<SecAccount>> selectedMap=new HashMap<>();
	
	private List<CcsFundAccount> selectedFundList= new ArrayList<>();

	protected cms.tmx.javafx.MxTreeList<CcsAccountDistribution> accMxList;
	
	/**
	 * Per-fund child lists keyed by the fund's external account id; two funds sharing an id would
	 * overwrite each other's entry.
	 */
	protected Map<String,cms.tmx.javafx.MxTreeList<CcsAccountDistribution>> mapSecDisMxList;
	
	/**
	 * Fills the map only when it is empty, from each ticked fund node and its ticked children; a
	 * ticked fund with no ticked children maps to an empty list.
	 */
	public Map<CcsFundAccount, List<SecAccount>> getSelectedMap() {
		if(!selectedMap.isEmpty()) {
			return selectedMap;
		}

		root.getChildren().forEach(accItem -> {
			if (accItem.getValue().isSelected()) {
				List<SecAccount> secList = new LinkedList<>();
				accItem.getChildren().forEach(secItem -> {
					if (secItem.getValue().isSelected()) {
						secList.add(secItem.getValue().getSecAcc());
					}
				});
				selectedMap.put(accItem.getValue().getAcc(), secList);
			}
		});
		return selectedMap;
	}

	/**
	 * Root holds a blank entry and is marked selected in createTree; its children are the fund
	 * nodes.
	 */
	protected TreeItem<CcsAccountDistribution> root = new TreeItem<>(new CcsAccountDistribution());

	public TreeItem<CcsAccountDistribution> getRoot() {
		return root;
	}
	
	private final int MAP_CAP = 100;

	@Inject
	private MObjFactory of;

	private Map<CcsFundAccount, List<SecAccount>> mapAccount = new HashMap<>();

	@PostConstruct
	private void init() throws MException {
		createTree();
	}

	private void createTree() throws MException {
		
		instAccDistModel.clearSelect();
		instAccDistModel.setInstructPanelType("4");
		getMapAccount().clear();
		// Only the map entries are copied; the securities-account lists are the same list objects
		// held by the distribution model.
		for(CcsFundAccount item:instAccDistModel.getAccountMap().keySet()) {
			getMapAccount().put(item, instAccDistModel.getAccountMap().get(item));
		}
		root.getValue().setSelected(true);
		List<CcsAccountDistribution> accList = new LinkedList<>();

		mapSecDisMxList = new HashMap<>(MAP_CAP);
		
		accMxList = new CcsAccountDistTreeList(root, root.getChildren(), accList);

		for (CcsFundAccount fundAcc : getMapAccount().keySet()) {
			CcsAccountDistribution accDst = of.create(CcsAccountDistribution.class);
			accDst.setAcc(fundAcc);
			accList.add(accDst);
			accMxList.update(accList);

			List<CcsAccountDistribution> secAccList = new LinkedList<>();

			for (SecAccount secAcc : getMapAccount().get(fundAcc)) {
				
				// Accounts on any other exchange get no node, so they can never be selected or
				// picked as defaults.
				if (!"XSHE".equals(secAcc.getExchange().getRaw()) && !"XSHG".equals(secAcc.getExchange().getRaw())) {
					continue;
				}
				
				CcsAccountDistribution secDst = of.create(CcsAccountDistribution.class);
				secAccList.add(secDst);
				secDst.setSecAcc(secAcc);
				secDst.setIsSecAcc(true);
			}
			
			// Takes the newest fund node at index accList.size()-1, which requires the update call
			// above to have appended one root child per accList entry, in the same order.
			@SuppressWarnings("unchecked")
			MxTreeList<CcsAccountDistribution> secMxList = new CcsAccountDistTreeList(root.getChildren().get(accList.size()-1), root.getChildren().get(accList.size()-1).getChildren(), secAccList);

			mapSecDisMxList.put(fundAcc.getExtAccntId(), secMxList);
		}
	}
	
	/**
	 * Per fund: an empty selectedMap gives default picks; a fund in both selectedMap and
	 * selectedFundList gets its saved ticks back; a fund only in selectedFundList gets defaults;
	 * any other fund stays unticked.
	 */
	public void rebuildTree() throws MException  {
		
		clearShowAndSelected();
		
		for(CcsAccountDistribution fundDis:accMxList.getOrList()) {
			if(selectedMap.isEmpty()) {

				pickTwoDefault(fundDis.getAcc(),fundDis);
				continue;
			}
			if(!selectedMap.isEmpty()&&selectedMap.keySet().contains(fundDis.getAcc())&&getSelectedFundList().contains(fundDis.getAcc())) {
				
				reSelected(fundDis.getAcc(), fundDis);
				continue;
			}
			if(!selectedMap.isEmpty()&&!selectedMap.keySet().contains(fundDis.getAcc())&&getSelectedFundList().contains(fundDis.getAcc())) {
                
				pickTwoDefault(fundDis.getAcc(), fundDis);
				continue;
			}
		
		
		}
		
		selectedMap.clear();
	}
	
	/**
	 * Collapses fund nodes and clears show and selected flags on funds and children. It passes
	 * instructType to the distribution model, then shows only funds equal to a key of its account
	 * map; a null map hides every fund.
	 */
	private void clearShowAndSelected() throws MException {
		for (TreeItem<CcsAccountDistribution> fundItem : root.getChildren()) {
			fundItem.setExpanded(false);
		}
		//clear show
		accMxList.getOrList().forEach(item->item.setShow(false));
		
		//clear selected
		accMxList.getOrList().forEach(item->item.setSelected(false));
		for (MxTreeList<CcsAccountDistribution>  secTreeList:mapSecDisMxList.values()) {
			secTreeList.getOrList().forEach(item->item.setSelected(false));
		}
		
		instAccDistModel.setInstructPanelType(getInstructType());
		//set show
		if(instAccDistModel.getAccountMap()==null) {
			
			accMxList.getOrList().stream().forEach(item->item.setShow(false));
			accMxList.filter(item->item.isShow());
			return;
		}
		for(CcsFundAccount account:instAccDistModel.getAccountMap().keySet()) {
			
			
			accMxList.getOrList().stream().forEach(item->{
				if(account.equals(item.getAcc())) {
					item.setShow(true);
				}
				});
		}
		
		accMxList.filter(item->item.isShow());
		
		
	}
	/**
	 * The saved list is non-null here because the caller checked that the fund is a key; a fund
	 * without a child list keeps only its own tick.
	 */
	private void reSelected(CcsFundAccount fundAcc,CcsAccountDistribution accDst) {
		
		accDst.setSelected(true);
		
		List<SecAccount> secList = selectedMap.get(fundAcc);
		
		if(mapSecDisMxList.get(fundAcc.getExtAccntId())!=null) {
			
			 for(CcsAccountDistribution secDis:mapSecDisMxList.get(fundAcc.getExtAccntId()).getOrList()) {
				if(secList.contains(secDis.getSecAcc())) {
					secDis.setSelected(true);
				}
			} 
		}else{
			return;
		}
	
	}
	
	/**
	 * Ticks the fund and the first XSHG child and first XSHE child in list order; for children
	 * [XSHG a, XSHG b, XSHE c], a and c are ticked and b is not.
	 */
	private void pickTwoDefault(CcsFundAccount fundAcc,CcsAccountDistribution accDst) {
		
		if(!getSelectedFundList().contains(fundAcc)){
			return;
		}
		
		accDst.setSelected(true);
		
		boolean xshg=true;
		boolean xshe=true;
		
		if(mapSecDisMxList.get(fundAcc.getExtAccntId())!=null) {
			for(CcsAccountDistribution secDis:mapSecDisMxList.get(fundAcc.getExtAccntId()).getOrList()) {
				if(getSelectedFundList().contains(fundAcc)&&xshg&&"XSHG".equals(secDis.getSecAcc().getExchange().getRaw())) {
					secDis.setSelected(true);
					xshg=false;
				}
				if(getSelectedFundList().contains(fundAcc)&&xshe&&"XSHE".equals(secDis.getSecAcc().getExchange().getRaw())) {
					secDis.setSelected(true);
					xshe=false;
				}
			}
		}else{
			return;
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

	public MarginBasketDistributionModel getInstAccDistModel() {
		return instAccDistModel;
	}

	public void setInstAccDistModel(MarginBasketDistributionModel instAccDistModel) {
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
