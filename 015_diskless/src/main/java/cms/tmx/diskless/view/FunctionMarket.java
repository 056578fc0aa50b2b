/*
 * Shows a quote panel for one instrument: buy and sell order-book tables, the latest price, the
 * change rate and the limit prices, all driven by one MarketItem. initialize creates the item and
 * wires the tables and labels to it. Each DISKLESS_REFCHANGE event points the item at a new
 * reference instrument and rebinds the price labels. Row selections and clicks on the price labels
 * go to onItemSelected and setPrice, which do nothing in this class.
 */
package cms.tmx.diskless.view;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.core.MEvent;
import cms.tmx.data.utils.HandicapCountCell;
import cms.tmx.data.utils.HandicapOrderCell;
import cms.tmx.data.utils.PriceCell;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class FunctionMarket extends MxTabContent {

  @FXML
  private Button btnOrder;

  @FXML
  private Button btnCancel;

  @FXML
  private Button btnOrdetToday;

  @FXML
  private Button btnStock;

  @FXML
  private Button btnDeal;

  @FXML
  private VBox ctMarket;

  @FXML
  private VBox functionMarket;

  @FXML
  private TableView<HandicapInfo> tableMarketSell;

  @FXML
  private TableColumn<HandicapInfo, String> indexSell;

  @FXML
  private TableColumn<HandicapInfo, String> mktSellPrice;

  @FXML
  private TableColumn<HandicapInfo, Number> colSellCount;

  @FXML
  private TableColumn<HandicapInfo, Number> colSellOrder;

  // 买盘
  @FXML
  private TableView<HandicapInfo> tableMarketBuy;

  @FXML
  private TableColumn<HandicapInfo, String> indexBuy;

  @FXML
  private TableColumn<HandicapInfo, String> mktBuyPrice;

  @FXML
  private TableColumn<HandicapInfo, Number> colBuyCount;

  @FXML
  private TableColumn<HandicapInfo, Number> colBuyOrder;

  @FXML
  private Label lbRate;

  @FXML
  private Label lbLatest;

  @FXML
  private Label lbSecId;

  @FXML
  private Label lbSecName;

  // 涨跌停价
  @FXML
  protected Label lbUpLimit;

  @FXML
  protected Label lbDownLimit;

  /**
   * Shared by every cell factory and binding below. It is created once in initialize and reused
   * when the instrument changes.
   */
  protected MarketItem mktItem;

  @Inject
  private IMarketDataMng mktMng;

  @Inject
  protected IRefDataMng refMng;

  @FXML
  private AnchorPane pane;

  @FXML
  public void initialize() {
    mktItem = mktMng.createItem(10);
    createMarketTable();
    es.subscribe(MxTopic.DISKLESS_REFCHANGE, (event) -> {
      onRefChange(event);
    });
  }

  @Override
  @PostConstruct
  public void init() {
    super.init();
  }

  protected void createMarketTable() {
    // Labels buy rows by position, calling indexOf on the table items each time a cell value is
    // built. Row 0 becomes buy level 1, row 1 becomes level 2, and so on.
    indexBuy.setCellValueFactory(
        (p) -> new ReadOnlyStringWrapper(String.valueOf("买" + StringUtils.numToChinese((tableMarketBuy.getItems().indexOf(p.getValue())) + 1))));
    mktBuyPrice.setCellFactory((cell) -> new PriceCell(mktItem));
    mktBuyPrice.setCellValueFactory((cell) -> {
      return cell.getValue().priceStrProperty();

    });

    colBuyCount.setCellFactory((cell) -> new HandicapCountCell(mktItem));
    colBuyCount.setCellValueFactory((cell) -> cell.getValue().countProperty());

    colSellOrder.setCellFactory((cell) -> new HandicapOrderCell(mktItem));
    colBuyOrder.setCellFactory((cell) -> new HandicapOrderCell(mktItem));

    colSellOrder.setCellValueFactory((cell) -> cell.getValue().orderProperty());
    colBuyOrder.setCellValueFactory((cell) -> cell.getValue().orderProperty());

    tableMarketBuy.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
      onItemSelected(now);
    });

    tableMarketBuy.setItems(mktItem.getListBuyHandicap());
    tableMarketBuy.setPlaceholder(new Label());

    // Sell rows are counted from the bottom. With 5 rows, the top row (index 0) is level 5 and the
    // bottom row is level 1, so sell level 1 sits next to buy level 1.
    indexSell.setCellValueFactory((p) -> new ReadOnlyStringWrapper(
        String.valueOf("卖" + StringUtils.numToChinese((tableMarketSell.getItems().size()) - tableMarketSell.getItems().indexOf(p.getValue())))));

    mktSellPrice.setCellFactory((cell) -> new PriceCell(mktItem));
    mktSellPrice.setCellValueFactory((cell) -> cell.getValue().priceStrProperty());

    colSellCount.setCellFactory((cell) -> new HandicapCountCell(mktItem));
    colSellCount.setCellValueFactory((cell) -> cell.getValue().countProperty());

    tableMarketSell.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
      onItemSelected(now);
    });

    // Sorted by descending handicap index, so the highest index is at the top, matching the sell
    // labels above. The sorted view follows changes to the market item's list.
    tableMarketSell.setItems(mktItem.getListSellHandicap().sorted((h1, h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));
    tableMarketSell.setPlaceholder(new Label());

    // Clicking the latest, up-limit or down-limit label passes that price to setPrice.
    lbLatest.setOnMouseClicked((event) -> {
      setPrice(mktItem.getNowPrice());
    });
    lbUpLimit.setOnMouseClicked((event) -> {
      setPrice(mktItem.getUpLimitPrice());
    });
    lbDownLimit.setOnMouseClicked((event) -> {
      setPrice(mktItem.getDownLimitPrice());
    });

    // Visibility is recomputed only when changedProperty fires, not on each price change. These
    // labels stay hidden while the price is 0.0 or the item is cleared.
    lbLatest.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getNowPrice() != 0.0 && !mktItem.isClear(),
        mktItem.changedProperty()));
    lbRate.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getNowPrice() != 0.0 && !mktItem.isClear(),
        mktItem.changedProperty()));

    CssUtils.makeRise(lbUpLimit);
    CssUtils.makeFall(lbDownLimit);
    // The limit labels also stay hidden for bonds and when the reference data is not valid.
    lbUpLimit.visibleProperty()
        .bind(Bindings.createBooleanBinding(() -> !mktItem.isClear() && !mktItem.isBond() && mktItem.isValidRef(), mktItem.changedProperty()));
    lbDownLimit.visibleProperty()
        .bind(Bindings.createBooleanBinding(() -> !mktItem.isClear() && !mktItem.isBond() && mktItem.isValidRef(), mktItem.changedProperty()));
    MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);
    // Whenever the percentage changes, recolours the latest price against the close price and
    // recolours the rate by its percentage value.
    mktItem.pctProperty().addListener((obs) -> {
      CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(), mktItem.getNowPrice());
      CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
    });

  }

  /**
   * Points the shared market item at the new instrument before anything reads it. The price labels
   * are rebound on every change so they use the new instrument's price unit.
   */
  private void onRefChange(MEvent event) {
    RefItem refItem = event.getObj(RefItem.class);
    mktItem.setRefItem(refItem);

    mktMng.dye(mktItem);

    TradeBindings.priceBinding(lbLatest.textProperty(), mktItem.nowPriceProperty(), mktItem.getRefItem().priceUnitProperty());
    TradeBindings.priceBinding(lbUpLimit.textProperty(), mktItem.upLimitPriceProperty(), mktItem.getRefItem().priceUnitProperty());
    TradeBindings.priceBinding(lbDownLimit.textProperty(), mktItem.downLimitPriceProperty(), mktItem.getRefItem().priceUnitProperty());

    lbSecId.setText(mktItem.getRefItem().getCode());
    lbSecName.setText(mktItem.getRefItem().getName());

    changeUnit();
  }

  private void changeUnit() {

  }

  public void setPrice(double price) {

  }

  protected void onItemSelected(HandicapInfo now) {

  }

  public Button getBtnOrder() {
    return btnOrder;
  }

  public void setBtnOrder(Button btnOrder) {
    this.btnOrder = btnOrder;
  }

  @Override
  public Parent getContent() {
    return content;
  }

}
