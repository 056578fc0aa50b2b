/*
 * Runs one request synchronously. The pack factory turns the ask into a NetAsk, and Init fills in
 * host, port and path from Config. An HttpNetService created on first use sends the request, and
 * the factory decodes the returned bytes into the typed response. On failure the caller gets the
 * ask's default response carrying the network result code and error message. When
 * TextUtils.IsPerformanceText is set, the first successful reply for each ask class is cached in
 * data and replayed without a network call. Config and a pack factory must be set before use.
 */
package com.elrotro.wtrade.quoteadapt.oper.serverlet;

import com.elrotro.wtrade.quoteadapt.oper.base.IAsk;
import com.elrotro.wtrade.quoteadapt.oper.base.IPackFactory;
import com.elrotro.wtrade.quoteadapt.oper.base.IResponse;
import com.elrotro.wtrade.quoteadapt.oper.execption.CMSExecption;
import com.elrotro.wtrade.quoteadapt.oper.nettool.HttpNetService;
import com.elrotro.wtrade.quoteadapt.oper.nettool.INetService;
import com.elrotro.wtrade.quoteadapt.oper.nettool.NetAsk;
import com.elrotro.wtrade.quoteadapt.oper.nettool.NetResponse;
import com.elrotro.wtrade.quoteadapt.system.tool.TextUtils;

import java.util.HashMap;

/**
 * 原创服务
 * 
 */
public class CMSServerlet extends SyncServerlet {
    /**
     * 服务的配置信息
     */
    public ServiceConfig Config;
    /**
     * 封包工厂类
     */
    private IPackFactory packFactory;

    public IResponse getResponse(IAsk ask) throws CMSExecption {
        // Each call appends four timestamps to the ask on either path: before packing, after
        // packing, and around decoding or error handling.
        ask.Add(System.currentTimeMillis());
        IResponse res = null;
        INetService mNetService = GetNetService();
        IPackFactory pack = getPackFactory();
        NetAsk netAsk = (NetAsk) pack.toNetAsk(ask);
        // Throws CMSExecption when Config is null, before any network traffic.
        Init(netAsk);
        ask.Add(System.currentTimeMillis());
        NetResponse netResponse = null;
        if (TextUtils.IsPerformanceText) {
            if (data == null) {
                data = new HashMap();
            }
            byte[] bs = null;
            // The cache key is the ask's class, not its content, so asks of the same type with
            // different parameters get the same cached bytes.
            bs = (byte[]) data.get(ask.getClass());
            if (bs == null) {
                netResponse = mNetService.getResponse(netAsk);
                // Only successful replies are cached, so a failed call goes to the network again
                // next time.
                if (netResponse.isOk()) {
                    data.put(ask.getClass(), netResponse.data);
                }
            } else {
                // A synthetic OK response wraps the cached bytes so the decoding below runs
                // unchanged.
                netResponse = new NetResponse(netAsk);
                netResponse.nResult = IResponse.ResponseState.N_OK;
                netResponse.data = bs;
            }
        } else {
            netResponse = mNetService.getResponse(netAsk);
        }
        if (netResponse.isOk()) {
            // Upload and download sizes are recorded only on success, and a null body counts as 0.
            ask.upLoadLength = (netAsk.content == null) ? 0
                    : netAsk.content.length;
            ask.downLoadLength = (netResponse.data == null) ? 0
                    : netResponse.data.length;
            byte[] nData = netResponse.data;
            ask.Add(System.currentTimeMillis());
            res = pack.getResponse(ask, nData);
            // The state is set to OK after decoding, whatever the factory left in it.
            res.nResult = IResponse.ResponseState.N_OK;
            ask.Add(System.currentTimeMillis());
        } else {
            ask.Add(System.currentTimeMillis());
            // On error the caller still receives the ask's own response object, with the state and
            // message copied from the network result.
            res = ask.getResponse();
            res.nResult = netResponse.nResult;
            res.message = netResponse.getErrMsg();
            ask.Add(System.currentTimeMillis());
        }
        return res;
    }

    /**
     * Raw reply bytes keyed by ask class; the map is created lazily and used only when
     * IsPerformanceText is set.
     */
    protected HashMap data;

    /**
     * 初始化netAsk
     * 
     * @throws CMSExecption
     */
    private void Init(NetAsk netAsk) throws CMSExecption {
        if (Config == null)
            throw new CMSExecption("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
        netAsk.IP = Config.Ip;
        netAsk.port = Config.Port;
        netAsk.bPath = Config.bPath;
    }

    private INetService _netService;

    /**
     * 网络服务
     */
    private INetService GetNetService() {
        // Created on first use and then shared by every later call on this instance.
        if (_netService == null) {
            _netService = new HttpNetService();
        }
        return _netService;
    }

    public IPackFactory getPackFactory() {
        return packFactory;
    }

    public void setPackFactory(IPackFactory factory) {
        packFactory = factory;
    }
}
