/*
 * Scheduled job that resubscribes market entries that have gone stale, but only after login and
 * inside a trading session. Control passes from the login check to the session-window check. It
 * then filters the shared market map held by dataMng and hands the stale keys back to dataMng in
 * one call.
 */
package cms.tmx.trade.crontab;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@Creatable
@Singleton
public class ReSubMarketJob implements Job {

	private Logger logger = LogManager.getLogger(ReSubMarketJob.class);
	@Inject
	private IMarketDataMng dataMng;
    @Inject
    private IBaseApi baseApi;

	/**
	 * 对超过一分钟未更新的行情重订阅.
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
        // An empty post id means no session, so the job exits before touching market data.
        if (StringUtils.isEmpty(baseApi.getPostId())) {
            logger.info("尚未登陆,不进行行情重订阅");
            return;
        }

        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        long now = new Date().getTime();
        String day = dayFormat.format(now);
        // The job skips only when now lies outside both open intervals, 09:15–11:30 and
        // 13:00–16:00, with boundaries excluded. For example, 12:00 fails both and returns, while
        // 10:00 falls in the first and proceeds. A parse failure also skips this run.
        try {
            //不在交易时间段，不需要重订阅
            if ((now <= getTime(day, "091500") || now >= getTime(day, "113000"))
                    && (now <= getTime(day, "130000") || now >= getTime(day, "160000"))) {
                logger.info("非交易时间段，不进行重订阅");
                return;
            }
        } catch (ParseException e) {
            logger.error("重订阅日期转换出错", e);
            return;
        }

        logger.info("交易时间段，触发重订阅");
		
		Map<RefItem, MarketItem> map = dataMng.getMap();
		// An entry qualifies when its last update is more than 60000 ms (one minute) old and its
		// isReSub flag is set.
		List<Map.Entry<RefItem, MarketItem>> marketItems = map.entrySet().stream()
				.filter(item -> System.currentTimeMillis() - item.getValue().getLastUpdateTime() > 60000
						&& item.getValue().isReSub())
				.collect(Collectors.toList());
		if (marketItems.isEmpty()) {
			return;
		}
		
		List<RefItem> refItems = new ArrayList<>();
		for (Map.Entry<RefItem, MarketItem> entry : marketItems) {
			refItems.add(entry.getKey());
		}
		dataMng.subMarketItems(refItems, null);
		logger.info(new StringBuilder("resub market data ,size:").append(refItems.size()).append("content:")
				.append(refItems).toString());
	}

    /**
     * Joins today's yyyyMMdd with an HHmmss time and parses it in the default time zone, the same
     * zone used to format day, so both values compare as epoch millis.
     */
    private long getTime(String day, String time) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.parse(new StringBuilder(day).append(time).toString()).getTime();
    }
}
