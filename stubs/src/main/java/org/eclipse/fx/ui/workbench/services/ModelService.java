/*
 * Stand-in for e(fx)clipse's workbench service ModelService (its workbench is not served).
 * Written from the project's caller (009_app MStackRenderer injects it for the drag support).
 */
package org.eclipse.fx.ui.workbench.services;

/**
 * The workbench's model service as the drag support receives it; the stand-in's drag support
 * moves elements itself, so it calls no member of it.
 */
public interface ModelService {
}
