/*
 * A shared singleton model that holds a list of positions for fund transfers in and out; the list
 * starts empty and getList returns the same mutable instance, so callers fill and read it
 * directly.
 */
package cms.tmx.trade.models;

import cms.tmx.api.trade.IQueryPositionsApi;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.utils.QueryModel;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/***
 *<pre>
 *描述：转入转出Model
 *</pre>
 */
@Creatable
@Singleton
public class TransferFundModel extends MxModel {
	@Inject
	protected IQueryPositionsApi apiPosition; // 持仓查询api
	@Inject
	protected MObjFactory of;
	@Inject
	protected QueryModel qm;
	@Inject
	protected PositionFactory fPosition;

	private List<CcsPosition> list = new LinkedList<>();

	public List<CcsPosition> getList() {
		return list;
	}

}
