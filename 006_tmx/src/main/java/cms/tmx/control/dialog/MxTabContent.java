/*
 * Base for FXML-backed tab content in which the subclass object itself is the controller. After
 * injection, init loads the FXML at path, named after the runtime class by default. It then runs
 * FxUtils.initComboBox on every ComboBox found by the combo-box style class; a load failure is
 * logged, leaves content null and skips that step. mapValid is an insertion-ordered map from
 * validity flags to their nodes, handed out through getValids.
 */
package cms.tmx.control.dialog;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxDict;
import cms.tmx.javafx.utils.FxUtils;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ObservableBooleanValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MxTabContent implements BaseValid{
	
	private static final Logger logger = LogManager.getLogger(MxTabContent.class);
	protected Map<ObservableBooleanValue,Node> mapValid = new LinkedHashMap<ObservableBooleanValue,Node>();
	protected String path;
	@Inject protected Scene s;
	@Inject protected MEventService es;
	@Inject @Named(MxDict.CORE_EVENT) private MEvent eCore;
	/**
	 * 开始日期
	 * **/
	protected long startDate;
	
	@Override
	public void finalize(){
		logger.error("-------- MxTabContent: finalize called "+getClass().getSimpleName());
	}
	
	public Parent content;

	public MxTabContent(String path) {
		this.path = path;
	}
	
	public MxTabContent() {
		// Uses the subclass's simple name; for example, a subclass named OrderTab loads
		// OrderTab.fxml through getResource, relative to its own package.
		this.path = getClass().getSimpleName()+".fxml";
	}

	@PostConstruct
	public void init() {
		try {
			loadFXML();
			checkComBobox();
		} catch (IOException e) {
			logger.error("init part failed", e);
		}
	}

	private void checkComBobox() {
		Set<Node> lookupAll = content.lookupAll(".combo-box");
		for(Node node : lookupAll){
			if (node instanceof ComboBox) {
				@SuppressWarnings("unchecked")
				ComboBox<Object> cast = (ComboBox<Object>) ComboBox.class.cast(node);
				FxUtils.initComboBox(cast);
			}
		}
	}
	
	@Override
	public Map<ObservableBooleanValue, Node> getValids() {
		return mapValid;
	}

	protected URL getFXMLLocation() {
		return this.getClass().getResource(path);
	}
	
	protected Parent loadFXML() throws IOException {
		FXMLLoader loader = new FXMLLoader();
		loader.setClassLoader(getClass().getClassLoader());
		loader.setLocation(getFXMLLocation());
		// Setting this object as the controller binds the subclass's @FXML fields and handlers to
		// the loaded nodes. The FXML must therefore not declare its own fx:controller, or loading
		// fails.
		loader.setController(this);
		content = loader.load();
		return content;
	}

	public Parent getContent() {
		return content;
	}
}
