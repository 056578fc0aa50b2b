/*
 * Confirms a securities transfer for one position. The typed quantity is checked, the request is
 * sent on a worker thread, and a notice reports the outcome after a fixed delay. Ordinary accounts
 * send through the transfer API and learn the result later from a server push, matched by a random
 * request number. Margin accounts call the router service directly and keep its response. The push
 * handler, the worker thread and the timer share results only through fields such as reason,
 * transferMark, fundMark and respStatus. The position, the account and the margin flag must be set
 * before the user confirms.
 */
package cms.tmx.trade.views;

import cms.tmx.api.trade.ITransferFundApi;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.notice.OpStatusReport;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.http.statement.api.RouterTransServiceApi;
import cms.tmx.http.statement.api.TransSecurityReq;
import cms.tmx.http.statement.api.TransSecurityResp;
import cms.tmx.query.current.models.MarginAccountMap;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 证券划转
 *
 */
public class TransferPosiDialog extends DialogObj {



    private static final Logger  logger = LogManager.getLogger(TransferPosiDialog.class);

    @FXML
    private Label lb;

    @FXML
    private TextField txtCanVol;

    @Inject
    private ITransferFundApi     transApi;

    @Inject
    private ExecutorService      exe;

    @Inject
    private RouterTransServiceApi   routerApi;

    @Inject
    private MxAlert              mAlert;

    /**
     * Position being transferred; it supplies the market group, investor, securities account,
     * instrument fields and available quantity, and isOK reads it unchecked.
     */
    private CcsPosition          posiInfo;

    @Inject
    protected MEventService      es;

    @Inject
    private MarginAccountMap    accountMap;

    /**
     * True while the progress notice is busy; the timer task sets it false on the FX thread.
     */
    private BooleanProperty      status      = new SimpleBooleanProperty(false);

    /**
     * Milliseconds the timer waits before reading whatever result has arrived; an outcome that
     * arrives later is not shown in the notice.
     */
    private int                  timeOut     = 5000;

    /**
     * Request number sent with a non-margin transfer; onPush accepts only reports whose data
     * equals its decimal text.
     */
    private int                  posiId;

    /**
     * Failure text taken from the push report, the router response or a caught exception, and
     * appended to the failure message.
     */
    private String               reason      = "";

    /**
     * Chooses the router path in isOK and keeps the outgoing quantity positive; on that path the
     * direction travels in direct instead.
     */
    private boolean              marginMark  = false;

    private FundAccount          accntInfo;
    /**
     * Direction code copied unchanged into the router request; only the margin path uses it.
     */
    private int                  direct;
	    

