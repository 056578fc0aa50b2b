package cms.tmx.http.api.pricingit;

import cms.tmx.http.api.OpStatus;

// REST API Response
public class CalcPricesResp {
  /**
   * Fields are private with no accessors, so they are only reachable through reflection such as
   * Gson.
   */
  private OpStatus status;
  // Instrument的Quote信息
  private Quote quote;
  // Leg1的Quote信息
  private Quote underlying1;
  // Leg2的Quote信息
  private Quote underlying2;
}
