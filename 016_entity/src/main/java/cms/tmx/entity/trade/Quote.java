/*
 * Holds one quote as observable JavaFX properties that UI code can bind to. The properties are
 * filled either from a PQuote.Quote wire message or by taking over another Quote's values. After
 * dependency injection, init() gives each instance its own clones of five shared code-table nodes;
 * update() then writes raw codes into them and reads text back through getValue. The message path
 * builds child entities through the injected factories and sorts delivery options and legs into
 * buy and sell slots by direction number. It also pulls two yield figures out of each matched
 * leg's stipulations, while the two lists are plain fields swapped by reference.
 */
package cms.tmx.entity.trade;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PQuote;
import cms.tmx.entity.factory.CfetsLegFactory;
import cms.tmx.entity.factory.CfetsRoutingGrpFactory;
import cms.tmx.entity.factory.DeliveryTypeOptionFactory;
import cms.tmx.entity.factory.InstrumentFactory;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 报价
 */
@Creatable
public class Quote extends MxSelObj {

	private StringProperty quoteId = new SimpleStringProperty("");
	private ObjectProperty<Instrument> instrument = new SimpleObjectProperty<>();
	private ObjectProperty<CfetsRoutingGrp> cfetsRoutingGrp = new SimpleObjectProperty<>();
	/**
	 * Coded fields are MxNode objects: the message update writes the raw code with setRaw, and
	 * getValue gives the text the error-text logic reads back.
	 */
	private ObjectProperty<MxNode> anonymousIndicator = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> quoteType = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> contingencyIndicatior = new SimpleObjectProperty<>();
	private StringProperty quoteTime = new SimpleStringProperty("");
	
	/**
	 * Stored in units of ten thousand when filled from a message, and the integer division
	 * truncates: 25,000 becomes 2 and anything under 10,000 becomes 0.
	 */
	private IntegerProperty maxFloor = new SimpleIntegerProperty(0);
	private IntegerProperty minTickSize = new SimpleIntegerProperty(0);
	private StringProperty validUntilTime = new SimpleStringProperty("");
	
	private ObjectProperty<MxNode> quoteStatus = new SimpleObjectProperty<>();

	/**
	 * Only the message path fills this list, after clearing it. The Quote-to-Quote path replaces
	 * the reference, so two quotes can then share one list, and a later message update on either
	 * clears it for both.
	 */
	private ObservableList<DeliveryTypeOption> deliveryTypeOptionList = FxUtils.newList(); 
	/**
	 * Set only by reference through setCfetsLegList or the Quote-to-Quote update.
	 */
	private ObservableList<CfetsLeg> cfetsLegList = FxUtils.newList();

	/**
	 * Set from the last message leg whose side number matches buy or sell; a message with no such
	 * leg leaves the previous leg in place.
	 */
	private ObjectProperty<CfetsLeg> buyLeg = new SimpleObjectProperty<>();
	private ObjectProperty<CfetsLeg> sellLeg = new SimpleObjectProperty<>();

	private StringProperty transactTime = new SimpleStringProperty("");
	private StringProperty clOrdId = new SimpleStringProperty("");
	private StringProperty cfetsUserID = new SimpleStringProperty("");

	private ObjectProperty<MxNode> errorCode = new SimpleObjectProperty<>();
	private StringProperty errorText = new SimpleStringProperty("");

	/**
	 * Unlike the other string properties, these start as null rather than empty, and neither
	 * update path touches them or restTime, so they hold only what callers set.
	 */
	private StringProperty accntID = new SimpleStringProperty();
	private StringProperty secAccntID = new SimpleStringProperty();

	/**
	 * Each takes the stipulation value of the matching leg whose type text matches; with no match
	 * it keeps its previous value, initially 0.
	 */
	private DoubleProperty buyYtmLst = new SimpleDoubleProperty(0);// 买到期收益率
	private DoubleProperty buySkLst = new SimpleDoubleProperty(0);// 买行权收益率

	private DoubleProperty sellYtmLst = new SimpleDoubleProperty(0);// 卖到期收益率
	private DoubleProperty sellSkLst = new SimpleDoubleProperty(0);// 卖行权收益率

