/*
 * Caches industry class names per security, keyed by security id and market, for the whole
 * application as a singleton. getInstrument tells a caller which securities still need a lookup by
 * returning an instrument only when no non-empty name is cached. queryRefData sends those
 * instruments to the reference data API in batches of 500. It stores the industry class of every
 * returned static-data item in the map that getIndustryNameMap exposes directly. A failure in any
 * batch is logged and stops the remaining batches, but names already fetched are still not stored,
 * because storing happens after all batches.
 */
package cms.tmx.query.history.models;

import cms.tmx.core.MException;
import cms.tmx.api.data.IRefApi;
import cms.tmx.datatype.message.PCcsRefdata;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.entity.data.SecRefItem;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import com.google.protobuf.Any;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class IndustryNameMap {

  @Inject
  private IRefApi refApi;
  private Map<String, String> industryName = new HashMap<>();
  private static final Logger logger = LogManager.getLogger(IndustryNameMap.class);
  private int pageSize = 500;

  /**
   * 
   * 若已有该证券的行业名称则返回null，否则返回需要查询的证券
   * 
   * @param secType
   * @param secId
   * @param market
   * @return
   */
  public PComponent.Instrument getInstrument(String secType, String secId, String market) {
    // A key present with an empty name still counts as missing, so the security is requested
    // again.
    if (industryName.containsKey(getKey(secId, market))
        && !StringUtils.isEmpty(industryName.get(getKey(secId, market)))) {
      return null;
    }
    PComponent.Instrument.Builder builderInst = PComponent.Instrument.newBuilder();
    builderInst.setSecurityType(secType);
    builderInst.setSecurityId(secId);
    builderInst.setMarket(market);
    return builderInst.build();
  }

  /**
   * 拼接key
   * 
   * @param secId
   * @param market
   * @return
   */
  private String getKey(String secId, String market) {
    // Keys join secId and market with a comma, for example S1 and M1 give S1,M1. The same format
    // is used when storing results.
    StringBuilder key = new StringBuilder(String.join(",", secId, market));
    return key.toString();
  }

  public void queryRefData(List<PComponent.Instrument> instrumentList) {
    if (instrumentList.size() == 0) {
      return;
    }
    try {
      List<PRefData.SecListItem> refList = new ArrayList<>();
      // For example, 1200 instruments give m = 2 and n = 200, so the batches are 0–500, 500–1000
      // and 1000–1200. An exact multiple of 500 leaves a final slice of size zero.
      int m = instrumentList.size() / pageSize;
      int n = instrumentList.size() % pageSize;
      for (int i = 0; i < m + 1; i++) {
        List<PComponent.Instrument> list = new LinkedList<>();
        if (i == m) {
          list = instrumentList.subList(m * pageSize, m * pageSize + n);
        } else {
          list = instrumentList.subList(i * pageSize, (i + 1) * pageSize);
        }
        refList.addAll(refApi.loadRefData(IRefDataMng.REQ_TYPE_NAME, "CCS", "", "", list));
      }
      for (PRefData.SecListItem item : refList) {
        Any any = item.getObject();
        // Items whose payload is not SecStaticData are ignored and leave the map unchanged.
        if (any.is(PCcsRefdata.SecStaticData.class)) {
          SecRefItem refItem = new SecRefItem();
          refItem.update(item);
          // An existing entry for the same code and market is overwritten, including with an empty
          // class name.
          industryName.put(getKey(refItem.getCode(), refItem.getMarket()), refItem.getIndustryClass());
        }
      }
    } catch (Exception | MException e) {
      logger.error(new StringBuilder("查询申万一级行业失败").append(e.getMessage()).toString(), e);
    }
  }

  public Map<String, String> getIndustryNameMap() {
    // Callers get the live map, so later queries change what they see.
    return industryName;
  }
}
