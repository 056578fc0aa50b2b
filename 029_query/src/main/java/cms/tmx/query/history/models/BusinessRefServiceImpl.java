/*
 * Maps business reference records between the BusinessRef entity and the protobuf BusinessRefData
 * used by the remote API, for listing, adding and deleting them.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.trade.IBusinessRefApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.trade.PMiscService;
import cms.tmx.entity.trade.BusinessRef;
import cms.tmx.query.history.IBusinessRefService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class BusinessRefServiceImpl implements IBusinessRefService {
	@Inject
	protected IBusinessRefApi busiApi;

	@Inject
	protected BusinessRef ref;
	
	@Override
	public List<BusinessRef> query() throws MException {
		List<BusinessRef> busiList = new ArrayList<>();
		// Each remote record becomes a new entity, so the returned list shares no objects with the
		// injected ref field.
		List<PMiscService.BusinessRefData> pBusiList = busiApi.getBusiList();
		for(PMiscService.BusinessRefData busi : pBusiList) {
			BusinessRef ref = new BusinessRef();
			ref.update(busi);
			busiList.add(ref);
		}
		return busiList;
	}

	@Override
	public void addBusinessRef(BusinessRef ref) throws MException {
		PMiscService.BusinessRefData.Builder builder = PMiscService.BusinessRefData.newBuilder();
		builder.setBusinessCode(ref.getBusinessCode());
		builder.setBusinessName(ref.getBusinessName());
		builder.setSide(ref.getSide().getRaw());
		// The raw text of the source flag is parsed as an integer, so a non-numeric value throws
		// NumberFormatException before anything is sent.
		builder.setSourceFlag(Integer.valueOf(ref.getSourceFlag().getRaw()));
		busiApi.addBusi(builder.build());
	}

	@Override
	public void delBusinessRef(BusinessRef ref) throws MException {
		PMiscService.BusinessRefData.Builder builder = PMiscService.BusinessRefData.newBuilder();
		// Deletion sends only the id; the other fields of ref are not copied.
		builder.setId(ref.getId());
		busiApi.delBusi(builder.build());
	} 

}
