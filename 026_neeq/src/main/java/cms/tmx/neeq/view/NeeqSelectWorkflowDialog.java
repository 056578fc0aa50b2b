/*
 * Builds a dialog where the user picks one workflow template per account, then records those
 * picks. Callers fill the account-to-templates map with setMap and call init with a panel type.
 * init builds one row of radio buttons per account, and isOK later copies each row's selection
 * into orderMap, which getOrderMap exposes.
 */
package cms.tmx.neeq.view;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.entity.web.workflow.WorkflowTemplate;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NeeqSelectWorkflowDialog extends DialogObj{
	
	private static final Logger logger = LogManager.getLogger(NeeqSelectWorkflowDialog.class);

	
	@FXML
	private VBox vbox;
	
	/**
	 * Keys are account ids, used as row labels. Values are the candidate templates, which init
	 * filters by order type. The map must be set before init runs.
	 */
	private Map<String, List<WorkflowTemplate>> map = new HashMap<>();
	
	/**
	 * Filled by isOK with each account id and the template chosen for it.
	 */
	private Map<String, WorkflowTemplate> orderMap = new HashMap<>();
	
	/**
	 * Holds one toggle group per row. Each group carries its account id as user data, so isOK can
	 * key orderMap without reading the labels.
	 */
	private List<ToggleGroup> list = new LinkedList<>();

	@FXML
	public void initialize() {
	}
	
	/**
	 * 显示选择对话框
	 * @param panelType 当前面板的指令类型
	 */
	public void init(String panelType) {
		// Rows follow the iteration order of whichever map was set, not any order chosen here.
		for(String accntId:map.keySet()) {
			HBox hBox = new HBox();
			Label label = new Label();
			label.setAlignment(Pos.TOP_CENTER);
			label.setText(accntId);
			
			hBox.getChildren().add(label);
			hBox.setSpacing(20);
			HBox.setHgrow(hBox,Priority.ALWAYS);

			ToggleGroup group = new ToggleGroup();
			group.setUserData(accntId);
			list.add(group);
			// Only the first matching template in a row starts selected, so every row with at
			// least one match has a selection.
			boolean isFirst = false;
			
			List<WorkflowTemplate> listWorkflow = map.get(accntId);
			for(int i = 0;i<listWorkflow.size();i++) {
				// Templates whose node order type differs from panelType get no button. For
				// example, with panelType "1" and templates of types "1", "2" and "1", the row
				// gets two buttons and the first one is selected.
				if(panelType.equals(listWorkflow.get(i).getNode().getOrderType())) {
					RadioButton radioButton = new RadioButton();
					radioButton.setText(listWorkflow.get(i).getInstanceName());
					radioButton.setUserData(listWorkflow.get(i));
					radioButton.setToggleGroup(group);
					if(!isFirst) {
						radioButton.setSelected(true);
						isFirst = true;
					}
					hBox.getChildren().add(radioButton);
				}
			}
			
			vbox.getChildren().add(hBox);
			VBox.setMargin(hBox, new Insets(10,20,0,20));
		}
	}


	public boolean isOK(ButtonType bt) {
		try {
			for(ToggleGroup toggleGroup:list) {
				// A row with no matching template has no selected toggle, so this call throws and
				// the catch returns false. Pairs already put stay in orderMap.
				orderMap.put(String.class.cast(toggleGroup.getUserData()), WorkflowTemplate.class.cast(toggleGroup.getSelectedToggle().getUserData()));
			}
			return true;
		} catch (Exception e) {
			logger.error(e,e);
			return false;
		}
	}

	public VBox getVbox() {
		return vbox;
	}

	public void setVbox(VBox vbox) {
		this.vbox = vbox;
	}

	public Map<String, List<WorkflowTemplate>> getMap() {
		return map;
	}

	public void setMap(Map<String, List<WorkflowTemplate>> map) {
		this.map = map;
	}

	public Map<String, WorkflowTemplate> getOrderMap() {
		return orderMap;
	}

	public void setOrderMap(Map<String, WorkflowTemplate> orderMap) {
		this.orderMap = orderMap;
	}
	
}
