package cms.tmx.block.views;
import cms.tmx.core.MException;
import cms.tmx.data.utils.HandicapCountCell;
import cms.tmx.entity.BlockTradeParam;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.Instrument;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.TradeCaptureReportAdvice;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javax.inject.Inject;

public class BlockTradeBasePart extends MxPart
{
    @FXML
    private TableView<HandicapInfo> tableMarketSell;
    @FXML
    private TableView<HandicapInfo> tableMarketBuy;
    @FXML
    protected TextField             txtCode;

    @Inject
    protected IRefDataMng           refMng;

    protected MarketItem            mktItem;

    @FXML
    protected VBox                  blockTradePanel;
    @FXML
    private ComboBox<FundAccount>   cmbAccnt;
    @FXML
    protected RadioButton           buyRadio;
    @FXML
    protected RadioButton           sellRadio;
    @FXML
    protected RadioButton           rtgsRadio;
    @FXML
    protected RadioButton           notRtgsRadio;
    @FXML
    private Label                   lbSec;
    @FXML
    protected Spinner<Double>       priceSpn;
    @FXML
    protected Spinner<Integer>      quantitySpn;
    @FXML
    private Label                   lbAllQty;
    @FXML
    protected ComboBox<MxNode>      cmbTrdType;
    @FXML
    protected ComboBox<MxNode>      cmbTrdSubType;
    @FXML
    protected ComboBox<MxNode>      cmbShareHolderType;
    @FXML
    private Label                   maxCanBuy;
    @FXML
    private Label                   lbAvailable;
    @FXML
    private Label                   lbCalculationAmt;
    @FXML
    private TextField               appointNum;
    @FXML
    private TextField               partyId;
    @FXML
    private TextField               otherTrader;
    @FXML
    private CheckBox                checkBoxAgreement;
    @FXML
    private HBox                    hBoxTrdSubType;
    @FXML
    private HBox                    hBoxShareHolderType;
    @FXML
    private HBox                    hBoxRtgs;
    @FXML
    private HBox                    hBoxPartyId;
    @FXML
    private HBox                    hBoxOtherTrader;

    private String                  buySymbol           = "买入";

    private String                  sellSymbol          = "卖出";

    private String                  confirmSymbol       = "";

    private String                  instructionPanelType  = "";

    protected Instruction           instruction;

    @Inject
    private CcsAccountMap accountMap;
    private Map<String, CcsAccountDistribution> selectedSecsMap = new HashMap<>();

    /**
     * Wraps the order in a list of one entrust. The sell-side quantity limit is read from the
     * maxCanBuy label, which holds whatever the last calculation put there.
     */
    private List<CcsSingleEntrust> getEntrustList(BlockTradeParam param)
    {
        List<CcsSingleEntrust> entrusts = new ArrayList<>();
        CcsSingleEntrust en = new CcsSingleEntrust();
        en.setAcc(param.getExtAccntId());
        en.setSec(param.getExtSecAccntId());
        en.setFundAccount(param.getFundAccount());
        en.setSecAccount(param.getSecAccount());
        en.setInvestorId(param.getInvestorId());
        en.setInvestorSecId(param.getSecAccount().getInverstorSecId());
        en.setSide(isBuy() ? '1' : '2');
        en.setQuantity(param.getOrderQty());
        if (sellRadio.isSelected())
            en.setCanSell(StringUtils.parseLong(maxCanBuy.getText()));
        en.setMarket(mktItem.getRefItem().getMarket());
        en.setSecType(mktItem.getRefItem().getType());
        en.setOrderType('2');
        en.setPrice(param.getPrice());
        // This overwrites the value set by setSec a few lines above with the instrument code, so
        // only the code reaches the entrust.
        en.setSec(mktItem.getRefItem().getCode());
        en.setSecName(mktItem.getRefItem().getName());

        entrusts.add(en);
        return entrusts;

    }

