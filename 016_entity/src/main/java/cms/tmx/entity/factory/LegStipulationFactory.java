/*
 * Creates LegStipulation items through of.create with the class instead of a constructor, then
 * gives each a clone of the leg stipulation type template.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.LegStipulation;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class LegStipulationFactory {
	/**
	 * Static, so all instances share one template and each init call replaces it.
	 */
	private static MxNode legStipulationTypeNode;
    @Inject
    private MObjFactory of;

    @PostConstruct
    public void init() {
    	legStipulationTypeNode = MxNodeFactory.create("leg_stipulation_type", "");
    }

    public LegStipulation create() {
        LegStipulation item = of.create(LegStipulation.class);
        item.setLegStipulationType(legStipulationTypeNode.clone());
        return item;
    }

}
