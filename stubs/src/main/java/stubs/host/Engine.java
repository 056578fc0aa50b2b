/*
 * Part of the e(fx)clipse host stand-in (stubs.host): the presentation engine, which renders the
 * application model in JavaFX. Windows and part stacks go through the project's renderer factory
 * (009_app MRenderFactory); perspectives, sash containers and parts are laid out here.
 */
package stubs.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationElement;
import org.eclipse.e4.ui.model.application.ui.MContext;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MCompositePart;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MPopupMenu;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.fx.ui.workbench.renderers.base.BaseStackRenderer;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WPopupMenu;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;
import org.eclipse.fx.ui.workbench.renderers.fx.DefWorkbenchRendererFactory;

/**
 * Renders what is to be rendered and follows the model: an element switched to be rendered is
 * created, one switched off is disposed (a detached window with it, once none of its parts is
 * rendered), a changed selection is shown. A part's object is made
 * from its contribution URI (bundleclass://bundle/class) by injection in the part's context when
 * the part is first shown; the part's content pane (a BorderPane, or an HBox for a part tagged
 * "container:HBox") is in that context.
 */
public class Engine implements IPresentationEngine {

	private static final Logger logger = LogManager.getLogger(Engine.class);

	private final MApplication app;
	private DefWorkbenchRendererFactory factory;
	private PartService partService;
	private Object lifeCycle;
	private final Map<MUIElement, Node> nodes = new HashMap<>();
	private final Map<MUIElement, AdapterImpl> adapters = new HashMap<>();

	public Engine(MApplication app) {
		this.app = app;
	}

	void setFactory(DefWorkbenchRendererFactory factory) {
		this.factory = factory;
	}

	void setPartService(PartService partService) {
		this.partService = partService;
	}

	/** The class that a contribution URI "bundleclass://bundle/class" names. */
	static Class<?> contribution(String uri) throws ClassNotFoundException {
		// Only the text after the last slash is used, and the class is loaded by this class's
		// loader; the bundle named in the URI is ignored in this stub, unlike the e4 workbench,
		// which loads the class from that bundle.
		return Class.forName(uri.substring(uri.lastIndexOf('/') + 1), true, Engine.class.getClassLoader());
	}

	/** The context of the element's nearest ancestor (or itself) that has one. */
	IEclipseContext contextOf(MUIElement e) {
		Object o = e;
		while (o != null) {
			if (o instanceof MContext && ((MContext) o).getContext() != null) {
				return ((MContext) o).getContext();
			}
			if (o instanceof MApplication) {
				return ((MApplication) o).getContext();
			}
			MUIElement u = (MUIElement) o;
			o = u.getParent() != null ? u.getParent() : (MApplicationElement) ((EObject) u).eContainer();
		}
		return app.getContext();
	}

	private IEclipseContext parentContext(MUIElement e) {
		Object parent = e.getParent() != null ? e.getParent() : ((EObject) e).eContainer();
		return parent instanceof MUIElement ? contextOf((MUIElement) parent) : app.getContext();
	}

	@Override
	public Object createGui(MUIElement element) {
		return createGui(element, null, parentContext(element));
	}

	@Override
	public Object createGui(MUIElement e, Object parentWidget, IEclipseContext ctx) {
		if (!e.isToBeRendered()) {
			return null;
		}
		if (e instanceof MWindow) {
			return e.getWidget() != null ? e.getWidget() : window((MWindow) e, ctx);
		}
		if (e instanceof MPopupMenu) {
			return popup((MPopupMenu) e);
		}
		Node n = nodes.get(e);
		if (n != null) {
			return n;
		}
		if (e instanceof MPartStack) {
			n = stack((MPartStack) e, ctx);
		} else if (e instanceof MPerspectiveStack) {
			n = new StackPane();
		} else if (e instanceof MPerspective) {
			IEclipseContext c = ctx.createChild("perspective " + e.getElementId());
			((MPerspective) e).setContext(c);
			c.set(MPerspective.class, (MPerspective) e);
			n = new VBox();
		} else if (e instanceof MPart) {
			n = part((MPart) e, ctx);
		} else if (e instanceof MPartSashContainer) {
			n = ((MPartSashContainer) e).isHorizontal() ? new HBox() : new VBox();
		} else if (e instanceof MPlaceholder && ((MPlaceholder) e).getRef() != null) {
			n = (Node) createGui(((MPlaceholder) e).getRef(), parentWidget, ctx);
		} else {
			// Any other element, such as a trim bar, toolbar or main menu, gets no widget in this
			// stub, unlike e(fx)clipse's engine, which renders those too.
			return null;
		}
		if (!(e instanceof MPart)) {
			e.setWidget(e instanceof MPartStack ? e.getWidget() : n);
		}
		nodes.put(e, n);
		n.setVisible(e.isVisible());
		n.setManaged(e.isVisible());
		listen(e);
		layoutChildren(e);
		return n;
	}

