/*
 * Routes each web topic string to the handler registered for it and returns that handler's JSON
 * reply. Handlers are injected as fields, and init puts them into map after injection. handle
 * looks the topic up and answers an unknown one with a failed OpResult.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.jxb.OpResult;
import cms.tmx.metrics.topic.handler.WebTopicHandler;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class WebTopicHandlerImpl implements WebTopicHandler {
  /**
   * Each injected handler is one instance that serves every call for its topic, so state it keeps
   * in fields is shared across calls.
   */
  @Inject
  private SaveCustomPaneHandler save;
  private Gson gson = new Gson();
  @Inject
  private DelCustomPaneHandler del;
  @Inject
  private GetAllCustomPaneHandler getAll;
  @Inject
  private GetPaneDetailByIdHandler getById;
  @Inject
  private DownLoadFileHandler download;
  @Inject
  private PortfolioTransferHandler portfPositionTransfer;
  @Inject
  private PortfolioFundTransferHandler portfFundTransfer;
  @Inject
  private DownLoadFileWithNameHandler downloadWithName;
  
  @Inject
  private GetFundAccountsHandler getAccnts;
  @Inject
  private GetAlgoStrategiesHandler getAlgoStrategies;
  @Inject
  private GetStarRefitemsHandler getStarRefitems;
  @Inject
  private GetOpUserHandler getOpUser;
  @Inject
  private DownLoadBinaryFileHandler downMoveHandler;
  @Inject
  private GetPreferRefdataHandler getPreferRefdata;
  @Inject
  private GetPositionHandler getPositionHandler;
  @Inject
  private GetDirectoryHandler getDirectory;
  @Inject
  private OpenTabHandler openTab;
  @Inject
  private LogHandler logHandler;
  @Inject
  private GetAlgoAuthorityHandler getAlogAuthority;
  @Inject
  private GetCreditTokenHandler getCreditToken;
  @Inject
  private OpenTabOrDownloadHandler openTabOrDownload;
  
  
  
 

  /**
   * Keyed by topic string; the 21 entries fit within the initial capacity of 32.
   */
  private Map<String, WebTopicHandler> map = new HashMap<String, WebTopicHandler>(32);

  /**
   * These are the topic strings matched exactly, case included: "opentabOrDownload" is registered,
   * but "openTabOrDownload" would be rejected as invalid.
   */
  private static final String SAVE_CUSTOM_PANE = "saveCustomPane";
  private static final String DEL_CUSTOM_PANE = "delCustomPane";
  private static final String GET_ALL_CUSTOM_PANE = "getAllCustomPane";
  private static final String GET_DETAIL_BY_ID = "getPaneDetailById";
  private static final String DOWNLOAD_FILE = "downloadFile";
  private static final String GET_FUND_ACCOUNTS = "getFundAccounts";
  private static final String GET_ALGO_STRATEGIES = "getAlgoStrategies";
  private static final String GET_STRA_REFITEMS = "getStarRefitems";
  private static final String GET_PREFER_REFDATA = "getPreferRefdata";
  private static final String GET_POSITION_BY_SECACCID_AND_CODE = "getPositionBySecAccIdAndCode";
  private static final String GET_OPUSER = "getOpUser";
  private static final String DOWNLOAD_BINARY_FILE = "downloadBinaryFile";
  private static final String GET_DIRECTORY = "getDirectory";
  private static final String LOG_MSG = "logMsg";
  private static final String GET_ALGO_AUTHORITY = "getAlgoAuthority";
  private static final String OPEN_TAB = "openTab";
  private static final String GET_CREDIT_TOKEN = "getCreditToken";
  private static final String DOWNLOAD_FILE_WITH_NAME = "downloadFileWithName";
  private static final String OPENTAB_OR_DOWNLOAD = "opentabOrDownload";
  private static final String PORTFOLIO_POSITION_TRANSFER = "positionTransfer";
  private static final String PORTFOLIO_FUND_TRANSFER = "fundTransfer";
  /**
   * Runs after field injection, so every handler put here is already set.
   */
  @PostConstruct
  public void init() {
    map.put(SAVE_CUSTOM_PANE, save);
    map.put(DEL_CUSTOM_PANE, del);
    map.put(GET_ALL_CUSTOM_PANE, getAll);
    map.put(GET_DETAIL_BY_ID, getById);
    map.put(DOWNLOAD_FILE, download);
    map.put(GET_FUND_ACCOUNTS, getAccnts);
    map.put(GET_ALGO_STRATEGIES,getAlgoStrategies);
    map.put(GET_STRA_REFITEMS,getStarRefitems);
    map.put(GET_PREFER_REFDATA,getPreferRefdata);
    map.put(GET_POSITION_BY_SECACCID_AND_CODE,getPositionHandler);
    map.put(GET_OPUSER,getOpUser);
    map.put(DOWNLOAD_BINARY_FILE,downMoveHandler);
    map.put(GET_DIRECTORY,getDirectory);
    map.put(LOG_MSG,logHandler);
    map.put(GET_ALGO_AUTHORITY,getAlogAuthority);
    map.put(OPEN_TAB,openTab);
    map.put(GET_CREDIT_TOKEN,getCreditToken);
    map.put(DOWNLOAD_FILE_WITH_NAME, downloadWithName);
    map.put(OPENTAB_OR_DOWNLOAD, openTabOrDownload);
    map.put(PORTFOLIO_POSITION_TRANSFER, portfPositionTransfer);
    // Each key appears once, so no later put overwrites an earlier handler.
    map.put(PORTFOLIO_FUND_TRANSFER, portfFundTransfer);
   
  }

  @Override
  public String handle(String topic, String json) {
    // A null or unregistered topic finds nothing and gets success false with the message 无效主题, and
    // no handler runs.
    if (map.get(topic) == null) {
      OpResult<Object> op = new OpResult<>();
      op.setSuccess(false);
      op.setMessage("无效主题");
      return gson.toJson(op);
    }
    // The handler receives the same topic and raw JSON it was chosen by, and its reply is returned
    // unchanged.
    return map.get(topic).handle(topic, json);
  }
  
}
