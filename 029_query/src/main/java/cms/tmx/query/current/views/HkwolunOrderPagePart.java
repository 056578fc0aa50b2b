/*
 * Shows a model's orders in a JavaFX table, 500 rows per page, after filtering them by a search
 * text and sorting them. Model change events and edits to the search box both rebuild the filtered
 * list in mxList through the predicate pd. Each rebuild then sorts that list, slices out the
 * current page and updates the count labels. Dragging the vertical scroll bar to either end moves
 * the page window and rebuilds again. The table shows only mxList's page list, and its row cells
 * format side, price, average price and rate values using data from their own row.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.data.HkwolunPriceUnit;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.ObCcsOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPageList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.current.models.HkwolunOrderModel;
import cms.tmx.query.current.models.OrderQueryModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.Focus;

public class HkwolunOrderPagePart extends MxPart {
   /**
    * Number of rows in one page. Paging steps and the "begin-end" count labels both use it.
    */
   private static final Integer PAGE_SIZE = 500;
   @FXML
   protected TableView<ObCcsOrder> tableOrder;
   @FXML
   private TableColumn<ObCcsOrder, String> baseId;
   @FXML
   private TableColumn<ObCcsOrder, String> secId;
   @FXML
   private TableColumn<ObCcsOrder, String> secName;
   @FXML
   private TableColumn<ObCcsOrder, String> side;
   @FXML
   private TableColumn<ObCcsOrder, String> ordTime;
   @FXML
   private TableColumn<ObCcsOrder, String> ordStatus;
   @FXML
   private TableColumn<ObCcsOrder, String> market;
   @FXML
   private TableColumn<ObCcsOrder, String> unit;
   @FXML
   private TableColumn<ObCcsOrder, String> orderId;
   @FXML
   private TableColumn<ObCcsOrder, String> investorId;
   @FXML
   private TableColumn<ObCcsOrder, String> inverstorSecId;
   @FXML
   private TableColumn<ObCcsOrder, Number> price;
   @FXML
   private TableColumn<ObCcsOrder, Number> orderQty;
   @FXML
   private TableColumn<ObCcsOrder, String> ordTypeDesc;
   @FXML
   private TableColumn<ObCcsOrder, Number> orderAmt;
   @FXML
   private TableColumn<ObCcsOrder, Number> frozenMargin;
   @FXML
   private TableColumn<ObCcsOrder, Number> cumQty;
   @FXML
   private TableColumn<ObCcsOrder, Number> donePercent;
   @FXML
   private TableColumn<ObCcsOrder, Number> avgPx;
   @FXML
   private TableColumn<ObCcsOrder, String> errInfo;
   @FXML
   private TableColumn<ObCcsOrder, String> userId;
   @FXML
   private TableColumn<ObCcsOrder, String> userName;
   @FXML
   protected TableColumn<ObCcsOrder, String> reference;
   @FXML
   protected TableColumn<ObCcsOrder, Number> rate;
   @FXML
   protected TextField searchText;
   @Inject
   protected HkwolunOrderModel model;
   @Inject
   protected IRefDataMng refMng;

   @FXML
   private Label lbCurrentCount;
   @FXML
   private Label lbTotalCount;
   @FXML
   private Label lbCountSeparator;


   @FXML
   protected Label lbQuerying;


   @Inject
   protected MxAlert			alert;

   /**
    * Holds the filtered, sorted orders and the page of ObCcsOrder rows that is bound to the table.
    * beginIndex selects which page is shown.
    */
   protected MxPageList<CcsOrder, ObCcsOrder> mxList = new MxPageList<>(PAGE_SIZE, ObCcsOrder.class);


   public boolean premise(CcsOrder en) {
      return true;
   }

   public boolean extend(CcsOrder en) {
      return false;
   }

   /**
    * An order passes if premise accepts it and the trimmed search text is found in its security
    * id, symbol, order id, user id or user name, or if extend accepts it. An empty search text is
    * contained in every string, so every order that premise accepts passes. Both hooks can be
    * overridden by a subclass to narrow or widen the match.
    */
   protected Predicate<CcsOrder> pd = (en) -> {
      String text = searchText.getText().trim();
      if (!premise(en))
         return false;
      if (en.getInstrument().getSecId().contains(text))
         return true;
      if (en.getInstrument().getSymbol().contains(text))
         return true;
      if (en.getOrderId().contains(text))
         return true;
      if (en.getUserId().contains(text))
         return true;
      if (en.getUserName().contains(text))
         return true;
      if (extend(en))
         return true;
      return false;
   };
   protected InvalidationListener lstnModel = (ob) -> {
      refreshList();
   };
   /**
    * Refilters and sorts the model list on the FX thread while the user types. The model list is
    * locked during filtering so that a concurrent model update cannot change it. For example,
    * begin index 500 with 730 matches shows "501-730".
    */
   protected InvalidationListener lstnSearch = (ob) -> {
      synchronized (getModel().getList()) {
         mxList.filter(getModel().getList(), pd);
      }
      sort();
      mxList.updatePageList();
      tableOrder.refresh();
      lbCurrentCount.setText(String.valueOf(mxList.getBeginIndex() + 1) + "-"
         + (mxList.getBeginIndex() + PAGE_SIZE > mxList.getList().size() ? String.valueOf(mxList.getList().size())
            : String.valueOf(mxList.getBeginIndex() + PAGE_SIZE)));
      lbTotalCount.setText(String.valueOf(mxList.getList().size()));

   };
   /**
    * Header clicks change the table's sort order. Instead of sorting the page in place, this
    * policy rebuilds the whole filtered list, so sort() orders every match and not just the
    * visible 500.
    */
   public Callback<TableView<ObCcsOrder>, Boolean> DEFAULT_SORT_POLICY = new SortPolicy<ObCcsOrder>() {
      @Override
      public void afterSort() {
         lstnModel.invalidated(null);
      }
   };

   public void onVisit() {
      lstnModel.invalidated(null);
   }

   @Focus
   public void onFocus() {
      tableOrder.refresh();
   }

   /**
    * Does nothing while the part is hidden. The model list is copied under its lock on the calling
    * thread, and the list and labels are then updated on the FX thread. With begin index 0 and no
    * matches, the count label reads "0-0".
    */
   protected void refreshList() {
      if (!isVisible()) {
         return;
      }
      List<CcsOrder> newList = new ArrayList<>();
      synchronized (getModel().getList()) {
         newList.addAll(getModel().getList());
      }
      Platform.runLater(() -> {
         mxList.update(newList, pd);
         sort();
         mxList.updatePageList();
         if (lbCurrentCount != null && lbTotalCount != null) {
            lbCurrentCount.setText((mxList.getBeginIndex() == 0 && mxList.getList().size() == 0 ? "0"
               : String.valueOf(mxList.getBeginIndex() + 1)) + "-"
               + (mxList.getBeginIndex() + PAGE_SIZE > mxList.getList().size() ? String.valueOf(mxList.getList().size())
                  : String.valueOf(mxList.getBeginIndex() + PAGE_SIZE)));
            lbTotalCount.setText(String.valueOf(mxList.getList().size()));
         }
      });
   }

   protected void sort() {
      try {
         // Newest orders come first as the base order. List.sort on objects is stable, so later
         // column sorts keep this order among equal keys.
         mxList.getList().sort((o1, o2) -> {
            return o2.getOrdTime().compareTo(o1.getOrdTime());
         });
         ObservableList<TableColumn<ObCcsOrder, ?>> sortOrder = tableOrder.getSortOrder();
         for (int i = sortOrder.size() - 1; i >= 0; i--) {
            TableColumn<ObCcsOrder, ?> column = sortOrder.get(i);
            // the column id names the CcsOrder getter used for comparison
            mxList.getList().sort((o1, o2) -> {
               try {
                  // Sorts by each column in getSortOrder() from last to first, so the first column
                  // in the list decides the final order. Each column id must name a getter on CcsOrder, and
                  // its first letter must be lowercase. If a getter is missing or throws, the
                  // comparator returns 0, which keeps the current order for that pair.
                  Method method = CcsOrder.class.getMethod(new StringBuilder().append("get").append(capitalize(column.getId())).toString());
                  Object s1 = method.invoke(o1);
                  Object s2 = method.invoke(o2);
                  // A number on either side picks the number comparison, where a null is lowest.
                  if (s1 instanceof Number || s2 instanceof Number) {
                     return QueryUtils.compareNumber(column, s1, s2);
                  } else if (s1 instanceof MxNode) {
                     return QueryUtils.compareMxNode(column, s1, s2);
                  } else {
                     return QueryUtils.compareString(column, s1, s2);
                  }
               } catch (Exception e1) {
                  e1.printStackTrace();
               }
               return 0;
            });
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Subtracts 32 from the first character, which turns a lowercase ASCII letter into uppercase,
    * so "ordTime" becomes "OrdTime" and then getOrdTime. An empty name throws here, and in sort()
    * that exception is caught and the pair compares as 0.
    */
   public static String capitalize(String name) {
      char[] cs = name.toCharArray();
      cs[0] -= 32;
      return String.valueOf(cs);
   }


   /**
    * State for scroll-bar paging: the looked-up vertical bar, its last value, whether a page
    * change already happened in this drag, and when the last handled drag event occurred.
    */
   private ScrollBar bar;
   private double lastPosition = 0.0;
   private boolean dragFlag = false;
   private long lastDragTime = 0L;

   /**
    * Moves forward one page only if another page exists. For example, with 1200 matches and begin
    * index 500, 1000 is less than 1200, so the begin index becomes 1000 and the page shows rows
    * 1001-1200. From begin index 1000, 1500 is at least 1200, so nothing changes. dragFlag then
    * stops further drag events until the mouse is released.
    */
   private void loadNextPage() {
      if (mxList.getList().size() == mxList.getPageList().size())
         return;
      if (mxList.getBeginIndex() + PAGE_SIZE >= mxList.getList().size())
         return;
      if (mxList.getBeginIndex() + PAGE_SIZE < mxList.getList().size()) {
         mxList.setBeginIndex(mxList.getBeginIndex() + PAGE_SIZE);
      }
      lstnModel.invalidated(null);
      dragFlag = true;
   }

   /**
    * Moves back one page but never below zero. For example, a begin index of 300 becomes 0.
    * Nothing happens when all matches already fit on one page.
    */
   private void loadPrevPage() {
      if (mxList.getList().size() == mxList.getPageList().size())
         return;
      if (mxList.getBeginIndex() == 0)
         return;
      if (mxList.getBeginIndex() - PAGE_SIZE < 0) {
         mxList.setBeginIndex(0);
      } else {
         mxList.setBeginIndex(mxList.getBeginIndex() - PAGE_SIZE);
      }
      lstnModel.invalidated(null);
      dragFlag = true;
   }

   @FXML
   public void initialize() {
      // The sort policy and listeners are set before createTable and refresh, so the first query
      // result already reaches this view.
      tableOrder.setSortPolicy(DEFAULT_SORT_POLICY);
      listener();
      createTable();
      refresh();
      onFocus();
      tableOrder.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
         // Only drags on the table's scroll bar count. After one page change, the rest of that
         // drag is consumed so the table does not jump several pages.
         if (event.getTarget().toString().contains("ScrollBarSkin")) {
            if (dragFlag) {
               event.consume();
            }
            if (bar == null) {
               bar = (ScrollBar) tableOrder.lookup(".scroll-bar:vertical");
            }
            if (bar.getValue() != lastPosition) {
               long current = System.currentTimeMillis();
               // 防止拖拽太快
               if (System.currentTimeMillis() - (lastDragTime) < 200) {
                  return;
               }
               lastDragTime = current;
               // A page changes only when the bar is moving toward an end and has reached it:
               // upward to value 0 loads the previous page, downward to the maximum loads the
               // next. lastPosition is not updated for events dropped by the 200 ms throttle.
               if (bar.getValue() < lastPosition) {
                  // 开始位置没有动了
                  if (bar.getValue() == bar.getMax() * 0) {
                     loadPrevPage();
                  }
               } else {
                  // 最后一页没有动了
                  if (bar.getValue() == bar.getMax()) {
                     loadNextPage();
                  }
               }
               lastPosition = bar.getValue();
            }
         }
      });
      // Releasing the mouse ends the drag, which allows the next drag to change the page again.
      tableOrder.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
         dragFlag = false;
      });
   }

   protected void listener() {
      getModel().changedProperty().addListener(lstnModel);
      searchText.textProperty().addListener(lstnSearch);
      // Shows the querying label while the model reports that a query is running. The change is
      // applied on the FX thread because the property may change on another thread.
      model.queryingProperty().addListener((ChangeListener) (ob, oldV, newV) -> {
         Platform.runLater(() -> {
            if ((Boolean) newV) {
               lbQuerying.setVisible(true);
            } else {
               lbQuerying.setVisible(false);
            }
         });

      });
   }

   /**
    * Detaches the model and search listeners so that later model changes no longer rebuild this
    * part's list.
    */
   @PreDestroy
   protected void close() {
      getModel().changedProperty().removeListener(lstnModel);
      searchText.textProperty().removeListener(lstnSearch);
   }

   /**
    * Returns to the first page before asking the model for new data. The result arrives through
    * the model's changed property and lstnModel.
    */
   @FXML
   public void refresh() {
      mxList.setBeginIndex(0);
      getModel().query();
   }

   @FXML
   public void copy() {
      TableUtils.copyContentWithHead(tableOrder, mxList.getList());
   }

   /**
    * Copies the sorted list under its lock and writes the workbook on the executor, off the FX
    * thread. A failure is logged and then shown in an alert on the FX thread.
    */
   @FXML
   public void exportExcel() {
      List<CcsOrder> listOrder = new ArrayList<>();
      synchronized (mxList.getList()) {
         listOrder.addAll(mxList.getList());
      }
      exe.execute(() -> {
         try {
            ExcelUtils.writeExcel(tableOrder, listOrder, "委托查询");
         } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            Platform.runLater(() -> {
               alert.alert(Alert.AlertType.ERROR, e.getMessage());
            });
         }
      });
   }

   protected void createTable() {
      secId.setCellValueFactory(data -> data.getValue().secIdProperty());
      secName.setCellValueFactory(data -> data.getValue().secNameProperty());
      side.setCellValueFactory(data -> {
         return data.getValue().sideProperty();
      });
      side.setCellFactory(column -> {
         return new SideCell();
      });
      price.setCellValueFactory(data -> {
         return data.getValue().priceProperty();
      });
      price.setCellFactory(column -> new PriceCell());
      orderQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
      orderQty.setCellFactory(column -> new NumberTableCell());
      orderAmt.setCellValueFactory(data -> {
         return data.getValue().orderAmtProperty();
      });
      orderAmt.setCellFactory(column -> new PriceCell());
      frozenMargin.setCellValueFactory(data -> data.getValue().frozenMarginProperty());
      frozenMargin.setCellFactory(column -> new PriceCell());
      cumQty.setCellValueFactory(data -> data.getValue().cumQtyProperty());
      cumQty.setCellFactory(column -> new NumberTableCell());
      donePercent.setCellValueFactory(data -> data.getValue().donePercentProperty());
      donePercent.setCellFactory(column -> new DoubleTableCell());
      avgPx.setCellValueFactory(data -> data.getValue().avgPxProperty());
      avgPx.setCellFactory(column -> new AvgPriceCell());
      ordTypeDesc.setCellValueFactory(data -> data.getValue().ordTypeDescProperty());
      baseId.setCellValueFactory(data -> data.getValue().baseIdProperty());
      ordTime.setCellValueFactory(data -> data.getValue().ordTimeProperty());
      ordStatus.setCellValueFactory(data -> data.getValue().ordStatusProperty());
      market.setCellValueFactory(data -> data.getValue().marketProperty());
      unit.setCellValueFactory(data -> data.getValue().unitProperty());
      orderId.setCellValueFactory(data -> data.getValue().orderIdProperty());
      investorId.setCellValueFactory(data -> data.getValue().investorIdProperty());
      inverstorSecId.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
      errInfo.setCellValueFactory(data -> data.getValue().errInfoProperty());
      // The error-info cell gets this part, so it can call back into the view.
      errInfo.setCellFactory(column -> new HkwolunOrderPagePartErrInfoCell(this));
      userId.setCellValueFactory(data -> data.getValue().userIdProperty());
      userName.setCellValueFactory(data -> data.getValue().userNameProperty());
      reference.setCellValueFactory(data -> data.getValue().referenceProperty());
      rate.setCellValueFactory(data -> data.getValue().rateProperty());
      rate.setCellFactory(column -> new RateCell());
      // The table shows only the current page. Paging and filtering change the page list rather
      // than replacing the table's items.
      tableOrder.setItems(mxList.getPageList());

      tableOrder.setPlaceholder(new Label());
      TableUtils.orgnizeClmWidth(tableOrder);

      // Newest-first by order time is the initial header sort. Because ordTime is in the sort
      // order, sort() applies it through reflection as the first column.
      ordTime.setSortType(TableColumn.SortType.DESCENDING);
      tableOrder.getSortOrder().add(ordTime);

   }

   /**
    * Shows the average price with one decimal more than the price scale that HkwolunPriceUnit
    * gives for the row's order price. For example, a scale of 3 displays 4 decimals.
    */
   private class AvgPriceCell extends DoubleTableCell<ObCcsOrder> {

      int scale = 3;

      @Override
      public void updateItem(Number item, boolean empty) {
         super.updateItem(item, empty);

         if (!empty) {
            // Before the cell is attached to a row, it keeps the text set by the superclass.
            if (this.getTableRow() == null || this.getTableRow().getItem() == null) {
               return;
            }
            ObCcsOrder order = ObCcsOrder.class.cast(this.getTableRow().getItem());
            scale = HkwolunPriceUnit.getScale(order.getPrice()) + 1;
            this.setText(StringUtils.toStr(item.doubleValue(), scale));
         }
      }
   }

   /**
    * Used for price, order amount and frozen margin. The number of decimals always follows the
    * row's order price, not the value in the cell.
    */
   private class PriceCell extends DoubleTableCell<ObCcsOrder> {

      int scale = 3;

      @Override
      public void updateItem(Number item, boolean empty) {
         super.updateItem(item, empty);

         if (!empty) {
            if (this.getTableRow() == null || this.getTableRow().getItem() == null) {
               return;
            }
            ObCcsOrder order = ObCcsOrder.class.cast(this.getTableRow().getItem());
            scale = HkwolunPriceUnit.getScale(order.getPrice());
            this.setText(StringUtils.toStr(item.doubleValue(), scale));
         }
      }
   }

   /**
    * Always shows rates with four decimals.
    */
   private class RateCell extends DoubleTableCell<ObCcsOrder> {

      int scale = 4;

      @Override
      public void updateItem(Number item, boolean empty) {
         super.updateItem(item, empty);
         if (!empty) {
            if (this.getTableRow() == null || this.getTableRow().getItem() == null) {
               return;
            }
            this.setText(StringUtils.toStr(item.doubleValue(), scale));
         }
      }
   }

   /**
    * Reuses one styled label per cell. The label gets the rise style for the listed raw side codes
    * and the fall style for any other code, including values that do not parse.
    */
   private class SideCell extends TableCell<ObCcsOrder, String> {

      private Label label;

      private SideCell() {
         label = new Label();
         label.getStyleClass().add("priceTag");
      }

      @Override
      public void updateItem(String value, boolean empty) {
         // Clearing the graphic on empty rows stops a reused cell from still showing a previous
         // order's side.
         if (empty) {
            setGraphic(null);
            return;
         }

         if (this.getTableRow() == null || this.getTableRow().getItem() == null) {
            return;
         }
         ObCcsOrder order = ObCcsOrder.class.cast(this.getTableRow().getItem());
         int side = StringUtils.parseInt(order.getSideRaw());
         label.setText(value);
         switch (side) {
            case 49:
            case 71:
            case 80:
            case 83: {
               CssUtils.makeRise(label);
               break;
            }
            case 201: {
               CssUtils.makeRise(label);
               break;
            }
            default:
               CssUtils.makeFall(label);
         }
         setGraphic(label);
      }
   }

   protected OrderQueryModel<CcsOrder> getModel() {
      return model;
   }
   
   @Inject
   private LoadPartModel load;
	/**
	 * When the base class finds no FXML file, this looks one up next to LoadPartModel's class,
	 * named after the superclass's simple name with ".fxml".
	 */
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = load.getClass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}
}
