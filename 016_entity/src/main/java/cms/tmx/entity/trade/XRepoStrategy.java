/*
 * Holds one repo trading strategy as JavaFX properties and plain fields, and fills them either
 * from another instance or from a server ContextSettings object. update(Object) picks the path by
 * runtime type. A copy from another instance overwrites every tracked field except avgPx. A
 * ContextSettings maps name, id, status, type and error text, then re-reads its details through
 * Gson as JSON; when the "@type" tag names RepoContextSettings, repoParamParse fills the account,
 * security, limit and quantity fields. equals and hashCode rest only on the context id string.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.api.strategy.dto.ContextSettings;
import cms.tmx.http.api.strategy.dto.RepoContextSettings;
import cms.tmx.http.api.strategy.dto.SecuritySettings;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XRepoStrategy extends MxSelObj implements Serializable {
	private static final long serialVersionUID = -5343627064063654418L;
	private static final Logger logger = LogManager.getLogger(XRepoStrategy.class);

	// 对象标识
	private StringProperty name = new SimpleStringProperty("");
	/**
	 * The context id is the identity key used by equals and hashCode, and update only replaces it
	 * when the server sends a non-null algo id.
	 */
	protected StringProperty contextId = new SimpleStringProperty("");

	// 属性
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<MxNode>(new MxNode()); // 策略状态
	/**
	 * Keeps the last non-null text from ContextSettings; a later context with null text leaves the
	 * old message in place.
	 */
	private StringProperty errorMsg = new SimpleStringProperty("");
	/**
	 * These account ids, market and security type are plain strings rather than properties, so UI
	 * bindings do not see their changes.
	 */
	private String extFundAccntId = "";
    private String extSecAccntId = "";
    private String parentExtAccntId = "";

	private StringProperty securityId = new SimpleStringProperty("");
	private StringProperty securityName = new SimpleStringProperty("");
	private String market = "";
	private String securityType = "";

	/**
	 * Like status, this node is created in the constructor and later changed in place through
	 * setRaw, so it must never be null when a ContextSettings arrives.
	 */
	private ObjectProperty<MxNode> type = new SimpleObjectProperty<MxNode>(new MxNode()); // 策略类型

	Side side;
	String startTime;
	String endTime;

	// 数量信息
	protected DoubleProperty totalQty = new SimpleDoubleProperty();
	/**
	 * Filled and total quantities are held in units of 1E08 when they come through repoParamParse.
	 */
	protected DoubleProperty filledQty = new SimpleDoubleProperty();
	/**
	 * Holds a percentage, so a server fraction of 0.35 is stored as 35.0.
	 */
	protected DoubleProperty filledPercent = new SimpleDoubleProperty();
	protected DoubleProperty upLimit = new SimpleDoubleProperty();
	protected DoubleProperty floorLimit = new SimpleDoubleProperty();

	// Exec
	protected DoubleProperty avgPx = new SimpleDoubleProperty();
	private String traderId = "";
	
	/**
	 * Loads the status and type nodes under their keys so update(ContextSettings) can set raw
	 * values on existing nodes instead of creating them.
	 */
	public XRepoStrategy() {
		MxNode node = new MxNode().load("status_strategy", "");
		setStatus(node);

		node = new MxNode().load("xbond_strategy_type", "");
		setType(node);
	}

	/**
	 * 更新属性
	 */
	public void update(Object obj) {
		// Dispatches to the typed overloads; any type not listed here is ignored without a log
		// line.
		if (obj instanceof ContextSettings) {
			ContextSettings context = ContextSettings.class.cast(obj);
			update(context);
		} else if (obj instanceof XRepoStrategy) {
			XRepoStrategy strategy = XRepoStrategy.class.cast(obj);
			update(strategy);
			
		} else if (obj instanceof XBondStrategySerialize){
			logger.warn("No update defined for " + obj.getClass().getName());
		}
	}

	/**
	 * Copies every field except avgPx; the status and type nodes are shared by reference, so a
	 * later setRaw through either instance is seen by both.
	 */
	private void update(XRepoStrategy strategy) {
		setName(strategy.getName());
		setContextId(strategy.getContextId());
		setType(strategy.getType());
		setStatus(strategy.getStatus());
		setErrorMsg(strategy.getErrorMsg());
		setParentExtAccntId(strategy.getParentExtAccntId());
		setExtFundAccntId(strategy.getExtFundAccntId());
		setExtSecAccntId(strategy.getExtSecAccntId());
		setTraderId(strategy.getTraderId());

		setMarket(strategy.getMarket());
		setSecurityId(strategy.getSecurityId());
		setSecurityType(strategy.getSecurityType());
		setSecurityName(strategy.getSecurityName());
		setSide(strategy.getSide());
		setStartTime(strategy.getStartTime());
		setEndTime(strategy.getEndTime());
		setUpLimit(strategy.getUpLimit());
		setFloorLimit(strategy.getFloorLimit());
		setTotalQty(strategy.getTotalQty());
		setFilledQty(strategy.getFilledQty());
		setFilledPercent(strategy.getFilledPercent());
	}

	/**
	 * Name is always overwritten, even with null, while id and error text are kept when the server
	 * sends null.
	 */
	private void update(ContextSettings context) {
		setName(context.getName());
		if (context.getAlgoId() != null)
			setContextId(context.getAlgoId());
		// The status raw value is the enum ordinal as text, so ordinal 3 becomes "3"; a missing
		// status falls back to "2".
		if (context.getAlgoStatus() != null)
			getStatus().setRaw(String.valueOf(context.getAlgoStatus().ordinal()));
		else
			getStatus().setRaw("2");
		getType().setRaw(String.valueOf(context.getExecModeType()));
		if (context.getText() != null)
			setErrorMsg(context.getText());

		// Serializes the details object and parses it back as a JsonObject so the "@type" tag can
		// be read before choosing a target class; the details must carry that member or
		// getAsString fails.
		Gson gson = new Gson();
		String json = gson.toJson(context.getDetails());
		JsonObject jo = gson.fromJson(json, JsonObject.class);
		// A substring match, so any type name containing "RepoContextSettings" is converted; other
		// detail types leave account and security fields unchanged.
		if (jo.get("@type").getAsString().contains("RepoContextSettings")) {
			RepoContextSettings repo = gson.fromJson(jo, RepoContextSettings.class);
			repoParamParse(repo);
		}
	}
	
	/**
	 * Requires non-null account, security and instrument objects, since each getter chain is
	 * followed without checks.
	 */
	private void repoParamParse(RepoContextSettings custom) {
		setExtFundAccntId(custom.getAccount().getExtFundAccntId());
		setExtSecAccntId(custom.getAccount().getExtSecAccntId());
		setParentExtAccntId(custom.getAccount().getParentExtAccntId());
		
		SecuritySettings security = custom.getSecurity();
		// A null trader id keeps the previous value instead of clearing it.
		if (security.getCfetsTraderId() != null)
			setTraderId(security.getCfetsTraderId()); 
		setMarket(security.getInstrument().getMarket());
		setSecurityId(security.getInstrument().getSecurityId());
		setSecurityType(security.getInstrument().getSecurityType());
		setSecurityName(security.getInstrument().getSymbol());
		setSide(security.getSide());
		setStartTime(security.getStartTime());
		setEndTime(security.getEndTime());
		setUpLimit(security.getUpLimit());
		setFloorLimit(security.getFloorLimit());
			
		// 数量按 1E08 换算单位
		double unit =  1E08;
		// Converts raw quantities to units of 1E08, so a total of 250000000 becomes 2.5.
		setTotalQty(security.getTotalQty()/unit);
		// longValue drops any fraction before dividing, so 123456789.9 becomes 123456789 and then
		// 1.23456789; the next step turns a fraction of 0.5 into 50.0.
		setFilledQty(security.getFilledQty().longValue()/unit);
		// 成交比例的单位为百分比
		setFilledPercent(security.getFilledPercent() * 100);
	}

	/**
	 * Hashes only the context id string, giving 31 plus its hash, so it agrees with equals.
	 * Because update can change the id, an instance must not have its id changed while it sits in
	 * a hash set or serves as a map key.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((contextId == null) ? 0 : contextId.get().hashCode());
		return result;
	}

	/**
	 * Uses exact class comparison, so a subclass instance never equals an XRepoStrategy even with
	 * the same context id.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		XRepoStrategy other = (XRepoStrategy) obj;
		if (contextId == null) {
			if (other.contextId != null)
				return false;
		} else if (!contextId.get().equals(other.contextId.get()))
			return false;
		return true;
	}

	final public StringProperty nameProperty() {
		return this.name;
	}

	final public String getName() {
		return this.nameProperty().get();
	}

	final public void setName(final String name) {
		this.nameProperty().set(name);
	}

	final public StringProperty contextIdProperty() {
		return this.contextId;
	}

	final public String getContextId() {
		return this.contextIdProperty().get();
	}

	final public void setContextId(final String contextId) {
		this.contextIdProperty().set(contextId);
	}

	final public ObjectProperty<MxNode> statusProperty() {
		return this.status;
	}

	final public MxNode getStatus() {
		return this.statusProperty().get();
	}

	final public void setStatus(final MxNode status) {
		this.statusProperty().set(status);
	}

	final public StringProperty errorMsgProperty() {
		return this.errorMsg;
	}

	final public String getErrorMsg() {
		return this.errorMsgProperty().get();
	}

	final public void setErrorMsg(final String error) {
		this.errorMsgProperty().set(error);
	}

	final public StringProperty securityIdProperty() {
		return this.securityId;
	}

	final public String getSecurityId() {
		return this.securityIdProperty().get();
	}

	final public void setSecurityId(final String securityid) {
		this.securityIdProperty().set(securityid);
	}

	final public StringProperty securityNameProperty() {
		return this.securityName;
	}

	final public String getSecurityName() {
		return this.securityNameProperty().get();
	}

	final public void setSecurityName(final String securityname) {
		this.securityNameProperty().set(securityname);
	}

	final public ObjectProperty<MxNode> typeProperty() {
		return this.type;
	}

	final public MxNode getType() {
		return this.typeProperty().get();
	}

	final public void setType(final MxNode type) {
		this.typeProperty().set(type);
	}

	public String getExtFundAccntId() {
		return extFundAccntId;
	}

	public void setExtFundAccntId(String extFundAccntId) {
		this.extFundAccntId = extFundAccntId;
	}

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}

	public String getParentExtAccntId() {
		return parentExtAccntId;
	}

	public void setParentExtAccntId(String parentExtAccntId) {
		this.parentExtAccntId = parentExtAccntId;
	}
	
	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getSecurityType() {
		return securityType;
	}

	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}
	
	public Side getSide() {
		return side;
	}

	public void setSide(Side side) {
		this.side = side;
	}
	
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	
	public String getEndTime() {
		return this.endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	final public DoubleProperty totalQtyProperty() {
        return this.totalQty;
    }
    final public double getTotalQty() {
        return this.totalQtyProperty().get();
    }
    /**
     * The parameter is a quantity, stored as given; repoParamParse passes it already divided by
     * 1E08.
     */
    final public void setTotalQty (final double price) {
        this.totalQtyProperty().set(price);
    }

	final public DoubleProperty filledQtyProperty() {
        return this.filledQty;
    }
    final public double getFilledQty() {
        return this.filledQtyProperty().get();
    }
    final public void setFilledQty (final double price) {
        this.filledQtyProperty().set(price);
    }

	final public DoubleProperty filledPercentProperty() {
        return this.filledPercent;
    }
    final public double getFilledPercent() {
        return this.filledPercentProperty().get();
    }
    final public void setFilledPercent (final double filledPercent) {
        this.filledPercentProperty().set(filledPercent);
    }

    final public DoubleProperty upLimitProperty() {
        return this.upLimit;
    }
    final public double getUpLimit() {
        return this.upLimitProperty().get();
    }
    final public void setUpLimit(final double upLimit) {
        this.upLimitProperty().set(upLimit);
    }

	/**
	 * Neither update path sets avgPx, so it changes only through setAvgPx.
	 */
	final public DoubleProperty avgPxProperty() {
        return this.avgPx;
    }
    final public double getAvgPx() {
        return this.avgPxProperty().get();
    }
    final public void setAvgPx (final double price) {
        this.avgPxProperty().set(price);
    }

    final public DoubleProperty floorLimitProperty() {
        return this.floorLimit;
    }
    final public double getFloorLimit() {
        return this.floorLimitProperty().get();
    }
    final public void setFloorLimit(final double floorLimit) {
        this.floorLimitProperty().set(floorLimit);
    }
    
    /**
     * The trader id comes from the security settings when present, and the copy path carries it
     * over unchanged.
     */
    public String getTraderId() {
		return traderId;
	}

	public void setTraderId(String traderId) {
		this.traderId = traderId;
	}
}
