/*
 * Model resource handler that ignores the injected persistState value and always passes true as
 * the first base-constructor argument, while clearPersistedState is forwarded as given.
 */
package cms.tmx.app.models;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.ui.internal.workbench.ResourceHandler;
import org.eclipse.emf.ecore.resource.Resource;

public class MResourceHandler extends ResourceHandler {

	@Inject
	public MResourceHandler(@Named("persistState") boolean persistState,
		@Named("clearPersistedState") boolean clearPersistedState) {
		super(true, clearPersistedState);
	}

	@Override
	public Resource loadMostRecentModel() {
		return super.loadMostRecentModel();
	}

}
