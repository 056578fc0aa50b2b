/*
 * Wraps an MxNode, keeping only its raw value in type.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.javafx.MxNode;

class WebAlgo {
	
	public String type;
	public WebAlgo(MxNode node) {
		this.type = node.getRaw();
	}
	

}
