/*
 * Keeps one shared observable list of broker entities, rebuilt from the broker API, and turns
 * entities into protobuf broker messages for add and update calls. queryBrokerList clears and
 * refills the same list object before returning it, so any view bound to that list sees each
 * refresh. getBroker searches only what the last query loaded.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IBrokerApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.broker.PBroker;
import cms.tmx.entity.Broker;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IBrokerService;

import java.util.List;

import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class BrokerMngServiceImpl implements IBrokerService {
	
	@Inject
	private IBrokerApi api;

	@Inject
	private MObjFactory of;
	

	private ObservableList<Broker> listBroker = FxUtils.newList();
	
	@Override
	public ObservableList<Broker> queryBrokerList() throws MException{
		getBrokerListDeatil();
		return listBroker;
	}
	@Override
	public Broker getBroker(String id){
		for(Broker b : listBroker){
			if (b.getCode().equals(id)){
				return b;
			}
		}
		return null;
	}
	private List<Broker> getBrokerListDeatil() throws MException{
		listBroker.clear();
		List<PBroker.Broker> list = api.getBrokerList();
		list.forEach(item ->{
			Broker broker = of.create(Broker.class);
			broker.update(item);
			listBroker.add(broker);
		});
		return listBroker;
	}
	@Override
	public String addBroker(Broker broker) throws MException {
		// No id is set here, unlike updateBroker; the API returns the id of the new record.
		PBroker.Broker.Builder builder = PBroker.Broker.newBuilder();
		builder.setName(broker.getName());
		builder.setFullName(broker.getFullName());
		builder.setBrokerId(broker.getCode());
		builder.addAllBusinessTypes(broker.getTypes());
		String id = api.addBroker(builder.build());
		return id;
	}
	@Override
	public void updateBroker(Broker broker) throws MException {
		PBroker.Broker.Builder builder = PBroker.Broker.newBuilder();
		// The id set here tells the API which existing record this message replaces.
		builder.setId(broker.getId());
		builder.setName(broker.getName());
		builder.setFullName(broker.getFullName());
		builder.setBrokerId(broker.getCode());
		builder.addAllBusinessTypes(broker.getTypes());
		api.updateBroker(builder.build());
	}
}
