/*
 * Callback that fills one page; QueryByPage calls it once per page.
 */
package cms.tmx.query.utils;

import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MException;

public interface IQueryByPage<K, P, S> {

    void query(IPageInTurn<K, P, S> pt) throws MException;

}
