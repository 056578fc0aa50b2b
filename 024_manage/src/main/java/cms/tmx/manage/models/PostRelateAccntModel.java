/*
 * Builds product-account rows for one party. It loads the party's products, indexes them by id,
 * and fetches all accounts of those product ids in one call. It then merges each account with its
 * product into a new ProductAccount. An empty partyId returns an empty list without any service
 * call.
 */
package cms.tmx.manage.models;

import cms.tmx.core.MException;
import cms.tmx.entity.Account;
import cms.tmx.entity.Product;
import cms.tmx.entity.ProductAccount;
import cms.tmx.entity.factory.AccountFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PostRelateAccntModel {

	private static final Logger logger = LogManager.getLogger(PostRelateAccntModel.class);

	@Inject
	private ProductMngServiceImpl productMng;

	@Inject
	private AccountMngServiceImpl accountMng;
	
	@Inject
	private AccountFactory af;
	
	public List<ProductAccount> query(String partyId) throws MException {
		List<ProductAccount> pl = new LinkedList<ProductAccount>();
		if(partyId.isEmpty()) {
			return pl;
		}
		
		List<Product> listProduct = productMng.getProducts(partyId);
		
		List<String> ids = new LinkedList<String>();
		Map<String, Product> m = new HashMap<String, Product>();
		for (Product item : listProduct) {
			ids.add(item.getId());
			m.put(item.getId(), item);
		}
		List<Account> l = accountMng.getAccountListByProduct(ids);
		
		for (Account a : l) {
			ProductAccount pa = af.createProductAccount();
			pa.update(a);
			// The product is found through the account's productId in the map built above.
			pa.update(m.get(a.getProductId()));
			pl.add(pa);
		}
		return pl;
	}
}
