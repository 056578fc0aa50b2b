/*
 * Lists, creates and updates brokers over the broker service. Each call sends a protobuf request
 * stamped with the current operator through action on a fresh MEvent. It then status-checks the
 * reply found on that same event.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.IBrokerApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.broker.PBroker;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class BrokerApiImpl extends CallApi implements IBrokerApi {

	/**
	 * Supplies the operator identity attached to every broker request.
	 */
	@Inject
	private BaseApiImpl bmi;

	@Inject
	private MngServiceDefines.BrokerServiceDefine bro;

	public BrokerApiImpl() {
	}

	@Override
	public List<PBroker.Broker> getBrokerList() throws MException {
		MEvent event = new MEvent();
		PBroker.GetBrokersReq.Builder hBuilder = PBroker.GetBrokersReq.newBuilder();
		hBuilder.setOpUser(bmi.getOpUser());
		event.setObj(hBuilder.build());
		action(bro, "313", event);
		PBroker.GetBrokersResp resp = event.getObj(PBroker.GetBrokersResp.class);
		// The list is returned only after the status check passes.
		checkStatus(resp.getStatus());
		return resp.getBrokerList();
	}

	@Override
	public String addBroker(PBroker.Broker broker) throws MException {
		MEvent event = new MEvent();
		PBroker.NewBrokerReq.Builder builder = PBroker.NewBrokerReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setBroker(broker);
		PBroker.NewBrokerReq obj = builder.build();
		event.setObj(obj);
		action(bro, "310", event);
		// The whole reply is checked and then cast to OpStatus, whose data field is the result
		// returned to the caller; a reply of another type would throw ClassCastException at the
		// cast.
		checkStatus(event.getObj());
		PBase.OpStatus status = PBase.OpStatus.class.cast(event.getObj());
		return status.getData();
	}

	@Override
	public void updateBroker(PBroker.Broker broker) throws MException {
		MEvent event = new MEvent();
		PBroker.UpdateBrokerReq.Builder builder = PBroker.UpdateBrokerReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setBroker(broker);
		PBroker.UpdateBrokerReq obj = builder.build();
		event.setObj(obj);
		action(bro, "312", event);
		// Update returns nothing; success is simply the absence of an MException.
		checkStatus(event.getObj());
	}
}
