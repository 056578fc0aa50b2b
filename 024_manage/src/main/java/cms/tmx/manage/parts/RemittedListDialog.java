/*
 * Shows the update-exemption list and lets the user edit and save it. On startup the party tree is
 * loaded, the table columns are bound, and the members are fetched from updateApi. Each member
 * gets a party name from partyTree when the tree knows the party. The full result is kept in
 * orMacList, and the table shows macInfoList, which is rebuilt from orMacList through the
 * predicate pd whenever the tree selection or the search text changes. Save sends every row of
 * orMacList marked noUpdate, including rows hidden by the current filter, together with the
 * current HTTP operator.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.MxCheckBoxTableCell;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.MacInfo;
import cms.tmx.entity.Party;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.update.api.UpdateApi;
import cms.tmx.http.update.dto.Member;
import cms.tmx.http.update.dto.UpdateMembersReq;
import cms.tmx.javafx.MxList;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemittedListDialog extends DialogObj
{
    private static final Logger logger = LogManager.getLogger(RemittedListDialog.class);
    @FXML
    private TreeView<Party> treeParty;
    @FXML
    private TableView<MacInfo> tableMacInfo;
    @FXML
    private TableColumn<MacInfo, String> colPartyId;
    @FXML
    private TableColumn<MacInfo, String> colPartyName;
    @FXML
    private TableColumn<MacInfo, String> colMac;
    @FXML
    private TableColumn<MacInfo, Boolean> colNoUpdate;
    @FXML
    private Button btnSave;
    @FXML
    private TextField txtSearch;
    
	@Inject
	private MObjFactory of;
	@Inject
	private PartyTreeModel partyTree;
	@Inject
	private MxAlert alert; 
	@Inject
	private UpdateApi updateApi;
	@Inject
	private HttpBaseApi httpBaseApi;
	
	protected CheckBox checkBox = new CheckBox();
	
	private MxList<MacInfo> macInfoList = new MxList<>();  
	private List<MacInfo> orMacList = new ArrayList<>();
	
	private TreeItem<Party> selectTreeParty;
	
    /**
     * An item passes in two steps. The party step passes any party when the selected id is
     * P0000001 or nothing is selected; otherwise partyId must equal the selected id exactly. The
     * search step passes when the search box is empty, or when its text is a case-sensitive
     * substring of partyId, partyName or mac. For example, with party P0000002 selected and search
     * "ab", a P0000002 row whose mac contains "ab" is kept, and a P0000003 row is dropped.
     */
    private Predicate<MacInfo> pd = item -> {
    	String selectedPartId = "P0000001";
    	if (selectTreeParty != null) {
    		// This assumes the selected tree item carries a Party value.
    		selectedPartId = selectTreeParty.getValue().getId();
    	}
    	if ("P0000001".equals(selectedPartId)) {
    		
    	  	if (StringUtils.isEmpty(txtSearch.getText()))
    	  		return true;
    	  	if (item.getPartyId().contains(txtSearch.getText()) ||
    	  		item.getPartyName().contains(txtSearch.getText()) ||
    	  		item.getMac().contains(txtSearch.getText())) {
    	  		return true;
    	  	}else {
    	  		return false;
    	  	}
    		
    	}else {
    	  	if (!item.getPartyId().equals(selectedPartId))
	  			return false;
    	  	if (StringUtils.isEmpty(txtSearch.getText()))
    	  		return true;
    	  	if (item.getPartyId().contains(txtSearch.getText()) ||
    	  		item.getPartyName().contains(txtSearch.getText()) ||
    	  		item.getMac().contains(txtSearch.getText())) {
    	  		return true;
    	  	}else {
    	  		return false;
    	  	}
    	}    	 		
    };

	@FXML
	public void initialize() {
		// The tree is set up before queryMacInfos runs, so partyTree can resolve party names
		// there. The table is bound first so that the fetched rows land in its item list.
		initTree();
		createTable();

		// Selecting the first tree row is deferred to a later pass of the FX thread. If the tree
		// has no root, nothing is selected and selectTreeParty stays null, so the filter treats
		// that as "P0000001".
		Platform.runLater(() -> {			
			if (treeParty.getRoot() == null)
				return;
			
			treeParty.getSelectionModel().select(0);
		});
		
	    // These listeners are added after the first load, but the deferred select(0) runs after
	    // initialize returns, so it still fires the selection listener and applies pd.
	    queryMacInfos();
		
	    treeParty.getSelectionModel().selectedItemProperty().addListener((ChangeListener<TreeItem<Party>>) (ob, oV, nV) -> {
			selectTreeParty = treeParty.getSelectionModel().getSelectedItem();
			macInfoList.filter(orMacList, pd);
	    });
	    
	    btnSave.setOnMouseClicked(event -> {
	    	saveRemittedList();
          });
	    
	    // The header check box sets noUpdate only on rows in the displayed list, so rows filtered
	    // out keep their flag.
	    checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, oV, nV) -> {
	    	synchronized (macInfoList.getList()) {
	    		macInfoList.getList().forEach(item -> {
	    			item.setNoUpdate(nV);
	    		});
	    	}
	    });
	    
	    txtSearch.textProperty().addListener((ChangeListener<String>) (ob, oV, nV) -> {
	    	macInfoList.filter(orMacList, pd);
		});
	}

	private void queryMacInfos() {
	    List<Member> members = null;
	    try {
			// If this fails, members stays null and the code below clears the table to an empty
			// list instead of keeping the old rows.
			members = updateApi.getMembersExcludes();
		} catch (MException e1) {
			logger.error("查询升级名单失败", e1);
			alert.alert(Alert.AlertType.ERROR, new StringBuilder("查询升级名单失败").append(e1).toString());
		}
	    
	    List<MacInfo> macs = new ArrayList<>();
	    if (members != null) {
	       	for (Member member: members) {
        		MacInfo macInfo = new MacInfo();
        		macInfo.update(member);
        		Party party = partyTree.getParty(macInfo.getPartyId());
        		if (party != null) {
        			macInfo.setPartyName(party.getName());
        		}
        		macs.add(macInfo);
	       	}
	    }

        // orMacList is the unfiltered source that later calls to filter and save read from, so it
        // is replaced in place rather than reassigned.
        orMacList.clear();
	    orMacList.addAll(macs);
	    macInfoList.update(orMacList);
	    // This reapplies the ascending partyId order that createTable sets up.
	    tableMacInfo.sort();
	}

	private void initTree() {
       try {
    	   TreeItem<Party> root = partyTree.getRoot();
    	   treeParty.setRoot(root);
	   } catch (MException e) {
           // The alert is deferred to a later FX pass, and the tree is left without a root. The
           // deferred select in initialize then returns early.
           Platform.runLater(() -> {
        	   alert.alert(Alert.AlertType.ERROR, e.getMessage());
           });
           logger.error(e, e);
	   }
	}
	
	private void saveRemittedList() {
		UpdateMembersReq req = new UpdateMembersReq();
		List<Member> members = new ArrayList<>();
		// Only rows with noUpdate set are sent. If none are set, an empty member list is still
		// submitted.
		for (MacInfo macInfo : orMacList) {
			if (!macInfo.isNoUpdate())
				continue;
			Member member = new Member();
			member.setMac(macInfo.getMac());
			member.setPartyId(macInfo.getPartyId());
			member.setPartyName(macInfo.getPartyName());
			members.add(member);
		}
		req.setMember(members);
		req.setUser(httpBaseApi.getHttpOpUser());
		try {
			updateApi.updateMembersExcludes(req);
		} catch (MException e) {
			logger.error(new StringBuilder("更新豁免名单出错, version").append(e).toString());
			alert.alert(Alert.AlertType.ERROR, new StringBuilder("更新豁免名单出错").append(e).toString());
			return;
		}
		alert.alert(Alert.AlertType.INFORMATION, "更新豁免名单成功");
	}

	private void createTable() {
		// The header graphic is the shared checkBox that drives the select-all listener in
		// initialize.
		colNoUpdate.setGraphic(checkBox);
		colNoUpdate.setCellValueFactory(data -> data.getValue().noUpdateProperty());
		colNoUpdate.setCellFactory(data -> new MxCheckBoxTableCell());
		colNoUpdate.setSortable(false);
		// Edits from the check box cells are only accepted when the table is editable.
		colNoUpdate.getTableView().setEditable(true);
		
		colPartyId.setCellValueFactory(data -> data.getValue().partyIdProperty());
		colPartyName.setCellValueFactory(data -> data.getValue().partyNameProperty());
		colMac.setCellValueFactory(data -> data.getValue().macProperty());
		tableMacInfo.setItems(macInfoList.getList());
		colPartyId.setSortType(TableColumn.SortType.ASCENDING);
		// Adding colPartyId to the sort order makes later tableMacInfo.sort() calls order rows by
		// party id.
		tableMacInfo.getSortOrder().add(colPartyId);
	}

	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[] {};
	}

}
