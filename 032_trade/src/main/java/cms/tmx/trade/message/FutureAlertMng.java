/*
 * Watches futures accounts whose margin ratio is above 0.80 and sends a risk-monitor message for
 * each one at most once every five minutes. alert admits an account on its first breach. A task
 * that runs every five seconds rescans the admitted accounts, repeats the message once an
 * account's interval has passed, and drops accounts whose ratio has fallen back. Both paths lock
 * on the account object and share the map of last message times.
 */
package cms.tmx.trade.message;

import cms.tmx.entity.CtpFundAccount;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 期货保证金比例监控
 *
 */
@Singleton
@Creatable
public class FutureAlertMng {

    @Inject
    private MessagePromptMng msgMng;
    @Inject
    private ScheduledExecutorService ses;

    // 风险监控 重复提醒时间间隔
    private static final int INTERVAL = 300_000;  // 5 minutes

    /**
     * Last message time per account; it holds only accounts last seen above the threshold.
     */
    private Map<CtpFundAccount, AtomicLong> map = new ConcurrentHashMap<>();
    private static final double PARAM = 0.80;

    @PostConstruct
    public void init() {
        // The first scan runs at once, then every five seconds on the injected executor.
        ses.scheduleAtFixedRate(() -> checkAll(), 0, 5, TimeUnit.SECONDS);
    }

    public void alert(CtpFundAccount acct) {
        synchronized (acct) {
            Long now = System.currentTimeMillis();
            AtomicLong time = map.get(acct);
            // An unseen account starts at time 0, so the interval test passes on its first call.
            if (time == null) {
                time = new AtomicLong(0);
            }
            // Inside the five-minute window even a ratio that has dropped is not checked, so the
            // account's entry stays in the map.
            if (now - time.get() < INTERVAL) {
                return;
            }
            // Strict comparison: a ratio of exactly 0.80 removes the account instead of alerting.
            if (acct.getMarginRatio() > PARAM) {
                time.set(now);
                logger(acct);
                map.put(acct, time);
            } else {
                map.remove(acct);
            }
        }
    }

    private void checkAll() {
        for (Iterator<Map.Entry<CtpFundAccount, AtomicLong>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<CtpFundAccount, AtomicLong> entry = iterator.next();
            Long now = System.currentTimeMillis();
            CtpFundAccount acct = entry.getKey();
            synchronized (acct) {
                AtomicLong time = entry.getValue();
                if (now - time.get() >= INTERVAL) {
                    if (acct.getMarginRatio() > PARAM) {
                        time.set(now);
                        logger(acct);
                    } else {
                        iterator.remove();
                    }
                } else {
                    // Leaves the whole scan, so entries after the first one still inside its
                    // interval wait for the next run.
                    return;
                }
            }
        }
    }

    private void logger(CtpFundAccount acct) {
        StringBuilder info = new StringBuilder("账户");
        info.append(acct.getInvestId());
        info.append("的当前保证金比例为");
        // The fraction is shown as a percentage with two decimals; for example, 0.8537 becomes
        // 85.37%.
        info.append(String.format("%.2f", acct.getMarginRatio() * 100) + "%");
        info.append("，超过80%的监控阈值");
        msgMng.logger(acct.getInvestId(), "风险监控 ", info.toString());
    }

}