    private void check() throws MException
    {
        if (!checkBoxAgreement.isSelected())
        {
            throw new MException(1, "委托前，请阅读并确认《风险揭示书及协议书》");
        }
        if (!mktItem.isValidRef())
        {
            throw new MException(1, "无效合约代码");
        }
        // selectedSecsMap is keyed by market, so a security is rejected unless a securities
        // account for its market was stored earlier.
        if(selectedSecsMap.get(mktItem.getRefItem().getMarket())==null) {
            throw new MException(1, "无对应市场证券账号");
        }

        if (StringUtils.parseDouble(priceSpn.getEditor().getText()) <= 0)
        {
            throw new MException(1, "无效价格");
        }
        // A negative max-quantity label fails, and so does a quantity that is not above zero; text
        // that does not parse is handled by whatever StringUtils.parseDouble returns for it.
        if (StringUtils.parseDouble(maxCanBuy.getText()) < 0
                || StringUtils.parseDouble(quantitySpn.getEditor().getText()) <= 0)
        {
            throw new MException(1, "无效数量");
        }
        if (StringUtils.isEmpty(appointNum.getText()))
        {
            throw new MException(1, "约定号不可为空");
        }
        // The party-id and counter-trader fields are required only while their rows are attached
        // to the panel, and getBlockTradeParam sends them under the same condition, so the two
        // methods must stay in step.
        if (blockTradePanel.getChildren().contains(hBoxPartyId))
        {
           if (StringUtils.isEmpty(partyId.getText()))
           {
               throw new MException(1, "交易单元不可为空");
           }
        }
        if (blockTradePanel.getChildren().contains(hBoxOtherTrader))
        {
           if (StringUtils.isEmpty(otherTrader.getText()))
           {
               throw new MException(1, "对手方交易员不可为空");
           }
        }
        // This runs after the earlier null check on the market entry, so get() here cannot return
        // null; it only tests the account id inside the entry.
        if(selectedSecsMap.get(mktItem.getRefItem().getMarket()).getSecAcc().getExtSecAccntId()==null) {
            throw new MException(1, "无对应市场的证券账号");
        }
        
    }
    /**
     * Builds the order parameters from the current form. cmbAccnt and cmbTrdType must hold values
     * and the market entry must exist, which check() only partly ensures; a null account throws a
     * NullPointerException here.
     */
    private BlockTradeParam getBlockTradeParam()
    {
        FundAccount accnt = cmbAccnt.getValue();
        BlockTradeParam param = new BlockTradeParam();
        param.setFundAccount(accnt);
        param.setMarketGrp(accnt.getMarketGrp());
        param.setExtAccntId(accnt.getExtAccntId());
        param.setSecAccount(selectedSecsMap.get(mktItem.getRefItem().getMarket()).getSecAcc());
        param.setExtSecAccntId(selectedSecsMap.get(mktItem.getRefItem().getMarket()).getSecAcc().getExtSecAccntId());
        // getRaw() must be an integer string, otherwise Integer.valueOf throws a
        // NumberFormatException. The same holds for the sub-type and holder-type values below.
        param.setApplType(Integer.valueOf(cmbTrdType.getValue().getRaw()));
        Instrument ins = new Instrument();
        ins.setSecId(mktItem.getRefItem().getCode());
        ins.getMarket().setRaw(mktItem.getRefItem().getMarket());
        ins.setSecType(mktItem.getRefItem().getType());
        ins.setSymbol(mktItem.getRefItem().getName());
        ins.setApplId(getAppId());
        
        param.setInstrument(ins);
        param.setInvestorId(accnt.getInvestId());
        param.setSide(getSide());
        param.setTradeReportType(1);
        param.setPrice(StringUtils.parseDouble(priceSpn.getEditor().getText()));
        param.setInstructionPanelType(instructionPanelType);
        if (blockTradePanel.getChildren().contains(hBoxTrdSubType))
        {
            param.setTrdSubType(Integer.valueOf(cmbTrdSubType.getValue().getRaw()));
        }
        if (blockTradePanel.getChildren().contains(hBoxShareHolderType))
        {
            param.setShareHolderType(Integer.valueOf(cmbShareHolderType.getValue().getRaw()));
        }
        param.setOrderQty(StringUtils.parseLong(quantitySpn.getEditor().getText()));
        // The cash amount is taken from the displayed calculation label, so it is only as current
        // as that label's last update.
        param.setCashOrderQty(StringUtils.parseLong(lbCalculationAmt.getText()));
        param.setConfirmId(appointNum.getText());
        if (blockTradePanel.getChildren().contains(hBoxPartyId))
        {
            param.setPartyId(partyId.getText());
        }
        if (blockTradePanel.getChildren().contains(hBoxOtherTrader))
        {
            param.setOtherTrader(otherTrader.getText());
        }
        if (blockTradePanel.getChildren().contains(hBoxRtgs))
        {
            param.setRtgs(rtgsRadio.isSelected());
        }
        param.setAgreeProtocol(checkBoxAgreement.isSelected());
        // Resource and reference ids are set only when the form was filled from an instruction. In
        // a fresh entry they are left unset.
        if (instruction != null)
        {
            param.setResourceId(instruction.getResource().getId());
            param.setReferenceId(instruction.getId());
        }
        
        return param;
    }

