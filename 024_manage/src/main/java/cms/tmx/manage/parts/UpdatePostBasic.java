/*
 * Edits a post's basic fields in a tab by binding the form controls two-way to the post held by
 * PostMngModel, so typing changes that shared post directly rather than a copy. initialize loads
 * the post type choices, binds the controls, then attaches input formatters, required-field checks
 * and key handling. saveBasic runs valid(), sends the post to PostMngServiceImpl.updatePost, and
 * then either shows the service's error in lbAlert or shows a success label for three seconds. The
 * save button is public, and UpdatePostDialog registers rights checks on it.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Post;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.PostMngModel;
import cms.tmx.manage.models.PostMngServiceImpl;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdatePostBasic extends MxTabContent {

	@FXML
	private ComboBox<String> cmbPartntId;
	@FXML
	private ComboBox<MxNode> cmbType;
	@FXML
	private TextField txtId;
	@FXML
	private TextField txtName;
	@FXML
	private TextArea txtMark;
	@FXML
	private Label lbNameErr;
	@FXML
	private Label lbTypeErr;
	@FXML
	private Label lbAlert;
	@FXML
	private Label labSuccess;
	@FXML
	public Button btnSaveBasic;

	@Inject
	private PostMngModel postModel;
	@Inject
	private PostMngServiceImpl postMng;
	@Inject
	private MObjFactory of;

	
	/**
	 * The post being edited, taken from the model in initialize, so the bindings in bind write
	 * straight into the model's post.
	 */
	private Post postUpdate ;
	private static final Logger logger = LogManager
			.getLogger( UpdatePostBasic.class );

	/**
	 * 初始化
	 */
	@FXML
	public void initialize() {
		this.labSuccess.setVisible( false );
		// Must be read before bind, which dereferences postUpdate for every bound property.
		this.postUpdate = postModel.getCommonPost() ;
		this.initValues();
		this.bind();
		this.addCheck();
	}

	/**
	 * 双向绑定
	 */
	private void bind() {
		
		this.txtId.textProperty().bindBidirectional(postUpdate.idProperty());
		this.txtName.textProperty().bindBidirectional(postUpdate.nameProperty());
		this.txtMark.textProperty().bindBidirectional(postUpdate.descProperty());
		this.cmbPartntId.valueProperty().bindBidirectional(postUpdate.partyNameProperty());
		this.cmbType.valueProperty().bindBidirectional(postUpdate.typeProperty());
	}

	/**
	 * 验证输入内容的合法性
	 */
	private void addCheck() {

		// The pattern admits only ASCII letters, digits and CJK unified ideographs, so spaces and
		// punctuation are not part of an accepted name.
		this.txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 20));

		this.txtMark.setTextFormatter(new MxFormatter(100));

		// Each error label is paired with the condition that must hold: a non-empty name and a
		// selected type.
		this.registerCheck(this.lbNameErr, txtName.textProperty().isNotEmpty() );
		this.registerCheck(this.lbTypeErr, cmbType.getSelectionModel()
				.selectedItemProperty().isNotNull() );

		// When the alert label loses focus its message is cleared, so an error shown by saveBasic,
		// which focuses the label, disappears once the user moves on.
		this.lbAlert.focusedProperty().addListener(
				(ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
					if (!newValue) {
						this.lbAlert.setText("");
					}
				});
		
		// 在备注框中按 Tab 键时跳回名称输入框
		this.txtMark.addEventFilter( KeyEvent.KEY_PRESSED , event -> {
			
			if( KeyCode.TAB == event.getCode() ){
				
				this.txtName.requestFocus(); 
				// Consuming the event stops the text area from inserting a tab character, so Tab
				// only jumps back to the name field.
				event.consume();
			}
		});
	}

	/**
	 * 初始化ComboBox
	 */
	private void initValues() {

		// The children of the post_type node built by MxNodeFactory become the type choices.
		MxNode node = MxNodeFactory.create("post_type","2") ;
		this.cmbType.setItems(node.getNodes());		
		// Deferred with runLater so the focus request runs after the FXML load and initialize have
		// finished.
		Platform.runLater( () -> this.txtName.requestFocus() );
	}

	/**
	 * 修改基本信息
	 * 
	 * @return 是否保存成功
	 */
	@FXML
	public boolean saveBasic() {

		// Stops before any service call when a registered check fails.
		if (!valid()) {

			return false;
		}

		try {
			
			postMng.updatePost( postUpdate );
		} catch (MException e) {
			// The alert text is set on the JavaFX application thread, and focusing lbAlert lets
			// its focus listener clear the message later; returning false tells the caller nothing
			// was saved.
			logger.error(e, e);
            Platform.runLater(() -> {
                this.lbAlert.setText(e.getMessage());
                lbAlert.requestFocus();
            });

            return false;
		}

		// 提示修改成功
		this.labSuccess.setVisible(true);
		// A single one-shot key frame at 3000 ms hides the success label again, so the message
		// shows for three seconds without blocking.
		Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000),
				event -> UpdatePostBasic.this.labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		
		
		
		return true;
	}

	/*******************************************************************************
	 * @getter & setter
	 ******************************************************************************/

	/**
	 * @return the postUpdate
	 */
	public Post getPostUpdate() {
		return postUpdate;
	}

	/**
	 * @param postUpdate
	 *            the post to set
	 */
	public void setPostUpdate(Post postUpdate) {
		this.postUpdate = postUpdate;
	}

	/**
	 * @return the txtName
	 */
	public TextField getTxtName() {
		return txtName;
	}

	/**
	 * @param txtName
	 *            the txtName to set
	 */
	public void setTxtName(TextField txtName) {
		this.txtName = txtName;
	}

	/**
	 * @return the txtMark
	 */
	public TextArea getTxtMark() {
		return txtMark;
	}

	/**
	 * @param txtMark
	 *            the txtMark to set
	 */
	public void setTxtMark(TextArea txtMark) {
		this.txtMark = txtMark;
	}

}
