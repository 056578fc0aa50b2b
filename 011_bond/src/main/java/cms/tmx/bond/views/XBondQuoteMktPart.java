/*
 * A JavaFX view part that shows two bond quote tables, one for continuous and one for central
 * matching, fed from an injected model. Rows are filtered by search text, settlement type and,
 * optionally, a chosen static or dynamic classification. On initialize it asks the model for
 * subscribed contracts, hooks listeners, loads settlement nodes, fills both classification combos
 * over HTTP, publishes clicked rows as refitem-change events and binds the columns. Model changes
 * re-run the shared predicate through both MxLists and queue a table refresh. Preference-change
 * events reload the combos while a flag silences their selection listeners.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XBondQuoteMktModel;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.web.resp.BaseListResult;
import cms.tmx.entity.web.resp.BondClassify;
import cms.tmx.entity.web.resp.ResponseData;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.web.api.core.HttpClientService;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

public class XBondQuoteMktPart extends MxPart {

    /**
     * Sent as the "type" parameter of the classification query; initPrefer fills obStatic when the
     * type equals this value and obDynamic for any other value.
     */
    private static final String STATIC_TYPE = "1";

    private static final String DYNAMIC_TYPE = "2";

    @FXML
    private TextField searchText;

    @FXML
    private ComboBox<MxNode> cmbSettlType;

    @FXML
    private ComboBox<BondClassify> cmbStatic;
    @FXML
    private ComboBox<BondClassify> cmbDynamic;
    @FXML
    private RadioButton radioAll;
    @FXML
    private RadioButton radioStatic;
    @FXML
    private RadioButton radioDynamic;
    /**
     * Makes the three radios mutually exclusive; its selection listener decides whether the
     * preference list takes part in filtering.
     */
    private ToggleGroup group = new ToggleGroup();

    @Inject
    private HttpClientService httpClient;

    @FXML
    private TableView<MarketItem> tableContinue;

    @FXML
    private TableColumn<MarketItem, String> code;
    @FXML
    private TableColumn<MarketItem, String> name;
    @FXML
    private TableColumn<MarketItem, String> settlType;
    @FXML
    private TableColumn<MarketItem, Number> qtyBuy;
    @FXML
    private TableColumn<MarketItem, Number> priceBuy;
    @FXML
    private TableColumn<MarketItem, Number> yieldBuy;
    @FXML
    private TableColumn<MarketItem, Number> qtySell;
    @FXML
    private TableColumn<MarketItem, Number> priceSell;
    @FXML
    private TableColumn<MarketItem, Number> yieldSell;

    @FXML
    private TableView<MarketItem> tableCentral;
    @FXML
    private TableColumn<MarketItem, String> codeCentral;
    @FXML
    private TableColumn<MarketItem, String> nameCentral;
    @FXML
    private TableColumn<MarketItem, String> settlTypeCentral;
    @FXML
    private TableColumn<MarketItem, Number> unMatchBuy;
    @FXML
    private TableColumn<MarketItem, Number> unMatchSell;
    @FXML
    private TableColumn<MarketItem, Number> canDealTotal;
    @FXML
    private TableColumn<MarketItem, Number> priceOpen;
    @FXML
    private TableColumn<MarketItem, Number> openYield;

    @Inject
    protected IRefDataMng ref;

    /**
     * Backing lists of the two classification combos; initPrefer clears and refills one of them on
     * each call.
     */
    ObservableList<BondClassify> obStatic = FxUtils.newList();
    ObservableList<BondClassify> obDynamic = FxUtils.newList();

    @Inject
    private XBondQuoteMktModel model;

    private Gson gson = new Gson();

    /**
     * Each MxList keeps the filtered rows whose getList() becomes the items of its table, so
     * updating the MxList updates what the table shows.
     */
    private MxList<MarketItem> mlistContinue = new MxList<>();
    private MxList<MarketItem> mlistCentral = new MxList<>();


    /**
     * A row passes only if all three tests hold: its settlement ordinal matches the selected node,
     * its code is in the model's preference list unless All is selected, and its code or name
     * contains the search text. Case is ignored by upper-casing both sides, so "abc" matches code
     * "XABC1". Empty text passes every row, because contains("") is true. The predicate expects
     * cmbSettlType to have a selected item.
     */
    private Predicate<MarketItem> pd = t -> {
        String txt = searchText.getText().toUpperCase();

        String code = t.getRefItem().getCode().toUpperCase();
        String name = t.getRefItem().getName().toUpperCase();
        // The node's raw value is parsed as an Integer and compared with the enum ordinal, so the
        // raw values of the settl_type nodes must follow the enum's declaration order.
        if (t.getSettlType().ordinal() != Integer.valueOf(cmbSettlType.getSelectionModel().getSelectedItem().getRaw())) {
            return false;
        }
        if (!radioAll.isSelected()) {
            if(!model.getPreferList().contains(t.getRefItem().getCode())) {
                return false;
            }
        }
        if (!code.contains(txt) && !name.contains(txt)) {
            return false;
        }
        return true;
    };

    /**
     * The lists are updated in place, and the redraw is queued with Platform.runLater so it runs
     * on the FX application thread whichever thread fires the model change.
     */
    private InvalidationListener lstnModel = ob -> {
        mlistContinue.update(model.getContinueList(), pd);
        mlistCentral.update(model.getCentralList(), pd);

        Platform.runLater(() -> {
            tableContinue.refresh();
            tableCentral.refresh();
        });
    };

    /**
     * Runs synchronously and re-filters from the model's full lists, then sorts each by code in
     * ascending String order. The toggle listener also calls it directly with a null argument,
     * which is never read.
     */
    private InvalidationListener lstnSearch = ob -> {
        mlistContinue.filter(model.getContinueList(), pd);
        mlistContinue.getList().sort((o1, o2) -> o1.getRefItem().getCode().compareTo(o2.getRefItem().getCode()));
        tableContinue.refresh();

        mlistCentral.filter(model.getCentralList(), pd);
        mlistCentral.getList().sort((o1, o2) -> o1.getRefItem().getCode().compareTo(o2.getRefItem().getCode()));
        tableCentral.refresh();
    };

    /**
     * Set while preferChange rebuilds the combos, so that the clear and reselect it causes do not
     * reset the preference list or switch radios.
     */
    private boolean refreshCombobox = false;

    @FXML
    private void initialize() {
        model.querySubscribedContract();
        // The weak wrappers hold only weak references, so the lstnModel and lstnSearch fields must
        // keep the lambdas alive; otherwise they could be collected and stop firing.
        model.changedProperty().addListener(new WeakInvalidationListener(lstnModel));
        searchText.textProperty().addListener(new WeakInvalidationListener(lstnSearch));
        cmbSettlType.getSelectionModel().selectedItemProperty().addListener(new WeakInvalidationListener(lstnSearch));


        // This one node supplies both the combo items and the initial value, which the predicate
        // needs before any filtering.
        MxNode node = new MxNode().load("settl_type", "2");

        cmbSettlType.setItems(node.getNodes());
        cmbSettlType.setValue(node);

        radioAll.setToggleGroup(group);
        radioStatic.setToggleGroup(group);
        radioDynamic.setToggleGroup(group);
        radioAll.setSelected(true);

        // All re-filters at once. Static or Dynamic passes that side's current combo selection,
        // possibly null, to model.resetPreferList.
        group.selectedToggleProperty().addListener((ChangeListener<Toggle>) (ob, old, now) -> {
            if (radioAll.isSelected()) {
                lstnSearch.invalidated(null);
            }else {
                if(radioStatic.isSelected()) {
                    model.resetPreferList(cmbStatic.getSelectionModel().getSelectedItem());
                }else {
                    model.resetPreferList(cmbDynamic.getSelectionModel().getSelectedItem());
                }
            }

        });

        // Picking a static class while Static is selected resets the preferences directly.
        // Otherwise it selects the Static radio, and the toggle listener then resets from this
        // combo's selection.
        cmbStatic.getSelectionModel().selectedItemProperty().addListener((ChangeListener<BondClassify>) (ob, old, now) -> {
            if(refreshCombobox) {
                return;
            }

            if(radioStatic.isSelected() ) {
                model.resetPreferList(now);
            }else {
                radioStatic.setSelected(true);
            }
        });

        cmbDynamic.getSelectionModel().selectedItemProperty().addListener((ChangeListener<BondClassify>) (ob, old, now) -> {
            if(refreshCombobox) {
                return;
            }
            if(radioDynamic.isSelected() ) {
                model.resetPreferList(now);
            }else {
                radioDynamic.setSelected(true);
            }
        });

        // Items are attached before initPrefer runs, so the classifications it adds to obStatic
        // and obDynamic appear in the combos.
        cmbStatic.setItems(obStatic);
        cmbDynamic.setItems(obDynamic);
        initPrefer("1");
        initPrefer("2");

        // An event filter sees every click, including clicks on empty space, and posts the current
        // selection, which is null when no row is selected.
        tableContinue.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            MarketItem position = tableContinue.getSelectionModel().getSelectedItem();
            MEvent e = new MEvent();
            e.setObj(position);
            es.postEvent(MxTopic.XBOND_REFITEM_CHANGE, e);
        });

        tableCentral.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            MarketItem position = tableCentral.getSelectionModel().getSelectedItem();
            MEvent e = new MEvent();
            e.setObj(position);
            es.postEvent(MxTopic.XBOND_REFITEM_CHANGE, e);
        });

        createTableview();

        // The handler is moved to the FX thread because preferChange rebuilds combo items and
        // selections.
        es.subscribe(MxTopic.XBOND_PREFER_CHANGE, event -> {
            Platform.runLater(() -> {preferChange(event);});
        });
    }

    /**
     * Both reloads clear their lists and drop the combo selections, so the previous picks are
     * saved first and reselected by matching id afterwards. For example, if static id 7 was
     * selected and is still returned, it is selected again; if it is gone, that combo is left
     * empty. The payload is parsed as JSON and its "id" and "action" fields are read.
     */
    private void preferChange(MEvent event) {
        String json = (String) event.getObj();
        JsonObject jo = gson.fromJson(json, JsonObject.class);
        jo.get("id").getAsString();
        jo.get("action").getAsString();
        BondClassify staticCurrent = cmbStatic.getSelectionModel().getSelectedItem();
        BondClassify dynamicCurrent = cmbDynamic.getSelectionModel().getSelectedItem();
        refreshCombobox = true;
        initPrefer("1");
        initPrefer("2");
        for (BondClassify bond : cmbStatic.getItems()) {
            if (staticCurrent != null && bond.getId().equals(staticCurrent.getId())) {
                cmbStatic.getSelectionModel().select(bond);
            }
        }
        for (BondClassify bond : obDynamic) {
            if (dynamicCurrent != null && bond.getId().equals(dynamicCurrent.getId())) {
                cmbDynamic.getSelectionModel().select(bond);
            }
        }
        refreshCombobox = false;
    }

    /**
     * The settlement columns wrap toString in a new property on each call, so unlike the other
     * columns they do not follow later changes to the row.
     */
    private void createTableview() {


        code.setCellValueFactory(data -> data.getValue().getRefItem().codeProperty());
        name.setCellValueFactory(data -> data.getValue().getRefItem().nameProperty());
        settlType.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSettlType().toString()));
        qtyBuy.setCellValueFactory(data -> data.getValue().getBuyHandicap().countProperty());
        priceBuy.setCellValueFactory(data -> data.getValue().getBuyHandicap().priceProperty());
        yieldBuy.setCellValueFactory(data -> data.getValue().getBuyHandicap().yieldProperty());
        qtySell.setCellValueFactory(data -> data.getValue().getSellHandicap().countProperty());
        priceSell.setCellValueFactory(data -> data.getValue().getSellHandicap().priceProperty());
        yieldSell.setCellValueFactory(data -> data.getValue().getSellHandicap().yieldProperty());

        // An empty Label replaces the default placeholder, so an empty table shows blank space.
        tableContinue.setPlaceholder(new Label());
        tableContinue.setItems(mlistContinue.getList());


        codeCentral.setCellValueFactory(data -> data.getValue().getRefItem().codeProperty());
        nameCentral.setCellValueFactory(data -> data.getValue().getRefItem().nameProperty());
        settlTypeCentral.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSettlType().toString()));
        unMatchBuy.setCellValueFactory(data -> data.getValue().getBuyHandicap().unMatchQtyProperty());
        unMatchSell.setCellValueFactory(data -> data.getValue().getSellHandicap().unMatchQtyProperty());
        canDealTotal.setCellValueFactory(data -> data.getValue().canDealTotalProperty());
        priceOpen.setCellValueFactory(data -> data.getValue().openPriceProperty());
        openYield.setCellValueFactory(data -> data.getValue().openYieldProperty());


        tableCentral.setItems(mlistCentral.getList());
        tableCentral.setPlaceholder(new Label());
    }

    /**
     * Clears the target list before the request, so if the query throws MException the list stays
     * empty and the error is only logged.
     */
    private void initPrefer(String type) {
        if (type.equals(STATIC_TYPE)) {
            obStatic.clear();
        } else {
            obDynamic.clear();
        }

        ObservableList<BondClassify> list = FxUtils.newList();

        HashMap<String, String> paramStatic = new HashMap<>();
        paramStatic.put("type", type);
        try {
            String json = httpClient.doGet("/bond-classify/queryList", paramStatic, true);
            // The anonymous TypeToken subclass keeps the nested generic type, letting Gson build
            // BondClassify objects rather than plain maps.
            ResponseData<BaseListResult<BondClassify>> resp = gson.fromJson(json, new TypeToken<ResponseData<BaseListResult<BondClassify>>>() {
            }.getType());
            for (BondClassify classify : resp.getRes().getList()) {
                if (type.equals(STATIC_TYPE)) {
                    obStatic.add(classify);
                } else {
                    obDynamic.add(classify);
                }
                list.add(classify);
            }
        } catch (MException e) {
            e.printStackTrace();
            logger.error(e, e);
        }
    }

}
