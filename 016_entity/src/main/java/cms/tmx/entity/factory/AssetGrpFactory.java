/*
 * Builds AssetGrp objects whose type is a clone of one "assetgrp_type" prototype with an empty
 * default, created in init once the singleton is injected.
 */
package cms.tmx.entity.factory;

import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class AssetGrpFactory {
	private MxNode nodeType;

	@PostConstruct
	public void init() {
		nodeType = MxNodeFactory.create("assetgrp_type", "");
	}

	public AssetGrp create() {
		AssetGrp assetGrp = new AssetGrp();
		assetGrp.setType(nodeType.clone());
		return assetGrp;
	}
}
