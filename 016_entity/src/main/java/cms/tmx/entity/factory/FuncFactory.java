/*
 * Builds FuncModule entities from three template nodes made once in init, and keeps a separate
 * string-keyed MxNode registry. The e4 injector creates one instance on demand and runs init after
 * field injection, so create must not run before init.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.FuncModule;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class FuncFactory {
	private MxNode nodeStatus;
	private MxNode nodeIden;
	private MxNode nodeType;
	/**
	 * Filled by addNode and read by getNode, never by create; being a HashMap, a repeated key
	 * replaces the earlier node and an unknown key yields null.
	 */
	private Map<String, MxNode> map=new HashMap<>();
	@Inject
	private MObjFactory of;
	@PostConstruct
	public void init() {
		nodeStatus = MxNodeFactory.create("post_status", "");
		nodeIden= MxNodeFactory.create("identifier", "");
		nodeType= MxNodeFactory.create("module_type", "");
	  
	}
	public FuncModule create() {
		FuncModule func = new FuncModule(of);
		func.setStatus(nodeStatus.clone());
		func.setIdentifier(nodeIden.clone());
		func.setModuleType(nodeType.clone());
	    return func;
	}
	public MxNode getNode(String ide) {
		return map.get(ide);
	}
	public void addNode(String key, MxNode node) {
		map.put(key,node);
	}
}
