/*
 * Adapts the generic basket trade screen to portfolios. The account selector becomes a check-combo
 * of portfolios, and the portfolio model and basket info are installed before the superclass
 * initializes. initAcc fills the combo with every portfolio that has a non-empty account map. Each
 * change to the checked set pushes the account list and the change into the model and then
 * refreshes the label. setSecAcc lets the user pick portfolios in a dialog and, on OK, re-checks
 * exactly those.
 */
package cms.tmx.portfolio.viewers;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.entity.Portfolio;
import cms.tmx.portfolio.models.PortfolioBasketInfo;
import cms.tmx.portfolio.models.PortfolioBasketTradeModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.trade.views.basket.BasketTradePart;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;

import javax.inject.Inject;

import org.controlsfx.control.CheckComboBox;

public class PortfolioBasketTradePart extends BasketTradePart {

	@FXML private CheckComboBox<Portfolio> cmbPortfolio;

	@FXML private Label lbPort;

	@Inject private PortfolioBasketTradeModel portfolioModel;
	@Inject private PortfolioBasketInfo portfolioBi;
	@Inject private PortfolioAccountModel portfAccntModel;

	private List<Portfolio> portfolioList = new ArrayList<>();
	private ReentrantLock lock = new ReentrantLock();

	@Inject
	public PortfolioBasketTradePart() {
	}

	@Override
	@FXML
	public void initialize() {
		setAccntSizeTip("未选择投组");
		// The basket info and model are set before super.initialize() runs, so the base
		// initialization works with these portfolio versions.
		setBi(portfolioBi);
		setModel(portfolioModel);

		super.initialize();
	}

	protected void initAcc() {
		getAccCheckBox().setVisible(true);
		getAccCheckLabel().setVisible(true);
		// init accountCheckBox
		// portfolio
		portfolioList = new ArrayList<>(portfAccntModel.getPortfolios());

		// A portfolio whose account map is null or empty is dropped, so only portfolios that have
		// accounts can be checked.
		portfolioList.removeIf(portfolio -> portfAccntModel.getMap(portfolio) == null || portfAccntModel.getMap(portfolio).isEmpty());

		cmbPortfolio.getItems().setAll(portfolioList);
		cmbPortfolio.getCheckModel().getCheckedItems().addListener((ListChangeListener.Change<? extends Portfolio> change) -> {
			portfolioModel.setAccList(getListAccount());
			portfolioModel.onPortfolioChange(change);
			showTips();
		});

		// This runs after the listener is attached, so any checks it clears go through the
		// listener.
		if (!cmbPortfolio.getItems().isEmpty()) {
			cmbPortfolio.getCheckModel().clearChecks();
		}
	}

	@FXML
	public void setSecAcc() {
		PortfolioBasketAccSetDialog obj = of.create(PortfolioBasketAccSetDialog.class);
		MxDialog dialog = df.create(obj, "选择证券账号");

		obj.setPortfolioList(cmbPortfolio.getCheckModel().getCheckedItems());
		obj.create();

		if (dialog.launch().equals(ButtonType.OK)) {
			// Checks are cleared first so the result holds only the dialog's selection; each later
			// check fires the listener in initAcc.
			cmbPortfolio.getCheckModel().clearChecks();
			obj.getPortfolioBasketAccSetModel().getSelectedPortfolioList().forEach(each -> {
				lock.lock();
				try {
					cmbPortfolio.getCheckModel().check(each);
				} finally {
					lock.unlock();
				}
			});
		}
	}

	private void showTips() {
		// The text is the checked list's toString without its brackets: [A, B] becomes "A, B", and
		// an empty list gives "[]", which becomes "".
		lbAccContent.setText(cmbPortfolio.getCheckModel().getCheckedItems().toString().substring(1,
				cmbPortfolio.getCheckModel().getCheckedItems().toString().length() - 1));
		lbAccContent.setTooltip(new Tooltip(lbAccContent.getText()));
	}

	@Override
	public CheckComboBox<?> getAccCheckBox() {
		return cmbPortfolio;
	}

	@Override
	public Label getAccCheckLabel() {
		return lbPort;
	}

	@Override
	protected URL getFXMLLocation() {
		// The FXML is resolved beside the superclass and named after it, e.g.
		// BasketTradePart.fxml, so both classes load one layout.
		return getClass().getSuperclass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
	}
}
