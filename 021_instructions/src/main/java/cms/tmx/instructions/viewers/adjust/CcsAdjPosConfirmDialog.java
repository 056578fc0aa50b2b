/*
 * Shows a confirmation table of basket orders for a position adjustment and fills in each row's
 * amount, accounts and portfolio before display. initialize binds the columns to one shared
 * observable list and starts a background task on the injected executor. That task looks up
 * reference and market data per item and sends each row update to the FX thread through
 * Platform.runLater. It sums the totals in fields and finally schedules initControl to show them.
 * setList and setModel must be called before initialize, because the task iterates the list and
 * reads the model.
 */
package cms.tmx.instructions.viewers.adjust;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.instructions.models.adjust.AdjPosAlgoModel;
import cms.tmx.instructions.models.adjust.PortfAdjPosAlgoCapitalModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

import javax.inject.Inject;

/**
 * 组合调仓确认对话框
 *
 */
public class CcsAdjPosConfirmDialog extends DialogObj {
  // 篮子数据
  @FXML
  private TableView<BasketAlgoItem> tableItems;

  // 序号列
  @FXML
  private TableColumn<BasketAlgoItem, String> index;

  // 证券代码列
  @FXML
  private TableColumn<BasketAlgoItem, String> colCode;

  // 证券名称列
  @FXML
  private TableColumn<BasketAlgoItem, String> colName;

  // 市场列
  @FXML
  private TableColumn<BasketAlgoItem, String> colMkt;

  // 买卖方向列
  @FXML
  private TableColumn<BasketAlgoItem, MxNode> colDirection;

  // 委托数量列
  @FXML
  private TableColumn<BasketAlgoItem, Number> colCount;

  // 金额列
  @FXML
  private TableColumn<BasketAlgoItem, Number> colAmt;

  // 资金账户
  @FXML
  private TableColumn<BasketAlgoItem, String> colAcc;

  // 证券账户
  @FXML
  private TableColumn<BasketAlgoItem, String> colSecAcc;

  // 组合
  @FXML
  private TableColumn<BasketAlgoItem, String> colPorfolio;

  @FXML
  private Label lbTotalCount;

  @FXML
  private Label lbTotalAmt;

  @FXML
  private Label totalTip;

  @FXML
  private TableColumn<BasketAlgoItem, String> colTip;

  @FXML
  private Tooltip tpTip;

  @Inject
  protected IMarketDataMng mktMng;

  @Inject
  protected IRefDataMng refMng;

  @Inject
  private ExecutorService exe;

  /**
   * Backs the table directly; setList replaces its contents in place, so the binding made in
   * createTable keeps pointing at the same list.
   */
  private ObservableList<BasketAlgoItem> list = FxUtils.newList();
  /**
   * Running totals are written by the background task in initValues and read by initControl, which
   * is scheduled only at the end of that task.
   */
  private long totalCount = 0;
  private double totalAmt = 0;
  private String strTip = "";
  private AdjPosAlgoModel model;
  /**
   * Becomes true once any item has a non-empty remark; after the loop it causes the warning text
   * to be put in strTip.
   */
  private boolean triggered = false;

  // 指令类型
  private String instructionType = "";

  /**
   * Prefix or replacement for the side label, applied by SideCell according to instructionType.
   */
  private String text = "";

  // 买
  private String buySymbol = "买入";
  // 卖
  private String sellSymbol = "卖出";

  @FXML
  public void initialize() {
    // Starts the background work before the columns are bound, so rows appear at once and amounts
    // and accounts fill in when the runLater updates arrive.
    initValues();
    createTable();
  }

