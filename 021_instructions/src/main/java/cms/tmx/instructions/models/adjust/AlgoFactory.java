/*
 * Opens the algorithm settings dialog for an algo parameter, either by direct call or on an
 * adj.algo.dialog event. The event path works only after subscribe has been called. It puts a
 * fresh Algorithm on the parameter before showing the dialog, and it does not use the dialog's
 * result.
 */
package cms.tmx.instructions.models.adjust;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.basket.AdjPositonParam;
import cms.tmx.instructions.viewers.adjust.AdjPosAlgoDialog;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * ALG指令处理工厂
 *
 */
@Singleton
@Creatable
public class AlgoFactory {
	@Inject
	private MEventService es;
	@Inject
	private MObjFactory of;
	@Inject
	private DialogFactory df;
	
    public void subscribe()
    {
    	es.subscribe("adj.algo.dialog", e->{
    		Object obj = e.get("algoParam");
    		if (obj != null) {
    			AlgoParam param = AdjPositonParam.class.cast(obj).getAlgoParam();
    			Algorithm algo = new Algorithm();
    			param.setAlgorithm(algo);
    			this.adjPostionDialog(param);
    		}
    	});
    }

    /**
     * 调出算法设置窗口
     * @return
     */
	public AlgoParam adjPostionDialog(AlgoParam param) {
		return adjPostionDialog(param, false);
	}
	/**
	 * Shows the dialog modally and waits until it closes. Returns the edited parameter only when
	 * OK was pressed, and null for any other button or when the dialog closes without one.
	 */
	public AlgoParam adjPostionDialog(AlgoParam param, boolean isRepo) {
    	AdjPosAlgoDialog adj = of.create(AdjPosAlgoDialog.class);
		adj.setAlgoParam(param, isRepo);
		MxDialog dialog = df.create(adj, "设置");
		dialog.initModality(Modality.APPLICATION_MODAL);
		ButtonType bt = dialog.launch();
		if (bt != null && bt.getButtonData() == ButtonBar.ButtonData.OK_DONE ) {
			return adj.getParam();
		} else {
			return null;
		}
	}
}
