/*
 * Shows the portfolios of the party picked in an organisation tree, filtered by a name search,
 * with a check box per row that marks whether each portfolio belongs to the asset group taken from
 * AssetGrpMngModel. show() pre-checks the portfolios already in the group and seeds setPortfolios
 * with their ids; check box clicks add or remove ids and raise the save flag. save() sends
 * setPortfolios to the asset group service. While the save flag is up, picking another party first
 * asks for confirmation. The first load runs on the injected executor; later loads run in the
 * tree's click handler.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.Party;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.AssetGrpMngModel;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AssetGrpPortfolioTabContent extends MxTabContent{
	private static final String SURE_NOT_SAVE = "投组权限已发生修改，是否确认不保存";
	private static final String ALERT = "提示";
	private static final String ERROR_ASSETGRP_UNRIGISTERED = "资产组已停用";
	private static final String ERROR_ASSETGRP_NOT_EXIST = "资产组不存在";
	@FXML
	private TextField txtSearch;
	@FXML
	private TreeView<Party> treeParty;
	@FXML
	private TableView<Portfolio> tablePortfolio;
	@FXML
	private TableColumn<Portfolio, MxNode> type;
	@FXML
	private TableColumn<Portfolio, String> validityPeriod;
	@FXML
	private TableColumn<Portfolio, Number> duration;
	@FXML
	private TableColumn<Portfolio,String> benchmark;
	@FXML
	private TableColumn<Portfolio,String> des;
	@FXML
	private TableColumn<Portfolio,String> creator;
	@FXML
	private TableColumn<Portfolio,String> updater;
	@FXML
	private TableColumn<Portfolio,String> shares;
	@FXML
	private TableColumn<Portfolio,String> index;
	@FXML
	private TableColumn<Portfolio,Boolean> select;
	@FXML
	private Label labSuccess;
	@FXML
	public Button btnSave;
	@Inject
	private AssetGrpMngServiceImpl assetGrpMng;
	@Inject
	private UserMngServiceImpl userMng;
	@Inject 
	private PartyTreeModel partyTree;
	@Inject
	private PortfolioMngServiceImpl portfolioMng;
	@Inject
	private AssetGrpMngModel assetGrpMngModel;
	@Inject
	private MxAlert mAlert;
	@Inject
	private ExecutorService exe;
	@Inject
	private PartyFactory pFactory;
	
	private Party selectTreeParty;
	private Portfolio selectTablePortfolio;
	private AssetGrp selectAssetGrp;
	/**
	 * The tree item to go back to when the user declines to discard unsaved changes.
	 */
	private TreeItem<Party> oldSelectParty;
	/**
	 * When false, every check box bound in MxCheckBoxTableCell is disabled.
	 */
	private BooleanProperty canUpdate = new SimpleBooleanProperty(true);
	/**
	 * Unsaved-changes flag: set by any check box click, cleared by a successful save or a
	 * confirmed discard.
	 */
	private BooleanProperty save = new SimpleBooleanProperty(false);
	/**
	 * Filtered view whose list backs the table.
	 */
	private MxList<Portfolio> mlist = new MxList<Portfolio>();
	/**
	 * All portfolios of the current party, unfiltered; the search filter is always reapplied from
	 * this list.
	 */
	private List<Portfolio> filterList = new LinkedList<Portfolio>();
	private static final Logger logger=LogManager.getLogger(PortfolioRelateAccountTabContent.class);
	/**
	 * Portfolio ids that save() sends as the asset group's assignment; show() seeds it and check
	 * box clicks change it.
	 */
	private List<String> setPortfolios = new LinkedList<String>();

	
	/**
	 * Case-sensitive substring match on the trimmed search text; an empty search matches every
	 * name.
	 */
	private Predicate<Portfolio> pd= portfolio->{
		String name = txtSearch.getText().trim();
		if(portfolio.getName().contains(name)){
			return true;
		}
		return false;
	};
	/**
	 * Reapplies the search predicate to the full list and re-sorts the table whenever the search
	 * text changes.
	 */
	private InvalidationListener portfolioModel = ob->{
		mlist.update(filterList, pd);
		tablePortfolio.sort();
	};
    /**
     * Row pseudo-class that follows the row's check box, so stylesheets can highlight checked
     * rows.
     */
    private static final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");
	@FXML
	public void initialize(){
		// Cleared before any load, since show() only adds ids to this list.
		setPortfolios.clear();
		selectAssetGrp = assetGrpMngModel.getCommonAssetGrp();
		labSuccess.setVisible(false);
		// The tree gets a placeholder root at once; initTree fills it after the background load.
		TreeItem<Party> root = initRoot();
		// The tree and the first query are fetched on the executor, then shown on the FX thread,
		// so the tree and table are only changed there; a failed fetch is reported there.
		exe.execute(()->{
			try {
				List<Portfolio> loaded = loadPortfolios(partyTree.getRoot().getValue().getId());
				Platform.runLater(()->{
					initTree(root);
					show(loaded);
				});
			} catch (MException e) {
				Platform.runLater(()->{
					initTree(root);
					mAlert.alert(AlertType.ERROR, e.getMessage());
				});
				logger.error(e,e);
			}
		});
		// Columns and listeners are set up right away on the FX thread, before the background load
		// has finished.
		createTableView();
		bind();
	}
	
	/**
	 * Builds an empty Party from the factory as the root value so the tree has a root before data
	 * arrives.
	 */
	private TreeItem<Party> initRoot(){
		TreeItem<Party> root = new TreeItem<Party>();
		Party party = pFactory.create();
		root.setValue(party);
		treeParty.setRoot(root);
		return root;
	}
	
	private void initTree(TreeItem<Party> root){
		try {
			// Copies the model root's party into the placeholder and adopts its children, so the
			// tree keeps its root item.
			root.getValue().update(partyTree.getRoot().getValue());
			root.getChildren().addAll(partyTree.getRoot().getChildren());
			root = treeParty.getRoot();
			treeParty.getSelectionModel().select(root);
			// The root starts as both the selected item and the fallback for a declined discard.
			oldSelectParty = root;
			Platform.runLater(()->treeParty.refresh());
		} catch (MException e) {
			Platform.runLater(()->mAlert.alert(AlertType.ERROR, e.getMessage()));
			logger.error("加载机构树失败", e);
		}
	}
	
	private void bind(){
    	MxNode node = MxNodeFactory.create("post_status","1");
    	node.load("post_status", "1");
		txtSearch.textProperty().addListener(portfolioModel);
    	// The search box is usable only while some tree item is selected.
    	txtSearch.disableProperty().bind(Bindings.createBooleanBinding(() -> {
    	    	if(treeParty.getSelectionModel().selectedItemProperty().isNull().getValue()){
    	    		return true;
    	    	}
    	        return false;
    	}, treeParty.getSelectionModel().selectedItemProperty()));
    	
		treeParty.setOnMouseClicked(event->onItemClicked(event));
		// Clicks on empty space leave the last picked portfolio unchanged.
		tablePortfolio.setOnMouseClicked(event->{
			if(tablePortfolio.getSelectionModel().getSelectedItem() != null){
				selectTablePortfolio = tablePortfolio.getSelectionModel().getSelectedItem();
			}
		});
	}

	private void createTableView(){
		TableUtils.initValueFactory(tablePortfolio);
		validityPeriod.setCellValueFactory(cellData->setTime(cellData.getValue()));
		// The period is shown as an integer so the column sorts by number.
		duration.setCellValueFactory(cellData->new SimpleIntegerProperty(Integer.valueOf(cellData.getValue().getValPeriod())));
		des.setCellFactory(column -> new AutoTableCell<>());
		// Joins benchmark names with commas and no trailing comma, e.g. ids [a, b] with names A
		// and B give "A,B"; an empty list gives "". Names come from the map that loadPortfolios
		// loads.
		benchmark.setCellValueFactory(data->{
			List<String> list = data.getValue().getBenchmarkList();
			SimpleStringProperty flage = new SimpleStringProperty("");
			for(int i = 0;i<list.size();i++){
				String id = list.get(i);
				if(i == list.size()-1){
					String s = flage.get()+portfolioMng.getBenchmarkName(id).get();
					flage.set(s);
				}else{
					String s = flage.get()+portfolioMng.getBenchmarkName(id).get()+",";
					flage.set(s);
				}
			}
			return flage;
		});
		// User names come from the name map loaded in a batch by loadPortfolios.
		creator.setCellValueFactory(data->userMng.getUserName(data.getValue().getCreator()));
		updater.setCellValueFactory(data->userMng.getUserName(data.getValue().getUpdater()));
		tablePortfolio.setItems(mlist.getList());
		select.setCellFactory(column -> new MxCheckBoxTableCell<Portfolio,Boolean>());
		select.setCellValueFactory(new PropertyValueFactory<Portfolio,Boolean>("selected"));
		tablePortfolio.setItems(mlist.getList());
	}
	
	/**
	 * Shows the default label unless the portfolio's period type equals the given text; in that
	 * case it shows the total period.
	 */
	private StringProperty setTime(Portfolio p){
		StringProperty s =new SimpleStringProperty("永久");
		if("存续交易日".equals(p.getToPeriod().getValue())){
			s.set(p.getTotalPeriod());
		}
		return s;
	}
	private void onItemClicked(MouseEvent event){
		// With unsaved changes, declining the prompt restores the previous selection and skips the
		// query; accepting drops the flag and lets the click go through.
		if(save.get()){
			if(!mAlert.alert(AlertType.CONFIRMATION, SURE_NOT_SAVE, ALERT)){
				treeParty.getSelectionModel().select(oldSelectParty);
				return;
			}else{
				save.set(false);
			}
		}
		TreeItem<Party> item = treeParty.getSelectionModel().getSelectedItem();
		// Recorded before the null check, so a click that leaves nothing selected also becomes the
		// fallback item.
		oldSelectParty = item;
		if(item == null){
			return;
		}
		selectTreeParty = item.getValue();
		query(selectTreeParty.getId());
	}
	
	private void query(String partyId){
		// Clears the ids from the last party, since show() only adds the new party's checked ids.
		setPortfolios.clear();
		try {
			// Here the load runs on the calling thread, the FX thread when reached from a tree
			// click.
			show(loadPortfolios(partyId));
		} catch (MException e) {
			Platform.runLater(()->mAlert.alert(AlertType.ERROR, e.getMessage()));
			logger.error(e,e);
		}
	}

	/**
	 * The party's portfolios; creator and updater ids are fetched in one batch before the table is
	 * filled, so the name cell factories can look them up. Touches no control, so it may run off
	 * the FX thread.
	 */
	private List<Portfolio> loadPortfolios(String partyId) throws MException {
		// Loads the benchmark name map before the table is filled, so the benchmark cell factory
		// can look up names.
		portfolioMng.queryBenchmarkMap();
		List<Portfolio> listPortfolio = portfolioMng.getPortfoliosByParty(partyId);
		List<String> listIds = new LinkedList<String>();
		listPortfolio.forEach(item->{
			listIds.add(item.getCreator());
			listIds.add(item.getUpdater());
		});
		userMng.queryUserNameMap(listIds);
		return listPortfolio;
	}

	private void show(List<Portfolio> listPortfolio){
		// Rebuilds the full list; a portfolio already in the asset group is checked and its id
		// added to the assignment.
		filterList.clear();
		listPortfolio.forEach(item->{
			if(selectAssetGrp.getAssetUnitId().contains(item.getId())){
				item.setSelected(true);
				setPortfolios.add(item.getId());
			}
			filterList.add(item);
		});
		mlist.setAll(filterList);
		// Applies the current search text, so a search typed before the data arrived still holds.
		mlist.update(filterList, pd);
		// Orders rows by Portfolio's natural order, then lets any column sort the user chose take
		// over.
		Collections.sort(mlist.getList(),(Portfolio o1,Portfolio o2)->o1.compareTo(o2));
		tablePortfolio.sort();
	}
	/**
	 * Shows the row's description as text, with a tooltip of the same text when it is non-empty;
	 * an empty cell clears text, graphic and tooltip.
	 */
	private class AutoTableCell<S,T> extends  TableCell<Portfolio,T>{
		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
		    if (empty) {
		        setText(null);
		        setGraphic(null);
		        setTooltip(null);
		    } else {
		    	// Reads the description from the row's Portfolio, not from the cell item.
		    	portfolio =  getTableRow().getItem();
		        if (portfolio == null) {
		            return;
		        }
		    	if(!portfolio.getDes().isEmpty()){
		    		Tooltip tooltip = new Tooltip();
					tooltip.setText(portfolio.getDes());
					setTooltip(tooltip);
		    	}else{
		    		setTooltip(null);
		    	}
		       setText(portfolio.getDes());
		    }
		}
		Portfolio portfolio;
	}

	/**
	 * Check box cell that tags its row with the mselected pseudo-class, records clicks in
	 * setPortfolios and disables its box while canUpdate is false.
	 */
	private class MxCheckBoxTableCell<S,T> extends  CheckBoxTableCell<Portfolio,T>{
		Portfolio obj;
		
		CheckBox checkbox;
		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				try {
					// CheckBoxTableCell keeps its check box in a private field
					Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					checkbox = (CheckBox)field.get(this);
					if (getTableRow() == null) {
						return;
					}
		            // Sets the row style to match the box's current state on each update of a
		            // reused cell.
		            getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
		            // The listener is added once per check box, not on every update of a reused cell.
		            if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
		                checkbox.selectedProperty().addListener((observable,oldValue,newValue) ->
		                getTableRow().pseudoClassStateChanged(MXSELECTED, newValue)
		                );   
		            }
				} catch (Exception e) {
					logger.error(e,e);
				}
				
				
				// The portfolio whose id a click adds to or removes from the assignment.
				if(getTableRow().getItem() instanceof Portfolio){
					obj = getTableRow().getItem();
				}
				if (obj == null) {
					return;
				}
				
				// Reset on every update so that a reused cell acts on its current row's portfolio.
				checkbox.setOnMouseClicked(event->{
					checkBoxSelected(obj);
				});

				setGraphic(checkbox);
				
				// Rebinding replaces the previous binding of a reused check box.
				checkbox.disableProperty().bind(Bindings.createBooleanBinding(() -> {
					if(!canUpdate.get()){
						return true;
					}
					return false;
				}, canUpdate));
			} else {
				
				setText(null);
				setGraphic(null);
			}
		}
		/**
		 * Reads the portfolio's selected flag as it stands after the click: checked adds the id,
		 * unchecked removes it. Any click raises the save flag, even one that undoes an earlier
		 * change.
		 */
		private void checkBoxSelected(Portfolio portf){
			save.set(true);
			if(portf.selectedProperty().get()){
				setPortfolios.add(portf.getId());
			}else{
				setPortfolios.remove(portf.getId());
			}
		}
	}
	
	@FXML
	public boolean save(){
		// The dirty flag is cleared only after the call succeeds, so a failed save still prompts
		// when the party changes.
		try {
			assetGrpMng.assignPortfolioToAssetGrp(selectAssetGrp, setPortfolios);
			save.set(false);
		} catch (MException e) {
			// Codes 3053 and 3054 get fixed messages for a disabled and a missing asset group; any
			// other error shows its description, or a fallback text when that is empty.
			if(e.getCode()==3053){
				mAlert.alert(AlertType.ERROR,ERROR_ASSETGRP_UNRIGISTERED);
			}else if(e.getCode()==3054){
				mAlert.alert(AlertType.ERROR,ERROR_ASSETGRP_NOT_EXIST);
			}else{
				mAlert.alert(AlertType.ERROR,e.getDesc().isEmpty()?"关联异常":e.getDesc());
			}
			logger.error("资产组授权产品异常", e);
			// Redraws the rows after a failed save; the check boxes and setPortfolios keep the
			// user's edits.
			tablePortfolio.refresh();
			return false;
		}
		// The success label is shown once for 3000 ms by a single-cycle timeline, then hidden.
		labSuccess.setVisible(true);
		Timeline animation  = new Timeline(
                new KeyFrame(Duration.millis(3000), e-> labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return false;
	}
	/**
	 * Exposes the unsaved-changes flag as a JavaFX property with get and set accessors.
	 */
	public final BooleanProperty saveProperty() {
		return this.save;
	}
	public final boolean isSave() {
		return this.saveProperty().get();
	}
	public final void setSave(final boolean save) {
		this.saveProperty().set(save);
	}
}
