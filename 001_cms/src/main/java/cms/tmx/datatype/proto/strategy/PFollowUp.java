/*
 * Defines the wire messages for follow-up strategy settings: two number-coded enums for price and
 * quantity adjustment, a SecAccountSetting pairing an account id with a quantity, a
 * FundAccountSetting holding an id and a list of SecAccountSettings, and a FollowUpParam holding
 * price, quantity and timeout settings plus a list of FundAccountSettings. Each message is
 * immutable, is made through its nested Builder, is read by its static PARSER through a parsing
 * constructor, and is written by writeTo, with getSerializedSize kept in step. The static block at
 * the end builds the file descriptor, and every message and enum looks up its descriptor there, so
 * that block must have run before any descriptor or reflective access. Fields equal to their zero
 * default are left off the wire, and unknown fields met while parsing are skipped rather than
 * kept.
 */
package cms.tmx.datatype.proto.strategy;

import cms.tmx.datatype.proto.PBase;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.ProtocolMessageEnum;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holder class: only its nested types, its static descriptor fields and its static methods are
 * used, and the private constructor below keeps it from being instantiated.
 */
public final class PFollowUp {

	private PFollowUp() {
	}

	/**
	 * No extensions are declared in this file, so registering them adds nothing to the registry,
	 * whichever overload is called.
	 */
	public static void registerAllExtensions(ExtensionRegistryLite registry) {
	}

	public static void registerAllExtensions(ExtensionRegistry registry) {
		// The full registry is widened to its lite base type so both overloads share the one empty
		// body above.
		registerAllExtensions((ExtensionRegistryLite) registry);
	}

	/**
	 * <p>
	 * Protobuf enum {@code proto.strategy.followup.PriceAdjustType}
	 * </p>
	 */
	public enum PriceAdjustType implements ProtocolMessageEnum {
		/**
		 * <code>PRICE_ADJUST_UNDEFINED = 0;</code>
		 */
		PRICE_ADJUST_UNDEFINED(0),

		/**
		 * <code>PRICE_ADJUST_RATE = 1;</code>
		 */
		PRICE_ADJUST_RATE(1),

		/**
		 * <code>PRICE_ADJUST_VALUE = 2;</code>
		 */
		PRICE_ADJUST_VALUE(2),

		/**
		 * <code>PRICE_ADJUST_NO = 3;</code>
		 */
		PRICE_ADJUST_NO(3),

		/**
		 * UNRECOGNIZED stands for any number on the wire other than 0 to 3; its -1 is not a real
		 * wire number, which is why getNumber refuses it. It comes after the four real constants,
		 * so their ordinals 0 to 3 match the descriptor value indexes used by
		 * valueOf(EnumValueDescriptor) and getValueDescriptor.
		 */
		UNRECOGNIZED(-1),

		;

		/**
		 * <code>PRICE_ADJUST_UNDEFINED = 0;</code>
		 */
		public static final int PRICE_ADJUST_UNDEFINED_VALUE = 0;

		/**
		 * <code>PRICE_ADJUST_RATE = 1;</code>
		 */
		public static final int PRICE_ADJUST_RATE_VALUE = 1;

		/**
		 * <code>PRICE_ADJUST_VALUE = 2;</code>
		 */
		public static final int PRICE_ADJUST_VALUE_VALUE = 2;

		/**
		 * <code>PRICE_ADJUST_NO = 3;</code>
		 */
		public static final int PRICE_ADJUST_NO_VALUE = 3;

		public final int getNumber() {
			// UNRECOGNIZED has no wire number, so asking for one throws IllegalArgumentException;
			// this is also why setPriceAdjustType(UNRECOGNIZED) on the FollowUpParam builder
			// fails, while setPriceAdjustTypeValue can still store any raw number.
			if (this == UNRECOGNIZED) {
				throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
			}
			return value;
		}

		/**
		 * @deprecated Use {@link #forNumber(int)} instead.
		 */
		@Deprecated
		public static PriceAdjustType valueOf(int value) {
			// Alias of forNumber; the FollowUpParam getters still call this form, so it has to
			// stay as long as they do.
			return forNumber(value);
		}

		/**
		 * Maps a wire number to its constant and returns null for anything else: 1 gives
		 * PRICE_ADJUST_RATE, 3 gives PRICE_ADJUST_NO, while 4 or -1 gives null. Callers turn null
		 * into UNRECOGNIZED themselves, so this method never returns UNRECOGNIZED.
		 */
		public static PriceAdjustType forNumber(int value) {
			switch (value) {
			case 0:
				return PRICE_ADJUST_UNDEFINED;
			case 1:
				return PRICE_ADJUST_RATE;
			case 2:
				return PRICE_ADJUST_VALUE;
			case 3:
				return PRICE_ADJUST_NO;
			default:
				return null;
			}
		}

		/**
		 * Gives the protobuf runtime a number-to-constant lookup that needs no descriptor; since
		 * it delegates to forNumber, both agree on every input, including null for unknown
		 * numbers.
		 */
		public static Internal.EnumLiteMap<PriceAdjustType> internalGetValueMap() {
			return internalValueMap;
		}

		/**
		 * Stateless singleton shared by every caller of internalGetValueMap.
		 */
		private static final Internal.EnumLiteMap<PriceAdjustType> internalValueMap = new Internal.EnumLiteMap<PriceAdjustType>() {
			@Override
			public PriceAdjustType findValueByNumber(int number) {
				return PriceAdjustType.forNumber(number);
			}
		};

		public final com.google.protobuf.Descriptors.EnumValueDescriptor getValueDescriptor() {
			// Picks the descriptor value at this constant's ordinal, which lines up because the
			// real constants are declared in the same order as the values in the descriptor.
			return getDescriptor().getValues().get(ordinal());
		}

		@Override
		public final com.google.protobuf.Descriptors.EnumDescriptor getDescriptorForType() {
			return getDescriptor();
		}

		public static final com.google.protobuf.Descriptors.EnumDescriptor getDescriptor() {
			// Position 0 in the file's enum types; the index depends on the enum order in the
			// descriptor data of the static block, where QtyAdjustType follows at position 1.
			return PFollowUp.getDescriptor().getEnumTypes().get(0);
		}

		/**
		 * Cached once because values() returns a new array on each call.
		 */
		private static final PriceAdjustType[] VALUES = values();

		public static PriceAdjustType valueOf(com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
			// Identity comparison works because each enum descriptor is built once in the static
			// block and shared by every caller.
			if (desc.getType() != getDescriptor()) {
				throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
			}
			// An index of -1 is treated as a descriptor value without a matching constant, so it
			// maps to UNRECOGNIZED instead of indexing the array.
			if (desc.getIndex() == -1) {
				return UNRECOGNIZED;
			}
			// Descriptor index n selects the constant with ordinal n; for example index 2 gives
			// PRICE_ADJUST_VALUE.
			return VALUES[desc.getIndex()];
		}

		/**
		 * Wire number given to the constructor; -1 only for UNRECOGNIZED, which getNumber never
		 * returns.
		 */
		private final int value;

		private PriceAdjustType(int value) {
			this.value = value;
		}
	}

	/**
	 * <p>
	 * Protobuf enum {@code proto.strategy.followup.QtyAdjustType}
	 * </p>
	 */
	public enum QtyAdjustType implements ProtocolMessageEnum {
		/**
		 * <code>QTY_ADJUST_UNDEFINED = 0;</code>
		 */
		QTY_ADJUST_UNDEFINED(0),

		/**
		 * <code>QTY_ADJUST_FIX = 1;</code>
		 */
		QTY_ADJUST_FIX(1),

		/**
		 * <code>QTY_ADJUST_RATE = 2;</code>
		 */
		QTY_ADJUST_RATE(2),

		/**
		 * Sentinel for numbers other than 0, 1 and 2; declared after the three real constants so
		 * their ordinals keep matching descriptor indexes 0 to 2.
		 */
		UNRECOGNIZED(-1),

		;

		/**
		 * <code>QTY_ADJUST_UNDEFINED = 0;</code>
		 */
		public static final int QTY_ADJUST_UNDEFINED_VALUE = 0;

		/**
		 * <code>QTY_ADJUST_FIX = 1;</code>
		 */
		public static final int QTY_ADJUST_FIX_VALUE = 1;

		/**
		 * <code>QTY_ADJUST_RATE = 2;</code>
		 */
		public static final int QTY_ADJUST_RATE_VALUE = 2;

		public final int getNumber() {
			// Same refusal as in PriceAdjustType: UNRECOGNIZED carries no number, so
			// setQtyAdjustType(UNRECOGNIZED) on a builder throws here.
			if (this == UNRECOGNIZED) {
				throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
			}
			return value;
		}

		/**
		 * @deprecated Use {@link #forNumber(int)} instead.
		 */
		@Deprecated
		public static QtyAdjustType valueOf(int value) {
			// Alias of forNumber that the FollowUpParam quantity getters call.
			return forNumber(value);
		}

		/**
		 * Example: 1 gives QTY_ADJUST_FIX and 2 gives QTY_ADJUST_RATE, while 3, a valid
		 * PriceAdjustType number, gives null here, because each enum has its own numbers.
		 */
		public static QtyAdjustType forNumber(int value) {
			switch (value) {
			case 0:
				return QTY_ADJUST_UNDEFINED;
			case 1:
				return QTY_ADJUST_FIX;
			case 2:
				return QTY_ADJUST_RATE;
			default:
				return null;
			}
		}

		public static Internal.EnumLiteMap<QtyAdjustType> internalGetValueMap() {
			return internalValueMap;
		}

		/**
		 * Runtime lookup from number to QtyAdjustType; it delegates to forNumber, so unknown
		 * numbers also yield null.
		 */
		private static final Internal.EnumLiteMap<QtyAdjustType> internalValueMap = new Internal.EnumLiteMap<QtyAdjustType>() {
			@Override
			public QtyAdjustType findValueByNumber(int number) {
				return QtyAdjustType.forNumber(number);
			}
		};

		public final com.google.protobuf.Descriptors.EnumValueDescriptor getValueDescriptor() {
			// Ordinal indexing into the descriptor's values, valid for the three real constants
			// because their order matches the descriptor.
			return getDescriptor().getValues().get(ordinal());
		}

		@Override
		public final com.google.protobuf.Descriptors.EnumDescriptor getDescriptorForType() {
			return getDescriptor();
		}

		public static final com.google.protobuf.Descriptors.EnumDescriptor getDescriptor() {
			// Second enum in the file descriptor; this index and the 0 used by PriceAdjustType
			// both rest on the enum order in the descriptor data.
			return PFollowUp.getDescriptor().getEnumTypes().get(1);
		}

		/**
		 * values() builds a fresh array per call, so the array is cached once for valueOf.
		 */
		private static final QtyAdjustType[] VALUES = values();

		public static QtyAdjustType valueOf(com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
			// Rejects a value descriptor belonging to another enum, such as one from
			// PriceAdjustType, instead of indexing by its position.
			if (desc.getType() != getDescriptor()) {
				throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
			}
			// A -1 index has no matching constant and maps to UNRECOGNIZED, as in PriceAdjustType.
			if (desc.getIndex() == -1) {
				return UNRECOGNIZED;
			}
			// Descriptor index 1 gives QTY_ADJUST_FIX, index 2 gives QTY_ADJUST_RATE.
			return VALUES[desc.getIndex()];
		}

		private final int value;

		private QtyAdjustType(int value) {
			this.value = value;
		}
	}

	/**
	 * Read-only view shared by SecAccountSetting and its Builder, so code can read the account id
	 * and quantity from either without building a message first.
	 */
	public interface SecAccountSettingOrBuilder extends com.google.protobuf.MessageOrBuilder {

		/**
		 * <code>string ext_sec_accnt_id = 1;</code>
		 */
		String getExtSecAccntId();

		/**
		 * <code>string ext_sec_accnt_id = 1;</code>
		 */
		com.google.protobuf.ByteString getExtSecAccntIdBytes();

		/**
		 * <code>uint32 qty = 2;</code>
		 */
		int getQty();
	}

	/**
	 * <p>
	 * Protobuf type {@code proto.strategy.followup.SecAccountSetting}
	 * </p>
	 */
	public static final class SecAccountSetting extends com.google.protobuf.GeneratedMessageV3
			implements SecAccountSettingOrBuilder {

		private static final long serialVersionUID = 0L;

		// Use SecAccountSetting.newBuilder() to construct.
		private SecAccountSetting(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
			// Used by buildPartial; the base class takes the builder here, and buildPartial copies
			// the field values in afterwards.
			super(builder);
		}

		/**
		 * Zero-valued state used by DEFAULT_INSTANCE and as the starting point of the parsing
		 * constructor, so fields absent on the wire keep these values.
		 */
		private SecAccountSetting() {
			extSecAccntId_ = "";
			qty_ = 0;
		}

		@Override
		public final com.google.protobuf.UnknownFieldSet getUnknownFields() {
			// Parsing skips unknown fields instead of storing them, and this always reports the
			// empty set, so a message that is parsed and written again carries only
			// ext_sec_accnt_id and qty.
			return com.google.protobuf.UnknownFieldSet.getDefaultInstance();
		}

		private SecAccountSetting(com.google.protobuf.CodedInputStream input,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry)
						throws InvalidProtocolBufferException {
			// Starts from the defaults so any field missing from the input stays empty or 0.
			this();
			boolean done = false;
			try {
				while (!done) {
					// A tag is (field number << 3) | wire type: 10 is field 1 with wire type 2
					// (length-delimited) and 16 is field 2 with wire type 0 (varint).
					int tag = input.readTag();
					switch (tag) {
					// Tag 0 is returned when the input is exhausted, which ends the loop normally.
					case 0:
						done = true;
						break;
					// Although it is written before the cases, Java matches a switch by value, so
					// this branch only handles tags not listed; such fields are read past and
					// dropped, and skipField returning false (an end-group tag) stops the loop.
					default: {
						if (!input.skipField(tag)) {
							done = true;
						}
						break;
					}
					case 10: {
						// The UTF-8-checking read fails with InvalidProtocolBufferException on
						// malformed bytes rather than storing a broken string.
						String s = input.readStringRequireUtf8();

						// If field 1 occurs twice, the later value overwrites the earlier one, so
						// the last occurrence wins.
						extSecAccntId_ = s;
						break;
					}
					case 16: {

						// uint32 comes back in a signed int, so values above 2147483647 read as
						// negative: 4294967295 on the wire becomes -1.
						qty_ = input.readUInt32();
						break;
					}
					}
				}
			} catch (InvalidProtocolBufferException e) {
				// Attaches the partly filled message so Builder.mergeFrom can still merge what was
				// read before the failure.
				throw e.setUnfinishedMessage(this);
			} catch (IOException e) {
				// Other I/O errors are wrapped, so every failure leaves this constructor as
				// InvalidProtocolBufferException carrying the partial message.
				throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
			} finally {
				// Runs on both success and failure; this message has no extensions, so there is
				// nothing further to freeze.
				makeExtensionsImmutable();
			}
		}

		public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
			// Reads the descriptor assigned in PFollowUp's static block, so touching it forces
			// that block to have run.
			return PFollowUp.internal_static_proto_strategy_followup_SecAccountSetting_descriptor;
		}