    protected void fillInstruction(boolean isApprove) throws MException
    {
        TradeCaptureReportAdvice advice = instruction.getTrdCtrRptAdvice();
        // Only the first account entry of the advice is used. An empty list throws from get(0)
        // before the null check can run.
        final AccntSecInfo accSecInfo = advice.getAccSecInfoList().get(0);
        if (accSecInfo == null)
            throw new MException(1, "账号信息为空");
        //contract
        RefItem refItem = refMng.getItem(advice.getSecType(), advice.getMarket(), advice.getSecId());
        mktItem.setRefItem(refItem);
        doChange(refItem, advice.getSecId());
        txtCode.setText(instruction.getTrdCtrRptAdvice().getSecId());
      //account
        for (CcsFundAccount fundAccnt : accountMap.getAccountMap().keySet())
        {
            if (fundAccnt.getExtAccntId().equals(accSecInfo.getAccntId()))
            {
                cmbAccnt.setValue(fundAccnt);
                List<SecAccount> secAccount = accountMap.getSecAccntsByFundAccnt(cmbAccnt.getValue());
                for(SecAccount sec:secAccount) {
                    if (sec.getExchange().getRaw().equals(advice.getMarket()) && (sec.getExtSecAccntId().equals(accSecInfo.getSecAccntId())))
                    {
                        CcsAccountDistribution dis = new CcsAccountDistribution();
                        dis.setSecAcc(sec);
                        selectedSecsMap.put(advice.getMarket(), dis);
                    }
                }
            }
        }

        // 49 and 50 are the side codes this class itself uses, 49 for buy in getSide(); any other
        // value is treated as sell.
        if (49 == advice.getSide())
        {
            buyRadio.setSelected(true);
        }
        else {
            sellRadio.setSelected(true);
        }
        if(1== advice.getRtgsFlag())
            rtgsRadio.setSelected(true);
        else notRtgsRadio.setSelected(true);
        
        reloadCmbTrdType();
        componentDisabled();
        priceSpn.setDisable(isApprove);
        quantitySpn.setDisable(isApprove);

        // These selects call getValue() on the combo, so a sub-type or holder flag above zero
        // needs a value already in place after reloadCmbTrdType, or the call throws a
        // NullPointerException.
        if (advice.getTradeReportSubType()>0)
    	   cmbTrdSubType.getSelectionModel().select(cmbTrdSubType.getValue().getNode(String.valueOf(advice.getTradeReportSubType())));
        if (advice.getHolderFlag()>0)
    	   cmbShareHolderType.getSelectionModel().select(cmbShareHolderType.getValue().getNode(String.valueOf(advice.getHolderFlag())));
        
        
        updateAvailable();

        // The price is written with three decimals, matching the three decimals PriceCellThree
        // uses in the order book, and the quantity is filled from the advice's remaining available
        // quantity.
        priceSpn.getEditor().setText(StringUtils.toThousands(String.valueOf(advice.getPrice()), 3));
        quantitySpn.getEditor().setText(StringUtils.toThousands(String.valueOf(advice.getOrderAvailableQuantity())));
        appointNum.setText(advice.getConfirmId());
        partyId.setText(advice.getPartyId());
        otherTrader.setText(advice.getOtherTrader());
        reloadComponent();
        // The agreement box is ticked for the user, so the agreement check in check() always
        // passes once an instruction has been filled.
        checkBoxAgreement.setSelected(true);
    }

