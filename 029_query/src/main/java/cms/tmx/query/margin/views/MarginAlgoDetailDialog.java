/*
 * Dialog that shows the orders and deals of one algo order in tabs. setBase must be called before
 * initialize. initialize hands the order to both parts, refreshes them, and embeds their content
 * at a width of 828. onFinished resets both parts to an empty order and detaches their listeners.
 */
package cms.tmx.query.margin.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.http.api.strategy.dto.AlgoBaseOrder;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

public class MarginAlgoDetailDialog extends DialogObj
{
	@FXML
	private AnchorPane paneEntrust;

	@FXML
	private AnchorPane paneOrder;

	@FXML
	private AnchorPane paneDeal;

	@FXML
	private TabPane tabPane;

	@FXML
	private Tab tabEntrust;

	@Inject
	private NewMarginAlgoDetailOrderPart orderPart;

	@Inject
	private MarginAlgoDetailDealPart dealPart;

	@Inject
	protected MObjFactory of;

	private static final double WIDTH = 828;

	public static AlgoBaseOrder base;
	static String baseId;

	@Override
	public ButtonType[] getTypes()
	{
		// No buttons are offered.
		return new ButtonType[] {};
	}

	@Override
	public void onFinished(ButtonType bt)
	{
		orderPart.SetBaseOrder(new AlgoBaseOrder());
		dealPart.SetBaseOrder(new AlgoBaseOrder());
		orderPart.close();
		dealPart.close();
	}

	@FXML
	public void initialize()
	{
		// The entrust tab is removed, so only the order and deal tabs remain.
		tabPane.getTabs().remove(tabEntrust);
		dealPart.SetBaseOrder(base);
		orderPart.SetBaseOrder(base);

		dealPart.refresh();//加载数据
		orderPart.refresh();
		paneDeal.getChildren().add(limitWidth(dealPart.getContent()));
		paneOrder.getChildren().add(limitWidth(orderPart.getContent()));
	}

	/**
	 * Assumes the part's root node is a VBox and sets its preferred width to WIDTH.
	 */
	private Parent limitWidth(Parent content)
	{
		((VBox) content).setPrefWidth(WIDTH);
		return content;
	}

	public static void setBase(AlgoBaseOrder baseOrder)
	{
		base = baseOrder;
	}
}
