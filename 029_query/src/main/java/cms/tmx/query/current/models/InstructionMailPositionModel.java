/*
 * Loads available positions for the sub-securities accounts under external-asset portfolios, adds
 * market, security, investor and portfolio details to each, and publishes them in an observable
 * list. A query runs when the REFRESH_MAIL_POSITION event arrives or query() is called directly.
 * The working flag skips a request that arrives while another is running. secMap caches
 * sub-accounts by id across queries so afterUpdate can attach their owner data.
 */
package cms.tmx.query.current.models;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.MailPosition;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.utils.MarketUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class InstructionMailPositionModel extends MxModel {
	@Inject
	private IFundAccountService faccService;

	@Inject
	private MScheduler sdFullQuery;
	@Inject
	private MScheduler sdSpecQuery;

	@Inject
	private PortfolioAccountModel portfAcc;
    @Inject
    private IInstructionApi<?> api;
	@Inject
	private IRefDataMng refMng;
	@Inject
	private MEventService es;
	private static final int FULL_QUERY_INTERVAL = 5000;
	private static final int SPEC_QUERY_INTERVAL = 1000;

	private MxList<MailPosition> list = new MxList<>();

	private volatile boolean working  = false;

	@PostConstruct
	public void init() {
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);

		es.subscribe(MxTopic.REFRESH_MAIL_POSITION, (e) -> {
			query();
		});

	}

	/**
	 * Returns at once if a query is running. A failure is logged, and the list keeps its previous
	 * contents because update is never reached; finally always clears the flag.
	 */
	public void query() {
		if (working) {
			return;
		}

		try {
			working = true;
	       	fullQuery();
		}catch (Exception | MException e) {
			logger.error("instruction position query failed: ",e);
			return;
		}finally {
			working = false;
		}
	}

	/**
	 * Sub-securities accounts by id. The first object seen for an id is kept and never replaced or
	 * removed.
	 */
	private Map<String, CcsSubSecAccount> secMap = new ConcurrentHashMap<String, CcsSubSecAccount>();
	/**
	 * Gathers the account trees of external-asset portfolios, collects the id of each
	 * CcsSubSecAccount into one request, then converts each returned position result to a
	 * MailPosition and replaces the list.
	 */
	private void fullQuery() throws MException {
		PInstructionManagement.GetSubSecAccntAvalidPositionReq.Builder builder = PInstructionManagement.GetSubSecAccntAvalidPositionReq.newBuilder();

		List<Portfolio> portfolios = portfAcc.getPortfoliosAll();
		Map<CcsFundAccount, List<SecAccount>>  subFundSecMap = new HashMap<>();
		for (Portfolio portfolio : portfolios) {
			if(portfolio.isExternalAsset()) {
				if(portfAcc.getMap(portfolio) == null ) {
					continue;
				}
				// When two portfolios share a fund account, the later portfolio's securities list
				// replaces the earlier one.
				subFundSecMap.putAll(portfAcc.getMap(portfolio));
			}
		}

		for (Map.Entry<CcsFundAccount, List<SecAccount>> entry : subFundSecMap.entrySet()) {

			if(entry.getValue() == null) {
				continue;
			}

			for(SecAccount secAccount : entry.getValue()) {
				// Only sub-securities accounts are queried; other SecAccount types are skipped.
				if (secAccount instanceof CcsSubSecAccount) {
					CcsSubSecAccount subSec = CcsSubSecAccount.class.cast(secAccount);
					builder.addSubSecAccnts(subSec.getSubSecAccntId());
					if (!secMap.containsKey(subSec.getSubSecAccntId())) {
						secMap.put(subSec.getSubSecAccntId(), subSec);
					}
				}
			}
		}
		
        
        List<PInstructionManagement.GetPositionResult> list = api.getSubSecAccntAvalidPosition(builder);
        List<MailPosition> positions = new ArrayList<>();
        for (PInstructionManagement.GetPositionResult getPositionResult : list) {
        	MailPosition mailPosition = new MailPosition();
        	mailPosition.update(getPositionResult);
        	afterUpdate(mailPosition);
        	positions.add(mailPosition);
		}
        this.update(positions);
	}

	/**
	 * Fills the display fields. For markets "SHSC" and "SZSC" the reference-data type key is the
	 * security type with the market appended, so type "T" in "SZSC" becomes "TSZSC"; other markets
	 * use the security type alone.
	 */
	private void afterUpdate(MailPosition mailPosition) {
		mailPosition.setMarketName(MarketUtils.getMarketNameById(mailPosition.getMarket()));
		RefItem item = null;
		if ("SHSC".equals(mailPosition.getMarket()) || "SZSC".equals(mailPosition.getMarket())) {
			item = refMng.getItem(mailPosition.getSecurityType() + mailPosition.getMarket(),
					mailPosition.getMarket(), mailPosition.getSecurityId());

		} else {
			item = refMng.getItem(mailPosition.getSecurityType(), mailPosition.getMarket(),
					mailPosition.getSecurityId());
		}

		// With no reference item the security name stays unset.
		if (item != null) {
			mailPosition.setSecName(item.getName());
		}

		CcsSubSecAccount subSec = secMap.get(mailPosition.getSubSecAccntId());
		// Positions for a sub-account missing from secMap keep empty investor and portfolio
		// fields.
		if (subSec != null) {
			mailPosition.setInvestorId(subSec.getInverstorId());
			mailPosition.setInvestorSecId(subSec.getInverstorSecId());
			mailPosition.setPortfolioId(subSec.getPortfolioId());
			mailPosition.setPortfolioName(subSec.getPortfolioName());
		}

	}

	private void update(List<MailPosition> listQuery) {
		list.setAll(listQuery);
		changed();
	}

	public List<MailPosition> getList() {
		return list.getList();
	}

}
