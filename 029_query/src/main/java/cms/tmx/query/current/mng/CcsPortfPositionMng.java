/*
 * Position manager for CCS portfolio sub-accounts, built on PositionMng's apiPosition, fPosition,
 * object factory and current fund. The explicit queries call portfQuery and convert each
 * SubPosition with fPosition, dropping null results. The no-argument query pages through the sub
 * positions of the current sub fund account with QueryByPage. An input or fund of the wrong type
 * yields an empty collection rather than an error.
 */
package cms.tmx.query.current.mng;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.query.utils.QueryByPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CcsPortfPositionMng extends PositionMng {
	@Inject
	private IPortfolioApi portFolioApi;
	@Inject
	private IBaseApi iba;

	@Override
	public List<Position> query(Position position) throws MException {
		// A position that is not a CcsPortfPosition returns an empty list without calling the API.
		if (!(position instanceof CcsPortfPosition)) {
			return new ArrayList<>();
		}
		CcsPortfPosition portfPosition = CcsPortfPosition.class.cast(position);
		return createPositionList(apiPosition.portfQuery(portfPosition));
	}

	@Override
	public Set<Position> query() throws MException {
		// clearQuery runs before the type check, so it happens even when an empty set is returned.
		clearQuery();
		FundAccount fund = getFund();
		if (!(fund instanceof CcsSubFundAccount)) {
			return new HashSet<>();
		}
		CcsSubFundAccount ccsSubFundAccount = CcsSubFundAccount.class.cast(fund);
		return queryByPage(ccsSubFundAccount.getSubAccntId());
	}

	private Set<Position> queryByPage(String subAccntId) throws MException {
		// A synchronized set, because the page callback below adds to it once for every page
		// fetched.
		Set<Position> setPosition = Collections.synchronizedSet(new HashSet<>());
		QueryByPage<String, String, PPositionService.SubPosition> query = of.create(QueryByPage.class);
		query.queryByPage(page -> {
			// Each call fills the page object, and transferSubPosition then reads that page's rows
			// from getResList.
			apiPosition.querySubPositionsInTurn(page, subAccntId, getMarketGrp());
			transferSubPosition(setPosition, page);
		});
		return setPosition;
	}

	private void transferSubPosition(Set<Position> setPosition, IPageInTurn<String, String, PPositionService.SubPosition> page) {
		for (PPositionService.SubPosition pSubPosition : page.getResList()) {
			Position position = fPosition.create(pSubPosition);
			if (position != null) {
				setPosition.add(position);
			}
		}
	}

	/**
	 * Queries by sub fund, sub security and market group directly, with no type check on the
	 * current fund.
	 */
	public List<Position> query(String subFund, String subSec, String mktGrp) throws MException {
		return createPositionList(apiPosition.portfQuery(subFund, subSec, mktGrp));
	}

	private List<Position> createPositionList(List<PPositionService.SubPosition> listSrc) {
		List<Position> listPosition = new LinkedList<>();
		for (PPositionService.SubPosition item : listSrc) {
			Position position = fPosition.create(item);
			if (position != null) {
				listPosition.add(position);
			}
		}
		return listPosition;
	}
}
