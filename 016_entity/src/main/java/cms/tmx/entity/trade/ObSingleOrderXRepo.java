/*
 * Reuses the parent row; after the parent constructor runs, side is reloaded with "xrepo_side".
 */
package cms.tmx.entity.trade;

import cms.tmx.javafx.MxNode;

public class ObSingleOrderXRepo extends ObSingleOrderXBond {
	public ObSingleOrderXRepo() {
		this.setSide(new MxNode().load("xrepo_side", ""));
	}
}
