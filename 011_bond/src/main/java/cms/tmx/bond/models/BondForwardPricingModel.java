/*
 * Keeps a local list of bond forward pricing strategies in step with remote pricing jobs and their
 * live quote snapshots. Create, update, run, stop and delete calls go to the pricing service, and
 * a strategy is turned into job parameters with two underlying legs. query replaces the list with
 * the jobs the service reports and then overlays quote data. A scheduled task repeats only the
 * quote overlay every five seconds while editing is off. Yields are percentages on the strategy
 * side and fractions on the service side, so they are divided or multiplied by 100 at each
 * crossing.
 */
package cms.tmx.bond.models;

import cms.tmx.bond.BondUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.strategy.BondStrategy;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.pricingit.CreateJobReq;
import cms.tmx.http.api.pricingit.DeleteJobReq;
import cms.tmx.http.api.pricingit.FeederServiceApi;
import cms.tmx.http.api.pricingit.Job;
import cms.tmx.http.api.pricingit.JobParams;
import cms.tmx.http.api.pricingit.LegParams;
import cms.tmx.http.api.pricingit.ListJobsReq;
import cms.tmx.http.api.pricingit.ListJobsResp;
import cms.tmx.http.api.pricingit.ListQuoteSnapshotsReq;
import cms.tmx.http.api.pricingit.ListQuoteSnapshotsResp;
import cms.tmx.http.api.pricingit.PricingItServiceApi;
import cms.tmx.http.api.pricingit.Quote;
import cms.tmx.http.api.pricingit.QuoteSnapshot;
import cms.tmx.http.api.pricingit.RunJobReq;
import cms.tmx.http.api.pricingit.StopJobReq;
import cms.tmx.http.api.pricingit.UpdateJobReq;
import cms.tmx.javafx.MxModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class BondForwardPricingModel extends MxModel {
	/**
	 * Shared by all instances. While it is true, the poll neither refreshes quotes nor calls
	 * changed().
	 */
	public static boolean isEditting = false;
	
	// 日志器
    private static final Logger logger = LogManager.getLogger(BondForwardPricingModel.class);
    
	@Inject
	private PricingItServiceApi pricingitService;
	
	@Inject
	private FeederServiceApi feederService;
	
	/**
	 * Copy-on-write, so an iteration already in progress keeps its snapshot while query clears and
	 * refills the list.
	 */
	private CopyOnWriteArrayList<BondStrategy> list = new CopyOnWriteArrayList<>();
	
	@Inject
	private ScheduledExecutorService ses;
	
	@Inject
	private MObjFactory of;
	
	/**
	 * Returns the live list itself, so changes made by query and by the quote poll are visible to
	 * callers.
	 */
	public CopyOnWriteArrayList<BondStrategy> getList() {
		return list;
	}
	
	@PostConstruct
	private void init() {
		// Starts at once and then runs every five seconds on the injected executor. Exceptions are
		// caught, because an exception escaping the task would cancel all later runs. changed()
		// still runs after a failed refresh.
		ses.scheduleAtFixedRate(() -> {
			if (!isEditting) {
				try {
					queryQuotes();
				} catch (MException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					logger.error("Quote snapshot poll failed", e);
				}
				changed();
			}
		}, 0, 5, TimeUnit.SECONDS);
	}
	
	/**
	 * Sends a create request built from the strategy and returns the service's status. The
	 * strategy's contextId is not read here.
	 */
	public OpStatus add(BondStrategy params) throws MException{
		CreateJobReq request = new CreateJobReq();
		request.setParams(getByParams(params));
		return pricingitService.createJob(request);
	}
	
	/**
	 * Targets the existing job by the strategy's contextId and replaces its parameters. The status
	 * the service returns is not passed back.
	 */
	public void update(BondStrategy params) throws MException {
		UpdateJobReq request = new UpdateJobReq();
		request.setJobId(params.getContextId());
		request.setParams(getByParams(params));
		pricingitService.updateJob(request);
	}
	
	/**
	 * Maps a strategy to job parameters: the traded instrument, one IRR used for both bid and
	 * offer, two legs (active, then inactive underlying), and one spread used for both sides. Leg
	 * order matters, because query and refreshStrategy read index 0 as active and index 1 as
	 * inactive.
	 */
	private JobParams getByParams(BondStrategy params) {
		JobParams jobParams = new JobParams();
		
		Instrument instrument = new Instrument();
		instrument.setSecurityId(params.getInstSecId());
		instrument.setMarket(params.getMarket());
		jobParams.setInstrument(instrument);
		jobParams.setBidIrr(params.getIrr());
		jobParams.setOfferIrr(params.getIrr());
		
		LegParams leg1 = new LegParams();
		Instrument underlying1 = new Instrument();
		underlying1.setSecurityId(params.getActiveSecId());
		underlying1.setMarket(params.getActiveMarket());
		leg1.setInstrument(underlying1);
		// Percent to fraction: an entered 2.35 is sent as 0.0235. Source labels become codes, and
		// an unknown label is sent as an empty string.
		leg1.setBidYield(params.getActiveBidYield() / 100);
		leg1.setBidSource(BondUtils.getSource(params.getActiveBidSource()));
		leg1.setOfferYield(params.getActiveOfferYield() / 100);
		leg1.setOfferSource(BondUtils.getSource(params.getActiveOfferSource()));
		
		LegParams leg2 = new LegParams();
		Instrument underlying2 = new Instrument();
		underlying2.setSecurityId(params.getInactiveSecId());
		underlying2.setMarket(params.getInactiveMarket());
		leg2.setInstrument(underlying2);
		leg2.setBidYield(params.getInactiveBidYield()/ 100);
		leg2.setBidSource(BondUtils.getSource(params.getInactiveBidSource()));
		leg2.setOfferYield(params.getInactiveOfferYield()/ 100);
		leg2.setOfferSource(BondUtils.getSource(params.getInactiveOfferSource()));
		
		jobParams.setLegs(new ArrayList<>());
		jobParams.getLegs().add(leg1);
		jobParams.getLegs().add(leg2);
		
		// Any positive leg yield marks the job as run-once. When all four yields are zero or
		// below, the flag keeps its default.
		if (leg1.getBidYield() > 0 || leg1.getOfferYield() > 0 || leg2.getBidYield() > 0 || leg2.getOfferYield() > 0) {
			jobParams.setRunOnce(true);
		}
		
		jobParams.setBidSpread(params.getSpread());
		jobParams.setOfferSpread(params.getSpread());
		
		return jobParams;
	}
	
	/**
	 * Unlike stop and delete, this takes the job id directly rather than a strategy.
	 */
	public OpStatus start(String contextId) throws MException {
		RunJobReq req = new RunJobReq();
		req.setJobId(contextId);
		return pricingitService.RunJob(req);
	}
	
	public OpStatus stop(BondStrategy params) throws MException {
		StopJobReq req = new StopJobReq();
		req.setJobId(params.getContextId());
		return pricingitService.StopJob(req);
	}
	
	public OpStatus delete(BondStrategy params) throws MException {
		DeleteJobReq req = new DeleteJobReq();
		req.setJobId(params.getContextId());
		return pricingitService.deleteJob(req);
	}
	
	public void query() throws MException {
		ListJobsReq request = new ListJobsReq();
		ListJobsResp response = pricingitService.listJobs(request);
		// A null response leaves the current list untouched and skips the quote refresh and the
		// notification.
		if (response == null) {
			return;
		}
		List<Job> jobs = response.getJobs();
		// The list is emptied before the loop, so the old strategies are gone even if a later step
		// throws.
		list.clear();
		for (Job job : jobs) {
			BondStrategy strategy = of.create(BondStrategy.class);
			strategy.setContextId(job.getJobId());
			strategy.setName(job.getJobName());
			
			// Jobs without parameters still appear, carrying only their id and name.
			if (job.getParams() == null) {
				list.add(strategy);
				continue;
			}
			
			strategy.setInstSecId(job.getParams().getInstrument().getSecurityId());
			// IRR is rounded to two decimals through text, so 3.14159 becomes 3.14.
			strategy.setIrr(Double.valueOf(String.format("%.2f", job.getParams().getBidIrr())));
			// Status is stored as the enum ordinal in text form, so reordering that enum's
			// constants changes the stored values.
			strategy.getStatus().setRaw(String.valueOf(job.getStatus().ordinal()));
			
			if (job.getParams().getLegs() != null && job.getParams().getLegs().size() > 0) {
				LegParams leg = job.getParams().getLegs().get(0);
				if (leg.getInstrument() != null) {
					strategy.setActiveSecId(leg.getInstrument().getSecurityId());
				}
				// Fraction back to percent with four decimals: 0.0235 formats as "2.3500" and is
				// stored as 2.35.
				strategy.setActiveBidYield(Double.valueOf(String.format("%.4f", leg.getBidYield() * 100)));
				strategy.setActiveOfferYield(Double.valueOf(String.format("%.4f", leg.getOfferYield() * 100)));
				strategy.setActiveBidSource(BondUtils.getSourceName(leg.getBidSource(), true));
				strategy.setActiveOfferSource(BondUtils.getSourceName(leg.getOfferSource(), false));
			}
			
			if (job.getParams().getLegs() != null && job.getParams().getLegs().size() > 1) {
				LegParams leg = job.getParams().getLegs().get(1);
				if (leg.getInstrument() != null) {
					strategy.setInactiveSecId(leg.getInstrument().getSecurityId());
				}
				strategy.setInactiveBidYield(Double.valueOf(String.format("%.4f", leg.getBidYield() * 100)));
				strategy.setInactiveOfferYield(Double.valueOf(String.format("%.4f", leg.getOfferYield() * 100)));
				strategy.setInactiveBidSource(BondUtils.getSourceName(leg.getBidSource(), true));
				strategy.setInactiveOfferSource(BondUtils.getSourceName(leg.getOfferSource(), false));
			}
			
			strategy.setSpread(job.getParams().getBidSpread());
			
			list.add(strategy);
		}
		
		// Quote values are applied to the newly built strategy objects before listeners are
		// notified.
		queryQuotes();
		changed();
	}
	
	/**
	 * Fetches every quote snapshot and applies each one to the strategies whose contextId equals
	 * the quote id. A snapshot with no matching strategy changes nothing.
	 */
	private void queryQuotes() throws MException {
		ListQuoteSnapshotsReq request = new ListQuoteSnapshotsReq();
		ListQuoteSnapshotsResp response = null;
		response = feederService.listQuoteSnapshots(request);
		List<QuoteSnapshot> quotes = response.getSnapshots();
		for (QuoteSnapshot quote : quotes) {
			refreshStrategy(quote);
		}
	}
	
	/**
	 * Skips quotes that have no instrument. The loop does not stop at the first match, so every
	 * strategy sharing the quote id is updated.
	 */
	private void refreshStrategy(QuoteSnapshot snapshot) {
		Quote quote = snapshot.getQuote();
		if (quote.getInstrument() == null) return;
		for (int i = 0; i < list.size(); i++) {
			BondStrategy strategy = list.get(i);
			if (strategy.getContextId().equals(quote.getQuoteId())) {
				// Prices keep four decimals. The yields below are also scaled from fraction to
				// percent.
				strategy.setRefBidPx(Double.valueOf(String.format("%.4f", quote.getBidCleanPx())));
				strategy.setRefOfferPx(Double.valueOf(String.format("%.4f", quote.getOfferCleanPx())));
				// Type A gives bid A and offer B, and type B the reverse. Any other type leaves
				// both projections unchanged.
				if(quote.getQuoteType().equals("A")) {
					strategy.setProjectBid("A");
					strategy.setProjectOffer("B");
				}
				if(quote.getQuoteType().equals("B")) {
					strategy.setProjectBid("B");
					strategy.setProjectOffer("A");
				}
				// Underlyings are read by position, and fields for a missing position keep their
				// previous values. Index 0 fills the active leg, 1 fills the inactive leg's
				// yields, interest and A prices, and 2 fills only the inactive B prices.
				List<Quote> underlyings = snapshot.getUnderlyings();
				if (underlyings.size() > 0) {
					strategy.setActiveBidYieldCalc(Double.valueOf(String.format("%.4f", underlyings.get(0).getBidYield() * 100)));
					strategy.setActiveOfferYieldCalc(Double.valueOf(String.format("%.4f", underlyings.get(0).getOfferYield() * 100)));
					strategy.setActiveBidCleanPx(Double.valueOf(String.format("%.4f", underlyings.get(0).getBidCleanPx())));
					strategy.setActiveBidDirtyPx(Double.valueOf(String.format("%.4f", underlyings.get(0).getBidDirtyPx())));
					strategy.setActiveOfferCleanPx(Double.valueOf(String.format("%.4f", underlyings.get(0).getOfferCleanPx())));
					strategy.setActiveOfferDirtyPx(Double.valueOf(String.format("%.4f", underlyings.get(0).getOfferDirtyPx())));
					strategy.setActiveInterest(Double.valueOf(String.format("%.4f", underlyings.get(0).getAccruedAmt())));
				}
				if (underlyings.size() > 1) {
					strategy.setInactiveBidYieldCalc(Double.valueOf(String.format("%.4f", underlyings.get(1).getBidYield() * 100)));
					strategy.setInactiveOfferYieldCalc(Double.valueOf(String.format("%.4f", underlyings.get(1).getOfferYield() * 100)));
					strategy.setInactiveBidCleanPxA(Double.valueOf(String.format("%.4f", underlyings.get(1).getBidCleanPx())));
					strategy.setInactiveBidDirtyPxA(Double.valueOf(String.format("%.4f", underlyings.get(1).getBidDirtyPx())));
					strategy.setInactiveOfferCleanPxA(Double.valueOf(String.format("%.4f", underlyings.get(1).getOfferCleanPx())));
					strategy.setInactiveOfferDirtyPxA(Double.valueOf(String.format("%.4f", underlyings.get(1).getOfferDirtyPx())));
					strategy.setInactiveInterest(Double.valueOf(String.format("%.4f", underlyings.get(1).getAccruedAmt())));
				}
				if (underlyings.size() > 2) {
					strategy.setInactiveBidCleanPxB(Double.valueOf(String.format("%.4f", underlyings.get(2).getBidCleanPx())));
					strategy.setInactiveBidDirtyPxB(Double.valueOf(String.format("%.4f", underlyings.get(2).getBidDirtyPx())));
					strategy.setInactiveOfferCleanPxB(Double.valueOf(String.format("%.4f", underlyings.get(2).getOfferCleanPx())));
					strategy.setInactiveOfferDirtyPxB(Double.valueOf(String.format("%.4f", underlyings.get(2).getOfferDirtyPx())));
				}
			}
		}
	}

}
