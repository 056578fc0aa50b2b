/*
 * Decides, from the user's notice tip settings, how each prompt message is handled: shown as a
 * popup, shown parked, or only recorded, and whether a sound plays. checkTips maps the message
 * type to a settings field name through IMessage.TIPS_MAP. It reads that field and its companion
 * Tips field by reflection, and the four-argument logger then applies them through the notify
 * service and SoundControl. Events on topic.prompt go the other way: they write a new Tips value
 * into the settings through a reflected setter and save it.
 */
package cms.tmx.trade.message;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.entity.web.settings.NoticeTipsSettings;
import cms.tmx.entity.web.settings.OrderTipsSettings;
import cms.tmx.notification.IMessage;
import cms.tmx.notification.INotifyService;
import cms.tmx.web.service.IUserSettingsService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class NoticeTipsSettingsMng {

    private static final Logger logger = LogManager.getLogger(NoticeTipsSettingsMng.class);

    /**
     * Voice setting values: only "1" plays a sound; any other value, VOICE_MUTE included, stays
     * silent.
     */
    public static final String VOICE_DEF = "1";
    public static final String VOICE_MUTE = "2";

    @Inject
    private IUserSettingsService userSet;
    @Inject
    private INotifyService ns;
    @Inject
    private SoundControl sound;
    @Inject
    private MEventService es;
    @Inject
    private MxAlert alert;

    @PostConstruct
    public void init() {
        es.subscribe("topic.prompt", event -> updateTips(event));
    }

    /**
     * Loads the notice settings under the keys shown; a service failure is logged and yields null,
     * which callers treat as having no settings.
     */
    private NoticeTipsSettings getTips() {
        NoticeTipsSettings tipSet = null;
        try {
            tipSet = (NoticeTipsSettings) userSet.getTipsSettings("0", "000004");
        } catch (MException e) {
            logger.error("get NoticeTipsSettings faild", e);
        }
        return tipSet;
    }

    /**
     * Reads the exception-tip switch from the order tip settings; any failure, including a failed
     * cast or a missing settings object, counts as false.
     */
    public boolean forcedRemind() {
        try {
            OrderTipsSettings tipSet = (OrderTipsSettings) userSet.getTipsSettings("0", "000001");
            return tipSet.getExceptionTip();
        } catch (Exception | MException e) {
            logger.error("获取异常提示设置失败", e);
            return false;
        }
    }

    public synchronized void recordData(MessagePrompt message) {
        ns.recordData(message);
    }

    // 根据提醒设置弹框
    public synchronized void recordShow(MessagePrompt message) {
        // Both public record methods lock this manager, and checkTips may call the synchronized
        // recordData again, which the reentrant lock allows.
        checkTips(message);
    }

    // 语音提醒
    public void voicePrompt(String ntsType) {
        NoticeTipsSettings tipSet = getTips();
        if (tipSet == null) {
            return;
        }
        // Only the risk-monitor type with its voice setting at "1" plays a sound here; other types
        // and values do nothing.
        if ("风险监控 ".equals(ntsType) && VOICE_DEF.equals(tipSet.getRiskMonitor())) {
            sound.notify(SoundControl.Audio.RISK);
        }
    }

    private void checkTips(MessagePrompt msg) {
        try {
            NoticeTipsSettings tipSet = getTips();
            String type = msg.getType();
            String name = IMessage.TIPS_MAP.get(type);
            // With no settings or an unmapped type, the message is only recorded, never shown or
            // voiced.
            if (tipSet == null || name == null) {
                recordData(msg);
                return;
            }
            boolean forced = forcedRemind();
            // Forcing applies only when the exception switch is on and the field name contains
            // Exception or risk.
            forced = forced && (name.contains("Exception") || name.contains("risk"));
            // Both fields must exist on NoticeTipsSettings; if either is missing, the exception is
            // logged below and the message is neither shown nor recorded.
            Field fieldTips = NoticeTipsSettings.class.getDeclaredField(name + "Tips");
            Field field = NoticeTipsSettings.class.getDeclaredField(name);
            fieldTips.setAccessible(true);
            field.setAccessible(true);
            // String.valueOf turns a null setting into "null", which the logger treats like any
            // other unknown value.
            logger(msg, String.valueOf(fieldTips.get(tipSet)), String.valueOf(field.get(tipSet)), forced);
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

    /**
     * Switch form of checkTips: each type string picks its getter pair by hand, and the exception
     * and risk types pass the forced flag.
     */
    @Deprecated
    private void checkPermissions(MessagePrompt msg) {
        NoticeTipsSettings tipSet = getTips();
        if (tipSet == null) {
            // 没有提示设置项进提示记录表
            recordData(msg);
            return;
        }
        // 强制一些提醒
        boolean forced = forcedRemind();

        switch (msg.getType()) {
        case "用户登录 ":
            logger(msg, tipSet.getUserLoginTips(), tipSet.getUserLogin());
            break;
        // 强制一些提醒
        case "风险监控 ":
            logger(msg, tipSet.getRiskMonitorTips(), tipSet.getRiskMonitor(), forced);
            break;
        case "数据权限 ":
            logger(msg, tipSet.getDataPermissionsTips(), tipSet.getDataPermissions());
            break;
        case "功能权限 ":
            logger(msg, tipSet.getFuncPermissionsTips(), tipSet.getFuncPermissions());
            break;
        case "系统异常 ":
            logger(msg, tipSet.getSystemExceptionTips(), tipSet.getSystemException(), forced);
            break;
        case "网络异常 ":
            logger(msg, tipSet.getNetworkExceptionTips(), tipSet.getNetworkException(), forced);
            break;
        case "指令下达 ":
            logger(msg, tipSet.getOrderPlacedTips(), tipSet.getOrderPlaced());
            break;
        case "指令状态 ":
            logger(msg, tipSet.getOrderStatusTips(), tipSet.getOrderStatus());
            break;
        case "指令异常 ":
            logger(msg, tipSet.getOrderExceptionTips(), tipSet.getOrderException(), forced);
            break;
        case "市场状态 ":
            logger(msg, tipSet.getMarketStatusTips(), tipSet.getMarketStatus());
            break;
        case "指令审批 ":
            logger(msg, tipSet.getOrderApprovalTips(), tipSet.getOrderApproval());
            break;
        case "委托下达 ":
            logger(msg, tipSet.getTrustPlacedTips(), tipSet.getTrustPlaced());
            break;
        case "委托成交 ":
            logger(msg, tipSet.getTrustDealedTips(), tipSet.getTrustDealed());
            break;
        case "委托异常 ":
            logger(msg, tipSet.getTrustExceptionTips(), tipSet.getTrustException(), forced);
            break;

        case "策略异常 ":
            logger(msg, tipSet.getStrategyExceptionTips(), tipSet.getStrategyException(), forced);
            break;

        case "算法异常 ":
            logger(msg, tipSet.getAlgorithmExceptionTips(), tipSet.getAlgorithmException(), forced);
            break;
        }
    }

    /**
     * A tips value of "1" shows the message, "2" marks it parked and shows it, and anything else
     * only records it unless forced; whether a sound plays is decided separately from the voice
     * value.
     */
    private void logger(MessagePrompt msg, String tips, String voice, boolean forced) {
        if ("1".equals(tips)) {
            ns.recordShow(msg);
        } else if ("2".equals(tips)) {
            msg.setPark(true);
            ns.recordShow(msg);
        } else {
            if (forced) {
                ns.recordShow(msg);
            } else {
                ns.recordData(msg);
            }
        }
        if (VOICE_DEF.equals(voice)) {
            // Messages without their own audio fall back to the DEAL clip.
            SoundControl.Audio autio = msg.getAudio() == null ? SoundControl.Audio.DEAL : msg.getAudio();
            sound.notify(autio);
        }
    }

    private void logger(MessagePrompt msg, String tips, String voice) {
        this.logger(msg, tips, voice, false);
    }

    /**
     * Expects the event object to be the message type and the event string under that type to be
     * the new Tips value; the settings are read fresh, changed and saved.
     */
    private void updateTips(MEvent event) {
        try {
            String type = event.getObj(String.class); // eg. 策略异常
            String tips = event.getStr(type);
            String name = IMessage.TIPS_MAP.get(type);
            NoticeTipsSettings tipSet = getTips();
            StringBuilder builderName = new StringBuilder();
            builderName.append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).toString();
            // The name's first letter is upper-cased to build the setter name, so a name such as
            // riskMonitor calls setRiskMonitorTips.
            Method method = NoticeTipsSettings.class.getMethod("set" + builderName.toString() + "Tips", String.class);
            method.invoke(tipSet, tips);
            userSet.updateSettingsDetail(tipSet);
        } catch (Exception | MException e) {
            logger.error(e, e);
            this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

}
