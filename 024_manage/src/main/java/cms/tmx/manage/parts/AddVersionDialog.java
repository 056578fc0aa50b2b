/*
 * Edits a version's info and the list of device MACs included in its update. initialize reads
 * isAdd, isView and version, so the setters take effect only if called before it runs. orMacList
 * holds every loaded member, while macInfoList is the filtered view shown in the table; the party
 * tree selection and the search text refilter it through pd. save adds or updates the version
 * info, and saveUpdateList sends the checked members of the full list as the version's include
 * list.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.DateStrConverter;
import cms.tmx.control.formatters.TimeStrConverter;
import cms.tmx.control.table.MxCheckBoxTableCell;
import cms.tmx.core.MConfService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.MacInfo;
import cms.tmx.entity.Party;
import cms.tmx.entity.UpdateInfo;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.update.api.UpdateApi;
import cms.tmx.http.update.dto.AddVersionReq;
import cms.tmx.http.update.dto.Member;
import cms.tmx.http.update.dto.UpdateMembersReq;
import cms.tmx.http.update.dto.VersionInfo;
import cms.tmx.javafx.MxList;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.utils.StringUtils;

import com.jfoenix.controls.JFXTimePicker;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddVersionDialog extends DialogObj {
    private static final Logger logger = LogManager.getLogger(AddVersionDialog.class);

    @FXML
    private Tab tabVersionInfo;
    @FXML
    private Tab tabUpdateList;
    @FXML
    private TabPane tabPane;
    @FXML
    private TextField txtVersion;
    @FXML
    private Button btnSave;
    @FXML
    private DatePicker releaseDate;
    @FXML
    private JFXTimePicker releaseTime;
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
    private TableColumn<MacInfo, Boolean> colNeedUpdate;
    @FXML
    private TextArea textArea;
    @FXML
    private Button btnSaveUpdate;
    @FXML
    private TextField txtSearch;

    @Inject
    private MObjFactory of;
    @Inject
    private PartyTreeModel partyTree;
    @Inject
    private MxAlert alert;
    @Inject
    private MConfService cs;
    @Inject
    private UpdateApi updateApi;
    @Inject
    private HttpBaseApi httpBaseApi;


    /**
     * Filtered view bound to the table; it is rebuilt from orMacList on each filter change, so it
     * must never be edited as the source of truth.
     */
    private MxList<MacInfo> macInfoList = new MxList<MacInfo>();
    /**
     * Full member list of the current version, refilled by queryMacInfos and read by the filter
     * and by saveUpdateList.
     */
    private List<MacInfo> orMacList = new ArrayList<>();
    /**
     * True while no version exists yet; save flips it to false after the first successful add, so
     * later saves update instead.
     */
    private boolean isAdd = false;
    private boolean isView = false;
    private UpdateInfo version;
    /**
     * Written by the tree selection listener and read by pd; it stays null until the first
     * selection.
     */
    private TreeItem<Party> selectTreeParty;
    
    /**
     * Header checkbox of the need-update column that toggles every visible row.
     */
    protected CheckBox checkBox = new CheckBox();
    
	/**
	 * Used both to parse the stored release strings and to format the request, so stored dates
	 * must be in yyyyMMdd form.
	 */
	DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
	DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
    
    
    // The party "P0000001" shows the entries of all parties
    private Predicate<MacInfo> pd = item -> {
		// With no tree row selected yet, rows are filtered as for the all-parties entry.
		String selectedPartId = "P0000001";
		if (selectTreeParty != null) {
			selectedPartId = selectTreeParty.getValue().getId();
		}
		if ("P0000001".equals(selectedPartId)) {
			if (StringUtils.isEmpty(txtSearch.getText())) {
				return true;
			}
			// Case-sensitive substring match on party id, party name or MAC: search text "0A"
			// matches a MAC containing "0A" but not one containing "0a".
			if (item.getPartyId().contains(txtSearch.getText()) || item.getPartyName().contains(txtSearch.getText())
					|| item.getMac().contains(txtSearch.getText())) {
				return true;
			} else {
				return false;
			}
		} else if (!item.getPartyId().equals(selectedPartId)) {
			return false;
		} else {
			if (StringUtils.isEmpty(txtSearch.getText())) {
				return true;
			}
			if (item.getPartyId().contains(txtSearch.getText()) || item.getPartyName().contains(txtSearch.getText())
					|| item.getMac().contains(txtSearch.getText())) {
				return true;
			} else {
				return false;
			}
		}
	};

    @FXML
    public void initialize() {
        initTree();
        createTable();
        // The first tree row is selected later on the FX thread, after the root was set
        // synchronously by initTree.
        Platform.runLater(() -> {
            if (treeParty.getRoot() == null) {
                return;
            }
            treeParty.getSelectionModel().select(0);
        });
        // queryMacInfos dereferences version, so it runs only in edit or view mode, where version
        // must already be set.
        if (isAdd) {
            tabUpdateList.setDisable(true);
        }
        if (!isAdd) {
            queryMacInfos();
        }
        // View mode disables only the two save buttons; the fields stay editable but cannot be
        // saved.
        if (isView) {
            btnSave.setDisable(true);
            btnSaveUpdate.setDisable(true);
        }
        treeParty.getSelectionModel().selectedItemProperty().addListener((ob, oldV, newV) -> {
            selectTreeParty = treeParty.getSelectionModel().getSelectedItem();
            macInfoList.filter(orMacList, pd);
        });
        btnSave.setOnMouseClicked(event -> save());
        btnSaveUpdate.setOnMouseClicked(event -> saveUpdateList());

		releaseDate.setConverter(new DateStrConverter("yyyyMMdd"));
		// Defaults to today and now; fillVersionInfo's runLater body runs after initialize
		// returns, so stored values overwrite these.
		releaseDate.setValue(LocalDate.now());
		releaseDate.setEditable(false);

		releaseTime.setConverter(new TimeStrConverter("HH:mm:ss"));
		releaseTime.set24HourView(true);
		releaseTime.setValue(LocalTime.now());
		releaseTime.setEditable(true);

        fillVersionInfo();
        
        // Sets the flag only on rows currently in the filtered view; hidden rows keep their flag
        // and are still sent by saveUpdateList.
        checkBox.selectedProperty().addListener( (ob, oldV, newV)->{
        	synchronized(macInfoList.getList()){
        		macInfoList.getList().forEach(item->{
        			item.setNeedUpdate(newV);
        		});
        	}
        });
        
        txtSearch.textProperty().addListener((ob, oldV, newV) -> {
            macInfoList.filter(orMacList, pd);
        });
        
    }

    private void fillVersionInfo() {
        if (version != null) {
			Platform.runLater(() -> {
	        	txtVersion.setText(version.getCurVersion());
				releaseDate.getEditor().setText(version.getReleaseDate());
				// Throws DateTimeParseException if the stored date or time does not match its
				// pattern.
				releaseDate.setValue(LocalDate.parse(version.getReleaseDate(), dateFormatter));
				releaseTime.setValue(LocalTime.parse(version.getReleaseTime(), timeFormatter));	
				textArea.setText(version.getDescription());
	        });
        }
    }

    private void queryMacInfos() {
    	List<Member> members = null;
		try {
			// On failure members stays null, so the list below is cleared to empty and the tab is
			// still enabled.
			members = updateApi.getMembersIncludes(version.getVersionId());
    	} catch (MException e) {
			logger.error("查询升级名单失败" , e);
			alert.alert(Alert.AlertType.ERROR,new StringBuilder("查询升级名单失败").append(e).toString());
		}
		
		ArrayList<MacInfo> macs = new ArrayList<MacInfo>();
		if(members != null) {
	    	for(Member member : members) {
			    	MacInfo macInfo = new MacInfo();
			    	macInfo.update(member);
			    	// Party name comes from the tree model and is left unset when the id is
			    	// unknown there.
			    	Party party = partyTree.getParty(macInfo.getPartyId());
			    	if(party != null) {
			    		macInfo.setPartyName(party.getName());
			    	}
			    	macs.add(macInfo);
	    	}
		}
		orMacList.clear();
		orMacList.addAll(macs);
		macInfoList.update(orMacList);
		tabUpdateList.setDisable(false);
		// Reapplies the ascending party-id sort set up in createTable to the new rows.
		tableMacInfo.sort();
    }

    private void createTable() {
    	// Puts the select-all checkbox in the column header in place of text.
    	colNeedUpdate.setGraphic(checkBox);
    	colNeedUpdate.setCellValueFactory(data -> data.getValue().needUpdateProperty());
    	colNeedUpdate.setCellFactory(column -> new MxCheckBoxTableCell<MacInfo, Boolean>());
    	colNeedUpdate.setSortable(false);
    	// JavaFX lets cells edit only when their table is editable, so the checkboxes need this.
    	colNeedUpdate.getTableView().setEditable(true);
        colPartyId.setCellValueFactory(data -> data.getValue().partyIdProperty());
        colPartyName.setCellValueFactory(data -> data.getValue().partyNameProperty());
        colMac.setCellValueFactory(data -> data.getValue().macProperty());
        colNeedUpdate.setCellValueFactory(data -> data.getValue().needUpdateProperty());
        tableMacInfo.setItems(macInfoList.getList());
        colPartyId.setSortType(TableColumn.SortType.ASCENDING);
        tableMacInfo.getSortOrder().add(colPartyId);
    }

    private void initTree() {
        try {
            TreeItem<Party> root = partyTree.getRoot();
            treeParty.setRoot(root);
        } catch (MException e) {
            // The root stays unset on failure, and initialize's deferred select then returns early
            // on the null root.
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error(e, e);
        }
    }

    private void save() {
    	AddVersionReq req = new AddVersionReq();
    	VersionInfo versionInfo = new VersionInfo();
    	versionInfo.setCurVersion(txtVersion.getText());
    	// The picker is not editable, so its value comes from the picker and is not null after
    	// initialize.
    	versionInfo.setReleaseDate(releaseDate.getValue().format(dateFormatter));
			versionInfo.setReleaseTime(releaseTime.getValue().format(timeFormatter));
    	versionInfo.setDescription(textArea.getText());
    	req.setVersionInfo(versionInfo);
    	req.setUser(httpBaseApi.getHttpOpUser());
    	// Checked after req is built but before any request; exactly 100 characters is still
    	// accepted.
    	if(textArea.getText().length()>100) {
    		alert.alert(Alert.AlertType.ERROR, "描述超过100字。");
    		return;
    	}
    	if(isAdd) {
    		try {
				VersionInfo addVersionInfos = updateApi.addVersionInfos(req);
				// req already holds this same versionInfo object, so the returned id also reaches
				// the version built below.
				versionInfo.setVersionId(addVersionInfos.getVersionId());
			} catch (MException e) {
				logger.error(new StringBuilder("新增版本出错").append(e).toString());
				alert.alert(Alert.AlertType.ERROR,new StringBuilder("新增版本出错").append(e).toString());
				return;
			}
    		alert.alert(Alert.AlertType.INFORMATION, "保存成功");
    	} else {
			try {
				// Edit mode reuses the existing id; version must be non-null here.
				versionInfo.setVersionId(version.getVersionId());
				updateApi.updateVersionInfos(req);
			} catch (MException e) {
				logger.error(new StringBuilder("新增版本出错").append(e).toString());
				alert.alert(Alert.AlertType.ERROR,new StringBuilder("修改版本出错").append(e).toString());
				return;
			}		
    		alert.alert(Alert.AlertType.INFORMATION, "修改成功");
    	}
    	
    	// Load the update list of the newly added version after a delay
    	if(isAdd) {
    		isAdd = false;
    		version = new UpdateInfo();
    		version.update(versionInfo);
    		// Daemon timer, so it cannot keep the JVM alive; it fires once after 4000 ms, cancels
    		// itself, and moves to the FX thread because queryMacInfos changes controls.
    		Timer timer = new Timer(true);
    		TimerTask task = new TimerTask() {
    		    @Override
    		    public void run() {
    		    	timer.cancel();
    		    	Platform.runLater(() -> {
		    			tabUpdateList.setDisable(false);
    	    			queryMacInfos();
    		    	});
    		    }
    		};
    		timer.schedule(task, 4*1000);
    	}
    }

    private void saveUpdateList() {
    	UpdateMembersReq req = new UpdateMembersReq();
    	List<Member> members = new ArrayList<Member>(); 

    	// Walks the full list, not the filtered view, so checked rows hidden by the current filter
    	// are sent too.
    	for(MacInfo macInfo : orMacList) {
    		if(!macInfo.isNeedUpdate()) {
    			continue;
    		}
    		Member member = new Member();
    		member.setMac(macInfo.getMac());
    		member.setPartyId(macInfo.getPartyId());
    		member.setPartyName(macInfo.getPartyName());
    		members.add(member);
    	}
    	
    	req.setMember(members);
    	req.setUser(httpBaseApi.getHttpOpUser());
		try {
			// Reachable once version is set, because the update-list tab stays disabled in add
			// mode until save enables it.
			updateApi.updateMembersIncludes(req,version.getVersionId() );
		} catch (MException e) {
			logger.error(new StringBuilder("更新升级名单出错, version").append(version).append(e).toString());
			alert.alert(Alert.AlertType.ERROR,new StringBuilder("更新升级名单出错").append(version).append(e).toString());
			return;
		}	
		
		alert.alert(Alert.AlertType.INFORMATION, "更新升级名单成功");
    	
    }

	@Override
	public ButtonType[] getTypes() {
		// Offers no standard dialog buttons, unlike the Cancel-only user dialog.
		return new ButtonType[0];
	}

	public boolean isAdd() {
		return isAdd;
	}

	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}

	public UpdateInfo getVersion() {
		return version;
	}

	public void setVersion(UpdateInfo version) {
		this.version = version;
	}

	public boolean isView() {
		return isView;
	}

	public void setView(boolean isView) {
		this.isView = isView;
	}
    

}
