/*
 * Part of the e(fx)clipse host stand-in (stubs.host): a plain EPartService on the application
 * model (the served PartServiceImpl needs the whole e4 workbench).
 */
package stubs.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.IPartListener;

/**
 * Finds parts in the windows' active perspectives (and outside perspectives), creates them from
 * the application's part descriptors, shows them by selecting them in their stacks (a new part
 * goes into the stack named by the descriptor's category, else the active part's stack) and
 * tells the listeners (an activation also on the broker's UILifeCycle.ACTIVATE topic).
 */
public class PartService implements EPartService {

	private final MApplication app;
	private final EModelService ms;
	private final List<IPartListener> listeners = new CopyOnWriteArrayList<>();
	private MPart active;

	public PartService(MApplication app, EModelService ms) {
		this.app = app;
		this.ms = ms;
	}

	private void fire(Consumer<IPartListener> c) {
		listeners.forEach(c);
	}

	void fireVisible(MPart part) {
		fire(l -> l.partVisible(part));
	}

	void fireHidden(MPart part) {
		fire(l -> l.partHidden(part));
	}

	void fireBroughtToTop(MPart part) {
		fire(l -> l.partBroughtToTop(part));
	}

	@Override
	public void addPartListener(IPartListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removePartListener(IPartListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void activate(MPart part) {
		activate(part, true);
	}

	@Override
	public void activate(MPart part, boolean requiresFocus) {
		// requiresFocus is not read: the part is selected and activated but no input focus is set
		// here, whereas e4's part service focuses the part when it is true.
		if (part == null) {
			return;
		}
		bringToTop(part);
		MPart old = active;
		active = part;
		if (old != null && old != part) {
			fire(l -> l.partDeactivated(old));
		}
		if (part.getContext() != null) {
			part.getContext().activateBranch();
		}
		fire(l -> l.partActivated(part));
		UIEvents.publishEvent(UIEvents.UILifeCycle.ACTIVATE, part);
	}

	@Override
	public void requestActivation() {
		if (active != null) {
			activate(active);
		}
	}

	@Override
	public void bringToTop(MPart part) {
		MElementContainer<MUIElement> parent = part.getParent();
		if (parent == null && part.getCurSharedRef() != null) {
			parent = part.getCurSharedRef().getParent();
		}
		if (parent != null && parent.getSelectedElement() != part) {
			parent.setSelectedElement(part);
		}
	}

	@Override
	public MPart findPart(String id) {
		for (MWindow w : app.getChildren()) {
			List<MPart> l = ms.findElements(w, id, MPart.class, null,
					EModelService.OUTSIDE_PERSPECTIVE | EModelService.IN_ACTIVE_PERSPECTIVE | EModelService.IN_SHARED_AREA);
			if (!l.isEmpty()) {
				return l.get(0);
			}
		}
		List<MPart> l = ms.findElements(app, id, MPart.class, null);
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public Collection<MPart> getParts() {
		return ms.findElements(app, null, MPart.class, null);
	}

	@Override
	public MPart getActivePart() {
		return active;
	}

	@Override
	public boolean isPartVisible(MPart part) {
		return part.isToBeRendered() && part.getWidget() != null
				&& (part.getParent() == null || part.getParent().getSelectedElement() == part
						|| !((Object) part.getParent() instanceof MPartStack));
	}

	@Override
	public MPart createPart(String id) {
		for (MPartDescriptor d : app.getDescriptors()) {
			if (id.equals(d.getElementId())) {
				MPart p = ms.createModelElement(MPart.class);
				p.setElementId(d.getElementId());
				p.setContributionURI(d.getContributionURI());
				p.setContributorURI(d.getContributorURI());
				p.setLabel(d.getLabel());
				p.setIconURI(d.getIconURI());
				p.setTooltip(d.getTooltip());
				p.setCloseable(d.isCloseable());
				p.getTags().addAll(d.getTags());
				p.getVariables().addAll(d.getVariables());
				p.getProperties().putAll(d.getProperties());
				p.getPersistedState().putAll(d.getPersistedState());
				p.getBindingContexts().addAll(d.getBindingContexts());
				return p;
			}
		}
		return null;
	}

	@Override
	public MPlaceholder createSharedPart(String id) {
		return createSharedPart(id, false);
	}

	@Override
	public MPlaceholder createSharedPart(String id, boolean force) {
		// force is not read: every call makes a new part and adds it to the first window's shared
		// elements, whereas e4's part service reuses an existing shared part of that id unless
		// force is true.
		MPart part = createPart(id);
		if (part == null) {
			return null;
		}
		app.getChildren().get(0).getSharedElements().add(part);
		MPlaceholder ph = ms.createModelElement(MPlaceholder.class);
		ph.setElementId(id);
		ph.setRef(part);
		return ph;
	}

	@Override
	public MPart showPart(String id, PartState partState) {
		MPart part = findPart(id);
		if (part == null) {
			part = createPart(id);
		}
		return part == null ? null : showPart(part, partState);
	}

	@Override
	public MPart showPart(MPart part, PartState partState) {
		if (part.getParent() == null && part.getCurSharedRef() == null) {
			MPartStack stack = targetStack(part);
			if (stack == null) {
				return part;
			}
			stack.getChildren().add(part);
		}
		part.setToBeRendered(true);
		part.setVisible(true);
		if (partState == PartState.ACTIVATE) {
			activate(part);
		} else if (partState == PartState.VISIBLE) {
			bringToTop(part);
		}
		return part;
	}

	private MPartStack targetStack(MPart part) {
		for (MPartDescriptor d : app.getDescriptors()) {
			if (part.getElementId() != null && part.getElementId().equals(d.getElementId()) && d.getCategory() != null) {
				for (MWindow w : app.getChildren()) {
					List<MPartStack> l = ms.findElements(w, d.getCategory(), MPartStack.class, null,
							EModelService.OUTSIDE_PERSPECTIVE | EModelService.IN_ACTIVE_PERSPECTIVE);
					if (!l.isEmpty()) {
						return l.get(0);
					}
				}
			}
		}
		return active != null && (Object) active.getParent() instanceof MPartStack ? (MPartStack) (Object) active.getParent() : null;
	}

	@Override
	public void hidePart(MPart part) {
		hidePart(part, false);
	}

	@Override
	public void hidePart(MPart part, boolean force) {
		// Only the rendering flag is cleared, and the part leaves its container only with force;
		// e4's part service also removes parts tagged removeOnHide and activates another part when
		// the hidden one was active.
		part.setToBeRendered(false);
		if (force && part.getParent() != null) {
			part.getParent().getChildren().remove(part);
		}
		if (part == active) {
			active = null;
		}
	}

	@Override
	public Collection<MPart> getDirtyParts() {
		List<MPart> l = new ArrayList<>();
		for (MPart p : getParts()) {
			if (p.isDirty()) {
				l.add(p);
			}
		}
		return l;
	}

	@Override
	public boolean savePart(MPart part, boolean confirm) {
		// Nothing is saved here: the dirty flag is cleared and true returned, whereas e4's part
		// service calls the part's @Persist method through its save handler, asking first when
		// confirm is true.
		part.setDirty(false);
		return true;
	}

	@Override
	public boolean saveAll(boolean confirm) {
		// Likewise every dirty part is only marked clean, and confirm is not read.
		getDirtyParts().forEach(p -> p.setDirty(false));
		return true;
	}

	@Override
	public void switchPerspective(MPerspective perspective) {
		perspective.getParent().setSelectedElement(perspective);
	}

	@Override
	public Optional<MPerspective> switchPerspective(String perspectiveId) {
		List<MPerspective> l = ms.findElements(app, perspectiveId, MPerspective.class, Collections.emptyList());
		l.forEach(this::switchPerspective);
		return l.stream().findFirst();
	}

	@Override
	public boolean isPartOrPlaceholderInPerspective(String elementId, MPerspective perspective) {
		return !ms.findElements(perspective, elementId, MUIElement.class, null).isEmpty();
	}
}