	private StringProperty restTime = new SimpleStringProperty("");

	private ObjectProperty<DeliveryTypeOption> buyDto = new SimpleObjectProperty<>();// 买可选代码
	private ObjectProperty<DeliveryTypeOption> sellDto = new SimpleObjectProperty<>();// 卖可选代码

	private StringProperty partySubID = new SimpleStringProperty("");
	
	private StringProperty fundAccountNameStr = new SimpleStringProperty("");//资金账户名称
	private StringProperty secAccountNameStr = new SimpleStringProperty("");//证券账户名称
	
	/**
	 * The factories supply the child entities created in the message update. They arrive by
	 * injection, so on a Quote built with plain new, that update would throw NullPointerException
	 * at insf.create(), since instrument starts null.
	 */
	@Inject
	private MObjFactory of;
	@Inject
	private InstrumentFactory insf;
	@Inject
	private CfetsRoutingGrpFactory crgf;
	@Inject
	private DeliveryTypeOptionFactory dtof;
	@Inject
	private CfetsLegFactory clf;

	/**
	 * Direction and leg-side enum numbers are turned into decimal strings and compared with these.
	 * A number matching neither, e.g. 51, still goes into deliveryTypeOptionList but fills no buy
	 * or sell slot.
	 */
	private String buy =  "49";
	private String sell = "50";
	
	/**
	 * Template nodes are shared by all instances, created lazily on the first init() and never
	 * replaced afterwards.
	 */
	private static MxNode anonymousIndicatorNode = null;
	private static MxNode quoteTypeNode = null;
	private static MxNode contingencyIndicatiorNode = null;
	private static MxNode quoteStatusNode = null;
	private static MxNode errorCodeNode = null;

	@PostConstruct
	public void init() {
		if (anonymousIndicatorNode ==null){
			anonymousIndicatorNode = MxNodeFactory.create("anonymous_indicator", "");
		}
		// The instance holds a clone rather than the shared template, so later setRaw calls act on
		// the clone, not on the template object.
		setAnonymousIndicator(anonymousIndicatorNode.clone());
		
		
		if (quoteTypeNode ==null){
			quoteTypeNode = MxNodeFactory.create("quote_type", "");
		}
		setQuoteType(quoteTypeNode.clone()); 
		
		if (contingencyIndicatiorNode ==null){
			contingencyIndicatiorNode = MxNodeFactory.create("contingency_indicatior", "");
		}
		setContingencyIndicatior(contingencyIndicatiorNode.clone());
		
		
		if (quoteStatusNode ==null){
			quoteStatusNode = MxNodeFactory.create("quote_status", "");
		}
		setQuoteStatus(quoteStatusNode.clone());
		
		if (errorCodeNode ==null){
			errorCodeNode = MxNodeFactory.create("cfets_error_code", "");
		}
		setErrorCode(errorCodeNode.clone());

	}

	/**
	 * Dispatches on the runtime type to one of the two private overloads; any other object,
	 * including null, is ignored without error.
	 */
	public void update(Object obj) {
		if (obj instanceof PQuote.Quote) {
			PQuote.Quote en = PQuote.Quote.class.cast(obj);
			update(en);
		} else if (obj instanceof Quote) {
			Quote en = Quote.class.cast(obj);
			update(en);
		}
	}

