/*
 * Builds BasketCcsOrder objects, each with a new instrument from the injected InstrumentFactory
 * and cloned side, order-status and batch-status nodes.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.basket.BasketCcsOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class BasketCcsOrderFactory {
	/**
	 * These prototypes are static, so every instance of this class shares them. The null checks in
	 * init build each prototype only on the first init call, and later calls reuse it.
	 */
	protected static MxNode sideNode;
	protected static MxNode ordStatusNode;
	protected static MxNode batchStatusNode;
	
	@Inject protected InstrumentFactory insFactory;
	@Inject protected MObjFactory of;
	
	@PostConstruct
	public void init() {
		if (sideNode == null)
			sideNode = MxNodeFactory.create("side", "");
		if (ordStatusNode == null)
			ordStatusNode = MxNodeFactory.create("ord_status", "");
		if (batchStatusNode == null)
			batchStatusNode = MxNodeFactory.create("batch_status", "");
	}
	
	public BasketCcsOrder create() {
		BasketCcsOrder item = new BasketCcsOrder();
		// The instrument is requested per order, so orders never share one instrument slot.
		item.setInstrument(insFactory.create());
		item.setSide(sideNode.clone());
		item.setOrdStatus(ordStatusNode.clone());
		item.setBatchStatus(batchStatusNode.clone());
		return item;
	}
}
