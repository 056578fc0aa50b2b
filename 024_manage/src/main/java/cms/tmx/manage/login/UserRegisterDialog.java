/*
 * Runs a JavaFX registration dialog that collects a product name, a single or multi user mode and
 * an instruction mode, then registers the resulting accounts through UserRegisterModel. The radio
 * buttons and combo box both drive instModelChange, which empties three row boxes and refills them
 * with the rows of the fields that this mode needs. Each field gets a focus-driven check binding,
 * and valid() counts a check only while its row is on screen. isOK rejects duplicate names, copies
 * every field into the injected model and calls userRegister, reporting success or failure through
 * alerts.
 */
package cms.tmx.manage.login;

import cms.tmx.api.mng.IUserApi;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <pre> 新用户注册页面 </pre>
 * 
 */
public class UserRegisterDialog extends DialogObj {

	private static final Logger logger = LogManager.getLogger(UserRegisterDialog.class);

	@FXML
	private TextField txtProduct;
	@FXML
	private TextField txtAdviser;
	@FXML
	private TextField txtManager;
	@FXML
	private TextField txtTrader;
	@FXML
	private TextField txtAdmin;
	@FXML
	private TextField txtRisk;
	@FXML
	private TextField txtPhone;
	@FXML
	private ComboBox<MxNode> cmbInstMode;
	@FXML
	private RadioButton rdoSingle;
	@FXML
	private RadioButton rdomulti;

	@FXML
	private HBox hboxOne;
	@FXML
	private HBox hboxTwo;
	@FXML
	private HBox hboxThree;
	@FXML
	private Label lbAdmin;
	@FXML
	private Label lbTrader;

	@FXML
	private Label lbProductErr;
	@FXML
	private Label lbAdviserErr;
	@FXML
	private Label lbMngerErr;
	@FXML
	private Label lbTraderErr;
	@FXML
	private Label lbAdminErr;
	@FXML
	private Label lbRiskErr;
	@FXML
	private Label lbUserErr;
	@FXML
	private Label lbPhoneErr;

	@Inject
	private IUserApi userApi;
	@Inject
	private MxAlert alert;

	@Inject
	private UserRegisterModel model;

	/**
	 * Holds rdoSingle and rdomulti so that exactly one user mode is selected at a time.
	 */
	private ToggleGroup userTg = new ToggleGroup();
	/** 需要保证用户名唯一的节点，排除电话 */
	private List<Node> listUnique = new LinkedList<>();

	/**
	 * initControls lays out the first set of rows; the check bindings read rows only when they are
	 * evaluated, so they can be registered afterwards.
	 */
	@FXML
	public void initialize() {
		initControls();
		formatters();
		checks();
	}

