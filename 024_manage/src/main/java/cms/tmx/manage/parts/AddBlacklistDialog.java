/*
 * Dialog that adds one IP address to a blacklist. The IP, source and description fields are bound
 * both ways to a Blacklist created in initialize. The IP is checked with StringUtils.isIp when its
 * field loses focus. isOK refuses while the IP error label holds text, then sends the entry with
 * type ADD_IP_BLACKLIST to the blacklist service, returning false and showing a message if the
 * service throws.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Blacklist;
import cms.tmx.manage.IBlacklistService;
import cms.tmx.utils.StringUtils;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddBlacklistDialog extends DialogObj {

	private final static Logger logger = LogManager.getLogger(AddBlacklistDialog.class);

	@FXML
	private TextField txtIP;

	@FXML
	private TextField txtSource;
	@FXML
	private TextField txtDesc;
	
	@FXML
	private Label lbAlert;
	@FXML
	private Label lbIPErr;

	@Inject
	private MObjFactory of;

	private Blacklist blacklist;

	@Inject
	private IBlacklistService iBlacklist;
	
	/**
	 * Assigned in isOK just before the service call.
	 */
	private int type;
	
	private static final int IP_EXIST_ERROR = 3119;
	private static final  int  ADD_IP_BLACKLIST = 1 ;

	@FXML
	public void initialize() {
		blacklist = of.create(Blacklist.class);
		bind();
		addListener();
		addCheck();
	}

	private void bind() {
		txtIP.textProperty().bindBidirectional(blacklist.ipProperty());
		txtSource.textProperty().bindBidirectional(blacklist.sourceProperty());
		txtDesc.textProperty().bindBidirectional(blacklist.descProperty());
	}

	private void addListener() {
		txtIP.focusedProperty().addListener((ob, old, now) -> {
			// Gaining focus clears the error, so a stale message stops blocking isOK. On leaving,
			// non-empty text that fails isIp sets the message; an empty field leaves the label
			// empty.
			if (now) {
				lbIPErr.setOpacity(0);
				lbIPErr.setText("");
			} else {
				if (!txtIP.getText().isEmpty()) {
					if (!StringUtils.isIp(txtIP.getText())) {
						lbIPErr.setText("请输入正确IP");
						lbIPErr.setOpacity(1);
					}
				}
			}
		});

	}

	private void addCheck() {
		// The pattern admits partial input while typing. "192.168." matches, since the first group
		// has 1 to 3 digits and each of up to three dotted groups has 0 to 3. "1.2.3.4.5" has four
		// dotted groups and is rejected.
		txtIP.setTextFormatter(new MxFormatter("^([0-9]{1,3})((\\.[0-9]{0,3}){0,3})$", 15));
		txtSource.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 50));
		txtDesc.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 50));
	}

	@Override
	public boolean isOK(ButtonType bt) {
		// The label text is the only gate here, so it depends on the focus listener having run the
		// isIp check.
		if(!(lbIPErr.getText().isEmpty())) {
			return false;
		}
		try {
			type = ADD_IP_BLACKLIST ;
			iBlacklist.addBlacklist(blacklist, type);
			return true;
		} catch (MException e) {
			// The duplicate-IP code gets a fixed message; other codes show the exception's
			// message.
			if(IP_EXIST_ERROR == e.getCode()) {
				lbAlert.setText("添加失败，此IP已存在黑名单");
			}else {
				lbAlert.setText(e.getMessage());
			}
			logger.error(e, e);
			Platform.runLater(() -> {
				lbAlert.requestFocus();
				showTips(lbAlert);
			});
			return false;
		}
	}

	/**
	 * Makes the label visible and hides it again after 3000 ms with a one-shot timeline.
	 */
	private void showTips(Label  lb) {
		lb.requestFocus();
		lb.setVisible(true);
		Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), e -> lb.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
	}

	public Blacklist getBlacklist() {
		return blacklist;
	}

	public void setBlacklist(Blacklist blacklist) {
		this.blacklist = blacklist;
	}

}
