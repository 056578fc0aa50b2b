/*
 * Sends mise algorithm orders, cancels and history queries as JSON text through the inherited
 * action call and checks the reply. Each method puts the request string in an MEvent, tags it with
 * parse.type mise.json, and calls action with the injected adj define and a function number: 500
 * order, 502 cancel, 503 query. It then reads the reply MEvent that action leaves in the event's
 * obj. When ret_code is not "0", it throws MException with code 700000 plus that number.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.trade.IAlgoMiseTradeApi;
import cms.tmx.api.trade.info.MiseRequset;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * mise算法交易 Api
 */
@Singleton
@Creatable
public class AlgoMiseTradeApiImpl extends CallApi implements IAlgoMiseTradeApi {

    private static final Logger logger = LogManager.getLogger(AlgoMiseTradeApiImpl.class);
    /**
     * Service define passed to every action call here; it stays null if the class is built without
     * injection.
     */
    @Inject
    private TradeServiceDefines.AlgoPosiAdjServiceDefine adj;
    private Gson gson = new Gson();

    @Override
    public MEvent queryMise(String accId, String start_date, String end_date, String nextIndex)throws MException{
        // An empty misecode makes queryAlgoStrategy ask for the summary, is_summary 1.
        return queryAlgoStrategy(accId, start_date, end_date, nextIndex, "");
    }

    @Override
    public MEvent queryMiseDetails(String accId, String start_date, String end_date, String nextIndex, String misecode)throws MException{
        // A non-empty misecode narrows the query to one algo order's details, is_summary 0.
        return queryAlgoStrategy(accId, start_date, end_date, nextIndex, misecode);
    }

    /**
     * Every string argument must be non-null, since isEmpty is called on each; an empty string
     * just leaves that field out. For example, acctId A1 with all others empty sends
     * {"biz_acct":"A1","is_summary":"1"}.
     */
    private MEvent queryAlgoStrategy(String acctId, String start_date, String end_date, String nextIndex, String misecode)throws MException{
        MEvent event = new MEvent();
        JsonObject mise = new JsonObject();
        mise.addProperty("biz_acct", acctId);
        if(!misecode.isEmpty()) {
            mise.addProperty("algo_order_id", misecode);
            mise.addProperty("is_summary", "0");
        }else{
            mise.addProperty("is_summary", "1");
        }
        if(!start_date.isEmpty()) {
            mise.addProperty("start_date", start_date);
        }
        if(!end_date.isEmpty()) {
            mise.addProperty("end_date", end_date);
        }
        if(!nextIndex.isEmpty()) {
            mise.addProperty("algo_order_id_index", nextIndex);
        }
        event.setObj(mise.toString());
        event.put("parse.type", "mise.json");
        logger.info("mise历史查询 " + mise.toString());
        action(adj, "503", event);

        // action must replace the event's obj with the parsed reply; anything other than an MEvent
        // there makes this cast throw ClassCastException.
        MEvent obj = (MEvent) event.getObj();
        String ret_code = (String) obj.get("ret_code");
        logger.info("mise历史查询响应 " + ret_code);
        // A missing ret_code also counts as failure, because the constant is on the left of
        // equals.
        if (!"0".equals(ret_code)) {
            String ret_msg = (String) obj.get("ret_msg");
            MException me = new MException(700503, ret_msg);
            throw me;
        }
        return obj;
    }


    @Override
    public MEvent miseOrder(JsonObject jsObj)throws MException {
        // The JsonObject is sent as it stands and, unlike the MiseRequset overload, is not logged.
        MEvent event = new MEvent();
        event.setObj(jsObj.toString());
        event.put("parse.type", "mise.json");
        action(adj, "500", event);

        MEvent obj = (MEvent) event.getObj();
        String ret_code = (String) obj.get("ret_code");
        if (!"0".equals(ret_code)) {
            String ret_msg = (String) obj.get("ret_msg");
            MException me = new MException(700500, ret_msg);
            throw me;
        }
        return obj;
    }

    @Override
    public MEvent miseOrder(MiseRequset miseRequset) throws MException {
        MEvent event = new MEvent();
        // Gson turns the request's fields into the JSON body, which is logged before sending.
        String s = gson.toJson(miseRequset);
        event.setObj(s);
        event.put("parse.type", "mise.json");
        logger.info("mise算法下单参数：" + s);
        action(adj, "500", event);

        MEvent obj = (MEvent) event.getObj();
        String ret_code = (String) obj.get("ret_code");
        if (!"0".equals(ret_code)) {
            String ret_msg = (String) obj.get("ret_msg");
            MException me = new MException(700500, ret_msg);
            throw me;
        }
        return obj;
    }
    @Override
    public MEvent miseCancelOrder(JsonObject jsObj)throws MException {
        // Cancel uses function 502 and reports failure as 700502.
        MEvent event = new MEvent();
        event.setObj(jsObj.toString());
        event.put("parse.type", "mise.json");
        action(adj, "502", event);

        MEvent obj = (MEvent) event.getObj();
        String ret_code = (String) obj.get("ret_code");
        if (!"0".equals(ret_code)) {
            String ret_msg = (String) obj.get("ret_msg");
            MException me = new MException(700502, ret_msg);
            throw me;
        }
        return obj;
    }
}
