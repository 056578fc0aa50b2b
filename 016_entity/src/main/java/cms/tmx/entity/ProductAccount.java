/*
 * Sends each update call by argument type: a Product goes to the Product overload, and every other
 * object, null included, falls through to Account's update, so account data and product data
 * arrive in separate calls.
 */
package cms.tmx.entity;

/**
 * Account shown with the product it belongs to. update takes the account as Account does, and a
 * Product fills the product's id and name.
 */
public class ProductAccount extends Account {

	@Override
	public void update(Object obj) {
		if (obj instanceof Product) {
			update((Product) obj);
		} else {
			super.update(obj);
		}
	}

	/**
	 * A null product, e.g. an account whose product is not cached, leaves the product unchanged.
	 */
	public void update(Product product) {
		if (product == null) {
			return;
		}
		setProductId(product.getId());
		setProductName(product.getName());
	}
}
