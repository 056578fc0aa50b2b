/*
 * Queries update version records for a begin/end date range and exposes them as an observable list
 * for the UI. The query is run as a scheduled task rather than on the caller's thread. A
 * successful query replaces the list contents, and an error is logged and shown in an alert.
 * Either way, changed() notifies listeners afterwards. Deletion passes straight through to the
 * update API.
 */
package cms.tmx.manage.models;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.UpdateInfo;
import cms.tmx.http.update.api.UpdateApi;
import cms.tmx.http.update.dto.GetVersionInfosReq;
import cms.tmx.http.update.dto.VersionInfo;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 版本更新服务实现
 */
@Creatable
@Singleton
public class UpdateMngServiceImpl extends MxModel {
    @Inject
    private MScheduler ms;
    @Inject
    private MxAlert alert;
    @Inject
    private UpdateApi updateApi;

    private ObservableList<UpdateInfo> obList = FxUtils.newList();
    private StringProperty beginDate = new SimpleStringProperty("");
    private StringProperty endDate = new SimpleStringProperty("");
    @PostConstruct
    private void initialize() {
        // Sets the interval of the injected scheduler before any query is scheduled.
        ms.setInterval(3000);
    }

    public void query() {
        // The work inside this callback runs later through the scheduler, so the list is not yet
        // filled when query() returns.
        ms.schedule(event -> {
            ArrayList<UpdateInfo> arrayList = new ArrayList<>();
            GetVersionInfosReq req = new GetVersionInfosReq();

            // With no dates set, both fields are sent as empty strings.
            req.setBeginDate(this.beginDate.get());
            req.setEndDate(this.endDate.get());

            try {
                List<VersionInfo> versionInfos = updateApi.getVersionInfos(req);
                for (VersionInfo versionInfo : versionInfos) {
                    UpdateInfo info = new UpdateInfo();
                    info.update(versionInfo);
                    arrayList.add(info);
                }
                // setAll swaps the contents of the same list instance in one change. On failure,
                // the earlier results remain.
                obList.setAll(arrayList);
            } catch (Exception | MException e) {
                logger.error("查询版本信息出错", e);
                // The alert is posted to the JavaFX application thread with Platform.runLater.
                Platform.runLater(()-> alert.alert(Alert.AlertType.ERROR, "查询版本信息出错"));
            }

            // Runs after both success and failure, so listeners hear of the query either way.
            changed();
        });
    }

    public void delete(String versionId) throws MException {
        updateApi.deleteVersionInfos(versionId);
    }

    public ObservableList<UpdateInfo> getObList() {
        return obList;
    }

    /**
     * Replaces the instance that query() fills; views bound to the old list stop seeing updates.
     */
    public void setObList(ObservableList<UpdateInfo> obList) {
        this.obList = obList;
    }

    public StringProperty beginDateProperty() {
        return beginDate;
    }

    public String getBeginDate() {
        return beginDateProperty().get();
    }

    public void setBeginDate(String beginDate) {
        beginDateProperty().set(beginDate);
    }

    public StringProperty endDateProperty() {
        return endDate;
    }

    public String getEndDate() {
        return endDateProperty().get();
    }

    public void setEndDate(String endDate) {
        endDateProperty().set(endDate);
    }
}
