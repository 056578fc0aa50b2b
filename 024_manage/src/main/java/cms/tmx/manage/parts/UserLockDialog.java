/*
 * Dialog for the account lockout policy: the number of failed attempts allowed and the lock
 * duration, plus a table of currently locked users with an unlock link per row. initialize loads
 * the policy and lock list from userMng, then attaches formatters and listeners. After that, any
 * edit to either field sets the save flag. isOK validates the fields, converts minutes to seconds
 * and sends the policy to the service.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.entity.UserLock;
import cms.tmx.entity.UserLockInfo;
import cms.tmx.javafx.MxList;
import cms.tmx.manage.models.UserMngServiceImpl;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserLockDialog extends DialogObj {
	@FXML
	private TextField txtCount;

	@FXML
	private TextField txtDuration;

	@FXML
	private TableView<UserLockInfo> tableUserLock;

	@FXML
	private TableColumn<UserLockInfo, String> index;

	@FXML
	private TableColumn<UserLockInfo, String> userName;

	@FXML
	private TableColumn<UserLockInfo, String> lockStartTime;

	@FXML
	private TableColumn<UserLockInfo, String> lockEndTime;

	@FXML
	private TableColumn<UserLockInfo, HBox> colOp;

	@FXML
	private Label lbCountErr;

	@FXML
	private Label lbDurationErr;

	@FXML
	private Label lbMessage;

	@Inject
	private UserMngServiceImpl userMng;

	/**
	 * Holds the locked-user entries; its list backs the table, so update and remove here show up
	 * in the table directly.
	 */
	private MxList<UserLockInfo> mlist = new MxList<>();

	private static final Logger logger = LogManager.getLogger(UserLockDialog.class);

	private BooleanProperty save = new SimpleBooleanProperty(false);

	@FXML
	public void initialize() {
		// Values are loaded before bind attaches the text listeners, so filling the fields from
		// the server does not set the save flag.
		initValues();
		bind();
		createTableView();
	}

	private void bind() {
		// Both fields accept only positive integers with no leading zero; the upper limits are
		// checked again in isOK for the duration.
		txtCount.setTextFormatter(new MxFormatter("^([1-9]{1}\\d*)$",2));
		txtDuration.setTextFormatter(new MxFormatter("^([1-9]{1}\\d*)$",4));
		txtCount.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now) {
				lbCountErr.setOpacity(0.0);
			}
		});

		txtDuration.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now) {
				lbDurationErr.setOpacity(0.0);
			}
		});
		
		txtCount.textProperty().addListener((ChangeListener<String>)(ob, old, now) -> {
    		if(now != null){
    			save.set(true);
    		}
    	});
		
		txtDuration.textProperty().addListener((ChangeListener<String>)(ob, old, now) -> {
    		if(now != null){
    			save.set(true);
    		}
    	});
	}

	private void initValues() {
		try {
			final UserLock lock = userMng.getUserLock();
			txtCount.setText(lock.getMaxCount() + "");
			// The service stores the duration in seconds and the field shows whole minutes: 1800
			// displays as "30", and 90 truncates to "1".
			txtDuration.setText(lock.getLockDuration() / 60 + "");
			mlist.update(lock.getList());
		} catch (MException e) {
			lbMessage.setText(e.getMessage());
			logger.error(e, e);
		}
	}

	private void createTableView() {
		index.setCellValueFactory(
				data -> new ReadOnlyStringWrapper(String.valueOf(data.getTableView().getItems().indexOf(data.getValue()) + 1)));
		index.setSortable(false);
		userName.setCellValueFactory(new PropertyValueFactory<>("userName"));
		lockStartTime.setCellValueFactory(data -> setTime(data.getValue().getLockStartTime()));
		lockEndTime.setCellValueFactory(data -> setTime(data.getValue().getLockEndTime()));
		colOp.setCellValueFactory(data -> setOperate(data.getValue()));
		
		tableUserLock.setItems(mlist.getList());
	}

	/**
	 * The time value is treated as seconds since the epoch, multiplied by 1000 for milliseconds,
	 * and formatted in the JVM's default time zone.
	 */
	private StringProperty setTime(long time) {
		StringProperty s = new SimpleStringProperty("");
		GregorianCalendar gc = new GregorianCalendar();
		long t = time;
		gc.setTimeInMillis(t * 1000);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		s.set(format.format(gc.getTime()));
		return s;
	}

	private ReadOnlyObjectWrapper<HBox> setOperate(UserLockInfo info) {
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		Label lbIn = new Label("解锁");
		lbIn.setTextFill(Color.ORANGERED);
		lbIn.setStyle("-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
		// The row is removed from the table only after the unlock call succeeds; on failure it
		// stays and the service's message is shown.
		lbIn.setOnMouseClicked(event -> {
			try {
				userMng.unLockUser(info.getUserId());
				mlist.remove(info);
			} catch (MException e) {
				lbMessage.setText(e.getMessage());
				logger.error(e, e);
			}
		});
		hBox.getChildren().add(0, lbIn);
		return new ReadOnlyObjectWrapper<>(hBox);
	}

	@Override
	public boolean isOK(ButtonType bt) {
		if(txtCount.getText().isEmpty()){
			 lbCountErr.setText("请输入1~99中的数值");
			 lbCountErr.setOpacity(1.0);
			return false;
		}
		if(txtDuration.getText().isEmpty()){
			 lbDurationErr.setText("请输入1~1440中的数值");
			 lbDurationErr.setOpacity(1.0);
			return false;
		}

		// Caps the duration at 1440 minutes, one day; the field is known to be non-empty and all
		// digits at this point.
		if(Integer.parseInt(txtDuration.getText())>1440){
			 lbDurationErr.setText("请输入1~1440中的数值");
			 lbDurationErr.setOpacity(1.0);
			return false;
		}

		// Minutes go back to seconds for the service: "30" becomes 1800.
		int lockDuration = Integer.parseInt(txtDuration.getText()) * 60;
		int maxCount = Integer.parseInt(txtCount.getText());
		try {
			// The flag is cleared before the request, so it stays false even if the request fails.
			save.set(false);
			userMng.setUserLock(lockDuration, maxCount);
		} catch (MException e) {
			lbMessage.setText(e.getMessage());
			logger.error(e, e);
			return false;
		}
		return false;
	}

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
