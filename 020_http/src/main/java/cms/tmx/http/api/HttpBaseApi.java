/*
 * Shared helper for HTTP calls that builds the operator identity sent with requests and the
 * default paging objects. getHttpOpUser and getXtOpUser gather the same data: the logged-in user
 * from IBaseApi, the "ip", "port" and "uuid" values from the core event store, host details from
 * CommUtils, and the client version from client.properties. Each call builds a new object stamped
 * with the time of that call. Only getHttpOpUser also copies port, terminal name and version into
 * the props map.
 */
package cms.tmx.http.api;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.http.xt.XtOpUser;
import cms.tmx.utils.CommUtils;
import cms.tmx.utils.DateTimeUtils;
import cms.tmx.utils.StringUtils;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class HttpBaseApi {
  private static Logger logger = LogManager.getLogger(HttpBaseApi.class);
  @Inject
  @Named(MxDict.CORE_EVENT)
  private MEvent eCore;
  @Inject
  private MConfService cs;
  @Inject
  private IBaseApi base;
  private static final String TERMINAL_TYPE = "PC";

  public IBaseApi getBaseApi() {
    return base;
  }

  public OpUser getHttpOpUser() {
    OpUser opUser = new OpUser();
    opUser.setPostId(base.getPostId());
    opUser.setUserId(base.getUserId());
    opUser.setPartyId(base.getPartyId());

    String ip = eCore.get("ip") == null ? "NA" : (String) eCore.get("ip");

    // 外部IP缺失或与本机IP相同时记为NA
    if (CommUtils.getIP().equals(eCore.get("ip")) || eCore.get("ip") == null) {
      ip = "NA";
    } else {
      ip = (String) eCore.get("ip");
    }

    String mac = CommUtils.getMAC();
      opUser.setIp(ip);
      opUser.setMac(mac);
      opUser.setLocalIp(CommUtils.getIP());
    opUser.setCpu(CommUtils.getCPUSerial());
    opUser.setPcn(CommUtils.getPCName());
    opUser.setPi(CommUtils.getPI());
    opUser.setVol(CommUtils.getVolNew());
    opUser.setOsv(CommUtils.getOSV());
    opUser.setTerminalType("PC");

    // This only logs; the user is still returned even when ip or mac is empty.
    if (StringUtils.isEmpty(ip) || StringUtils.isEmpty(mac)) {
      logger.error("ip或mac为空：ip = " + ip + " | mac = " + mac);
    }

    opUser.setSn(CommUtils.getSerialNumber());
    opUser.setUuid(eCore.getStr("uuid"));
    opUser.setDatetime(DateTimeUtils.getTimeStamp());
    // Port follows ip: when ip is "NA" the port is "NA" too, otherwise the core int port is
    // converted to text.
    opUser.setPort("NA".equals(ip) ? "NA" : String.valueOf(eCore.getInt("port")));
    opUser.setTerminalName("T-master");
    opUser.setTerminalVersion("V" + cs.getProps("client.properties").getDesValue("client_version"));
    
    // The props map repeats port, terminal name and version, so code that reads props sees the
    // same values as the typed getters.
    opUser.getProps().put("port", opUser.getPort());
    opUser.getProps().put("terminalName", opUser.getTerminalName());
    opUser.getProps().put("terminalVersion", opUser.getTerminalVersion());
    return opUser;
  }

  /**
   * Default paging is 150 rows starting at row 1; getXtHttpDefPage uses the same size but sets
   * page number 1 instead of a start row.
   */
  public Page getHttpDefPage() {
    Page page = new Page();
    page.setPageSize(150);
    page.setStartRow(1);
    return page;
  }
  public Page getXtHttpDefPage() {
	    Page page = new Page();
	    page.setPageSize(150);
	    page.setPageNum(1);
	    return page;
	  }
  

  /**
   * Builds the same identity as getHttpOpUser but as an XtOpUser, and leaves its props map
   * unfilled.
   */
  public XtOpUser getXtOpUser() {

	    XtOpUser opUser = new XtOpUser();
	    opUser.setPostId(base.getPostId());
	    opUser.setUserId(base.getUserId());
	    opUser.setPartyId(base.getPartyId());

	    String ip = eCore.get("ip") == null ? "NA" : (String) eCore.get("ip");

	    // 外部IP缺失或与本机IP相同时记为NA
	    if (CommUtils.getIP().equals(eCore.get("ip")) || eCore.get("ip") == null) {
	      ip = "NA";
	    } else {
	      ip = (String) eCore.get("ip");
	    }

	    String mac = CommUtils.getMAC();
	      opUser.setIp(ip);
	      opUser.setMac(mac);
	      opUser.setLocalIp(CommUtils.getIP());
	    opUser.setCpu(CommUtils.getCPUSerial());
	    opUser.setPcn(CommUtils.getPCName());
	    opUser.setPi(CommUtils.getPI());
	    opUser.setVol(CommUtils.getVolNew());
	    opUser.setOsv(CommUtils.getOSV());
	    opUser.setTerminalType("PC");

	    if (StringUtils.isEmpty(ip) || StringUtils.isEmpty(mac)) {
	      logger.error("ip或mac为空：ip = " + ip + " | mac = " + mac);
	    }

	    opUser.setSn(CommUtils.getSerialNumber());
	    opUser.setUuid(eCore.getStr("uuid"));
	    opUser.setDatetime(DateTimeUtils.getTimeStamp());
	    opUser.setPort("NA".equals(ip) ? "NA" : String.valueOf(eCore.getInt("port")));
	    opUser.setTerminalName("T-master");
	    opUser.setTerminalVersion("V" + cs.getProps("client.properties").getDesValue("client_version"));
	    return opUser;
	  }
}
