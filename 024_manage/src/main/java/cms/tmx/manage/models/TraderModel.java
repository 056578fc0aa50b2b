/*
 * After each login event, looks up the trader id linked to the logged-in user over HTTP and stores
 * it in a static field that other code can read. The subscription is registered once after
 * injection, and the lookup runs only when the login topic fires.
 */
package cms.tmx.manage.models;

import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.manage.api.CounterPartyServiceApi;
import cms.tmx.http.manage.dto.GetTraderReq;
import cms.tmx.http.manage.dto.GetTraderResp;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class TraderModel {

  protected transient Logger logger = LogManager.getLogger(TraderModel.class);
  @Inject
  private HttpBaseApi baseApi;
  @Inject
  private  CounterPartyServiceApi api;
  @Inject
  private MEventService es;
  /**
   * Stays an empty string until a lookup returns at least one user-trader entry. A later lookup
   * that returns none leaves the previous value in place.
   */
  public static String traderId = "";

  @PostConstruct
  private void init() {
    es.subscribe(MxTopic.STAGE_AFTER_LOGIN, event -> {
      GetTraderReq req = new GetTraderReq();
      req.setOpUser(baseApi.getHttpOpUser());
      req.setPage(baseApi.getHttpDefPage());
      // The request asks only about the operator's own user id.
      req.getUserId().add(req.getOpUser().getUserId());
      try {
        GetTraderResp resp = api.getTraderIdByUserId(req);
        // Only the first entry's trader id is kept when several are returned.
        if (resp.getUserTrader().size() > 0) {
          traderId = resp.getUserTrader().get(0).getTrader().getId();
        }
      } catch (IOException | MException e) {
        e.printStackTrace();
        logger.error("根据userId查交易员ID异常：" + e.getMessage());
      }
    });
  }
}
