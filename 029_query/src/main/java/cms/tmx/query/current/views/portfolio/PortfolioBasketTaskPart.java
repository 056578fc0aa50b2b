/*
 * Portfolio basket task view built on the shared basket task part. initialize hands the injected
 * portfolio model and order manager to the base class before base initialization runs. initValues
 * binds the price type combo, the price float spinners and the unit label to the order manager.
 * Clicking the unit label switches between "%" and "元" and changes which float spinner is visible.
 * refresh and getModel both go to the injected portfolio model.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.javafx.MxGroup;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.basket.BasketTaskModel;
import cms.tmx.query.current.models.basket.PortfBasketCcsOrderModel;
import cms.tmx.query.current.models.portfolio.PortfolioBasketTaskModel;
import cms.tmx.query.current.views.BasketTaskPart;

import java.net.URL;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;

import javax.inject.Inject;

/**
 * 组合篮子任务控制器;
 *
 */
public class PortfolioBasketTaskPart extends BasketTaskPart {

	@FXML
	private ComboBox<MxNode> cmbPriceTp;

	@FXML
	private Spinner<Double> spnPriceFlP;
	@FXML
	private Spinner<Double> spnPriceFlU;
	@FXML
	private Label labFloatU;

	/**
	 * Groups the two float spinners so that the one passed to setVisible is the one shown.
	 */
	protected MxGroup group = new MxGroup();

	@Inject
	private PortfolioBasketTaskModel portfBasketTasketModel;

	@Inject
	protected PortfBasketCcsOrderModel orderMng;

	@Inject
	public PortfolioBasketTaskPart() {
		super();
	}

	@FXML
	@Override
	public void initialize() {
		// Must run before super.initialize, because base initialization works with the order
		// manager and model set here.
		setOrderMng(orderMng);
		setModel(portfBasketTasketModel);
		super.initialize();
	}

	@Override
	protected void initValues() {
		// The label starts with the value of the "price_adjust_unit" node, which has a default of
		// "1".
		MxNode node = MxNodeFactory.create("price_adjust_unit", "1");
		labFloatU.textProperty().setValue(node.getValue());
		labFloatU.setOnMouseClicked(event -> {
			changePriceUnit();
		});
		labFloatU.getStyleClass().add("lbPercentYuan");

		// Takes the task tree from the model returned by getModel, which is the portfolio model.
		root = getModel().getTree();

		// The percent spinner spnPriceFlP is the one shown first.
		group.add(spnPriceFlU, spnPriceFlP).setVisible(spnPriceFlP);

		// 默认情况下变化单位为百分比
		spnPriceFlU.getEditor().setText("0.000");
		spnPriceFlP.getEditor().setText("0.00");

		SpinnerUtils.arrowsStyle(spnPriceFlP);
		SpinnerUtils.arrowsStyle(spnPriceFlU);
		new DoubleSpinnerCtrl(false, 3, 3, 1000.0).ctrl(spnPriceFlU);
		new DoubleSpinnerCtrl(false, 2, 2, 100.0).ctrl(spnPriceFlP);

		// The price type combo and the order manager share one price type property through a
		// two-way binding.
		cmbPriceTp.setItems(orderMng.getPriceType().getNodes());
		// The price float starts bound to the percent editor; changePriceUnit moves this binding
		// when the unit changes.
		orderMng.priceFloatProperty().bindBidirectional(spnPriceFlP.getEditor().textProperty());
		orderMng.floatUnitProperty().bindBidirectional(labFloatU.textProperty());

		cmbPriceTp.valueProperty().bindBidirectional(orderMng.priceTypeProperty());
	}

	@Override
	protected void changePriceUnit() {
		// Any label text other than "%", including the initial node value, leads to the "%"
		// branch.
		if ("%".equals(labFloatU.getText())) {
			labFloatU.setText("元");
			group.setVisible(spnPriceFlU);
			// Switching to 元 shows the unit spinner and passes the percent editor and the unit
			// editor to MxBindings, in that order, for the price float property.
			MxBindings.bindBidirectional(orderMng.priceFloatProperty(), spnPriceFlP.getEditor().textProperty(), spnPriceFlU.getEditor().textProperty());
		} else {
			labFloatU.setText("%");
			group.setVisible(spnPriceFlP);
			MxBindings.bindBidirectional(orderMng.priceFloatProperty(), spnPriceFlU.getEditor().textProperty(), spnPriceFlP.getEditor().textProperty());
		}
	}

	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			// Falls back to BasketTaskPart.fxml, looked up next to the superclass, so the shared
			// basket layout is used.
			url = this.getClass().getSuperclass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

	@FXML
	@Override
	public void refresh() {
		portfBasketTasketModel.query();
	}

	@Override
	public BasketTaskModel getModel() {
		return portfBasketTasketModel;
	}

}
