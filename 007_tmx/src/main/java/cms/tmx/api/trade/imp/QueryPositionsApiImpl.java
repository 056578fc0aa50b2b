package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.api.trade.IQueryPositionsApi;
import cms.tmx.api.trade.info.ICcsPortfPostQueryInfo;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.api.trade.info.IPositionQueryInfo;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PCtpExtra;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.datatype.proto.PBase;

import com.google.protobuf.Any;
import com.google.protobuf.Message;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Query API for external and sub-account positions; the list queries fetch every page by
 * recursion, the "in turn" methods fetch one page per call.
 */
@Creatable
public class QueryPositionsApiImpl extends CallApi implements IQueryPositionsApi {

	@Inject
	private BaseApiImpl bmi;
	@Inject
	private TradeServiceDefines.QueryServiceDefine qs;

	/**
	 * Passes a null query info, so the request is built from the account and market group alone.
	 */
	@Override
	public List<PPositionService.ExtPosition> query(String acc, String marketGrp) throws MException {

		// invoking the private query method
		return query(acc, marketGrp, null);
	}

	/**
	 * Empty account and market group are passed, but they go unused because a non-null query info
	 * takes over the request.
	 */
	@Override
	public List<PPositionService.ExtPosition> query(IPositionQueryInfo queryInfo) throws MException {

		// invoking private query method
		return query("", "", queryInfo);
	}

	private List<PPositionService.ExtPosition> query(String acc, String marketGrp, IPositionQueryInfo queryInfo) throws MException {

		// One list is filled by every recursive page call, so all pages end up in a single result.
		List<PPositionService.ExtPosition> extPositionList = new LinkedList<>();

		// starting from the default page
		PBase.Page defPage = bmi.getDefPage();

		// invoking private query external position by page method
		queryExtPositionsByPage(acc, marketGrp, queryInfo, extPositionList, defPage, 0);

		return extPositionList;
	}

	/**
	 * Recursive page fetch; i counts the pages already fetched, and the recursion depth grows by
	 * one per page of the total.
	 */
	private void queryExtPositionsByPage(String acc, String marketGrp, IPositionQueryInfo queryInfo, List<PPositionService.ExtPosition> extPositionList, PBase.Page page, int i) throws MException {

		// initializing event
		MEvent event = new MEvent();

		// initializing the request
		PPositionService.GetExtPositionsReq.Builder builder = PPositionService.GetExtPositionsReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());

		// without query info only account and market group are sent
		if (queryInfo == null) {

			// The operator user is set again here, repeating the value set just above.
			builder.setOpUser(bmi.getOpUser());
			builder.setMarketGrp(marketGrp);
			builder.setExtAccntId(acc);
			builder.setPage(page);

		} else {

			// sending the request with the query info attributes and page
			builder.setMarketGrp(queryInfo.getMktGroupInfo());
			builder.setExtAccntId(queryInfo.getExtAccntIdInfo());
			builder.setInstrument(queryInfo.getSecIdInfo());
			builder.setMarket(queryInfo.getMktInfo());
			builder.setExtSecAccntId(queryInfo.getExtSecAccIdInfo());
			builder.setPage(page);

			Message message = null;

			// if market group is "FUTURES" the CTP extra request is attached
			if (queryInfo.getMktGroupInfo().equals("FUTURES")) {

				PCtpExtra.CTPExtPositionReq.Builder extra = PCtpExtra.CTPExtPositionReq.newBuilder();

				// hedge flag is only set when given
				if (!queryInfo.getHedgeFlagInfo().equals("")) {

					// Integer.parseInt throws NumberFormatException on a non-numeric hedge flag;
					// the empty check only skips "".
					extra.setHedgeFlag(Integer.parseInt(queryInfo.getHedgeFlagInfo()));
				}

				// position direction is only set when given
				if (!queryInfo.getPstDirInfo().equals("")) {

					extra.setPosiDirection(Integer.parseInt(queryInfo.getPstDirInfo()));

				}

				message = extra.build();
				// The CTP extra is packed as an Any, so the receiving side must unpack it by its
				// type.
				builder.setObject(Any.pack(message));

			}
		}

