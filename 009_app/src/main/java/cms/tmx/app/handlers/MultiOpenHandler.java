/*
 * Opens another copy of a part next to the original in the same part stack. execute first asks the
 * part service to build a part from the original's element id. If that fails because no descriptor
 * exists for the id, createDesc registers one copied from the live part and creation is retried.
 * The copy gets a unique id and is rendered, shown and activated.
 */
package cms.tmx.app.handlers;

import java.util.UUID;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

//将同一个Part再打开一次,放入原Part所在的PartStack中
public class MultiOpenHandler {
	@Execute
	public void execute(EModelService ms, EPartService ps, MApplication app, MPart part) {

		// 通过ID从Part描述中动态创建Part
		MPart newPart = ps.createPart(part.getElementId());

		if (newPart == null) {
			// Copies can be closed only when the original's parent stack has the id
			// cms.tmx.app.ps.right.
			createDesc(ms, app, part, "cms.tmx.app.ps.right".equals(part.getParent().getElementId()));
			newPart = ps.createPart(part.getElementId());
		}

		if (newPart != null) {
			// 设置新的ID, 加上新的UUID
			newPart.setElementId(part.getElementId() + ":" + UUID.randomUUID());

			// 将该Part加入该PartStack中,设置为可见，并且激活
			part.getParent().getChildren().add(newPart);
			// A part created from a descriptor is only drawn once it is placed in a container and
			// both flags are true, so showPart can then activate it.
			newPart.setToBeRendered(true);
			newPart.setVisible(true);
			ps.showPart(newPart, EPartService.PartState.ACTIVATE);
		}
	}

	@CanExecute
	public boolean canExecute() {
		return true;
	}

	/**
	 * Registers a descriptor under the original's id, so later createPart calls for that id
	 * succeed and skip this step; contribution, icon, tags, variables, properties, persisted state
	 * and binding contexts are copied.
	 */
	public void createDesc(EModelService ms, MApplication app, MPart part, boolean closeable) {
		// create descriptor for part opened on the run.
		MPartDescriptor desc = ms.createModelElement(MPartDescriptor.class);
		desc.setElementId(part.getElementId());
		desc.setContributorURI(part.getContributorURI());
		desc.setContributionURI(part.getContributionURI());
		desc.setLabel(part.getLabel());
		desc.setCloseable(closeable);
		desc.setIconURI(part.getIconURI());
		desc.setTooltip(part.getTooltip());
		desc.getTags().addAll(part.getTags());
		desc.getVariables().addAll(part.getVariables());
		desc.getProperties().putAll(part.getProperties());
		desc.getPersistedState().putAll(part.getPersistedState());
		desc.getBindingContexts().addAll(part.getBindingContexts());

		// to be visiable in the application
		app.getDescriptors().add(desc);
	}
}
