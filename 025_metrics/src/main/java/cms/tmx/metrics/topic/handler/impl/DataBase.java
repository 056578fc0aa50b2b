/*
 * Keeps two per-user property stores keyed by id: one holds menu entries and the other holds data
 * entries. On construction, both are loaded from properties files under base.path/data/<user
 * id>/<post id>, with the ids read from the core event. The folders and empty files are created
 * when absent. add and delete change both stores for the same id, queryAll lists the menu values,
 * and queryById reads the data entry.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.core.MEvent;
import cms.tmx.core.MProps;
import cms.tmx.define.MxDict;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class DataBase {
    @Inject
    @Named(MxDict.CORE_EVENT)
    private MEvent eCore;

    /**
     * 基本路径
     */
    @Inject
    @Named("base.path")
    private String pathBase;
    /**
     * idMenu and idData are kept in step, since add and delete always change both for the same id.
     */
    private MProps idMenu;
    private MProps idData;

    /**
     * Both loaders reuse this field, so after init it refers to idData.properties.
     */
    private File customPanefile;
    protected final Logger logger = LogManager.getLogger(DataBase.class);

    @PostConstruct
    private void init() {
        // Both paths are fixed at creation from the user and post ids held in the core event at
        // that moment.
        this.idMenu = this.getIdMenuProp();
        this.idData = this.getIdDataProp();
    }

    public void add(String id, String menu, String data) {
        this.idMenu.setValue(id, menu);
        this.idData.setValue(id, data);
    }

    public void delete(String id) {
        this.idMenu.deleteValue(id);
        this.idData.deleteValue(id);
    }

    public Collection<Object> queryAll() {
        return this.idMenu.values();
    }

    public String queryById(String id) {
        return this.idData.get(id);
    }

    private MProps getIdMenuProp() {
        MProps mProps = new MProps();
        String userId = this.eCore.getStr(MxDict.USER_ID);
        String postId = this.eCore.getStr("post_id");
        // Example: base.path /opt/app, user u1 and post p2 give
        // /opt/app/data/u1/p2/idMenu.properties.
        Path savePath = Paths.get(this.pathBase, "data", userId, postId, "idMenu.properties");
        this.customPanefile = savePath.toFile();
        File parentFile = this.customPanefile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        if (!this.customPanefile.exists()) {
            try {
                // If creation fails, the error is logged and load still runs on the same path.
                this.customPanefile.createNewFile();
            } catch (IOException e) {
                logger.error("创建自定义面板文件文件出错", e);
            }
        }
        mProps.load(this.customPanefile);
        return mProps;
    }

    private MProps getIdDataProp() {
        MProps mProps = new MProps();
        String userId = this.eCore.getStr(MxDict.USER_ID);
        String postId = this.eCore.getStr("post_id");
        // Same layout as getIdMenuProp, differing only in the file name idData.properties.
        Path savePath = Paths.get(this.pathBase, "data", userId, postId, "idData.properties");
        this.customPanefile = savePath.toFile();
        File parentFile = this.customPanefile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        if (!this.customPanefile.exists()) {
            try {
                this.customPanefile.createNewFile();
            } catch (IOException e) {
                logger.error("创建自定义面板文件文件出错", e);
            }
        }
        mProps.load(this.customPanefile);
        return mProps;
    }
}
