/*
 * Defines three message types for trading-counter settings and all of their wire handling.
 * TradeCounter holds eight string fields and one boolean. GetTradeCountersReq carries an operator,
 * a broker id, a list of int32 counter ids and a page. GetTradeCountersResp carries a status, a
 * list of TradeCounter records and a page. Each message is immutable: callers change values
 * through its nested Builder, whose build() copies builder state into a new message. Bytes are
 * decoded by each message's private stream constructor, reached through its static PARSER, and
 * encoded by writeTo. The static initializer at the end builds the descriptors and reflection
 * tables that every Builder and reflective accessor looks up.
 */
package cms.tmx.datatype.message;

import cms.tmx.datatype.proto.PBase;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.AnyProto;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PSettings {
	/**
	 * No instance is ever created; only the nested types and static members are used.
	 */
	private PSettings() {
	}

	/**
	 * Leaves the registry unchanged, because this class registers no extensions.
	 */
	public static void registerAllExtensions(ExtensionRegistryLite registry) {
	}

	public static void registerAllExtensions(ExtensionRegistry registry) {
		// The cast selects the ExtensionRegistryLite overload. Without it, Java overload
		// resolution would pick this same method again, and the call would recurse until the stack
		// overflows.
		registerAllExtensions((ExtensionRegistryLite) registry);
	}

	/**
	 * Read-only view implemented by both TradeCounter and TradeCounter.Builder, so code that only
	 * reads fields can accept either one. Each string field is exposed twice: as a decoded String
	 * and as its UTF-8 ByteString form.
	 */
	public interface TradeCounterOrBuilder extends MessageOrBuilder {

		/**
		 * <pre>
		 *交易柜ID
		 * </pre>
		 *
		 * <code>string counter_id = 1;</code>
		 */
		String getCounterId();

		/**
		 * <pre>
		 *交易柜ID
		 * </pre>
		 *
		 * <code>string counter_id = 1;</code>
		 */
		ByteString getCounterIdBytes();

		/**
		 * <pre>
		 *交易柜名称
		 * </pre>
		 *
		 * <code>string counter_name = 2;</code>
		 */
		String getCounterName();

		/**
		 * <pre>
		 *交易柜名称
		 * </pre>
		 *
		 * <code>string counter_name = 2;</code>
		 */
		ByteString getCounterNameBytes();

		/**
		 * <pre>
		 *所属经纪公司ID
		 * </pre>
		 *
		 * <code>string broker_id = 3;</code>
		 */
		String getBrokerId();

		/**
		 * <pre>
		 *所属经纪公司ID
		 * </pre>
		 *
		 * <code>string broker_id = 3;</code>
		 */
		ByteString getBrokerIdBytes();

		/**
		 * <pre>
		 *所属经纪公司名称
		 * </pre>
		 *
		 * <code>string broker_name = 4;</code>
		 */
		String getBrokerName();

		/**
		 * <pre>
		 *所属经纪公司名称
		 * </pre>
		 *
		 * <code>string broker_name = 4;</code>
		 */
		ByteString getBrokerNameBytes();

		/**
		 * <pre>
		 *支持业务
		 * </pre>
		 *
		 * <code>string support_business = 5;</code>
		 */
		String getSupportBusiness();

		/**
		 * <pre>
		 *支持业务
		 * </pre>
		 *
		 * <code>string support_business = 5;</code>
		 */
		ByteString getSupportBusinessBytes();

		/**
		 * <pre>
		 *备注
		 * </pre>
		 *
		 * <code>string remark = 6;</code>
		 */
		String getRemark();

		/**
		 * <pre>
		 *备注
		 * </pre>
		 *
		 * <code>string remark = 6;</code>
		 */
		ByteString getRemarkBytes();

		/**
		 * <pre>
		 *地址
		 * </pre>
		 *
		 * <code>string address = 7;</code>
		 */
		String getAddress();

		/**
		 * <pre>
		 *地址
		 * </pre>
		 *
		 * <code>string address = 7;</code>
		 */
		ByteString getAddressBytes();

		/**
		 * <pre>
		 *地址名称
		 * </pre>
		 *
		 * <code>string address_name = 8;</code>
		 */
		String getAddressName();

		/**
		 * <pre>
		 *地址名称
		 * </pre>
		 *
		 * <code>string address_name = 8;</code>
		 */
		ByteString getAddressNameBytes();

		/**
		 * <code>bool need_clear = 9;</code>
		 */
		boolean getNeedClear();
	}

	/**
	 * <pre>
	 *交易柜定义
	 * </pre>
	 *
	 * Protobuf type {@code message.TradeCounter}
	 */
	public  static final class TradeCounter extends GeneratedMessageV3 implements TradeCounterOrBuilder {
	private static final long serialVersionUID = 0L;
	/**
	 * Used only by Builder.buildPartial. This constructor copies no field values; buildPartial
	 * assigns every field on the new object right after calling it.
	 */
	private TradeCounter(GeneratedMessageV3.Builder<?> builder) {
		super(builder);
	}

	/**
	 * Sets the proto3 defaults, empty strings and false. This constructor creates DEFAULT_INSTANCE
	 * and is also the starting state for stream parsing, so a field absent from the input keeps
	 * these values.
	 */
	private TradeCounter() {
		counterId_ = "";
		counterName_ = "";
		brokerId_ = "";
		brokerName_ = "";
		supportBusiness_ = "";
		remark_ = "";
		address_ = "";
		addressName_ = "";
		// Written out for clarity only; a boolean field would already start as false.
		needClear_ = false;
	}


	@Override
	public final UnknownFieldSet getUnknownFields() {
		// Always returns the empty set. Fields skipped as unknown during parsing are therefore not
		// retained, and re-serializing a parsed message emits only the nine known fields.
		return UnknownFieldSet.getDefaultInstance();
	}

	private TradeCounter(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		// Starts from the defaults, so only fields actually present in the input overwrite them.
		this();
		boolean done = false;
		try {
			while (!done) {
				// readTag returns 0 at the end of input, and case 0 then ends the loop.
				int tag = input.readTag();
				switch (tag) {
					case 0:
						done = true;
						break;

					// Tag 10 is field 1 with wire type 2, since 1 << 3 | 2 = 10; wire type 2 is
					// the length-delimited form used for strings. readStringRequireUtf8 rejects
					// bytes that are not valid UTF-8 by throwing InvalidProtocolBufferException.
					case 10: {
						String s = input.readStringRequireUtf8();

						counterId_ = s;
						break;
					}
					// Tags 18 through 66 follow the same rule for fields 2 to 8; for example,
					// field 8 gives 8 << 3 | 2 = 66. If a field occurs more than once in the
					// input, each occurrence overwrites the previous one, so the last value wins.
					case 18: {
						String s = input.readStringRequireUtf8();

						counterName_ = s;
						break;
					}
					case 26: {
						String s = input.readStringRequireUtf8();

						brokerId_ = s;
						break;
					}
					case 34: {
						String s = input.readStringRequireUtf8();

						brokerName_ = s;
						break;
					}
					case 42: {
						String s = input.readStringRequireUtf8();

						supportBusiness_ = s;
						break;
					}
					case 50: {
						String s = input.readStringRequireUtf8();

						remark_ = s;
						break;
					}
					case 58: {
						String s = input.readStringRequireUtf8();

						address_ = s;
						break;
					}
					case 66: {
						String s = input.readStringRequireUtf8();

						addressName_ = s;
						break;
					}
					// Tag 72 is field 9 with wire type 0 (varint), since 9 << 3 = 72. Any nonzero
					// varint reads as true.
					case 72: {

						needClear_ = input.readBool();
						break;
					}
					default: {
						// Unknown tags are skipped and their data is discarded. skipField returns
						// false on an end-group tag, which also stops the loop.
						if (!input.skipField(tag)) {
							done = true;
						}
						break;
					}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			// Attaches the partly filled message to the exception, so that Builder.mergeFrom can
			// still merge whatever was read before the error.
			throw e.setUnfinishedMessage(this);
		} catch (IOException e) {
			// Wraps plain I/O failures, so this constructor only ever throws
			// InvalidProtocolBufferException, which is what PARSER.parsePartialFrom declares.
			throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
		} finally {
			// Runs on every exit path, including errors, so the partial message attached above is
			// finalised too.
			makeExtensionsImmutable();
		}
	}

	public static final Descriptors.Descriptor
	getDescriptor() {
		return PSettings.internal_static_message_TradeCounter_descriptor;
	}

	protected FieldAccessorTable
	internalGetFieldAccessorTable() {
		// The table is bound to the concrete message and builder classes on first use. It locates
		// accessors through the camel-case names registered in the outer static block, for example
		// CounterId for getCounterId and setCounterId.
		return PSettings.internal_static_message_TradeCounter_fieldAccessorTable
				.ensureFieldAccessorsInitialized(
						TradeCounter.class, TradeCounter.Builder.class);
	}

	public static final int COUNTER_ID_FIELD_NUMBER = 1;
	/**
	 * Holds either a String or a ByteString containing the same text as UTF-8. It is volatile so
	 * that the form swapped in by either getter is visible to other threads reading this shared
	 * immutable message.
	 */
	private volatile Object counterId_;
	/**
	 * <pre>
	 *交易柜ID
	 * </pre>
	 *
	 * <code>string counter_id = 1;</code>
	 */
	public String getCounterId() {
		// Returns a cached String directly. If the field currently holds bytes (after
		// getCounterIdBytes ran, or because the builder was given bytes through
		// setCounterIdBytes), it decodes them once and stores the String in their place, so later
		// calls skip decoding.
		Object ref = counterId_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs =
					(ByteString) ref;
			String s = bs.toStringUtf8();
			counterId_ = s;
			return s;
		}
	}
	/**
	 * <pre>
	 *交易柜ID
	 * </pre>
	 *
	 * <code>string counter_id = 1;</code>
	 */
	public ByteString
	getCounterIdBytes() {
		// Mirror of getCounterId: encodes the String to UTF-8 once and caches the ByteString.
		// writeTo and getSerializedSize call this to test for emptiness, which leaves the field in
		// byte form ready for writing.
		Object ref = counterId_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			counterId_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int COUNTER_NAME_FIELD_NUMBER = 2;
	/**
	 * Uses the same String-or-ByteString caching as counterId_. The other six string fields below
	 * repeat it unchanged.
	 */
	private volatile Object counterName_;
	/**
	 * <pre>
	 *交易柜名称
	 * </pre>
	 *
	 * <code>string counter_name = 2;</code>
	 */
	public String getCounterName() {
		Object ref = counterName_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs =
					(ByteString) ref;
			String s = bs.toStringUtf8();
			counterName_ = s;
			return s;
		}
	}
	/**
	 * <pre>
	 *交易柜名称
	 * </pre>
	 *
	 * <code>string counter_name = 2;</code>
	 */
	public ByteString
	getCounterNameBytes() {
		Object ref = counterName_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			counterName_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int BROKER_ID_FIELD_NUMBER = 3;
	/**
	 * Holds the broker id of this counter record. It is a separate field from the broker_id filter
	 * of GetTradeCountersReq.
	 */
	private volatile Object brokerId_;
	/**
	 * <pre>
	 *所属经纪公司ID
	 * </pre>
	 *
	 * <code>string broker_id = 3;</code>
	 */
	public String getBrokerId() {
		Object ref = brokerId_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs =
					(ByteString) ref;
			String s = bs.toStringUtf8();
			brokerId_ = s;
			return s;
		}
	}
	/**
	 * <pre>
	 *所属经纪公司ID
	 * </pre>
	 *
	 * <code>string broker_id = 3;</code>
	 */
	public ByteString
	getBrokerIdBytes() {
		Object ref = brokerId_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			brokerId_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int BROKER_NAME_FIELD_NUMBER = 4;
	private volatile Object brokerName_;
	/**
	 * <pre>
	 *所属经纪公司名称
	 * </pre>
	 *
	 * <code>string broker_name = 4;</code>
	 */
	public String getBrokerName() {
		Object ref = brokerName_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs =
					(ByteString) ref;
			String s = bs.toStringUtf8();
			brokerName_ = s;
			return s;
		}
	}
	/**
	 * <pre>
	 *所属经纪公司名称
	 * </pre>
	 *
	 * <code>string broker_name = 4;</code>
	 */
	public ByteString
	getBrokerNameBytes() {
		Object ref = brokerName_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			brokerName_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int SUPPORT_BUSINESS_FIELD_NUMBER = 5;
	/**
	 * Holds free text, with the same caching and the same UTF-8 requirement as the other strings.
	 */
	private volatile Object supportBusiness_;
	/**
	 * <pre>
	 *支持业务
	 * </pre>
	 *
	 * <code>string support_business = 5;</code>
	 */
	public String getSupportBusiness() {
		Object ref = supportBusiness_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs =
					(ByteString) ref;
			String s = bs.toStringUtf8();
			supportBusiness_ = s;
			return s;
		}
	}
	/**
	 * <pre>
	 *支持业务
	 * </pre>
	 *
	 * <code>string support_business = 5;</code>
	 */
	public ByteString
	getSupportBusinessBytes() {
		Object ref = supportBusiness_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			supportBusiness_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int REMARK_FIELD_NUMBER = 6;
	private volatile Object remark_;
	/**
	 * <pre>
	 *备注
	 * </pre>
	 *
	 * <code>string remark = 6;</code>
	 */
	public String getRemark() {
		Object ref = remark_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs =
					(ByteString) ref;
			String s = bs.toStringUtf8();
			remark_ = s;
			return s;
		}
	}
	/**
	 * <pre>
	 *备注
	 * </pre>
	 *
	 * <code>string remark = 6;</code>
	 */
	public ByteString
	getRemarkBytes() {
		Object ref = remark_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			remark_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int ADDRESS_FIELD_NUMBER = 7;
	private volatile Object address_;
	/**
	 * <pre>
	 *地址
	 * </pre>
	 *
	 * <code>string address = 7;</code>
	 */
	public String getAddress() {
		Object ref = address_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs =
					(ByteString) ref;
			String s = bs.toStringUtf8();
			address_ = s;
			return s;
		}
	}
	/**
	 * <pre>
	 *地址
	 * </pre>
	 *
	 * <code>string address = 7;</code>
	 */
	public ByteString
	getAddressBytes() {
		Object ref = address_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			address_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int ADDRESS_NAME_FIELD_NUMBER = 8;
	private volatile Object addressName_;
	/**
	 * <pre>
	 *地址名称
	 * </pre>
	 *
	 * <code>string address_name = 8;</code>
	 */
	public String getAddressName() {
		Object ref = addressName_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs =
					(ByteString) ref;
			String s = bs.toStringUtf8();
			addressName_ = s;
			return s;
		}
	}
	/**
	 * <pre>
	 *地址名称
	 * </pre>
	 *
	 * <code>string address_name = 8;</code>
	 */
	public ByteString
	getAddressNameBytes() {
		Object ref = addressName_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			addressName_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int NEED_CLEAR_FIELD_NUMBER = 9;
	/**
	 * A plain boolean whose default is false. Only the value true is ever put on the wire.
	 */
	private boolean needClear_;
	/**
	 * <code>bool need_clear = 9;</code>
	 */
	public boolean getNeedClear() {
		return needClear_;
	}

	/**
	 * Holds -1 while the result is not yet computed, 1 for true and 0 for false.
	 */
	private byte memoizedIsInitialized = -1;
	public final boolean isInitialized() {
		byte isInitialized = memoizedIsInitialized;
		if (isInitialized == 1) return true;
		if (isInitialized == 0) return false;

		// No field of this message is required, so the first call records true and every call
		// returns true.
		memoizedIsInitialized = 1;
		return true;
	}

	public void writeTo(CodedOutputStream output)
			throws IOException {
		// Proto3 skips a string equal to the default. A message whose only field is counterId "C7"
		// writes tag 10, length 2 and two data bytes. The Bytes getter also replaces counterId_
		// with its ByteString, so writeString receives bytes that are already encoded.
		if (!getCounterIdBytes().isEmpty()) {
			GeneratedMessageV3.writeString(output, 1, counterId_);
		}
		if (!getCounterNameBytes().isEmpty()) {
			GeneratedMessageV3.writeString(output, 2, counterName_);
		}
		if (!getBrokerIdBytes().isEmpty()) {
			GeneratedMessageV3.writeString(output, 3, brokerId_);
		}
		if (!getBrokerNameBytes().isEmpty()) {
			GeneratedMessageV3.writeString(output, 4, brokerName_);
		}
		if (!getSupportBusinessBytes().isEmpty()) {
			GeneratedMessageV3.writeString(output, 5, supportBusiness_);
		}
		if (!getRemarkBytes().isEmpty()) {
			GeneratedMessageV3.writeString(output, 6, remark_);
		}
		if (!getAddressBytes().isEmpty()) {
			GeneratedMessageV3.writeString(output, 7, address_);
		}
		if (!getAddressNameBytes().isEmpty()) {
			GeneratedMessageV3.writeString(output, 8, addressName_);
		}
		// Only true is written: tag 72 followed by the single byte 1. A false value costs nothing.
		if (needClear_ != false) {
			output.writeBool(9, needClear_);
		}
	}

	public int getSerializedSize() {
		int size = memoizedSize;
		// memoizedSize is inherited and starts at -1. Once the size is computed it is reused,
		// which is sound because the message never changes after construction.
		if (size != -1) return size;

		size = 0;
		// For counterId "C7" alone, computeStringSize gives 1 tag byte + 1 length byte + 2 data
		// bytes = 4.
		if (!getCounterIdBytes().isEmpty()) {
			size += GeneratedMessageV3.computeStringSize(1, counterId_);
		}
		if (!getCounterNameBytes().isEmpty()) {
			size += GeneratedMessageV3.computeStringSize(2, counterName_);
		}
		if (!getBrokerIdBytes().isEmpty()) {
			size += GeneratedMessageV3.computeStringSize(3, brokerId_);
		}
		if (!getBrokerNameBytes().isEmpty()) {
			size += GeneratedMessageV3.computeStringSize(4, brokerName_);
		}
		if (!getSupportBusinessBytes().isEmpty()) {
			size += GeneratedMessageV3.computeStringSize(5, supportBusiness_);
		}
		if (!getRemarkBytes().isEmpty()) {
			size += GeneratedMessageV3.computeStringSize(6, remark_);
		}
		if (!getAddressBytes().isEmpty()) {
			size += GeneratedMessageV3.computeStringSize(7, address_);
		}
		if (!getAddressNameBytes().isEmpty()) {
			size += GeneratedMessageV3.computeStringSize(8, addressName_);
		}
		if (needClear_ != false) {
			// A true needClear adds 2 bytes, one tag byte and one value byte.
			size += CodedOutputStream
					.computeBoolSize(9, needClear_);
		}
		memoizedSize = size;
		return size;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		// A non-TradeCounter argument is passed to the superclass comparison.
		if (!(obj instanceof TradeCounter)) {
			return super.equals(obj);
		}
		TradeCounter other = (TradeCounter) obj;

		boolean result = true;
		// Compares the decoded Strings, so a field cached as bytes in one message and as a String
		// in the other still compares equal. All nine fields must match.
		result = result && getCounterId()
				.equals(other.getCounterId());
		result = result && getCounterName()
				.equals(other.getCounterName());
		result = result && getBrokerId()
				.equals(other.getBrokerId());
		result = result && getBrokerName()
				.equals(other.getBrokerName());
		result = result && getSupportBusiness()
				.equals(other.getSupportBusiness());
		result = result && getRemark()
				.equals(other.getRemark());
		result = result && getAddress()
				.equals(other.getAddress());
		result = result && getAddressName()
				.equals(other.getAddressName());
		result = result && (getNeedClear()
				== other.getNeedClear());
		return result;
	}

	@Override
	public int hashCode() {
		// The value 0 also means not yet computed. A hash that really is 0 is therefore recomputed
		// on each call; the result is still the same each time.
		if (memoizedHashCode != 0) {
			return memoizedHashCode;
		}
		// Mixes in the descriptor, then each field number and value, using fixed multipliers.
		// Every field is hashed even at its default, so messages that are equal under equals hash
		// equally.
		int hash = 41;
		hash = (19 * hash) + getDescriptorForType().hashCode();
		hash = (37 * hash) + COUNTER_ID_FIELD_NUMBER;
		hash = (53 * hash) + getCounterId().hashCode();
		hash = (37 * hash) + COUNTER_NAME_FIELD_NUMBER;
		hash = (53 * hash) + getCounterName().hashCode();
		hash = (37 * hash) + BROKER_ID_FIELD_NUMBER;
		hash = (53 * hash) + getBrokerId().hashCode();
		hash = (37 * hash) + BROKER_NAME_FIELD_NUMBER;
		hash = (53 * hash) + getBrokerName().hashCode();
		hash = (37 * hash) + SUPPORT_BUSINESS_FIELD_NUMBER;
		hash = (53 * hash) + getSupportBusiness().hashCode();
		hash = (37 * hash) + REMARK_FIELD_NUMBER;
		hash = (53 * hash) + getRemark().hashCode();
		hash = (37 * hash) + ADDRESS_FIELD_NUMBER;
		hash = (53 * hash) + getAddress().hashCode();
		hash = (37 * hash) + ADDRESS_NAME_FIELD_NUMBER;
		hash = (53 * hash) + getAddressName().hashCode();
		hash = (37 * hash) + NEED_CLEAR_FIELD_NUMBER;
		hash = (53 * hash) + Internal.hashBoolean(
				getNeedClear());
		hash = (29 * hash) + unknownFields.hashCode();
		memoizedHashCode = hash;
		return hash;
	}

	public static TradeCounter parseFrom(
			ByteString data)
			throws InvalidProtocolBufferException {
		// Every parseFrom variant goes through PARSER. PARSER builds the message through the
		// stream constructor and then checks isInitialized, which this type always passes.
		return PARSER.parseFrom(data);
	}
	public static TradeCounter parseFrom(
			ByteString data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}
	public static TradeCounter parseFrom(byte[] data)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}
	public static TradeCounter parseFrom(
			byte[] data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}
	public static TradeCounter parseFrom(InputStream input)
			throws IOException {
		// The InputStream variants use parseWithIOException, so a failing stream surfaces as
		// IOException rather than as InvalidProtocolBufferException.
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input);
	}
	public static TradeCounter parseFrom(
			InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input, extensionRegistry);
	}
	public static TradeCounter parseDelimitedFrom(InputStream input)
			throws IOException {
		// Reads a varint length prefix first, then exactly that many bytes. This lets several
		// messages share one stream, as written by writeDelimitedTo.
		return GeneratedMessageV3
				.parseDelimitedWithIOException(PARSER, input);
	}
	public static TradeCounter parseDelimitedFrom(
			InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3
				.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
	}
	public static TradeCounter parseFrom(
			CodedInputStream input)
			throws IOException {
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input);
	}
	public static TradeCounter parseFrom(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input, extensionRegistry);
	}

	public Builder newBuilderForType() { return newBuilder(); }
	public static Builder newBuilder() {
		// Returns a new Builder starting at all defaults.
		return DEFAULT_INSTANCE.toBuilder();
	}
	public static Builder newBuilder(TradeCounter prototype) {
		return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
	}
	public Builder toBuilder() {
		// For the default instance a fresh Builder already matches, so the merge is skipped.
		// Otherwise every non-default field is merged into an empty builder.
		return this == DEFAULT_INSTANCE
				? new Builder() : new Builder().mergeFrom(this);
	}

	@Override
	protected Builder newBuilderForType(
			BuilderParent parent) {
		// Used when this message is edited as a nested element of a parent builder; the parent is
		// notified of changes through the given BuilderParent.
		Builder builder = new Builder(parent);
		return builder;
	}
	/**
	 * <pre>
	 *交易柜定义
	 * </pre>
	 *
	 * Protobuf type {@code message.TradeCounter}
	 */
	public static final class Builder extends
			GeneratedMessageV3.Builder<Builder> implements
			// @@protoc_insertion_point(builder_implements:message.TradeCounter)
			TradeCounterOrBuilder {
		public static final Descriptors.Descriptor
		getDescriptor() {
			return PSettings.internal_static_message_TradeCounter_descriptor;
		}

		protected FieldAccessorTable
		internalGetFieldAccessorTable() {
			return PSettings.internal_static_message_TradeCounter_fieldAccessorTable
					.ensureFieldAccessorsInitialized(
							TradeCounter.class, Builder.class);
		}

		// Construct using cms.tmx.datatype.message.PSettings.TradeCounter.newBuilder()
		private Builder() {
			// Has no effect for this type, because the flag branch below is empty.
			maybeForceBuilderInitialization();
		}

		private Builder(
				BuilderParent parent) {
			super(parent);
			maybeForceBuilderInitialization();
		}
		private void maybeForceBuilderInitialization() {
			// Empty because TradeCounter has no message-typed fields that would need nested field
			// builders.
			if (GeneratedMessageV3.alwaysUseFieldBuilders) {
			}
		}
		public Builder clear() {
			// Resets the base builder state, then sets each field back to the same defaults used
			// by the message's no-argument constructor.
			super.clear();
			counterId_ = "";

			counterName_ = "";

			brokerId_ = "";

			brokerName_ = "";

			supportBusiness_ = "";

			remark_ = "";

			address_ = "";

			addressName_ = "";

			needClear_ = false;

			return this;
		}

		public Descriptors.Descriptor
		getDescriptorForType() {
			return PSettings.internal_static_message_TradeCounter_descriptor;
		}

		public TradeCounter getDefaultInstanceForType() {
			return TradeCounter.getDefaultInstance();
		}

		public TradeCounter build() {
			TradeCounter result = buildPartial();
			// Unlike buildPartial, build adds an isInitialized check. The check cannot fail here
			// because both the builder and the message always report true.
			if (!result.isInitialized()) {
				throw newUninitializedMessageException(result);
			}
			return result;
		}

		public TradeCounter buildPartial() {
			// The message shares the builder's String or ByteString references. Both types are
			// immutable, so later builder edits only replace references and never alter a message
			// already built.
			TradeCounter result = new TradeCounter(this);
			result.counterId_ = counterId_;
			result.counterName_ = counterName_;
			result.brokerId_ = brokerId_;
			result.brokerName_ = brokerName_;
			result.supportBusiness_ = supportBusiness_;
			result.remark_ = remark_;
			result.address_ = address_;
			result.addressName_ = addressName_;
			result.needClear_ = needClear_;
			onBuilt();
			return result;
		}

		public Builder clone() {
			return (Builder) super.clone();
		}
		public Builder setField(
				Descriptors.FieldDescriptor field,
				Object value) {
			return (Builder) super.setField(field, value);
		}
		public Builder clearField(
				Descriptors.FieldDescriptor field) {
			return (Builder) super.clearField(field);
		}
		public Builder clearOneof(
				Descriptors.OneofDescriptor oneof) {
			return (Builder) super.clearOneof(oneof);
		}
		public Builder setRepeatedField(
				Descriptors.FieldDescriptor field,
				int index, Object value) {
			return (Builder) super.setRepeatedField(field, index, value);
		}
		public Builder addRepeatedField(
				Descriptors.FieldDescriptor field,
				Object value) {
			return (Builder) super.addRepeatedField(field, value);
		}
		public Builder mergeFrom(Message other) {
			// Same-type input takes the field-by-field path below. Any other Message goes through
			// the reflective base merge, matched by descriptor.
			if (other instanceof TradeCounter) {
				return mergeFrom((TradeCounter)other);
			} else {
				super.mergeFrom(other);
				return this;
			}
		}

		public Builder mergeFrom(TradeCounter other) {
			// Merging the default instance changes nothing. Strings are copied only when
			// non-empty, so merging sets fields but never clears them: merging a record whose
			// counterId is "" keeps the builder's current id.
			if (other == TradeCounter.getDefaultInstance()) return this;
			if (!other.getCounterId().isEmpty()) {
				counterId_ = other.counterId_;
				onChanged();
			}
			if (!other.getCounterName().isEmpty()) {
				counterName_ = other.counterName_;
				onChanged();
			}
			if (!other.getBrokerId().isEmpty()) {
				brokerId_ = other.brokerId_;
				onChanged();
			}
			if (!other.getBrokerName().isEmpty()) {
				brokerName_ = other.brokerName_;
				onChanged();
			}
			if (!other.getSupportBusiness().isEmpty()) {
				supportBusiness_ = other.supportBusiness_;
				onChanged();
			}
			if (!other.getRemark().isEmpty()) {
				remark_ = other.remark_;
				onChanged();
			}
			if (!other.getAddress().isEmpty()) {
				address_ = other.address_;
				onChanged();
			}
			if (!other.getAddressName().isEmpty()) {
				addressName_ = other.addressName_;
				onChanged();
			}
			// A source value of false leaves the builder's flag unchanged. setNeedClear is used
			// here instead of direct assignment, and it also calls onChanged.
			if (other.getNeedClear() != false) {
				setNeedClear(other.getNeedClear());
			}
			// Runs even when no field was copied.
			onChanged();
			return this;
		}

		public final boolean isInitialized() {
			return true;
		}

		public Builder mergeFrom(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			TradeCounter parsedMessage = null;
			try {
				// Parses into a separate message first. If parsing fails, the partial message
				// taken from the exception is still merged in the finally block before the error
				// propagates, so the builder keeps every field read before the failure.
				parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
			} catch (InvalidProtocolBufferException e) {
				parsedMessage = (TradeCounter) e.getUnfinishedMessage();
				// Rethrows the underlying IOException when one caused the failure; otherwise it
				// rethrows the parse exception itself.
				throw e.unwrapIOException();
			} finally {
				if (parsedMessage != null) {
					mergeFrom(parsedMessage);
				}
			}
			return this;
		}

		/**
		 * Same String-or-ByteString scheme as the message field, but not volatile here.
		 */
		private Object counterId_ = "";
		/**
		 * <pre>
		 *交易柜ID
		 * </pre>
		 *
		 * <code>string counter_id = 1;</code>
		 */
		public String getCounterId() {
			// Same lazy conversion as the message getter, with the two branches tested in the
			// opposite order.
			Object ref = counterId_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				counterId_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <pre>
		 *交易柜ID
		 * </pre>
		 *
		 * <code>string counter_id = 1;</code>
		 */
		public ByteString
		getCounterIdBytes() {
			Object ref = counterId_;
			if (ref instanceof String) {
				ByteString b =
						ByteString.copyFromUtf8(
								(String) ref);
				counterId_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <pre>
		 *交易柜ID
		 * </pre>
		 *
		 * <code>string counter_id = 1;</code>
		 */
		public Builder setCounterId(
				String value) {
			// Null is rejected. To empty the field, use clearCounterId or pass "".
			if (value == null) {
				throw new NullPointerException();
			}

			counterId_ = value;
			// Marks the builder as changed. When the builder is nested in a parent builder, this
			// also notifies the parent so the parent rebuilds its cached child.
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *交易柜ID
		 * </pre>
		 *
		 * <code>string counter_id = 1;</code>
		 */
		public Builder clearCounterId() {

			// Reads the value from the default instance, which is the empty string.
			counterId_ = getDefaultInstance().getCounterId();
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *交易柜ID
		 * </pre>
		 *
		 * <code>string counter_id = 1;</code>
		 */
		public Builder setCounterIdBytes(
				ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			// Rejects bytes that are not valid UTF-8. Without this check, invalid bytes could be
			// written and then fail readStringRequireUtf8 when parsed back.
			checkByteStringIsUtf8(value);

			counterId_ = value;
			onChanged();
			return this;
		}

		private Object counterName_ = "";
		/**
		 * <pre>
		 *交易柜名称
		 * </pre>
		 *
		 * <code>string counter_name = 2;</code>
		 */
		public String getCounterName() {
			Object ref = counterName_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				counterName_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <pre>
		 *交易柜名称
		 * </pre>
		 *
		 * <code>string counter_name = 2;</code>
		 */
		public ByteString
		getCounterNameBytes() {
			Object ref = counterName_;
			if (ref instanceof String) {
				ByteString b =
						ByteString.copyFromUtf8(
								(String) ref);
				counterName_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <pre>
		 *交易柜名称
		 * </pre>
		 *
		 * <code>string counter_name = 2;</code>
		 */
		public Builder setCounterName(
				String value) {
			if (value == null) {
				throw new NullPointerException();
			}

			// Each String setter stores the reference as given; conversion to bytes happens only
			// when a Bytes getter or writeTo needs it.
			counterName_ = value;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *交易柜名称
		 * </pre>
		 *
		 * <code>string counter_name = 2;</code>
		 */
		public Builder clearCounterName() {

			counterName_ = getDefaultInstance().getCounterName();
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *交易柜名称
		 * </pre>
		 *
		 * <code>string counter_name = 2;</code>
		 */
		public Builder setCounterNameBytes(
				ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);

			counterName_ = value;
			onChanged();
			return this;
		}

		private Object brokerId_ = "";
		/**
		 * <pre>
		 *所属经纪公司ID
		 * </pre>
		 *
		 * <code>string broker_id = 3;</code>
		 */
		public String getBrokerId() {
			Object ref = brokerId_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				brokerId_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <pre>
		 *所属经纪公司ID
		 * </pre>
		 *
		 * <code>string broker_id = 3;</code>
		 */
		public ByteString
		getBrokerIdBytes() {
			Object ref = brokerId_;
			if (ref instanceof String) {
				ByteString b =
						ByteString.copyFromUtf8(
								(String) ref);
				brokerId_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <pre>
		 *所属经纪公司ID
		 * </pre>
		 *
		 * <code>string broker_id = 3;</code>
		 */
		public Builder setBrokerId(
				String value) {
			if (value == null) {
				throw new NullPointerException();
			}

			brokerId_ = value;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *所属经纪公司ID
		 * </pre>
		 *
		 * <code>string broker_id = 3;</code>
		 */
		public Builder clearBrokerId() {

			brokerId_ = getDefaultInstance().getBrokerId();
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *所属经纪公司ID
		 * </pre>
		 *
		 * <code>string broker_id = 3;</code>
		 */
		public Builder setBrokerIdBytes(
				ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);

			brokerId_ = value;
			onChanged();
			return this;
		}

		private Object brokerName_ = "";
		/**
		 * <pre>
		 *所属经纪公司名称
		 * </pre>
		 *
		 * <code>string broker_name = 4;</code>
		 */
		public String getBrokerName() {
			Object ref = brokerName_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				brokerName_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <pre>
		 *所属经纪公司名称
		 * </pre>
		 *
		 * <code>string broker_name = 4;</code>
		 */
		public ByteString
		getBrokerNameBytes() {
			Object ref = brokerName_;
			if (ref instanceof String) {
				ByteString b =
						ByteString.copyFromUtf8(
								(String) ref);
				brokerName_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <pre>
		 *所属经纪公司名称
		 * </pre>
		 *
		 * <code>string broker_name = 4;</code>
		 */
		public Builder setBrokerName(
				String value) {
			if (value == null) {
				throw new NullPointerException();
			}

			brokerName_ = value;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *所属经纪公司名称
		 * </pre>
		 *
		 * <code>string broker_name = 4;</code>
		 */
		public Builder clearBrokerName() {

			brokerName_ = getDefaultInstance().getBrokerName();
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *所属经纪公司名称
		 * </pre>
		 *
		 * <code>string broker_name = 4;</code>
		 */
		public Builder setBrokerNameBytes(
				ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);

			brokerName_ = value;
			onChanged();
			return this;
		}

		private Object supportBusiness_ = "";
		/**
		 * <pre>
		 *支持业务
		 * </pre>
		 *
		 * <code>string support_business = 5;</code>
		 */
		public String getSupportBusiness() {
			Object ref = supportBusiness_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				supportBusiness_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <pre>
		 *支持业务
		 * </pre>
		 *
		 * <code>string support_business = 5;</code>
		 */
		public ByteString
		getSupportBusinessBytes() {
			Object ref = supportBusiness_;
			if (ref instanceof String) {
				ByteString b =
						ByteString.copyFromUtf8(
								(String) ref);
				supportBusiness_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <pre>
		 *支持业务
		 * </pre>
		 *
		 * <code>string support_business = 5;</code>
		 */
		public Builder setSupportBusiness(
				String value) {
			if (value == null) {
				throw new NullPointerException();
			}

			supportBusiness_ = value;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *支持业务
		 * </pre>
		 *
		 * <code>string support_business = 5;</code>
		 */
		public Builder clearSupportBusiness() {

			supportBusiness_ = getDefaultInstance().getSupportBusiness();
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *支持业务
		 * </pre>
		 *
		 * <code>string support_business = 5;</code>
		 */
		public Builder setSupportBusinessBytes(
				ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);

			supportBusiness_ = value;
			onChanged();
			return this;
		}

		private Object remark_ = "";
		/**
		 * <pre>
		 *备注
		 * </pre>
		 *
		 * <code>string remark = 6;</code>
		 */
		public String getRemark() {
			Object ref = remark_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				remark_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <pre>
		 *备注
		 * </pre>
		 *
		 * <code>string remark = 6;</code>
		 */
		public ByteString
		getRemarkBytes() {
			Object ref = remark_;
			if (ref instanceof String) {
				ByteString b =
						ByteString.copyFromUtf8(
								(String) ref);
				remark_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <pre>
		 *备注
		 * </pre>
		 *
		 * <code>string remark = 6;</code>
		 */
		public Builder setRemark(
				String value) {
			if (value == null) {
				throw new NullPointerException();
			}

			remark_ = value;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *备注
		 * </pre>
		 *
		 * <code>string remark = 6;</code>
		 */
		public Builder clearRemark() {

			remark_ = getDefaultInstance().getRemark();
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *备注
		 * </pre>
		 *
		 * <code>string remark = 6;</code>
		 */
		public Builder setRemarkBytes(
				ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);

			remark_ = value;
			onChanged();
			return this;
		}

		private Object address_ = "";
		/**
		 * <pre>
		 *地址
		 * </pre>
		 *
		 * <code>string address = 7;</code>
		 */
		public String getAddress() {
			Object ref = address_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				address_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <pre>
		 *地址
		 * </pre>
		 *
		 * <code>string address = 7;</code>
		 */
		public ByteString
		getAddressBytes() {
			Object ref = address_;
			if (ref instanceof String) {
				ByteString b =
						ByteString.copyFromUtf8(
								(String) ref);
				address_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <pre>
		 *地址
		 * </pre>
		 *
		 * <code>string address = 7;</code>
		 */
		public Builder setAddress(
				String value) {
			if (value == null) {
				throw new NullPointerException();
			}

			address_ = value;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *地址
		 * </pre>
		 *
		 * <code>string address = 7;</code>
		 */
		public Builder clearAddress() {

			address_ = getDefaultInstance().getAddress();
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *地址
		 * </pre>
		 *
		 * <code>string address = 7;</code>
		 */
		public Builder setAddressBytes(
				ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);

			address_ = value;
			onChanged();
			return this;
		}

		private Object addressName_ = "";
		/**
		 * <pre>
		 *地址名称
		 * </pre>
		 *
		 * <code>string address_name = 8;</code>
		 */
		public String getAddressName() {
			Object ref = addressName_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				addressName_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <pre>
		 *地址名称
		 * </pre>
		 *
		 * <code>string address_name = 8;</code>
		 */
		public ByteString
		getAddressNameBytes() {
			Object ref = addressName_;
			if (ref instanceof String) {
				ByteString b =
						ByteString.copyFromUtf8(
								(String) ref);
				addressName_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <pre>
		 *地址名称
		 * </pre>
		 *
		 * <code>string address_name = 8;</code>
		 */
		public Builder setAddressName(
				String value) {
			if (value == null) {
				throw new NullPointerException();
			}

			addressName_ = value;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *地址名称
		 * </pre>
		 *
		 * <code>string address_name = 8;</code>
		 */
		public Builder clearAddressName() {

			addressName_ = getDefaultInstance().getAddressName();
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *地址名称
		 * </pre>
		 *
		 * <code>string address_name = 8;</code>
		 */
		public Builder setAddressNameBytes(
				ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);

			addressName_ = value;
			onChanged();
			return this;
		}

		/**
		 * Starts false, matching the message default.
		 */
		private boolean needClear_ ;
		/**
		 * <code>bool need_clear = 9;</code>
		 */
		public boolean getNeedClear() {
			return needClear_;
		}
		/**
		 * <code>bool need_clear = 9;</code>
		 */
		public Builder setNeedClear(boolean value) {

			// Accepts false as well, although false is the default and is not written on the wire.
			needClear_ = value;
			onChanged();
			return this;
		}
		/**
		 * <code>bool need_clear = 9;</code>
		 */
		public Builder clearNeedClear() {

			needClear_ = false;
			onChanged();
			return this;
		}
		public final Builder setUnknownFields(
				final UnknownFieldSet unknownFields) {
			// Ignores the given set and returns this builder unchanged, in line with messages that
			// report no unknown fields.
			return this;
		}

		public final Builder mergeUnknownFields(
				final UnknownFieldSet unknownFields) {
			// Same behaviour as setUnknownFields: the argument is dropped.
			return this;
		}

		// @@protoc_insertion_point(builder_scope:message.TradeCounter)
	}

	// @@protoc_insertion_point(class_scope:message.TradeCounter)
	private static final TradeCounter DEFAULT_INSTANCE;
	static {
		// Created once in this static initializer. newBuilder, toBuilder and the Builder clear
		// methods either compare against it or read defaults from it.
		DEFAULT_INSTANCE = new TradeCounter();
	}

	public static TradeCounter getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	private static final Parser<TradeCounter>
			PARSER = new AbstractParser<TradeCounter>() {
		public TradeCounter parsePartialFrom(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			// Each call creates a new message through the private stream constructor.
			// AbstractParser layers the parseFrom and delimited variants on top of this single
			// method.
			return new TradeCounter(input, extensionRegistry);
		}
	};

	public static Parser<TradeCounter> parser() {
		return PARSER;
	}

	@Override
	public Parser<TradeCounter> getParserForType() {
		return PARSER;
	}

	public TradeCounter getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

}

	/**
	 * Read-only view shared by GetTradeCountersReq and its Builder. op_user and page report
	 * presence through has methods; the int32 list is read by index or as a whole.
	 */
	public interface GetTradeCountersReqOrBuilder extends MessageOrBuilder {

		/**
		 * <pre>
		 *业务人员op
		 * </pre>
		 *
		 * <code>.proto.OpUser op_user = 1;</code>
		 */
		boolean hasOpUser();
		/**
		 * <pre>
		 *业务人员op
		 * </pre>
		 *
		 * <code>.proto.OpUser op_user = 1;</code>
		 */
		PBase.OpUser getOpUser();
		/**
		 * <pre>
		 *业务人员op
		 * </pre>
		 *
		 * <code>.proto.OpUser op_user = 1;</code>
		 */
		PBase.OpUserOrBuilder getOpUserOrBuilder();

		/**
		 * <pre>
		 *经纪公司ID
		 * </pre>
		 *
		 * <code>string broker_id = 2;</code>
		 */
		String getBrokerId();
		/**
		 * <pre>
		 *经纪公司ID
		 * </pre>
		 *
		 * <code>string broker_id = 2;</code>
		 */
		ByteString
		getBrokerIdBytes();

		/**
		 * <pre>
		 *交易服务ID
		 * </pre>
		 *
		 * <code>repeated int32 counter_id = 3;</code>
		 */
		List<Integer> getCounterIdList();
		/**
		 * <pre>
		 *交易服务ID
		 * </pre>
		 *
		 * <code>repeated int32 counter_id = 3;</code>
		 */
		int getCounterIdCount();
		/**
		 * <pre>
		 *交易服务ID
		 * </pre>
		 *
		 * <code>repeated int32 counter_id = 3;</code>
		 */
		int getCounterId(int index);

		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		boolean hasPage();
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		PBase.Page getPage();
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		PBase.PageOrBuilder getPageOrBuilder();
	}
	/**
	 * Protobuf type {@code message.GetTradeCountersReq}
	 */
	public  static final class GetTradeCountersReq extends GeneratedMessageV3 implements GetTradeCountersReqOrBuilder {
	private static final long serialVersionUID = 0L;
	private GetTradeCountersReq(GeneratedMessageV3.Builder<?> builder) {
		super(builder);
	}

	/**
	 * counterId_ starts as the shared immutable empty list. Parsing replaces it with a private
	 * ArrayList only when the first id arrives.
	 */
	private GetTradeCountersReq() {
		brokerId_ = "";
		counterId_ = Collections.emptyList();
	}

	@Override
	public final UnknownFieldSet getUnknownFields() {
		return UnknownFieldSet.getDefaultInstance();
	}

	private GetTradeCountersReq(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		this();
		// Bit 0x4 records that counterId_ is now a private ArrayList that this constructor may
		// append to.
		int mutable_bitField0_ = 0;
		try {
			boolean done = false;
			while (!done) {
				int tag = input.readTag();
				switch (tag) {
					case 0:
						done = true;
						break;

					case 10: {
						// Field 1 (tag 10) holds an OpUser. If the field appears again, the new
						// value is merged onto the earlier one through a builder seeded with it,
						// instead of replacing it.
						PBase.OpUser.Builder subBuilder = null;
						if (opUser_ != null) {
							subBuilder = opUser_.toBuilder();
						}
						opUser_ = input.readMessage(PBase.OpUser.parser(), extensionRegistry);
						if (subBuilder != null) {
							subBuilder.mergeFrom(opUser_);
							opUser_ = subBuilder.buildPartial();
						}

						break;
					}
					case 18: {
						String s = input.readStringRequireUtf8();

						brokerId_ = s;
						break;
					}
					case 24: {
						// Tag 24 is field 3 as a single varint (3 << 3 | 0), the unpacked form.
						// Each occurrence appends one id.
						if (!((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
							counterId_ = new ArrayList<Integer>();
							mutable_bitField0_ |= 0x00000004;
						}
						counterId_.add(input.readInt32());
						break;
					}
					case 26: {
						// Tag 26 is field 3 packed (3 << 3 | 2): a byte length, then varints until
						// that many bytes are consumed. For example, length 3 holding 01 AC 02
						// yields the ids 1 and 300.
						int length = input.readRawVarint32();
						int limit = input.pushLimit(length);
						// Allocates the list only when the packed run is non-empty, so a
						// zero-length run leaves the shared empty list in place.
						if (!((mutable_bitField0_ & 0x00000004) == 0x00000004) && input.getBytesUntilLimit() > 0) {
							counterId_ = new ArrayList<Integer>();
							mutable_bitField0_ |= 0x00000004;
						}
						while (input.getBytesUntilLimit() > 0) {
							counterId_.add(input.readInt32());
						}
						// Restores the outer limit, so reading continues after the packed run.
						input.popLimit(limit);
						break;
					}
					case 42: {
						// Tag 42 is field 5 (5 << 3 | 2), the page. Repeated occurrences are
						// merged, the same way as op_user.
						PBase.Page.Builder subBuilder = null;
						if (page_ != null) {
							subBuilder = page_.toBuilder();
						}
						page_ = input.readMessage(PBase.Page.parser(), extensionRegistry);
						if (subBuilder != null) {
							subBuilder.mergeFrom(page_);
							page_ = subBuilder.buildPartial();
						}

						break;
					}
					default: {
						if (!input.skipField(tag)) {
							done = true;
						}
						break;
					}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			throw e.setUnfinishedMessage(this);
		} catch (IOException e) {
			throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
		} finally {
			// Seals the list on every exit, including errors, so neither a finished nor a partial
			// message exposes a mutable list.
			if (((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
				counterId_ = Collections.unmodifiableList(counterId_);
			}
			makeExtensionsImmutable();
		}
	}

	public static final Descriptors.Descriptor
	getDescriptor() {
		return PSettings.internal_static_message_GetTradeCountersReq_descriptor;
	}

	protected FieldAccessorTable
	internalGetFieldAccessorTable() {
		return PSettings.internal_static_message_GetTradeCountersReq_fieldAccessorTable
				.ensureFieldAccessorsInitialized(
						GetTradeCountersReq.class, GetTradeCountersReq.Builder.class);
	}

	public static final int OP_USER_FIELD_NUMBER = 1;
	private PBase.OpUser opUser_;
	private int bitField0_;
	/**
	 * <pre>
	 *业务人员op
	 * </pre>
	 *
	 * <code>.proto.OpUser op_user = 1;</code>
	 */
	public boolean hasOpUser() {
		// Presence is tracked by null. An absent op_user is null here, while getOpUser returns the
		// OpUser default instance instead of null.
		return opUser_ != null;
	}
	/**
	 * <pre>
	 *业务人员op
	 * </pre>
	 *
	 * <code>.proto.OpUser op_user = 1;</code>
	 */
	public PBase.OpUser getOpUser() {
		return opUser_ == null ? PBase.OpUser.getDefaultInstance() : opUser_;
	}
	/**
	 * <pre>
	 *业务人员op
	 * </pre>
	 *
	 * <code>.proto.OpUser op_user = 1;</code>
	 */
	public PBase.OpUserOrBuilder getOpUserOrBuilder() {
		return getOpUser();
	}

	public static final int BROKER_ID_FIELD_NUMBER = 2;
	private volatile Object brokerId_;
	/**
	 * <pre>
	 *经纪公司ID
	 * </pre>
	 *
	 * <code>string broker_id = 2;</code>
	 */
	public String getBrokerId() {
		// Same lazy String-or-ByteString caching as the TradeCounter string fields.
		Object ref = brokerId_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs =
					(ByteString) ref;
			String s = bs.toStringUtf8();
			brokerId_ = s;
			return s;
		}
	}
	/**
	 * <pre>
	 *经纪公司ID
	 * </pre>
	 *
	 * <code>string broker_id = 2;</code>
	 */
	public ByteString
	getBrokerIdBytes() {
		Object ref = brokerId_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			brokerId_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int COUNTER_ID_FIELD_NUMBER = 3;
	/**
	 * After construction this is either unmodifiable or the shared empty list. That is why
	 * getCounterIdList can return it directly without letting callers change the message.
	 */
	private List<Integer> counterId_;
	/**
	 * <pre>
	 *交易服务ID
	 * </pre>
	 *
	 * <code>repeated int32 counter_id = 3;</code>
	 */
	public List<Integer>
	getCounterIdList() {
		return counterId_;
	}
	/**
	 * <pre>
	 *交易服务ID
	 * </pre>
	 *
	 * <code>repeated int32 counter_id = 3;</code>
	 */
	public int getCounterIdCount() {
		return counterId_.size();
	}
	/**
	 * <pre>
	 *交易服务ID
	 * </pre>
	 *
	 * <code>repeated int32 counter_id = 3;</code>
	 */
	public int getCounterId(int index) {
		// Unboxes the stored Integer. An index outside 0 to count-1 throws
		// IndexOutOfBoundsException from the list.
		return counterId_.get(index);
	}
	/**
	 * Holds the byte length of the packed ids, without tag or length prefix. getSerializedSize
	 * fills it and writeTo reads it; it is -1 until the first sizing.
	 */
	private int counterIdMemoizedSerializedSize = -1;

	public static final int PAGE_FIELD_NUMBER = 5;
	private PBase.Page page_;
	/**
	 * <pre>
	 *分页
	 * </pre>
	 *
	 * <code>.proto.Page page = 5;</code>
	 */
	public boolean hasPage() {
		return page_ != null;
	}
	/**
	 * <pre>
	 *分页
	 * </pre>
	 *
	 * <code>.proto.Page page = 5;</code>
	 */
	public PBase.Page getPage() {
		return page_ == null ? PBase.Page.getDefaultInstance() : page_;
	}
	/**
	 * <pre>
	 *分页
	 * </pre>
	 *
	 * <code>.proto.Page page = 5;</code>
	 */
	public PBase.PageOrBuilder getPageOrBuilder() {
		return getPage();
	}

	private byte memoizedIsInitialized = -1;
	public final boolean isInitialized() {
		byte isInitialized = memoizedIsInitialized;
		if (isInitialized == 1) return true;
		if (isInitialized == 0) return false;

		memoizedIsInitialized = 1;
		return true;
	}

	public void writeTo(CodedOutputStream output)
			throws IOException {
		// Called for its side effect. It fills counterIdMemoizedSerializedSize, which the packed
		// length prefix below needs; without this call, a message never sized before would write
		// -1 as that length.
		getSerializedSize();
		if (opUser_ != null) {
			output.writeMessage(1, getOpUser());
		}
		if (!getBrokerIdBytes().isEmpty()) {
			GeneratedMessageV3.writeString(output, 2, brokerId_);
		}
		if (getCounterIdList().size() > 0) {
			// Ids are always written packed: tag 26 once, then the byte length, then each id as a
			// varint with no per-id tag.
			output.writeUInt32NoTag(26);
			output.writeUInt32NoTag(counterIdMemoizedSerializedSize);
		}
		// For an empty list the loop runs zero times, which matches the header skipped above.
		for (int i = 0; i < counterId_.size(); i++) {
			output.writeInt32NoTag(counterId_.get(i));
		}
		if (page_ != null) {
			output.writeMessage(5, getPage());
		}
	}

	public int getSerializedSize() {
		int size = memoizedSize;
		if (size != -1) return size;

		size = 0;
		if (opUser_ != null) {
			size += CodedOutputStream
					.computeMessageSize(1, getOpUser());
		}
		if (!getBrokerIdBytes().isEmpty()) {
			size += GeneratedMessageV3.computeStringSize(2, brokerId_);
		}
		{
			// For ids [1, 300], the id 1 takes one byte and 300 takes two, so dataSize is 3.
			// Adding the tag byte and one length byte gives 5. A negative id costs ten bytes,
			// because it is sign-extended to 64 bits.
			int dataSize = 0;
			for (int i = 0; i < counterId_.size(); i++) {
				dataSize += CodedOutputStream
						.computeInt32SizeNoTag(counterId_.get(i));
			}
			size += dataSize;
			// The one added byte is tag 26, which fits in a single varint byte.
			if (!getCounterIdList().isEmpty()) {  size += 1;
				size += CodedOutputStream
						.computeInt32SizeNoTag(dataSize);
			}
			// Stored even for an empty list (as 0), so writeTo always finds a current value.
			counterIdMemoizedSerializedSize = dataSize;
		}
		if (page_ != null) {
			size += CodedOutputStream
					.computeMessageSize(5, getPage());
		}
		memoizedSize = size;
		return size;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof GetTradeCountersReq)) {
			return super.equals(obj);
		}
		GetTradeCountersReq other = (GetTradeCountersReq) obj;

		boolean result = true;
		// Presence must match before contents are compared. An unset op_user therefore differs
		// from one explicitly set to an empty OpUser.
		result = result && (hasOpUser() == other.hasOpUser());
		if (hasOpUser()) {
			result = result && getOpUser()
					.equals(other.getOpUser());
		}
		result = result && getBrokerId()
				.equals(other.getBrokerId());
		// List equality is ordered and element-wise, so [1, 2] and [2, 1] differ.
		result = result && getCounterIdList()
				.equals(other.getCounterIdList());
		result = result && (hasPage() == other.hasPage());
		if (hasPage()) {
			result = result && getPage()
					.equals(other.getPage());
		}
		return result;
	}

	@Override
	public int hashCode() {
		if (memoizedHashCode != 0) {
			return memoizedHashCode;
		}
		int hash = 41;
		hash = (19 * hash) + getDescriptorForType().hashCode();
		if (hasOpUser()) {
			hash = (37 * hash) + OP_USER_FIELD_NUMBER;
			hash = (53 * hash) + getOpUser().hashCode();
		}
		hash = (37 * hash) + BROKER_ID_FIELD_NUMBER;
		hash = (53 * hash) + getBrokerId().hashCode();
		// Empty lists and unset messages add nothing to the hash. An empty broker id is still
		// mixed in, matching the unconditional string comparison in equals.
		if (getCounterIdCount() > 0) {
			hash = (37 * hash) + COUNTER_ID_FIELD_NUMBER;
			hash = (53 * hash) + getCounterIdList().hashCode();
		}
		if (hasPage()) {
			hash = (37 * hash) + PAGE_FIELD_NUMBER;
			hash = (53 * hash) + getPage().hashCode();
		}
		hash = (29 * hash) + unknownFields.hashCode();
		memoizedHashCode = hash;
		return hash;
	}

	public static GetTradeCountersReq parseFrom(
			ByteString data)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}
	public static GetTradeCountersReq parseFrom(
			ByteString data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}
	public static GetTradeCountersReq parseFrom(byte[] data)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}
	public static GetTradeCountersReq parseFrom(
			byte[] data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}
	public static GetTradeCountersReq parseFrom(InputStream input)
			throws IOException {
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input);
	}
	public static GetTradeCountersReq parseFrom(
			InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input, extensionRegistry);
	}
	public static GetTradeCountersReq parseDelimitedFrom(InputStream input)
			throws IOException {
		return GeneratedMessageV3
				.parseDelimitedWithIOException(PARSER, input);
	}
	public static GetTradeCountersReq parseDelimitedFrom(
			InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3
				.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
	}
	public static GetTradeCountersReq parseFrom(
			CodedInputStream input)
			throws IOException {
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input);
	}
	public static GetTradeCountersReq parseFrom(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input, extensionRegistry);
	}

	public Builder newBuilderForType() { return newBuilder(); }
	public static Builder newBuilder() {
		return DEFAULT_INSTANCE.toBuilder();
	}
	public static Builder newBuilder(GetTradeCountersReq prototype) {
		return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
	}
	public Builder toBuilder() {
		// Uses the same shortcut as TradeCounter.toBuilder: a fresh builder for the default
		// instance, otherwise a merge.
		return this == DEFAULT_INSTANCE
				? new Builder() : new Builder().mergeFrom(this);
	}

	@Override
	protected Builder newBuilderForType(
			BuilderParent parent) {
		Builder builder = new Builder(parent);
		return builder;
	}
	/**
	 * Protobuf type {@code message.GetTradeCountersReq}
	 */
	public static final class Builder extends
			GeneratedMessageV3.Builder<Builder> implements
			// @@protoc_insertion_point(builder_implements:message.GetTradeCountersReq)
			GetTradeCountersReqOrBuilder {
		public static final Descriptors.Descriptor
		getDescriptor() {
			return PSettings.internal_static_message_GetTradeCountersReq_descriptor;
		}

		protected FieldAccessorTable
		internalGetFieldAccessorTable() {
			return PSettings.internal_static_message_GetTradeCountersReq_fieldAccessorTable
					.ensureFieldAccessorsInitialized(
							GetTradeCountersReq.class, Builder.class);
		}

		// Construct using cms.tmx.datatype.message.PSettings.GetTradeCountersReq.newBuilder()
		private Builder() {
			maybeForceBuilderInitialization();
		}

		private Builder(
				BuilderParent parent) {
			super(parent);
			maybeForceBuilderInitialization();
		}
		private void maybeForceBuilderInitialization() {
			// Empty branch: the nested builders for op_user and page are created only on demand by
			// getOpUserBuilder and getPageBuilder.
			if (GeneratedMessageV3.alwaysUseFieldBuilders) {
			}
		}
		public Builder clear() {
			super.clear();
			// Both branches null the value. A nested builder, if one exists, is dropped rather
			// than cleared, so a builder handed out earlier by getOpUserBuilder no longer affects
			// this one.
			if (opUserBuilder_ == null) {
				opUser_ = null;
			} else {
				opUser_ = null;
				opUserBuilder_ = null;
			}
			brokerId_ = "";

			// Returns to the shared empty list and clears the ownership bit, so the next add
			// copies into a new ArrayList instead of touching the shared list.
			counterId_ = Collections.emptyList();
			bitField0_ = (bitField0_ & ~0x00000004);
			if (pageBuilder_ == null) {
				page_ = null;
			} else {
				page_ = null;
				pageBuilder_ = null;
			}
			return this;
		}

		public Descriptors.Descriptor
		getDescriptorForType() {
			return PSettings.internal_static_message_GetTradeCountersReq_descriptor;
		}

		public GetTradeCountersReq getDefaultInstanceForType() {
			return GetTradeCountersReq.getDefaultInstance();
		}

		public GetTradeCountersReq build() {
			GetTradeCountersReq result = buildPartial();
			if (!result.isInitialized()) {
				throw newUninitializedMessageException(result);
			}
			return result;
		}

		public GetTradeCountersReq buildPartial() {
			GetTradeCountersReq result = new GetTradeCountersReq(this);
			// Stays 0, because no field of this message records presence in bits.
			int to_bitField0_ = 0;
			if (opUserBuilder_ == null) {
				result.opUser_ = opUser_;
			} else {
				// Builds the live nested builder into a message now, capturing its current
				// contents.
				result.opUser_ = opUserBuilder_.build();
			}
			result.brokerId_ = brokerId_;
			// Seals the builder's own ArrayList and clears the ownership bit, so the message and
			// the builder can share the list. The next builder edit copies it through
			// ensureCounterIdIsMutable, and the built message stays unchanged.
			if (((bitField0_ & 0x00000004) == 0x00000004)) {
				counterId_ = Collections.unmodifiableList(counterId_);
				bitField0_ = (bitField0_ & ~0x00000004);
			}
			result.counterId_ = counterId_;
			if (pageBuilder_ == null) {
				result.page_ = page_;
			} else {
				result.page_ = pageBuilder_.build();
			}
			result.bitField0_ = to_bitField0_;
			onBuilt();
			return result;
		}

		public Builder clone() {
			return (Builder) super.clone();
		}
		public Builder setField(
				Descriptors.FieldDescriptor field,
				Object value) {
			return (Builder) super.setField(field, value);
		}
		public Builder clearField(
				Descriptors.FieldDescriptor field) {
			return (Builder) super.clearField(field);
		}
		public Builder clearOneof(
				Descriptors.OneofDescriptor oneof) {
			return (Builder) super.clearOneof(oneof);
		}
		public Builder setRepeatedField(
				Descriptors.FieldDescriptor field,
				int index, Object value) {
			return (Builder) super.setRepeatedField(field, index, value);
		}
		public Builder addRepeatedField(
				Descriptors.FieldDescriptor field,
				Object value) {
			return (Builder) super.addRepeatedField(field, value);
		}
		public Builder mergeFrom(Message other) {
			if (other instanceof GetTradeCountersReq) {
				return mergeFrom((GetTradeCountersReq)other);
			} else {
				super.mergeFrom(other);
				return this;
			}
		}

		public Builder mergeFrom(GetTradeCountersReq other) {
			if (other == GetTradeCountersReq.getDefaultInstance()) return this;
			// op_user and page are merged recursively rather than replaced.
			if (other.hasOpUser()) {
				mergeOpUser(other.getOpUser());
			}
			if (!other.getBrokerId().isEmpty()) {
				brokerId_ = other.brokerId_;
				onChanged();
			}
			// If the builder holds no ids, it adopts the other message's unmodifiable list by
			// reference and clears the bit, so a later add copies it. Otherwise the ids are
			// appended: merging [3] into a builder holding [1, 2] gives [1, 2, 3].
			if (!other.counterId_.isEmpty()) {
				if (counterId_.isEmpty()) {
					counterId_ = other.counterId_;
					bitField0_ = (bitField0_ & ~0x00000004);
				} else {
					ensureCounterIdIsMutable();
					counterId_.addAll(other.counterId_);
				}
				onChanged();
			}
			if (other.hasPage()) {
				mergePage(other.getPage());
			}
			onChanged();
			return this;
		}

		public final boolean isInitialized() {
			return true;
		}

		public Builder mergeFrom(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			GetTradeCountersReq parsedMessage = null;
			try {
				// Parses into a separate message. The finally block merges even a partial result
				// before any exception propagates.
				parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
			} catch (InvalidProtocolBufferException e) {
				parsedMessage = (GetTradeCountersReq) e.getUnfinishedMessage();
				throw e.unwrapIOException();
			} finally {
				if (parsedMessage != null) {
					mergeFrom(parsedMessage);
				}
			}
			return this;
		}
		private int bitField0_;

		/**
		 * The plain value and the nested builder are exclusive. Once opUserBuilder_ exists it owns
		 * the value, and opUser_ stays null.
		 */
		private PBase.OpUser opUser_ = null;
		private SingleFieldBuilderV3<
				PBase.OpUser, PBase.OpUser.Builder, PBase.OpUserOrBuilder> opUserBuilder_;
		/**
		 * <pre>
		 *业务人员op
		 * </pre>
		 *
		 * <code>.proto.OpUser op_user = 1;</code>
		 */
		public boolean hasOpUser() {
			// True as soon as a nested builder exists, even one that was never edited, so calling
			// getOpUserBuilder alone marks op_user as present.
			return opUserBuilder_ != null || opUser_ != null;
		}
		/**
		 * <pre>
		 *业务人员op
		 * </pre>
		 *
		 * <code>.proto.OpUser op_user = 1;</code>
		 */
		public PBase.OpUser getOpUser() {
			if (opUserBuilder_ == null) {
				return opUser_ == null ? PBase.OpUser.getDefaultInstance() : opUser_;
			} else {
				return opUserBuilder_.getMessage();
			}
		}
		/**
		 * <pre>
		 *业务人员op
		 * </pre>
		 *
		 * <code>.proto.OpUser op_user = 1;</code>
		 */
		public Builder setOpUser(PBase.OpUser value) {
			// While a nested builder is active, the value goes into it, so builders handed out
			// earlier see the change.
			if (opUserBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				opUser_ = value;
				onChanged();
			} else {
				opUserBuilder_.setMessage(value);
			}

			return this;
		}
		/**
		 * <pre>
		 *业务人员op
		 * </pre>
		 *
		 * <code>.proto.OpUser op_user = 1;</code>
		 */
		public Builder setOpUser(
				PBase.OpUser.Builder builderForValue) {
			if (opUserBuilder_ == null) {
				// Builds the supplied builder immediately; later edits to builderForValue do not
				// reach this field.
				opUser_ = builderForValue.build();
				onChanged();
			} else {
				opUserBuilder_.setMessage(builderForValue.build());
			}

			return this;
		}
		/**
		 * <pre>
		 *业务人员op
		 * </pre>
		 *
		 * <code>.proto.OpUser op_user = 1;</code>
		 */
		public Builder mergeOpUser(PBase.OpUser value) {
			if (opUserBuilder_ == null) {
				// If a value is already set, the fields of value are merged over it through a
				// temporary builder. If none is set, value is stored as it is.
				if (opUser_ != null) {
					opUser_ =
							PBase.OpUser.newBuilder(opUser_).mergeFrom(value).buildPartial();
				} else {
					opUser_ = value;
				}
				onChanged();
			} else {
				opUserBuilder_.mergeFrom(value);
			}

			return this;
		}
		/**
		 * <pre>
		 *业务人员op
		 * </pre>
		 *
		 * <code>.proto.OpUser op_user = 1;</code>
		 */
		public Builder clearOpUser() {
			if (opUserBuilder_ == null) {
				opUser_ = null;
				onChanged();
			} else {
				opUser_ = null;
				opUserBuilder_ = null;
			}

			return this;
		}
		/**
		 * <pre>
		 *业务人员op
		 * </pre>
		 *
		 * <code>.proto.OpUser op_user = 1;</code>
		 */
		public PBase.OpUser.Builder getOpUserBuilder() {

			// The returned builder edits op_user in place. The nested builder is created on the
			// first call, and later calls return the same one.
			onChanged();
			return getOpUserFieldBuilder().getBuilder();
		}
		/**
		 * <pre>
		 *业务人员op
		 * </pre>
		 *
		 * <code>.proto.OpUser op_user = 1;</code>
		 */
		public PBase.OpUserOrBuilder getOpUserOrBuilder() {
			if (opUserBuilder_ != null) {
				return opUserBuilder_.getMessageOrBuilder();
			} else {
				return opUser_ == null ?
						PBase.OpUser.getDefaultInstance() : opUser_;
			}
		}
		/**
		 * <pre>
		 *业务人员op
		 * </pre>
		 *
		 * <code>.proto.OpUser op_user = 1;</code>
		 */
		private SingleFieldBuilderV3<
				PBase.OpUser, PBase.OpUser.Builder, PBase.OpUserOrBuilder>
		getOpUserFieldBuilder() {
			if (opUserBuilder_ == null) {
				// Seeds the nested builder with the current value, or with the OpUser default, and
				// passes this builder's clean state. The next line nulls opUser_, handing
				// ownership to the nested builder.
				opUserBuilder_ = new SingleFieldBuilderV3<
						PBase.OpUser, PBase.OpUser.Builder, PBase.OpUserOrBuilder>(
						getOpUser(),
						getParentForChildren(),
						isClean());
				opUser_ = null;
			}
			return opUserBuilder_;
		}

		private Object brokerId_ = "";
		/**
		 * <pre>
		 *经纪公司ID
		 * </pre>
		 *
		 * <code>string broker_id = 2;</code>
		 */
		public String getBrokerId() {
			Object ref = brokerId_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				brokerId_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <pre>
		 *经纪公司ID
		 * </pre>
		 *
		 * <code>string broker_id = 2;</code>
		 */
		public ByteString
		getBrokerIdBytes() {
			Object ref = brokerId_;
			if (ref instanceof String) {
				ByteString b =
						ByteString.copyFromUtf8(
								(String) ref);
				brokerId_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <pre>
		 *经纪公司ID
		 * </pre>
		 *
		 * <code>string broker_id = 2;</code>
		 */
		public Builder setBrokerId(
				String value) {
			if (value == null) {
				throw new NullPointerException();
			}

			brokerId_ = value;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *经纪公司ID
		 * </pre>
		 *
		 * <code>string broker_id = 2;</code>
		 */
		public Builder clearBrokerId() {

			brokerId_ = getDefaultInstance().getBrokerId();
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *经纪公司ID
		 * </pre>
		 *
		 * <code>string broker_id = 2;</code>
		 */
		public Builder setBrokerIdBytes(
				ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);

			brokerId_ = value;
			onChanged();
			return this;
		}

		private List<Integer> counterId_ = Collections.emptyList();
		/**
		 * Copy-on-write guard. While bit 0x4 is clear, counterId_ may be the shared empty list or
		 * a list taken from a built or merged message, so it is copied into a fresh ArrayList
		 * before the first mutation.
		 */
		private void ensureCounterIdIsMutable() {
			if (!((bitField0_ & 0x00000004) == 0x00000004)) {
				counterId_ = new ArrayList<Integer>(counterId_);
				bitField0_ |= 0x00000004;
			}
		}
		/**
		 * <pre>
		 *交易服务ID
		 * </pre>
		 *
		 * <code>repeated int32 counter_id = 3;</code>
		 */
		public List<Integer>
		getCounterIdList() {
			// Wrapped on each call, because the underlying ArrayList can still change inside the
			// builder.
			return Collections.unmodifiableList(counterId_);
		}
		/**
		 * <pre>
		 *交易服务ID
		 * </pre>
		 *
		 * <code>repeated int32 counter_id = 3;</code>
		 */
		public int getCounterIdCount() {
			return counterId_.size();
		}
		/**
		 * <pre>
		 *交易服务ID
		 * </pre>
		 *
		 * <code>repeated int32 counter_id = 3;</code>
		 */
		public int getCounterId(int index) {
			return counterId_.get(index);
		}
		/**
		 * <pre>
		 *交易服务ID
		 * </pre>
		 *
		 * <code>repeated int32 counter_id = 3;</code>
		 */
		public Builder setCounterId(
				int index, int value) {
			ensureCounterIdIsMutable();
			// The index must lie within 0 to count-1; otherwise the list throws
			// IndexOutOfBoundsException.
			counterId_.set(index, value);
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *交易服务ID
		 * </pre>
		 *
		 * <code>repeated int32 counter_id = 3;</code>
		 */
		public Builder addCounterId(int value) {
			ensureCounterIdIsMutable();
			counterId_.add(value);
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *交易服务ID
		 * </pre>
		 *
		 * <code>repeated int32 counter_id = 3;</code>
		 */
		public Builder addAllCounterId(
				Iterable<? extends Integer> values) {
			ensureCounterIdIsMutable();
			// Appends every value from the iterable, after the list has been made private above.
			AbstractMessageLite.Builder.addAll(
					values, counterId_);
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 *交易服务ID
		 * </pre>
		 *
		 * <code>repeated int32 counter_id = 3;</code>
		 */
		public Builder clearCounterId() {
			// Resets to the shared empty list instead of clearing in place, because the current
			// list may be shared with a built message.
			counterId_ = Collections.emptyList();
			bitField0_ = (bitField0_ & ~0x00000004);
			onChanged();
			return this;
		}

		/**
		 * page follows the same presence and ownership rules as op_user: a null value or a nested
		 * builder, never both.
		 */
		private PBase.Page page_ = null;
		private SingleFieldBuilderV3<
				PBase.Page, PBase.Page.Builder, PBase.PageOrBuilder> pageBuilder_;
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public boolean hasPage() {
			return pageBuilder_ != null || page_ != null;
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public PBase.Page getPage() {
			if (pageBuilder_ == null) {
				return page_ == null ? PBase.Page.getDefaultInstance() : page_;
			} else {
				return pageBuilder_.getMessage();
			}
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public Builder setPage(PBase.Page value) {
			if (pageBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				page_ = value;
				onChanged();
			} else {
				pageBuilder_.setMessage(value);
			}

			return this;
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public Builder setPage(
				PBase.Page.Builder builderForValue) {
			if (pageBuilder_ == null) {
				page_ = builderForValue.build();
				onChanged();
			} else {
				pageBuilder_.setMessage(builderForValue.build());
			}

			return this;
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public Builder mergePage(PBase.Page value) {
			if (pageBuilder_ == null) {
				if (page_ != null) {
					page_ =
							PBase.Page.newBuilder(page_).mergeFrom(value).buildPartial();
				} else {
					page_ = value;
				}
				onChanged();
			} else {
				pageBuilder_.mergeFrom(value);
			}

			return this;
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public Builder clearPage() {
			if (pageBuilder_ == null) {
				page_ = null;
				onChanged();
			} else {
				page_ = null;
				pageBuilder_ = null;
			}

			return this;
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public PBase.Page.Builder getPageBuilder() {

			onChanged();
			return getPageFieldBuilder().getBuilder();
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public PBase.PageOrBuilder getPageOrBuilder() {
			if (pageBuilder_ != null) {
				return pageBuilder_.getMessageOrBuilder();
			} else {
				return page_ == null ?
						PBase.Page.getDefaultInstance() : page_;
			}
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		private SingleFieldBuilderV3<
				PBase.Page, PBase.Page.Builder, PBase.PageOrBuilder>
		getPageFieldBuilder() {
			if (pageBuilder_ == null) {
				pageBuilder_ = new SingleFieldBuilderV3<
						PBase.Page, PBase.Page.Builder, PBase.PageOrBuilder>(
						getPage(),
						getParentForChildren(),
						isClean());
				page_ = null;
			}
			return pageBuilder_;
		}
		public final Builder setUnknownFields(
				final UnknownFieldSet unknownFields) {
			// Drops the argument; the built message reports no unknown fields anyway.
			return this;
		}

		public final Builder mergeUnknownFields(
				final UnknownFieldSet unknownFields) {
			return this;
		}

		// @@protoc_insertion_point(builder_scope:message.GetTradeCountersReq)
	}

	// @@protoc_insertion_point(class_scope:message.GetTradeCountersReq)
	private static final GetTradeCountersReq DEFAULT_INSTANCE;
	static {
		// Created once; it serves as the comparison target in toBuilder and as the source of
		// defaults.
		DEFAULT_INSTANCE = new GetTradeCountersReq();
	}

	public static GetTradeCountersReq getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	private static final Parser<GetTradeCountersReq>
			PARSER = new AbstractParser<GetTradeCountersReq>() {
		public GetTradeCountersReq parsePartialFrom(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			// Delegates to the private stream constructor, the same way as the other two messages.
			return new GetTradeCountersReq(input, extensionRegistry);
		}
	};

	public static Parser<GetTradeCountersReq> parser() {
		return PARSER;
	}

	@Override
	public Parser<GetTradeCountersReq> getParserForType() {
		return PARSER;
	}

	public GetTradeCountersReq getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

}

	public interface GetTradeCountersRespOrBuilder extends MessageOrBuilder {

		/**
		 * <code>.proto.OpStatus status = 1;</code>
		 */
		boolean hasStatus();
		/**
		 * <code>.proto.OpStatus status = 1;</code>
		 */
		PBase.OpStatus getStatus();
		/**
		 * <code>.proto.OpStatus status = 1;</code>
		 */
		PBase.OpStatusOrBuilder getStatusOrBuilder();

		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		List<TradeCounter>
		getTradecounterList();
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		TradeCounter getTradecounter(int index);
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		int getTradecounterCount();
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		List<? extends TradeCounterOrBuilder>
		getTradecounterOrBuilderList();
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		TradeCounterOrBuilder getTradecounterOrBuilder(
				int index);

		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		boolean hasPage();
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		PBase.Page getPage();
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		PBase.PageOrBuilder getPageOrBuilder();
	}
	/**
	 * Protobuf type {@code message.GetTradeCountersResp}
	 */
	public  static final class GetTradeCountersResp extends GeneratedMessageV3 implements GetTradeCountersRespOrBuilder {
	private static final long serialVersionUID = 0L;
	private GetTradeCountersResp(GeneratedMessageV3.Builder<?> builder) {
		super(builder);
	}

	private GetTradeCountersResp() {
		// tradecounter_ starts as the shared empty list, while status and page start as null,
		// which means absent.
		tradecounter_ = Collections.emptyList();
	}

	@Override
	public final UnknownFieldSet getUnknownFields() {
		return UnknownFieldSet.getDefaultInstance();
	}

	private GetTradeCountersResp(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		this();
		// Bit 0x2 marks tradecounter_ as a private ArrayList this constructor may append to.
		int mutable_bitField0_ = 0;
		try {
			boolean done = false;
			while (!done) {
				int tag = input.readTag();
				switch (tag) {
					case 0:
						done = true;
						break;

					case 10: {
						// Tag 10 is status, field 1. Repeated occurrences are merged the same way
						// as op_user in the request.
						PBase.OpStatus.Builder subBuilder = null;
						if (status_ != null) {
							subBuilder = status_.toBuilder();
						}
						status_ = input.readMessage(PBase.OpStatus.parser(), extensionRegistry);
						if (subBuilder != null) {
							subBuilder.mergeFrom(status_);
							status_ = subBuilder.buildPartial();
						}

						break;
					}
					case 18: {
						// Tag 18 is field 2. Each occurrence is one length-delimited TradeCounter,
						// parsed by that type's PARSER and appended in input order.
						if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
							tradecounter_ = new ArrayList<TradeCounter>();
							mutable_bitField0_ |= 0x00000002;
						}
						tradecounter_.add(
								input.readMessage(TradeCounter.parser(), extensionRegistry));
						break;
					}
					case 42: {
						PBase.Page.Builder subBuilder = null;
						if (page_ != null) {
							subBuilder = page_.toBuilder();
						}
						page_ = input.readMessage(PBase.Page.parser(), extensionRegistry);
						if (subBuilder != null) {
							subBuilder.mergeFrom(page_);
							page_ = subBuilder.buildPartial();
						}

						break;
					}
					default: {
						if (!input.skipField(tag)) {
							done = true;
						}
						break;
					}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			throw e.setUnfinishedMessage(this);
		} catch (IOException e) {
			throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
		} finally {
			// Seals the list on every exit, including a failed parse, so the partial message also
			// exposes only an unmodifiable list.
			if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
				tradecounter_ = Collections.unmodifiableList(tradecounter_);
			}
			makeExtensionsImmutable();
		}
	}

	public static final Descriptors.Descriptor
	getDescriptor() {
		return PSettings.internal_static_message_GetTradeCountersResp_descriptor;
	}

	protected FieldAccessorTable
	internalGetFieldAccessorTable() {
		return PSettings.internal_static_message_GetTradeCountersResp_fieldAccessorTable
				.ensureFieldAccessorsInitialized(
						GetTradeCountersResp.class, GetTradeCountersResp.Builder.class);
	}

	public static final int STATUS_FIELD_NUMBER = 1;
	private PBase.OpStatus status_;
	private int bitField0_;
	/**
	 * <code>.proto.OpStatus status = 1;</code>
	 */
	public boolean hasStatus() {
		return status_ != null;
	}
	/**
	 * <code>.proto.OpStatus status = 1;</code>
	 */
	public PBase.OpStatus getStatus() {
		return status_ == null ? PBase.OpStatus.getDefaultInstance() : status_;
	}
	/**
	 * <code>.proto.OpStatus status = 1;</code>
	 */
	public PBase.OpStatusOrBuilder getStatusOrBuilder() {
		return getStatus();
	}

	public static final int TRADECOUNTER_FIELD_NUMBER = 2;
	private List<TradeCounter> tradecounter_;
	/**
	 * <pre>
	 *交易柜描述
	 * </pre>
	 *
	 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
	 */
	public List<TradeCounter> getTradecounterList() {
		// Returned without copying, since the list is unmodifiable after parsing or building.
		return tradecounter_;
	}
	/**
	 * <pre>
	 *交易柜描述
	 * </pre>
	 *
	 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
	 */
	public List<? extends TradeCounterOrBuilder>
	getTradecounterOrBuilderList() {
		// The same list, viewed through the read-only interface.
		return tradecounter_;
	}
	/**
	 * <pre>
	 *交易柜描述
	 * </pre>
	 *
	 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
	 */
	public int getTradecounterCount() {
		return tradecounter_.size();
	}
	/**
	 * <pre>
	 *交易柜描述
	 * </pre>
	 *
	 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
	 */
	public TradeCounter getTradecounter(int index) {
		return tradecounter_.get(index);
	}
	/**
	 * <pre>
	 *交易柜描述
	 * </pre>
	 *
	 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
	 */
	public TradeCounterOrBuilder getTradecounterOrBuilder(
			int index) {
		return tradecounter_.get(index);
	}

	public static final int PAGE_FIELD_NUMBER = 5;
	private PBase.Page page_;
	/**
	 * <pre>
	 *分页
	 * </pre>
	 *
	 * <code>.proto.Page page = 5;</code>
	 */
	public boolean hasPage() {
		return page_ != null;
	}
	/**
	 * <pre>
	 *分页
	 * </pre>
	 *
	 * <code>.proto.Page page = 5;</code>
	 */
	public PBase.Page getPage() {
		return page_ == null ? PBase.Page.getDefaultInstance() : page_;
	}
	/**
	 * <pre>
	 *分页
	 * </pre>
	 *
	 * <code>.proto.Page page = 5;</code>
	 */
	public PBase.PageOrBuilder getPageOrBuilder() {
		return getPage();
	}

	private byte memoizedIsInitialized = -1;
	public final boolean isInitialized() {
		byte isInitialized = memoizedIsInitialized;
		if (isInitialized == 1) return true;
		if (isInitialized == 0) return false;

		memoizedIsInitialized = 1;
		return true;
	}

	public void writeTo(CodedOutputStream output)
			throws IOException {
		// Writes status, then each TradeCounter, then page, in field-number order, each as tag,
		// length and nested bytes. Unset messages and an empty list write nothing.
		if (status_ != null) {
			output.writeMessage(1, getStatus());
		}
		for (int i = 0; i < tradecounter_.size(); i++) {
			output.writeMessage(2, tradecounter_.get(i));
		}
		if (page_ != null) {
			output.writeMessage(5, getPage());
		}
	}

	public int getSerializedSize() {
		int size = memoizedSize;
		if (size != -1) return size;

		size = 0;
		if (status_ != null) {
			size += CodedOutputStream
					.computeMessageSize(1, getStatus());
		}
		// Each element costs its own size plus a one-byte tag and its length varint. For example,
		// a TradeCounter of 4 bytes adds 1 + 1 + 4 = 6.
		for (int i = 0; i < tradecounter_.size(); i++) {
			size += CodedOutputStream
					.computeMessageSize(2, tradecounter_.get(i));
		}
		if (page_ != null) {
			size += CodedOutputStream
					.computeMessageSize(5, getPage());
		}
		memoizedSize = size;
		return size;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof GetTradeCountersResp)) {
			return super.equals(obj);
		}
		GetTradeCountersResp other = (GetTradeCountersResp) obj;

		boolean result = true;
		result = result && (hasStatus() == other.hasStatus());
		if (hasStatus()) {
			result = result && getStatus()
					.equals(other.getStatus());
		}
		// Compares elements with TradeCounter.equals, in order, so two lists with the same records
		// in a different order are unequal.
		result = result && getTradecounterList()
				.equals(other.getTradecounterList());
		result = result && (hasPage() == other.hasPage());
		if (hasPage()) {
			result = result && getPage()
					.equals(other.getPage());
		}
		return result;
	}

	@Override
	public int hashCode() {
		if (memoizedHashCode != 0) {
			return memoizedHashCode;
		}
		int hash = 41;
		hash = (19 * hash) + getDescriptorForType().hashCode();
		if (hasStatus()) {
			hash = (37 * hash) + STATUS_FIELD_NUMBER;
			hash = (53 * hash) + getStatus().hashCode();
		}
		// Skipped for an empty list, so an absent list and an empty list hash alike.
		if (getTradecounterCount() > 0) {
			hash = (37 * hash) + TRADECOUNTER_FIELD_NUMBER;
			hash = (53 * hash) + getTradecounterList().hashCode();
		}
		if (hasPage()) {
			hash = (37 * hash) + PAGE_FIELD_NUMBER;
			hash = (53 * hash) + getPage().hashCode();
		}
		hash = (29 * hash) + unknownFields.hashCode();
		memoizedHashCode = hash;
		return hash;
	}

	public static GetTradeCountersResp parseFrom(
			ByteString data)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}
	public static GetTradeCountersResp parseFrom(
			ByteString data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}
	public static GetTradeCountersResp parseFrom(byte[] data)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}
	public static GetTradeCountersResp parseFrom(
			byte[] data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}
	public static GetTradeCountersResp parseFrom(InputStream input)
			throws IOException {
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input);
	}
	public static GetTradeCountersResp parseFrom(
			InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input, extensionRegistry);
	}
	public static GetTradeCountersResp parseDelimitedFrom(InputStream input)
			throws IOException {
		return GeneratedMessageV3
				.parseDelimitedWithIOException(PARSER, input);
	}
	public static GetTradeCountersResp parseDelimitedFrom(
			InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3
				.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
	}
	public static GetTradeCountersResp parseFrom(
			CodedInputStream input)
			throws IOException {
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input);
	}
	public static GetTradeCountersResp parseFrom(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3
				.parseWithIOException(PARSER, input, extensionRegistry);
	}

	public Builder newBuilderForType() { return newBuilder(); }
	public static Builder newBuilder() {
		return DEFAULT_INSTANCE.toBuilder();
	}
	public static Builder newBuilder(GetTradeCountersResp prototype) {
		return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
	}
	public Builder toBuilder() {
		// Same toBuilder shortcut as the other messages.
		return this == DEFAULT_INSTANCE
				? new Builder() : new Builder().mergeFrom(this);
	}

	@Override
	protected Builder newBuilderForType(
			BuilderParent parent) {
		Builder builder = new Builder(parent);
		return builder;
	}
	/**
	 * Protobuf type {@code message.GetTradeCountersResp}
	 */
	public static final class Builder extends
			GeneratedMessageV3.Builder<Builder> implements
			// @@protoc_insertion_point(builder_implements:message.GetTradeCountersResp)
			GetTradeCountersRespOrBuilder {
		public static final Descriptors.Descriptor
		getDescriptor() {
			return PSettings.internal_static_message_GetTradeCountersResp_descriptor;
		}

		protected FieldAccessorTable
		internalGetFieldAccessorTable() {
			return PSettings.internal_static_message_GetTradeCountersResp_fieldAccessorTable
					.ensureFieldAccessorsInitialized(
							GetTradeCountersResp.class, Builder.class);
		}

		// Construct using cms.tmx.datatype.message.PSettings.GetTradeCountersResp.newBuilder()
		private Builder() {
			maybeForceBuilderInitialization();
		}

		private Builder(
				BuilderParent parent) {
			super(parent);
			maybeForceBuilderInitialization();
		}
		private void maybeForceBuilderInitialization() {
			if (GeneratedMessageV3.alwaysUseFieldBuilders) {
				// When the library flag is set, the repeated field builder is created eagerly.
				// Normally it is created by the first call to getTradecounterBuilder,
				// addTradecounterBuilder or getTradecounterBuilderList.
				getTradecounterFieldBuilder();
			}
		}
		public Builder clear() {
			super.clear();
			if (statusBuilder_ == null) {
				status_ = null;
			} else {
				status_ = null;
				statusBuilder_ = null;
			}
			// In list mode the list is reset and the ownership bit cleared. In builder mode the
			// repeated builder is cleared in place and kept.
			if (tradecounterBuilder_ == null) {
				tradecounter_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000002);
			} else {
				tradecounterBuilder_.clear();
			}
			if (pageBuilder_ == null) {
				page_ = null;
			} else {
				page_ = null;
				pageBuilder_ = null;
			}
			return this;
		}

		public Descriptors.Descriptor
		getDescriptorForType() {
			return PSettings.internal_static_message_GetTradeCountersResp_descriptor;
		}

		public GetTradeCountersResp getDefaultInstanceForType() {
			return GetTradeCountersResp.getDefaultInstance();
		}

		public GetTradeCountersResp build() {
			GetTradeCountersResp result = buildPartial();
			if (!result.isInitialized()) {
				throw newUninitializedMessageException(result);
			}
			return result;
		}

		public GetTradeCountersResp buildPartial() {
			GetTradeCountersResp result = new GetTradeCountersResp(this);
			int to_bitField0_ = 0;
			if (statusBuilder_ == null) {
				result.status_ = status_;
			} else {
				result.status_ = statusBuilder_.build();
			}
			// List mode shares the sealed list with the new message, as the request does for its
			// ids.
			if (tradecounterBuilder_ == null) {
				if (((bitField0_ & 0x00000002) == 0x00000002)) {
					tradecounter_ = Collections.unmodifiableList(tradecounter_);
					bitField0_ = (bitField0_ & ~0x00000002);
				}
				result.tradecounter_ = tradecounter_;
			} else {
				// Builder mode builds the element list from the repeated builder, including each
				// nested TradeCounter.Builder that was edited.
				result.tradecounter_ = tradecounterBuilder_.build();
			}
			if (pageBuilder_ == null) {
				result.page_ = page_;
			} else {
				result.page_ = pageBuilder_.build();
			}
			result.bitField0_ = to_bitField0_;
			onBuilt();
			return result;
		}

		public Builder clone() {
			return (Builder) super.clone();
		}
		public Builder setField(
				Descriptors.FieldDescriptor field,
				Object value) {
			return (Builder) super.setField(field, value);
		}
		public Builder clearField(
				Descriptors.FieldDescriptor field) {
			return (Builder) super.clearField(field);
		}
		public Builder clearOneof(
				Descriptors.OneofDescriptor oneof) {
			return (Builder) super.clearOneof(oneof);
		}
		public Builder setRepeatedField(
				Descriptors.FieldDescriptor field,
				int index, Object value) {
			return (Builder) super.setRepeatedField(field, index, value);
		}
		public Builder addRepeatedField(
				Descriptors.FieldDescriptor field,
				Object value) {
			return (Builder) super.addRepeatedField(field, value);
		}
		public Builder mergeFrom(Message other) {
			if (other instanceof GetTradeCountersResp) {
				return mergeFrom((GetTradeCountersResp)other);
			} else {
				super.mergeFrom(other);
				return this;
			}
		}

		public Builder mergeFrom(GetTradeCountersResp other) {
			if (other == GetTradeCountersResp.getDefaultInstance()) return this;
			if (other.hasStatus()) {
				mergeStatus(other.getStatus());
			}
			if (tradecounterBuilder_ == null) {
				// List mode: adopt the other list by reference if this one is empty, otherwise
				// append to a private copy, as with the request's ids.
				if (!other.tradecounter_.isEmpty()) {
					if (tradecounter_.isEmpty()) {
						tradecounter_ = other.tradecounter_;
						bitField0_ = (bitField0_ & ~0x00000002);
					} else {
						ensureTradecounterIsMutable();
						tradecounter_.addAll(other.tradecounter_);
					}
					onChanged();
				}
			} else {
				if (!other.tradecounter_.isEmpty()) {
					// Builder mode with no elements: the empty repeated builder is replaced by the
					// other message's list, and a new builder is created only if the library flag
					// forces it.
					if (tradecounterBuilder_.isEmpty()) {
						// Detaches the old repeated builder from this parent before dropping it.
						tradecounterBuilder_.dispose();
						tradecounterBuilder_ = null;
						tradecounter_ = other.tradecounter_;
						bitField0_ = (bitField0_ & ~0x00000002);
						tradecounterBuilder_ =
								GeneratedMessageV3.alwaysUseFieldBuilders ?
										getTradecounterFieldBuilder() : null;
					} else {
						tradecounterBuilder_.addAllMessages(other.tradecounter_);
					}
				}
			}
			if (other.hasPage()) {
				mergePage(other.getPage());
			}
			onChanged();
			return this;
		}

		public final boolean isInitialized() {
			return true;
		}

		public Builder mergeFrom(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			GetTradeCountersResp parsedMessage = null;
			try {
				parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
			} catch (InvalidProtocolBufferException e) {
				parsedMessage = (GetTradeCountersResp) e.getUnfinishedMessage();
				throw e.unwrapIOException();
			} finally {
				if (parsedMessage != null) {
					mergeFrom(parsedMessage);
				}
			}
			return this;
		}
		private int bitField0_;

		private PBase.OpStatus status_ = null;
		private SingleFieldBuilderV3<
				PBase.OpStatus, PBase.OpStatus.Builder, PBase.OpStatusOrBuilder> statusBuilder_;
		/**
		 * <code>.proto.OpStatus status = 1;</code>
		 */
		public boolean hasStatus() {
			return statusBuilder_ != null || status_ != null;
		}
		/**
		 * <code>.proto.OpStatus status = 1;</code>
		 */
		public PBase.OpStatus getStatus() {
			if (statusBuilder_ == null) {
				return status_ == null ? PBase.OpStatus.getDefaultInstance() : status_;
			} else {
				return statusBuilder_.getMessage();
			}
		}
		/**
		 * <code>.proto.OpStatus status = 1;</code>
		 */
		public Builder setStatus(PBase.OpStatus value) {
			if (statusBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				status_ = value;
				onChanged();
			} else {
				statusBuilder_.setMessage(value);
			}

			return this;
		}
		/**
		 * <code>.proto.OpStatus status = 1;</code>
		 */
		public Builder setStatus(
				PBase.OpStatus.Builder builderForValue) {
			if (statusBuilder_ == null) {
				status_ = builderForValue.build();
				onChanged();
			} else {
				statusBuilder_.setMessage(builderForValue.build());
			}

			return this;
		}
		/**
		 * <code>.proto.OpStatus status = 1;</code>
		 */
		public Builder mergeStatus(PBase.OpStatus value) {
			if (statusBuilder_ == null) {
				if (status_ != null) {
					status_ =
							PBase.OpStatus.newBuilder(status_).mergeFrom(value).buildPartial();
				} else {
					status_ = value;
				}
				onChanged();
			} else {
				statusBuilder_.mergeFrom(value);
			}

			return this;
		}
		/**
		 * <code>.proto.OpStatus status = 1;</code>
		 */
		public Builder clearStatus() {
			if (statusBuilder_ == null) {
				status_ = null;
				onChanged();
			} else {
				status_ = null;
				statusBuilder_ = null;
			}

			return this;
		}
		/**
		 * <code>.proto.OpStatus status = 1;</code>
		 */
		public PBase.OpStatus.Builder getStatusBuilder() {

			onChanged();
			return getStatusFieldBuilder().getBuilder();
		}
		/**
		 * <code>.proto.OpStatus status = 1;</code>
		 */
		public PBase.OpStatusOrBuilder getStatusOrBuilder() {
			if (statusBuilder_ != null) {
				return statusBuilder_.getMessageOrBuilder();
			} else {
				return status_ == null ?
						PBase.OpStatus.getDefaultInstance() : status_;
			}
		}
		/**
		 * <code>.proto.OpStatus status = 1;</code>
		 */
		private SingleFieldBuilderV3<
				PBase.OpStatus, PBase.OpStatus.Builder, PBase.OpStatusOrBuilder>
		getStatusFieldBuilder() {
			if (statusBuilder_ == null) {
				statusBuilder_ = new SingleFieldBuilderV3<
						PBase.OpStatus, PBase.OpStatus.Builder, PBase.OpStatusOrBuilder>(
						getStatus(),
						getParentForChildren(),
						isClean());
				status_ = null;
			}
			return statusBuilder_;
		}

		private List<TradeCounter> tradecounter_ = Collections.emptyList();
		/**
		 * Copy-on-write guard: bit 0x2 clear means the list may be shared, so it is copied into a
		 * fresh ArrayList before the first change.
		 */
		private void ensureTradecounterIsMutable() {
			if (!((bitField0_ & 0x00000002) == 0x00000002)) {
				tradecounter_ = new ArrayList<TradeCounter>(tradecounter_);
				bitField0_ |= 0x00000002;
			}
		}

		/**
		 * Once created, it owns the elements and tradecounter_ is null, so every list accessor
		 * checks it first.
		 */
		private RepeatedFieldBuilderV3<
				TradeCounter, TradeCounter.Builder, TradeCounterOrBuilder> tradecounterBuilder_;

		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public List<TradeCounter> getTradecounterList() {
			// Wrapped in list mode, because the builder's ArrayList can still change.
			if (tradecounterBuilder_ == null) {
				return Collections.unmodifiableList(tradecounter_);
			} else {
				return tradecounterBuilder_.getMessageList();
			}
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public int getTradecounterCount() {
			if (tradecounterBuilder_ == null) {
				return tradecounter_.size();
			} else {
				return tradecounterBuilder_.getCount();
			}
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public TradeCounter getTradecounter(int index) {
			if (tradecounterBuilder_ == null) {
				return tradecounter_.get(index);
			} else {
				return tradecounterBuilder_.getMessage(index);
			}
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public Builder setTradecounter(
				int index, TradeCounter value) {
			if (tradecounterBuilder_ == null) {
				// In list mode, null is rejected here before the list is touched.
				if (value == null) {
					throw new NullPointerException();
				}
				ensureTradecounterIsMutable();
				tradecounter_.set(index, value);
				onChanged();
			} else {
				tradecounterBuilder_.setMessage(index, value);
			}
			return this;
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public Builder setTradecounter(
				int index, TradeCounter.Builder builderForValue) {
			if (tradecounterBuilder_ == null) {
				ensureTradecounterIsMutable();
				tradecounter_.set(index, builderForValue.build());
				onChanged();
			} else {
				tradecounterBuilder_.setMessage(index, builderForValue.build());
			}
			return this;
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public Builder addTradecounter(TradeCounter value) {
			if (tradecounterBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureTradecounterIsMutable();
				tradecounter_.add(value);
				onChanged();
			} else {
				tradecounterBuilder_.addMessage(value);
			}
			return this;
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public Builder addTradecounter(
				int index, TradeCounter value) {
			if (tradecounterBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureTradecounterIsMutable();
				// Inserts at index and shifts later elements up. The index may equal the count,
				// which appends.
				tradecounter_.add(index, value);
				onChanged();
			} else {
				tradecounterBuilder_.addMessage(index, value);
			}
			return this;
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public Builder addTradecounter(
				TradeCounter.Builder builderForValue) {
			if (tradecounterBuilder_ == null) {
				ensureTradecounterIsMutable();
				tradecounter_.add(builderForValue.build());
				onChanged();
			} else {
				tradecounterBuilder_.addMessage(builderForValue.build());
			}
			return this;
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public Builder addTradecounter(
				int index, TradeCounter.Builder builderForValue) {
			if (tradecounterBuilder_ == null) {
				ensureTradecounterIsMutable();
				tradecounter_.add(index, builderForValue.build());
				onChanged();
			} else {
				tradecounterBuilder_.addMessage(index, builderForValue.build());
			}
			return this;
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public Builder addAllTradecounter(
				Iterable<? extends TradeCounter> values) {
			if (tradecounterBuilder_ == null) {
				ensureTradecounterIsMutable();
				AbstractMessageLite.Builder.addAll(
						values, tradecounter_);
				onChanged();
			} else {
				tradecounterBuilder_.addAllMessages(values);
			}
			return this;
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public Builder clearTradecounter() {
			if (tradecounterBuilder_ == null) {
				tradecounter_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000002);
				onChanged();
			} else {
				tradecounterBuilder_.clear();
			}
			return this;
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public Builder removeTradecounter(int index) {
			if (tradecounterBuilder_ == null) {
				ensureTradecounterIsMutable();
				// Removes the element at index and shifts later elements down.
				tradecounter_.remove(index);
				onChanged();
			} else {
				tradecounterBuilder_.remove(index);
			}
			return this;
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public TradeCounter.Builder getTradecounterBuilder(
				int index) {
			// Switches the field into builder mode and returns the nested builder at index. Edits
			// to it appear in the next build.
			return getTradecounterFieldBuilder().getBuilder(index);
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public TradeCounterOrBuilder getTradecounterOrBuilder(
				int index) {
			if (tradecounterBuilder_ == null) {
				// In list mode the stored message itself is returned, since a message is its own
				// read-only view.
				return tradecounter_.get(index);  } else {
				return tradecounterBuilder_.getMessageOrBuilder(index);
			}
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public List<? extends TradeCounterOrBuilder>
		getTradecounterOrBuilderList() {
			if (tradecounterBuilder_ != null) {
				return tradecounterBuilder_.getMessageOrBuilderList();
			} else {
				return Collections.unmodifiableList(tradecounter_);
			}
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public TradeCounter.Builder addTradecounterBuilder() {
			// Appends a new element seeded from the TradeCounter default instance and returns its
			// builder for editing.
			return getTradecounterFieldBuilder().addBuilder(
					TradeCounter.getDefaultInstance());
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public TradeCounter.Builder addTradecounterBuilder(
				int index) {
			return getTradecounterFieldBuilder().addBuilder(
					index, TradeCounter.getDefaultInstance());
		}
		/**
		 * <pre>
		 *交易柜描述
		 * </pre>
		 *
		 * <code>repeated .message.TradeCounter tradecounter = 2;</code>
		 */
		public List<TradeCounter.Builder>
		getTradecounterBuilderList() {
			return getTradecounterFieldBuilder().getBuilderList();
		}
		private RepeatedFieldBuilderV3<
				TradeCounter, TradeCounter.Builder, TradeCounterOrBuilder>
		getTradecounterFieldBuilder() {
			if (tradecounterBuilder_ == null) {
				// Hands the current list to the repeated builder, together with bit 0x2 to say
				// whether this builder owns it, so that a shared list is copied before any change.
				tradecounterBuilder_ = new RepeatedFieldBuilderV3<
						TradeCounter, TradeCounter.Builder, TradeCounterOrBuilder>(
						tradecounter_,
						((bitField0_ & 0x00000002) == 0x00000002),
						getParentForChildren(),
						isClean());
				// From here on, the repeated builder is the only holder of the elements.
				tradecounter_ = null;
			}
			return tradecounterBuilder_;
		}

		/**
		 * Same presence and ownership rules as page in the request builder.
		 */
		private PBase.Page page_ = null;
		private SingleFieldBuilderV3<
				PBase.Page, PBase.Page.Builder, PBase.PageOrBuilder> pageBuilder_;
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public boolean hasPage() {
			return pageBuilder_ != null || page_ != null;
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public PBase.Page getPage() {
			if (pageBuilder_ == null) {
				return page_ == null ? PBase.Page.getDefaultInstance() : page_;
			} else {
				return pageBuilder_.getMessage();
			}
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public Builder setPage(PBase.Page value) {
			if (pageBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				page_ = value;
				onChanged();
			} else {
				pageBuilder_.setMessage(value);
			}

			return this;
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public Builder setPage(
				PBase.Page.Builder builderForValue) {
			if (pageBuilder_ == null) {
				page_ = builderForValue.build();
				onChanged();
			} else {
				pageBuilder_.setMessage(builderForValue.build());
			}

			return this;
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public Builder mergePage(PBase.Page value) {
			if (pageBuilder_ == null) {
				if (page_ != null) {
					page_ =
							PBase.Page.newBuilder(page_).mergeFrom(value).buildPartial();
				} else {
					page_ = value;
				}
				onChanged();
			} else {
				pageBuilder_.mergeFrom(value);
			}

			return this;
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public Builder clearPage() {
			if (pageBuilder_ == null) {
				page_ = null;
				onChanged();
			} else {
				page_ = null;
				pageBuilder_ = null;
			}

			return this;
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public PBase.Page.Builder getPageBuilder() {

			onChanged();
			return getPageFieldBuilder().getBuilder();
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		public PBase.PageOrBuilder getPageOrBuilder() {
			if (pageBuilder_ != null) {
				return pageBuilder_.getMessageOrBuilder();
			} else {
				return page_ == null ?
						PBase.Page.getDefaultInstance() : page_;
			}
		}
		/**
		 * <pre>
		 *分页
		 * </pre>
		 *
		 * <code>.proto.Page page = 5;</code>
		 */
		private SingleFieldBuilderV3<
				PBase.Page, PBase.Page.Builder, PBase.PageOrBuilder>
		getPageFieldBuilder() {
			if (pageBuilder_ == null) {
				pageBuilder_ = new SingleFieldBuilderV3<
						PBase.Page, PBase.Page.Builder, PBase.PageOrBuilder>(
						getPage(),
						getParentForChildren(),
						isClean());
				page_ = null;
			}
			return pageBuilder_;
		}
		public final Builder setUnknownFields(
				final UnknownFieldSet unknownFields) {
			// Drops the argument, as in the other builders.
			return this;
		}

		public final Builder mergeUnknownFields(
				final UnknownFieldSet unknownFields) {
			return this;
		}

		// @@protoc_insertion_point(builder_scope:message.GetTradeCountersResp)
	}

	// @@protoc_insertion_point(class_scope:message.GetTradeCountersResp)
	private static final GetTradeCountersResp DEFAULT_INSTANCE;
	static {
		// Created once; it is also the value returned by getDefaultInstanceForType.
		DEFAULT_INSTANCE = new GetTradeCountersResp();
	}

	public static GetTradeCountersResp getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	private static final Parser<GetTradeCountersResp>
			PARSER = new AbstractParser<GetTradeCountersResp>() {
		public GetTradeCountersResp parsePartialFrom(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			// Delegates to the private stream constructor.
			return new GetTradeCountersResp(input, extensionRegistry);
		}
	};

	public static Parser<GetTradeCountersResp> parser() {
		return PARSER;
	}

	@Override
	public Parser<GetTradeCountersResp> getParserForType() {
		return PARSER;
	}

	public GetTradeCountersResp getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

}

	/**
	 * Assigned once by the static block below. The getDescriptor and internalGetFieldAccessorTable
	 * methods of the three messages and their builders read them.
	 */
	private static final Descriptors.Descriptor
			internal_static_message_TradeCounter_descriptor;
	private static final GeneratedMessageV3.FieldAccessorTable
			internal_static_message_TradeCounter_fieldAccessorTable;
	private static final Descriptors.Descriptor
			internal_static_message_GetTradeCountersReq_descriptor;
	private static final GeneratedMessageV3.FieldAccessorTable
			internal_static_message_GetTradeCountersReq_fieldAccessorTable;
	private static final Descriptors.Descriptor
			internal_static_message_GetTradeCountersResp_descriptor;
	private static final GeneratedMessageV3.FieldAccessorTable
			internal_static_message_GetTradeCountersResp_fieldAccessorTable;

	public static Descriptors.FileDescriptor
	getDescriptor() {
		// Returns the file descriptor stored by the assigner during static initialization.
		return descriptor;
	}
	private static Descriptors.FileDescriptor
			descriptor;
	static {
		// Holds the serialized descriptor of the whole file, split across string literals. Its
		// order of message types fixes the indices 0, 1 and 2 used below.
		String[] descriptorData = {
				"\n$proto/service/settings_service.proto\022\007m" +
						"essage\032\031google/protobuf/any.proto\032\025proto/" +
						"base/base.proto\"\305\001\n\014TradeCounter\022\022\n\ncou" +
						"nter_id\030\001 \001(\t\022\024\n\014counter_name\030\002 \001(\t\022\021\n\tb" +
						"roker_id\030\003 \001(\t\022\023\n\013broker_name\030\004 \001(\t\022\030\n\020s" +
						"upport_business\030\005 \001(\t\022\016\n\006remark\030\006 \001(\t\022\017" +
						"\n\007address\030\007 \001(\t\022\024\n\014address_name\030\010 \001(\t\022\022" +
						"\n\nneed_clear\030\t \001(\b\"w\n\023GetTradeCountersR" +
						"eq\022\036\n\007op_user\030\001 \001(\0132\r.proto.OpUser\022\021\n\tbr" +
						"oker_id\030\002 \001(\t\022\022\n\ncounter_id\030\003 \003(\005\022\031\n\004pag" +
						"e\030\005 \001(\0132\013.proto.Page\"\177\n\024GetTradeCounters" +
						"Resp\022\037\n\006status\030\001 \001(\0132\017.proto.OpStatus\022+\n" +
						"\014tradecounter\030\002 \003(\0132\025.message.TradeCount" +
						"er\022\031\n\004page\030\005 \001(\0132\013.proto.PageB%\n\030cms.tmx" +
						".datatype.messageB\tPSettingsb\006proto3"
		};
		// Receives the built FileDescriptor and stores it in descriptor. Returning null means no
		// extension registry is needed.
		Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
				new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
					public ExtensionRegistry assignDescriptors(
							Descriptors.FileDescriptor root) {
						descriptor = root;
						return null;
					}
				};
		// Builds and cross-links the file descriptor against the Any and PBase descriptors, so
		// that referenced types such as proto.OpUser, proto.Page and proto.OpStatus resolve.
		Descriptors.FileDescriptor
				.internalBuildGeneratedFileFrom(descriptorData,
						new Descriptors.FileDescriptor[] {
								AnyProto.getDescriptor(),
								PBase.getDescriptor(),
						}, assigner);
		// The index must stay aligned with the class: 0 is TradeCounter, 1 is GetTradeCountersReq
		// and 2 is GetTradeCountersResp. A mismatch would pair each class with the wrong
		// descriptor.
		internal_static_message_TradeCounter_descriptor =
				getDescriptor().getMessageTypes().get(0);
		// These camel-case names, given in field order, must match the accessors of TradeCounter
		// and its Builder, for example CounterId for getCounterId, setCounterId and
		// clearCounterId.
		internal_static_message_TradeCounter_fieldAccessorTable = new
				GeneratedMessageV3.FieldAccessorTable(
				internal_static_message_TradeCounter_descriptor,
				new String[] { "CounterId", "CounterName", "BrokerId", "BrokerName", "SupportBusiness", "Remark", "Address", "AddressName", "NeedClear", });
		internal_static_message_GetTradeCountersReq_descriptor =
				getDescriptor().getMessageTypes().get(1);
		internal_static_message_GetTradeCountersReq_fieldAccessorTable = new
				GeneratedMessageV3.FieldAccessorTable(
				internal_static_message_GetTradeCountersReq_descriptor,
				new String[] { "OpUser", "BrokerId", "CounterId", "Page", });
		internal_static_message_GetTradeCountersResp_descriptor =
				getDescriptor().getMessageTypes().get(2);
		// Tradecounter matches getTradecounterList and addTradecounter; Status and Page match the
		// single-message accessors.
		internal_static_message_GetTradeCountersResp_fieldAccessorTable = new
				GeneratedMessageV3.FieldAccessorTable(
				internal_static_message_GetTradeCountersResp_descriptor,
				new String[] { "Status", "Tradecounter", "Page", });
		// Touches both dependency descriptors again after setup, so their classes are initialized
		// together with this one.
		AnyProto.getDescriptor();
		PBase.getDescriptor();
	}

	// @@protoc_insertion_point(outer_class_scope)
}
