/*
 * Declares a creatable model extending MxModel with an injected object factory, history position
 * query API and query model; query is synchronized, so calls on one instance run one at a time.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.trade.IPositionHisQueryApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.utils.QueryModel;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PositionHisModel<T> extends MxModel {
	@Inject
	protected MObjFactory of;

	@Inject
	protected IPositionHisQueryApi<T> positionHisQueryApi;

	@Inject
	protected QueryModel model;

	public synchronized void query(HisQueryPage<T> positionPage) throws MException {
	}
}
