/*
 * Declares listing, adding and deleting BusinessRef entries; add and delete return nothing, and
 * each operation may throw MException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.BusinessRef;

import java.util.List;

public interface IBusinessRefService {

	List<BusinessRef> query() throws MException;

	void addBusinessRef(BusinessRef business) throws MException;

	void delBusinessRef(BusinessRef business) throws MException;
}
