/*
 * Subscription request for Gson: the operator, a subscribe or unsubscribe operation, a list of
 * Meta entries and a Type, tagged with a protobuf Any type URL under "@type".
 */
package cms.tmx.http.api.trade.dto;

import cms.tmx.http.api.OpUser;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SubscribeReq {
	@SerializedName("@type")
	private String anyType = "type.googleapis.com/proto.SubscribeReq";

	private OpUser opUser;
	private Operator opType;
	/**
	 * Starts as an empty list, so callers can add entries without a null check until setMeta
	 * replaces it, possibly with null.
	 */
	private List<Meta> meta = new ArrayList<Meta>();
	private Type type;

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public Operator getOpType() {
		return opType;
	}

	public void setOpType(Operator opType) {
		this.opType = opType;
	}

	public List<Meta> getMeta() {
		return meta;
	}

	public void setMeta(List<Meta> meta) {
		this.meta = meta;
	}

	public String getAnyType() {
		return anyType;
	}

	public void setAnyType(String anyType) {
		this.anyType = anyType;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

}
