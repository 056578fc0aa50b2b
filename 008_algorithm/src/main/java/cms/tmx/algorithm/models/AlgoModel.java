/*
 * Holds algorithm parameters for the order dialogs and adds live state on top. A scheduled task
 * publishes the current clock minute on the JavaFX thread, and a market item supplies the
 * security's type, market, code and name. Static helpers pre-fill start and end time fields, check
 * whether a minute of the day falls in trading sessions, and count the minutes between start and
 * end as slices. init must run before the overridden getters, because they read the market item it
 * creates. close cancels the timer.
 */
package cms.tmx.algorithm.models;

import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;

import java.time.LocalTime;
import java.util.Calendar;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.TextField;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 算法参数模型，每秒检查并刷新当前分钟
 *
 */
@Creatable
public class AlgoModel extends AlgoParam {
    /**
     * Changes at most once per minute, so listeners on minuteProperty can react to the minute
     * rolling over without polling.
     */
    private IntegerProperty minute =new SimpleIntegerProperty();

    /**
     * Cleared by initMise; callers mark the model ready once its parameters are set.
     */
    private boolean ready=false;

    @Inject
    private IMarketDataMng mktMng;

    protected MarketItem mktItem;

    @Inject
    private ScheduledExecutorService ses;

    private Future<?> future;

    @PostConstruct
    public void init() {
        // The market item is created right after the timer is started. Until init has run, mktItem
        // is null and the overridden getters cannot be used.
        timer();
        mktItem = mktMng.createItem(10);
    }

    private void timer() {
        // Runs at once and then every 1000 ms. The property is set through Platform.runLater only
        // when the minute differs, so each minute change causes a single update on the JavaFX
        // thread.
        future= ses.scheduleAtFixedRate(() -> {
            Calendar calender = Calendar.getInstance();
            int now =calender.get(Calendar.MINUTE);
            int old=minute.get();
            if(old!=now) {
                Platform.runLater(()-> minute.set(now));
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    public void close() {
        if(future!=null) {
            // Passing true also interrupts a tick that is running at that moment.
            future.cancel(true);
        }
    }

    public final MarketItem getMI() {
        return mktItem;
    }

    public void onSecChange() {
        mktMng.dye(mktItem);
    }

    /**
     * Prefixes "0" when patternCheck accepts the text against the optional single-digit pattern,
     * e.g. 7 becomes "07", so hours and minutes fill two characters.
     */
    public static String complement(final Object obj) {
        String str = obj.toString();
        if (StringUtils.patternCheck("[0-9]?", str)) {
            return new StringBuilder("0").append(str).toString();
        } else {
            return str;
        }
    }

    /**
     * Start fields get the current hour and minute. The end time is 15:29 for repo orders and
     * 14:59 otherwise.
     */
    public static void timeLimit(TextField startHour, TextField startMinute, TextField endHour, TextField endMinute,
            boolean isRepo) {
        Calendar calender = Calendar.getInstance();
        startHour.setText(complement(calender.get(Calendar.HOUR_OF_DAY)));
        startMinute.setText(complement(calender.get(Calendar.MINUTE)));
        if (isRepo) {
            endHour.setText("15");
            endMinute.setText("29");
        } else {
            endHour.setText("14");
            endMinute.setText("59");
        }
    }

    public static void timeLimitHk(TextField startHour, TextField startMinute, TextField endHour, TextField endMinute) {
        Calendar calender = Calendar.getInstance();
        startHour.setText(complement(calender.get(Calendar.HOUR_OF_DAY)));
        startMinute.setText(complement(calender.get(Calendar.MINUTE)));
        endHour.setText("15");
        endMinute.setText("59");
    }

    /**
     * Session bounds in minutes since midnight: 9:30 is 570, 11:29 is 689, 13:00 is 780, 14:59 is
     * 899, 15:29 is 929 and 15:59 is 959.
     */
    private static int amB = (9 * 60 + 30);
    private static int amE = (11 * 60 + 29);

    private static int pmB = (13 * 60);
    private static int pmE = (14 * 60 + 59);
    private static int pmERepo = (15 * 60 + 29);
    private static int pmEHk = (15 * 60 + 59);

    /**
     * time is in minutes since midnight, with both bounds inclusive. For example, 12:00 = 720
     * falls between sessions and returns false, while 15:10 = 910 is valid only when isRepo is
     * true.
     */
    public static boolean timeIsValid(int time, boolean isRepo) {
        if (time >= amB && time <= amE) {
            return true;
        }
        if (time >= pmB && time <= (isRepo ? pmERepo : pmE)) {
            return true;
        }
        return false;
    }

    public static boolean timeIsValidHk(int time) {
        if (time >= amB && time <= amE) {
            return true;
        }
        if (time >= pmB && time <= pmEHk) {
            return true;
        }
        return false;
    }

    /**
     * Minutes from start to end, minus a 90-minute midday break when the range spans 11:30–12:59.
     * Example: 10:00 to 14:00 shifts the end to 12:30, giving 2*60+30 = 150. Negative minute
     * differences are absorbed by the hour term: 10:50 to 11:10 gives 60-40 = 20. Results below 1,
     * such as start equal to end, become 1.
     */
    public static int computeSlice(int startHour, int startMinute, int endHour, int endMinute) {
        LocalTime amTime = LocalTime.of(11, 30);
        LocalTime pmTime = LocalTime.of(12, 59);
        LocalTime start = LocalTime.of(startHour, startMinute);
        LocalTime end = LocalTime.of(endHour, endMinute);

        if (start.isBefore(amTime) && end.isAfter(pmTime)) {
            end = end.minusMinutes(90);
        }
        int hour = end.getHour() - start.getHour();
        int minute = end.getMinute() - start.getMinute();
        int slice = hour * 60 + minute;
        if (slice < 1) {
            slice = 1;
        }
        return slice;
    }

    @Override
    public final String getType() {
        return mktItem.getRefItem().getType();
    }

    @Override
    public final String getMarket() {
        return mktItem.getRefItem().getMarket();
    }

    @Override
    public final String getCode() {
        return mktItem.getRefItem().getCode();
    }

    @Override
    public final String getName() {
        return mktItem.getRefItem().getName();
    }

    public final IntegerProperty minuteProperty() {
        return minute;
    }

    /**
     * 重置为默认参数
     */
    public AlgoModel initMise() {
        // Defaults: intervals of 60, quantities from 100 to 10000, and an order time of 10. The
        // model is marked not ready afterwards, and this is returned so the call can be chained.
        setExceedPrice(0);
        setOrderIntevel(60);
        setCancelIntevel(60);
        setMinitabQty(1);
        setWaveRang(5);
        setMinQty(100);
        setMaxQty(10000);
        setOrderTime(10);
        notReady();
        return this;
    }

    public void ready() {
        this.ready = true;
    }

    public void notReady() {
        this.ready = false;
    }

    public boolean isReady() {
        return ready;
    }

}
