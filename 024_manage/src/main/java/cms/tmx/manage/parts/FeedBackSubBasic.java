/*
 * Feedback form where the user ticks problem categories, writes a description, can attach one
 * image, and saves. initialize builds the icon that removes the attachment, wires the listeners
 * and registers two validation bindings. Ticking any of the first four categories appends a phrase
 * to the description. The chosen image lives in the file field, which selectPicture, the remove
 * icon and clear set; save sends it with the description text to the user service. A separate
 * observable module list drives a row of removable chips in btnList.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.FuncModule;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IUserService;

import java.io.File;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FeedBackSubBasic extends MxTabContent {

	@FXML
	private HBox hboxmenu, hboxImg;
	@FXML
	private Button btnImg, btnSave, btnClear;
	@FXML
	private CheckBox cboxFunc, cboxPart, cboxInter, cboxSpeed, cboxOther;
	@FXML
	private TextArea txtDesc;
	@FXML
	private Label errorType, errorDesc, lbAlert, lbPic, labSuccess;
	@Inject
	private IUserService usi;
	@Inject @Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	private ObservableList<FuncModule> list = FxUtils.newList();
	private ObservableList<Node> btnList;
	
	private static final Logger logger = LogManager.getLogger(FeedBackSubBasic.class);
	private File file;
	private Image image;
	/**
	 * One icon node is reused for every selection; a node can have only one parent, so
	 * setLableName moves this instance in and out of hboxImg instead of creating new ones.
	 */
	private ImageView remove;

	@FXML
	private void initialize() {
		String imagePath = "res/menuxx.png";
		image = new Image(imagePath);
        String imageCPath = "res/picc.png";
        Image imageClear = new Image(imageCPath);
        remove = new ImageView(imageClear);
        remove.setFitWidth(8);
        remove.setFitHeight(8);
        remove.setStyle("-fx-cursor:hand;");
		remove.setOnMouseClicked(event->{
			clearFileName();
		});
		addListen();
		check();
	}
	
	/**
	 * Each binding is true when its input is valid: errorType needs at least one of the five boxes
	 * ticked, and errorDesc needs description text that is not only whitespace. Listing the
	 * properties as dependencies makes each binding recompute when a box or the text changes.
	 */
	private void check() {
		registerCheck(errorType, Bindings.createBooleanBinding(() -> {
			if(cboxFunc.selectedProperty().get() || cboxPart.selectedProperty().get() || cboxInter.selectedProperty().get()
					|| cboxSpeed.selectedProperty().get() || cboxOther.selectedProperty().get()) {
				return true;
			}else {
				return false;
			}
		}, cboxFunc.selectedProperty(), cboxPart.selectedProperty(), cboxInter.selectedProperty(), cboxSpeed.selectedProperty(), cboxOther.selectedProperty()));
		registerCheck(errorDesc, Bindings.createBooleanBinding(() -> {
			if(!txtDesc.textProperty().get().trim().isEmpty()) {
				return true;
			}else {
				return false;
			}
		}, txtDesc.textProperty()));
		
	}
	
	private HBox creatHbox(FuncModule func) {
		ImageView mv = new ImageView(image);
        mv.setFitWidth(9);
        mv.setFitHeight(9);
        mv.setStyle("-fx-cursor:hand;");
        Label name = new Label(func.getName());
        // The minimum width is 12 per character, so a four-character name reserves 48.
        name.setMinWidth(func.getName().length()*12);
        HBox h = new HBox(name, mv);
        h.setSpacing(10);
        h.setStyle("-fx-background-color: #2B3E68;");
        h.setAlignment(Pos.CENTER);
        h.setPadding(new Insets(0, 8, 0, 8));
        // Clicking the icon removes the module from list, which fires roleModel and rebuilds every
        // chip.
        mv.setOnMouseClicked(event -> list.remove(func));
        return h;
	}
	
	private void addListen() {
		list.addListener(roleModel);
		// Ticking appends the category phrase on a new line, or sets it as the whole text when the
		// text is empty. Unticking removes nothing, and cboxOther has no such listener, so it adds
		// no phrase.
		cboxFunc.selectedProperty().addListener((ob, old, now)->{
			if(now != null && now) {
				if(!txtDesc.getText().isEmpty()) {
					txtDesc.setText(txtDesc.getText()+"\n"+"功能不完善");
				}else {
					txtDesc.setText("功能不完善");
				}
				
			}
		});
		cboxPart.selectedProperty().addListener((ob, old, now)->{
			if(now != null && now) {
				if(!txtDesc.getText().isEmpty()) {
					txtDesc.setText(txtDesc.getText()+"\n"+"界面不好看");
				}else {
					txtDesc.setText("界面不好看");
				}
			}
		});
		cboxInter.selectedProperty().addListener((ob, old, now)->{
			if(now != null && now) {
				if(!txtDesc.getText().isEmpty()) {
					txtDesc.setText(txtDesc.getText()+"\n"+"交互体验差");
				}else {
					txtDesc.setText("交互体验差");
				}
			}
		});
		cboxSpeed.selectedProperty().addListener((ob, old, now)->{
			if(now != null && now) {
				if(!txtDesc.getText().isEmpty()) {
					txtDesc.setText(txtDesc.getText()+"\n"+"速度慢");
				}else {
					txtDesc.setText("速度慢");
				}
			}
		});
		
		// save puts its error here and requests focus, so the message stays until focus leaves the
		// label.
		lbAlert.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				lbAlert.setText("");
			}
		});
		
	}

	/**
	 * Rebuilds all chips from scratch on any change, keeping the order of list.
	 */
	private InvalidationListener roleModel = ob -> {
		btnList.clear();
		for (FuncModule func : list) {
			btnList.add(creatHbox(func));
		}
	};

	@FXML
	public void selectPicture() {
		FileChooser fileChooser = new FileChooser();
		configureFileChooser(fileChooser);
		// Cancelling returns null, which setLableName treats as no attachment, so a cancelled
		// dialog drops the earlier choice.
		file = fileChooser.showOpenDialog(null);
		setLableName(file);
	}
	
	private void clearFileName() {
		file = null;
		setLableName(file);
	}
	
	private static void configureFileChooser(FileChooser fileChooser) {
		fileChooser.setTitle("View Pictures");
		fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
		// The first filter accepts all four types at once; each of the others narrows the choice
		// to one extension.
		fileChooser.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter("全选", "*.png", "*.jpg", "*.jpeg", "*.bmp"),
						new FileChooser.ExtensionFilter("JPG", "*.jpg"), new FileChooser.ExtensionFilter("PNG", "*.png"),
						new FileChooser.ExtensionFilter("JPEG", "*.jpeg"),
						new FileChooser.ExtensionFilter("BMP", "*.bmp"));
	}
	
	private void setLableName(File file) {
		if(file != null) {
			lbPic.setText(file.getName());
			double l = width(file.getName());
			double width = l > 380 ? 380 : l;
			lbPic.setMinWidth(width);
			// The contains check keeps the same node from being added twice, which JavaFX rejects
			// as a duplicate child.
			if(!hboxImg.getChildren().contains(remove)) {
				hboxImg.getChildren().add(remove);
			}
		}else {
			lbPic.setText("");
			if(hboxImg.getChildren().contains(remove)) {
				hboxImg.getChildren().remove(remove);
			}
		}
	}
	
	// Estimated text width: CJK characters count double the width of other characters
	private double width(String s) {
		// For "图片a.png", m is 7 and removing the two CJK characters leaves n at 5, so the result
		// is 2*12 + 5*6 + 10 = 64, where 10 is fixed padding.
		int m = s.length();
		int n = s.replaceAll("[\u4e00-\u9fa5]", "").length();
		int b = m-n;
		return b*12+n*6+10;
	}

	public void save() {
		try {
			// file is null when nothing is attached; the success label appears only if setOpinion
			// returns without throwing.
			usi.setOpinion(txtDesc.getText(), file);
			labSuccess.setVisible(true);
			// A single key frame at 3000 ms hides the success label three seconds after it
			// appears.
			Timeline animation = new Timeline(
		    		 new KeyFrame(
		    		 Duration.millis(3000),
		    		 event -> {
		    			 labSuccess.setVisible(false);
		                 	}
		    		 )
		 		);
		 		animation.setCycleCount(1);
		 		animation.setAutoReverse(false);
		 		animation.play();
		} catch (MException e) {
			logger.error(e, e);
			Platform.runLater(()->{
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();
			});
			
		}
	}

	/**
	 * The text is cleared before unticking; the checkbox listeners act only when a box becomes
	 * ticked, so unticking writes no phrase back.
	 */
	public void clear() {
		clearFileName();
		txtDesc.clear();
		cboxFunc.setSelected(false);
		cboxPart.setSelected(false);
		cboxInter.setSelected(false);
		cboxSpeed.setSelected(false);
		cboxOther.setSelected(false);
	}
}