    protected void buildCmbTrdType()
    {
        MxNode node = MxNodeFactory.createNew("block_ord_type");
        cmbTrdType.setItems(node.getNodes());
    }

    /**
     * An approval reset clears and disables the whole form; otherwise only the quantity is cleared
     * so the rest can be reused.
     */
    protected void clearFill(boolean isApprove)
    {
        if (isApprove)
        {
            cmbAccnt.setValue(null);
            lbAvailable.setText("");

            txtCode.clear();
            doChange(null, "");
            buyRadio.setSelected(true);
            rtgsRadio.setSelected(true);
            priceSpn.getEditor().clear();
            maxCanBuy.setText("");
            quantitySpn.getEditor().clear();
            appointNum.clear();
            partyId.clear();
            otherTrader.clear();
            lbCalculationAmt.setText("");
            checkBoxAgreement.setSelected(false);
            componentDisabled();
        }
        else
        {
            quantitySpn.getEditor().clear();

        }
    }

    protected void componentDisabled()
    {
        lbSec.setDisable(true);
        cmbAccnt.setDisable(true);
        txtCode.setDisable(true);
        buyRadio.setDisable(true);
        sellRadio.setDisable(true);
        rtgsRadio.setDisable(true);
        notRtgsRadio.setDisable(true);
        cmbTrdType.setDisable(true);
        cmbTrdSubType.setDisable(true);
        cmbShareHolderType.setDisable(true);
        priceSpn.setDisable(true);
        quantitySpn.setDisable(true);
        appointNum.setDisable(true);
        partyId.setDisable(true);
        otherTrader.setDisable(true);
        checkBoxAgreement.setDisable(true);
        lbAllQty.setDisable(true);
    }

    /**
     * Trade types "1" and "2" map to application id "053", and "3" and "4" map to "054"; an empty
     * or unknown type yields null.
     */
    private String getAppId()
    {
        if (cmbTrdType.getValue() == null)
            return null;
        switch (cmbTrdType.getValue().getRaw())
        {
            case "1":
                return "053";
            case "2":
                return "053";
            case "3":
                return "054";
            case "4":
                return "054";
            default:
                return null;
        }
    }

    private int getSide()
    {
        if (isBuy())
        {
            return 49;
        }
        return 50;
    }

    private void updateAvailable()
    {
        if (cmbAccnt.getValue() == null)
            return;
        FundAccount fundAccnt = cmbAccnt.getValue();
        // For codes in isSpecialCode ranges under trade type "3" or "4", the available amount
        // shown is the withdraw quota instead of the plain available balance.
        if (isSpecialCode() && (("3").equals(cmbTrdType.getValue().getRaw()) || ("4").equals(cmbTrdType.getValue().getRaw())))
        {
            lbAvailable.setText(StringUtils.toThousands(String.valueOf(fundAccnt.getWithdrawQuota()), 2));
        }
        else
            lbAvailable.setText(StringUtils.toThousands(String.valueOf(fundAccnt.getAvailable()), 2));

        calculateMaxQty();
    }

    /**
     * The bounds are exclusive, so 123000 and 123499 themselves are not matched. Text that does
     * not parse falls to whatever parseInt returns for it.
     */
    private boolean isSpecialCode()
    {
        int code = StringUtils.parseInt(txtCode.getText());
        if ((code > 123000 && code < 123499) || (code > 135000 && code < 135999) || (code > 125000 && code < 125999))
        {
            return true;
        }
        return false;
    }

