/*
 * Builds a user authentication request, sends it through the inherited action call and then passes
 * the event's object to checkStatus. The request carries the operator user and ids from baseApi, a
 * fixed FUTURES market group and the caller's identifiers. For type 1 it packs a certification
 * payload; for type 2 it packs a system-information payload with the operator IP, a port and the
 * current local time. Any other type sends the request with no packed object.
 */
package cms.tmx.deepsupervise.impl;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.deepsupervise.IDeepSuperviseApi;
import cms.tmx.define.MxDict;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The injector sets the four fields after construction, so they are still null inside any
 * constructor.
 */
@Creatable
public class DeepSuperviseApiImpl extends CallApi implements IDeepSuperviseApi{
	@Inject
	private TradeServiceDefines.DeepSuperviseServiceDefine ds;

	@Inject
	private IBaseApi baseApi;

	@Inject
	private MConfService cs;
	
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	@Override
	public void userAuthenticateRequest(String brokerId,String extAccntId,String investorId,int type,byte[] info,String appId,String token) throws MException {
		MEvent event = new MEvent();
		PMainTenance.UserAuthenticateRequest.Builder uab = PMainTenance.UserAuthenticateRequest.newBuilder();
		uab.setOpUser(baseApi.getOpUser());
        uab.setMarketGrp("FUTURES");
        // The session id joins the user id and the operator's uuid with "|", e.g. "u7|ab12".
        uab.setSessionUuid(baseApi.getUserId() + "|" + baseApi.getOpUser().getUuid());
		uab.setBrokerId(brokerId);
		uab.setExtAccntId(extAccntId);
		uab.setInvestorId(investorId);
		uab.setAuthTypeValue(type);
		//证书
		if(type == 1){
			PMainTenance.UserCertification.Builder certb = PMainTenance.UserCertification.newBuilder();
			certb.setAppId(appId);
			certb.setAuthCode(token);
			// Protobuf builders refuse null, so a null info, appId or token fails here with an
			// exception before anything is sent.
			certb.setCertInInformationBytes(ByteString.copyFrom(info));
			uab.setObject(Any.pack(certb.build()));
		}
		//系统信息
		else if(type == 2){
			PMainTenance.UserSystemInformation.Builder infob = PMainTenance.UserSystemInformation.newBuilder();
			infob.setAppId(appId);
			infob.setAuthCode(token);
			infob.setPublicIp(baseApi.getOpUser().getIp());
			// If getInt("port") returns 0, the port falls back to "53460"; otherwise the value
			// from get("port") is turned into a string.
			infob.setPublicPort(eCore.getInt("port") == 0 ? "53460" : eCore.get("port")+"");
			// The format is built per call and uses the JVM's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			infob.setLoginTime(sdf.format(new Date()));
			infob.setSystemInformation(ByteString.copyFrom(info));
			uab.setObject(Any.pack(infob.build()));
		}
		event.setObj(uab.build());
		// The event holding the request goes to action; checkStatus then inspects whatever object
		// the event holds once action returns.
		action(ds, "403", event);
		checkStatus(event.getObj());
	}
}
