/*
 * Stand-in for e(fx)clipse's workbench class EMFUri (its workbench is not served): the fx URI of
 * an EMF URI. Written from the project's callers (009_app MStackRenderer).
 */
package org.eclipse.fx.ui.workbench.fx;

import org.eclipse.fx.core.URI;

/**
 * An {@link URI} that reads an EMF URI.
 */
public class EMFUri implements URI {
	private final org.eclipse.emf.common.util.URI uri;

	public EMFUri(org.eclipse.emf.common.util.URI uri) {
		this.uri = uri;
	}

	@Override
	public String host() {
		return uri.host();
	}

	@Override
	public boolean isPlatformPlugin() {
		return uri.isPlatformPlugin();
	}

	@Override
	public String segment(int i) {
		return uri.segment(i);
	}

	@Override
	public int segmentCount() {
		return uri.segmentCount();
	}

	@Override
	public String query() {
		return uri.query();
	}

	@Override
	public String lastSegment() {
		return uri.lastSegment();
	}

	@Override
	public boolean hasQuery() {
		return uri.hasQuery();
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
