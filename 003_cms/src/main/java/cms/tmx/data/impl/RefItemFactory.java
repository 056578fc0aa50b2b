/*
 * Turns one protobuf reference-data entry into the matching RefItem subclass, chosen by the
 * message type packed inside its Any payload, and fills it from the entry.
 */
package cms.tmx.data.impl;

import cms.tmx.datatype.message.PCcsRefdata;
import cms.tmx.datatype.message.PCfetsRefdata;
import cms.tmx.datatype.message.PCtpRefdata;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.entity.data.BondRefItem;
import cms.tmx.entity.data.CTFixedFloatIRS;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.RepoRefItem;
import cms.tmx.entity.data.SecRefItem;
import cms.tmx.entity.data.StdBondForward;
import cms.tmx.entity.data.StdBondForwardDeliver;
import cms.tmx.entity.data.XBond;
import cms.tmx.entity.trade.ConvertibleBond;
import cms.tmx.entity.trade.PledgeInfo;

import com.google.protobuf.Any;

public class RefItemFactory {

  /**
   * The type checks run in order and the first match wins. Any payload not listed gets a plain
   * RefItem, and update(item) then copies the entry's fields into whichever object was created.
   */
  public static RefItem create(PRefData.SecListItem item) {
    Any any = item.getObject();
    RefItem refItem;
    if (any.is(PCtpRefdata.RefDataExtraCTP.class)) {
      refItem = new CtpRefItem();
    } else if (any.is(PCcsRefdata.RefDataExtraBond.class)) {
      refItem = new BondRefItem();
    } else if (any.is(PCcsRefdata.IssueInfo.class)) {
      refItem = new ConvertibleBond();
    } else if (any.is(PCcsRefdata.PledgeStyleRepoBond.class)) {
      refItem = new PledgeInfo();
    } else if (any.is(PCcsRefdata.RefDataExtraRepo.class)) {
      refItem = new RepoRefItem();
    } else if (any.is(PCfetsRefdata.StdBondForward.class)) {
      refItem = new StdBondForward();
    } else if (any.is(PCfetsRefdata.StdBondForwardDeliver.class)) {
      refItem = new StdBondForwardDeliver();
    } else if (any.is(PCfetsRefdata.CTFixedFloatIRS.class)) {
      refItem = new CTFixedFloatIRS();
    } else if (any.is(PCfetsRefdata.XBONDExchangeBond.class)) {
      refItem = new XBond();
    } else if (any.is(PCcsRefdata.SecStaticData.class)) {
      refItem = new SecRefItem();
    } else {
      refItem = new RefItem();
    }
    if (refItem != null)
      refItem.update(item);
    return refItem;
  }
}
