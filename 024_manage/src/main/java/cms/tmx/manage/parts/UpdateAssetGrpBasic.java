/*
 * Edits the basic fields of the asset group held in AssetGrpMngModel, leaving that shared group
 * untouched until a save succeeds. initialize copies the shared group into a factory-made working
 * AssetGrp, binds the name, description, party and type controls to that copy, and registers the
 * name and type checks. saveBasic sends the copy to AssetGrpMngServiceImpl. Only when no
 * MException is thrown does it copy the result back into the model's group and show a success
 * label for three seconds.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.javafx.MxNode;
import cms.tmx.manage.models.AssetGrpMngModel;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateAssetGrpBasic extends MxTabContent {

	@FXML
	private ComboBox<String> cmbParty;

	@FXML
	private ComboBox<MxNode> cmbType;

	@FXML
	private TextField txtName;
	@FXML
	private TextArea txtDesc;

	@FXML
	private Label lbNameErr;
	@FXML
	private Label lbPartyErr;
	@FXML
	private Label lbTypeErr;

	@FXML
	private Label lbAlert;

	@FXML
	private Label labSuccess;

	@FXML
	public Button btnSaveBasic;

	@Inject
	private AssetGrpMngModel assetGrpMngModel;

	@Inject
	private AssetGrpMngServiceImpl assetGrpMng;

	@Inject
	private MObjFactory of;

	private Party party;
	private AssetGrp assetGrpUpdate;

	private static final Logger logger = LogManager.getLogger(AddPortfolioBasic.class);

	/**
	 * Service error codes that saveBasic turns into fixed alert texts; any other code shows the
	 * exception message instead.
	 */
	private static final int ERROR_ASSETGRP_UNRIGISTERED = 3053;
	private static final int ERROR_ASSETGRP_NOT_EXIST = 3054;
	private static final int ERROR_ASSETGRP_NAME_EXIST = 3063;

	/**
	 * Starts true and is set to false by a successful saveBasic; it is package-visible so code in
	 * the same package can watch it.
	 */
	BooleanProperty result = new SimpleBooleanProperty(true);

	public UpdateAssetGrpBasic() {

	}

	@FXML
	public void initialize() {

		labSuccess.setVisible(false);
		// The working copy must exist before bind, which binds the controls to its properties;
		// editing the copy keeps the shared group unchanged if the user never saves.
		assetGrpUpdate = of.create(AssetGrp.class);
		assetGrpUpdate.update(assetGrpMngModel.getCommonAssetGrp());
		bind();
		initValues();
		addCheck();
	}

	private void bind() {

		txtName.textProperty().bindBidirectional(assetGrpUpdate.nameProperty());
		txtDesc.textProperty().bindBidirectional(assetGrpUpdate.desProperty());

		cmbParty.valueProperty().bindBidirectional(assetGrpUpdate.partyNameProperty());
		cmbType.valueProperty().bindBidirectional(assetGrpUpdate.typeProperty());

		// Errors give lbAlert focus, so the message stays until focus leaves the label and this
		// listener empties it.
		lbAlert.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				lbAlert.setText("");
			}
		});
	}

	private void addCheck() {
		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9_一-龥\\-]*", 20));
		txtDesc.setTextFormatter(new MxFormatter(100));
		registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
		registerCheck(lbTypeErr, cmbType.getSelectionModel().selectedItemProperty().isNotNull());
	}

	private void initValues() {
		// Deferred to a later pulse of the FX thread so the focus request runs after initialize
		// returns and the form is in place.
		Platform.runLater(() -> txtName.requestFocus());
	}

	@FXML
	public boolean saveBasic() {
		if (!valid()) {
			return false;
		}
		try {
			// 修改资产组基本信息
			assetGrpMng.updateAssetGrp(assetGrpUpdate);
			// Runs only after the service call returns normally, so a rejected update leaves the
			// shared group as it was while the working copy keeps the user's edits for another
			// try.
			assetGrpMngModel.getCommonAssetGrp().update(assetGrpUpdate);
		} catch (MException e) {
			if (e.getCode() == ERROR_ASSETGRP_NAME_EXIST) {
				lbAlert.setText("资产组名称已存在");
			} else if (e.getCode() == ERROR_ASSETGRP_NOT_EXIST) {
				lbAlert.setText("资产组不存在");
			} else if (e.getCode() == ERROR_ASSETGRP_UNRIGISTERED) {
				lbAlert.setText("资产组已停用");
			} else {
				lbAlert.setText(e.getMessage());
			}
			logger.error("修改资产组异常", e);
			Platform.runLater(() -> lbAlert.requestFocus());
			return false;
		}
		result.setValue(false);

		labSuccess.setVisible(true);

		// A single keyframe at 3000 ms hides the success label once; each later save starts its
		// own timeline.
		Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), e -> labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return true;
	}

	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		this.party = party;
	}

	public TextField getTxtName() {
		return txtName;
	}

	/**
	 * Replacing the field after initialize does not move the bindings or checks already made on
	 * the previous control.
	 */
	public void setTxtName(TextField txtName) {
		this.txtName = txtName;
	}

	public TextArea getTxtDesc() {
		return txtDesc;
	}

	public void setTxtDesc(TextArea txtDesc) {
		this.txtDesc = txtDesc;
	}

}
