/*
 * Observable JavaFX row for one position, filled along two paths. The protobuf GetPositionResult
 * sets only market, security id, security type and sub-account. Another MailPosition copies all
 * ten fields, names and portfolio included. update(Object) routes to the MailPosition copy and
 * ignores anything else. Every text field starts as "", so fields no path has filled read as empty
 * text.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MailPosition extends MxObject {
	/**
	 * Market name and security name are set only by the MailPosition copy or their setters, never
	 * by the protobuf update.
	 */
	private StringProperty marketName = new SimpleStringProperty("");
	private StringProperty market = new SimpleStringProperty("");
	private StringProperty securityId = new SimpleStringProperty("");
	private StringProperty securityType = new SimpleStringProperty("");
	private StringProperty subSecAccntId = new SimpleStringProperty("");
	private StringProperty investorId = new SimpleStringProperty("");
	private StringProperty investorSecId = new SimpleStringProperty("");
	private StringProperty portfolioId = new SimpleStringProperty("");
	private StringProperty portfolioName = new SimpleStringProperty("");
	private StringProperty secName = new SimpleStringProperty("");

	/**
	 * Leaves names, investor ids and portfolio fields as they were, so on a fresh row they stay
	 * "".
	 */
	public void update(PInstructionManagement.GetPositionResult pos) {
		setMarket(pos.getMarket());
		setSecurityId(pos.getSecurityId());
		setSecurityType(pos.getSecurityType());
		setSubSecAccntId(pos.getSubSecAccntId());
	}

	@Override
	public void update(Object obj) {
		// Any other type, or null (since instanceof is false for null), leaves the row unchanged.
		if (obj instanceof MailPosition) {
			// The cast selects the MailPosition overload; without it, the call would resolve to
			// update(Object) again and recurse without end.
			update((MailPosition) obj);
		}
	}

	/** The page's row (MxPageList) takes the model's position with its names. */
	public void update(MailPosition pos) {
		// Copies all ten fields, so the target mirrors the source entirely, including values the
		// protobuf update never fills.
		setMarketName(pos.getMarketName());
		setMarket(pos.getMarket());
		setSecurityId(pos.getSecurityId());
		setSecurityType(pos.getSecurityType());
		setSubSecAccntId(pos.getSubSecAccntId());
		setInvestorId(pos.getInvestorId());
		setInvestorSecId(pos.getInvestorSecId());
		setPortfolioId(pos.getPortfolioId());
		setPortfolioName(pos.getPortfolioName());
		setSecName(pos.getSecName());
	}

	/**
	 * Each field follows the JavaFX pattern, with the property kept for binding and get or set
	 * delegating to it.
	 */
	public StringProperty marketNameProperty() {
		return marketName;
	}

	public String getMarketName() {
		return marketNameProperty().get();
	}

	public void setMarketName(String marketName) {
		marketNameProperty().set(marketName);
	}

	public StringProperty marketProperty() {
		return market;
	}

	public String getMarket() {
		return marketProperty().get();
	}

	public void setMarket(String market) {
		marketProperty().set(market);
	}

	public StringProperty securityIdProperty() {
		return securityId;
	}

	public String getSecurityId() {
		return securityIdProperty().get();
	}

	public void setSecurityId(String securityId) {
		securityIdProperty().set(securityId);
	}

	public StringProperty securityTypeProperty() {
		return securityType;
	}

	public String getSecurityType() {
		return securityTypeProperty().get();
	}

	public void setSecurityType(String securityType) {
		securityTypeProperty().set(securityType);
	}

	public StringProperty subSecAccntIdProperty() {
		return subSecAccntId;
	}

	public String getSubSecAccntId() {
		return subSecAccntIdProperty().get();
	}

	public void setSubSecAccntId(String subSecAccntId) {
		subSecAccntIdProperty().set(subSecAccntId);
	}

	public StringProperty investorIdProperty() {
		return investorId;
	}

	public String getInvestorId() {
		return investorIdProperty().get();
	}

	public void setInvestorId(String investorId) {
		investorIdProperty().set(investorId);
	}

	public StringProperty investorSecIdProperty() {
		return investorSecId;
	}

	public String getInvestorSecId() {
		return investorSecIdProperty().get();
	}

	public void setInvestorSecId(String investorSecId) {
		investorSecIdProperty().set(investorSecId);
	}

	public StringProperty portfolioIdProperty() {
		return portfolioId;
	}

	public String getPortfolioId() {
		return portfolioIdProperty().get();
	}

	public void setPortfolioId(String portfolioId) {
		portfolioIdProperty().set(portfolioId);
	}

	public StringProperty portfolioNameProperty() {
		return portfolioName;
	}

	public String getPortfolioName() {
		return portfolioNameProperty().get();
	}

	public void setPortfolioName(String portfolioName) {
		portfolioNameProperty().set(portfolioName);
	}

	public StringProperty secNameProperty() {
		return secName;
	}

	public String getSecName() {
		return secNameProperty().get();
	}

	public void setSecName(String secName) {
		secNameProperty().set(secName);
	}
}