		// position setting type 1
		PField.PositionSettingType set = PField.PositionSettingType.forNumber(1);
		// Setting type 1 is sent for every external-position query, with or without query info.
		builder.setSettingType(set);

		// setting the built request in the obj parameter of the event
		event.setObj(builder.build());

		// invoking the action and getting a response
		action(qs, "256", event);

		// The response status is not checked here, so only an exception from action stops the
		// loop.
		PPositionService.GetExtPositionsResp resp = event.getObj(PPositionService.GetExtPositionsResp.class);

		// adding the position list to extPositionList
		extPositionList.addAll(resp.getPositionList());

		// if more rows remain than already fetched, query the next page
		if (resp.getPage().getTotalRow() > page.getPageSize() * (++i)) {

			PBase.Page.Builder pageBuilder = page.toBuilder();

			// the next page starts after the rows already fetched
			pageBuilder.setStartRow(page.getPageSize() * i + 1);

			// invoking queryExtPositionsByPage recursively
			queryExtPositionsByPage(acc, marketGrp, queryInfo, extPositionList, pageBuilder.build(), i);
		}

	}

	@Override
	public List<PPositionService.SubPosition> portfQuery(String subFundAccntId, String subSecAccntId, String marketGrp) throws MException {

		// invoking the private portfQuery method
		return portfQuery(subFundAccntId, subSecAccntId, marketGrp, null);
	}

	@Override
	public List<PPositionService.SubPosition> portfQuery(ICcsPortfPostQueryInfo queryInfo) throws MException {

		// invoking the private method with empty strings and queryInfo
		return portfQuery("", "", "", queryInfo);
	}

	/**
	 * Same shape as query: one shared list, filled from the default page onward.
	 */
	private List<PPositionService.SubPosition> portfQuery(String subFundAccntId, String subSecAccntId, String marketGrp, ICcsPortfPostQueryInfo queryInfo) throws MException {

		// storing the portfolio sub positions
		List<PPositionService.SubPosition> subPositionList = new LinkedList<>();

		// starting from the default page
		PBase.Page defPage = bmi.getDefPage();

		// invoking the private method portfQuerySubPositionsByPage
		portfQuerySubPositionsByPage(subFundAccntId, subSecAccntId, marketGrp, queryInfo, subPositionList, defPage, 0);

		return subPositionList;
	}

	/**
	 * The list parameter gathers sub positions despite its name; the paging matches
	 * queryExtPositionsByPage.
	 */
	private void portfQuerySubPositionsByPage(String subFundAccntId, String subSecAccntId, String marketGrp, ICcsPortfPostQueryInfo queryInfo, List<PPositionService.SubPosition> extPositionList, PBase.Page page,
			int i) throws MException {

		MEvent event = new MEvent();

		// initializing request builder for sub position
		PPositionService.GetSubPositionsReq.Builder builder = PPositionService.GetSubPositionsReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());

		// position setting type 1 by default
		PField.PositionSettingType set = PField.PositionSettingType.forNumber(1);

		// sub security account ids containing "_rs" use setting type 3
		if (subSecAccntId.contains("_rs")) {

			set = PField.PositionSettingType.forNumber(3);
		}

		builder.setSettingType(set);

		// without query info the account ids and market group are sent
		if (queryInfo == null) {

			builder.setOpUser(bmi.getOpUser());
			builder.setMarketGrp(marketGrp);

			// sub fund account id is only set when given
			if (!subFundAccntId.isEmpty()) {

				builder.setSubAccntId(subFundAccntId);
			}

			// sub security account id is only set when given
			if (!subSecAccntId.isEmpty()) {

				String secAccntId = subSecAccntId;

				if (secAccntId.contains("_rs")) {

					// removing "_rs" from the given id
					secAccntId = secAccntId.replace("_rs", "");
				}

				builder.setSubSecAccntId(secAccntId);
			}

		} else {

			// sending the request with the query info attributes
			builder.setMarketGrp(queryInfo.getMktGroupInfo());
			// In this branch the "_rs" suffix is never checked or stripped, and the setting type
			// stays 1.
			builder.setPortfolioId(queryInfo.getPortfolioId());
			builder.setSubAccntId(queryInfo.getSubAccntId());
			builder.setSubSecAccntId(queryInfo.getSubSecAccntId());
			builder.setInstrument(queryInfo.getSecIdInfo());
			builder.setMarket(queryInfo.getMktInfo());
		}

		builder.setPage(page);

		// setting request to obj of the event
		event.setObj(builder.build());

		// invoking action on the query service
		action(qs, "257", event);

		PPositionService.GetSubPositionsResp resp = event.getObj(PPositionService.GetSubPositionsResp.class);

		extPositionList.addAll(resp.getPositionList());

		// if more rows remain than already fetched, query the next page
		if (resp.getPage().getTotalRow() > page.getPageSize() * (++i)) {

			PBase.Page.Builder pageBuilder = page.toBuilder();

			// the next page starts after the rows already fetched
			pageBuilder.setStartRow(page.getPageSize() * i + 1);

			// invoking portfQuerySubPositionsByPage recursively
			portfQuerySubPositionsByPage(subFundAccntId, subSecAccntId, marketGrp, queryInfo, extPositionList, pageBuilder.build(), i);
		}

	}

	/**
	 * Fetches a single page; the caller advances the page and calls again, and rows accumulate in
	 * the page's result list.
	 */
	@Override
	public void queryPositionsInTurn(IPageInTurn<String, String, PPositionService.ExtPosition> page, String extAccntId, String marketGrp) throws MException {

		// if there is no list to store the positions yet
		if (page.getResList() == null) {

			// Created only when missing, so later calls append to the same list.
			page.setResList(new LinkedList<>());
		}

		MEvent event = new MEvent();
		PPositionService.GetExtPositionsReq.Builder builder = PPositionService.GetExtPositionsReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setMarketGrp(marketGrp);
		builder.setExtAccntId(extAccntId);

		// setting the page built from the page in turn
		builder.setPage(buildPage(page));

		PField.PositionSettingType set = PField.PositionSettingType.forNumber(1);

		builder.setSettingType(set);

		event.setObj(builder.build());

		action(qs, "256", event);

		PPositionService.GetExtPositionsResp resp = event.getObj(PPositionService.GetExtPositionsResp.class);

		page.getResList().addAll(resp.getPositionList());

		// Total row is stored so the caller can decide whether another page remains.
		page.setTotalRow(resp.getPage().getTotalRow());
	}

	@Override
	public void querySubPositionsInTurn(IPageInTurn<String, String, PPositionService.SubPosition> page, String subAccntId, String marketGrp) throws MException {

		// if there is no list to store the positions yet
		if (page.getResList() == null) {

			// setting a new empty list
			page.setResList(new LinkedList<>());
		}

		MEvent event = new MEvent();

		// creating request object for query
		PPositionService.GetSubPositionsReq.Builder builder = PPositionService.GetSubPositionsReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());

		builder.setMarketGrp(marketGrp);

		// setting sub account id
		builder.setSubAccntId(subAccntId);

		// setting the page built from the page in turn
		builder.setPage(buildPage(page));

		PField.PositionSettingType set = PField.PositionSettingType.forNumber(1);
		builder.setSettingType(set);

		event.setObj(builder.build());
		action(qs, "257", event);

		PPositionService.GetSubPositionsResp resp = event.getObj(PPositionService.GetSubPositionsResp.class);

		// Total row is stored before the rows are appended, the reverse of the external-position
		// variant; neither step depends on the other.
		page.setTotalRow(resp.getPage().getTotalRow());

		page.getResList().addAll(resp.getPositionList());

	}

}
