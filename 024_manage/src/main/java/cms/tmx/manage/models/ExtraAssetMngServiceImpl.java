/*
 * Connects the extra-asset API to the UI entity model. Reads come back as ExtraAsset entities in
 * an observable list. Adds are converted into a PProduct.ExtraAsset message before they are sent.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IExtraAssetApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.product.PProduct;
import cms.tmx.entity.ExtraAsset;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IExtraAssetService;

import java.util.List;

import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ExtraAssetMngServiceImpl implements IExtraAssetService {

	@Inject
	private MObjFactory of;

	@Inject
	private IExtraAssetApi extApi;

	/**
	 * A single list reused by every getExtraAssetList call.
	 */
	private ObservableList<ExtraAsset> list = FxUtils.newList();

	@Override
	public ObservableList<ExtraAsset> getExtraAssetList(String productId) throws MException {
		// Cleared and refilled in place, so anything holding an earlier result now shows this
		// product's assets; if the API throws, the list stays empty.
		list.clear();
		List<PProduct.ExtraAsset> assets = extApi.GetExtraAssetList(productId);
		for (PProduct.ExtraAsset asset : assets) {
			// Each entity is made by the object factory and then filled from the message by
			// update.
			ExtraAsset accntGrp = of.create(ExtraAsset.class);
			accntGrp.update(asset);
			list.add(accntGrp);
		}
		return list;
	}

	@Override
	public PBase.OpStatus addExtraAsset(cms.tmx.entity.ExtraAsset extraAsset) throws MException {
		cms.tmx.datatype.proto.product.PProduct.ExtraAsset.Builder buildEx = cms.tmx.datatype.proto.product.PProduct.ExtraAsset
				.newBuilder();
		buildEx.setAssetName(extraAsset.getName());
		buildEx.setAssetType(extraAsset.getType().getRaw());
		buildEx.setProductId(extraAsset.getProductId());
		buildEx.setCurrency(extraAsset.getCurrency().getRaw());
		buildEx.setEffectiveTime(extraAsset.getEffectiveTime());
		buildEx.setLastUpdateTime(extraAsset.getLastUpdateTime());
		// The value is held as text; text that is not numeric throws NumberFormatException before
		// the API is called.
		buildEx.setNetValue(Double.parseDouble(extraAsset.getValue()));
		return extApi.addExtraAsset(buildEx.build());
	}

	@Override
	public void deleteExtraAsset(String id) throws MException {
		extApi.deleteExtraAsset(id);

	}

}
