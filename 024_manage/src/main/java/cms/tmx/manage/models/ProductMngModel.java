/*
 * Holds a shared Product and parent Party through plain getters and setters; as an injected
 * @Singleton, classes in the same context read and write the same two values.
 */
package cms.tmx.manage.models;

import cms.tmx.entity.Party;
import cms.tmx.entity.Product;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ProductMngModel {
	private Product commonProduct;
	private Party parentParty;

	public Product getCommonProduct() {
		return commonProduct;
	}

	public void setCommonProduct(Product commonProduct) {
		this.commonProduct = commonProduct;
	}

	public Party getParentParty() {
		return parentParty;
	}

	public void setParentParty(Party parentParty) {
		this.parentParty = parentParty;
	}
}
