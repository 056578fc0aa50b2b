/*
 * Creates Product objects with clones of a post status template and a product type template, both
 * built once in init after injection. Calling create first would dereference null templates.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Product;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class ProductFactory {
	private MxNode nodeStatus;
	private MxNode nodeType;
	@Inject
	private MObjFactory of;

	@PostConstruct
	public void init() {
		nodeStatus = MxNodeFactory.create("post_status", "");
		nodeType = MxNodeFactory.create("productType", "");
	}

	public Product create() {
		Product product = new Product();
		product.setStatus(nodeStatus.clone());
		product.setType(nodeType.clone());
		return product;
	}

	

}
