package cms.tmx.http.api.strategy.dto;

import java.util.ArrayList;
import java.util.List;

public class OrdEvent {

	/**
	 * Starts as an empty list so a reader gets no null, but setOrder can replace it with any list,
	 * including null.
	 */
	List<SingleOrder> order = new ArrayList<>();

	/**
	 * @return the order
	 */
	public List<SingleOrder> getOrder() {
		return order;
	}

	/**
	 * @param order
	 *            the order to set
	 */
	public void setOrder(List<SingleOrder> order) {
		this.order = order;
	}
}
