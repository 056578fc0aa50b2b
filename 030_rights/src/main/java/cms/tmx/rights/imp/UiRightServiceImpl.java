/*
 * Hides, disables or removes JavaFX controls, panes, tabs and workbench parts that the current
 * user's function rights do not cover. rightList holds control ids taken from RightServiceImpl's
 * enabled modules. It is cleared on every change of that service's down property and refilled when
 * the new value is true. The register checks pass when any given id is in rightList, while
 * registerCheckAll hides the control unless every id is present. registerCheckPart applies the
 * same test to a part by its element id and hides its stack when no visible part remains.
 */
package cms.tmx.rights.imp;

import cms.tmx.entity.FuncModule;
import cms.tmx.rights.IUiRightService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javafx.scene.control.Control;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Pane;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MCompositePart;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

@Creatable
@Singleton
public class UiRightServiceImpl implements IUiRightService {

	@Inject
	private RightServiceImpl rsi;

	@Inject
	private EModelService ms;

	@Inject
	private MApplication app;

	private List<FuncModule> funcList = new LinkedList<>();

	/**
	 * Granted control ids, both the full raw id and its prefix before the first underscore.
	 */
	private Set<String> rightList = new HashSet<String>();

	private static final String MARK = "_";

	/**
	 * The stack picked by the last registerCheckPart call, kept between calls.
	 */
	private MPartStack stack;

	@PostConstruct
	private void init() {
		rsi.downProperty().addListener((observ, oldValue, newValue) -> {
			rightList.clear();
			if (newValue) {
				funcList = rsi.getUserFuncList();
				initRightList();
			}
		});
	}

	@Override
	public boolean registerCheck(Control control, String... mxControl) {
		// An empty argument list finds no match, so the control is hidden.
		List<String> conts = Arrays.asList(mxControl);
		for (String cont : conts) {
			if (rightList.contains(cont)) {
				return true;
			}
		}
		// Bound properties throw when set, so the bindings are removed before the control is
		// disabled and hidden.
		control.disableProperty().unbind();
		control.visibleProperty().unbind();

		control.setDisable(true);
		control.setVisible(false);

		return false;
	}

	@Override
	public boolean registerCheck(Pane pane, String... mxControl) {

		List<String> conts = Arrays.asList(mxControl);
		for (String cont : conts) {
			if (rightList.contains(cont)) {
				return true;
			}
		}
		pane.disableProperty().unbind();
		pane.visibleProperty().unbind();

		pane.setDisable(true);
		pane.setVisible(false);
		// Zero widths make the hidden pane take no horizontal layout space.
		pane.setMaxWidth(0.00);
		pane.setMinWidth(0.00);
		pane.setPrefWidth(0.00);

		return false;
	}
	
	@Override
	public boolean registerCheckNotHide(Control control, String mxControl) {
		// Only disables; the control stays visible.
		if (rightList.contains(mxControl)) {
			return true;
		}
		control.disableProperty().unbind();
		control.setDisable(true);
		return false;
	}

	@Override
	public void registerCheckPart(MPart part) {

		//1.先获得所有的stack
		List<MPartStack> list = ms.findElements(app, part.getParent().getElementId(), MPartStack.class, null);
		// The second stack found is used; with fewer than two, the composite-part path runs
		// instead.
		if(!list.isEmpty() && list.size() != 1 ) {
			stack = list.get(1);
		}else {
			specialCheck(part);
			return;
		}

		// Any suffix after the first colon is dropped, so "a.Part:2" is checked as "a.Part".
		String partId = !part.getElementId().contains(":") ? part.getElementId() : part.getElementId().substring(0,
				part.getElementId().indexOf(':'));
		if (rightList.contains(partId)) {
			if (!stack.isToBeRendered()) {
				stack.setToBeRendered(true);
			}
			stack.setVisible(true);
			part.setVisible(true);
		} else {
			part.setVisible(false);
			int number = 0;
			// Counts the visible parts and removes the hidden entry that has this part's element
			// id from the stack.
			Iterator<MStackElement> it = stack.getChildren().iterator();
			while(it.hasNext()) {
				MStackElement msEle = it.next();
				if(msEle instanceof MPart) {
					MPart mPart = MPart.class.cast( msEle);
					if(mPart.isVisible()) {
						number++;
					}else {
						if(part.getElementId().equals(mPart.getElementId())) {
							it.remove();
						}
					}
				}

			}
			stack.setVisible(number == 0 ? false : true);
		}
	}

	private void specialCheck(MPart part) {
		if(part instanceof MCompositePart) {
			MCompositePart compositePart = MCompositePart.class.cast(part);
			int num  = 0;
			// Collects every MPart under the composite, because the selector accepts all elements.
			List<MPart> lMParts = ms.findElements(compositePart, MPart.class, 4, (appElement) -> {return true;} );
			for (int i = 0; i < lMParts.size(); i++) {
				// The composite's own id is excluded; parts without the right are left as they
				// are, not hidden.
				if (rightList.contains(lMParts.get(i).getElementId()) && !compositePart.getElementId().equals(lMParts.get(i).getElementId())) {
					lMParts.get(i).setVisible(true);
					num++;
				} 
			}
			compositePart.setVisible(num == 0 ? false : true);
			return;
		}
	}

	@Override
	public boolean needCheck(String id) {
		if ("cms.tmx.finance.part.homepage".equals(id) || "cms.tmx.manage.part.main.function".equals(id)
				|| "cms.tmx.manage.part.MenuTree".equals(id) || "cms.tmx.manage.part.login".equals(id)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean registerCheck(String... mxControl) {
		List<String> conts = Arrays.asList(mxControl);
		for (String cont : conts) {
			if (rightList.contains(cont)) {
				return true;
			}
		}

		return false;
	}

	private void initRightList() {
		//控件权限的初始化
		funcList.stream().filter(
				item->item.getControlId() != null && !item.getControlId().getRaw().isEmpty()).forEach(item->{
					// "cms.a_b" grants both "cms.a" and "cms.a_b", so a check on the prefix alone
					// passes.
					if(item.getControlId().getRaw().contains(MARK)) {
						rightList.add(item.getControlId().getRaw().substring(0, item.getControlId().getRaw().indexOf(MARK)));
						rightList.add(item.getControlId().getRaw());
					}else {
						rightList.add(item.getControlId().getRaw());
					}
				});

	}

	@Override
	public boolean registerCheckTabPane(TabPane tabPane, Tab tab, String... mxControl) {
		if (!registerCheck(mxControl)) {
			// The tab is removed from the pane when none of the ids is granted.
			tabPane.getTabs().remove(tab);
			return false;
		}

		return true;
	}

	@Override
	public boolean registerCheckTabContent(Tab tab, String... mxControl) {
		boolean registerCheck = registerCheck(mxControl);
		// The tab stays, but its content is disabled when none of the ids is granted.
		tab.getContent().setDisable(!registerCheck(mxControl));
		return registerCheck;
	}

	@Override
	public void registerCheckAll(Control control, String... mxControl) {
		List<String> conts = Arrays.asList(mxControl);
		boolean flag = false;
		for (String str : conts) {
			// A single missing id hides the control; an empty list changes nothing.
			if(!rightList.contains(str)){
				flag = true;
			}
		}
		if(flag) {
			control.disableProperty().unbind();
			control.visibleProperty().unbind();
			control.setDisable(true);
			control.setVisible(false);
		}
	}

}