    @FXML
    private void initialize() {
        addCheck();
        es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event)); // 订阅信息推送
    }

    private void addCheck() {
        // Only digits are accepted, so the value is never negative; at most 9 of them, so
        // Integer.valueOf in isOK always takes it.
        txtCanVol.setTextFormatter(new MxFormatter("[0-9]*", 9));
    }

    /**
     * Request values copied from the position in isOK so the worker lambda can still read them
     * after isOK has returned.
     */
    String  marketGrp       = "";
    String  investorId      = "";
    int     volume;
    String  secAccntId      = "";
    
    boolean transferStatus  = false;
    /**
     * Sent as the operation type on the non-margin path; nothing in this class changes it from 0.
     */
    int     operationType   = 0; 

    /**
     * Securities account on the position's exchange, found in isOK on the margin path; it is
     * assigned only when such an account is found.
     */
    String  marginSecAccntId;
    /**
     * Set by onPush when a matching report arrives; the timer uses it to tell a reported result
     * from a timeout.
     */
    public  boolean        transferMark = false;
    /**
     * Set by onPush: true only when the matching report has status 1.
     */
    public  boolean        fundMark     = false;
    
    private String serialNo;
    /**
     * Router response code, stored only when it equals 1; the timer treats 1 as success on the
     * margin path.
     */
    private int    respStatus = 0;

    /**
     * Handles each event on the subscribed topic and ignores any whose push type is not "404" or
     * whose report data differs from posiId. For example, with posiId 12345 a report with data
     * "12345" and status 1 sets fundMark true; any other status sets it false and keeps the
     * reason. transferMark is set in both cases.
     */
    private void onPush(MEvent event) {
        Object obj = event.getObj();
        if (!"404".equals(event.getStr(MxDict.PUSH_TYPE))) {
            return;
        }
        OpStatusReport report = OpStatusReport.class.cast(obj);
        
        if(!String.valueOf(posiId).equals(report.getReport().getData())) {
            return;
        }
        int s = report.getReport().getStatus();
        reason = report.getReport().getReason();
        if (s == 1) {
            fundMark = true;
            logger.debug("transfer fund success->  status:" + s+ " reason:"+reason);
        } else {
            fundMark = false;
            logger.debug("transfer fund faild->  status:" + s+ " reason:"+reason);
        }

        transferMark = true;
    }



    /**
     * Runs when the user confirms. It returns false after an error alert when the quantity is
     * empty or zero, or exceeds the available quantity on a transfer out. Otherwise it starts the
     * transfer, shows the progress notice and returns true.
     */
    @Override
    public boolean isOK(ButtonType bt) {

        // 判断是否有转入数量
        if(txtCanVol.getText().isEmpty()) {
           mAlert.alert(Alert.AlertType.ERROR, "划转数量不能为空");
           return false;
        }

        // 可划转数量
        long canVol = posiInfo.getCanVol();

        // 划转输入数量
        volume = Integer.valueOf(txtCanVol.getText());// 划转数量从输入框获取

        // Leading zeros parse away, so "000" is also rejected here.
        if(volume == 0) {
            mAlert.alert(Alert.AlertType.ERROR, "划转数量不能等于零");
            return false;
        }

        marketGrp  = posiInfo.getMarketGrp();
        investorId = posiInfo.getInvestorId();
        secAccntId = posiInfo.getExtSecAccId();
        
        // Instrument description sent only on the non-margin path; the security id, symbol and
        // market are set only when they are not null.
        PComponent.Instrument.Builder builder = PComponent.Instrument.newBuilder();
        if (posiInfo.getSecId() != null) {
            builder.setSecurityId(posiInfo.getSecId());// 证券标识
        }
        if (posiInfo.getSecName() != null) {
            builder.setSymbol(posiInfo.getSecName());// 证券名称
        }
        if( posiInfo.getMarket().getRaw() != null) {
            builder.setMarket(posiInfo.getMarket().getRaw());
        }
        builder.setSecurityType(posiInfo.getSecType());//证券类型
        
        
        // 验证数量是否合规
        if("转入数量".equals(lb.getText())) {
            
        }else {
            // Only a transfer out is limited by the available quantity; a transfer in, shown by
            // the label "转入数量", skips this check.
            if(volume > canVol) {  // 判断划转数量是否大于可划转数量
                mAlert.alert(Alert.AlertType.ERROR, "持仓数量不足");
                return false;
            }
            if(! isMarginMark()) {  // 保证金账户不需要将数量改为负数
                // On an ordinary account the sign carries the direction: a transfer out of 300 is
                // sent as -300.
                volume = -volume;  //转出数量为负数
            }
        }
        
        // 保证金账户：查找与持仓市场对应的证券账号
        if(isMarginMark()) {
            // This lookup keys on the account's investor id, while the request below sends the
            // position's investorId field.
            String  market        = posiInfo.getMarket().getRaw();
            String  investorId    = accntInfo.getInvestId();
            CcsFundAccount fundAccount  = accountMap.getFundAcc(investorId);
        if(fundAccount != null) {
                try {
                  List<SecAccount> secAccntList = accountMap.getAccountMap().get(fundAccount);
                  if(!secAccntList.isEmpty()) {
                      secAccntList.forEach(secAccnt -> {
                          // When several accounts are on the same exchange, the last one in list
                          // order wins.
                          if(secAccnt.getExchange().getRaw().equals(market)){
                              // 取该市场对应的证券账号
                              marginSecAccntId = secAccnt.getInverstorSecId(); 
                          }
                      });
                  }
                } catch (MException e) {
                    // A lookup failure only prints the trace; the transfer still goes ahead.
                    e.printStackTrace();
                }
            }
        }
        
        String    tradePlatformId = accntInfo.getCounterId();
        // 证券划转
        posiId = new Random().nextInt(999999999);
        // The transfer runs on the injected executor so the FX thread can go on to show the
        // notice.
        exe.execute(() -> {
            try {
                
                if(! isMarginMark()){
                    // This call does not return the result; it arrives later through onPush.
                    transApi.TransferPosi(marketGrp, investorId, secAccntId, volume, posiId, operationType,builder.build());
                } else {
                
                    TransSecurityReq req = new TransSecurityReq();

                    req.setAccntId(investorId);      // 客户号
                    req.setCashAccntId(investorId);  // 资金账号
                    req.setTradePlatformId(tradePlatformId);//交易单元
                    req.setSecAccntId(marginSecAccntId);       //证券账号
                    req.setMarket(posiInfo.getMarket().getRaw()); //市场
                    req.setSecCode(posiInfo.getSecId());     //证券代码
                    req.setTransAmt(volume);       //划转数量
                    req.setDirect(direct);
                    TransSecurityResp  resp = routerApi.doTransPosi(req);
                    // Only code 1 stores respStatus, serialNo and reason; any other code is only
                    // logged.
                    if (resp.getCode() == 1) {
                        logger.info("证券划转成功，编号:" + resp.getSerialNo());
                        respStatus = resp.getCode();
                        serialNo   = resp.getSerialNo();
                        reason     = resp.getReason();
                    } else {
                        logger.error("证券划转失败:" + resp.getReason());
                    }
                }
               
            } catch (MException | Exception ex) {
                logger.error("证券划转异常",ex);
                // The exception message becomes the reason shown on failure.
                reason =  ex.getMessage();
            }

        });
        // Message shown in the notice; the timer replaces it with the outcome.
        final SimpleStringProperty simpleStringProperty  = new SimpleStringProperty("转入数量".equals(lb.getText())?"证券正在转入...":"证券正在转出...");

        status.set(true);
        Timer t = new Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                t.cancel();

                /**
                 * 判断账户类型
                 * 
                 */
                if (!isMarginMark()) {
                    // If no matching push has arrived by timeOut, the notice shows the timeout
                    // message.
                    if (transferMark) {
                        if (fundMark) {
                            simpleStringProperty.set("转入数量".equals(TransferPosiDialog.this.lb.getText()) ? "证券转入成功。" : "证券转出成功。");
                        } else {
                            simpleStringProperty.set("转入数量".equals(TransferPosiDialog.this.lb.getText()) ? "证券转入失败:" + reason : "证券转出失败:" + reason);
                        }
                        Platform.runLater(() -> status.set(false));
                    } else {
                        simpleStringProperty.set("划转超时");
                        Platform.runLater(() -> status.set(false));
                    }
                } else {
                    // The margin outcome comes from respStatus as set by the worker; any value
                    // other than 1 shows the failure text with the current reason.
                    if(respStatus==1) {
                        simpleStringProperty.set("划转成功.");
                        logger.info("证券划转成功，编号:" + serialNo);
                    } else {
                        simpleStringProperty.set("划转失败，"+reason);
                        logger.info("证券划转失败，原因:" + reason);
                    }
                    Platform.runLater(() -> status.set(false));
                }

            }
        };
        // A new daemon Timer is created per confirmation; its task cancels it, so it runs once.
        t.schedule(task, timeOut); // 指定时间后执行一次任务

        // The notice text follows simpleStringProperty, which the timer task overwrites.
        mAlert.alert(Alert.AlertType.INFORMATION, simpleStringProperty, "提示", status);

        // The busy flag is cleared again once the alert call returns.
        status.set(false);

        return true;
    }

    public Label getLb() {
        return lb;
    }

    public void setLb(Label lb) {
        this.lb = lb;
    }

    public TextField getTxtCanVol() {
        return txtCanVol;
    }

    public void setTxtCanVol(TextField txtCanVol) {
        this.txtCanVol = txtCanVol;
    }

    public CcsPosition getPosiInfo() {
        return posiInfo;
    }

    public void setPosiInfo(CcsPosition order) {
        this.posiInfo = order;
    }

    public boolean isMarginMark() {
        return marginMark;
    }

    public void setMarginMark(boolean marginMark) {
        this.marginMark = marginMark;
    }
    


    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    public FundAccount getAccntInfo() {
        return accntInfo;
    }

    public void setAccntInfo(FundAccount accntInfo) {
        this.accntInfo = accntInfo;
    }
}
