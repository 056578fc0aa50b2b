/*
 * Stand-in for e(fx)clipse's workbench class BaseStackRenderer (its workbench renderers are not
 * served). Written from the project's callers (009_app MStackRenderer) and the host stand-in
 * (stubs.host.Engine).
 */
package org.eclipse.fx.ui.workbench.renderers.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.MUILabel;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WStack;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WStack.WStackItem;

/**
 * Renders a part stack: one item per rendered child, whose content the engine makes when the item
 * is first shown; the selected element follows the selected item and back.
 *
 * @param <N>  the native widget type
 * @param <I>  the native item type
 * @param <IC> the item content type
 */
public abstract class BaseStackRenderer<N, I, IC> {

	@Inject
	private IPresentationEngine engine;

	private final Map<MStackElement, IEclipseContext> itemContexts = new HashMap<>();

	protected abstract Class<? extends WStack<N, I, IC>> getWidgetClass(MPartStack stack);

	public WStack<N, I, IC> createWidget(MPartStack stack, IEclipseContext context) {
		IEclipseContext s = EclipseContextFactory.create();
		s.set("fx.rendering.domElement", stack);
		WStack<N, I, IC> w = ContextInjectionFactory.make(getWidgetClass(stack), context, s);
		s.dispose();
		stack.setWidget(w);
		w.setMouseSelectedItemCallback(item -> select(stack, item));
		w.setKeySelectedItemCallback(item -> select(stack, item));
		// Min/max requests are ignored in this stub; e(fx)clipse's renderer applies the requested
		// state to the stack.
		w.setMinMaxCallback(state -> null);
		w.setDragStartCallback(data -> Boolean.TRUE);
		syncItems(stack, context);
		return w;
	}

	private Void select(MPartStack stack, WStackItem<I, IC> item) {
		if (item.getDomElement() != null && stack.getSelectedElement() != item.getDomElement()) {
			stack.setSelectedElement(item.getDomElement());
		}
		return null;
	}

	/** Brings the items in line with the stack's rendered children and its selected element. */
	@SuppressWarnings("unchecked")
	public void syncItems(MPartStack stack, IEclipseContext context) {
		WStack<N, I, IC> w = (WStack<N, I, IC>) stack.getWidget();
		List<MStackElement> wanted = new ArrayList<>();
		for (MStackElement e : stack.getChildren()) {
			if (e.isToBeRendered()) {
				wanted.add(e);
			}
		}
		List<WStackItem<I, IC>> gone = new ArrayList<>();
		Map<MStackElement, WStackItem<I, IC>> have = new HashMap<>();
		for (WStackItem<I, IC> item : w.getItems()) {
			if (wanted.contains(item.getDomElement())) {
				have.put(item.getDomElement(), item);
			} else {
				gone.add(item);
			}
		}
		if (!gone.isEmpty()) {
			w.removeItems(gone);
			for (WStackItem<I, IC> item : gone) {
				IEclipseContext c = itemContexts.remove(item.getDomElement());
				if (c != null) {
					c.dispose();
				}
			}
		}
		for (int i = 0; i < wanted.size(); i++) {
			MStackElement e = wanted.get(i);
			if (!have.containsKey(e)) {
				w.addItems(i, Collections.singletonList(createItem(w, e, context)));
			}
		}
		MStackElement sel = stack.getSelectedElement();
		if (sel == null || !wanted.contains(sel)) {
			sel = wanted.isEmpty() ? null : wanted.get(0);
		}
		if (sel != null) {
			for (WStackItem<I, IC> item : w.getItems()) {
				if (item.getDomElement() == sel) {
					w.selectItem(w.indexOf(item));
				}
			}
		}
	}

	/** Updates the label, tooltip and icon that an item shows. */
	public void updateItem(MStackElement e) {
		IEclipseContext c = itemContexts.get(e);
		if (c != null) {
			fill(c, e);
		}
	}

	private WStackItem<I, IC> createItem(WStack<N, I, IC> w, MStackElement e, IEclipseContext context) {
		IEclipseContext c = context.createChild("item " + e.getElementId());
		fill(c, e);
		itemContexts.put(e, c);
		WStackItem<I, IC> item = ContextInjectionFactory.make(w.getStackItemClass(), c);
		item.setDomElement(e);
		item.setInitCallback(it -> {
			@SuppressWarnings("unchecked")
			IC content = (IC) engine.createGui(e, w, context);
			return content;
		});
		// Closing here only unrenders the element and never saves a dirty part, whereas
		// e(fx)clipse's renderer closes through the part service, which may first ask to save.
		item.setOnCloseCallback(it -> {
			// a part that is not closeable stays open; one that is is hidden from rendering
			if (e instanceof MPart && !((MPart) e).isCloseable()) {
				return Boolean.TRUE;
			}
			e.setToBeRendered(false);
			return Boolean.FALSE;
		});
		return item;
	}

	private static void fill(IEclipseContext c, MStackElement e) {
		if (e instanceof MUILabel) {
			MUILabel l = (MUILabel) e;
			c.set("localizedLabel", l.getLocalizedLabel());
			c.set("localizedTooltip", l.getLocalizedTooltip());
			c.set("iconURI", l.getIconURI());
		}
		c.set("closeable", e instanceof MPart && ((MPart) e).isCloseable());
		c.set("dirty", e instanceof MPart && ((MPart) e).isDirty());
	}
}
