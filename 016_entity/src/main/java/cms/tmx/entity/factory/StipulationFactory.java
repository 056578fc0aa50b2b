/*
 * Creates Stipulation objects with a clone of a stipulation type template built in init.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.Stipulation;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class StipulationFactory {
	/**
	 * Static although the class is a singleton, so every instance shares this template and each
	 * init run replaces it. A create before any init throws NullPointerException.
	 */
	private static MxNode StipulationTypeNode;
	 
	@Inject
    private MObjFactory of;

    @PostConstruct
    public void init() {
    	StipulationTypeNode = MxNodeFactory.create("stipulation_type", "");
    }

    public Stipulation create() {
        Stipulation item = new Stipulation();
        item.setStipulationType(StipulationTypeNode.clone());
        return item;
    }


}
