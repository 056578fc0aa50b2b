/*
 * Builds summary rows from the deals held by the injected model and shows them in a table that can
 * be searched by code. When the model reports a change, or the contract/strategy toggle flips, the
 * listener groups deals on a composite key, totals quantity and notional per group, and derives an
 * average price into listAll. filter() then copies the rows that match the search into the table's
 * list, and edits to the search text rerun only that step. Clicking a row can post events that
 * carry the selected code and side.
 */
package cms.tmx.query.current.views;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpDeal;
import cms.tmx.entity.trade.FutureDealSum;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.CtpDealModel;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

public class CtpDealSumPart extends MxPart {

    @FXML
    private TableView<FutureDealSum> tableSum;
    @FXML
    private TableColumn<FutureDealSum, String> code;
    @FXML
    private TableColumn<FutureDealSum, String> name;
    @FXML
    private TableColumn<FutureDealSum, MxNode> side;
    @FXML
    private TableColumn<FutureDealSum, MxNode> ocFlag;
    @FXML
    private TableColumn<FutureDealSum, MxNode> shFlag;
    @FXML
    private TableColumn<FutureDealSum, String> type;
    @FXML
    private TableColumn<FutureDealSum, Number> count;
    @FXML
    private TableColumn<FutureDealSum, Number> price;
    @FXML
    private TableColumn<FutureDealSum, String> account;
    @FXML
    private TableColumn<FutureDealSum, String> source;
    @FXML
    private TextField searchText;
    @FXML
    private RadioButton radioContract;
    @FXML
    private RadioButton radioStrategy;

    private ToggleGroup group = new ToggleGroup();

    /**
     * Backing items of tableSum; listAll keeps every summary row whatever the search text, so a
     * search can be changed without regrouping.
     */
    private ObservableList<FutureDealSum> list = FxUtils.newList();
    private List<FutureDealSum> listAll = new ArrayList<>();
    @Inject
    private CtpDealModel model;
    @Inject
    private IRefDataMng refMng;
    /**
     * Trimmed, case-insensitive substring match on the code, e.g. a search of " rb " keeps a row
     * with code "RB2405".
     */
    private Predicate<FutureDealSum> pd = new Predicate<FutureDealSum>() {
        @Override
        public boolean test(FutureDealSum t) {
            if (t.getCode().trim().toUpperCase()
                    .contains(searchText.getText().trim().toUpperCase())) {
                return true;
            }
            return false;
        }
    };

    private InvalidationListener listener = ob -> {
        ObservableList<CtpDeal> dealList = model.getList();
        Map<String, FutureDealSum> map = new HashMap<>();
        Set<String> set = new HashSet<>();
        for (CtpDeal deal : dealList) {
            // Deals with an empty source are dropped, so they never appear in either grouping
            // mode.
            if (deal.getSource().isEmpty()) {
                continue;
            }
            // group by contract, or additionally by source when summing per strategy
            String key;
            // Both keys hold security, type, raw side, raw open/close flag and investor; the
            // strategy key also appends source, so one contract row splits into one row per
            // source.
            if (radioContract.isSelected()) {
                key = new StringBuilder().append(deal.getSecId()).append(deal.getType()).append(deal.getSide().getRaw())
                        .append(deal.getOcFlag().getRaw()).append(deal.getInvestorId()).toString();
            } else {
                key = new StringBuilder().append(deal.getSecId()).append(deal.getType()).append(deal.getSide().getRaw())
                        .append(deal.getOcFlag().getRaw()).append(deal.getInvestorId()).append(deal.getSource())
                        .toString();
            }

            // The first deal for a key seeds a row through update(deal); each later deal adds
            // lastQty to count and lastPx*lastQty to amount, e.g. a row at count 2, amount 200
            // plus 3 at 110 gives count 5, amount 530.
            if (set.contains(key)) {
                FutureDealSum sum = map.get(key);
                sum.setCount(sum.getCount() + deal.getLastQty());
                sum.setAmount(sum.getAmount() + deal.getLastPx() * deal.getLastQty());
            } else {
                FutureDealSum sum = new FutureDealSum();
                sum.update(deal);
                map.put(key, sum);
                set.add(key);
            }
        }
        // Price is set only after every deal is summed, giving a quantity-weighted average: 530 /
        // 5 = 106 in the example above.
        for (FutureDealSum sum : map.values()) {
            sum.setPrice(sum.getAmount() / sum.getCount());
        }
        // Rows are replaced wholesale and then filtered, so the current search text still applies
        // after each rebuild.
        listAll.clear();
        listAll.addAll(map.values());
        filter();
    };

    private InvalidationListener listenerSearch = ob -> filter();

