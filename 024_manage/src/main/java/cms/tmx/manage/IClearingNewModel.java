/*
 * Extends IModelService with an end-of-day clearing model typed on ClearingNewStep and
 * ClearingNewInfo. It mirrors IClearingModel method for method, has no getLastTradingDay, and adds
 * a first-push flag that is set and read through the two accessors at the end.
 */
package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.entity.ClearingNewInfo;
import cms.tmx.entity.ClearingNewStep;
import cms.tmx.javafx.IModelService;

import java.util.List;

import javafx.beans.property.BooleanProperty;

/**
 * 日终清算
 */
public interface IClearingNewModel extends IModelService {
    /**
     * 清算模型列表
     * @return
     */
    List<ClearingNewStep> getStepList();

    /**
     * 查询清算模型
     * @throws MException
     */
    void queryStepList() throws MException;

    /**
     * 查询清算日志
     */
    void queryLog() throws MException;

    /**
     * 获取查询没有的日志信息
     * @return
     */
    String getLog();

    /**
     * 执行清算
     */
    void startRun(ClearingNewStep step) throws MException;

    /**
     * 查询清算流程
     */
    void queryStatus() throws MException;

    /**
     * 清算当前状态
     * @return
     */
    ClearingNewInfo getStatus();

    /**
     * 日志修改事件
     * @return
     */
    BooleanProperty logChangedProperty();

    /**
     * 日志数量超过限制事件
     * @return
     */
    BooleanProperty logOverridedProperty();

    /**
     * 重跑清算
     * @throws MException
     */
    void runClearing() throws MException;

    /**
     * 清除清算的step记录
     */
    void clearLogNum();

    /**
     * Writes the flag that isFirstPush reads back.
     */
    void setFirstPush(boolean isFirst);

    boolean isFirstPush();
}
