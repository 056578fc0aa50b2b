/*
 * Presents one algo base order in tabs for entrust progress, orders and deals. setBase must be
 * called before the dialog is built, because the injected order and deal parts read the static
 * base and baseId during their own initialize. initialize adds each part's content to its pane. It
 * creates the progress part only when AlgoMiseMng.isMise accepts the order type, and otherwise
 * removes the entrust tab. onFinished closes every part that was created.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.query.current.mng.AlgoMiseMng;
import cms.tmx.query.current.models.CcsDealModel;
import cms.tmx.query.current.models.CcsOrderModel;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

/**
 * root entds detail.
 * 
 *
 */
public class AlgoDetailDialog extends DialogObj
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
    private AlgoDetailOrderPart orderPart;

    @Inject
    private AlgoDetailDealPart dealPart;

    @Inject
    protected MObjFactory of;

    private static final double WIDTH = 828;
    private ProgressPart entrustPart;

    public static AlgoBaseOrder base;
    static String baseId;

    public AlgoDetailDialog()
    {}

    @Override
    public ButtonType[] getTypes()
    {
        return new ButtonType[0];
    }

    @Override
    public void onFinished(ButtonType bt)
    {
        orderPart.close();
        dealPart.close();
        // entrustPart stays null when the entrust tab was removed for a type that isMise rejects.
        if (null != entrustPart) {
            entrustPart.close();
        }
    }

    @FXML
    public void initialize()
    {
        if (AlgoMiseMng.isMise(base.getType().getRaw())) {
            entrustPart = of.create(ProgressPart.class);
            entrustPart.setBaseOrder(base);
            entrustPart.refresh();
            paneEntrust.getChildren().add(limitWidth(entrustPart.getContent()));
        } else {
            tabPane.getTabs().remove(tabEntrust);
        }

        paneDeal.getChildren().add(limitWidth(dealPart.getContent()));
        paneOrder.getChildren().add(limitWidth(orderPart.getContent()));
    }

    private Parent limitWidth(Parent content)
    {
        ((VBox) content).setPrefWidth(WIDTH);
        return content;
    }

    public static void setBase(AlgoBaseOrder baseOrder)
    {
        base = baseOrder;
        // baseId is the value the detail parts compare with each live row's base id.
        baseId = baseOrder.getBaseId();

        if (baseOrder.getType().getRaw().equals("18")) {
            // For raw type "18" the order's own id replaces the base id.
            baseId = baseOrder.getId();
        }

        // An empty portfolio name sets both static isNormal flags true, which makes
        // AlgoDealPart.getModel return the plain deal model; any other name sets them false.
        if (baseOrder.getPortfolioName().equals("")) {
            CcsOrderModel.isNormal = true;
            CcsDealModel.isNormal = true;
        } else {
            CcsOrderModel.isNormal = false;
            CcsDealModel.isNormal = false;
        }
    }
}
