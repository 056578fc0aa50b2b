/*
 * Reuses the bond execution entity, swapping in a side node loaded from "xrepo_side".
 */
package cms.tmx.entity.trade;

import cms.tmx.javafx.MxNode;

public class ObExecutionXRepo extends ObExecutionXBond {
	public ObExecutionXRepo() {
		this.setSide(new MxNode().load("xrepo_side", ""));
	}	
}
