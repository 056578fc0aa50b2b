/*
 * Keeps a custom-pane registry for each user and post as two property files under
 * base.path/data/<user id>/<post id>. idMenu.properties maps an id to its menu text, and
 * idData.properties maps the same id to its data. Both files are loaded once after injection. add
 * and delete always touch both maps, so the maps keep the same keys.
 */
package cms.tmx.manage.models;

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
public class CustomPaneModel {

	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	@Inject
	@Named("base.path")
	private String pathBase;

	private MProps idMenu;

	private MProps idData;

	/**
	 * Points at whichever file was opened last; after init this is the idData.properties file.
	 */
	private File customPanefile;

	protected final Logger logger = LogManager.getLogger(CustomPaneModel.class);

	@PostConstruct
	private void init() {
		idMenu = getIdMenuProp();
		idData = getIdDataProp();
	}

	/**
	 * Writes the same id into both maps; a repeated id replaces the earlier menu and data.
	 */
	public void add(String id,String menu,String data) {
		idMenu.setValue(id, menu);
		idData.setValue(id, data);
	}

	public void delete(String id) {
		idMenu.deleteValue(id);
		idData.deleteValue(id);
	}
	
	public Collection<Object> queryAll(){
		// Returns menu values only; pass an id to queryById to get the matching data.
		return idMenu.values();
	}

	public String queryById(String id) {
		return idData.get(id);
	}

	private MProps getIdMenuProp() {
		MProps mProps = new MProps();
		String userId = eCore.getStr(MxDict.USER_ID);
		String postId = eCore.getStr("post_id");
		// The user and post ids are read from the core event context, so they must be set before
		// this singleton is first created.
		Path savePath = Paths.get(pathBase, "data", userId, postId, "idMenu.properties");
		customPanefile = savePath.toFile();
		File parentFile = customPanefile.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		if (!customPanefile.exists()) {
			try {
				customPanefile.createNewFile();
			} catch (IOException e) {
				// A creation failure is only logged, and loading still goes ahead on that path.
				logger.error("创建自定义面板文件文件出错", e);
			}

		}
		mProps.load(customPanefile);

		return mProps;

	}


	/**
	 * Follows the same steps as getIdMenuProp, for the data file.
	 */
	private MProps getIdDataProp() {
		MProps mProps = new MProps();
		String userId = eCore.getStr(MxDict.USER_ID);
		String postId = eCore.getStr("post_id");
		Path savePath = Paths.get(pathBase, "data", userId, postId, "idData.properties");
		customPanefile = savePath.toFile();
		File parentFile = customPanefile.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		if (!customPanefile.exists()) {
			try {
				customPanefile.createNewFile();
			} catch (IOException e) {
				logger.error("创建自定义面板文件文件出错", e);
			}

		}
		mProps.load(customPanefile);
		return mProps;

	}

}