	private Object window(MWindow win, IEclipseContext parent) {
		IEclipseContext c = parent.createChild("window " + win.getElementId());
		win.setContext(c);
		c.set(MWindow.class, win);
		WWindow<?> w = factory.getWindowRenderer().createWidget(win, c);
		Stage stage = (Stage) w.getWidget();
		c.set(Stage.class, stage);
		c.set(javafx.scene.Scene.class, stage.getScene());
		VBox content = new VBox();
		nodes.put(win, content);
		Pane root = w.getWidgetNode();
		if (root instanceof BorderPane) {
			((BorderPane) root).setCenter(content);
		} else {
			root.getChildren().add(content);
		}
		stage.setOnHidden(ev -> Platform.runLater(this::exitWhenNoWindow));
		listen(win);
		layoutChildren(win);
		if (win.isVisible()) {
			stage.show();
			if ((Object) win.getParent() == app) {
				app.setSelectedElement(win);
			}
		}
		return w;
	}

	/** The program ends when its last window is closed. */
	private void exitWhenNoWindow() {
		for (MWindow w : app.getChildren()) {
			if (w.getWidget() instanceof WWindow && ((Stage) ((WWindow<?>) w.getWidget()).getWidget()).isShowing()) {
				return;
			}
		}
		stop();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Node stack(MPartStack stack, IEclipseContext ctx) {
		BaseStackRenderer r = factory.getStackRenderer();
		return r.createWidget(stack, ctx).getWidgetNode();
	}

	private Node part(MPart part, IEclipseContext parent) {
		IEclipseContext c = parent.createChild("part " + part.getElementId());
		part.setContext(c);
		c.set(MPart.class, part);
		if (part instanceof MCompositePart) {
			Pane box = ((MCompositePart) part).isHorizontal() ? new HBox() : new VBox();
			part.setWidget(box);
			return box;
		}
		Pane container;
		if (part.getTags().contains("container:HBox")) {
			container = new HBox();
			c.set(HBox.class, (HBox) container);
		} else {
			container = new BorderPane();
			c.set(BorderPane.class, (BorderPane) container);
		}
		part.setWidget(container);
		// the host's layout around a part's pane, in place before the part is made (its view, loaded
		// in the background, reads it): two levels, the outer one carrying the element id with
		// dashes for dots (the parts read it as p.getParent().getParent().getId())
		BorderPane layout = new BorderPane(new BorderPane(container));
		layout.setId(part.getElementId().replace('.', '-'));
		if (part.getContributionURI() != null && !part.getContributionURI().isEmpty()) {
			try {
				part.setObject(ContextInjectionFactory.make(contribution(part.getContributionURI()), c));
			} catch (Exception | LinkageError ex) {
				logger.error("part " + part.getElementId() + " could not be created", ex);
				Label l = new Label(part.getElementId() + ": " + ex);
				if (container instanceof BorderPane) {
					((BorderPane) container).setCenter(l);
				} else {
					container.getChildren().add(l);
				}
			}
		}
		if (partService != null) {
			partService.fireVisible(part);
		}
		return layout;
	}

	/** Puts the nodes of a container's rendered children into its pane, in the model's order. */
	private void layoutChildren(MUIElement e) {
		if (e instanceof MPartStack || !(e instanceof MElementContainer) || !nodes.containsKey(e)) {
			if (e instanceof MPartStack && e.getWidget() != null) {
				syncStack((MPartStack) e);
			}
			return;
		}
		Pane pane = (Pane) nodes.get(e);
		if (e instanceof MPerspectiveStack) {
			MPerspective sel = ((MPerspectiveStack) e).getSelectedElement();
			List<Node> l = new ArrayList<>();
			for (MPerspective p : ((MPerspectiveStack) e).getChildren()) {
				listen(p);
				Node n = nodes.get(p);
				if (p == sel && p.isToBeRendered()) {
					n = (Node) createGui(p, pane, contextOf(e));
				}
				if (n != null) {
					n.setVisible(p == sel);
					l.add(n);
				}
			}
			pane.getChildren().setAll(l);
			if (sel != null && sel.getContext() != null) {
				sel.getContext().activate();
			}
			return;
		}
		IEclipseContext ctx = e instanceof MPart ? ((MPart) e).getContext() : contextOf(e);
		List<Node> l = new ArrayList<>();
		for (Object o : ((MElementContainer<?>) e).getChildren()) {
			MUIElement child = (MUIElement) o;
			listen(child);
			if (child.isToBeRendered() && !(child instanceof MWindow)) {
				Node n = (Node) createGui(child, pane, ctx);
				if (n != null) {
					size(child, n);
					l.add(n);
				}
			}
		}
		pane.getChildren().setAll(l);
	}

	/**
	 * A child with a persisted "fx_layout_width" or "fx_layout_height" keeps that size; the others
	 * share the space that is left.
	 */
	private static void size(MUIElement child, Node n) {
		String w = child.getPersistedState().get("fx_layout_width");
		String h = child.getPersistedState().get("fx_layout_height");
		if (n instanceof Region && w != null) {
			((Region) n).setMinWidth(Double.parseDouble(w));
			((Region) n).setPrefWidth(Double.parseDouble(w));
			((Region) n).setMaxWidth(Double.parseDouble(w));
		}
		if (n instanceof Region && h != null) {
			((Region) n).setMinHeight(Double.parseDouble(h));
			((Region) n).setPrefHeight(Double.parseDouble(h));
			((Region) n).setMaxHeight(Double.parseDouble(h));
		}
		HBox.setHgrow(n, w == null ? Priority.ALWAYS : Priority.NEVER);
		VBox.setVgrow(n, h == null ? Priority.ALWAYS : Priority.NEVER);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void syncStack(MPartStack stack) {
		BaseStackRenderer r = factory.getStackRenderer();
		stack.getChildren().forEach(this::listen);
		r.syncItems(stack, contextOf(stack));
	}

	private Object popup(MPopupMenu menu) {
		ContextMenu cm = new ContextMenu();
		for (MMenuElement m : menu.getChildren()) {
			if (m.isToBeRendered()) {
				// Each item gets only its label in this stub: choosing it runs no command or
				// handler, unlike the e(fx)clipse menu renderer, whose items execute them.
				cm.getItems().add(new MenuItem(m.getLocalizedLabel()));
			}
		}
		WPopupMenu<ContextMenu> w = () -> cm;
		menu.setWidget(w);
		return w;
	}

	private void listen(MUIElement e) {
		if (adapters.containsKey(e)) {
			return;
		}
		AdapterImpl a = new AdapterImpl() {
			@Override
			public void notifyChanged(Notification n) {
				if (n.isTouch() || !(n.getFeature() instanceof EStructuralFeature)) {
					return;
				}
				String f = ((EStructuralFeature) n.getFeature()).getName();
				if (Platform.isFxApplicationThread()) {
					changed(e, f);
				} else {
					Platform.runLater(() -> changed(e, f));
				}
			}
		};
		adapters.put(e, a);
		((EObject) e).eAdapters().add(a);
	}

	/** Follows one change of an element that is rendered or whose container is. */
	private void changed(MUIElement e, String feature) {
		MUIElement parent = e.getParent();
		switch (feature) {
		case "toBeRendered":
			if (!e.isToBeRendered()) {
				removeGui(e);
			} else if (e instanceof MWindow && e.getWidget() == null) {
				createGui(e);
			}
			if (parent != null) {
				layoutChildren(parent);
			}
			// a detached window none of whose stacks holds a rendered part any more is hidden, as the workbench's cleanup
			// does, and the window it came from takes the focus back (there may be no window manager to hand it over)
			EModelService ms = app.getContext().get(EModelService.class);
			MUIElement top = parent;
			while (top != null && !(top instanceof MWindow)) {
				top = top.getParent();
			}
			if (top != null && (Object) top.getParent() != app && top.isToBeRendered()
					&& ms.findElements(top, null, MPart.class, null).stream().noneMatch(MPart::isToBeRendered)) {
				top.setToBeRendered(false);
				ms.getTopLevelWindowFor(top).getContext().get(Stage.class).requestFocus();
			}
			break;
		case "visible":
			if (e instanceof MWindow && e.getWidget() instanceof WWindow) {
				Stage s = (Stage) ((WWindow<?>) e.getWidget()).getWidget();
				if (e.isVisible()) {
					s.show();
				} else {
					s.hide();
				}
			} else if (nodes.get(e) != null) {
				nodes.get(e).setVisible(e.isVisible());
				nodes.get(e).setManaged(e.isVisible());
				if (parent != null) {
					layoutChildren(parent);
				}
			}
			break;
		case "children":
		case "selectedElement":
			layoutChildren(e);
			if (e instanceof MPartStack && ((MPartStack) e).getSelectedElement() instanceof MPart && partService != null) {
				partService.fireBroughtToTop((MPart) ((MPartStack) e).getSelectedElement());
			}
			break;
		case "windows":
			// a window added to a perspective or a window (as EModelService.detach adds one) is shown on its own
			for (MWindow w : e instanceof MPerspective ? ((MPerspective) e).getWindows() : ((MWindow) e).getWindows()) {
				if (w.getWidget() == null) {
					createGui(w);
				}
			}
			break;
		case "label":
		case "iconURI":
		case "tooltip":
		case "dirty":
			if (e instanceof MStackElement && parent instanceof MPartStack) {
				factory.getStackRenderer().updateItem((MStackElement) e);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void removeGui(MUIElement e) {
		if (e instanceof MElementContainer) {
			for (Object c : new ArrayList<>(((MElementContainer<?>) e).getChildren())) {
				removeGui((MUIElement) c);
			}
		}
		nodes.remove(e);
		if (e instanceof MPart && (Object) e.getParent() instanceof MPartStack && e.getParent().getWidget() != null) {
			syncStack((MPartStack) (Object) e.getParent());
		}
		if (e instanceof MPart && ((MPart) e).getObject() != null) {
			if (partService != null) {
				partService.fireHidden((MPart) e);
			}
			((MPart) e).setObject(null);
		}
		if (e instanceof MWindow && e.getWidget() instanceof WWindow) {
			((Stage) ((WWindow<?>) e.getWidget()).getWidget()).hide();
		}
		if (e instanceof MContext && ((MContext) e).getContext() != null) {
			IEclipseContext c = ((MContext) e).getContext();
			((MContext) e).setContext(null);
			c.dispose();
		}
		e.setWidget(null);
	}

	@Override
	public void focusGui(MUIElement element) {
		// Focusing only requests focus on the element's node in this stub; no @Focus method of a
		// part's object is invoked, unlike the e4 workbench engines, where focusing a part calls
		// it.
		Node n = nodes.get(element);
		if (n != null) {
			n.requestFocus();
		}
	}

	@Override
	public Object run(MApplicationElement uiRoot, IEclipseContext appContext) {
		for (MWindow w : app.getChildren()) {
			listen(w);
			createGui(w);
		}
		return null;
	}

	void setLifeCycle(Object lifeCycle) {
		this.lifeCycle = lifeCycle;
	}

	/** Ends the program: the life cycle's @PreSave runs first, as before the workbench saves. */
	@Override
	public void stop() {
		app.getContext().get(org.eclipse.e4.core.services.events.IEventBroker.class)
				.send(org.eclipse.e4.ui.workbench.UIEvents.UILifeCycle.APP_SHUTDOWN_STARTED, app);
		if (lifeCycle != null) {
			ContextInjectionFactory.invoke(lifeCycle, org.eclipse.e4.ui.workbench.lifecycle.PreSave.class,
					app.getContext(), null);
		}
		Platform.exit();
		System.exit(0);
	}
}