	/**
	 * Name fields accept ASCII letters, digits and CJK ideographs, and the phone field accepts
	 * digits only, each with 20 passed to MxFormatter.
	 */
	private void formatters() {
		txtProduct.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 20));
		txtAdviser.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 20));
		txtManager.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 20));
		txtTrader.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 20));
		txtAdmin.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 20));
		txtRisk.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 20));
		txtPhone.setTextFormatter(new MxFormatter("[0-9]*", 20));
	}

	/**
	 * Each binding depends only on focusedProperty, so it is re-evaluated when the field gains or
	 * loses focus. While the field has focus it reports true, and an empty field reports false
	 * only after focus leaves. Product and phone are checked for emptiness only, while the role
	 * fields also go through the server-side name lookup in addCheck.
	 */
	protected void checks() {
		registerCheck(lbProductErr, Bindings.createBooleanBinding(() -> {
			if (!txtProduct.isFocused()) {
				String user = txtProduct.getText();
				if (user.isEmpty()) {
					HBox box = (HBox) getNode(txtProduct);
					Label lbName = (Label) box.getChildren().get(0);
					lbProductErr.setText("请输入" + lbName.getText());
					return false;
				}
			}
			return true;
		}, txtProduct.focusedProperty()));

		registerCheck(lbPhoneErr, Bindings.createBooleanBinding(() -> {
			if (!txtPhone.isFocused()) {
				String user = txtPhone.getText();
				if (user.isEmpty()) {
					HBox box = (HBox) getNode(txtPhone);
					Label lbName = (Label) box.getChildren().get(0);
					lbPhoneErr.setText("请输入" + lbName.getText());
					return false;
				}
			}
			return true;
		}, txtPhone.focusedProperty()));

		addCheck(txtAdviser, lbAdviserErr);
		addCheck(txtManager, lbMngerErr);
		addCheck(txtTrader, lbTraderErr);
		addCheck(txtAdmin, lbAdminErr);
		addCheck(txtRisk, lbRiskErr);
	}

	private void initControls() {
		rdoSingle.setToggleGroup(userTg);
		rdomulti.setToggleGroup(userTg);
		// A toggle must be selected before getSelectedToggle() is called, or the call below would
		// get null. The listener is attached to rdoSingle's selectedProperty, which changes
		// whichever button the user picks.
		userTg.selectToggle(rdoSingle);
		userTg.getSelectedToggle().selectedProperty()
				.addListener((InvalidationListener) ob -> instModelChange(cmbInstMode.getValue()));

		MxNode node = MxNodeFactory.create("instruction_model", "1");
		cmbInstMode.setItems(node.getNodes());
		cmbInstMode.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<MxNode>) (ob, old, now) -> instModelChange(now));

		// setValue fires the combo box listener, which calls instModelChange and lays out the
		// initial rows.
		clearInstModel();
		cmbInstMode.setValue(node);
	}

	/**
	 * Beyond the empty check, a non-empty name is looked up with userApi.getIdByName when the
	 * field loses focus. A non-empty id means the name is taken, and an MException both raises an
	 * error alert and fails the check.
	 */
	private void addCheck(TextField txt, Label lbErr) {
		registerCheck(lbErr, Bindings.createBooleanBinding(() -> {
			if (!txt.isFocused()) {
				String user = txt.getText();
				if (user.isEmpty()) {
					HBox box = (HBox) getNode(txt);
					Label lbName = (Label) box.getChildren().get(0);
					lbErr.setText("请输入" + lbName.getText());
					return false;
				} else {
					try {
						String id = userApi.getIdByName(user);
						if (!id.isEmpty()) {
							lbErr.setText("该用户已存在!");
							return false;
						}
					} catch (MException e) {
						alert.alert(Alert.AlertType.ERROR, e.getMessage());
						lbErr.setText("用户唯一性校验出现问题!");
						return false;
					}
				}
			}
			return true;
		}, txt.focusedProperty()));
	}

	/**
	 * Every call starts from empty rows. In single mode only the admin field, relabelled as user
	 * name, and the phone field are shown. In multi mode the combo value's raw text is parsed as
	 * an int and matched against the model's constants, which sets the fields shown. For example,
	 * 2 gives manager and trader in the first row, admin and risk in the second, and phone in the
	 * third. An unmatched value leaves all rows empty.
	 */
	private void instModelChange(MxNode node) {
		clearInstModel();
		if (rdoSingle.isSelected()) {
			lbAdmin.setText("用户名");
			addItems(txtAdmin, txtPhone);
			return;
		}

		lbAdmin.setText("机构管理员");
		int count = Integer.parseInt(node.getRaw());
		switch (count) {
		case UserRegisterModel.INST_MODEL_SINGLE_TRADER:
			addItems(txtTrader, txtAdmin, txtPhone);
			break;
		case UserRegisterModel.INST_MODEL_MANAGER_TRADER:
			addItems(txtManager, txtTrader, txtAdmin, txtRisk, txtPhone);
			break;
		case UserRegisterModel.INST_MODEL_ADVISER_TRADER:
			addItems(txtAdviser, txtTrader, txtAdmin, txtRisk, txtPhone);
			break;
		case UserRegisterModel.INST_MODEL_ADIVSER_MANAGER:
			addItems(txtAdviser, txtManager, txtTrader, txtAdmin, txtRisk, txtPhone);
			break;
		default:
			break;
		}
	}

	/**
	 * The texts go into a set, so any two equal names, including two empty ones, make the set
	 * smaller than the list. For example, admin "a" and trader "a" give a set of size 1 against a
	 * list of 2, so the check fails.
	 */
	private boolean checkUnique() {
		Set<String> set = new HashSet<>();
		for (Node node : listUnique) {
			TextField tf = (TextField) node;
			set.add(tf.getText());
		}
		if (set.size() != listUnique.size()) {
			return false;
		}
		return true;
	}

	private void clearInstModel() {
		hboxOne.getChildren().clear();
		hboxTwo.getChildren().clear();
		hboxThree.getChildren().clear();
		listUnique.clear();
	}

	/**
	 * Fields are placed two per row in argument order. The trader label reads "交易员" when more than
	 * three fields are passed and "独立交易员" otherwise; for example, mode 1 passes three fields.
	 */
	private void addItems(Node... nodes) {
		lbTrader.setText(nodes.length > 3 ? "交易员" : "独立交易员");

		if (nodes.length >= 2) {
			hboxOne.getChildren().add(getNode(nodes[0]));
			hboxOne.getChildren().add(getNode(nodes[1]));
		}
		if (nodes.length >= 3) {
			hboxTwo.getChildren().add(getNode(nodes[2]));
		}
		if (nodes.length >= 4) {
			hboxTwo.getChildren().add(getNode(nodes[3]));
		}
		if (nodes.length >= 5) {
			hboxThree.getChildren().add(getNode(nodes[4]));
		}
		if (nodes.length >= 6) {
			hboxThree.getChildren().add(getNode(nodes[5]));
		}

		// Removing txtPhone after each add keeps the phone field out of the uniqueness set,
		// whatever its position among the arguments.
		for (Node node : nodes) {
			listUnique.add(node);
			listUnique.remove(txtPhone);
		}
	}

	/**
	 * Each field sits in a VBox inside a row HBox whose first child is its Label, so the
	 * grandparent is that row. The checks and successInfo rely on this layout.
	 */
	private Parent getNode(Node node) {
		return node.getParent().getParent();
	}

	/**
	 * The product row is always checked, and the other rows only while they are in one of the
	 * three boxes. A failing binding on a hidden field therefore cannot block the dialog.
	 */
	@Override
	public boolean valid() {
		List<Node> list = new LinkedList<>();
		list.add(getNode(txtProduct));
		list.addAll(hboxOne.getChildren());
		list.addAll(hboxTwo.getChildren());
		list.addAll(hboxThree.getChildren());

		for (Map.Entry<ObservableBooleanValue, Node> entry : mapValid.entrySet()) {
			checkNode(entry.getValue(), entry.getKey());
			// 此处需要检查的node是在列表中的node
			if (list.contains(getNode(entry.getValue())) && !entry.getKey().get()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hidden fields are copied into the model as well; userRegister sends only the fields that
	 * match the chosen modes.
	 */
	protected boolean isOK(ButtonType bt) {
		if (!checkUnique()) {
			alert.alert(Alert.AlertType.WARNING, "用户名不能相同");
			return false;
		}

		model.setProduct(txtProduct.getText());
		model.setInstMode(cmbInstMode.getValue());
		model.setUserMode(userTg.getSelectedToggle().equals(rdoSingle));
		model.setAdviser(txtAdviser.getText());
		model.setManager(txtManager.getText());
		model.setRisk(txtRisk.getText());
		model.setTrader(txtTrader.getText());
		model.setAdmin(txtAdmin.getText());
		model.setPhone(txtPhone.getText());
		try {
			model.userRegister();
			alert.alert(Alert.AlertType.INFORMATION, successInfo());
		} catch (MException e) {
			logger.error("user register faild", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Reads the name field from each shown row, dropping the last row because every addItems call
	 * passes txtPhone as its last argument.
	 */
	private String successInfo() {
		List<Node> listNode = new LinkedList<>();
		listNode.addAll(hboxOne.getChildren());
		listNode.addAll(hboxTwo.getChildren());
		listNode.addAll(hboxThree.getChildren());

		List<String> listUser = new LinkedList<>();
		listNode.remove(listNode.size() - 1);
		listNode.forEach(node -> {
			HBox hbox = (HBox) node;
			VBox vbox = (VBox) hbox.getChildren().get(1);
			TextField txt = (TextField) vbox.getChildren().get(0);
			listUser.add(txt.getText());
		});
		String users = listUser.toString();

		return new StringBuilder("已创建成功用户 ").append(users).append(", 初始密码为Dd123456，首次登陆需修改密码").toString();
	}
}