  private void initValues() {

    // Runs off the FX thread because each item needs reference and market lookups; every change to
    // a row property is passed back through Platform.runLater.
    exe.execute(() -> {

      // 篮子中每个证券分别执行
      for (BasketAlgoItem item : list) {
        final String type = item.getType();
        final String market = item.getMarket().getRaw();
        final String code = item.getCode();
        RefItem ref = refMng.getItem(type, market, code);

        MarketItem info = mktMng.getInfo(ref);
        // Multiplier for the amount; only BOND items on XSHG use 10.
        int unit = 1;
        // 上交所债券，金额 = 数量 * 价格 * 10
        if ("BOND".equals(item.getType()) && "XSHG".equals(item.getMarket().getRaw())) {
          unit = 10;
        }
        final double amt;
        // Uses the current price when it is non-zero, else the close price. Example: a BOND on
        // XSHG selling 100 at a now price of 101.5 gives 10 * 100 * 101.5 = 101500; another item
        // buying 200 with now price 0 and close 12.3 gives 2460.
        if (info.getNowPrice() != 0) {
          amt = unit * (item.isBs() ? item.getOrderQtyBuy() * info.getNowPrice()
              : item.getOrderQtySell() * info.getNowPrice());
        } else {
          amt = unit * (item.isBs() ? item.getOrderQtyBuy() * info.getClosePrice()
              : item.getOrderQtySell() * info.getClosePrice());
        }
        // amt is final so the lambda can capture it; the row's amount changes later, on the FX
        // thread.
        Platform.runLater(() -> item.setAmt(amt));

        // 资金账号取所选资金账户
        if (model.getCapitalModel().getSelectedFund() != null) {
          final String accntId = model.getCapitalModel().getSelectedFund().getInvestId();
          Platform.runLater(() -> item.setExtAccntId(accntId));
        }
        // 证券账号取该市场所选证券账户
        if (model.getCapitalModel().getSelectedSec(item.getMarket().getRaw()) != null) {
          final String secAccntId =
              model.getCapitalModel().getSelectedSec(item.getMarket().getRaw()).getInverstorSecId();
          Platform.runLater(() -> item.setExtSecAccntId(secAccntId));
        }
        // Only a portfolio capital model supplies a portfolio name; with other capital models the
        // portfolio column stays unset.
        if (model.getCapitalModel() instanceof PortfAdjPosAlgoCapitalModel) {
          final String portfolioId =
              ((PortfAdjPosAlgoCapitalModel) model.getCapitalModel()).getSelectedPortf().getName();
          Platform.runLater(() -> item.setPortfolioId(portfolioId));
        }

        // Totals are summed on the worker thread from the local amt and quantity, not from row
        // properties, so they don't depend on the pending runLater updates.
        totalAmt += amt;
        totalCount += (item.isBs() ? item.getOrderQtyBuy() : item.getOrderQtySell());
        if (!triggered && !StringUtils.isEmpty(item.getRemark())) {
          triggered = true;
        }
      }

      if (triggered) {
        strTip = "请注意备注信息提示\n";
      }
      // Scheduled after the loop, so the labels show the final totals and warning.
      Platform.runLater(() -> initControl());
    });
  }

  private void initControl() {
    // A zero total shows as an empty label instead of 0; non-zero values go through the
    // StringUtils formatters.
    lbTotalCount.setText(totalCount == 0 ? "" : StringUtils.toThousands(String.valueOf(totalCount)));
    lbTotalAmt.setText(totalAmt == 0 ? "" : StringUtils.toPriceStr(totalAmt, 2));

    totalTip.getStyleClass().add("priceTag");
    totalTip.setText(strTip);
    CssUtils.makeRise(totalTip);

    // The tooltip gets the same warning, which is empty when no item has a remark.
    tpTip.setText(strTip);
  }

