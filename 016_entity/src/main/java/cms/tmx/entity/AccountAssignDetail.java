/*
 * Extends Account with a sub-account id held as a string property that starts empty; update passes
 * straight to Account, so loading from a source never sets this id and only its setter changes it.
 */
package cms.tmx.entity;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class AccountAssignDetail extends Account {
  private StringProperty subAccountId = new SimpleStringProperty("");
  
  @Override
  public void update(Object obj) {
    super.update(obj);
  }

  public final StringProperty subAccountIdProperty() {
    return this.subAccountId;
  }

  public final String getSubAccountId() {
    return this.subAccountIdProperty().get();
  }

  public final void setSubAccountId(final String subAccountId) {
    this.subAccountIdProperty().set(subAccountId);
  }
  
}
