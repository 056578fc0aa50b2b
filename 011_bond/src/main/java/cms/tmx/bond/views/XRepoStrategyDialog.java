/*
 * Fills a form with the fields of a saved XRepoStrategy: account, security, side, price limit,
 * quantity, settlement type, repo method and time window. setStrategy must be called before the
 * FXML loader runs initialize, because initialize reads every value from strategy. The only button
 * offered is OK.
 */
package cms.tmx.bond.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.entity.trade.XRepoStrategy;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.javafx.MxNode;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.utils.StringUtils;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import javax.inject.Inject;

public class XRepoStrategyDialog extends DialogObj {

	@FXML
	private ComboBox<CfetsFundAccount> cmbAccnt;

	@FXML
	private TextField txtCode;

	@FXML
	private Label lbName;

	@FXML
	private RadioButton rdoBuy;

	@FXML
	private RadioButton rdoSell;

	@FXML
	private ComboBox<MxNode> cmbOrdType;

	@FXML
	private Label lbPrice;

	@FXML
	private Spinner<Double> spnPrice;

	@FXML
	private Spinner<Integer> spnQty;

	@FXML
	private Label lbUnit;

	@FXML
	private ComboBox<MxNode> cmbSettlType;

	@FXML
	private ComboBox<String> cmbRepoWay;

	@FXML
	private Label lbArrow;

	@FXML
	private TextField txtStartHour;
	@FXML
	private TextField txtStartMinute;

	@FXML
	private TextField txtStartSecond;

	@FXML
	private TextField txtEndHour;

	@FXML
	private TextField txtEndMinute;

	@FXML
	private TextField txtEndSecond;

	@Inject
	private CcsAccountMap accntMng;

	private XRepoStrategy strategy;

	public ButtonType[] getTypes() {
		return new ButtonType[] { ButtonType.OK };
	}

	@FXML
	public void initialize() {
		// Selects the account whose new cash account id equals the strategy's external fund
		// account id; if several match, the last one wins, and if none match, the selection is
		// left as it is.
		for (CfetsFundAccount account : accntMng.getCfetsAccountMap().values()) {
			if (strategy.getExtFundAccntId().equals(account.getNewCashAccntId())) {
				cmbAccnt.getSelectionModel().select(account);
			}
		}
		txtCode.setText(strategy.getSecurityId());
		lbName.setText(strategy.getSecurityName());
		// Buy is ticked for SIDE_OFFER and sell for SIDE_BID; any other side leaves both unticked,
		// which then gives the floor-limit label and price.
		rdoBuy.setSelected(Side.SIDE_OFFER.equals(strategy.getSide()));
		rdoSell.setSelected(Side.SIDE_BID.equals(strategy.getSide()));

		String priceName = rdoBuy.isSelected() ? "价格上限" : "价格下限";
		lbPrice.setText(priceName);
		// When buy is ticked the upper limit is shown, otherwise the floor limit, with thousands
		// grouping and two decimals.
		double price = rdoBuy.isSelected() ? strategy.getUpLimit() : strategy.getFloorLimit();
		spnPrice.getEditor().setText(StringUtils.toThousands(price, 2));

		spnQty.getEditor().setText(StringUtils.toThousands(strategy.getTotalQty()));

		// The settlement type starts as the "settl_type" node loaded with "1", and the choices are
		// that node's nodes.
		MxNode node = new MxNode().load("settl_type", "1");
		cmbSettlType.setItems(node.getNodes());
		cmbSettlType.setValue(node);

		cmbRepoWay.setValue("双边回购");

		// Start and end times must be in "hh:mm:ss" form, for example "09:30:00" gives 09, 30 and
		// 00; with fewer than three parts, the array indexing below throws.
		String[] startTime = strategy.getStartTime().split(":");
		String[] endTime = strategy.getEndTime().split(":");
		txtStartHour.setText(startTime[0]);
		txtEndHour.setText(endTime[0]);
		txtStartMinute.setText(startTime[1]);
		txtEndMinute.setText(endTime[1]);
		txtStartSecond.setText(startTime[2]);
		txtEndSecond.setText(endTime[2]);
	}

	public void setStrategy(XRepoStrategy strategy) {
		this.strategy = strategy;
	}
}