		@Override
		protected FieldAccessorTable internalGetFieldAccessorTable() {
			// Binds the shared accessor table to this class and its Builder on first reflective
			// use; the names registered in the static block must match the getters and setters
			// here.
			return PFollowUp.internal_static_proto_strategy_followup_SecAccountSetting_fieldAccessorTable
					.ensureFieldAccessorsInitialized(SecAccountSetting.class, Builder.class);
		}

		/**
		 * Field number 1, also used as a salt in hashCode.
		 */
		public static final int EXT_SEC_ACCNT_ID_FIELD_NUMBER = 1;
		/**
		 * Holds either a String or a UTF-8 ByteString: the String getter decodes and caches, the
		 * bytes getter encodes and caches, and volatile makes the swapped reference visible to
		 * other threads.
		 */
		private volatile Object extSecAccntId_;

		/**
		 * <code>string ext_sec_accnt_id = 1;</code>
		 */
		@Override
		public String getExtSecAccntId() {
			// Read once into a local so a concurrent swap between String and ByteString can't
			// change the type between the instanceof check and the cast.
			Object ref = extSecAccntId_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
				String s = bs.toStringUtf8();
				// Caches the decoded text so later calls skip UTF-8 decoding; both forms hold the
				// same characters.
				extSecAccntId_ = s;
				return s;
			}
		}

		/**
		 * <code>string ext_sec_accnt_id = 1;</code>
		 */
		@Override
		public com.google.protobuf.ByteString getExtSecAccntIdBytes() {
			Object ref = extSecAccntId_;
			if (ref instanceof String) {
				// Encodes once and caches the bytes; writeTo and getSerializedSize both go through
				// this getter, so serialization encodes the string at most once.
				com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
				extSecAccntId_ = b;
				return b;
			} else {
				return (com.google.protobuf.ByteString) ref;
			}
		}

		/**
		 * Field number 2, used by hashCode and matching tag 16 in parsing.
		 */
		public static final int QTY_FIELD_NUMBER = 2;
		/**
		 * Raw uint32 bits in a signed int; see the parsing constructor for how large values turn
		 * negative.
		 */
		private int qty_;

		/**
		 * <code>uint32 qty = 2;</code>
		 */
		@Override
		public int getQty() {
			return qty_;
		}

		/**
		 * -1 means not yet checked, 1 means initialized, 0 means not initialized.
		 */
		private byte memoizedIsInitialized = -1;

		@Override
		public final boolean isInitialized() {
			byte isInitialized = memoizedIsInitialized;
			if (isInitialized == 1) {
				return true;
			}
			if (isInitialized == 0) {
				return false;
			}

			// There are no required fields, so the first check always stores 1 and every call
			// returns true.
			memoizedIsInitialized = 1;
			return true;
		}

		@Override
		public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
			// An empty id is the default and is not written; testing through the bytes getter also
			// caches the encoding that writeString then uses.
			if (!getExtSecAccntIdBytes().isEmpty()) {
				com.google.protobuf.GeneratedMessageV3.writeString(output, 1, extSecAccntId_);
			}
			// A zero qty is left off; a reader gets the same 0 from the default.
			if (qty_ != 0) {
				output.writeUInt32(2, qty_);
			}
		}

		@Override
		public int getSerializedSize() {
			// memoizedSize starts at -1; any other value is the size cached by an earlier call,
			// which stays valid because the message can't change.
			int size = memoizedSize;
			if (size != -1) {
				return size;
			}

			size = 0;
			// Conditions mirror writeTo exactly; if one side changes without the other, the length
			// prefix an enclosing FundAccountSetting writes would not match the bytes that follow.
			if (!getExtSecAccntIdBytes().isEmpty()) {
				size += com.google.protobuf.GeneratedMessageV3.computeStringSize(1, extSecAccntId_);
			}
			if (qty_ != 0) {
				size += com.google.protobuf.CodedOutputStream.computeUInt32Size(2, qty_);
			}
			// Cached for the next call and for enclosing messages that size this one as a nested
			// field.
			memoizedSize = size;
			return size;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			// An argument of another type falls through to the base comparison instead of
			// returning false here.
			if (!(obj instanceof SecAccountSetting)) {
				return super.equals(obj);
			}
			SecAccountSetting other = (SecAccountSetting) obj;

			boolean result = true;
			// Compares decoded strings, so a String-held and a ByteString-held id with the same
			// text are equal.
			result = result && getExtSecAccntId().equals(other.getExtSecAccntId());
			result = result && (getQty() == other.getQty());
			return result;
		}

		@Override
		public int hashCode() {
			// 0 is treated as not yet computed, so a hash that happens to be 0 is recomputed on
			// each call.
			if (memoizedHashCode != 0) {
				return memoizedHashCode;
			}
			// Mixes the descriptor, then each field number with its value, using the primes 37 and
			// 53; for example with qty 5 the last field steps are hash = 37*hash + 2 and then hash
			// = 53*hash + 5.
			int hash = 41;
			hash = (19 * hash) + getDescriptorForType().hashCode();
			hash = (37 * hash) + EXT_SEC_ACCNT_ID_FIELD_NUMBER;
			hash = (53 * hash) + getExtSecAccntId().hashCode();
			hash = (37 * hash) + QTY_FIELD_NUMBER;
			hash = (53 * hash) + getQty();
			hash = (29 * hash) + unknownFields.hashCode();
			memoizedHashCode = hash;
			return hash;
		}

		public static SecAccountSetting parseFrom(com.google.protobuf.ByteString data)
				throws com.google.protobuf.InvalidProtocolBufferException {
			// Every parseFrom overload hands its input to PARSER, which reads through the parsing
			// constructor.
			return PARSER.parseFrom(data);
		}

		public static SecAccountSetting parseFrom(com.google.protobuf.ByteString data,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry)
						throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}

		public static SecAccountSetting parseFrom(byte[] data)
				throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}

		public static SecAccountSetting parseFrom(byte[] data,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry)
						throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}

		public static SecAccountSetting parseFrom(InputStream input) throws IOException {
			// Stream variants use parseWithIOException so a plain IOException from the stream
			// reaches the caller as itself rather than wrapped.
			return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input);
		}

		public static SecAccountSetting parseFrom(InputStream input,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
			return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
		}

		public static SecAccountSetting parseDelimitedFrom(InputStream input) throws IOException {
			// The delimited form reads a varint length prefix first, so several messages can
			// follow one another on one stream; a prefix of 5 limits this read to the next 5
			// bytes.
			return com.google.protobuf.GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
		}

		public static SecAccountSetting parseDelimitedFrom(InputStream input,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
			return com.google.protobuf.GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input,
					extensionRegistry);
		}

		public static SecAccountSetting parseFrom(com.google.protobuf.CodedInputStream input)
				throws IOException {
			// Same as the InputStream form, but for a caller that already holds a
			// CodedInputStream.
			return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input);
		}

		public static SecAccountSetting parseFrom(com.google.protobuf.CodedInputStream input,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
			return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
		}

		@Override
		public Builder newBuilderForType() {
			// Instance form of newBuilder, used by the runtime when it has only a message
			// instance.
			return newBuilder();
		}

		public static Builder newBuilder() {
			// Every new builder starts from the shared default, which toBuilder turns into a fresh
			// empty Builder.
			return DEFAULT_INSTANCE.toBuilder();
		}

		public static Builder newBuilder(SecAccountSetting prototype) {
			// Copies the prototype's non-default fields into a fresh builder through mergeFrom.
			return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
		}

		@Override
		public Builder toBuilder() {
			// The default instance has nothing to copy, so it skips the merge; any other message
			// is merged into a new Builder.
			return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
		}

		@Override
		protected Builder newBuilderForType(BuilderParent parent) {
			// The parent lets the builder's onChanged calls reach an enclosing builder when this
			// one is edited as a nested field.
			Builder builder = new Builder(parent);
			return builder;
		}

		/**
		 * <p>
		 * Protobuf type {@code proto.strategy.followup.SecAccountSetting}
		 * </p>
		 */
		public static final class Builder extends com.google.protobuf.GeneratedMessageV3.Builder<Builder>
				implements SecAccountSettingOrBuilder {
			public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
				// Same descriptor as the message's own getDescriptor.
				return PFollowUp.internal_static_proto_strategy_followup_SecAccountSetting_descriptor;
			}

			@Override
			protected FieldAccessorTable internalGetFieldAccessorTable() {
				// Same shared accessor table as the message, bound to both classes.
				return PFollowUp.internal_static_proto_strategy_followup_SecAccountSetting_fieldAccessorTable
						.ensureFieldAccessorsInitialized(SecAccountSetting.class, Builder.class);
			}

			private Builder() {
				// Builders are made only through newBuilder, toBuilder and newBuilderForType.
				maybeForceBuilderInitialization();
			}

			private Builder(BuilderParent parent) {
				super(parent);
				maybeForceBuilderInitialization();
			}

			private void maybeForceBuilderInitialization() {
				// This message has no nested-message fields, so there is no field builder to
				// create even when alwaysUseFieldBuilders is set.
				if (com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders) {
				}
			}

			@Override
			public Builder clear() {
				// Resets to the same values as the message's no-argument constructor, so build()
				// right after clear() equals the default instance.
				super.clear();
				extSecAccntId_ = "";

				qty_ = 0;

				return this;
			}

			@Override
			public com.google.protobuf.Descriptors.Descriptor getDescriptorForType() {
				return PFollowUp.internal_static_proto_strategy_followup_SecAccountSetting_descriptor;
			}

			@Override
			public SecAccountSetting getDefaultInstanceForType() {
				return SecAccountSetting.getDefaultInstance();
			}

			@Override
			public SecAccountSetting build() {
				// isInitialized always returns true for this type, so build never throws
				// newUninitializedMessageException here.
				SecAccountSetting result = buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			@Override
			public SecAccountSetting buildPartial() {
				// The new message takes the builder's current values; the id object is shared, but
				// String and ByteString are immutable, so later builder edits only replace the
				// reference and leave the built message alone.
				SecAccountSetting result = new SecAccountSetting(this);
				result.extSecAccntId_ = extSecAccntId_;
				result.qty_ = qty_;
				onBuilt();
				return result;
			}

			@Override
			public Builder clone() {
				// Copies the builder through the base class and narrows the return type so chained
				// calls keep the concrete Builder.
				return (Builder) super.clone();
			}

			@Override
			public Builder setField(com.google.protobuf.Descriptors.FieldDescriptor field, Object value) {
				// Reflective setter routed through the accessor table; the cast only narrows the
				// return type.
				return (Builder) super.setField(field, value);
			}

			@Override
			public Builder clearField(com.google.protobuf.Descriptors.FieldDescriptor field) {
				return (Builder) super.clearField(field);
			}

			@Override
			public Builder clearOneof(com.google.protobuf.Descriptors.OneofDescriptor oneof) {
				return (Builder) super.clearOneof(oneof);
			}

			@Override
			public Builder setRepeatedField(com.google.protobuf.Descriptors.FieldDescriptor field, int index,
					Object value) {
				return (Builder) super.setRepeatedField(field, index, value);
			}

			@Override
			public Builder addRepeatedField(com.google.protobuf.Descriptors.FieldDescriptor field, Object value) {
				return (Builder) super.addRepeatedField(field, value);
			}

			@Override
			public Builder mergeFrom(Message other) {
				// Same-type merges take the typed path below; anything else goes through the base
				// class's reflective merge by field descriptor.
				if (other instanceof SecAccountSetting) {
					return mergeFrom((SecAccountSetting) other);
				} else {
					super.mergeFrom(other);
					return this;
				}
			}

			public Builder mergeFrom(SecAccountSetting other) {
				// Merging the default instance changes nothing, so it returns early by identity.
				if (other == SecAccountSetting.getDefaultInstance()) {
					return this;
				}
				// Only non-default values overwrite: an empty id or a zero qty in other leaves
				// this builder's value in place, so merging can never clear a field; with qty 7
				// here and 0 in other, qty stays 7.
				if (!other.getExtSecAccntId().isEmpty()) {
					// Copies the raw field so an id already held as bytes is not decoded again.
					extSecAccntId_ = other.extSecAccntId_;
					onChanged();
				}
				if (other.getQty() != 0) {
					// Goes through setQty so the change is reported via onChanged.
					setQty(other.getQty());
				}
				onChanged();
				return this;
			}

			@Override
			public final boolean isInitialized() {
				// No required fields, so a builder is always ready to build.
				return true;
			}

			@Override
			public Builder mergeFrom(com.google.protobuf.CodedInputStream input,
					com.google.protobuf.ExtensionRegistryLite extensionRegistry)
							throws IOException {
				SecAccountSetting parsedMessage = null;
				try {
					// Parses into a separate message first; this builder is only changed in the
					// finally block.
					parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					// On failure the partly read message still gets merged in the finally block
					// before the exception leaves, so fields read before the error remain applied.
					parsedMessage = (SecAccountSetting) e.getUnfinishedMessage();
					// Rethrows the underlying IOException when the failure came from the stream
					// rather than from malformed data.
					throw e.unwrapIOException();
				} finally {
					if (parsedMessage != null) {
						mergeFrom(parsedMessage);
					}
				}
				return this;
			}

			/**
			 * Starts as the empty default; like the message field it may hold a String or a
			 * ByteString.
			 */
			private Object extSecAccntId_ = "";

			/**
			 * <code>string ext_sec_accnt_id = 1;</code>
			 */
			public String getExtSecAccntId() {
				// Decodes and caches bytes, so repeated reads after setExtSecAccntIdBytes decode
				// only once.
				Object ref = extSecAccntId_;
				if (!(ref instanceof String)) {
					com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
					String s = bs.toStringUtf8();
					extSecAccntId_ = s;
					return s;
				} else {
					return (String) ref;
				}
			}

			/**
			 * <code>string ext_sec_accnt_id = 1;</code>
			 */
			public com.google.protobuf.ByteString getExtSecAccntIdBytes() {
				Object ref = extSecAccntId_;
				if (ref instanceof String) {
					// Encodes and caches, so build and a later bytes read share one ByteString.
					com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
					extSecAccntId_ = b;
					return b;
				} else {
					return (com.google.protobuf.ByteString) ref;
				}
			}

			/**
			 * <code>string ext_sec_accnt_id = 1;</code>
			 */
			public Builder setExtSecAccntId(String value) {
				// Null is rejected because a proto3 string field has no null state;
				// clearExtSecAccntId resets it to empty instead.
				if (value == null) {
					throw new NullPointerException();
				}

				extSecAccntId_ = value;
				onChanged();
				return this;
			}

			/**
			 * <code>string ext_sec_accnt_id = 1;</code>
			 */
			public Builder clearExtSecAccntId() {

				// Resets to the default instance's value, the empty string.
				extSecAccntId_ = getDefaultInstance().getExtSecAccntId();
				onChanged();
				return this;
			}

			/**
			 * <code>string ext_sec_accnt_id = 1;</code>
			 */
			public Builder setExtSecAccntIdBytes(com.google.protobuf.ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				// Rejects bytes that aren't valid UTF-8, so the stored value can later be decoded
				// by getExtSecAccntId without loss.
				checkByteStringIsUtf8(value);

				extSecAccntId_ = value;
				onChanged();
				return this;
			}

			/**
			 * Holds uint32 bits in a signed int, mirroring the message field.
			 */
			private int qty_;

			/**
			 * <code>uint32 qty = 2;</code>
			 */
			public int getQty() {
				return qty_;
			}

			/**
			 * <code>uint32 qty = 2;</code>
			 */
			public Builder setQty(int value) {

				// No range check: any int is accepted, and a negative one is written as a large
				// unsigned value, so setQty(-1) goes out as 4294967295.
				qty_ = value;
				onChanged();
				return this;
			}

			/**
			 * <code>uint32 qty = 2;</code>
			 */
			public Builder clearQty() {

				// Zero is the default, so a cleared qty is left off the wire.
				qty_ = 0;
				onChanged();
				return this;
			}

			@Override
			public final Builder setUnknownFields(final com.google.protobuf.UnknownFieldSet unknownFields) {
				// The given set is dropped; this matches the message side, whose getUnknownFields
				// always returns the empty set.
				return this;
			}

			@Override
			public final Builder mergeUnknownFields(
					final com.google.protobuf.UnknownFieldSet unknownFields) {
				// Merging unknown fields likewise keeps nothing.
				return this;
			}
		}

		/**
		 * Single shared zero-valued instance; newBuilder, toBuilder and the merge early exit
		 * compare against it by identity.
		 */
		private static final SecAccountSetting DEFAULT_INSTANCE;
		static {
			// Built with the no-argument constructor, so all fields hold their defaults.
			DEFAULT_INSTANCE = new SecAccountSetting();
		}

		public static SecAccountSetting getDefaultInstance() {
			return DEFAULT_INSTANCE;
		}

		/**
		 * Stateless parser shared by all parseFrom overloads and by FundAccountSetting when it
		 * reads nested entries; each call runs the parsing constructor on a new instance.
		 */
		private static final com.google.protobuf.Parser<SecAccountSetting> PARSER = new com.google.protobuf.AbstractParser<SecAccountSetting>() {
			@Override
			public SecAccountSetting parsePartialFrom(com.google.protobuf.CodedInputStream input,
					com.google.protobuf.ExtensionRegistryLite extensionRegistry)
							throws com.google.protobuf.InvalidProtocolBufferException {
				return new SecAccountSetting(input, extensionRegistry);
			}
		};

		/**
		 * Public access to PARSER, used by FundAccountSetting's parsing constructor for field 2.
		 */
		public static com.google.protobuf.Parser<SecAccountSetting> parser() {
			return PARSER;
		}

		@Override
		public com.google.protobuf.Parser<SecAccountSetting> getParserForType() {
			// Instance form of parser() for runtime code that has only a message.
			return PARSER;
		}

		@Override
		public SecAccountSetting getDefaultInstanceForType() {
			// Instance form of getDefaultInstance, returning the same shared object.
			return DEFAULT_INSTANCE;
		}

	}

	/**
	 * <p>
	 * Protobuf type {@code proto.strategy.followup.FundAccountSetting}
	 * </p>
	 */
	public static final class FundAccountSetting extends com.google.protobuf.GeneratedMessageV3
			implements FundAccountSettingOrBuilder {

		private static final long serialVersionUID = 0L;

		// Use FundAccountSetting.newBuilder() to construct.
		private FundAccountSetting(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
			// Used by buildPartial, which then copies the id and the list into the new message.
			super(builder);
		}

		/**
		 * Defaults: an empty id and the shared immutable empty list, so nothing is allocated until
		 * an entry arrives.
		 */
		private FundAccountSetting() {
			extFundAccntId_ = "";
			secAccountSettings_ = java.util.Collections.emptyList();
		}

		@Override
		public final com.google.protobuf.UnknownFieldSet getUnknownFields() {
			// Unknown fields are skipped while parsing and never stored, so this always reports
			// the empty set.
			return com.google.protobuf.UnknownFieldSet.getDefaultInstance();
		}

		private FundAccountSetting(com.google.protobuf.CodedInputStream input,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry)
						throws InvalidProtocolBufferException {
			// Starts from the defaults so absent fields keep an empty id and an empty list.
			this();
			// Local bit 0x00000002 records whether secAccountSettings_ has been replaced by a
			// fresh ArrayList during this parse; it is the same bit the builder uses for this
			// field.
			int mutable_bitField0_ = 0;
			try {
				boolean done = false;
				while (!done) {
					int tag = input.readTag();
					switch (tag) {
					case 0:
						done = true;
						break;
					default: {
						// Unlisted tags are read past and dropped; skipField returning false (an
						// end-group tag) ends the loop.
						if (!input.skipField(tag)) {
							done = true;
						}
						break;
					}
					// Tag 10 = (1 << 3) | 2: the length-delimited fund account id.
					case 10: {
						String s = input.readStringRequireUtf8();

						// A repeated occurrence overwrites, so the last id on the wire wins.
						extFundAccntId_ = s;
						break;
					}
					// Tag 18 = (2 << 3) | 2: one length-delimited SecAccountSetting. Each
					// occurrence appends, so entries keep their wire order.
					case 18: {
						// The list is allocated on the first entry only, replacing the shared
						// empty default, which can't be added to.
						if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
							secAccountSettings_ = new java.util.ArrayList<SecAccountSetting>();
							mutable_bitField0_ |= 0x00000002;
						}
						secAccountSettings_.add(
								input.readMessage(SecAccountSetting.parser(), extensionRegistry));
						break;
					}
					}
				}
			} catch (InvalidProtocolBufferException e) {
				// The partial message travels with the exception so a builder can still merge the
				// entries read so far.
				throw e.setUnfinishedMessage(this);
			} catch (IOException e) {
				throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
			} finally {
				// Wraps the list as unmodifiable even after a failure, so the partial message
				// attached to the exception is read-only too; with no entries the shared empty
				// list stays.
				if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
					secAccountSettings_ = java.util.Collections.unmodifiableList(secAccountSettings_);
				}
				makeExtensionsImmutable();
			}
		}

		public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
			// Message type index 1 in the file descriptor, assigned in the static block.
			return PFollowUp.internal_static_proto_strategy_followup_FundAccountSetting_descriptor;
		}

		@Override
		protected FieldAccessorTable internalGetFieldAccessorTable() {
			// Shared accessor table for reflective access, bound on first use to this class and
			// its Builder.
			return PFollowUp.internal_static_proto_strategy_followup_FundAccountSetting_fieldAccessorTable
					.ensureFieldAccessorsInitialized(FundAccountSetting.class, Builder.class);
		}

		private int bitField0_;

		public static final int EXT_FUND_ACCNT_ID_FIELD_NUMBER = 1;
		/**
		 * String or ByteString, converted and cached by the two getters exactly as in
		 * SecAccountSetting.
		 */
		private volatile Object extFundAccntId_;

		/**
		 * <code>string ext_fund_accnt_id = 1;</code>
		 */
		@Override
		public String getExtFundAccntId() {
			Object ref = extFundAccntId_;
			// Already decoded: returned without work.
			if (ref instanceof String) {
				return (String) ref;
			} else {
				com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
				String s = bs.toStringUtf8();
				// Caches the decoded text for later reads.
				extFundAccntId_ = s;
				return s;
			}
		}

		/**
		 * <code>string ext_fund_accnt_id = 1;</code>
		 */
		@Override
		public com.google.protobuf.ByteString getExtFundAccntIdBytes() {
			Object ref = extFundAccntId_;
			if (ref instanceof String) {
				// Encodes once and caches, so writeTo and getSerializedSize don't encode again.
				com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
				extFundAccntId_ = b;
				return b;
			} else {
				return (com.google.protobuf.ByteString) ref;
			}
		}

		public static final int SEC_ACCOUNT_SETTINGS_FIELD_NUMBER = 2;
		/**
		 * Always an immutable list once the message is reachable: the shared empty list, the
		 * unmodifiable wrapper from parsing, or the list frozen by buildPartial.
		 */
		private java.util.List<SecAccountSetting> secAccountSettings_;

		/**
		 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
		 */
		@Override
		public java.util.List<SecAccountSetting> getSecAccountSettingsList() {
			// Returned without copying, since the list can't be changed through it.
			return secAccountSettings_;
		}

		/**
		 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
		 */
		@Override
		public java.util.List<? extends SecAccountSettingOrBuilder> getSecAccountSettingsOrBuilderList() {
			// The same list seen as read-only views; a list of SecAccountSetting already fits the
			// wildcard type.
			return secAccountSettings_;
		}

		/**
		 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
		 */
		@Override
		public int getSecAccountSettingsCount() {
			// 0 for the default instance and for any message whose input had no field-2 entries.
			return secAccountSettings_.size();
		}

		/**
		 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
		 */
		@Override
		public SecAccountSetting getSecAccountSettings(int index) {
			// Throws IndexOutOfBoundsException for an index outside 0 to count - 1.
			return secAccountSettings_.get(index);
		}

		/**
		 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
		 */
		@Override
		public SecAccountSettingOrBuilder getSecAccountSettingsOrBuilder(int index) {
			// Same element as getSecAccountSettings, typed as the read-only view.
			return secAccountSettings_.get(index);
		}

		/**
		 * -1 means not yet checked, 1 initialized, 0 not.
		 */
		private byte memoizedIsInitialized = -1;

		@Override
		public final boolean isInitialized() {
			byte isInitialized = memoizedIsInitialized;
			if (isInitialized == 1) {
				return true;
			}
			if (isInitialized == 0) {
				return false;
			}

			// No required fields here or in the nested entries, so the first check always stores
			// 1.
			memoizedIsInitialized = 1;
			return true;
		}

		@Override
		public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
			// An empty id is not written; the bytes getter also caches the encoding the write then
			// uses.
			if (!getExtFundAccntIdBytes().isEmpty()) {
				com.google.protobuf.GeneratedMessageV3.writeString(output, 1, extFundAccntId_);
			}
			// Each entry is written as its own field-2 record with a length prefix; an empty list
			// writes nothing.
			for (int i = 0; i < secAccountSettings_.size(); i++) {
				output.writeMessage(2, secAccountSettings_.get(i));
			}
		}

		@Override
		public int getSerializedSize() {
			// A value other than -1 is the size cached by an earlier call.
			int size = memoizedSize;
			if (size != -1) {
				return size;
			}

			size = 0;
			// Same condition as writeTo, so the computed size matches the bytes written.
			if (!getExtFundAccntIdBytes().isEmpty()) {
				size += com.google.protobuf.GeneratedMessageV3.computeStringSize(1, extFundAccntId_);
			}
			for (int i = 0; i < secAccountSettings_.size(); i++) {
				// Adds tag, length prefix and the nested size for each entry; each entry caches
				// its own size, so sizing the list again costs little.
				size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, secAccountSettings_.get(i));
			}
			memoizedSize = size;
			return size;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			// Other argument types fall to the base comparison.
			if (!(obj instanceof FundAccountSetting)) {
				return super.equals(obj);
			}
			FundAccountSetting other = (FundAccountSetting) obj;

			boolean result = true;
			result = result && getExtFundAccntId().equals(other.getExtFundAccntId());
			// List equality compares entries in order, so the same settings in a different order
			// make the messages unequal.
			result = result && getSecAccountSettingsList().equals(other.getSecAccountSettingsList());
			return result;
		}

		@Override
		public int hashCode() {
			// 0 counts as not yet computed.
			if (memoizedHashCode != 0) {
				return memoizedHashCode;
			}
			int hash = 41;
			hash = (19 * hash) + getDescriptorForType().hashCode();
			hash = (37 * hash) + EXT_FUND_ACCNT_ID_FIELD_NUMBER;
			hash = (53 * hash) + getExtFundAccntId().hashCode();
			// The list enters the hash only when non-empty, matching equals, where an empty list
			// equals any other empty list.
			if (getSecAccountSettingsCount() > 0) {
				hash = (37 * hash) + SEC_ACCOUNT_SETTINGS_FIELD_NUMBER;
				hash = (53 * hash) + getSecAccountSettingsList().hashCode();
			}
			hash = (29 * hash) + unknownFields.hashCode();
			memoizedHashCode = hash;
			return hash;
		}

		public static FundAccountSetting parseFrom(com.google.protobuf.ByteString data)
				throws com.google.protobuf.InvalidProtocolBufferException {
			// All parseFrom overloads end in PARSER and so in the parsing constructor.
			return PARSER.parseFrom(data);
		}

		public static FundAccountSetting parseFrom(com.google.protobuf.ByteString data,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry)
						throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}

		public static FundAccountSetting parseFrom(byte[] data)
				throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}

		public static FundAccountSetting parseFrom(byte[] data,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry)
						throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}

		public static FundAccountSetting parseFrom(InputStream input) throws IOException {
			// Stream variants let a stream IOException reach the caller unwrapped.
			return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input);
		}

		public static FundAccountSetting parseFrom(InputStream input,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
			return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
		}

		public static FundAccountSetting parseDelimitedFrom(InputStream input) throws IOException {
			// Reads a varint length prefix first, so several messages can share one stream.
			return com.google.protobuf.GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
		}

		public static FundAccountSetting parseDelimitedFrom(InputStream input,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
			return com.google.protobuf.GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input,
					extensionRegistry);
		}

		public static FundAccountSetting parseFrom(com.google.protobuf.CodedInputStream input)
				throws IOException {
			return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input);
		}

		public static FundAccountSetting parseFrom(com.google.protobuf.CodedInputStream input,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
			return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
		}

		@Override
		public Builder newBuilderForType() {
			return newBuilder();
		}

		public static Builder newBuilder() {
			// Fresh builder from the shared default.
			return DEFAULT_INSTANCE.toBuilder();
		}

		public static Builder newBuilder(FundAccountSetting prototype) {
			// Copies the prototype's non-default id and appends its entries.
			return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
		}

		@Override
		public Builder toBuilder() {
			// The default instance gets a fresh builder without a merge, since there is nothing to
			// copy.
			return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
		}

		@Override
		protected Builder newBuilderForType(BuilderParent parent) {
			// The parent lets edits in this builder reach an enclosing builder.
			Builder builder = new Builder(parent);
			return builder;
		}

		/**
		 * <p>
		 * Protobuf type {@code proto.strategy.followup.FundAccountSetting}
		 * </p>
		 */
		public static final class Builder extends com.google.protobuf.GeneratedMessageV3.Builder<Builder>
				implements FundAccountSettingOrBuilder {
			public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
				// Same descriptor as the message class.
				return PFollowUp.internal_static_proto_strategy_followup_FundAccountSetting_descriptor;
			}

			@Override
			protected FieldAccessorTable internalGetFieldAccessorTable() {
				return PFollowUp.internal_static_proto_strategy_followup_FundAccountSetting_fieldAccessorTable
						.ensureFieldAccessorsInitialized(FundAccountSetting.class, Builder.class);
			}

			private Builder() {
				// Builders are only made through newBuilder, toBuilder and newBuilderForType.
				maybeForceBuilderInitialization();
			}

			private Builder(BuilderParent parent) {
				super(parent);
				maybeForceBuilderInitialization();
			}

			private void maybeForceBuilderInitialization() {
				if (com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders) {
					// When the runtime forces field builders, the list moves to field-builder mode
					// at once instead of on the first request for a nested builder.
					getSecAccountSettingsFieldBuilder();
				}
			}

			@Override
			public Builder clear() {
				super.clear();
				// Empty id, the same default the message constructor uses.
				extFundAccntId_ = "";

				// The list lives in one of two modes: while secAccountSettingsBuilder_ is null the
				// plain list is reset to the shared empty list and the ownership bit cleared, and
				// once the field builder exists it owns the entries and is cleared instead.
				if (secAccountSettingsBuilder_ == null) {
					secAccountSettings_ = java.util.Collections.emptyList();
					bitField0_ = (bitField0_ & ~0x00000002);
				} else {
					secAccountSettingsBuilder_.clear();
				}
				return this;
			}

			@Override
			public com.google.protobuf.Descriptors.Descriptor getDescriptorForType() {
				return PFollowUp.internal_static_proto_strategy_followup_FundAccountSetting_descriptor;
			}

			@Override
			public FundAccountSetting getDefaultInstanceForType() {
				return FundAccountSetting.getDefaultInstance();
			}

			@Override
			public FundAccountSetting build() {
				// isInitialized always returns true for this type, so build never throws here.
				FundAccountSetting result = buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			@Override
			public FundAccountSetting buildPartial() {
				// The message gets the id reference and a list that is frozen before hand-over.
				FundAccountSetting result = new FundAccountSetting(this);
				int to_bitField0_ = 0;
				result.extFundAccntId_ = extFundAccntId_;
				if (secAccountSettingsBuilder_ == null) {
					// If the builder owns an ArrayList, it is wrapped as unmodifiable and the
					// ownership bit cleared, so the built message and the builder share one frozen
					// list and the next builder edit copies it first.
					if (((bitField0_ & 0x00000002) == 0x00000002)) {
						secAccountSettings_ = java.util.Collections.unmodifiableList(secAccountSettings_);
						bitField0_ = (bitField0_ & ~0x00000002);
					}
					result.secAccountSettings_ = secAccountSettings_;
				} else {
					// In field-builder mode the field builder produces the immutable list of built
					// entries.
					result.secAccountSettings_ = secAccountSettingsBuilder_.build();
				}
				result.bitField0_ = to_bitField0_;
				onBuilt();
				return result;
			}

			@Override
			public Builder clone() {
				return (Builder) super.clone();
			}

			@Override
			public Builder setField(com.google.protobuf.Descriptors.FieldDescriptor field, Object value) {
				return (Builder) super.setField(field, value);
			}

			@Override
			public Builder clearField(com.google.protobuf.Descriptors.FieldDescriptor field) {
				return (Builder) super.clearField(field);
			}

			@Override
			public Builder clearOneof(com.google.protobuf.Descriptors.OneofDescriptor oneof) {
				return (Builder) super.clearOneof(oneof);
			}

			@Override
			public Builder setRepeatedField(com.google.protobuf.Descriptors.FieldDescriptor field, int index,
					Object value) {
				return (Builder) super.setRepeatedField(field, index, value);
			}

			@Override
			public Builder addRepeatedField(com.google.protobuf.Descriptors.FieldDescriptor field, Object value) {
				return (Builder) super.addRepeatedField(field, value);
			}

			@Override
			public Builder mergeFrom(Message other) {
				// Same-type merges use the typed path; other messages go through the base class's
				// reflective merge.
				if (other instanceof FundAccountSetting) {
					return mergeFrom((FundAccountSetting) other);
				} else {
					super.mergeFrom(other);
					return this;
				}
			}

			public Builder mergeFrom(FundAccountSetting other) {
				// Merging the default instance changes nothing.
				if (other == FundAccountSetting.getDefaultInstance()) {
					return this;
				}
				// Only a non-empty id overwrites, so merging never clears the id.
				if (!other.getExtFundAccntId().isEmpty()) {
					extFundAccntId_ = other.extFundAccntId_;
					onChanged();
				}
				// Plain-list mode: with an empty own list this builder adopts other's immutable
				// list without copying and clears the ownership bit; otherwise it copies into an
				// owned ArrayList and appends, so [A] merged with [B, C] gives [A, B, C].
				if (secAccountSettingsBuilder_ == null) {
					if (!other.secAccountSettings_.isEmpty()) {
						if (secAccountSettings_.isEmpty()) {
							secAccountSettings_ = other.secAccountSettings_;
							bitField0_ = (bitField0_ & ~0x00000002);
						} else {
							ensureSecAccountSettingsIsMutable();
							secAccountSettings_.addAll(other.secAccountSettings_);
						}
						onChanged();
					}
				} else {
					// Field-builder mode: an empty field builder is dropped and the builder takes
					// other's list outright, returning to field-builder mode only when
					// alwaysUseFieldBuilders is set; a non-empty one appends other's entries.
					if (!other.secAccountSettings_.isEmpty()) {
						if (secAccountSettingsBuilder_.isEmpty()) {
							secAccountSettingsBuilder_.dispose();
							secAccountSettingsBuilder_ = null;
							secAccountSettings_ = other.secAccountSettings_;
							bitField0_ = (bitField0_ & ~0x00000002);
							secAccountSettingsBuilder_ = com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders
									? getSecAccountSettingsFieldBuilder() : null;
						} else {
							secAccountSettingsBuilder_.addAllMessages(other.secAccountSettings_);
						}
					}
				}
				onChanged();
				return this;
			}

			@Override
			public final boolean isInitialized() {
				// No required fields, so the builder is always ready to build.
				return true;
			}

			@Override
			public Builder mergeFrom(com.google.protobuf.CodedInputStream input,
					com.google.protobuf.ExtensionRegistryLite extensionRegistry)
							throws IOException {
				FundAccountSetting parsedMessage = null;
				try {
					// Parses into a separate message first; this builder is only changed in the
					// finally block.
					parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					// On failure the entries read before the error are still merged in the finally
					// block.
					parsedMessage = (FundAccountSetting) e.getUnfinishedMessage();
					throw e.unwrapIOException();
				} finally {
					if (parsedMessage != null) {
						mergeFrom(parsedMessage);
					}
				}
				return this;
			}

			/**
			 * Bit 0x00000002 set means secAccountSettings_ is an ArrayList owned by this builder
			 * and may be changed in place; clear means it may be shared with a built or merged
			 * message and must be copied before any change.
			 */
			private int bitField0_;

			/**
			 * Empty default; holds a String or a ByteString like the message field.
			 */
			private Object extFundAccntId_ = "";

			/**
			 * <code>string ext_fund_accnt_id = 1;</code>
			 */
			public String getExtFundAccntId() {
				Object ref = extFundAccntId_;
				if (!(ref instanceof String)) {
					com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
					String s = bs.toStringUtf8();
					extFundAccntId_ = s;
					return s;
				} else {
					return (String) ref;
				}
			}

			/**
			 * <code>string ext_fund_accnt_id = 1;</code>
			 */
			public com.google.protobuf.ByteString getExtFundAccntIdBytes() {
				Object ref = extFundAccntId_;
				if (ref instanceof String) {
					com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
					extFundAccntId_ = b;
					return b;
				} else {
					return (com.google.protobuf.ByteString) ref;
				}
			}

			/**
			 * <code>string ext_fund_accnt_id = 1;</code>
			 */
			public Builder setExtFundAccntId(String value) {
				if (value == null) {
					// Null is rejected; clearExtFundAccntId resets to empty instead.
					throw new NullPointerException();
				}

				extFundAccntId_ = value;
				onChanged();
				return this;
			}

			/**
			 * <code>string ext_fund_accnt_id = 1;</code>
			 */
			public Builder clearExtFundAccntId() {

				// Resets to the default instance's empty id.
				extFundAccntId_ = getDefaultInstance().getExtFundAccntId();
				onChanged();
				return this;
			}

			/**
			 * <code>string ext_fund_accnt_id = 1;</code>
			 */
			public Builder setExtFundAccntIdBytes(com.google.protobuf.ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				// Rejects bytes that aren't valid UTF-8 so the value can be decoded later.
				checkByteStringIsUtf8(value);

				extFundAccntId_ = value;
				onChanged();
				return this;
			}

			/**
			 * Starts as the shared immutable empty list with the ownership bit clear, so the first
			 * edit copies it into an ArrayList.
			 */
			private java.util.List<SecAccountSetting> secAccountSettings_ = java.util.Collections.emptyList();

			/**
			 * Copy-on-write step run by every plain-list mutator; the copy happens at most once
			 * until buildPartial freezes the list again or a merge or clear replaces it.
			 */
			private void ensureSecAccountSettingsIsMutable() {
				if (!((bitField0_ & 0x00000002) == 0x00000002)) {
					secAccountSettings_ = new java.util.ArrayList<SecAccountSetting>(secAccountSettings_);
					bitField0_ |= 0x00000002;
				}
			}

			/**
			 * Created lazily by getSecAccountSettingsFieldBuilder; once non-null it holds the
			 * entries and secAccountSettings_ is null, so every accessor checks it first.
			 */
			private com.google.protobuf.RepeatedFieldBuilderV3<SecAccountSetting, SecAccountSetting.Builder, SecAccountSettingOrBuilder> secAccountSettingsBuilder_;

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public java.util.List<SecAccountSetting> getSecAccountSettingsList() {
				if (secAccountSettingsBuilder_ == null) {
					// Wrapped so callers can't change the builder's list without going through its
					// mutators.
					return java.util.Collections.unmodifiableList(secAccountSettings_);
				} else {
					// In field-builder mode the list is the field builder's view of its entries.
					return secAccountSettingsBuilder_.getMessageList();
				}
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public int getSecAccountSettingsCount() {
				if (secAccountSettingsBuilder_ == null) {
					return secAccountSettings_.size();
				} else {
					// In field-builder mode the count comes from the field builder, since the
					// plain list is null.
					return secAccountSettingsBuilder_.getCount();
				}
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public SecAccountSetting getSecAccountSettings(int index) {
				if (secAccountSettingsBuilder_ == null) {
					// Throws IndexOutOfBoundsException for an index outside 0 to count - 1.
					return secAccountSettings_.get(index);
				} else {
					return secAccountSettingsBuilder_.getMessage(index);
				}
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public Builder setSecAccountSettings(int index, SecAccountSetting value) {
				if (secAccountSettingsBuilder_ == null) {
					// The null check happens here only in plain-list mode; the field-builder
					// branch passes the value straight to the field builder.
					if (value == null) {
						throw new NullPointerException();
					}
					// Copies a shared list before replacing an element, so a message built earlier
					// keeps its own entries.
					ensureSecAccountSettingsIsMutable();
					secAccountSettings_.set(index, value);
					onChanged();
				} else {
					secAccountSettingsBuilder_.setMessage(index, value);
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public Builder setSecAccountSettings(int index, SecAccountSetting.Builder builderForValue) {
				if (secAccountSettingsBuilder_ == null) {
					ensureSecAccountSettingsIsMutable();
					// The nested builder is built at call time, so later changes to
					// builderForValue don't reach this list.
					secAccountSettings_.set(index, builderForValue.build());
					onChanged();
				} else {
					secAccountSettingsBuilder_.setMessage(index, builderForValue.build());
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public Builder addSecAccountSettings(SecAccountSetting value) {
				if (secAccountSettingsBuilder_ == null) {
					if (value == null) {
						throw new NullPointerException();
					}
					ensureSecAccountSettingsIsMutable();
					// Appends at the end, so entries keep insertion order on the wire.
					secAccountSettings_.add(value);
					onChanged();
				} else {
					secAccountSettingsBuilder_.addMessage(value);
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public Builder addSecAccountSettings(int index, SecAccountSetting value) {
				if (secAccountSettingsBuilder_ == null) {
					if (value == null) {
						throw new NullPointerException();
					}
					ensureSecAccountSettingsIsMutable();
					// Inserts at index, shifting later entries; index may equal the count to
					// append.
					secAccountSettings_.add(index, value);
					onChanged();
				} else {
					secAccountSettingsBuilder_.addMessage(index, value);
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public Builder addSecAccountSettings(SecAccountSetting.Builder builderForValue) {
				if (secAccountSettingsBuilder_ == null) {
					ensureSecAccountSettingsIsMutable();
					// Built immediately, so later edits to builderForValue aren't seen here.
					secAccountSettings_.add(builderForValue.build());
					onChanged();
				} else {
					secAccountSettingsBuilder_.addMessage(builderForValue.build());
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public Builder addSecAccountSettings(int index, SecAccountSetting.Builder builderForValue) {
				if (secAccountSettingsBuilder_ == null) {
					ensureSecAccountSettingsIsMutable();
					secAccountSettings_.add(index, builderForValue.build());
					onChanged();
				} else {
					secAccountSettingsBuilder_.addMessage(index, builderForValue.build());
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public Builder addAllSecAccountSettings(
					Iterable<? extends SecAccountSetting> values) {
				if (secAccountSettingsBuilder_ == null) {
					ensureSecAccountSettingsIsMutable();
					// The runtime helper appends every element of values into the list this
					// builder owns.
					com.google.protobuf.AbstractMessageLite.Builder.addAll(values, secAccountSettings_);
					onChanged();
				} else {
					secAccountSettingsBuilder_.addAllMessages(values);
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public Builder clearSecAccountSettings() {
				if (secAccountSettingsBuilder_ == null) {
					// Drops the list reference instead of clearing it in place, since the list may
					// be shared with a built message.
					secAccountSettings_ = java.util.Collections.emptyList();
					bitField0_ = (bitField0_ & ~0x00000002);
					onChanged();
				} else {
					secAccountSettingsBuilder_.clear();
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public Builder removeSecAccountSettings(int index) {
				if (secAccountSettingsBuilder_ == null) {
					ensureSecAccountSettingsIsMutable();
					// Copies a shared list first, so removal never affects a built message.
					secAccountSettings_.remove(index);
					onChanged();
				} else {
					secAccountSettingsBuilder_.remove(index);
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public SecAccountSetting.Builder getSecAccountSettingsBuilder(int index) {
				// Asking for a nested builder switches this field to field-builder mode, since
				// getSecAccountSettingsFieldBuilder nulls the plain list.
				return getSecAccountSettingsFieldBuilder().getBuilder(index);
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public SecAccountSettingOrBuilder getSecAccountSettingsOrBuilder(int index) {
				if (secAccountSettingsBuilder_ == null) {
					// Plain-list mode returns the stored message itself as the read-only view.
					return secAccountSettings_.get(index);
				} else {
					return secAccountSettingsBuilder_.getMessageOrBuilder(index);
				}
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public java.util.List<? extends SecAccountSettingOrBuilder> getSecAccountSettingsOrBuilderList() {
				if (secAccountSettingsBuilder_ != null) {
					// Field-builder mode returns live views that reflect edits made through nested
					// builders.
					return secAccountSettingsBuilder_.getMessageOrBuilderList();
				} else {
					return java.util.Collections.unmodifiableList(secAccountSettings_);
				}
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public SecAccountSetting.Builder addSecAccountSettingsBuilder() {
				// Appends a new entry starting from the default SecAccountSetting and returns its
				// builder; edits to it appear in the next build.
				return getSecAccountSettingsFieldBuilder().addBuilder(SecAccountSetting.getDefaultInstance());
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public SecAccountSetting.Builder addSecAccountSettingsBuilder(int index) {
				// Same as the appending form, but inserts the new entry at index.
				return getSecAccountSettingsFieldBuilder().addBuilder(index,
						SecAccountSetting.getDefaultInstance());
			}

			/**
			 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
			 */
			public java.util.List<SecAccountSetting.Builder> getSecAccountSettingsBuilderList() {
				// Switches to field-builder mode and returns a builder for every entry.
				return getSecAccountSettingsFieldBuilder().getBuilderList();
			}

			private com.google.protobuf.RepeatedFieldBuilderV3<SecAccountSetting, SecAccountSetting.Builder, SecAccountSettingOrBuilder> getSecAccountSettingsFieldBuilder() {
				if (secAccountSettingsBuilder_ == null) {
					// Hands the current list to the field builder with the ownership bit, so a
					// shared list is copied before editing, together with the parent link and this
					// builder's clean state.
					secAccountSettingsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<SecAccountSetting, SecAccountSetting.Builder, SecAccountSettingOrBuilder>(
							secAccountSettings_, ((bitField0_ & 0x00000002) == 0x00000002), getParentForChildren(),
							isClean());
					// Nulled so no path keeps using the plain list once the field builder owns the
					// entries.
					secAccountSettings_ = null;
				}
				return secAccountSettingsBuilder_;
			}

			@Override
			public final Builder setUnknownFields(final com.google.protobuf.UnknownFieldSet unknownFields) {
				// The given set is dropped, matching the message, which never stores unknown
				// fields.
				return this;
			}

			@Override
			public final Builder mergeUnknownFields(
					final com.google.protobuf.UnknownFieldSet unknownFields) {
				return this;
			}
		}

		private static final FundAccountSetting DEFAULT_INSTANCE;
		static {
			// Zero-valued shared instance used by newBuilder, toBuilder and the merge early exit.
			DEFAULT_INSTANCE = new FundAccountSetting();
		}

		public static FundAccountSetting getDefaultInstance() {
			return DEFAULT_INSTANCE;
		}

		/**
		 * Stateless parser for all parseFrom overloads and for FollowUpParam's nested field 10.
		 */
		private static final com.google.protobuf.Parser<FundAccountSetting> PARSER = new com.google.protobuf.AbstractParser<FundAccountSetting>() {
			@Override
			public FundAccountSetting parsePartialFrom(com.google.protobuf.CodedInputStream input,
					com.google.protobuf.ExtensionRegistryLite extensionRegistry)
							throws com.google.protobuf.InvalidProtocolBufferException {
				return new FundAccountSetting(input, extensionRegistry);
			}
		};

		public static com.google.protobuf.Parser<FundAccountSetting> parser() {
			// Public access to PARSER, used by FollowUpParam's parsing constructor.
			return PARSER;
		}

		@Override
		public com.google.protobuf.Parser<FundAccountSetting> getParserForType() {
			return PARSER;
		}

		@Override
		public FundAccountSetting getDefaultInstanceForType() {
			return DEFAULT_INSTANCE;
		}

	}

	/**
	 * <p>
	 * Protobuf type {@code proto.strategy.followup.FollowUpParam}
	 * </p>
	 */
	public static final class FollowUpParam extends com.google.protobuf.GeneratedMessageV3
			implements FollowUpParamOrBuilder {

		private static final long serialVersionUID = 0L;

		// Use FollowUpParam.newBuilder() to construct.
		private FollowUpParam(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
			// Used by buildPartial, which then copies every field into the new message.
			super(builder);
		}

		/**
		 * Zero for every scalar and 0 for each enum field; 0 is PRICE_ADJUST_UNDEFINED and
		 * QTY_ADJUST_UNDEFINED, so an unset enum reads as its UNDEFINED constant.
		 */
		private FollowUpParam() {
			priceLimit_ = 0D;
			refPriceType_ = 0;
			priceAdjustType_ = 0;
			priceAdjustRate_ = 0D;
			priceAdjustValue_ = 0D;
			qtyAdjustType_ = 0;
			qtyAdjustRate_ = 0D;
			qtyAdjustValue_ = 0D;
			cancelTimeout_ = 0;
			fundAccountSettings_ = java.util.Collections.emptyList();
		}

		@Override
		public final com.google.protobuf.UnknownFieldSet getUnknownFields() {
			// Unknown fields are skipped while parsing and never stored, so this always reports
			// the empty set.
			return com.google.protobuf.UnknownFieldSet.getDefaultInstance();
		}

		private FollowUpParam(com.google.protobuf.CodedInputStream input,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry)
						throws InvalidProtocolBufferException {
			// Starts from the defaults, so fields missing from the input keep 0 or the empty list.
			this();
			// Bit 0x00000200 marks that fundAccountSettings_ has been replaced by a fresh
			// ArrayList during this parse; it is the builder's bit for the same field.
			int mutable_bitField0_ = 0;
			try {
				boolean done = false;
				while (!done) {
					int tag = input.readTag();
					switch (tag) {
					case 0:
						done = true;
						break;
					default: {
						// Unlisted tags are read past and dropped; false from skipField (an
						// end-group tag) ends the loop.
						if (!input.skipField(tag)) {
							done = true;
						}
						break;
					}
					// Tag 9 = (1 << 3) | 1: wire type 1 is a fixed 64-bit value, read as a double.
					case 9: {

						priceLimit_ = input.readDouble();
						break;
					}
					// Tag 16 = field 2 as a varint. Enum fields keep the raw number even if no
					// constant matches, so an unknown number survives parsing and is written back
					// unchanged.
					case 16: {
						int rawValue = input.readEnum();

						refPriceType_ = rawValue;
						break;
					}
					// Tag 24 = (3 << 3) | 0, the price adjustment type as a raw varint.
					case 24: {
						int rawValue = input.readEnum();

						priceAdjustType_ = rawValue;
						break;
					}
					// Tag 33 = (4 << 3) | 1, another 64-bit double; tags 41, 57 and 65 are fields
					// 5, 7 and 8 the same way.
					case 33: {

						priceAdjustRate_ = input.readDouble();
						break;
					}
					case 41: {

						priceAdjustValue_ = input.readDouble();
						break;
					}
					// Tag 48 = 6 << 3, the quantity adjustment type, kept as a raw number like the
					// other enums.
					case 48: {
						int rawValue = input.readEnum();

						qtyAdjustType_ = rawValue;
						break;
					}
					case 57: {

						qtyAdjustRate_ = input.readDouble();
						break;
					}
					case 65: {

						qtyAdjustValue_ = input.readDouble();
						break;
					}
					// Tag 72 = 9 << 3 with varint wire type 0; the uint32 lands in a signed int.
					case 72: {

						cancelTimeout_ = input.readUInt32();
						break;
					}
					// Tag 82 = (10 << 3) | 2: one length-delimited FundAccountSetting, which
					// parses its own SecAccountSetting entries in turn.
					case 82: {
						// The list is created on the first entry only, replacing the shared empty
						// default.
						if (!((mutable_bitField0_ & 0x00000200) == 0x00000200)) {
							fundAccountSettings_ = new java.util.ArrayList<FundAccountSetting>();
							mutable_bitField0_ |= 0x00000200;
						}
						fundAccountSettings_.add(input.readMessage(FundAccountSetting.parser(), extensionRegistry));
						break;
					}
					}
				}
			} catch (InvalidProtocolBufferException e) {
				// The partial message travels with the exception, so a builder can still merge
				// what was read.
				throw e.setUnfinishedMessage(this);
			} catch (IOException e) {
				throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
			} finally {
				// Wraps the list as unmodifiable even after a failure, so the partial message
				// attached to the exception is read-only too.
				if (((mutable_bitField0_ & 0x00000200) == 0x00000200)) {
					fundAccountSettings_ = java.util.Collections.unmodifiableList(fundAccountSettings_);
				}
				makeExtensionsImmutable();
			}
		}

		public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
			// Message type index 2 in the file descriptor, assigned in the static block.
			return PFollowUp.internal_static_proto_strategy_followup_FollowUpParam_descriptor;
		}

		@Override
		protected FieldAccessorTable internalGetFieldAccessorTable() {
			return PFollowUp.internal_static_proto_strategy_followup_FollowUpParam_fieldAccessorTable
					.ensureFieldAccessorsInitialized(FollowUpParam.class, Builder.class);
		}

		private int bitField0_;

		public static final int PRICE_LIMIT_FIELD_NUMBER = 1;
		private double priceLimit_;

		/**
		 * <code>double price_limit = 1;</code>
		 */
		@Override
		public double getPriceLimit() {
			return priceLimit_;
		}

		public static final int REF_PRICE_TYPE_FIELD_NUMBER = 2;
		private int refPriceType_;

		/**
		 * <code>.proto.strategy.RefPriceType ref_price_type = 2;</code>
		 */
		@Override
		public int getRefPriceTypeValue() {
			return refPriceType_;
		}

		/**
		 * <code>.proto.strategy.RefPriceType ref_price_type = 2;</code>
		 */
		@Override
		public PStrategy.RefPriceType getRefPriceType() {
			// Converts the stored number; an unmatched number gives UNRECOGNIZED, while
			// getRefPriceTypeValue still reports the raw value.
			PStrategy.RefPriceType result = PStrategy.RefPriceType.valueOf(refPriceType_);
			return result == null ? PStrategy.RefPriceType.UNRECOGNIZED : result;
		}

		public static final int PRICE_ADJUST_TYPE_FIELD_NUMBER = 3;
		private int priceAdjustType_;

		/**
		 * <code>.proto.strategy.followup.PriceAdjustType price_adjust_type = 3;</code>
		 */
		@Override
		public int getPriceAdjustTypeValue() {
			return priceAdjustType_;
		}

		/**
		 * <code>.proto.strategy.followup.PriceAdjustType price_adjust_type = 3;</code>
		 */
		@Override
		public PriceAdjustType getPriceAdjustType() {
			// A stored 2 gives PRICE_ADJUST_VALUE; a stored 9 gives UNRECOGNIZED, and getNumber on
			// that result would throw.
			PriceAdjustType result = PriceAdjustType.valueOf(priceAdjustType_);
			return result == null ? PriceAdjustType.UNRECOGNIZED : result;
		}

		public static final int PRICE_ADJUST_RATE_FIELD_NUMBER = 4;
		private double priceAdjustRate_;

		/**
		 * <code>double price_adjust_rate = 4;</code>
		 */
		@Override
		public double getPriceAdjustRate() {
			return priceAdjustRate_;
		}

		public static final int PRICE_ADJUST_VALUE_FIELD_NUMBER = 5;
		private double priceAdjustValue_;

		/**
		 * <code>double price_adjust_value = 5;</code>
		 */
		@Override
		public double getPriceAdjustValue() {
			return priceAdjustValue_;
		}

		public static final int QTY_ADJUST_TYPE_FIELD_NUMBER = 6;
		private int qtyAdjustType_;

		/**
		 * <code>.proto.strategy.followup.QtyAdjustType qty_adjust_type = 6;</code>
		 */
		@Override
		public int getQtyAdjustTypeValue() {
			return qtyAdjustType_;
		}

		/**
		 * <code>.proto.strategy.followup.QtyAdjustType qty_adjust_type = 6;</code>
		 */
		@Override
		public QtyAdjustType getQtyAdjustType() {
			// A stored 1 gives QTY_ADJUST_FIX; 3 or any other unmatched number gives UNRECOGNIZED.
			QtyAdjustType result = QtyAdjustType.valueOf(qtyAdjustType_);
			return result == null ? QtyAdjustType.UNRECOGNIZED : result;
		}

		public static final int QTY_ADJUST_RATE_FIELD_NUMBER = 7;
		private double qtyAdjustRate_;

		/**
		 * <code>double qty_adjust_rate = 7;</code>
		 */
		@Override
		public double getQtyAdjustRate() {
			return qtyAdjustRate_;
		}

		public static final int QTY_ADJUST_VALUE_FIELD_NUMBER = 8;
		private double qtyAdjustValue_;

		/**
		 * <code>double qty_adjust_value = 8;</code>
		 */
		@Override
		public double getQtyAdjustValue() {
			return qtyAdjustValue_;
		}

		public static final int CANCEL_TIMEOUT_FIELD_NUMBER = 9;
		/**
		 * uint32 in a signed int: 3000000000 on the wire reads back as -1294967296.
		 */
		private int cancelTimeout_;

		/**
		 * <code>uint32 cancel_timeout = 9;</code>
		 */
		@Override
		public int getCancelTimeout() {
			return cancelTimeout_;
		}

		public static final int FUND_ACCOUNT_SETTINGS_FIELD_NUMBER = 10;
		private java.util.List<FundAccountSetting> fundAccountSettings_;

		/**
		 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
		 */
		@Override
		public java.util.List<FundAccountSetting> getFundAccountSettingsList() {
			// Returned without copying; the list is immutable once the message is reachable.
			return fundAccountSettings_;
		}

		/**
		 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
		 */
		@Override
		public java.util.List<? extends FundAccountSettingOrBuilder> getFundAccountSettingsOrBuilderList() {
			return fundAccountSettings_;
		}

		/**
		 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
		 */
		@Override
		public int getFundAccountSettingsCount() {
			// 0 when the input had no field-10 entries.
			return fundAccountSettings_.size();
		}

		/**
		 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
		 */
		@Override
		public FundAccountSetting getFundAccountSettings(int index) {
			// Throws IndexOutOfBoundsException for an index outside 0 to count - 1.
			return fundAccountSettings_.get(index);
		}

		/**
		 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
		 */
		@Override
		public FundAccountSettingOrBuilder getFundAccountSettingsOrBuilder(int index) {
			return fundAccountSettings_.get(index);
		}

		private byte memoizedIsInitialized = -1;

		@Override
		public final boolean isInitialized() {
			byte isInitialized = memoizedIsInitialized;
			if (isInitialized == 1) {
				return true;
			}
			if (isInitialized == 0) {
				return false;
			}

			memoizedIsInitialized = 1;
			// No required fields anywhere in this message tree, so the first check always stores
			// 1.
			return true;
		}

		@Override
		public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
			// Each scalar is written only when it differs from its default, and an enum only when
			// it differs from its zero constant's number.
			if (priceLimit_ != 0D) {
				output.writeDouble(1, priceLimit_);
			}
			// The number of REF_PRICE_UNDEFINED is the skip value for this field, so an unset
			// reference price type costs no bytes.
			if (refPriceType_ != PStrategy.RefPriceType.REF_PRICE_UNDEFINED.getNumber()) {
				output.writeEnum(2, refPriceType_);
			}
			if (priceAdjustType_ != PriceAdjustType.PRICE_ADJUST_UNDEFINED.getNumber()) {
				output.writeEnum(3, priceAdjustType_);
			}
			if (priceAdjustRate_ != 0D) {
				output.writeDouble(4, priceAdjustRate_);
			}
			if (priceAdjustValue_ != 0D) {
				output.writeDouble(5, priceAdjustValue_);
			}
			if (qtyAdjustType_ != QtyAdjustType.QTY_ADJUST_UNDEFINED.getNumber()) {
				output.writeEnum(6, qtyAdjustType_);
			}
			if (qtyAdjustRate_ != 0D) {
				output.writeDouble(7, qtyAdjustRate_);
			}
			if (qtyAdjustValue_ != 0D) {
				output.writeDouble(8, qtyAdjustValue_);
			}
			if (cancelTimeout_ != 0) {
				output.writeUInt32(9, cancelTimeout_);
			}
			// Each FundAccountSetting becomes its own length-prefixed field-10 record, in list
			// order.
			for (int i = 0; i < fundAccountSettings_.size(); i++) {
				output.writeMessage(10, fundAccountSettings_.get(i));
			}
		}

		@Override
		public int getSerializedSize() {
			// A value other than -1 is the size cached by an earlier call.
			int size = memoizedSize;
			if (size != -1) {
				return size;
			}

			size = 0;
			if (priceLimit_ != 0D) {
				// A double always adds 9 bytes here: one tag byte, since the field number is below
				// 16, plus 8 data bytes.
				size += com.google.protobuf.CodedOutputStream.computeDoubleSize(1, priceLimit_);
			}
			if (refPriceType_ != PStrategy.RefPriceType.REF_PRICE_UNDEFINED.getNumber()) {
				// Enum size is the tag plus the varint of the raw number, so an unknown number is
				// sized as it is written.
				size += com.google.protobuf.CodedOutputStream.computeEnumSize(2, refPriceType_);
			}
			if (priceAdjustType_ != PriceAdjustType.PRICE_ADJUST_UNDEFINED.getNumber()) {
				size += com.google.protobuf.CodedOutputStream.computeEnumSize(3, priceAdjustType_);
			}
			if (priceAdjustRate_ != 0D) {
				size += com.google.protobuf.CodedOutputStream.computeDoubleSize(4, priceAdjustRate_);
			}
			if (priceAdjustValue_ != 0D) {
				size += com.google.protobuf.CodedOutputStream.computeDoubleSize(5, priceAdjustValue_);
			}
			if (qtyAdjustType_ != QtyAdjustType.QTY_ADJUST_UNDEFINED.getNumber()) {
				size += com.google.protobuf.CodedOutputStream.computeEnumSize(6, qtyAdjustType_);
			}
			if (qtyAdjustRate_ != 0D) {
				size += com.google.protobuf.CodedOutputStream.computeDoubleSize(7, qtyAdjustRate_);
			}
			if (qtyAdjustValue_ != 0D) {
				size += com.google.protobuf.CodedOutputStream.computeDoubleSize(8, qtyAdjustValue_);
			}
			if (cancelTimeout_ != 0) {
				// Varint size depends on the value: 100 takes 1 byte plus the tag, 300 takes 2,
				// and a negative int, standing for a large unsigned value, takes 5.
				size += com.google.protobuf.CodedOutputStream.computeUInt32Size(9, cancelTimeout_);
			}
			for (int i = 0; i < fundAccountSettings_.size(); i++) {
				// Adds tag, length prefix and each nested size; nested messages cache their own
				// sizes.
				size += com.google.protobuf.CodedOutputStream.computeMessageSize(10,
						fundAccountSettings_.get(i));
			}
			// Cached, since writeTo of an enclosing message may ask again.
			memoizedSize = size;
			return size;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			// Other argument types fall to the base comparison.
			if (!(obj instanceof FollowUpParam)) {
				return super.equals(obj);
			}
			FollowUpParam other = (FollowUpParam) obj;

			boolean result = true;
			// Doubles are compared by bit pattern, so NaN equals NaN and 0.0 differs from -0.0,
			// keeping equals in line with hashCode.
			result = result && (java.lang.Double.doubleToLongBits(getPriceLimit()) == java.lang.Double
					.doubleToLongBits(other.getPriceLimit()));
			// Enums compare raw numbers, so two unknown values match only when their numbers
			// match.
			result = result && refPriceType_ == other.refPriceType_;
			result = result && priceAdjustType_ == other.priceAdjustType_;
			result = result && (java.lang.Double.doubleToLongBits(getPriceAdjustRate()) == java.lang.Double
					.doubleToLongBits(other.getPriceAdjustRate()));
			result = result && (java.lang.Double.doubleToLongBits(getPriceAdjustValue()) == java.lang.Double
					.doubleToLongBits(other.getPriceAdjustValue()));
			result = result && qtyAdjustType_ == other.qtyAdjustType_;
			result = result && (java.lang.Double.doubleToLongBits(getQtyAdjustRate()) == java.lang.Double
					.doubleToLongBits(other.getQtyAdjustRate()));
			result = result && (java.lang.Double.doubleToLongBits(getQtyAdjustValue()) == java.lang.Double
					.doubleToLongBits(other.getQtyAdjustValue()));
			result = result && (getCancelTimeout() == other.getCancelTimeout());
			// Compares fund account entries in order, each by its own equals.
			result = result
					&& getFundAccountSettingsList().equals(other.getFundAccountSettingsList());
			return result;
		}

		@Override
		public int hashCode() {
			// 0 counts as not yet computed, so a hash that is 0 is recomputed each time.
			if (memoizedHashCode != 0) {
				return memoizedHashCode;
			}
			int hash = 41;
			hash = (19 * hash) + getDescriptorForType().hashCode();
			hash = (37 * hash) + PRICE_LIMIT_FIELD_NUMBER;
			// hashLong folds the 64-bit pattern of the double into an int, the same bits equals
			// compares.
			hash = (53 * hash) + com.google.protobuf.Internal
					.hashLong(java.lang.Double.doubleToLongBits(getPriceLimit()));
			hash = (37 * hash) + REF_PRICE_TYPE_FIELD_NUMBER;
			// The raw enum number is hashed, matching the raw comparison in equals.
			hash = (53 * hash) + refPriceType_;
			hash = (37 * hash) + PRICE_ADJUST_TYPE_FIELD_NUMBER;
			hash = (53 * hash) + priceAdjustType_;
			hash = (37 * hash) + PRICE_ADJUST_RATE_FIELD_NUMBER;
			hash = (53 * hash) + com.google.protobuf.Internal
					.hashLong(java.lang.Double.doubleToLongBits(getPriceAdjustRate()));
			hash = (37 * hash) + PRICE_ADJUST_VALUE_FIELD_NUMBER;
			hash = (53 * hash) + com.google.protobuf.Internal
					.hashLong(java.lang.Double.doubleToLongBits(getPriceAdjustValue()));
			hash = (37 * hash) + QTY_ADJUST_TYPE_FIELD_NUMBER;
			hash = (53 * hash) + qtyAdjustType_;
			hash = (37 * hash) + QTY_ADJUST_RATE_FIELD_NUMBER;
			hash = (53 * hash) + com.google.protobuf.Internal
					.hashLong(java.lang.Double.doubleToLongBits(getQtyAdjustRate()));
			hash = (37 * hash) + QTY_ADJUST_VALUE_FIELD_NUMBER;
			hash = (53 * hash) + com.google.protobuf.Internal
					.hashLong(java.lang.Double.doubleToLongBits(getQtyAdjustValue()));
			hash = (37 * hash) + CANCEL_TIMEOUT_FIELD_NUMBER;
			hash = (53 * hash) + getCancelTimeout();
			// The list enters the hash only when non-empty.
			if (getFundAccountSettingsCount() > 0) {
				hash = (37 * hash) + FUND_ACCOUNT_SETTINGS_FIELD_NUMBER;
				hash = (53 * hash) + getFundAccountSettingsList().hashCode();
			}
			hash = (29 * hash) + unknownFields.hashCode();
			memoizedHashCode = hash;
			return hash;
		}

		public static FollowUpParam parseFrom(com.google.protobuf.ByteString data)
				throws com.google.protobuf.InvalidProtocolBufferException {
			// All parseFrom overloads end in PARSER and the parsing constructor.
			return PARSER.parseFrom(data);
		}

		public static FollowUpParam parseFrom(com.google.protobuf.ByteString data,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry)
						throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}

		public static FollowUpParam parseFrom(byte[] data)
				throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}

		public static FollowUpParam parseFrom(byte[] data,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry)
						throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}

		public static FollowUpParam parseFrom(InputStream input) throws IOException {
			// Stream variants let a stream IOException reach the caller unwrapped.
			return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input);
		}

		public static FollowUpParam parseFrom(InputStream input,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
			return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
		}

		public static FollowUpParam parseDelimitedFrom(InputStream input) throws IOException {
			// Reads a varint length prefix first, so several messages can share one stream.
			return com.google.protobuf.GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
		}

		public static FollowUpParam parseDelimitedFrom(InputStream input,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
			return com.google.protobuf.GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input,
					extensionRegistry);
		}

		public static FollowUpParam parseFrom(com.google.protobuf.CodedInputStream input)
				throws IOException {
			return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input);
		}

		public static FollowUpParam parseFrom(com.google.protobuf.CodedInputStream input,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
			return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
		}

		@Override
		public Builder newBuilderForType() {
			return newBuilder();
		}

		public static Builder newBuilder() {
			// Fresh builder from the shared default.
			return DEFAULT_INSTANCE.toBuilder();
		}

		public static Builder newBuilder(FollowUpParam prototype) {
			// Copies the prototype's non-default fields and appends its fund account entries.
			return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
		}

		@Override
		public Builder toBuilder() {
			// The default instance gets a fresh builder with no merge.
			return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
		}

		@Override
		protected Builder newBuilderForType(BuilderParent parent) {
			// The parent lets edits here reach an enclosing builder.
			Builder builder = new Builder(parent);
			return builder;
		}

		/**
		 * <p>
		 * Protobuf type {@code proto.strategy.followup.FollowUpParam}
		 * </p>
		 */
		public static final class Builder extends com.google.protobuf.GeneratedMessageV3.Builder<Builder>
				implements FollowUpParamOrBuilder {
			public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
				// Same descriptor as the message class.
				return PFollowUp.internal_static_proto_strategy_followup_FollowUpParam_descriptor;
			}

			@Override
			protected FieldAccessorTable internalGetFieldAccessorTable() {
				return PFollowUp.internal_static_proto_strategy_followup_FollowUpParam_fieldAccessorTable
						.ensureFieldAccessorsInitialized(FollowUpParam.class, Builder.class);
			}

			private Builder() {
				// Builders are only made through newBuilder, toBuilder and newBuilderForType.
				maybeForceBuilderInitialization();
			}

			private Builder(BuilderParent parent) {
				super(parent);
				maybeForceBuilderInitialization();
			}

			private void maybeForceBuilderInitialization() {
				if (com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders) {
					// When the runtime forces field builders, field 10 moves to field-builder mode
					// at once.
					getFundAccountSettingsFieldBuilder();
				}
			}

			@Override
			public Builder clear() {
				// Resets every scalar to the same default as the message constructor, so build()
				// right after clear() equals the default instance.
				super.clear();
				priceLimit_ = 0D;

				refPriceType_ = 0;

				priceAdjustType_ = 0;

				priceAdjustRate_ = 0D;

				priceAdjustValue_ = 0D;

				qtyAdjustType_ = 0;

				qtyAdjustRate_ = 0D;

				qtyAdjustValue_ = 0D;

				cancelTimeout_ = 0;

				// Plain-list mode swaps in the shared empty list and clears the ownership bit;
				// field-builder mode clears the field builder instead.
				if (fundAccountSettingsBuilder_ == null) {
					fundAccountSettings_ = java.util.Collections.emptyList();
					bitField0_ = (bitField0_ & ~0x00000200);
				} else {
					fundAccountSettingsBuilder_.clear();
				}
				return this;
			}

			@Override
			public com.google.protobuf.Descriptors.Descriptor getDescriptorForType() {
				return PFollowUp.internal_static_proto_strategy_followup_FollowUpParam_descriptor;
			}

			@Override
			public FollowUpParam getDefaultInstanceForType() {
				return FollowUpParam.getDefaultInstance();
			}

			@Override
			public FollowUpParam build() {
				// isInitialized always returns true here, so build never throws for missing
				// fields.
				FollowUpParam result = buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			@Override
			public FollowUpParam buildPartial() {
				// Every scalar and raw enum number is copied as is, including unknown enum
				// numbers.
				FollowUpParam result = new FollowUpParam(this);
				int to_bitField0_ = 0;
				result.priceLimit_ = priceLimit_;
				result.refPriceType_ = refPriceType_;
				result.priceAdjustType_ = priceAdjustType_;
				result.priceAdjustRate_ = priceAdjustRate_;
				result.priceAdjustValue_ = priceAdjustValue_;
				result.qtyAdjustType_ = qtyAdjustType_;
				result.qtyAdjustRate_ = qtyAdjustRate_;
				result.qtyAdjustValue_ = qtyAdjustValue_;
				result.cancelTimeout_ = cancelTimeout_;
				if (fundAccountSettingsBuilder_ == null) {
					// Freezes an owned ArrayList and clears the ownership bit, so the built
					// message and this builder share one frozen list and the next edit here copies
					// it first.
					if (((bitField0_ & 0x00000200) == 0x00000200)) {
						fundAccountSettings_ = java.util.Collections
								.unmodifiableList(fundAccountSettings_);
						bitField0_ = (bitField0_ & ~0x00000200);
					}
					result.fundAccountSettings_ = fundAccountSettings_;
				} else {
					// In field-builder mode the field builder produces the immutable list of built
					// entries.
					result.fundAccountSettings_ = fundAccountSettingsBuilder_.build();
				}
				result.bitField0_ = to_bitField0_;
				onBuilt();
				return result;
			}

			@Override
			public Builder clone() {
				return (Builder) super.clone();
			}

			@Override
			public Builder setField(com.google.protobuf.Descriptors.FieldDescriptor field, Object value) {
				return (Builder) super.setField(field, value);
			}

			@Override
			public Builder clearField(com.google.protobuf.Descriptors.FieldDescriptor field) {
				return (Builder) super.clearField(field);
			}

			@Override
			public Builder clearOneof(com.google.protobuf.Descriptors.OneofDescriptor oneof) {
				return (Builder) super.clearOneof(oneof);
			}

			@Override
			public Builder setRepeatedField(com.google.protobuf.Descriptors.FieldDescriptor field, int index,
					Object value) {
				return (Builder) super.setRepeatedField(field, index, value);
			}

			@Override
			public Builder addRepeatedField(com.google.protobuf.Descriptors.FieldDescriptor field, Object value) {
				return (Builder) super.addRepeatedField(field, value);
			}

			@Override
			public Builder mergeFrom(Message other) {
				// Same-type merges use the typed path; other messages go through the base class's
				// reflective merge.
				if (other instanceof FollowUpParam) {
					return mergeFrom((FollowUpParam) other);
				} else {
					super.mergeFrom(other);
					return this;
				}
			}

			public Builder mergeFrom(FollowUpParam other) {
				// Merging the default instance changes nothing.
				if (other == FollowUpParam.getDefaultInstance()) {
					return this;
				}
				// Each scalar is copied only when other's value is non-default, so merging can't
				// reset a field to 0: priceLimit 12.5 here and 0 in other stays 12.5, while 0 here
				// and 12.5 in other becomes 12.5.
				if (other.getPriceLimit() != 0D) {
					setPriceLimit(other.getPriceLimit());
				}
				// Enums are compared and copied as raw numbers, so an unknown number in other
				// carries over instead of becoming UNRECOGNIZED.
				if (other.refPriceType_ != 0) {
					setRefPriceTypeValue(other.getRefPriceTypeValue());
				}
				if (other.priceAdjustType_ != 0) {
					setPriceAdjustTypeValue(other.getPriceAdjustTypeValue());
				}
				if (other.getPriceAdjustRate() != 0D) {
					setPriceAdjustRate(other.getPriceAdjustRate());
				}
				if (other.getPriceAdjustValue() != 0D) {
					setPriceAdjustValue(other.getPriceAdjustValue());
				}
				if (other.qtyAdjustType_ != 0) {
					setQtyAdjustTypeValue(other.getQtyAdjustTypeValue());
				}
				if (other.getQtyAdjustRate() != 0D) {
					setQtyAdjustRate(other.getQtyAdjustRate());
				}
				if (other.getQtyAdjustValue() != 0D) {
					setQtyAdjustValue(other.getQtyAdjustValue());
				}
				// A zero timeout in other leaves this builder's timeout unchanged.
				if (other.getCancelTimeout() != 0) {
					setCancelTimeout(other.getCancelTimeout());
				}
				// With an empty own list, other's immutable list is adopted without copying and
				// the ownership bit cleared; otherwise it is copied into an owned ArrayList and
				// appended, so [A] merged with [B] gives [A, B].
				if (fundAccountSettingsBuilder_ == null) {
					if (!other.fundAccountSettings_.isEmpty()) {
						if (fundAccountSettings_.isEmpty()) {
							fundAccountSettings_ = other.fundAccountSettings_;
							bitField0_ = (bitField0_ & ~0x00000200);
						} else {
							ensureFundAccountSettingsIsMutable();
							fundAccountSettings_.addAll(other.fundAccountSettings_);
						}
						onChanged();
					}
				} else {
					if (!other.fundAccountSettings_.isEmpty()) {
						// An empty field builder is dropped and other's list taken outright, with
						// field-builder mode restored only when alwaysUseFieldBuilders is set; a
						// non-empty one appends.
						if (fundAccountSettingsBuilder_.isEmpty()) {
							fundAccountSettingsBuilder_.dispose();
							fundAccountSettingsBuilder_ = null;
							fundAccountSettings_ = other.fundAccountSettings_;
							bitField0_ = (bitField0_ & ~0x00000200);
							fundAccountSettingsBuilder_ = com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders
									? getFundAccountSettingsFieldBuilder() : null;
						} else {
							fundAccountSettingsBuilder_.addAllMessages(other.fundAccountSettings_);
						}
					}
				}
				onChanged();
				return this;
			}

			@Override
			public final boolean isInitialized() {
				// No required fields, so the builder is always ready to build.
				return true;
			}

			@Override
			public Builder mergeFrom(com.google.protobuf.CodedInputStream input,
					com.google.protobuf.ExtensionRegistryLite extensionRegistry)
							throws IOException {
				FollowUpParam parsedMessage = null;
				try {
					// Parses into a separate message; this builder is only changed in the finally
					// block.
					parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					// On failure the fields read before the error are still merged in the finally
					// block.
					parsedMessage = (FollowUpParam) e.getUnfinishedMessage();
					throw e.unwrapIOException();
				} finally {
					if (parsedMessage != null) {
						mergeFrom(parsedMessage);
					}
				}
				return this;
			}

			/**
			 * Bit 0x00000200 set means fundAccountSettings_ is an ArrayList owned by this builder
			 * and may change in place; clear means it may be shared and must be copied first.
			 */
			private int bitField0_;

			private double priceLimit_;

			/**
			 * <code>double price_limit = 1;</code>
			 */
			public double getPriceLimit() {
				return priceLimit_;
			}

			/**
			 * <code>double price_limit = 1;</code>
			 */
			public Builder setPriceLimit(double value) {

				// Any double is accepted, including NaN; 0 is the default and won't be written.
				priceLimit_ = value;
				onChanged();
				return this;
			}

			/**
			 * <code>double price_limit = 1;</code>
			 */
			public Builder clearPriceLimit() {

				priceLimit_ = 0D;
				onChanged();
				return this;
			}

			/**
			 * Raw number of the reference price type; 0 is the default and is left off the wire.
			 */
			private int refPriceType_ = 0;

			/**
			 * <code>.proto.strategy.RefPriceType ref_price_type = 2;</code>
			 */
			public int getRefPriceTypeValue() {
				return refPriceType_;
			}

			/**
			 * <code>.proto.strategy.RefPriceType ref_price_type = 2;</code>
			 */
			public Builder setRefPriceTypeValue(int value) {
				// Any int is stored, including numbers with no RefPriceType constant, and is
				// written as is.
				refPriceType_ = value;
				onChanged();
				return this;
			}

			/**
			 * <code>.proto.strategy.RefPriceType ref_price_type = 2;</code>
			 */
			public PStrategy.RefPriceType getRefPriceType() {
				PStrategy.RefPriceType result = PStrategy.RefPriceType.valueOf(refPriceType_);
				// An unmatched stored number reads as UNRECOGNIZED.
				return result == null ? PStrategy.RefPriceType.UNRECOGNIZED : result;
			}

			/**
			 * <code>.proto.strategy.RefPriceType ref_price_type = 2;</code>
			 */
			public Builder setRefPriceType(PStrategy.RefPriceType value) {
				// Null is rejected; clearRefPriceType resets to 0 instead.
				if (value == null) {
					throw new NullPointerException();
				}

				// getNumber throws for UNRECOGNIZED, so that constant can't be set through this
				// method.
				refPriceType_ = value.getNumber();
				onChanged();
				return this;
			}

			/**
			 * <code>.proto.strategy.RefPriceType ref_price_type = 2;</code>
			 */
			public Builder clearRefPriceType() {

				// 0 is the default number, so a cleared value is not written.
				refPriceType_ = 0;
				onChanged();
				return this;
			}

			/**
			 * Raw PriceAdjustType number; 0 is PRICE_ADJUST_UNDEFINED.
			 */
			private int priceAdjustType_ = 0;

			/**
			 * <code>.proto.strategy.followup.PriceAdjustType price_adjust_type = 3;</code>
			 */
			public int getPriceAdjustTypeValue() {
				return priceAdjustType_;
			}

			/**
			 * <code>.proto.strategy.followup.PriceAdjustType price_adjust_type = 3;</code>
			 */
			public Builder setPriceAdjustTypeValue(int value) {
				// Unknown numbers are kept, so setPriceAdjustTypeValue(7) makes getPriceAdjustType
				// return UNRECOGNIZED while 7 is still written.
				priceAdjustType_ = value;
				onChanged();
				return this;
			}

			/**
			 * <code>.proto.strategy.followup.PriceAdjustType price_adjust_type = 3;</code>
			 */
			public PriceAdjustType getPriceAdjustType() {
				PriceAdjustType result = PriceAdjustType.valueOf(priceAdjustType_);
				return result == null ? PriceAdjustType.UNRECOGNIZED : result;
			}

			/**
			 * <code>.proto.strategy.followup.PriceAdjustType price_adjust_type = 3;</code>
			 */
			public Builder setPriceAdjustType(PriceAdjustType value) {
				if (value == null) {
					throw new NullPointerException();
				}

				// Throws for UNRECOGNIZED, since getNumber has no number to give.
				priceAdjustType_ = value.getNumber();
				onChanged();
				return this;
			}

			/**
			 * <code>.proto.strategy.followup.PriceAdjustType price_adjust_type = 3;</code>
			 */
			public Builder clearPriceAdjustType() {

				// Back to PRICE_ADJUST_UNDEFINED, which writeTo skips.
				priceAdjustType_ = 0;
				onChanged();
				return this;
			}

			private double priceAdjustRate_;

			/**
			 * <code>double price_adjust_rate = 4;</code>
			 */
			public double getPriceAdjustRate() {
				return priceAdjustRate_;
			}

			/**
			 * <code>double price_adjust_rate = 4;</code>
			 */
			public Builder setPriceAdjustRate(double value) {

				// Any double is accepted; 0 is the default and is left off the wire.
				priceAdjustRate_ = value;
				onChanged();
				return this;
			}

			/**
			 * <code>double price_adjust_rate = 4;</code>
			 */
			public Builder clearPriceAdjustRate() {

				priceAdjustRate_ = 0D;
				onChanged();
				return this;
			}

			private double priceAdjustValue_;

			/**
			 * <code>double price_adjust_value = 5;</code>
			 */
			public double getPriceAdjustValue() {
				return priceAdjustValue_;
			}

			/**
			 * <code>double price_adjust_value = 5;</code>
			 */
			public Builder setPriceAdjustValue(double value) {

				// 0 is the default, so a zero value isn't written.
				priceAdjustValue_ = value;
				onChanged();
				return this;
			}

			/**
			 * <code>double price_adjust_value = 5;</code>
			 */
			public Builder clearPriceAdjustValue() {

				priceAdjustValue_ = 0D;
				onChanged();
				return this;
			}

			/**
			 * Raw QtyAdjustType number; 0 is QTY_ADJUST_UNDEFINED.
			 */
			private int qtyAdjustType_ = 0;

			/**
			 * <code>.proto.strategy.followup.QtyAdjustType qty_adjust_type = 6;</code>
			 */
			public int getQtyAdjustTypeValue() {
				return qtyAdjustType_;
			}

			/**
			 * <code>.proto.strategy.followup.QtyAdjustType qty_adjust_type = 6;</code>
			 */
			public Builder setQtyAdjustTypeValue(int value) {
				// Unknown numbers are kept as is and read back as UNRECOGNIZED.
				qtyAdjustType_ = value;
				onChanged();
				return this;
			}

			/**
			 * <code>.proto.strategy.followup.QtyAdjustType qty_adjust_type = 6;</code>
			 */
			public QtyAdjustType getQtyAdjustType() {
				QtyAdjustType result = QtyAdjustType.valueOf(qtyAdjustType_);
				return result == null ? QtyAdjustType.UNRECOGNIZED : result;
			}

			/**
			 * <code>.proto.strategy.followup.QtyAdjustType qty_adjust_type = 6;</code>
			 */
			public Builder setQtyAdjustType(QtyAdjustType value) {
				if (value == null) {
					throw new NullPointerException();
				}

				// Throws for UNRECOGNIZED through getNumber.
				qtyAdjustType_ = value.getNumber();
				onChanged();
				return this;
			}

			/**
			 * <code>.proto.strategy.followup.QtyAdjustType qty_adjust_type = 6;</code>
			 */
			public Builder clearQtyAdjustType() {

				// Back to QTY_ADJUST_UNDEFINED, which writeTo skips.
				qtyAdjustType_ = 0;
				onChanged();
				return this;
			}

			private double qtyAdjustRate_;

			/**
			 * <code>double qty_adjust_rate = 7;</code>
			 */
			public double getQtyAdjustRate() {
				return qtyAdjustRate_;
			}

			/**
			 * <code>double qty_adjust_rate = 7;</code>
			 */
			public Builder setQtyAdjustRate(double value) {

				// No range check; 0 is the default and isn't written.
				qtyAdjustRate_ = value;
				onChanged();
				return this;
			}

			/**
			 * <code>double qty_adjust_rate = 7;</code>
			 */
			public Builder clearQtyAdjustRate() {

				qtyAdjustRate_ = 0D;
				onChanged();
				return this;
			}

			private double qtyAdjustValue_;

			/**
			 * <code>double qty_adjust_value = 8;</code>
			 */
			public double getQtyAdjustValue() {
				return qtyAdjustValue_;
			}

			/**
			 * <code>double qty_adjust_value = 8;</code>
			 */
			public Builder setQtyAdjustValue(double value) {

				// Stored as given; 0 leaves the field off the wire.
				qtyAdjustValue_ = value;
				onChanged();
				return this;
			}

			/**
			 * <code>double qty_adjust_value = 8;</code>
			 */
			public Builder clearQtyAdjustValue() {

				qtyAdjustValue_ = 0D;
				onChanged();
				return this;
			}

			/**
			 * uint32 bits in a signed int, as in the message.
			 */
			private int cancelTimeout_;

			/**
			 * <code>uint32 cancel_timeout = 9;</code>
			 */
			public int getCancelTimeout() {
				return cancelTimeout_;
			}

			/**
			 * <code>uint32 cancel_timeout = 9;</code>
			 */
			public Builder setCancelTimeout(int value) {

				// No range check; a negative value is written as a large unsigned number, so -1
				// goes out as 4294967295.
				cancelTimeout_ = value;
				onChanged();
				return this;
			}

			/**
			 * <code>uint32 cancel_timeout = 9;</code>
			 */
			public Builder clearCancelTimeout() {

				// 0 is the default, so a cleared timeout is not written.
				cancelTimeout_ = 0;
				onChanged();
				return this;
			}

			/**
			 * Starts as the shared immutable empty list with the ownership bit clear, so the first
			 * edit copies it.
			 */
			private java.util.List<FundAccountSetting> fundAccountSettings_ = java.util.Collections
					.emptyList();

			/**
			 * Copy-on-write step every plain-list mutator runs; it copies at most once until the
			 * list is frozen or replaced again.
			 */
			private void ensureFundAccountSettingsIsMutable() {
				if (!((bitField0_ & 0x00000200) == 0x00000200)) {
					fundAccountSettings_ = new java.util.ArrayList<FundAccountSetting>(fundAccountSettings_);
					bitField0_ |= 0x00000200;
				}
			}

			/**
			 * Created lazily; once non-null it owns the entries and fundAccountSettings_ is null,
			 * so accessors check it first.
			 */
			private com.google.protobuf.RepeatedFieldBuilderV3<FundAccountSetting, FundAccountSetting.Builder, FundAccountSettingOrBuilder> fundAccountSettingsBuilder_;

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public java.util.List<FundAccountSetting> getFundAccountSettingsList() {
				if (fundAccountSettingsBuilder_ == null) {
					// Wrapped so callers can't change the builder's list behind its mutators.
					return java.util.Collections.unmodifiableList(fundAccountSettings_);
				} else {
					return fundAccountSettingsBuilder_.getMessageList();
				}
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public int getFundAccountSettingsCount() {
				if (fundAccountSettingsBuilder_ == null) {
					// In field-builder mode the plain list is null, so the count comes from the
					// field builder.
					return fundAccountSettings_.size();
				} else {
					return fundAccountSettingsBuilder_.getCount();
				}
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public FundAccountSetting getFundAccountSettings(int index) {
				if (fundAccountSettingsBuilder_ == null) {
					return fundAccountSettings_.get(index);
				} else {
					return fundAccountSettingsBuilder_.getMessage(index);
				}
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public Builder setFundAccountSettings(int index, FundAccountSetting value) {
				if (fundAccountSettingsBuilder_ == null) {
					if (value == null) {
						// Null is checked here only in plain-list mode; the field-builder branch
						// hands the value straight on.
						throw new NullPointerException();
					}
					ensureFundAccountSettingsIsMutable();
					// Copies a shared list before replacing, so earlier built messages keep their
					// entries.
					fundAccountSettings_.set(index, value);
					onChanged();
				} else {
					fundAccountSettingsBuilder_.setMessage(index, value);
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public Builder setFundAccountSettings(int index, FundAccountSetting.Builder builderForValue) {
				if (fundAccountSettingsBuilder_ == null) {
					ensureFundAccountSettingsIsMutable();
					// Built now, so later changes to builderForValue aren't seen.
					fundAccountSettings_.set(index, builderForValue.build());
					onChanged();
				} else {
					fundAccountSettingsBuilder_.setMessage(index, builderForValue.build());
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public Builder addFundAccountSettings(FundAccountSetting value) {
				if (fundAccountSettingsBuilder_ == null) {
					if (value == null) {
						throw new NullPointerException();
					}
					ensureFundAccountSettingsIsMutable();
					// Appends at the end, keeping insertion order on the wire.
					fundAccountSettings_.add(value);
					onChanged();
				} else {
					fundAccountSettingsBuilder_.addMessage(value);
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public Builder addFundAccountSettings(int index, FundAccountSetting value) {
				if (fundAccountSettingsBuilder_ == null) {
					if (value == null) {
						throw new NullPointerException();
					}
					ensureFundAccountSettingsIsMutable();
					// Inserts at index, which may equal the count to append.
					fundAccountSettings_.add(index, value);
					onChanged();
				} else {
					fundAccountSettingsBuilder_.addMessage(index, value);
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public Builder addFundAccountSettings(FundAccountSetting.Builder builderForValue) {
				if (fundAccountSettingsBuilder_ == null) {
					ensureFundAccountSettingsIsMutable();
					// The nested builder is built at call time.
					fundAccountSettings_.add(builderForValue.build());
					onChanged();
				} else {
					fundAccountSettingsBuilder_.addMessage(builderForValue.build());
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public Builder addFundAccountSettings(int index, FundAccountSetting.Builder builderForValue) {
				if (fundAccountSettingsBuilder_ == null) {
					ensureFundAccountSettingsIsMutable();
					fundAccountSettings_.add(index, builderForValue.build());
					onChanged();
				} else {
					fundAccountSettingsBuilder_.addMessage(index, builderForValue.build());
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public Builder addAllFundAccountSettings(
					Iterable<? extends FundAccountSetting> values) {
				if (fundAccountSettingsBuilder_ == null) {
					ensureFundAccountSettingsIsMutable();
					// The runtime helper appends every element of values into the owned list.
					com.google.protobuf.AbstractMessageLite.Builder.addAll(values, fundAccountSettings_);
					onChanged();
				} else {
					fundAccountSettingsBuilder_.addAllMessages(values);
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public Builder clearFundAccountSettings() {
				if (fundAccountSettingsBuilder_ == null) {
					// Replaces the reference instead of clearing in place, since the list may be
					// shared with a built message.
					fundAccountSettings_ = java.util.Collections.emptyList();
					bitField0_ = (bitField0_ & ~0x00000200);
					onChanged();
				} else {
					fundAccountSettingsBuilder_.clear();
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public Builder removeFundAccountSettings(int index) {
				if (fundAccountSettingsBuilder_ == null) {
					ensureFundAccountSettingsIsMutable();
					// Copies a shared list before removing.
					fundAccountSettings_.remove(index);
					onChanged();
				} else {
					fundAccountSettingsBuilder_.remove(index);
				}
				return this;
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public FundAccountSetting.Builder getFundAccountSettingsBuilder(int index) {
				// Switches field 10 to field-builder mode, since
				// getFundAccountSettingsFieldBuilder nulls the plain list.
				return getFundAccountSettingsFieldBuilder().getBuilder(index);
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public FundAccountSettingOrBuilder getFundAccountSettingsOrBuilder(int index) {
				if (fundAccountSettingsBuilder_ == null) {
					// Plain-list mode returns the stored message as the read-only view.
					return fundAccountSettings_.get(index);
				} else {
					return fundAccountSettingsBuilder_.getMessageOrBuilder(index);
				}
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public java.util.List<? extends FundAccountSettingOrBuilder> getFundAccountSettingsOrBuilderList() {
				if (fundAccountSettingsBuilder_ != null) {
					// Field-builder mode returns live views that follow nested builder edits.
					return fundAccountSettingsBuilder_.getMessageOrBuilderList();
				} else {
					return java.util.Collections.unmodifiableList(fundAccountSettings_);
				}
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public FundAccountSetting.Builder addFundAccountSettingsBuilder() {
				// Appends a default FundAccountSetting and returns its builder; edits show in the
				// next build.
				return getFundAccountSettingsFieldBuilder().addBuilder(FundAccountSetting.getDefaultInstance());
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public FundAccountSetting.Builder addFundAccountSettingsBuilder(int index) {
				// Same, but inserts the new entry at index.
				return getFundAccountSettingsFieldBuilder().addBuilder(index,
						FundAccountSetting.getDefaultInstance());
			}

			/**
			 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
			 */
			public java.util.List<FundAccountSetting.Builder> getFundAccountSettingsBuilderList() {
				// Switches to field-builder mode and returns a builder for each entry.
				return getFundAccountSettingsFieldBuilder().getBuilderList();
			}

			private com.google.protobuf.RepeatedFieldBuilderV3<FundAccountSetting, FundAccountSetting.Builder, FundAccountSettingOrBuilder> getFundAccountSettingsFieldBuilder() {
				if (fundAccountSettingsBuilder_ == null) {
					// Hands the list, its ownership bit and the parent link to the new field
					// builder, so a shared list is copied before editing.
					fundAccountSettingsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<FundAccountSetting, FundAccountSetting.Builder, FundAccountSettingOrBuilder>(
							fundAccountSettings_, ((bitField0_ & 0x00000200) == 0x00000200), getParentForChildren(),
							isClean());
					// Nulled so the plain list can't be used once the field builder owns the
					// entries.
					fundAccountSettings_ = null;
				}
				return fundAccountSettingsBuilder_;
			}

			@Override
			public final Builder setUnknownFields(final com.google.protobuf.UnknownFieldSet unknownFields) {
				// The given set is dropped, matching the message, which never stores unknown
				// fields.
				return this;
			}

			@Override
			public final Builder mergeUnknownFields(
					final com.google.protobuf.UnknownFieldSet unknownFields) {
				return this;
			}
		}

		private static final FollowUpParam DEFAULT_INSTANCE;
		static {
			// Zero-valued shared instance used by newBuilder, toBuilder and the merge early exit.
			DEFAULT_INSTANCE = new FollowUpParam();
		}

		public static FollowUpParam getDefaultInstance() {
			return DEFAULT_INSTANCE;
		}

		/**
		 * Stateless parser for every parseFrom overload; each call runs the parsing constructor.
		 */
		private static final com.google.protobuf.Parser<FollowUpParam> PARSER = new com.google.protobuf.AbstractParser<FollowUpParam>() {
			@Override
			public FollowUpParam parsePartialFrom(com.google.protobuf.CodedInputStream input,
					com.google.protobuf.ExtensionRegistryLite extensionRegistry)
							throws com.google.protobuf.InvalidProtocolBufferException {
				return new FollowUpParam(input, extensionRegistry);
			}
		};

		public static com.google.protobuf.Parser<FollowUpParam> parser() {
			return PARSER;
		}

		@Override
		public com.google.protobuf.Parser<FollowUpParam> getParserForType() {
			return PARSER;
		}

		@Override
		public FollowUpParam getDefaultInstanceForType() {
			return DEFAULT_INSTANCE;
		}

	}

	/**
	 * Read-only view shared by FundAccountSetting and its Builder, letting code read the id and
	 * entries without building.
	 */
	public interface FundAccountSettingOrBuilder extends com.google.protobuf.MessageOrBuilder {

		/**
		 * <code>string ext_fund_accnt_id = 1;</code>
		 */
		String getExtFundAccntId();

		/**
		 * <code>string ext_fund_accnt_id = 1;</code>
		 */
		com.google.protobuf.ByteString getExtFundAccntIdBytes();

		/**
		 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
		 */
		java.util.List<SecAccountSetting> getSecAccountSettingsList();

		/**
		 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
		 */
		SecAccountSetting getSecAccountSettings(int index);

		/**
		 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
		 */
		int getSecAccountSettingsCount();

		/**
		 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
		 */
		java.util.List<? extends SecAccountSettingOrBuilder> getSecAccountSettingsOrBuilderList();

		/**
		 * <code>repeated .proto.strategy.followup.SecAccountSetting sec_account_settings = 2;</code>
		 */
		SecAccountSettingOrBuilder getSecAccountSettingsOrBuilder(int index);
	}

	/**
	 * Read-only view shared by FollowUpParam and its Builder; enum fields come both as raw numbers
	 * and as constants.
	 */
	public interface FollowUpParamOrBuilder extends com.google.protobuf.MessageOrBuilder {

		/**
		 * <code>double price_limit = 1;</code>
		 */
		double getPriceLimit();

		/**
		 * <code>.proto.strategy.RefPriceType ref_price_type = 2;</code>
		 */
		int getRefPriceTypeValue();

		/**
		 * <code>.proto.strategy.RefPriceType ref_price_type = 2;</code>
		 */
		PStrategy.RefPriceType getRefPriceType();

		/**
		 * <code>.proto.strategy.followup.PriceAdjustType price_adjust_type = 3;</code>
		 */
		int getPriceAdjustTypeValue();

		/**
		 * <code>.proto.strategy.followup.PriceAdjustType price_adjust_type = 3;</code>
		 */
		PriceAdjustType getPriceAdjustType();

		/**
		 * <code>double price_adjust_rate = 4;</code>
		 */
		double getPriceAdjustRate();

		/**
		 * <code>double price_adjust_value = 5;</code>
		 */
		double getPriceAdjustValue();

		/**
		 * <code>.proto.strategy.followup.QtyAdjustType qty_adjust_type = 6;</code>
		 */
		int getQtyAdjustTypeValue();

		/**
		 * <code>.proto.strategy.followup.QtyAdjustType qty_adjust_type = 6;</code>
		 */
		QtyAdjustType getQtyAdjustType();

		/**
		 * <code>double qty_adjust_rate = 7;</code>
		 */
		double getQtyAdjustRate();

		/**
		 * <code>double qty_adjust_value = 8;</code>
		 */
		double getQtyAdjustValue();

		/**
		 * <code>uint32 cancel_timeout = 9;</code>
		 */
		int getCancelTimeout();

		/**
		 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
		 */
		java.util.List<FundAccountSetting> getFundAccountSettingsList();

		/**
		 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
		 */
		FundAccountSetting getFundAccountSettings(int index);

		/**
		 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
		 */
		int getFundAccountSettingsCount();

		/**
		 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
		 */
		java.util.List<? extends FundAccountSettingOrBuilder> getFundAccountSettingsOrBuilderList();

		/**
		 * <code>repeated .proto.strategy.followup.FundAccountSetting fund_account_settings = 10;</code>
		 */
		FundAccountSettingOrBuilder getFundAccountSettingsOrBuilder(int index);
	}

	/**
	 * Descriptors and accessor tables for the three messages, filled once in the static block
	 * below and read by each class's getDescriptor and internalGetFieldAccessorTable.
	 */
	private static final com.google.protobuf.Descriptors.Descriptor internal_static_proto_strategy_followup_SecAccountSetting_descriptor;
	private static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_proto_strategy_followup_SecAccountSetting_fieldAccessorTable;
	private static final com.google.protobuf.Descriptors.Descriptor internal_static_proto_strategy_followup_FundAccountSetting_descriptor;
	private static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_proto_strategy_followup_FundAccountSetting_fieldAccessorTable;
	private static final com.google.protobuf.Descriptors.Descriptor internal_static_proto_strategy_followup_FollowUpParam_descriptor;
	private static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_proto_strategy_followup_FollowUpParam_fieldAccessorTable;

	/**
	 * The file descriptor built in the static block; the enum and message descriptors are taken
	 * from it by index.
	 */
	public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * Set by the assigner during the static block, before any message index lookup below.
	 */
	private static com.google.protobuf.Descriptors.FileDescriptor descriptor;
	static {
		// Serialized form of the file descriptor split into string pieces; the runtime parses it,
		// so its layout of messages, fields and enums has to match the classes and indexes used
		// throughout this file.
		String[] descriptorData = { "\n\035proto/strategy/followup.proto\022\027proto.s"
				+ "trategy.followup\032\025proto/base/base.proto\032"
				+ "\035proto/strategy/strategy.proto\":\n\021SecAcc" + "ountSetting\022\030\n\020ext_sec_accnt_id\030\001 \001(\t\022\013"
				+ "\n\003qty\030\002 \001(\r\"y\n\022FundAccountSetting\022\031\n\021ext_" + "fund_accnt_id\030\001 \001(\t\022H\n\024sec_account_setti"
				+ "ngs\030\002 \003(\0132*.proto.strategy.followup.SecA" + "ccountSetting\"\256\003\n\rFollowUpParam\022\023\n\013price_"
				+ "limit\030\001 \001(\001\0224\n\016ref_price_type\030\002 \001(\0162\034.pro"
				+ "to.strategy.RefPriceType\022C\n\021price_adjust_" + "type\030\003 \001(\0162(.proto.strategy.followup.PriceAdjustType\022\031\n\021price_adjust_"
				+ "rate\030\004 \001(\001\022\032\n\022price_adjust_value\030\005 \001(\001\022?\n\017" + "qty_adjust_type\030\006 \001(\0162&.proto.strategy.fol"
				+ "lowup.QtyAdjustType\022\027\n\017qty_adjust_rate\030\007" + " \001(\001\022\030\n\020qty_adjust_value\030\010 \001(\001\022\026\n\016cancel"
				+ "_timeout\030\t \001(\r\022J\n\025fund_account_settings\030\n" + " \003(\0132+.proto.strategy.followup.FundAccountSetting*q\n\017PriceAdjustType\022\032\n\026PRICE_ADJUST_UNDEFINED\020\000\022\025\n\021PRICE_ADJUST_RATE\020"
				+ "\001\022\026\n\022PRICE_ADJUST_VALUE\020\002\022\023\n\017PRICE_ADJUST" + "_NO\020\003*R\n\rQtyAdjustType\022\030\n\024QTY_ADJUST_UND"
				+ "EFINED\020\000\022\022\n\016QTY_ADJUST_FIX\020\001\022\023\n\017QTY_ADJU" + "ST_RATE\020\002B,\n\037cms.tmx.datatype.proto.stra"
				+ "tegyB\tPFollowUpb\006proto3" };
		// Receives the built root descriptor and stores it in descriptor; returning null registers
		// no extensions.
		com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
			@Override
			public ExtensionRegistry assignDescriptors(com.google.protobuf.Descriptors.FileDescriptor root) {
				descriptor = root;
				return null;
			}
		};
		// Builds the file descriptor, resolving referenced types against the PBase and PStrategy
		// descriptors, which therefore must be available first.
		com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
				new com.google.protobuf.Descriptors.FileDescriptor[] { PBase.getDescriptor(),
						PStrategy.getDescriptor(), }, assigner);
		// Message type indexes 0, 1 and 2 follow the order in the descriptor data; a wrong index
		// would give a class another message's fields.
		internal_static_proto_strategy_followup_SecAccountSetting_descriptor = getDescriptor()
				.getMessageTypes().get(0);
		// Camel-case field names in field order; the accessor table matches each to the getter and
		// setter methods of the same name for reflective access.
		internal_static_proto_strategy_followup_SecAccountSetting_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
				internal_static_proto_strategy_followup_SecAccountSetting_descriptor,
				new String[] { "ExtSecAccntId", "Qty", });
		internal_static_proto_strategy_followup_FundAccountSetting_descriptor = getDescriptor()
				.getMessageTypes().get(1);
		// Names for fields 1 and 2 of FundAccountSetting, in order.
		internal_static_proto_strategy_followup_FundAccountSetting_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
				internal_static_proto_strategy_followup_FundAccountSetting_descriptor,
				new String[] { "ExtFundAccntId", "SecAccountSettings", });
		internal_static_proto_strategy_followup_FollowUpParam_descriptor = getDescriptor().getMessageTypes()
				.get(2);
		// Ten names for fields 1 to 10 of FollowUpParam, in field-number order.
		internal_static_proto_strategy_followup_FollowUpParam_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
				internal_static_proto_strategy_followup_FollowUpParam_descriptor,
				new String[] { "PriceLimit", "RefPriceType", "PriceAdjustType", "PriceAdjustRate", "PriceAdjustValue",
						"QtyAdjustType", "QtyAdjustRate", "QtyAdjustValue", "CancelTimeout",
						"FundAccountSettings", });
		// Calling the dependencies' getDescriptor again makes sure their classes have been
		// initialized.
		PBase.getDescriptor();
		PStrategy.getDescriptor();
	}
}