	/**
	 * Fills this quote from a wire message. Instrument and routing group are created only when
	 * absent and otherwise updated in place. Delivery options from the message replace the
	 * previous contents of deliveryTypeOptionList. Legs go only
	 * into buyLeg and sellLeg; cfetsLegList is not filled here.
	 */
	private void update(PQuote.Quote en) {
		
		PComponent.Instrument inst = en.getInstrument();
		if (getInstrument() == null) {
			setInstrument(insf.create());
		}
		// Updating the existing instrument in place keeps the same object in the property after
		// the first message, so listeners on instrumentProperty see no replacement.
		getInstrument().update(inst);
		
		setQuoteId(en.getQuoteId());
		
		PComponent.CfetsRoutingGrp cfetsRoutingGrp = en.getRoutingGrp();
		if (getCfetsRoutingGrp() == null) {
			setCfetsRoutingGrp(crgf.create());
		}
		getCfetsRoutingGrp().update(cfetsRoutingGrp);
		
		
		getAnonymousIndicator().setRaw(en.getAnonymousIndicator());
		// Enum-valued fields are stored by their number as a decimal string, e.g. an enum number 2
		// gives raw code "2".
		getQuoteType().setRaw(Integer.toString(en.getQuoteType().getNumber()));
		getContingencyIndicatior().setRaw(en.getContingencyIndicatior());
		setQuoteTime(en.getQuoteTime());
		//换算为以万为单位
		setMaxFloor(en.getMaxFloor()/10000);
		// Same truncating division as maxFloor: a tick size of 5,000 becomes 0.
		setMinTickSize(en.getMinTickSize()/10000);
		setValidUntilTime(en.getValidUntilTime());
		getQuoteStatus().setRaw(Integer.toString(en.getQuoteStatus().getNumber()));;
		// Party sub ID and cfetsUserID both take en.getCfetsUserId().
		setPartySubID(en.getCfetsUserId());
		setTransactTime(en.getTransactTime());
		setClOrdId(en.getClOrdId());
		setCfetsUserID(en.getCfetsUserId());
		getErrorCode().setRaw(en.getErrorCode());
		// Falls back to the raw code when the node yields no text for it. A code with known text
		// gives that text; an unknown code leaves errorText equal to the code itself.
		if ("".equals(getErrorCode().getValue()) || getErrorCode().getValue() == null){
			setErrorText(en.getErrorCode());
		}
		else{
			setErrorText(getErrorCode().getValue());
		}

		// Cleared before refilling, so a message with no options leaves the list empty. buyDto and
		// sellDto are not cleared and keep their earlier values in that case.
		deliveryTypeOptionList.clear();
		for (PComponent.DeliveryTypeOption deliveryTypeOption : en.getDeliveryTypeOptionList()) {
			DeliveryTypeOption dto = dtof.create();
			dto.update(deliveryTypeOption);
			
			// If several options share a direction, the last one wins the slot, while all of them
			// still go into the list.
			if (buy.equals(Integer.toString(deliveryTypeOption.getDeliveryOptionDirection().getNumber()))){
				buyDto.set(dto);
			}
			else if (sell.equals(Integer.toString(deliveryTypeOption.getDeliveryOptionDirection().getNumber())))
			{
				sellDto.set(dto);
			}
			deliveryTypeOptionList.add(dto);
		}

		// Each leg is built and filled before its side is checked; a leg with neither side number
		// is created and then stored nowhere.
		for (PComponent.CfetsLeg cfetsLeg : en.getLegList()) {
			CfetsLeg cl = clf.create();
			cl.update(cfetsLeg);
			if(buy.equals(Integer.toString(cfetsLeg.getLegSide().getNumber()))){
				buyLeg.set(cl);
				// Stipulations are matched on their type node's text (yield to maturity or
				// exercise yield, per the field comments). Each match overwrites the yield, so
				// with duplicates the last one counts.
				for (LegStipulation legStipulation : cl.getLegStipulationList()) {
				         if("到期收益率".equals(legStipulation.getLegStipulationType().getValue())){
				        	 buyYtmLst.setValue(legStipulation.getLegStipulationValue());
				         }else if("行权收益率".equals(legStipulation.getLegStipulationType().getValue())){
				        	 buySkLst.setValue(legStipulation.getLegStipulationValue());
				         }
				}
			}else if (sell.equals(Integer.toString(cfetsLeg.getLegSide().getNumber())))
			{
				// Mirrors the buy branch, writing the sell-side leg and yields.
				sellLeg.set(cl);
				for (LegStipulation legStipulation : cl.getLegStipulationList()) {
				         if("到期收益率".equals(legStipulation.getLegStipulationType().getValue())){
				        	 sellYtmLst.setValue(legStipulation.getLegStipulationValue());
				         }else if("行权收益率".equals(legStipulation.getLegStipulationType().getValue())){
				        	 sellSkLst.setValue(legStipulation.getLegStipulationValue());
				         }
				}
			}
		}
	}

