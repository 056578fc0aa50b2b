/*
 * Loads a fixed set of notification sounds from the conf folder under the injected base path and
 * plays them on request. init builds one AudioClip per Audio value except NONE, so a notify call
 * for NONE, or for a clip that failed to load, does nothing. Each notify method passes playback as
 * a task to its own MScheduler, so the four kinds of notice are scheduled separately.
 */
package cms.tmx.trade.message;

import cms.tmx.core.MScheduler;

import java.net.MalformedURLException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.media.AudioClip;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class SoundControl {

    public enum Audio {
        NONE,
        INST,
        DEAL,
        ERROR,
        RISK,
        STRATEGY_ALGO,
        STRATEGY_AUTO,
        TASK_STOP,
    }

    private static final Logger logger = LogManager.getLogger(SoundControl.class);

    /**
     * One scheduler per kind of notice: notify, algo stopped, auto stopped and task stopped.
     */
    @Inject
    private MScheduler ms;
    @Inject
    private MScheduler schedulerAlgoStopped;

    @Inject
    private MScheduler schedulerAutoStopped;

    @Inject
    private MScheduler schedulerTaskStopped;
    @Inject
    @Named("base.path")
    private String pathBase;

    public static final String INST_NOTICE_AUDIO = "instruction_notice.wav";
    public static final String DEAL_NOTICE_AUDIO = "deal_notice.wav";
    public static final String ERROR_NOTICE_AUDIO = "error_notice.wav";
    public static final String RISK_NOTICE_AUDIO = "risk_notice.wav";
    public static final String STRATEGY_ALGO_NOTICE_AUDIO = "strategy_notice.wav";
    public static final String STRATEGY_AUTO_NOTICE_AUDIO = "strategy_auto_notice.wav";
    public static final String TASK_STOP_NOTICE = "task_stop_notice.wav";

    /**
     * Filled once in init and only read afterwards.
     */
    private Map<Audio, AudioClip> map = new HashMap<>();

    @PostConstruct
    private void init() {
        // A single try covers all the loads, so a clip that fails stops the loads after it, while
        // clips loaded before it stay usable.
        try {
            String pathInst = getPath(INST_NOTICE_AUDIO);
            map.put(Audio.INST, new AudioClip(pathInst));
            String pathDeal = getPath(DEAL_NOTICE_AUDIO);
            map.put(Audio.DEAL, new AudioClip(pathDeal));
            String pathErr = getPath(ERROR_NOTICE_AUDIO);
            map.put(Audio.ERROR, new AudioClip(pathErr));
            String pathRish = getPath(RISK_NOTICE_AUDIO);
            map.put(Audio.RISK, new AudioClip(pathRish));
            String pathStrategyAlgo = getPath(STRATEGY_ALGO_NOTICE_AUDIO);
            map.put(Audio.STRATEGY_ALGO, new AudioClip(pathStrategyAlgo));
            String pathStrategyAuto = getPath(STRATEGY_AUTO_NOTICE_AUDIO);
            map.put(Audio.STRATEGY_AUTO, new AudioClip(pathStrategyAuto));
            String pathTaskStop = getPath(TASK_STOP_NOTICE);
            map.put(Audio.TASK_STOP, new AudioClip(pathTaskStop));
        } catch (Exception e) {
            logger.error("初始化加载提示音失败：", e);
        }
        // These calls sit outside the try, so the intervals are set even when loading fails;
        // schedulerTaskStopped is not given an interval here.
        ms.setInterval(2000);
        schedulerAlgoStopped.setInterval(2000);
        schedulerAutoStopped.setInterval(2000);
    }

    private String getPath(String fileName) {
        String path = "";
        try {
            // Builds <base>/conf/<fileName> and converts it to a file URL string, the form
            // AudioClip takes as its source; toUri resolves a relative base against the working
            // directory.
            path = Paths.get(pathBase, "conf", fileName).toUri().toURL().toExternalForm();
        } catch (MalformedURLException e) {
            // On failure the empty path is returned, and the AudioClip constructor in init
            // receives it.
            logger.error(e);
        }
        return path;
    }

    public void notify(Audio audio) {
        AudioClip clip = map.get(audio);
        if (clip != null) {
            ms.schedule(event -> {
                logger.info("====================> soundControl notifyPush");
                // Stopping first cuts off a clip that is still sounding, so it restarts from the
                // beginning instead of overlapping.
                clip.stop();
                clip.play();
            });
        }
    }

    public void notifyAlgoStopped(Audio audio) {
        AudioClip clip = map.get(audio);
        if (clip != null) {
            schedulerAlgoStopped.schedule(event -> {
                logger.info("====================> soundControl notifyPush (for algo strategy stopped)");
                clip.stop();
                clip.play();
            });
        }
    }


    public void notifyAutoStopped(Audio audio) {
        AudioClip clip = map.get(audio);
        if (clip != null) {
            schedulerAutoStopped.schedule(event -> {
                logger.info("====================> soundControl notifyPush (for auto strategy stopped)");
                clip.stop();
                clip.play();
            });
        }
    }

    public void notifyTaskStopped(Audio audio) {
        AudioClip clip = map.get(audio);
        if (clip != null) {
            schedulerTaskStopped.schedule(event -> {
                logger.info("====================> soundControl notifyPush (for auto strategy stopped)");
                clip.stop();
                clip.play();
            });
        }
    }
}
