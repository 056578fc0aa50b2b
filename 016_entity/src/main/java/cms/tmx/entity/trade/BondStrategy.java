/*
 * Holds one bond strategy context as JavaFX properties for UI binding and refreshes it from
 * ContextSettings. update(Object) is the only way in; it hands ContextSettings to a private method
 * that sets name, id, status, type, error text and the template flag. The status raw code comes
 * from the enum's ordinal, or "2" when none is given, and that code alone decides whether the
 * update button is shown. The account, market, security and filled-quantity fields are never set
 * by update and are only changed through their setters.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.api.strategy.dto.ContextSettings;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BondStrategy extends MxSelObj {
    /**
     * Marked transient, so it is left out if the object is serialized with Java serialization.
     */
    protected transient Logger logger = LogManager.getLogger(getClass());

    private StringProperty name = new SimpleStringProperty("");
    protected StringProperty contextId = new SimpleStringProperty("");
    /**
     * Starts with an empty node rather than null, because update calls getStatus().setRaw and
     * would otherwise fail on a fresh object.
     */
    private ObjectProperty<MxNode> status = new SimpleObjectProperty<MxNode>(new MxNode());
    private StringProperty errorMsg = new SimpleStringProperty("");

    private String extFundAccntId = new String("");
    private String extSecAccntId = new String("");
    private String parentExtAccntId = new String("");
    private String market = new String("");
    private StringProperty securityId = new SimpleStringProperty("");
    private String securityType = "";
    private StringProperty securityName = new SimpleStringProperty("");

    /**
     * Starts with an empty node for the same reason: update sets its raw code in place.
     */
    private ObjectProperty<MxNode> type = new SimpleObjectProperty<MxNode>(new MxNode());

    /**
     * Public as well as exposed through accessors; update sets it true only when the raw status
     * code is "2".
     */
    public BooleanProperty showUpdateBtn = new SimpleBooleanProperty(false);

    /**
     * Not set by update, and stays at the property default of 0 until setFilledQty is called.
     */
    private IntegerProperty filledQty = new SimpleIntegerProperty();

    boolean template = false;

    /**
     * Only ContextSettings is handled; any other argument is ignored.
     */
    @Override
    public void update(Object obj) {
        if (obj instanceof ContextSettings) {
            update(ContextSettings.class.cast(obj));
        }
    }

    /**
     * Name is always overwritten, even with null, while context id and error text keep their
     * previous values when the settings carry null for them.
     */
    private void update(ContextSettings context) {
        // 更新context信息
        setName(context.getName());
        if (context.getAlgoId() != null) {
            setContextId(context.getAlgoId());
        }
        // The raw code is the enum constant's position in its declaration, so reordering that enum
        // changes the codes stored here. A null status falls back to "2", which in turn shows the
        // update button.
        if (context.getAlgoStatus() != null) {
            getStatus().setRaw(String.valueOf(context.getAlgoStatus().ordinal()));
        } else {
            // 默认值为2
            getStatus().setRaw("2");
        }

        // Compares the raw code just set, e.g. a null status gives "2" and true, while an ordinal
        // of 0 gives "0" and false.
        if (getStatus().getRaw().equals("2")) {
            setShowUpdateBtn(true);
        } else {
            setShowUpdateBtn(false);
        }

        // The exec mode type is turned into a string with String.valueOf and used as the type
        // node's raw code without checks.
        getType().setRaw(String.valueOf(context.getExecModeType()));

        if (context.getText() != null) {
            setErrorMsg(context.getText());
        }

        // Copied on every update, so a later update with isTemplate false clears a flag set
        // before.
        setTemplate(context.isTemplate());
    }

    public final StringProperty nameProperty() {
        return this.name;
    }

    public final java.lang.String getName() {
        return this.nameProperty().get();
    }

    public final void setName(final java.lang.String name) {
        this.nameProperty().set(name);
    }

    public final StringProperty contextIdProperty() {
        return this.contextId;
    }

    public final java.lang.String getContextId() {
        return this.contextIdProperty().get();
    }

    public final void setContextId(final java.lang.String contextId) {
        this.contextIdProperty().set(contextId);
    }

    public final ObjectProperty<MxNode> statusProperty() {
        return this.status;
    }

    public final MxNode getStatus() {
        return this.statusProperty().get();
    }

    public final void setStatus(final MxNode status) {
        this.statusProperty().set(status);
    }

    public final StringProperty errorMsgProperty() {
        return this.errorMsg;
    }

    public final java.lang.String getErrorMsg() {
        return this.errorMsgProperty().get();
    }

    public final void setErrorMsg(final java.lang.String errorMsg) {
        this.errorMsgProperty().set(errorMsg);
    }

    public final StringProperty securityIdProperty() {
        return this.securityId;
    }

    public final java.lang.String getSecurityId() {
        return this.securityIdProperty().get();
    }

    public final void setSecurityId(final java.lang.String securityId) {
        this.securityIdProperty().set(securityId);
    }

    public final StringProperty securityNameProperty() {
        return this.securityName;
    }

    public final java.lang.String getSecurityName() {
        return this.securityNameProperty().get();
    }

    public final void setSecurityName(final java.lang.String securityName) {
        this.securityNameProperty().set(securityName);
    }

    public final ObjectProperty<MxNode> typeProperty() {
        return this.type;
    }

    public final MxNode getType() {
        return this.typeProperty().get();
    }

    public final void setType(final MxNode type) {
        this.typeProperty().set(type);
    }

    public final BooleanProperty showUpdateBtnProperty() {
        return this.showUpdateBtn;
    }

    public final boolean isShowUpdateBtn() {
        return this.showUpdateBtnProperty().get();
    }

    public final void setShowUpdateBtn(final boolean showUpdateBtn) {
        this.showUpdateBtnProperty().set(showUpdateBtn);
    }

    public final IntegerProperty filledQtyProperty() {
        return this.filledQty;
    }

    public final int getFilledQty() {
        return this.filledQtyProperty().get();
    }

    public final void setFilledQty(final int filledQty) {
        this.filledQtyProperty().set(filledQty);
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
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

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }
}
