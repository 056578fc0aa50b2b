/*
 * Holds one account change record as string properties for display. update(Object) reads a
 * OneAlterRecord message and copies its alter type, the trade platform ids of the old and new
 * external accounts, the alter time and the id of the user who made the change.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class AccountChangeRecord extends MxObject {
  
  private StringProperty id     = new SimpleStringProperty("");
  private StringProperty oldId  = new SimpleStringProperty("");
  private StringProperty newId  = new SimpleStringProperty("");
  private StringProperty time   = new SimpleStringProperty("");
  private StringProperty user   = new SimpleStringProperty("");

  /**
   * Only a OneAlterRecord is read; null or any other type leaves every field as it was.
   */
  public void update(Object obj) {
    if(obj != null && obj instanceof PExtAccnt.OneAlterRecord) {
      PExtAccnt.OneAlterRecord other = PExtAccnt.OneAlterRecord.class.cast(obj);
      // The id field receives the alter type, not an identifier of the record itself.
      setId(other.getAlterType());
      // Old and new ids are the trade platform ids read from the nested old and new account
      // messages.
      setOldId(other.getOldExtAccnt().getTradePlatformId());
      setNewId(other.getNewExtAccnt().getTradePlatformId());
      setTime(other.getAlterTime());
      setUser(other.getAlterUserId());
    }
  }

  public final StringProperty idProperty() {
    return this.id;
  }

  public final String getId() {
    return this.idProperty().get();
  }

  public final void setId(final String id) {
    this.idProperty().set(id);
  }

  public final StringProperty timeProperty() {
    return this.time;
  }

  public final String getTime() {
    return this.timeProperty().get();
  }

  public final void setTime(final String time) {
    this.timeProperty().set(time);
  }

  public final StringProperty userProperty() {
    return this.user;
  }

  public final String getUser() {
    return this.userProperty().get();
  }

  public final void setUser(final String user) {
    this.userProperty().set(user);
  }

  public final StringProperty oldIdProperty() {
    return oldId;
  }

  public final String getOldId() {
    return oldIdProperty().get();
  }

  public final void setOldId(final String oldId) {
    this.oldIdProperty().set(oldId);
  }

  public final StringProperty newIdProperty() {
    return newId;
  }

  public final String getNewId() {
    return newIdProperty().get();
  }

  public final void setNewId(final String newId) {
    this.newIdProperty().set(newId);
  }
  
}
