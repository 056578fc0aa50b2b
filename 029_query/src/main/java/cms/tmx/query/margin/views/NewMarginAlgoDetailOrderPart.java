/*
 * Shows only the orders that belong to a single algo order, reusing MarginOrderPart's table and
 * search. initialize runs the parent setup, passes the current base order to algoModel and queries
 * it. If the parent list is still empty, it then fills that list from algoModel's entrust records.
 * The FXML is loaded in init right after injection.
 */
package cms.tmx.query.margin.views;

import cms.tmx.http.api.strategy.dto.AlgoBaseOrder;
import cms.tmx.http.api.strategy.dto.EntrustInfo;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.query.current.models.MarginAlgoDetailModel;

import java.io.IOException;
import java.util.List;

import javafx.fxml.FXML;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class NewMarginAlgoDetailOrderPart extends MarginOrderPart {
	private static final Logger logger = LogManager.getLogger(NewMarginAlgoDetailOrderPart.class);
	/**
	 * Starts as an empty base order until SetBaseOrder supplies one.
	 */
	AlgoBaseOrder order = new AlgoBaseOrder();
	@Inject
	private MarginAlgoDetailModel algoModel;

	@Override
	@FXML
	public void initialize() {

		super.initialize();

		algoModel.SetBaseOrder(order);
		algoModel.query();

		initValue();
	}

	private void initValue() {
		// The copy runs only when the list is empty, so a second call does not add the same
		// records twice.
		if(getList().isEmpty()&&!algoModel.getList().isEmpty())
			algoModel.getList().forEach(data -> {
				SingleOrder order=new SingleOrder();
				order.update(data);
				getList().add(order);
			});

	}

	@PostConstruct
	public void init() {
		try {
			loadFXML();
		} catch (IOException e) {
			System.err.println(new StringBuilder().append("\u4e24\u878d\u7b97\u6cd5\u67e5\u8be2\u59d4\u6258\u9762\u677f\u52a0\u8f7d\u5931\u8d25   ").append(e.getMessage()).toString());
		}
	}

	@Override
	protected boolean predicate(SingleOrder t) {
		String text = searchText.getText().trim();

		// 代码匹配
		if (!t.getSecurityId().contains(text) && !t.getSecurityName().contains(text) && !t.getInvestorId().contains(text))
			return false;
		// A row whose exec mode is null never matches any algo order.
		if (t.getExecMode()==null) {
			return false;
		}
		// The algo id is the text before the first colon of the exec mode name. For example,
		// "A17:run" gives "A17", which must equal the base order's id.
		if (!order.getAlgoOrderId().equals(t.getExecMode().getEmName().split(":")[0])) {
			return false;
		}
		if (!order.getSideStr().equals(t.getSide().name().toString())) {
			return false;
		}
		// Each entrust record with the same side overwrites the row's name and reference, so the
		// last matching record wins.
		for(EntrustInfo info:getOrdList()) {
			if (t.getSide().getValue().equals(info.getSide())) {
				t.setSecurityName(info.getSymbol());
				t.setReference(info.getAlgoOrderId());
			}
		}
		return true;

	}
	private List<EntrustInfo> getOrdList() {
		return algoModel.getList();
	}
	/**
	 * Replaces the field and, for an order with an algo order id, passes it to the model and
	 * queries it again; the empty order set on close sends no query.
	 */
	public void SetBaseOrder(AlgoBaseOrder base){
		order=base;
		if (base.getAlgoOrderId() == null || base.getAlgoOrderId().isEmpty()) {
			return;
		}
		algoModel.SetBaseOrder(order);
		algoModel.query();
	}

	@PreDestroy
	public void close() {
		// Removes the listeners that the parent registered, so that they stop firing after
		// disposal.
		searchText.textProperty().removeListener(listenerSearch);
		getModel().changedProperty().removeListener(lstnModel);
	}
}
