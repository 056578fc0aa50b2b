/*
 * Builds an OrderCancelRequest from an order and passes it to the cancel API. Subclasses set the
 * protected message and force fields before calling submit. Both values stay on the instance and
 * apply to every later call until changed.
 */
package cms.tmx.trade.entrust;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.ICancelOrderApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.javafx.MxModel;

import com.google.protobuf.Any;
import com.google.protobuf.Message;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CancelOrder extends MxModel {

	@Inject
	private IBaseApi baseApi;

	@Inject
	private ICancelOrderApi cancelApi;

	/** 业务扩展消息字段，不为空时随撤单请求一起发送 */
	protected Message message = null;

	protected PComponent.Instrument.Builder inst;

	protected boolean force;

	public CancelOrder() {
		super();

		inst = PComponent.Instrument.newBuilder();
	}

	/** Subscribes the subclass's cancel event handler; the base handles no event of its own. */
	public void subscribe() {
	}

	public void submit(Order order) throws MException {

		PMessage.OrderCancelRequest.Builder builder = PMessage.OrderCancelRequest.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		// The order's own client id is sent as both the client order id and the original client
		// order id.
		builder.setClOrdId(order.getClOrdId());
		builder.setOrigClOrdId(order.getClOrdId());
		builder.setOrderId(order.getSysOrderId());

		inst.setMarket(order.getInstrument().getMarket().getRaw());
		inst.setSecurityId(order.getInstrument().getSecId());
		inst.setSecurityType(order.getInstrument().getSecType());
		// Unlike the other instrument fields, the application id is read from the order itself.
		inst.setApplId(order.getApplId());

		if (order instanceof CcsOrder) {

			builder.setExtAccntId(((CcsOrder) order).getExtAccntId());

		}

		// CCS and CTP orders each set only the external account id. Other orders send none.
		if (order instanceof CtpOrder) {
			builder.setExtAccntId((((CtpOrder) order).getExtAccntId()));
		}

		// A non-null message is wrapped in a protobuf Any. It is never cleared here, so it goes
		// with every later cancel as well.
		if (message != null)
			builder.setObject(Any.pack(message));
		builder.setInstrument(inst);
		builder.setForce(force);

		cancelApi.submit(builder.build());
	}

}