    /**
     * When the parent class finds no layout, the FXML is looked up under the superclass's simple
     * name, next to the runtime class, so subclasses share BlockTradeBasePart.fxml.
     */
    @Override
    protected URL getFXMLLocation()
    {
        URL url = super.getFXMLLocation();
        if (url == null)
        {
            url = this.getClass()
                    .getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
        }
        return url;
    }
    /**
     * get value of buy symbol
     */
    public String getBuySymbol()
    {
        return buySymbol;
    }
    
    /**
     * set value of buy symbol
     */
    public void setBuySymbol(String buySymbol)
    {
        this.buySymbol = buySymbol;
    }

    /**
     * get value of sell symbol
     */
    public String getSellSymbol()
    {
        return sellSymbol;
    }

    /**
     * set value of sell symbol
     */
    public void setSellSymbol(String sellSymbol)
    {
        this.sellSymbol = sellSymbol;
    }
    /**
     * get value of confirm symbol
     */
    public String getConfirmSymbol()
    {
        return confirmSymbol;
    }
    
    
    /**
     * set value of confirm symbol
     */
    public void setConfirmSymbol(String confirmSymbol)
    {
        this.confirmSymbol = confirmSymbol;
    }

    public String getInstructionPanelType() {
		return instructionPanelType;
	}

	public void setInstructionPanelType(String instructionPanelType) {
		this.instructionPanelType = instructionPanelType;
	}

	/**
	 * A price cell that hides empty rows, cleared rows and non-positive prices, and otherwise
	 * shows three decimals coloured against the close price.
	 */
	public class PriceCellThree<E extends HandicapInfo> extends TableCell<HandicapInfo, String>
    {
        private MarketItem info;

        public PriceCellThree(MarketItem info)
        {
            CssUtils.priceTag(this);
            this.info = info;
        }

        @Override
        public void updateItem(String item, boolean empty)
        {
            if (empty || item.isEmpty())
            {
                setText(null);
                return;
            }
            HandicapInfo handiInfo = (HandicapInfo) getTableRow().getItem();
            if (handiInfo == null || handiInfo.isClear() || info.isClear())
            {
                setText(null);
                return;
            }
            // A non-numeric, non-empty item throws a NumberFormatException here.
            double price = Double.parseDouble(item);
            CssUtils.checkPrice(this, info.getClosePrice(), price);
            if (price > 0)
            {
                String txt = String.format("%.3f", price);
                setText(txt);
            }
            else
            {
                setText(null);
            }
        }

    }

    @SuppressWarnings({ "rawtypes", "unused" })
    private void onPriceFocusChanged(ObservableValue ob, Boolean oldV, Boolean newV)
    {
        if (newV)
            return;
        checkPrice();
    }

    /**
     * On losing focus, the quantity is capped at the advice's available quantity, but only when
     * the form was filled from an instruction.
     */
    private void onQuantityFocusChanged(ObservableValue ob, Boolean oldV, Boolean newV)
    {
        if (newV)
            return;
        if (instruction != null)
        {
            TradeCaptureReportAdvice advice = instruction.getTrdCtrRptAdvice();
            if (StringUtils.parseDouble(quantitySpn.getEditor().getText()) > advice.getOrderAvailableQuantity())
            {
                quantitySpn.getEditor().setText(String.valueOf(advice.getOrderAvailableQuantity()));
            }
        }
    }

    private void onAccntChanged(ObservableValue ob, FundAccount oldV, FundAccount newV)
    {
        onAccntChange(oldV, newV);
    }

    private void onTrdTypeChanged(ObservableValue ob, MxNode oldV, MxNode newV)
    {
        onTrdTypeChange(newV);
    }

    private void onSubTypeChanged(ObservableValue ob, MxNode oldV, MxNode newV)
    {
        onSubTypeChange(newV);
    }

    private void onPriceChanged(ObservableValue ob, String oldV, String newV)
    {
        onPirceChange(newV);
    }

    private void onChooseSecClicked(MouseEvent event)
    {
        chooseSec();
    }

    private void onShowAgreementClicked(MouseEvent event)
    {
        showAgreement();
    }

