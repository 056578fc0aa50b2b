/*
 * Edits a product's basic data in a tab using a separate Product from MObjFactory. initialize
 * fills that Product from the product on ProductMngModel, binds the form to it, then loads type
 * choices and dates and adds input checks. saveBasic runs valid(), updates the working product
 * from the shared one, and sends it to ProductMngServiceImpl.updateProduct. It writes the result
 * back onto the shared product only when that call does not throw. A service error is shown in
 * lbAlert, and success shows a label for three seconds; dates travel as yyyy-MM-dd strings bound
 * to the pickers' editor text.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.entity.Product;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.ProductMngModel;
import cms.tmx.manage.models.ProductMngServiceImpl;
import cms.tmx.rights.IUiRightService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class UpdateProductBasic extends MxTabContent {
	@FXML
	private TextField txtId;
	@FXML
	private TextField txtProdName;
	@FXML
	private TextArea txtProdAttach;
	@FXML
	private Label lbProdNameErr;
	@FXML
	private Label lbTypeErr;
	@FXML
	private Label lbInstErr;
	@FXML
	private Label lbAlert;
	@FXML
	private DatePicker start_date;
	@FXML
	private DatePicker end_date;
	@FXML
	private TextField txtProdShare;
	@FXML
	private TextField txtProdMnger;
	@FXML
	private ComboBox<MxNode> cmbType;
	@FXML
	private ComboBox<String> cmbOrgId;
	@FXML
	private Label labSuccess;
	@FXML
	public Button btnSaveBasic;

	@Inject
	private ProductMngModel productModel;
	/**
	 * Working product bound to the form; the model's product is written from it only in saveBasic.
	 */
	private Product product;

	@Inject
	private ProductMngServiceImpl productMng;
	@Inject
	private MxAlert mAlert;
	@Inject
	private MObjFactory of;
	@Inject
	private IUiRightService model;

	private static final Logger logger = LogManager
			.getLogger(UpdateProductBasic.class);

	private Party party;
	private String productId;

	// 初始化
	@FXML
	public void initialize() {
		this.labSuccess.setVisible(false);
		// The form binds to this object, filled from the model's product, not to the model's
		// product itself, so edits reach the model only through saveBasic.
		this.product = of.create(Product.class);
		this.product.update(productModel.getCommonProduct());

		// bind runs before initialValues so the type combo already shows the stored type when the
		// null check there decides whether to preselect the first item.
		this.bind();
		this.initialValues();
		this.addCheck();
	}

	private void addCheck() {

		// Name and manager patterns admit ASCII letters, digits, underscore, hyphen and CJK
		// unified ideographs.
		this.txtProdName.setTextFormatter(new MxFormatter(
				"[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 20));
		this.txtProdMnger.setTextFormatter(new MxFormatter(
				"[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 20));
		// Shares must match a non-negative whole number without a leading zero: "0" and "125"
		// match the pattern, but "012" and "-3" do not.
		this.txtProdShare.setTextFormatter(new MxFormatter(
				"^(([1-9]{1}\\d*)|([0]{1}))$", 15));
		this.txtProdAttach.setTextFormatter(new MxFormatter(1000));

		// Each error label is paired with the condition that must hold: a non-empty name, a chosen
		// organisation and a chosen type.
		this.registerCheck(this.lbProdNameErr,
				TextFieldUtils.isNotEmpty(this.txtProdName));
		this.registerCheck(this.lbInstErr, this.cmbOrgId.valueProperty()
				.isNotNull());
		this.registerCheck(this.lbTypeErr, this.cmbType.valueProperty()
				.isNotNull());

		// 根据权限控制是否显示份额
		this.model.registerCheck(this.txtProdShare, "saveProductShares");
		this.txtProdShare.setVisible(true);
	}

	/**************************************************************************************************
	 * 初始下拉框及默认值
	 *************************************************************************************************/
	private void initialValues() {

		// Any exception from these steps shows an error alert and is logged, and the remaining
		// steps are skipped; for example, a failure loading the type list leaves the dates unset.
		try {
			MxNode node = MxNodeFactory.create("productType", "1");
			this.cmbType.setItems(node.getNodes());
			// Selects the first type only when the bound product has no type, so a stored type
			// is kept.
			if (this.cmbType.getValue() == null)
				this.cmbType.getSelectionModel().select(0);
			
			DatePickerUtils.setDateLimit( this.start_date , this.end_date , false );
			
			// Each picker takes its value from the product's stored date string, and an empty
			// string leaves the picker unchanged.
			this.setTime(start_date, this.product.getBeginDate());
			this.setTime(end_date, this.product.getEndDate());

			DatePickerUtils.setFormat( this.start_date , "yyyy-MM-dd");
			DatePickerUtils.setFormat( this.end_date , "yyyy-MM-dd");
			
			// With the editors read-only, dates come from the calendar popup, while the Backspace
			// and Delete filters added in bind still clear the text programmatically.
			this.start_date.setEditable(false);
			this.end_date.setEditable(false);
		} catch (Exception e) {
			this.mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	/**
	 * Parses a yyyy-MM-dd string and sets the picker's LocalDate; an empty string returns early,
	 * and a string that does not parse is logged and leaves the picker as it was.
	 */
	private void setTime(DatePicker picker, String time) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar calendar = Calendar.getInstance();
			if (time.isEmpty())
				return;

			calendar.setTime(sdf.parse(time));
			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH counts from zero, so March comes back as 2 and the +1 gives the 3
			// that LocalDate.of expects.
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			picker.setValue(LocalDate.of(year, month, day));
		} catch (ParseException e) {
			logger.error(e, e);
		}
	}

	/**************************************************************************************************
	 * 绑定
	 *************************************************************************************************/
	private void bind() {

		this.cmbType.valueProperty().bindBidirectional(this.product.typeProperty());
		this.txtProdName.textProperty().bindBidirectional(this.product.nameProperty());
		this.txtProdMnger.textProperty().bindBidirectional(this.product.managerProperty());
		this.txtProdAttach.textProperty().bindBidirectional(this.product.desProperty());
		this.txtProdShare.textProperty().bindBidirectional(this.product.sharesProperty());
		
		// Binding the editor text rather than the picker value keeps the product's dates as text.
		this.start_date.getEditor().textProperty().bindBidirectional(this.product.beginDateProperty());
		this.end_date.getEditor().textProperty().bindBidirectional(this.product.endDateProperty());

		this.cmbOrgId.valueProperty().bindBidirectional(this.product.partyNameProperty());
		this.txtId.textProperty().bindBidirectional(this.product.idProperty());

		// 退格或删除键清空日期
		this.start_date.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			// Backspace or Delete clears the whole date at once; because the editor text is bound,
			// this also empties beginDate on the product, and consuming the event stops
			// single-character deletion.
			if( KeyCode.BACK_SPACE == event.getCode() || KeyCode.DELETE == event.getCode() ) {
				this.start_date.getEditor().setText("");
				event.consume();
			}
		});
		
		// Same clearing for the end date, which empties endDate on the product.
		this.end_date.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if( KeyCode.BACK_SPACE == event.getCode() || KeyCode.DELETE == event.getCode() ) {
				this.end_date.getEditor().setText("");
				event.consume();
			}
		});
				
		// The alert message is cleared when the label loses focus after saveBasic focused it to
		// show an error.
		this.lbAlert.focusedProperty().addListener(
				(ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
					if (!newValue) {
						this.lbAlert.setText("");
					}
				});
	}

	@FXML
	public boolean saveBasic() {

		if (!this.valid()) {
			return false;
		}

		try {
			this.product.update(productModel.getCommonProduct(), true);
			productMng.updateProduct(this.product);

			// Reached only when updateProduct does not throw, so the model's product takes the
			// saved values only after a successful call.
			this.productModel.getCommonProduct().update(this.product);
		} catch (MException e) {
			logger.error(e, e);

			// The error text is set on the JavaFX application thread, and the label is focused so
			// its focus listener clears the text when the user moves on; false reports the failed
			// save.
			Platform.runLater(() -> {
				this.lbAlert.setText(e.getMessage());
				this.lbAlert.requestFocus();
			});

			return false;
		}

		this.labSuccess.setVisible(true);
		// One key frame at 3000 ms hides the success label, giving a three-second message without
		// blocking the save.
		Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000),
				event -> this.labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return true;
	}

	/******************************************************************************
	 * @getter & setter
	 *****************************************************************************/
	/**
	 * @return the party
	 */
	public Party getParty() {
		return party;
	}

	/**
	 * @param party
	 *            the party to set
	 */
	public void setParty(Party party) {
		this.party = party;
	}

	/**
	 * @return the txtProdAttach
	 */
	public TextArea getTxtProdAttach() {
		return txtProdAttach;
	}

	/**
	 * @param txtProdAttach
	 *            the txtProdAttach to set
	 */
	public void setTxtProdAttach(TextArea txtProdAttach) {
		this.txtProdAttach = txtProdAttach;
	}

	/**
	 * @return the productId
	 */
	public String getProductId() {
		return productId;
	}

	/**
	 * @param productId
	 *            the productId to set
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * @return the txtProdName
	 */
	public TextField getTxtProdName() {
		return txtProdName;
	}

	/**
	 * @param txtProdName
	 *            the txtProdName to set
	 */
	public void setTxtProdName(TextField txtProdName) {
		this.txtProdName = txtProdName;
	}

	/**
	 * @return the product
	 */
	public Product getProduct() {
		return product;
	}

	/**
	 * @param product
	 *            the product to set
	 */
	public void setProduct(Product product) {
		this.product = product;
	}

	/**
	 * @return the cmbType
	 */
	public ComboBox<MxNode> getCmbType() {
		return cmbType;
	}

	/**
	 * @param cmbType
	 *            the cmbType to set
	 */
	public void setCmbType(ComboBox<MxNode> cmbType) {
		this.cmbType = cmbType;
	}

	
}