	/**
	 * Takes over another quote's values by reference: the instrument, routing group, MxNode and
	 * leg objects, and both lists become shared with en, so a change inside one is seen through
	 * both. Error code and text, account IDs, rest time and the two account names are left
	 * untouched.
	 */
	private void update(Quote en) {
		setInstrument(en.getInstrument());
		setQuoteId(en.getQuoteId());
		setCfetsRoutingGrp(en.getCfetsRoutingGrp());
		setAnonymousIndicator(en.getAnonymousIndicator());
		setQuoteType(en.getQuoteType());
		setContingencyIndicatior(en.getContingencyIndicatior());
		setQuoteTime(en.getQuoteTime());
		// Copied as stored, already in units of ten thousand, so no second division happens.
		setMaxFloor(en.getMaxFloor());
		setMinTickSize(en.getMinTickSize());
		setValidUntilTime(en.getValidUntilTime());
		setQuoteStatus(en.getQuoteStatus());
		
		setPartySubID(en.getPartySubID());
		// Assigns en's list object itself, not its elements.
		setDeliveryTypeOptionList(en.getDeliveryTypeOptionList());
		setCfetsLegList(en.getCfetsLegList());
		setTransactTime(en.getTransactTime());
		setClOrdId(en.getClOrdId());
		setCfetsUserID(en.getCfetsUserID());

		setBuyLeg(en.getBuyLeg());
		
		setBuySkLst(en.getBuySkLst());
		setBuyYtmLst(en.getBuyYtmLst());
		setBuyDto(en.getBuyDto());
		
		setSellLeg(en.getSellLeg());
		setSellSkLst(en.getSellSkLst());
		setSellYtmLst(en.getSellYtmLst());
		setSellDto(en.getSellDto());
	}

	public final StringProperty quoteIdProperty() {
		return this.quoteId;
	}

	public final String getQuoteId() {
		return this.quoteIdProperty().get();
	}

	public final void setQuoteId(final String quoteId) {
		this.quoteIdProperty().set(quoteId);
	}

	public final ObjectProperty<Instrument> instrumentProperty() {
		return this.instrument;
	}

	public final Instrument getInstrument() {
		return this.instrumentProperty().get();
	}

	public final void setInstrument(final Instrument instrument) {
		this.instrumentProperty().set(instrument);
	}

	public final ObjectProperty<CfetsRoutingGrp> cfetsRoutingGrpProperty() {
		return this.cfetsRoutingGrp;
	}

	public final CfetsRoutingGrp getCfetsRoutingGrp() {
		return this.cfetsRoutingGrpProperty().get();
	}

	public final void setCfetsRoutingGrp(final CfetsRoutingGrp cfetsRoutingGrp) {
		this.cfetsRoutingGrpProperty().set(cfetsRoutingGrp);
	}

	public final ObjectProperty<MxNode> anonymousIndicatorProperty() {
		return this.anonymousIndicator;
	}

	public final MxNode getAnonymousIndicator() {
		return this.anonymousIndicatorProperty().get();
	}

	public final void setAnonymousIndicator(final MxNode anonymousIndicator) {
		this.anonymousIndicatorProperty().set(anonymousIndicator);
	}

	public final ObjectProperty<MxNode> quoteTypeProperty() {
		return quoteType;
	}

	public final MxNode getQuoteType() {
		return quoteTypeProperty().get();
	}

	public final void setQuoteType(final MxNode quoteType) {
		this.quoteTypeProperty().set(quoteType);
	}

	public final ObjectProperty<MxNode> contingencyIndicatiorProperty() {
		return this.contingencyIndicatior;
	}

	public final MxNode getContingencyIndicatior() {
		return this.contingencyIndicatiorProperty().get();
	}

	public final void setContingencyIndicatior(final MxNode contingencyIndicatior) {
		this.contingencyIndicatiorProperty().set(contingencyIndicatior);
	}

	public final StringProperty quoteTimeProperty() {
		return this.quoteTime;
	}

	public final String getQuoteTime() {
		return this.quoteTimeProperty().get();
	}

