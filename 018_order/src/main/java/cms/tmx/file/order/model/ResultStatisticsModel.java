/*
 * Adds up the file order statistics from events into one ResultStatistics that starts at zero. A
 * file/request/record event adds entrusted, withdrawn and failed counts, and each
 * monitor/file/deal/success event adds one done order. Either event is dropped unless its
 * work.mode equals workMode, which must be set before events arrive. Updates run on the JavaFX
 * thread through Platform.runLater.
 */
package cms.tmx.file.order.model;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.file.order.entity.ResultStatistics;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;

import javafx.application.Platform;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 统计结果Model
 */
@Creatable
public class ResultStatisticsModel extends MxModel {

	@Inject
	private MEventService es;
	
	private final Logger logger = LogManager.getLogger(this.getClass());
	
	/** 文件录入统计界面列表 */
	private ObservableList<ResultStatistics> list = FxUtils.newList();
	
	/** 文件录入统计实体 */
	private ResultStatistics statistic = new ResultStatistics(0, 0, 0, 0);
	
	//工作模式(扫单或委托)
	private String workMode;
	
	@PostConstruct
	public void init() {
		this.es.subscribe("file/request/record", e -> onFileRecordUpdate(e));
		this.es.subscribe("monitor/file/deal/success", e -> onOrderDealUpdate(e));
	}
	
	private void onOrderDealUpdate(MEvent e) {
		
		//如果与当前界面模式不一致,则不作处理
		if(!this.workMode.equals(e.getStr("work.mode"))) {
			return;
		}
		
		// Each deal event counts as exactly one done order, whatever else it carries.
		int doneVol = 1;
		Platform.runLater(() -> {
			this.statistic.update(0, 0, doneVol, 0);
		});
	}
	
	private void onFileRecordUpdate(MEvent e) {
		
		//如果与当前界面模式不一致,则不作处理
		if(!this.workMode.equals(e.getStr("work.mode"))) {
			return;
		}
		String uuid = e.getStr("file.manipulate.record.uuid");
		int failC = e.getInt("file.manipulate.record.fail.count");
		int succC = e.getInt("file.manipulate.record.succ.count");
		int deal = 0;
		// The entrusted count is fail plus success for the event. For example, 7 succeeded and 3
		// failed adds 10 entrusted and 3 failed. deal is always 0 here because done orders come
		// only from deal events.
		int entrustVol = failC + succC;
		int withdrawVol = e.getInt("file.manipulate.record.withdraw.count");
		this.logger.info(new StringBuilder("[").append(uuid).append("]").append(" update manipulate file record to  statistic surface! failC:").append(failC).append(" succC:").append(succC)
				.append(" withdrawVol:").append(withdrawVol).toString());
		Platform.runLater(() -> {
			this.statistic.update( entrustVol,withdrawVol, deal, failC);
		});
	}
	
	public ObservableList<ResultStatistics> getList() {
		return this.list;
	}

	public ResultStatistics getStatistic() {
		return this.statistic;
	}

	public String getWorkMode() {
		return workMode;
	}

	public void setWorkMode(String workMode) {
		this.workMode = workMode;
	}
}
