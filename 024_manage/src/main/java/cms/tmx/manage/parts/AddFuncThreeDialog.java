/*
 * Controller for a dialog that creates or edits one function record in the injected FuncModule,
 * with a fixed identity, a control function and interface permissions. initValues fills the
 * identity list and builds the control-function list from the model's current identifier, so
 * funcAdd must already carry an identifier when initialize runs. bind ties the fields and both
 * combos to the model, and addCheck registers one check per field. setInteface lets the user pick
 * interfaces in a separate dialog, and the choice appears in the read-only txtPri. saveBasic then
 * adds, updates or replaces the record according to newFuncId.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.search.Search;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.FuncModule;
import cms.tmx.entity.Party;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.FuncMngServiceImpl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 添加功能对话框，可设置控制功能和接口权限
 */
public class AddFuncThreeDialog extends DialogObj{	
	@FXML private ComboBox<MxNode> cmbIdentify;
	@FXML private ComboBox<MxNode> cmbFunc;
	@FXML private TextField		txtParent;	
	@FXML private TextField		txtName;	
	@FXML private TextField		txtSort;
	@FXML private TextField		txtPri;
	@FXML private Label			lbNameErr;
	@FXML private Label			lbSortErr;
	@FXML private Label			lbIdentiErr;
	@FXML private Label			lbFuncErr;
	@FXML private Label			lbAlert;
	@FXML private Label			lbPrIErr;
	
	@FXML private Button 		btnSet;
	@FXML private Label 		labSuccess;	
	@FXML private Button 		btnSaveBasic;
	@FXML private TextField 	txtId;	
	@FXML private Label 		lbIdErr;	
	
	@Inject private FuncMngServiceImpl funcMng;	
	@Inject private FuncModule funcAdd;
	@Inject private MObjFactory of;
	@Inject private DialogFactory df;
	@Inject private MxAlert mAlert;
	
	private Party party;
	private String newFuncId = "";	
	
	private static final Logger logger = LogManager.getLogger(AddFuncThreeDialog.class);
	/**
	 * Passed as the second argument when the control-function nodes are built from the identifier.
	 */
	private static final String UNDEFINED = "unDefined";
	
	/**
	 * Interface numbers from the last picker closed with OK. They are handed to the picker as its
	 * starting list and shown in txtPri.
	 */
	private List<String> interfaceList = new LinkedList<>();
	
	@FXML
	public void initialize(){		
		labSuccess.setVisible(false);
		
		initValues();
		
		bind();
		addCheck();
	}
	
	/**
	 * Any exception while reading the identifier or building its list is only logged. cmbFunc then
	 * gets a list built from empty arguments, with no converter or auto-completion, and the dialog
	 * still opens.
	 */
	private void initValues(){
		
		MxNode node = MxNodeFactory.create("identifier","100001");
		cmbIdentify.setItems(node.getNodes());
		
		try {
			// The identifier is read here, before bind runs, so the control functions come from
			// what the model held at creation. A null identifier throws here and takes the
			// fallback.
			MxNode node2 = MxNodeFactory.create(this.funcAdd.getIdentifier().getRaw(),UNDEFINED);
			cmbFunc.setItems(node2.getNodes());
			
			// 转换model
			Map<String, MxNode> map = new HashMap<>();
			for (MxNode n : node2.getNodes()) {
				map.put(n.getValue(), n);
			}
			MxConverter<MxNode> conver = new MxConverter<>(map);
			cmbFunc.setConverter(conver);
			// 搜索
			MxNodeSuggest suggest = MxNodeSuggest.getMxNodeSuggest();
			suggest.addPossibleSuggestions(node2.getNodes());
			Search.bindAutoCompletion(cmbFunc.getEditor(), suggest, conver);
			
		} catch (Exception e) {			
			MxNode node3 = MxNodeFactory.create("","");
			cmbFunc.setItems(node3.getNodes());
			logger.error(e,e);
		}			
		
		btnSet.getStyleClass().add("btnOperation");
		
		// The identity cannot be changed in this dialog. Interface permissions can only be filled
		// through setInteface, not typed.
		cmbIdentify.setDisable(true);
		txtPri.setEditable(false);
		
	}
	
	
	
	/**
	 * Both combos are bound both ways, so their starting values come from funcAdd and a new
	 * selection is written back to it.
	 */
	private void bind(){		
		txtId.textProperty().bindBidirectional(funcAdd.idProperty());
		txtName.textProperty().bindBidirectional(funcAdd.nameProperty());	
		MxBindings.bindSI(txtSort.textProperty(), funcAdd.sortProperty());	
		txtParent.textProperty().bindBidirectional(funcAdd.parentNameProperty());
		
		cmbIdentify.valueProperty().bindBidirectional(funcAdd.identifierProperty());
		cmbFunc.valueProperty().bindBidirectional(funcAdd.controlIdProperty());

		// 失去焦点，清空内容
		lbAlert.focusedProperty().addListener((observable, oldValue,
				newValue) -> {
			// Clears the error text from saveBasic once the label loses focus.
			if (!newValue) {
				lbAlert.setText("");
			}
		});
	}
	