	public final void setQuoteTime(final String quoteTime) {
		this.quoteTimeProperty().set(quoteTime);
	}

	public final IntegerProperty maxFloorProperty() {
		return this.maxFloor;
	}

	public final int getMaxFloor() {
		return this.maxFloorProperty().get();
	}

	public final void setMaxFloor(final int maxFloor) {
		this.maxFloorProperty().set(maxFloor);
	}

	public final IntegerProperty minTickSizeProperty() {
		return this.minTickSize;
	}

	public final int getMinTickSize() {
		return this.minTickSizeProperty().get();
	}

	public final void setMinTickSize(final int minTickSize) {
		this.minTickSizeProperty().set(minTickSize);
	}

	public final StringProperty validUntilTimeProperty() {
		return this.validUntilTime;
	}

	public final String getValidUntilTime() {
		return this.validUntilTimeProperty().get();
	}

	public final void setValidUntilTime(final String validUntilTime) {
		this.validUntilTimeProperty().set(validUntilTime);
	}

	public final ObjectProperty<MxNode> quoteStatusProperty() {
		return quoteStatus;
	}

	public final MxNode getQuoteStatus() {
		return quoteStatusProperty().get();
	}

	public final void setQuoteStatus(final MxNode quoteStatus) {
		this.quoteStatusProperty().set(quoteStatus);
	}

	public ObservableList<DeliveryTypeOption> getDeliveryTypeOptionList() {
		return deliveryTypeOptionList;
	}

	/**
	 * Swaps the list object itself; listeners attached to the previous list stay on the old one
	 * and miss later changes.
	 */
	public void setDeliveryTypeOptionList(ObservableList<DeliveryTypeOption> deliveryTypeOptionList) {
		this.deliveryTypeOptionList = deliveryTypeOptionList;
	}

	public ObservableList<CfetsLeg> getCfetsLegList() {
		return cfetsLegList;
	}

	/**
	 * Same reference swap as the delivery-option list.
	 */
	public void setCfetsLegList(ObservableList<CfetsLeg> cfetsLegList) {
		this.cfetsLegList = cfetsLegList;
	}

	public final ObjectProperty<CfetsLeg> buyLegProperty() {
		return this.buyLeg;
	}

	public final CfetsLeg getBuyLeg() {
		return this.buyLegProperty().get();
	}

	public final void setBuyLeg(final CfetsLeg buyLeg) {
		this.buyLegProperty().set(buyLeg);
	}

	public final ObjectProperty<CfetsLeg> sellLegProperty() {
		return this.sellLeg;
	}

	public final CfetsLeg getSellLeg() {
		return this.sellLegProperty().get();
	}

	public final void setSellLeg(final CfetsLeg sellLeg) {
		this.sellLegProperty().set(sellLeg);
	}

	public final DoubleProperty buyYtmLstProperty() {
		return this.buyYtmLst;
	}

	public final double getBuyYtmLst() {
		return this.buyYtmLstProperty().get();
	}

	public final void setBuyYtmLst(final double buyYtmLst) {
		this.buyYtmLstProperty().set(buyYtmLst);
	}

	public final DoubleProperty buySkLstProperty() {
		return this.buySkLst;
	}

	public final double getBuySkLst() {
		return this.buySkLstProperty().get();
	}

	public final void setBuySkLst(final double buySkLst) {
		this.buySkLstProperty().set(buySkLst);
	}

	public final DoubleProperty sellYtmLstProperty() {
		return this.sellYtmLst;
	}

	public final double getSellYtmLst() {
		return this.sellYtmLstProperty().get();
	}

	public final void setSellYtmLst(final double sellYtmLst) {
		this.sellYtmLstProperty().set(sellYtmLst);
	}

	public final DoubleProperty sellSkLstProperty() {
		return this.sellSkLst;
	}

	public final double getSellSkLst() {
		return this.sellSkLstProperty().get();
	}

	public final void setSellSkLst(final double sellSkLst) {
		this.sellSkLstProperty().set(sellSkLst);
	}

	public final ObjectProperty<DeliveryTypeOption> buyDtoProperty() {
		return this.buyDto;
	}

