/*
 * Holds a trade party's ID, role and sub-entries as JavaFX properties. These are filled from a
 * PComponent.Party message or from another CfetsParty through the type-dispatching update. The
 * message path appends a new PartySub for each message entry to the current list. The copy path
 * adopts the other party's list object, so both parties then share it.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PComponent;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.FxUtils;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CfetsParty extends MxObject {



  private StringProperty partyID = new SimpleStringProperty("");

  private StringProperty partyRole = new SimpleStringProperty("");


  private ObservableList<PartySub> partySubList = FxUtils.newList();


  /**
   * Null or any other type matches neither branch and changes nothing.
   */
  public void update(Object obj) {
    if (obj instanceof PComponent.Party) {
      PComponent.Party en = PComponent.Party.class.cast(obj);
      update(en);
    } else if (obj instanceof CfetsParty) {
      CfetsParty en = CfetsParty.class.cast(obj);
      update(en);
    }

  }

  private void update(PComponent.Party en) {
    setPartyID(en.getPartyId());
    setPartyRole(en.getPartyRole());

    // Sub-entries are appended, so a second message update keeps the earlier ones.
    for (PComponent.PartySub partySub : en.getPartySubList()) {
      PartySub ps = new PartySub();
      ps.update(partySub);
      partySubList.add(ps);
    }
    // Reassigns the list the loop just filled, so the reference does not change.
    setPartySubList(partySubList);
  }

  /**
   * Takes the list reference, not its entries, so adding to either party's list changes both.
   */
  private void update(CfetsParty en) {
    setPartyID(en.getPartyID());
    setPartyRole(en.getPartyRole());
    setPartySubList(en.getPartySubList());
  }

  public final StringProperty partyIDProperty() {
    return this.partyID;
  }

  public final java.lang.String getPartyID() {
    return this.partyIDProperty().get();
  }

  public final void setPartyID(final java.lang.String partyID) {
    this.partyIDProperty().set(partyID);
  }

  public final StringProperty partyRoleProperty() {
    return this.partyRole;
  }

  public final java.lang.String getPartyRole() {
    return this.partyRoleProperty().get();
  }

  public final void setPartyRole(final java.lang.String partyRole) {
    this.partyRoleProperty().set(partyRole);
  }

  public ObservableList<PartySub> getPartySubList() {
    return partySubList;
  }

  public void setPartySubList(ObservableList<PartySub> partySubList) {
    this.partySubList = partySubList;
  }



}
