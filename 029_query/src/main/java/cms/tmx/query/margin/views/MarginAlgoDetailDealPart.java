/*
 * Narrows the deal view to the executions of one algo order, chosen through SetBaseOrder. An
 * execution passes only if the search text matches its security id, security name or investor id,
 * its exec mode is present, and its side equals the order's side. init loads the FXML after
 * injection, and close detaches the search and model listeners.
 */
package cms.tmx.query.margin.views;

import cms.tmx.http.api.strategy.dto.AlgoBaseOrder;
import cms.tmx.http.api.strategy.dto.Execution;

import java.io.IOException;

import javafx.fxml.FXML;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MarginAlgoDetailDealPart extends MarginDealPart
{
	private static final Logger logger = LogManager.getLogger(MarginAlgoDetailDealPart.class);

	AlgoBaseOrder order = new AlgoBaseOrder();
	@Override
	@FXML
	public void initialize()
	{
		super.initialize();
	}

	@PostConstruct
	public void init()
	{
		try {
			loadFXML();
		} catch (IOException e) {
		}
	}

	@Override
	protected boolean predicate(Execution t)
	{
		String text = searchText.getText().trim();

		if (!t.getSecurityId().contains(text) && !t.getSecurityName().contains(text)&& !t.getInvestorId().contains(text))
			return false;
		if(t.getExecMode()==null)
			return false;
		// The part of the exec mode name before the first colon must equal the algo order id. For
		// example, "A123:xyz" yields "A123".
		if (!order.getAlgoOrderId().equals(t.getExecMode().getEmName().split(":")[0]))
			return false;
		if (!order.getSideStr().equals(t.getSide().name().toString()))
			return false;

		return true;
	}

	public void SetBaseOrder(AlgoBaseOrder base)
	{
		order = base;
	}
	@PreDestroy
	public void close()
	{
		searchText.textProperty().removeListener(listenerSearch);
		getModel().changedProperty().removeListener(lstnModel);
	}
}