	public final DeliveryTypeOption getBuyDto() {
		return this.buyDtoProperty().get();
	}

	public final void setBuyDto(final DeliveryTypeOption buyDto) {
		this.buyDtoProperty().set(buyDto);
	}

	public final ObjectProperty<DeliveryTypeOption> sellDtoProperty() {
		return this.sellDto;
	}

	public final DeliveryTypeOption getSellDto() {
		return this.sellDtoProperty().get();
	}

	public final void setSellDto(final DeliveryTypeOption sellDto) {
		this.sellDtoProperty().set(sellDto);
	}

	public final StringProperty partySubIDProperty() {
		return this.partySubID;
	}

	public final String getPartySubID() {
		return this.partySubIDProperty().get();
	}

	public final void setPartySubID(final String partySubID) {
		this.partySubIDProperty().set(partySubID);
	}

	public final StringProperty accntIDProperty() {
		return this.accntID;
	}

	public final String getAccntID() {
		return this.accntIDProperty().get();
	}

	public final void setAccntID(final String accntID) {
		this.accntIDProperty().set(accntID);
	}

	public final StringProperty secAccntIDProperty() {
		return this.secAccntID;
	}

	public final String getSecAccntID() {
		return this.secAccntIDProperty().get();
	}

	public final void setSecAccntID(final String secAccntID) {
		this.secAccntIDProperty().set(secAccntID);
	}

	public final StringProperty restTimeProperty() {
		return this.restTime;
	}

	public final String getRestTime() {
		return this.restTimeProperty().get();
	}

	public final void setRestTime(final String restTime) {
		this.restTimeProperty().set(restTime);
	}

	/**
	 * Not touched by either update path; only callers set it.
	 */
	public final StringProperty fundAccountNameStrProperty() {
		return this.fundAccountNameStr;
	}

	public final String getFundAccountNameStr() {
		return this.fundAccountNameStrProperty().get();
	}

	public final void setFundAccountNameStr(final String fundAccountNameStr) {
		this.fundAccountNameStrProperty().set(fundAccountNameStr);
	}
	
	public final StringProperty secAccountNameStrProperty() {
		return this.secAccountNameStr;
	}

	public final String getSecAccountNameStr() {
		return this.secAccountNameStrProperty().get();
	}

	public final void setSecAccountNameStr(final String secAccountNameStr) {
		this.secAccountNameStrProperty().set(secAccountNameStr);
	}
	
	public final StringProperty transactTimeProperty() {
		return this.transactTime;
	}

	public final String getTransactTime() {
		return this.transactTimeProperty().get();
	}

	public final void setTransactTime(final String transactTime) {
		this.transactTimeProperty().set(transactTime);
	}

	public final StringProperty clOrdIdProperty() {
		return this.clOrdId;
	}

	public final String getClOrdId() {
		return this.clOrdIdProperty().get();
	}

	public final void setClOrdId(final String clOrdId) {
		this.clOrdIdProperty().set(clOrdId);
	}

	public final StringProperty cfetsUserIDProperty() {
		return this.cfetsUserID;
	}

	public final String getCfetsUserID() {
		return this.cfetsUserIDProperty().get();
	}

	public final void setCfetsUserID(final String cfetsUserID) {
		this.cfetsUserIDProperty().set(cfetsUserID);
	}

	/**
	 * setErrorCode replaces the instance's clone; the message update then writes into whatever
	 * node is set here, and a null node makes that update throw.
	 */
	public final ObjectProperty<MxNode> errorCodeProperty() {
		return this.errorCode;
	}

	public final MxNode getErrorCode() {
		return this.errorCodeProperty().get();
	}

	public final void setErrorCode(final MxNode errorCode) {
		this.errorCodeProperty().set(errorCode);
	}

	/**
	 * Filled only by the message update, from either the node text or the raw code.
	 */
	public final StringProperty errorTextProperty() {
		return this.errorText;
	}

	public final String getErrorText() {
		return this.errorTextProperty().get();
	}

	public final void setErrorText(final String errorText) {
		this.errorTextProperty().set(errorText);
	}

}