    private void onSetQtyClicked(MouseEvent event)
    {
        setQty();
    }

    @SuppressWarnings({ "unchecked", "unused" })
    private void onSecurityTextChanged(ObservableValue ob, String oldV, String newV)
    {
        // The code change is deferred to the FX thread's next pulse so the text update finishes
        // before the order-book tables refresh.
        Platform.runLater(() -> {
            onSecurityChange(txtCode, newV);
            tableMarketBuy.refresh();
            tableMarketSell.refresh();
        });
    }

    private void onLoseFocus(ObservableValue ob, Boolean old, Boolean newV)
    {
        loseFocus(newV);
    }

    @SuppressWarnings("unused")
    private void onBSChanged(ObservableValue ob, Boolean old, Boolean now)
    {
        onBSChange(now);

    }

    @SuppressWarnings("rawtypes")
    private ObservableValue buyColumnValue(TableColumn.CellDataFeatures p)
    {
        return new ReadOnlyStringWrapper(
                "买" + StringUtils.numToChinese(tableMarketBuy.getItems().indexOf(p.getValue()) + 1));
    }

    @SuppressWarnings("rawtypes")
    private TableCell buyPriceCell(TableColumn cell)
    {
        return new PriceCellThree<>(mktItem);
    }

    @SuppressWarnings("rawtypes")
    private static ObservableValue buyPriceValue(TableColumn.CellDataFeatures cell)
    {
        return ((HandicapInfo) cell.getValue()).priceStrProperty();
    }

    @SuppressWarnings("rawtypes")
    private TableCell buyCountCell(TableColumn cell)
    {
        return new HandicapCountCell(mktItem);
    }

    @SuppressWarnings("rawtypes")
    private static ObservableValue buyCountValue(TableColumn.CellDataFeatures cell)
    {
        return ((HandicapInfo) cell.getValue()).countProperty();
    }

    @SuppressWarnings({ "rawtypes", "unused" })
    private void onBuyItemSelected(ObservableValue ob, HandicapInfo old, HandicapInfo now)
    {
        onItemSelected(now);
    }

    @SuppressWarnings("rawtypes")
    private ObservableValue sellColumnValue(TableColumn.CellDataFeatures p)
    {
        // Sell levels are numbered from the bottom: with 5 rows, index 0 shows 卖5 and index 4
        // shows 卖1. Buy levels count up from the top.
        return new ReadOnlyStringWrapper(
                "卖" + StringUtils.numToChinese(tableMarketSell.getItems().size() - tableMarketSell.getItems().indexOf(p.getValue())));
    }

    @SuppressWarnings("rawtypes")
    private TableCell sellPriceCell(TableColumn cell)
    {
        return new PriceCellThree<>(mktItem);
    }

    @SuppressWarnings("rawtypes")
    private static ObservableValue sellPriceValue(TableColumn.CellDataFeatures cell)
    {
        return ((HandicapInfo) cell.getValue()).priceStrProperty();
    }

    @SuppressWarnings("rawtypes")
    private TableCell sellCountCell(TableColumn cell)
    {
        return new HandicapCountCell(mktItem);
    }

    @SuppressWarnings("rawtypes")
    private static ObservableValue sellCountValue(TableColumn.CellDataFeatures cell)
    {
        return ((HandicapInfo) cell.getValue()).countProperty();
    }

    @SuppressWarnings({ "rawtypes", "unused" })
    private void onSellItemSelected(ObservableValue ob, HandicapInfo old, HandicapInfo now)
    {
        onItemSelected(now);
    }

    @SuppressWarnings("unused")
    private void onUpLimitClicked(MouseEvent event)
    {
        setPrice(mktItem.getUpLimitPrice());
    }

    @SuppressWarnings("unused")
    private void onDownLimitClicked(MouseEvent event)
    {
        setPrice(mktItem.getDownLimitPrice());
    }

    @SuppressWarnings("unused")
    private void onCloseClicked(MouseEvent event)
    {
        setPrice(mktItem.getClosePrice());
    }

}