    /**
     * After the items are replaced they are sorted by code in ascending order; tableSum.sort()
     * then reapplies any column sort the user chose, which takes precedence over the code order.
     */
    private void filter() {
        list.setAll(listAll.stream().filter(pd).collect(Collectors.toList()));
        tableSum.refresh();
        list.sort((o1, o2) -> o1.getCode().compareTo(o2.getCode()));
        tableSum.sort();
    }

    @FXML
    private void initialize() {
        // The weak wrappers do not keep the part alive, while the listener fields keep the
        // listeners themselves reachable for as long as the part exists.
        model.changedProperty().addListener(new WeakInvalidationListener(listener));
        searchText.textProperty().addListener(new WeakInvalidationListener(listenerSearch));
        createTable();
        refresh();
        radioContract.setToggleGroup(group);
        radioStrategy.setToggleGroup(group);
        // This selection happens before the toggle listener below is attached, so it triggers no
        // rebuild and leaves the source column's visibility unchanged.
        radioContract.setSelected(true);

        // Each switch regroups all deals with the other key and shows the source column only in
        // strategy mode, where rows differ by source.
        group.selectedToggleProperty().addListener((ChangeListener) (ob, old, now) -> {
            listener.invalidated(null);
            if (radioContract.isSelected()) {
                source.setVisible(false);
            } else {
                source.setVisible(true);
            }
        });
        
        // Clicks are caught as an event filter and act on the currently selected row. The two
        // events are posted only when the id of p's grandparent, with dashes turned into dots,
        // equals the given string.
        tableSum.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            FutureDealSum deal = tableSum.getSelectionModel().getSelectedItem();
            if (deal == null)
                return;
            if (p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.futures.part.deal.sum")) {
                MEvent e = new MEvent();
                e.put("input_ctp_market_making", deal.getCode());
                es.postEvent(MxTopic.INPUT_CTP_MARKET_MAKING, e);
                MEvent eCall = new MEvent();
                eCall.put(MxDict.SEC_CODE, deal.getCode());
                eCall.put(MxDict.SIDE_SELL, deal.getSide());
                es.postEvent(MxDict.INPUT_FUTURES_TRADE_MARKET, eCall);
            }
        });
    }

    /**
     * Also usable as an FXML handler; results come back through the model's changed property,
     * which drives the listener.
     */
    @FXML
    private void refresh() {
        model.query();
    }

    /**
     * Each value factory wraps a fresh property around a snapshot value, so displayed cells change
     * only when filter() replaces and refreshes the rows.
     */
    private void createTable() {
        code.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getCode()));
        name.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getName()));
        side.setCellValueFactory(data -> {
            // Side, position effect and hedge flag are shown as MxNode values loaded under a named
            // key, and side is rendered by SideCell.
            MxNode node = new MxNode().load("side", data.getValue().getSide());
            ObjectProperty<MxNode> obj = new SimpleObjectProperty<>(node);
            return obj;
        });
        side.setCellFactory(cell -> new SideCell<FutureDealSum>());
        ocFlag.setCellValueFactory(data -> {
            MxNode node = new MxNode().load("position_effect", data.getValue().getOcFlag());
            ObjectProperty<MxNode> obj = new SimpleObjectProperty<>(node);
            return obj;
        });

        shFlag.setCellValueFactory(data -> {
            MxNode node = new MxNode().load("sh_flag", data.getValue().getShFlag());
            ObjectProperty<MxNode> obj = new SimpleObjectProperty<>(node);
            return obj;
        });
        type.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getType()));
        // Count is cast to long, so a fractional total would be shown truncated.
        count.setCellValueFactory(data -> new SimpleLongProperty((long) data.getValue().getCount()));
        price.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPrice()));
        price.setCellFactory(cell -> new PriceCell());
        account.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getAccount()));
        source.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSource()));
        tableSum.setPlaceholder(new Label());
        tableSum.setItems(list);
    }
    
    /**
     * Formats a price with the decimal scale from the row's reference item, looked up by market
     * and code, and falls back to 3 digits.
     */
    class PriceCell extends TableCell<FutureDealSum, Number> {
        /**
         * Scale is a per-cell field, so a row without a reference item is formatted with whatever
         * scale this cell last used.
         */
        int scale = 3;
        @Override
        protected void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // Without a row item there is no market or code to look up, so the cell keeps the
                // text set by super.updateItem.
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                FutureDealSum sum = getTableRow().getItem();
                RefItem refItem = refMng.getItem(sum.getMarket(), sum.getCode());
                if (refItem != null) {
                    scale =  refItem.getScale();
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
            } else {
                setText(null);
            }
        }
    }

}
