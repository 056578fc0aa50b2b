/*
 * Controls a version dialog that shows no standard buttons and keeps its feedback and update
 * buttons disabled. initClientType picks the label's title from the core event's client type: one
 * title for 0, another for 1 or 2. For any other type the label keeps its FXML text.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.utils.StringUtils;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

import javax.inject.Inject;
import javax.inject.Named;

/** 版本信息控制类 */
public class VersionDialog extends DialogObj {
	@FXML
	private Label lbVersion;
	@FXML
	private Button btnOpinion;
	@FXML
	private Button btnUpdate;
	@FXML
	private AnchorPane imgBack;

	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	@Inject
	private MConfService cs;

	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[] {};
	}

	@FXML
	private void initialize() {
		btnOpinion.setDisable(true);
		btnUpdate.setDisable(true);
		initClientType();
		// Runs after initialize returns and appends the version from client_env and client_version
		// in client.properties to whatever title the label holds.
		Platform.runLater(() -> {
			lbVersion.setText(new StringBuilder(String.valueOf(lbVersion.getText())).append(" ")
					.append(StringUtils.getClientVersion(cs.getValue("client_env"))).append(" v")
					.append(cs.getProps("client.properties").getDesValue("client_version")).toString());
			lbVersion.requestFocus();
		});
	}
	private void initClientType(){
		int type =eCore.getInt("client.type");
		if(type==0){
			lbVersion.setText("交易大师投资管理系统");
		}else if(1==type||2==type){
			lbVersion.setText("交易大师投资管理系统专业版");
		}
	}
}