	/**
	 * Six checks in all. Because txtPri must be non-empty, at least one interface has to be chosen
	 * before valid() can pass.
	 */
	private void addCheck(){
		txtId.setTextFormatter(new MxFormatter("[0-9]*",6));
		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4E00-\u9FA5\\-]*",20));
		txtSort.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$",3));
		
		//--判断ID是否为6位
		registerCheck(lbIdErr, Bindings.createBooleanBinding(
	              ()->{
	            	  if( txtId.getText().length() == 6 ){
	            		  return true;
	            	  }else{
		            	  return false;
		              }
	               }, 
	              txtId.textProperty()
	     ));
		//--判断功能名称
		registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
		//--判断功能级别
		registerCheck(lbSortErr, txtSort.textProperty().isNotEmpty());
		// 接口权限
		registerCheck(lbPrIErr, txtPri.textProperty().isNotEmpty());
		// 控制功能
		registerCheck(lbFuncErr, cmbFunc.getSelectionModel().selectedItemProperty().isNotNull());
		// 身份
		registerCheck(lbIdentiErr, cmbIdentify.getSelectionModel().selectedItemProperty().isNotNull());
		
	}
	
	/**
	 * The picker starts from the current interfaceList. Only an OK result replaces that list with
	 * the picker's list.
	 */
	@FXML
	private void setInteface(){
		
		SetInterfaceDialog obj = of.create(SetInterfaceDialog.class);
		obj.setInitList(interfaceList); // 将接口模板带过去
		
		try {			
			MxDialog dialog = df.create(obj,"选择接口权限");
			// A picker closed without OK keeps the interfaces chosen before.
			if (dialog.launch() != ButtonType.OK) {
				return;
			}
			
			interfaceList.clear();
			
			interfaceList = obj.getInterfaceNumberList();
			
			if( interfaceList.size() > 0 ){
				// Shows the list's toString, so two numbers a and b appear as [a, b]. An empty
				// choice gives empty text, which fails the txtPri check.
				txtPri.setText(interfaceList.toString()); // 转换数组
			}else{
				txtPri.setText("");
			}			
			
		} catch (Exception e) {
			// A failure in the picker is reported both in an error alert and in the log.
			mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e,e);
		}		
	}
	
	
	

	/**
	 * Cancel is the only dialog button; saving goes through saveBasic.
	 */
	@Override
	public ButtonType[] getTypes() {	
		return new ButtonType[]{ButtonType.CANCEL};
	}
	
	
	/**
	 * Returns false without calling the service when valid() fails. An empty newFuncId adds the
	 * record; an equal id updates it; a different id adds the new record, then deletes the old one
	 * and stores the new id.
	 */
	@FXML
	public boolean saveBasic(){
		if( !valid() ){
			return false;
		}
		try {
			if(!newFuncId.isEmpty()){
				// Adding before deleting means that if addFunc throws, the old record and
				// newFuncId stay as they were.
				if(newFuncId.equals(funcAdd.getId())){ //编辑原来修改功能   修改功能
					funcMng.updateFunc(funcAdd);
				}else{//将编辑A修改为B 为不存在的建立功能
					//--增加功能
					funcMng.addFunc(funcAdd);
					//--删除功能
					funcMng.delFuc(newFuncId);
					//--更换newId
					newFuncId = funcAdd.getId();		
				}	
			}else if(newFuncId.isEmpty()){
				//--增加功能
				funcMng.addFunc(funcAdd);
				//--更换newId
				newFuncId = funcAdd.getId();
				
			}
		} catch (MException e) {
			logger.error(e,e);
			// Runs later on the FX thread. The label takes focus so that the listener from bind
			// clears it when focus leaves.
			Platform.runLater(()->{
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();
			});
			return false;
		}
		
		// 提示框
		labSuccess.setVisible(true);
		 // Hides the success label after 3000 ms, one cycle, no reverse.
		 Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000),
				 ev -> {
               		labSuccess.setVisible(false);
           		} )
			 
	    );
	    animation.setCycleCount(1);// 只播放一次
	    animation.setAutoReverse(false);// 每次循环不自动倒回 
	    animation.play();  
		return true;
	}
	
	

	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		this.party = party;
	}

	public String getNewFuncId() {
		return newFuncId;
	}

	/**
	 * A non-empty value makes the next saveBasic update or replace instead of adding.
	 */
	public void setNewFuncId(String newFuncId) {
		this.newFuncId = newFuncId;
	}

	public TextField getTxtName() {
		return txtName;
	}

	public void setTxtName(TextField txtName) {
		this.txtName = txtName;
	}

	public FuncModule getFuncAdd() {
		return funcAdd;
	}

	public void setFuncAdd(FuncModule funcAdd) {
		this.funcAdd = funcAdd;
	}
	
	/**
	 * Returns the identity combo, which initValues disables.
	 */
	public ComboBox<MxNode> getCmbIdentify() {
		return cmbIdentify;
	}

	public void setCmbIdentify(ComboBox<MxNode> cmbIdentify) {
		this.cmbIdentify = cmbIdentify;
	}
}
