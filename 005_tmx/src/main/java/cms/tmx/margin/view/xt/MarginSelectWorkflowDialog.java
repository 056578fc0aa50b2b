/*
 * Builds a dialog that shows one row for each account id in map. Each row holds a label and radio
 * buttons for those of the account's workflow templates whose node order type equals the given
 * panel type. setMap must be called before init, because init reads map once to build the rows and
 * collects one toggle group per row. isOK then walks those groups and writes each group's chosen
 * template into orderMap under its account id, and callers read the result through getOrderMap.
 */
package cms.tmx.margin.view.xt;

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

public class MarginSelectWorkflowDialog extends DialogObj {

	private static final Logger logger = LogManager.getLogger(MarginSelectWorkflowDialog.class);
	
	@FXML
	private VBox vbox;
	
	private Map<String,List<WorkflowTemplate>> map = new HashMap<String,List<WorkflowTemplate>>();
	
	private Map<String,WorkflowTemplate> orderMap = new HashMap<String,WorkflowTemplate>();
	
	private List<ToggleGroup> list = new LinkedList<ToggleGroup>();
	
	
	@FXML
	public void initialize() {
	}
	
	public void init(String panelType){
		// HashMap key order is unspecified, so the order of rows on screen need not follow the
		// order the caller put accounts in.
		for(String accntId : map.keySet()) {
			HBox hBox = new HBox();
			Label label = new Label();
            label.setAlignment(Pos.TOP_CENTER);
            label.setText(accntId);
			hBox.getChildren().add(label);
			hBox.setSpacing(20);
			HBox.setHgrow(hBox, Priority.ALWAYS);
			ToggleGroup group = new ToggleGroup();
			// The account id stored on the group is the key that isOK later uses for orderMap.
			group.setUserData(accntId);
			list.add(group);
			boolean isFirst = false;
			List<WorkflowTemplate> listWorkflow = map.get(accntId);
			for(int i = 0; i < listWorkflow.size(); i++) {
				if(panelType.equals(listWorkflow.get(i).getNode().getOrderType())) {
					RadioButton radioButton = new RadioButton();
					radioButton.setText(listWorkflow.get(i).getInstanceName());
					radioButton.setUserData(listWorkflow.get(i));
					radioButton.setToggleGroup(group);
					// Only the first matching template is preselected, so a row with at least one
					// match starts with a choice made. A row with no match gets a label and no
					// buttons.
					if(!isFirst) {
						radioButton.setSelected(true);
						isFirst = true;
					}
					hBox.getChildren().add(radioButton);
				}
			}
			vbox.getChildren().add(hBox);
			VBox.setMargin(hBox, new Insets(10, 20, 0, 20));
		}
	}
	public boolean isOK(ButtonType bt) {
		try {
			for(ToggleGroup toggleGroup : list) {
				// If a group has no buttons, getSelectedToggle returns null and the call on it
				// throws. The exception is logged and false is returned, and entries already put
				// for earlier groups stay in orderMap.
				orderMap.put(String.class.cast(toggleGroup.getUserData()), WorkflowTemplate.class.cast(toggleGroup.getSelectedToggle().getUserData()));
			}
			return true;
		}catch(Exception e) {
			logger.error(e,e);
		}
		return false;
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
