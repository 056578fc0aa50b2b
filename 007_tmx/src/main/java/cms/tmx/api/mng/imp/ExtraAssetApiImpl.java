/*
 * Wraps the extra-asset operations of a remote service behind IExtraAssetApi. Each method builds a
 * protobuf request stamped with the operator from the injected BaseApiImpl, puts it on a fresh
 * MEvent, and passes it to action with the injected ExtraAssetDefine and an operation code. It
 * then reads the reply back from the same event. checkStatus runs on the returned status before
 * any result is used, so a failed status surfaces as an MException instead of a partial result.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.IExtraAssetApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.product.PProduct;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ExtraAssetApiImpl extends CallApi implements IExtraAssetApi {

	@Inject
	private BaseApiImpl bmi;

	@Inject
	private MngServiceDefines.ExtraAssetDefine ext;

	@Override
	public List<PProduct.ExtraAsset> GetExtraAssetList(String productId) throws MException {
		MEvent event = new MEvent();
		List<String> list = new LinkedList<String>();
		list.add(productId);
		PProduct.GetExtraAssetsReq.Builder builder = PProduct.GetExtraAssetsReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.addAllProductId(list);
		event.setObj(builder.build());
		action(ext, "763", event);
		PProduct.GetExtraAssetsResp resp = event.getObj(PProduct.GetExtraAssetsResp.class);
		event.getObj(PProduct.GetExtraAssetsResp.class);
		checkStatus(resp.getStatus());
		return resp.getAssetList();
	}

	@Override
	public PBase.OpStatus addExtraAsset(PProduct.ExtraAsset asset) throws MException {
		MEvent event = new MEvent();
		PProduct.NewExtraAssetReq.Builder builder = PProduct.NewExtraAssetReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setAsset(asset);
		event.setObj(builder.build());
		action(ext, "760", event);
		checkStatus(event.getObj());
		PBase.OpStatus status = PBase.OpStatus.class.cast(event.getObj());
		return status;
	}

	@Override
	public void deleteExtraAsset(String id) throws MException {
		MEvent event = new MEvent();
		PProduct.DeleteExtraAssetReq.Builder builder = PProduct.DeleteExtraAssetReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setId(id);
		event.setObj(builder.build());
		action(ext, "761", event);
		checkStatus(event.getObj());
	}

}
