/*
 * navigate takes an MEvent carrying the part's "id" and name; showPart takes an id alone.
 */
package cms.tmx.core;

/**
 * Opens parts of the workbench.
 */
public interface IUIService {

	boolean navigate(MEvent event);

	void showPart(String partId);
}
