/*
 * Fetches every interface record of the access hierarchy in pages of PAGE_SIZE rows. It sends one
 * request per page through action with the hierarchy service define and stops when the reply says
 * there are no more.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.IInterfaceApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.hierarchy.PRbac;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class IntefaceApiImpl extends CallApi implements IInterfaceApi {

	@Inject private BaseApiImpl bai;
	
	@Inject private MngServiceDefines.HierachyServiceDefine hs;
	
	private static final int		PAGE_SIZE	= 200;

	@Override
	public List<PRbac.Interface> getAllInterface() throws MException {
		// Pages are appended in request order.
		List<PRbac.Interface> list = new LinkedList<>();
		boolean hasMore = false;
		int i = 0;
		do {
			MEvent event = new MEvent();
			PRbac.GetAllInterfacesReq.Builder builder = PRbac.GetAllInterfacesReq.newBuilder();
			builder.setOpUser(bai.getOpUser());
			PBase.Pager.Builder pBuilder = PBase.Pager.newBuilder();
			pBuilder.setPageSize(PAGE_SIZE);
			// Row offsets advance by PAGE_SIZE on each pass (1, 201, 401). The loop ends on the
			// first reply whose pagination has hasMore false.
			pBuilder.setStartRow(PAGE_SIZE * i++ + 1);
			builder.setPager(pBuilder.build());
			event.setObj(builder.build());
			action(hs, "607", event);
			PRbac.GetAllInterfacesResp resp = event.getObj(PRbac.GetAllInterfacesResp.class);
			checkStatus(resp.getStatus());
			list.addAll(resp.getInterfaceList());
			hasMore = resp.getPagination().getHasMore();
		} while (hasMore);
		return list;
	}

}