  private void createTable() {
    //// 创建篮子的主表
    // 索引列
    index.setCellValueFactory(
        data -> new ReadOnlyStringWrapper(String.valueOf(data.getTableView().getItems().indexOf(data.getValue()) + 1)));
    // 证券代码列
    colCode.setCellValueFactory(data -> data.getValue().codeProperty());
    // 证券名称列
    colName.setCellValueFactory(data -> data.getValue().nameProperty());
    // 市场列
    colMkt.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getMarket().getValue()));
    // 买卖标识列
    colDirection.setCellFactory(cell -> new SideCell());
    // The value is the item's side node; SideCell turns it into a coloured label.
    colDirection.setCellValueFactory(data -> data.getValue().bsProperty());
    // 委托数量列
    colCount.setCellFactory(cell -> new NumberTableCell());
    // Shows the buy quantity for buy-side items and the sell quantity otherwise, the same choice
    // initValues makes for amounts and totals.
    colCount.setCellValueFactory(data -> data.getValue().isBs() ? data.getValue().orderQtyBuyProperty()
        : data.getValue().orderQtySellProperty());

    // 总价
    colAmt.setCellFactory(cell -> new AmtDoubleTableCell<>());
    // Bound to amtProperty, so the amount appears when the background task sets it.
    colAmt.setCellValueFactory(data -> data.getValue().amtProperty());
    // 资金账户列
    colAcc.setCellValueFactory(data -> data.getValue().extAccntIdProperty());
    // 证券账户列
    colSecAcc.setCellValueFactory(data -> data.getValue().extSecAccntIdProperty());
    // 组合列
    colPorfolio.setCellValueFactory(data -> data.getValue().portfolioIdProperty());

    // 备注
    colTip.setCellFactory(cell -> new TipCell());
    colTip.setCellValueFactory(data -> data.getValue().remarkProperty());

    // The items are the shared list, so later setAll calls on it refresh the table.
    tableItems.setItems(list);
  }

  /**
   * 金额单元格，按千分位保留两位小数显示，零值不显示
   *
   */
  public class AmtDoubleTableCell<S> extends TableCell<S, Number> {
    /**
     * The pattern groups thousands and keeps two decimals; for example, 101500 shows as
     * 101,500.00.
     */
    private DecimalFormat sDFPrice = new DecimalFormat(",##0.00");

    @Override
    public void updateItem(Number item, boolean empty) {
      super.updateItem(item, empty);
      if (empty) {
        setText(null);
      } else {
        // Null and zero amounts stay blank, so rows whose amount is not set yet, or whose price
        // was zero, show nothing.
        if (item == null || item.doubleValue() == 0) {
          setText(null);

        } else {
          setText(sDFPrice.format(item));
        }
      }
    }
  }

  /**
   * 买卖方向单元格
   *
   */
  private class SideCell extends TableCell<BasketAlgoItem, MxNode> {

    private Label label = new Label();

    private SideCell() {
      label.getStyleClass().add("priceTag");
    }

    @Override
    public void updateItem(MxNode value, boolean empty) {
      if (empty) {
        setGraphic(null);

      } else {
        // A raw value of "49" selects the buy text with rise styling; any other value selects the
        // sell text with fall styling.
        boolean side = value.getRaw().equals("49");
        if (side) {
          label.setText(buySymbol);
          CssUtils.makeRise(label);

        } else {
          label.setText(sellSymbol);
          CssUtils.makeFall(label);
        }

        // Types "1" and "2" put text in front of the side text, "3" replaces it with text alone,
        // and "0", "4" or any other type leave the side text as it is.
        switch (instructionType) {
          case "0":
          case "4":
            break;
          case "1":
          case "2":
            label.setText(text + label.getText());
            break;
          case "3":
            label.setText(text);
            break;
        }

        setGraphic(label);
      }
    }
  }

  /**
   * 自定义备注列
   *
   */
  private class TipCell extends TableCell<BasketAlgoItem, String> {

    /**
     * Each cell keeps one label and reuses it across updates; its rise style is set once in the
     * constructor.
     */
    private Label label = new Label();

    private TipCell() {
      label.getStyleClass().add("priceTag");
      CssUtils.makeRise(label);
    }

    @Override
    public void updateItem(String value, boolean empty) {
      if (empty) {
        setGraphic(null);

      } else {
        label.setText(value);
        setGraphic(label);
      }
    }
  }

  /**
   * 设置实时的篮子内容<br/>
   * 请务必在初始化之前调用该方法
   *
   * @param list
   */
  public void setList(List<BasketAlgoItem> list) {
    // Copies the elements into the existing list instead of swapping the reference, so the table
    // binding made in createTable keeps working.
    this.list.setAll(list);
  }


  public String getBuySymbol() {
    return buySymbol;
  }

  public void setBuySymbol(String buySymbol) {
    this.buySymbol = buySymbol;
  }

  public String getSellSymbol() {
    return sellSymbol;
  }

  public void setSellSymbol(String sellSymbol) {
    this.sellSymbol = sellSymbol;
  }

  /**
   * 指令类型
   *
   * @param instructionType
   */
  public void setInstructionType(String instructionType) {
    // Read by SideCell each time a cell renders, to decide how text is combined with the side
    // label.
    this.instructionType = instructionType;

  }

  public AdjPosAlgoModel getModel() {
    return model;
  }

  public void setModel(AdjPosAlgoModel model) {
    this.model = model;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

}
