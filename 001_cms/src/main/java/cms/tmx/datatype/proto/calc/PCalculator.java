/*
 * Defines three protocol buffer message types for a calculation service: a request for average
 * traded quantity (operation user, market group, day count, limit-day flag, weight type, weight
 * and a list of instruments), a response (status plus a list of results), and a per-instrument
 * result that pairs an instrument with a double quantity. Each message class is immutable; it
 * reads itself from a CodedInputStream tag loop and writes only fields that differ from their
 * defaults. Each has a Builder that keeps mutable state, either in plain fields or in lazily
 * created field builders, and copies that state into a new message in buildPartial. The static
 * block at the end builds the file descriptor and the per-message accessor tables, which every
 * getDescriptor and internalGetFieldAccessorTable method reads. Unknown fields are skipped during
 * parsing and are not exposed.
 */
package cms.tmx.datatype.proto.calc;

import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.proto.PBase;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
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
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outer holder for the three message types, their interfaces and the shared descriptor state; it
 * only groups the nested types and is never instantiated.
 */
public final  class PCalculator {
  /**
   * Private constructor so the holder cannot be instantiated; all of its members are static.
   */
  private PCalculator() {}
  /**
   * Lite-registry overload with an empty body, so calling it adds nothing to the registry it
   * receives.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  /**
   * Full-registry overload; it casts to the lite type and delegates, so both overloads end up
   * doing the same nothing.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // The cast selects the lite overload at compile time; without it this call would resolve to
    // this same method and recurse forever.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  /**
   * Read-only view of the request that is implemented both by the immutable message and by its
   * Builder, so code that only reads can accept either without building first.
   */
  public interface GetAvgTradeQtyReqOrBuilder extends
      // @@protoc_insertion_point(interface_extends:proto.calc.GetAvgTradeQtyReq)
      MessageOrBuilder {

    /**
     * <pre>
     *Operation user object
     * </pre>
     *
     * <code>optional .proto.OpUser op_user = 1;</code>
     */
    boolean hasOpUser();
    /**
     * <pre>
     *Operation user object
     * </pre>
     *
     * <code>optional .proto.OpUser op_user = 1;</code>
     */
    PBase.OpUser getOpUser();
    /**
     * <pre>
     *Operation user object
     * </pre>
     *
     * <code>optional .proto.OpUser op_user = 1;</code>
     */
    PBase.OpUserOrBuilder getOpUserOrBuilder();

    /**
     * <pre>
     *market group
     * </pre>
     *
     * <code>optional string market_grp = 2;</code>
     */
    String getMarketGrp();
    /**
     * <pre>
     *market group
     * </pre>
     *
     * <code>optional string market_grp = 2;</code>
     */
    ByteString
        getMarketGrpBytes();

    /**
     * <pre>
     *number of trading days to use in average
     * </pre>
     *
     * <code>optional int32 trading_day_num = 3;</code>
     */
    int getTradingDayNum();

    /**
     * <pre>
     * whether include those (up or dowm)limit days
     * </pre>
     *
     * <code>optional bool include_limit_up_down_all_day = 4;</code>
     */
    boolean getIncludeLimitUpDownAllDay();

    /**
     * <pre>
     * decrement setting 
     * </pre>
     *
     * <code>optional .proto.calc.GetAvgTradeQtyReq.WeightType weight_type = 5;</code>
     */
    int getWeightTypeValue();
    /**
     * <pre>
     * decrement setting 
     * </pre>
     *
     * <code>optional .proto.calc.GetAvgTradeQtyReq.WeightType weight_type = 5;</code>
     */
    GetAvgTradeQtyReq.WeightType getWeightType();

    /**
     * <pre>
     *decrement weight
     * </pre>
     *
     * <code>optional int32 weight = 6;</code>
     */
    int getWeight();

    /**
     * <pre>
     *trade instrument list
     * </pre>
     *
     * <code>repeated .message.Instrument instrument = 7;</code>
     */
    List<PComponent.Instrument> 
        getInstrumentList();
    /**
     * <pre>
     *trade instrument list
     * </pre>
     *
     * <code>repeated .message.Instrument instrument = 7;</code>
     */
    PComponent.Instrument getInstrument(int index);
    /**
     * <pre>
     *trade instrument list
     * </pre>
     *
     * <code>repeated .message.Instrument instrument = 7;</code>
     */
    int getInstrumentCount();
    /**
     * <pre>
     *trade instrument list
     * </pre>
     *
     * <code>repeated .message.Instrument instrument = 7;</code>
     */
    List<? extends PComponent.InstrumentOrBuilder> 
        getInstrumentOrBuilderList();
    /**
     * <pre>
     *trade instrument list
     * </pre>
     *
     * <code>repeated .message.Instrument instrument = 7;</code>
     */
    PComponent.InstrumentOrBuilder getInstrumentOrBuilder(
        int index);
  }
  /**
   * <pre>
   * get average trade quantity
   * </pre>
   *
   * Protobuf type {@code proto.calc.GetAvgTradeQtyReq}
   */
  public  static final class GetAvgTradeQtyReq extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:proto.calc.GetAvgTradeQtyReq)
      GetAvgTradeQtyReqOrBuilder {
  /**
   * Fixed serial version so the serialized form of this class stays stable across rebuilds.
   */
  private static final long serialVersionUID = 0L;
    // Use GetAvgTradeQtyReq.newBuilder() to construct.
    private GetAvgTradeQtyReq(GeneratedMessageV3.Builder<?> builder) {
      // Used only by Builder.buildPartial, which assigns every field of the new message directly
      // after this constructor returns.
      super(builder);
    }
    /**
     * Sets every field to its default; used for DEFAULT_INSTANCE and, through this(), as the
     * starting state of the parsing constructor.
     */
    private GetAvgTradeQtyReq() {
      marketGrp_ = "";
      tradingDayNum_ = 0;
      includeLimitUpDownAllDay_ = false;
      weightType_ = 0;
      weight_ = 0;
      // Starts from the shared immutable empty list; the parser swaps it for an ArrayList only
      // when it meets the first instrument entry, so a request with no instruments allocates no
      // list.
      instrument_ = Collections.emptyList();
    }

    /**
     * Returns the empty set rather than anything read from the wire, because the parsing loop
     * below skips unknown tags instead of storing them.
     */
    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return UnknownFieldSet.getDefaultInstance();
    }
    /**
     * Parsing constructor reached through PARSER; it fills the defaults with this(), then reads
     * tags until end of input, setting one field per recognised tag and skipping the rest.
     */
    private GetAvgTradeQtyReq(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      // Local flag word: bit 0x40 records that instrument_ now holds a private ArrayList that may
      // be appended to and must be frozen in the finally block.
      int mutable_bitField0_ = 0;
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 when the input is exhausted, which the case 0 branch turns into loop
          // exit.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              // Unrecognised tags land here; skipField consumes and discards the value, and
              // returns false only on an end-group tag, which also ends the loop.
              if (!input.skipField(tag)) {
                done = true;
              }
              break;
            }
            // Tag 10 is field 1 with wire type 2 (1 << 3 | 2), a length-delimited message. If
            // op_user appears more than once in the input, the new value is merged into the
            // earlier one instead of replacing it.
            case 10: {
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
              // readStringRequireUtf8 throws InvalidProtocolBufferException on malformed UTF-8, so
              // marketGrp_ only ever receives a valid String here; a repeated occurrence simply
              // overwrites the earlier value.
              String s = input.readStringRequireUtf8();

              marketGrp_ = s;
              break;
            }
            // Tag 24 is field 3 with varint wire type (3 << 3 | 0); later occurrences overwrite
            // earlier ones.
            case 24: {

              tradingDayNum_ = input.readInt32();
              break;
            }
            // Tag 32 is field 4 as a varint; readBool treats any non-zero varint as true.
            case 32: {

              includeLimitUpDownAllDay_ = input.readBool();
              break;
            }
            // Tag 40 is field 5 as a varint. The raw number is kept even when WeightType has no
            // constant for it, so for input 7 getWeightTypeValue returns 7 while getWeightType
            // returns UNRECOGNIZED.
            case 40: {
              int rawValue = input.readEnum();

              weightType_ = rawValue;
              break;
            }
            // Tag 48 is field 6 as a varint, read as a signed 32-bit value.
            case 48: {

              weight_ = input.readInt32();
              break;
            }
            // Tag 58 is field 7 with wire type 2. Each occurrence is one list element; the first
            // one replaces the shared empty list with a new ArrayList and sets bit 0x40 so later
            // elements are appended to the same list.
            case 58: {
              if (!((mutable_bitField0_ & 0x00000040) == 0x00000040)) {
                instrument_ = new ArrayList<PComponent.Instrument>();
                mutable_bitField0_ |= 0x00000040;
              }
              instrument_.add(
                  input.readMessage(PComponent.Instrument.parser(), extensionRegistry));
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the partly filled message to the exception so Builder.mergeFrom can still merge
        // the fields read before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Other I/O failures are wrapped so that callers only see InvalidProtocolBufferException,
        // again carrying the partial message.
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure: a list that was allocated during parsing is wrapped
        // unmodifiable, while a request with no instruments keeps the shared empty list untouched.
        if (((mutable_bitField0_ & 0x00000040) == 0x00000040)) {
          instrument_ = Collections.unmodifiableList(instrument_);
        }
        makeExtensionsImmutable();
      }
    }
    /**
     * Returns the message descriptor that the outer static block resolves as message type index 0.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return PCalculator.internal_static_proto_calc_GetAvgTradeQtyReq_descriptor;
    }

    /**
     * Lazily binds the shared accessor table to this class and its Builder, giving
     * reflection-based field access by the names listed in the static block.
     */
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return PCalculator.internal_static_proto_calc_GetAvgTradeQtyReq_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              GetAvgTradeQtyReq.class, GetAvgTradeQtyReq.Builder.class);
    }

    /**
     * Protobuf enum {@code proto.calc.GetAvgTradeQtyReq.WeightType}
     */
    public enum WeightType
        implements ProtocolMessageEnum {
      /**
       * <pre>
       * don't use it
       * </pre>
       *
       * <code>UNDEFINED = 0;</code>
       */
      UNDEFINED(0),
      /**
       * <pre>
       *no decrement
       * </pre>
       *
       * <code>NO_DECRS = 1;</code>
       */
      NO_DECRS(1),
      /**
       * <pre>
       *day by day decrement
       * </pre>
       *
       * <code>DAY_BY_DAY_DECRS = 2;</code>
       */
      DAY_BY_DAY_DECRS(2),
      /**
       * Stands for any wire number outside 0..2; it is never produced by forNumber, only
       * substituted by the getters when forNumber returns null.
       */
      UNRECOGNIZED(-1),
      ;

      /**
       * <pre>
       * don't use it
       * </pre>
       *
       * <code>UNDEFINED = 0;</code>
       */
      public static final int UNDEFINED_VALUE = 0;
      /**
       * <pre>
       *no decrement
       * </pre>
       *
       * <code>NO_DECRS = 1;</code>
       */
      public static final int NO_DECRS_VALUE = 1;
      /**
       * <pre>
       *day by day decrement
       * </pre>
       *
       * <code>DAY_BY_DAY_DECRS = 2;</code>
       */
      public static final int DAY_BY_DAY_DECRS_VALUE = 2;


      /**
       * Returns the wire number of a listed constant; UNRECOGNIZED has no real number, so asking
       * for it throws rather than returning -1.
       */
      public final int getNumber() {
        if (this == UNRECOGNIZED) {
          throw new IllegalArgumentException(
              "Can't get the number of an unknown enum value.");
        }
        return value;
      }

      /**
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static WeightType valueOf(int value) {
        // Kept only as a forwarding alias; the field getters still call it, and it gives exactly
        // the forNumber result.
        return forNumber(value);
      }

      /**
       * Maps a wire number to a constant: 0, 1 and 2 return UNDEFINED, NO_DECRS and
       * DAY_BY_DAY_DECRS; every other number, including -1, returns null, which callers must
       * handle.
       */
      public static WeightType forNumber(int value) {
        switch (value) {
          case 0: return UNDEFINED;
          case 1: return NO_DECRS;
          case 2: return DAY_BY_DAY_DECRS;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<WeightType>
          internalGetValueMap() {
        return internalValueMap;
      }
      /**
       * Lookup object handed to the protobuf runtime for number-to-constant resolution; it
       * delegates to forNumber, so unknown numbers also yield null through it.
       */
      private static final Internal.EnumLiteMap<
          WeightType> internalValueMap =
            new Internal.EnumLiteMap<WeightType>() {
              public WeightType findValueByNumber(int number) {
                return WeightType.forNumber(number);
              }
            };

      /**
       * Finds this constant's descriptor by ordinal, which relies on the constants being declared
       * in the same order as the values in the enum descriptor.
       */
      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        return getDescriptor().getValues().get(ordinal());
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        // The enum descriptor is taken as the first nested enum type of the request's message
        // descriptor, so it is only available once the outer static block has run.
        return GetAvgTradeQtyReq.getDescriptor().getEnumTypes().get(0);
      }

      /**
       * Cached copy of values(), since values() allocates a new array each call;
       * valueOf(descriptor) indexes into it.
       */
      private static final WeightType[] VALUES = values();

      /**
       * Reverse lookup from a descriptor: rejects descriptors belonging to another enum type, maps
       * index -1 to UNRECOGNIZED, and otherwise uses the descriptor index as a position in VALUES.
       */
      public static WeightType valueOf(
          Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        if (desc.getIndex() == -1) {
          return UNRECOGNIZED;
        }
        return VALUES[desc.getIndex()];
      }

      /**
       * Wire number given in each constant's declaration; UNRECOGNIZED carries -1, which getNumber
       * refuses to return.
       */
      private final int value;

      private WeightType(int value) {
        this.value = value;
      }

      // @@protoc_insertion_point(enum_scope:proto.calc.GetAvgTradeQtyReq.WeightType)
    }

    private int bitField0_;
    public static final int OP_USER_FIELD_NUMBER = 1;
    /**
     * Null means op_user is absent; hasOpUser tests exactly this, and writeTo and
     * getSerializedSize skip the field when it is null.
     */
    private PBase.OpUser opUser_;
    /**
     * <pre>
     *Operation user object
     * </pre>
     *
     * <code>optional .proto.OpUser op_user = 1;</code>
     */
    public boolean hasOpUser() {
      return opUser_ != null;
    }
    /**
     * <pre>
     *Operation user object
     * </pre>
     *
     * <code>optional .proto.OpUser op_user = 1;</code>
     */
    public PBase.OpUser getOpUser() {
      // Never returns null: an absent op_user reads as the default OpUser instance, so use
      // hasOpUser to tell "absent" apart from "present with default values".
      return opUser_ == null ? PBase.OpUser.getDefaultInstance() : opUser_;
    }
    /**
     * <pre>
     *Operation user object
     * </pre>
     *
     * <code>optional .proto.OpUser op_user = 1;</code>
     */
    public PBase.OpUserOrBuilder getOpUserOrBuilder() {
      // The message is immutable, so the OrBuilder view is simply the same object that getOpUser
      // returns.
      return getOpUser();
    }

    public static final int MARKET_GRP_FIELD_NUMBER = 2;
    /**
     * Holds either a String or a ByteString of the same text; each getter converts once and caches
     * the other form here, and volatile makes the cached reference visible across threads.
     */
    private volatile Object marketGrp_;
    /**
     * <pre>
     *market group
     * </pre>
     *
     * <code>optional string market_grp = 2;</code>
     */
    public String getMarketGrp() {
      // A ByteString can arrive here from Builder.setMarketGrpBytes through buildPartial; the
      // first call decodes it as UTF-8 and stores the String so later calls return it directly.
      Object ref = marketGrp_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        marketGrp_ = s;
        return s;
      }
    }
    /**
     * <pre>
     *market group
     * </pre>
     *
     * <code>optional string market_grp = 2;</code>
     */
    public ByteString
        getMarketGrpBytes() {
      // Reverse of getMarketGrp: encodes a String as UTF-8 once and caches the bytes; writeTo and
      // getSerializedSize call this just to test whether the value is empty.
      Object ref = marketGrp_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        marketGrp_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int TRADING_DAY_NUM_FIELD_NUMBER = 3;
    /**
     * Defaults to 0, which also means "not sent", because writeTo omits the field when it is zero.
     */
    private int tradingDayNum_;
    /**
     * <pre>
     *number of trading days to use in average
     * </pre>
     *
     * <code>optional int32 trading_day_num = 3;</code>
     */
    public int getTradingDayNum() {
      return tradingDayNum_;
    }

    public static final int INCLUDE_LIMIT_UP_DOWN_ALL_DAY_FIELD_NUMBER = 4;
    private boolean includeLimitUpDownAllDay_;
    /**
     * <pre>
     * whether include those (up or dowm)limit days
     * </pre>
     *
     * <code>optional bool include_limit_up_down_all_day = 4;</code>
     */
    public boolean getIncludeLimitUpDownAllDay() {
      return includeLimitUpDownAllDay_;
    }

    public static final int WEIGHT_TYPE_FIELD_NUMBER = 5;
    /**
     * Stored as the raw wire number rather than as the enum, so numbers with no WeightType
     * constant survive a parse and re-serialise unchanged.
     */
    private int weightType_;
    /**
     * <pre>
     * decrement setting 
     * </pre>
     *
     * <code>optional .proto.calc.GetAvgTradeQtyReq.WeightType weight_type = 5;</code>
     */
    public int getWeightTypeValue() {
      return weightType_;
    }
    /**
     * <pre>
     * decrement setting 
     * </pre>
     *
     * <code>optional .proto.calc.GetAvgTradeQtyReq.WeightType weight_type = 5;</code>
     */
    public WeightType getWeightType() {
      // Converts through the deprecated valueOf, which is forNumber; a null result becomes
      // UNRECOGNIZED, so for a stored value of 5 this returns UNRECOGNIZED, never null.
      WeightType result = WeightType.valueOf(weightType_);
      return result == null ? WeightType.UNRECOGNIZED : result;
    }

    public static final int WEIGHT_FIELD_NUMBER = 6;
    private int weight_;
    /**
     * <pre>
     *decrement weight
     * </pre>
     *
     * <code>optional int32 weight = 6;</code>
     */
    public int getWeight() {
      return weight_;
    }

    public static final int INSTRUMENT_FIELD_NUMBER = 7;
    /**
     * Unmodifiable after parsing or building; callers that modify the list returned by
     * getInstrumentList get an exception instead of changing the message.
     */
    private List<PComponent.Instrument> instrument_;
    /**
     * <pre>
     *trade instrument list
     * </pre>
     *
     * <code>repeated .message.Instrument instrument = 7;</code>
     */
    public List<PComponent.Instrument> getInstrumentList() {
      return instrument_;
    }
    /**
     * <pre>
     *trade instrument list
     * </pre>
     *
     * <code>repeated .message.Instrument instrument = 7;</code>
     */
    public List<? extends PComponent.InstrumentOrBuilder>
        getInstrumentOrBuilderList() {
      return instrument_;
    }
    /**
     * <pre>
     *trade instrument list
     * </pre>
     *
     * <code>repeated .message.Instrument instrument = 7;</code>
     */
    public int getInstrumentCount() {
      // Count of elements in instrument_; with the shared empty default this is 0 without any list
      // having been allocated.
      return instrument_.size();
    }
    /**
     * <pre>
     *trade instrument list
     * </pre>
     *
     * <code>repeated .message.Instrument instrument = 7;</code>
     */
    public PComponent.Instrument getInstrument(int index) {
      // Positional read; an index outside 0..count-1 throws IndexOutOfBoundsException from the
      // list.
      return instrument_.get(index);
    }
    /**
     * <pre>
     *trade instrument list
     * </pre>
     *
     * <code>repeated .message.Instrument instrument = 7;</code>
     */
    public PComponent.InstrumentOrBuilder getInstrumentOrBuilder(
        int index) {
      return instrument_.get(index);
    }

    /**
     * Cached result of isInitialized: -1 means not computed yet, 1 means true and 0 means false.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * There are no required fields to check, so the first call stores 1 and every call returns
     * true.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes the non-default fields in ascending field number; a zero number, false, an empty
     * string or a null message is skipped, so an all-default request serialises to zero bytes.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (opUser_ != null) {
        output.writeMessage(1, getOpUser());
      }
      // Uses the byte form to test emptiness, caching it as a side effect; writeString then writes
      // whichever form marketGrp_ holds at that moment.
      if (!getMarketGrpBytes().isEmpty()) {
        GeneratedMessageV3.writeString(output, 2, marketGrp_);
      }
      if (tradingDayNum_ != 0) {
        output.writeInt32(3, tradingDayNum_);
      }
      if (includeLimitUpDownAllDay_ != false) {
        output.writeBool(4, includeLimitUpDownAllDay_);
      }
      // UNDEFINED's number is 0, so weight type is omitted exactly when the raw value is 0; an
      // unrecognised number such as 9 is still written.
      if (weightType_ != WeightType.UNDEFINED.getNumber()) {
        output.writeEnum(5, weightType_);
      }
      if (weight_ != 0) {
        output.writeInt32(6, weight_);
      }
      // Writes each instrument as its own field-7 record, one per list element, in list order.
      for (int i = 0; i < instrument_.size(); i++) {
        output.writeMessage(7, instrument_.get(i));
      }
    }

    /**
     * Computes the byte length once and caches it in memoizedSize; -1 means not yet computed. Each
     * condition mirrors writeTo, so for tradingDayNum 20 it adds 2 bytes (one tag byte plus a
     * one-byte varint).
     */
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (opUser_ != null) {
        size += CodedOutputStream
          .computeMessageSize(1, getOpUser());
      }
      // Same emptiness test as writeTo, so a field skipped there is also left out of the size; if
      // the two disagreed, a length prefix written for this message would not match the bytes that
      // follow.
      if (!getMarketGrpBytes().isEmpty()) {
        size += GeneratedMessageV3.computeStringSize(2, marketGrp_);
      }
      if (tradingDayNum_ != 0) {
        size += CodedOutputStream
          .computeInt32Size(3, tradingDayNum_);
      }
      if (includeLimitUpDownAllDay_ != false) {
        size += CodedOutputStream
          .computeBoolSize(4, includeLimitUpDownAllDay_);
      }
      if (weightType_ != WeightType.UNDEFINED.getNumber()) {
        size += CodedOutputStream
          .computeEnumSize(5, weightType_);
      }
      if (weight_ != 0) {
        size += CodedOutputStream
          .computeInt32Size(6, weight_);
      }
      for (int i = 0; i < instrument_.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(7, instrument_.get(i));
      }
      // Caching is sound only because the message is immutable; a size computed once stays valid
      // for the life of the object.
      memoizedSize = size;
      return size;
    }

    /**
     * Compares field by field: op_user presence first and then its value, the other fields by
     * value. A non-request argument falls through to the superclass comparison.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof GetAvgTradeQtyReq)) {
        return super.equals(obj);
      }
      GetAvgTradeQtyReq other = (GetAvgTradeQtyReq) obj;

      boolean result = true;
      result = result && (hasOpUser() == other.hasOpUser());
      if (hasOpUser()) {
        result = result && getOpUser()
            .equals(other.getOpUser());
      }
      result = result && getMarketGrp()
          .equals(other.getMarketGrp());
      result = result && (getTradingDayNum()
          == other.getTradingDayNum());
      result = result && (getIncludeLimitUpDownAllDay()
          == other.getIncludeLimitUpDownAllDay());
      // Compares the raw numbers rather than the enum, so two messages holding unrecognised values
      // 7 and 8 are unequal even though both read as UNRECOGNIZED.
      result = result && weightType_ == other.weightType_;
      result = result && (getWeight()
          == other.getWeight());
      result = result && getInstrumentList()
          .equals(other.getInstrumentList());
      return result;
    }

    /**
     * Cached in memoizedHashCode, where 0 means not yet computed; a hash that happens to be 0 is
     * therefore recomputed on each call.
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Hash starts at 41, mixes in the descriptor, then for each included field adds 37 * hash +
      // field number followed by 53 * hash + value; for weight 5 that is 37 * h + 6, then 53 * h +
      // 5.
      int hash = 41;
      hash = (19 * hash) + getDescriptorForType().hashCode();
      if (hasOpUser()) {
        hash = (37 * hash) + OP_USER_FIELD_NUMBER;
        hash = (53 * hash) + getOpUser().hashCode();
      }
      hash = (37 * hash) + MARKET_GRP_FIELD_NUMBER;
      hash = (53 * hash) + getMarketGrp().hashCode();
      hash = (37 * hash) + TRADING_DAY_NUM_FIELD_NUMBER;
      hash = (53 * hash) + getTradingDayNum();
      hash = (37 * hash) + INCLUDE_LIMIT_UP_DOWN_ALL_DAY_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getIncludeLimitUpDownAllDay());
      hash = (37 * hash) + WEIGHT_TYPE_FIELD_NUMBER;
      hash = (53 * hash) + weightType_;
      hash = (37 * hash) + WEIGHT_FIELD_NUMBER;
      hash = (53 * hash) + getWeight();
      // The instrument list is mixed in only when non-empty; op_user only when present; the scalar
      // fields are always mixed in, defaults included.
      if (getInstrumentCount() > 0) {
        hash = (37 * hash) + INSTRUMENT_FIELD_NUMBER;
        hash = (53 * hash) + getInstrumentList().hashCode();
      }
      // The unknown-field set is mixed in last with factor 29; for parsed messages it is the empty
      // set, since unknown tags are skipped.
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * All static parse methods delegate to PARSER, which runs the parsing constructor; the
     * byte-array and ByteString forms throw InvalidProtocolBufferException on malformed input.
     */
    public static GetAvgTradeQtyReq parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static GetAvgTradeQtyReq parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static GetAvgTradeQtyReq parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static GetAvgTradeQtyReq parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream forms go through parseWithIOException so that an underlying read failure reaches the
     * caller as the original IOException rather than wrapped.
     */
    public static GetAvgTradeQtyReq parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static GetAvgTradeQtyReq parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Delimited form reads a varint length prefix and then parses exactly that many bytes, so
     * several messages can be read one after another from the same stream.
     */
    public static GetAvgTradeQtyReq parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static GetAvgTradeQtyReq parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static GetAvgTradeQtyReq parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static GetAvgTradeQtyReq parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Instance form of newBuilder, used by the runtime when it needs a builder for this type
     * without naming the class.
     */
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * A builder from the default instance: toBuilder sees DEFAULT_INSTANCE and returns a fresh
     * empty Builder without merging anything.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Starts empty and merges the prototype; since mergeFrom only copies non-default scalars, the
     * result equals the prototype field for field.
     */
    public static Builder newBuilder(GetAvgTradeQtyReq prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * Skips the merge for DEFAULT_INSTANCE because merging an all-default message changes nothing.
     */
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Creates a builder attached to a parent builder, so changes to it are reported upward through
     * onChanged.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * <pre>
     * get average trade quantity
     * </pre>
     *
     * Protobuf type {@code proto.calc.GetAvgTradeQtyReq}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:proto.calc.GetAvgTradeQtyReq)
        GetAvgTradeQtyReqOrBuilder {
      /**
       * Same descriptor the message class returns; the Builder exposes its own static copy for
       * reflection callers.
       */
      public static final Descriptors.Descriptor
          getDescriptor() {
        return PCalculator.internal_static_proto_calc_GetAvgTradeQtyReq_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return PCalculator.internal_static_proto_calc_GetAvgTradeQtyReq_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                GetAvgTradeQtyReq.class, Builder.class);
      }

      /**
       * Creates an unattached builder with every field at its default through the field
       * initialisers below.
       */
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * When the runtime flag alwaysUseFieldBuilders is set, switches the instrument list to its
       * field builder immediately instead of on first use.
       */
      private void maybeForceBuilderInitialization() {
        if (GetAvgTradeQtyReq.alwaysUseFieldBuilders) {
          getInstrumentFieldBuilder();
        }
      }
      /**
       * Resets all fields to the defaults of the private message constructor. A single-field
       * builder for op_user is dropped, not cleared, so a builder obtained earlier from
       * getOpUserBuilder is detached from this one.
       */
      public Builder clear() {
        super.clear();
        if (opUserBuilder_ == null) {
          opUser_ = null;
        } else {
          opUser_ = null;
          opUserBuilder_ = null;
        }
        marketGrp_ = "";

        tradingDayNum_ = 0;

        includeLimitUpDownAllDay_ = false;

        weightType_ = 0;

        weight_ = 0;

        // Without a list builder, the list goes back to the shared empty list and bit 0x40 is
        // cleared, so the next add copies into a fresh ArrayList; with one, its contents are
        // cleared in place.
        if (instrumentBuilder_ == null) {
          instrument_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000040);
        } else {
          instrumentBuilder_.clear();
        }
        return this;
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return PCalculator.internal_static_proto_calc_GetAvgTradeQtyReq_descriptor;
      }

      public GetAvgTradeQtyReq getDefaultInstanceForType() {
        return GetAvgTradeQtyReq.getDefaultInstance();
      }

      /**
       * isInitialized of the message has no failing path, so this returns the same message that
       * buildPartial produces and never throws.
       */
      public GetAvgTradeQtyReq build() {
        GetAvgTradeQtyReq result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies each field into a new message. For the list it freezes the builder's own list and
       * clears bit 0x40, so message and builder share one unmodifiable list and the next builder
       * mutation copies it first.
       */
      public GetAvgTradeQtyReq buildPartial() {
        GetAvgTradeQtyReq result = new GetAvgTradeQtyReq(this);
        int to_bitField0_ = 0;
        if (opUserBuilder_ == null) {
          result.opUser_ = opUser_;
        } else {
          result.opUser_ = opUserBuilder_.build();
        }
        result.marketGrp_ = marketGrp_;
        result.tradingDayNum_ = tradingDayNum_;
        result.includeLimitUpDownAllDay_ = includeLimitUpDownAllDay_;
        result.weightType_ = weightType_;
        result.weight_ = weight_;
        if (instrumentBuilder_ == null) {
          // Bit 0x40 set means the builder owns a private ArrayList; wrapping it and clearing the
          // bit hands ownership to the message, which keeps the built message unaffected by later
          // builder edits.
          if (((bitField0_ & 0x00000040) == 0x00000040)) {
            instrument_ = Collections.unmodifiableList(instrument_);
            bitField0_ = (bitField0_ & ~0x00000040);
          }
          result.instrument_ = instrument_;
        } else {
          result.instrument_ = instrumentBuilder_.build();
        }
        // to_bitField0_ is never changed from 0 above, so the built message's flag word is always
        // 0.
        result.bitField0_ = to_bitField0_;
        // Tells the builder base class that a message was built, before the result is returned.
        onBuilt();
        return result;
      }

      /**
       * Returns the result of the base clone, cast back to this Builder type.
       */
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
      /**
       * Routes a same-type message to the typed merge below; any other Message is merged by the
       * base class through field descriptors.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof GetAvgTradeQtyReq) {
          return mergeFrom((GetAvgTradeQtyReq)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Overlays other onto this builder: op_user is merged recursively, instruments are appended,
       * and a scalar is copied only when other's value is non-default. So merging a message whose
       * weight is 0 leaves this builder's weight unchanged; merge cannot reset a field to its
       * default.
       */
      public Builder mergeFrom(GetAvgTradeQtyReq other) {
        if (other == GetAvgTradeQtyReq.getDefaultInstance()) return this;
        if (other.hasOpUser()) {
          mergeOpUser(other.getOpUser());
        }
        // Copies the raw stored object, String or ByteString, so no conversion happens during the
        // merge.
        if (!other.getMarketGrp().isEmpty()) {
          marketGrp_ = other.marketGrp_;
          onChanged();
        }
        if (other.getTradingDayNum() != 0) {
          setTradingDayNum(other.getTradingDayNum());
        }
        if (other.getIncludeLimitUpDownAllDay() != false) {
          setIncludeLimitUpDownAllDay(other.getIncludeLimitUpDownAllDay());
        }
        // Reads other's raw number directly, so an unrecognised value is copied as is.
        if (other.weightType_ != 0) {
          setWeightTypeValue(other.getWeightTypeValue());
        }
        if (other.getWeight() != 0) {
          setWeight(other.getWeight());
        }
        if (instrumentBuilder_ == null) {
          if (!other.instrument_.isEmpty()) {
            // If this builder's list is empty it adopts other's unmodifiable list without copying
            // and clears bit 0x40, so any later add first copies it through
            // ensureInstrumentIsMutable.
            if (instrument_.isEmpty()) {
              instrument_ = other.instrument_;
              bitField0_ = (bitField0_ & ~0x00000040);
            } else {
              ensureInstrumentIsMutable();
              instrument_.addAll(other.instrument_);
            }
            onChanged();
          }
        } else {
          if (!other.instrument_.isEmpty()) {
            // An empty list builder is disposed and replaced by other's list directly; it is
            // recreated only when alwaysUseFieldBuilders is set, otherwise the builder returns to
            // plain-list mode.
            if (instrumentBuilder_.isEmpty()) {
              instrumentBuilder_.dispose();
              instrumentBuilder_ = null;
              instrument_ = other.instrument_;
              bitField0_ = (bitField0_ & ~0x00000040);
              instrumentBuilder_ = 
                GetAvgTradeQtyReq.alwaysUseFieldBuilders ?
                   getInstrumentFieldBuilder() : null;
            } else {
              instrumentBuilder_.addAllMessages(other.instrument_);
            }
          }
        }
        // Reports a change to any parent builder even when other contributed no fields.
        onChanged();
        return this;
      }

      /**
       * Builder counterpart of the message check; there are no required fields, so it is always
       * true.
       */
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses a full message from the stream and merges it in; on a parse error the fields read
       * before the failure are merged anyway and the original IOException is then rethrown.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        GetAvgTradeQtyReq parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (GetAvgTradeQtyReq) e.getUnfinishedMessage();
          // Rethrows the underlying IOException when the parse failure was caused by one,
          // otherwise the InvalidProtocolBufferException itself.
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            // Runs in the finally block, so partial data from a failed parse is merged even though
            // the exception still propagates.
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Bit 0x40 set means instrument_ is a private ArrayList owned by this builder and may be
       * modified in place; cleared means it may be shared or unmodifiable.
       */
      private int bitField0_;

      /**
       * op_user is held in exactly one place: either in opUser_ while no field builder exists, or
       * inside opUserBuilder_, after which opUser_ is set to null.
       */
      private PBase.OpUser opUser_ = null;
      private SingleFieldBuilderV3<
          PBase.OpUser, PBase.OpUser.Builder, PBase.OpUserOrBuilder> opUserBuilder_;
      /**
       * <pre>
       *Operation user object
       * </pre>
       *
       * <code>optional .proto.OpUser op_user = 1;</code>
       */
      public boolean hasOpUser() {
        // Creating the field builder counts as presence: after getOpUserBuilder, hasOpUser returns
        // true even if nothing was set on it.
        return opUserBuilder_ != null || opUser_ != null;
      }
      /**
       * <pre>
       *Operation user object
       * </pre>
       *
       * <code>optional .proto.OpUser op_user = 1;</code>
       */
      public PBase.OpUser getOpUser() {
        // Reads from whichever holder is active, returning the default OpUser when the plain field
        // is null.
        if (opUserBuilder_ == null) {
          return opUser_ == null ? PBase.OpUser.getDefaultInstance() : opUser_;
        } else {
          return opUserBuilder_.getMessage();
        }
      }
      /**
       * <pre>
       *Operation user object
       * </pre>
       *
       * <code>optional .proto.OpUser op_user = 1;</code>
       */
      public Builder setOpUser(PBase.OpUser value) {
        // On the plain-field path a null value is rejected with NullPointerException before
        // anything changes.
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
       *Operation user object
       * </pre>
       *
       * <code>optional .proto.OpUser op_user = 1;</code>
       */
      public Builder setOpUser(
          PBase.OpUser.Builder builderForValue) {
        // Builds the given builder at call time, so later changes to builderForValue do not reach
        // this field.
        if (opUserBuilder_ == null) {
          opUser_ = builderForValue.build();
          onChanged();
        } else {
          opUserBuilder_.setMessage(builderForValue.build());
        }

        return this;
      }
      /**
       * <pre>
       *Operation user object
       * </pre>
       *
       * <code>optional .proto.OpUser op_user = 1;</code>
       */
      public Builder mergeOpUser(PBase.OpUser value) {
        // With an existing value, merges field by field into a copy via a new OpUser builder and
        // buildPartial; with none, adopts value as is.
        if (opUserBuilder_ == null) {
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
       *Operation user object
       * </pre>
       *
       * <code>optional .proto.OpUser op_user = 1;</code>
       */
      public Builder clearOpUser() {
        // Returns op_user to absent, so hasOpUser is false and the field is not written; any field
        // builder handed out before is detached.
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
       *Operation user object
       * </pre>
       *
       * <code>optional .proto.OpUser op_user = 1;</code>
       */
      public PBase.OpUser.Builder getOpUserBuilder() {
        
        // Switches op_user to field-builder mode and returns its nested builder; edits made
        // through it appear in the next buildPartial.
        onChanged();
        return getOpUserFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       *Operation user object
       * </pre>
       *
       * <code>optional .proto.OpUser op_user = 1;</code>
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
       *Operation user object
       * </pre>
       *
       * <code>optional .proto.OpUser op_user = 1;</code>
       */
      private SingleFieldBuilderV3<
          PBase.OpUser, PBase.OpUser.Builder, PBase.OpUserOrBuilder> 
          getOpUserFieldBuilder() {
        // Creates the single-field builder on first use, seeded with the current value or the
        // default instance, then nulls opUser_ so the builder is the only holder.
        if (opUserBuilder_ == null) {
          opUserBuilder_ = new SingleFieldBuilderV3<
              PBase.OpUser, PBase.OpUser.Builder, PBase.OpUserOrBuilder>(
                  getOpUser(),
                  getParentForChildren(),
                  isClean());
          opUser_ = null;
        }
        return opUserBuilder_;
      }

      /**
       * Same String-or-ByteString scheme as the message field, with the same one-time caching in
       * the getters below.
       */
      private Object marketGrp_ = "";
      /**
       * <pre>
       *market group
       * </pre>
       *
       * <code>optional string market_grp = 2;</code>
       */
      public String getMarketGrp() {
        Object ref = marketGrp_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          marketGrp_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <pre>
       *market group
       * </pre>
       *
       * <code>optional string market_grp = 2;</code>
       */
      public ByteString
          getMarketGrpBytes() {
        Object ref = marketGrp_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          marketGrp_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <pre>
       *market group
       * </pre>
       *
       * <code>optional string market_grp = 2;</code>
       */
      public Builder setMarketGrp(
          String value) {
        // Null is rejected; to go back to empty use clearMarketGrp, which restores the empty
        // default.
        if (value == null) {
    throw new NullPointerException();
  }
  
        marketGrp_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       *market group
       * </pre>
       *
       * <code>optional string market_grp = 2;</code>
       */
      public Builder clearMarketGrp() {
        
        // Takes the value from the default instance, which is the empty string set in the private
        // message constructor.
        marketGrp_ = getDefaultInstance().getMarketGrp();
        onChanged();
        return this;
      }
      /**
       * <pre>
       *market group
       * </pre>
       *
       * <code>optional string market_grp = 2;</code>
       */
      public Builder setMarketGrpBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  // Rejects bytes that are not valid UTF-8 at set time, matching the check that parsing applies
  // with readStringRequireUtf8.
  checkByteStringIsUtf8(value);
        
        marketGrp_ = value;
        onChanged();
        return this;
      }

      private int tradingDayNum_ ;
      /**
       * <pre>
       *number of trading days to use in average
       * </pre>
       *
       * <code>optional int32 trading_day_num = 3;</code>
       */
      public int getTradingDayNum() {
        return tradingDayNum_;
      }
      /**
       * <pre>
       *number of trading days to use in average
       * </pre>
       *
       * <code>optional int32 trading_day_num = 3;</code>
       */
      public Builder setTradingDayNum(int value) {
        
        // Any int is stored, including negatives; 0 means not sent, since writeTo omits the field
        // when it is zero.
        tradingDayNum_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       *number of trading days to use in average
       * </pre>
       *
       * <code>optional int32 trading_day_num = 3;</code>
       */
      public Builder clearTradingDayNum() {
        
        tradingDayNum_ = 0;
        onChanged();
        return this;
      }

      private boolean includeLimitUpDownAllDay_ ;
      /**
       * <pre>
       * whether include those (up or dowm)limit days
       * </pre>
       *
       * <code>optional bool include_limit_up_down_all_day = 4;</code>
       */
      public boolean getIncludeLimitUpDownAllDay() {
        return includeLimitUpDownAllDay_;
      }
      /**
       * <pre>
       * whether include those (up or dowm)limit days
       * </pre>
       *
       * <code>optional bool include_limit_up_down_all_day = 4;</code>
       */
      public Builder setIncludeLimitUpDownAllDay(boolean value) {
        
        // Only true is sent on the wire; setting false is the same as clearing.
        includeLimitUpDownAllDay_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * whether include those (up or dowm)limit days
       * </pre>
       *
       * <code>optional bool include_limit_up_down_all_day = 4;</code>
       */
      public Builder clearIncludeLimitUpDownAllDay() {
        
        includeLimitUpDownAllDay_ = false;
        onChanged();
        return this;
      }

      /**
       * Raw wire number of the weight type, kept as an int so unrecognised numbers can be stored
       * and passed through.
       */
      private int weightType_ = 0;
      /**
       * <pre>
       * decrement setting 
       * </pre>
       *
       * <code>optional .proto.calc.GetAvgTradeQtyReq.WeightType weight_type = 5;</code>
       */
      public int getWeightTypeValue() {
        return weightType_;
      }
      /**
       * <pre>
       * decrement setting 
       * </pre>
       *
       * <code>optional .proto.calc.GetAvgTradeQtyReq.WeightType weight_type = 5;</code>
       */
      public Builder setWeightTypeValue(int value) {
        // Stores the number without checking it against WeightType; for 9 it is written as 9 and
        // read back as UNRECOGNIZED by getWeightType.
        weightType_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * decrement setting 
       * </pre>
       *
       * <code>optional .proto.calc.GetAvgTradeQtyReq.WeightType weight_type = 5;</code>
       */
      public WeightType getWeightType() {
        // Same conversion as the message getter: a number without a constant is reported as
        // UNRECOGNIZED, never null.
        WeightType result = WeightType.valueOf(weightType_);
        return result == null ? WeightType.UNRECOGNIZED : result;
      }
      /**
       * <pre>
       * decrement setting 
       * </pre>
       *
       * <code>optional .proto.calc.GetAvgTradeQtyReq.WeightType weight_type = 5;</code>
       */
      public Builder setWeightType(WeightType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        
        // getNumber throws IllegalArgumentException for UNRECOGNIZED, so that constant cannot be
        // stored through this setter.
        weightType_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <pre>
       * decrement setting 
       * </pre>
       *
       * <code>optional .proto.calc.GetAvgTradeQtyReq.WeightType weight_type = 5;</code>
       */
      public Builder clearWeightType() {
        
        // Back to 0, the UNDEFINED number, which writeTo treats as absent.
        weightType_ = 0;
        onChanged();
        return this;
      }

      private int weight_ ;
      /**
       * <pre>
       *decrement weight
       * </pre>
       *
       * <code>optional int32 weight = 6;</code>
       */
      public int getWeight() {
        return weight_;
      }
      /**
       * <pre>
       *decrement weight
       * </pre>
       *
       * <code>optional int32 weight = 6;</code>
       */
      public Builder setWeight(int value) {
        
        // Any int is stored; 0 is not sent on the wire.
        weight_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       *decrement weight
       * </pre>
       *
       * <code>optional int32 weight = 6;</code>
       */
      public Builder clearWeight() {
        
        weight_ = 0;
        onChanged();
        return this;
      }

      private List<PComponent.Instrument> instrument_ =
        Collections.emptyList();
      /**
       * Copy-on-write: when bit 0x40 is clear the list may be shared with a built message or
       * unmodifiable, so it is copied into a new ArrayList and the bit set before any change.
       */
      private void ensureInstrumentIsMutable() {
        if (!((bitField0_ & 0x00000040) == 0x00000040)) {
          instrument_ = new ArrayList<PComponent.Instrument>(instrument_);
          bitField0_ |= 0x00000040;
         }
      }

      /**
       * Once created, holds the list and instrument_ is null; every list method checks this field
       * first and routes its operation here.
       */
      private RepeatedFieldBuilderV3<
          PComponent.Instrument, PComponent.Instrument.Builder, PComponent.InstrumentOrBuilder> instrumentBuilder_;

      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public List<PComponent.Instrument> getInstrumentList() {
        // Returns an unmodifiable view of the plain list, so callers cannot change the builder's
        // contents without going through the add, set and remove methods.
        if (instrumentBuilder_ == null) {
          return Collections.unmodifiableList(instrument_);
        } else {
          return instrumentBuilder_.getMessageList();
        }
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public int getInstrumentCount() {
        if (instrumentBuilder_ == null) {
          return instrument_.size();
        } else {
          return instrumentBuilder_.getCount();
        }
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public PComponent.Instrument getInstrument(int index) {
        if (instrumentBuilder_ == null) {
          return instrument_.get(index);
        } else {
          return instrumentBuilder_.getMessage(index);
        }
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public Builder setInstrument(
          int index, PComponent.Instrument value) {
        // Plain-list path: rejects null, makes the list private with ensureInstrumentIsMutable,
        // then replaces the element; an index outside the list throws from ArrayList.set.
        if (instrumentBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureInstrumentIsMutable();
          instrument_.set(index, value);
          onChanged();
        } else {
          instrumentBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public Builder setInstrument(
          int index, PComponent.Instrument.Builder builderForValue) {
        // Builds the element at call time; later edits to builderForValue are not reflected in the
        // list.
        if (instrumentBuilder_ == null) {
          ensureInstrumentIsMutable();
          instrument_.set(index, builderForValue.build());
          onChanged();
        } else {
          instrumentBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public Builder addInstrument(PComponent.Instrument value) {
        // Plain-list path appends after copy-on-write; null is rejected before the list is
        // touched.
        if (instrumentBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureInstrumentIsMutable();
          instrument_.add(value);
          onChanged();
        } else {
          instrumentBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public Builder addInstrument(
          int index, PComponent.Instrument value) {
        // Inserts at the index, shifting later elements right; index may be from 0 to the current
        // size.
        if (instrumentBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureInstrumentIsMutable();
          instrument_.add(index, value);
          onChanged();
        } else {
          instrumentBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public Builder addInstrument(
          PComponent.Instrument.Builder builderForValue) {
        if (instrumentBuilder_ == null) {
          ensureInstrumentIsMutable();
          instrument_.add(builderForValue.build());
          onChanged();
        } else {
          instrumentBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public Builder addInstrument(
          int index, PComponent.Instrument.Builder builderForValue) {
        if (instrumentBuilder_ == null) {
          ensureInstrumentIsMutable();
          instrument_.add(index, builderForValue.build());
          onChanged();
        } else {
          instrumentBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public Builder addAllInstrument(
          Iterable<? extends PComponent.Instrument> values) {
        // Makes the list private first, then appends every element of values in iteration order.
        if (instrumentBuilder_ == null) {
          ensureInstrumentIsMutable();
          AbstractMessageLite.Builder.addAll(
              values, instrument_);
          onChanged();
        } else {
          instrumentBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public Builder clearInstrument() {
        // Plain-list path returns to the shared empty list and clears bit 0x40; with a list
        // builder, it is emptied in place.
        if (instrumentBuilder_ == null) {
          instrument_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000040);
          onChanged();
        } else {
          instrumentBuilder_.clear();
        }
        return this;
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public Builder removeInstrument(int index) {
        // Removes by position and shifts later elements left; an out-of-range index throws.
        if (instrumentBuilder_ == null) {
          ensureInstrumentIsMutable();
          instrument_.remove(index);
          onChanged();
        } else {
          instrumentBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public PComponent.Instrument.Builder getInstrumentBuilder(
          int index) {
        // Switches the list to field-builder mode and returns an editable builder for the element
        // at index.
        return getInstrumentFieldBuilder().getBuilder(index);
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public PComponent.InstrumentOrBuilder getInstrumentOrBuilder(
          int index) {
        // Reads from whichever holder is active; in plain-list mode the stored message itself
        // serves as the OrBuilder.
        if (instrumentBuilder_ == null) {
          return instrument_.get(index);  } else {
          return instrumentBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public List<? extends PComponent.InstrumentOrBuilder>
           getInstrumentOrBuilderList() {
        if (instrumentBuilder_ != null) {
          return instrumentBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(instrument_);
        }
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public PComponent.Instrument.Builder addInstrumentBuilder() {
        // Appends a default Instrument and returns its builder, switching the list to
        // field-builder mode if it was not already.
        return getInstrumentFieldBuilder().addBuilder(
            PComponent.Instrument.getDefaultInstance());
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public PComponent.Instrument.Builder addInstrumentBuilder(
          int index) {
        return getInstrumentFieldBuilder().addBuilder(
            index, PComponent.Instrument.getDefaultInstance());
      }
      /**
       * <pre>
       *trade instrument list
       * </pre>
       *
       * <code>repeated .message.Instrument instrument = 7;</code>
       */
      public List<PComponent.Instrument.Builder>
           getInstrumentBuilderList() {
        // Returns builders for every element, which switches the whole list to field-builder mode.
        return getInstrumentFieldBuilder().getBuilderList();
      }
      private RepeatedFieldBuilderV3<
          PComponent.Instrument, PComponent.Instrument.Builder, PComponent.InstrumentOrBuilder>
          getInstrumentFieldBuilder() {
        // Creates the repeated field builder on first use, passing the current list and whether
        // this builder owns it (bit 0x40), then nulls instrument_ so there is one holder.
        if (instrumentBuilder_ == null) {
          instrumentBuilder_ = new RepeatedFieldBuilderV3<
              PComponent.Instrument, PComponent.Instrument.Builder, PComponent.InstrumentOrBuilder>(
                  instrument_,
                  ((bitField0_ & 0x00000040) == 0x00000040),
                  getParentForChildren(),
                  isClean());
          instrument_ = null;
        }
        return instrumentBuilder_;
      }
      /**
       * Ignores the given set and returns this builder, matching getUnknownFields, which always
       * reports the empty set.
       */
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return this;
      }

      /**
       * Also ignores its argument, so unknown fields merged through reflection are dropped.
       */
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return this;
      }


      // @@protoc_insertion_point(builder_scope:proto.calc.GetAvgTradeQtyReq)
    }

    // @@protoc_insertion_point(class_scope:proto.calc.GetAvgTradeQtyReq)
    private static final GetAvgTradeQtyReq DEFAULT_INSTANCE;
    static {
      // Created once at class load with all defaults; toBuilder and mergeFrom compare against it
      // by identity to skip work.
      DEFAULT_INSTANCE = new GetAvgTradeQtyReq();
    }

    public static GetAvgTradeQtyReq getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Shared stateless parser; parsePartialFrom just runs the parsing constructor, and the static
     * parseFrom methods build on it.
     */
    private static final Parser<GetAvgTradeQtyReq>
        PARSER = new AbstractParser<GetAvgTradeQtyReq>() {
      public GetAvgTradeQtyReq parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new GetAvgTradeQtyReq(input, extensionRegistry);
      }
    };

    public static Parser<GetAvgTradeQtyReq> parser() {
      return PARSER;
    }

    @Override
    public Parser<GetAvgTradeQtyReq> getParserForType() {
      return PARSER;
    }

    public GetAvgTradeQtyReq getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read-only view of the response shared by the message and its Builder.
   */
  public interface GetAvgTradeQtyRespOrBuilder extends
      // @@protoc_insertion_point(interface_extends:proto.calc.GetAvgTradeQtyResp)
      MessageOrBuilder {

    /**
     * <pre>
     *response status
     * </pre>
     *
     * <code>optional .proto.OpStatus status = 1;</code>
     */
    boolean hasStatus();
    /**
     * <pre>
     *response status
     * </pre>
     *
     * <code>optional .proto.OpStatus status = 1;</code>
     */
    PBase.OpStatus getStatus();
    /**
     * <pre>
     *response status
     * </pre>
     *
     * <code>optional .proto.OpStatus status = 1;</code>
     */
    PBase.OpStatusOrBuilder getStatusOrBuilder();

    /**
     * <pre>
     *result average trade quantity list
     * </pre>
     *
     * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
     */
    List<AvgTradeQty> 
        getAvgTradeQtyList();
    /**
     * <pre>
     *result average trade quantity list
     * </pre>
     *
     * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
     */
    AvgTradeQty getAvgTradeQty(int index);
    /**
     * <pre>
     *result average trade quantity list
     * </pre>
     *
     * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
     */
    int getAvgTradeQtyCount();
    /**
     * <pre>
     *result average trade quantity list
     * </pre>
     *
     * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
     */
    List<? extends AvgTradeQtyOrBuilder> 
        getAvgTradeQtyOrBuilderList();
    /**
     * <pre>
     *result average trade quantity list
     * </pre>
     *
     * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
     */
    AvgTradeQtyOrBuilder getAvgTradeQtyOrBuilder(
        int index);
  }
  /**
   * <pre>
   * get average trade quantity
   * </pre>
   *
   * Protobuf type {@code proto.calc.GetAvgTradeQtyResp}
   */
  public  static final class GetAvgTradeQtyResp extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:proto.calc.GetAvgTradeQtyResp)
      GetAvgTradeQtyRespOrBuilder {
  /**
   * Fixed serial version, as for the request class.
   */
  private static final long serialVersionUID = 0L;
    // Use GetAvgTradeQtyResp.newBuilder() to construct.
    private GetAvgTradeQtyResp(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * Defaults: status_ stays null, meaning absent, and the result list starts as the shared empty
     * list.
     */
    private GetAvgTradeQtyResp() {
      avgTradeQty_ = Collections.emptyList();
    }

    /**
     * Empty, because the parsing loop discards unknown tags instead of keeping them.
     */
    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return UnknownFieldSet.getDefaultInstance();
    }
    /**
     * Parsing constructor for the response: same tag loop as the request, with field 1 as the
     * status message and field 2 as repeated result entries.
     */
    private GetAvgTradeQtyResp(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      // Here bit 0x02 marks that avgTradeQty_ was replaced by a private ArrayList during this
      // parse.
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
              if (!input.skipField(tag)) {
                done = true;
              }
              break;
            }
            // Tag 10 is field 1 as a length-delimited message; a second status record is merged
            // into the first instead of replacing it.
            case 10: {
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
            // Tag 18 is field 2 (2 << 3 | 2); each record adds one AvgTradeQty, and the first
            // allocates the ArrayList and sets bit 0x02.
            case 18: {
              if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
                avgTradeQty_ = new ArrayList<AvgTradeQty>();
                mutable_bitField0_ |= 0x00000002;
              }
              avgTradeQty_.add(
                  input.readMessage(AvgTradeQty.parser(), extensionRegistry));
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      } finally {
        // Freezes the result list only if it was allocated; a response with no results keeps the
        // shared empty list.
        if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
          avgTradeQty_ = Collections.unmodifiableList(avgTradeQty_);
        }
        makeExtensionsImmutable();
      }
    }
    /**
     * Resolved by the outer static block as message type index 1.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return PCalculator.internal_static_proto_calc_GetAvgTradeQtyResp_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return PCalculator.internal_static_proto_calc_GetAvgTradeQtyResp_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              GetAvgTradeQtyResp.class, GetAvgTradeQtyResp.Builder.class);
    }

    private int bitField0_;
    public static final int STATUS_FIELD_NUMBER = 1;
    /**
     * Null means no status was set or parsed; hasStatus tests exactly this.
     */
    private PBase.OpStatus status_;
    /**
     * <pre>
     *response status
     * </pre>
     *
     * <code>optional .proto.OpStatus status = 1;</code>
     */
    public boolean hasStatus() {
      return status_ != null;
    }
    /**
     * <pre>
     *response status
     * </pre>
     *
     * <code>optional .proto.OpStatus status = 1;</code>
     */
    public PBase.OpStatus getStatus() {
      // Never null: an absent status reads as the default OpStatus instance.
      return status_ == null ? PBase.OpStatus.getDefaultInstance() : status_;
    }
    /**
     * <pre>
     *response status
     * </pre>
     *
     * <code>optional .proto.OpStatus status = 1;</code>
     */
    public PBase.OpStatusOrBuilder getStatusOrBuilder() {
      return getStatus();
    }

    public static final int AVG_TRADE_QTY_FIELD_NUMBER = 2;
    /**
     * Unmodifiable after parse or build, so the result list of a response cannot be changed in
     * place.
     */
    private List<AvgTradeQty> avgTradeQty_;
    /**
     * <pre>
     *result average trade quantity list
     * </pre>
     *
     * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
     */
    public List<AvgTradeQty> getAvgTradeQtyList() {
      return avgTradeQty_;
    }
    /**
     * <pre>
     *result average trade quantity list
     * </pre>
     *
     * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
     */
    public List<? extends AvgTradeQtyOrBuilder>
        getAvgTradeQtyOrBuilderList() {
      return avgTradeQty_;
    }
    /**
     * <pre>
     *result average trade quantity list
     * </pre>
     *
     * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
     */
    public int getAvgTradeQtyCount() {
      return avgTradeQty_.size();
    }
    /**
     * <pre>
     *result average trade quantity list
     * </pre>
     *
     * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
     */
    public AvgTradeQty getAvgTradeQty(int index) {
      return avgTradeQty_.get(index);
    }
    /**
     * <pre>
     *result average trade quantity list
     * </pre>
     *
     * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
     */
    public AvgTradeQtyOrBuilder getAvgTradeQtyOrBuilder(
        int index) {
      return avgTradeQty_.get(index);
    }

    private byte memoizedIsInitialized = -1;
    /**
     * No required fields, so the memo becomes 1 on the first call and the result is always true.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes status when present, then one field-2 record per result in list order; an empty
     * response writes nothing.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (status_ != null) {
        output.writeMessage(1, getStatus());
      }
      for (int i = 0; i < avgTradeQty_.size(); i++) {
        output.writeMessage(2, avgTradeQty_.get(i));
      }
    }

    /**
     * Cached byte size; the conditions mirror writeTo, so a response with only a status costs the
     * status size plus its tag and length prefix.
     */
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (status_ != null) {
        size += CodedOutputStream
          .computeMessageSize(1, getStatus());
      }
      for (int i = 0; i < avgTradeQty_.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(2, avgTradeQty_.get(i));
      }
      memoizedSize = size;
      return size;
    }

    /**
     * Equal when status presence and value match and both result lists are equal element by
     * element in order.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof GetAvgTradeQtyResp)) {
        return super.equals(obj);
      }
      GetAvgTradeQtyResp other = (GetAvgTradeQtyResp) obj;

      boolean result = true;
      result = result && (hasStatus() == other.hasStatus());
      if (hasStatus()) {
        result = result && getStatus()
            .equals(other.getStatus());
      }
      result = result && getAvgTradeQtyList()
          .equals(other.getAvgTradeQtyList());
      return result;
    }

    /**
     * Same memoised scheme as the request: base 41, descriptor, then status if present and the
     * list if non-empty, then the unknown-field set.
     */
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
      if (getAvgTradeQtyCount() > 0) {
        hash = (37 * hash) + AVG_TRADE_QTY_FIELD_NUMBER;
        hash = (53 * hash) + getAvgTradeQtyList().hashCode();
      }
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * All parse entry points delegate to PARSER; the stream forms pass IOExceptions through
     * unchanged.
     */
    public static GetAvgTradeQtyResp parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static GetAvgTradeQtyResp parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static GetAvgTradeQtyResp parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static GetAvgTradeQtyResp parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static GetAvgTradeQtyResp parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static GetAvgTradeQtyResp parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads one varint length prefix and then exactly one response, leaving the stream positioned
     * at the next record.
     */
    public static GetAvgTradeQtyResp parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static GetAvgTradeQtyResp parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static GetAvgTradeQtyResp parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static GetAvgTradeQtyResp parseFrom(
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
    public static Builder newBuilder(GetAvgTradeQtyResp prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * Returns an empty builder for the default instance, otherwise a builder pre-filled by merging
     * this response.
     */
    public Builder toBuilder() {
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
     * <pre>
     * get average trade quantity
     * </pre>
     *
     * Protobuf type {@code proto.calc.GetAvgTradeQtyResp}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:proto.calc.GetAvgTradeQtyResp)
        GetAvgTradeQtyRespOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return PCalculator.internal_static_proto_calc_GetAvgTradeQtyResp_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return PCalculator.internal_static_proto_calc_GetAvgTradeQtyResp_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                GetAvgTradeQtyResp.class, Builder.class);
      }

      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * Eagerly switches the result list to its field builder when the runtime flag
       * alwaysUseFieldBuilders is set.
       */
      private void maybeForceBuilderInitialization() {
        if (GetAvgTradeQtyResp.alwaysUseFieldBuilders) {
          getAvgTradeQtyFieldBuilder();
        }
      }
      /**
       * Drops any status field builder rather than clearing it, and resets the list exactly as in
       * the request builder, using bit 0x02.
       */
      public Builder clear() {
        super.clear();
        if (statusBuilder_ == null) {
          status_ = null;
        } else {
          status_ = null;
          statusBuilder_ = null;
        }
        if (avgTradeQtyBuilder_ == null) {
          avgTradeQty_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
        } else {
          avgTradeQtyBuilder_.clear();
        }
        return this;
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return PCalculator.internal_static_proto_calc_GetAvgTradeQtyResp_descriptor;
      }

      public GetAvgTradeQtyResp getDefaultInstanceForType() {
        return GetAvgTradeQtyResp.getDefaultInstance();
      }

      public GetAvgTradeQtyResp build() {
        GetAvgTradeQtyResp result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies status from whichever holder is active, then freezes and hands over the list the
       * same way the request builder does.
       */
      public GetAvgTradeQtyResp buildPartial() {
        GetAvgTradeQtyResp result = new GetAvgTradeQtyResp(this);
        int to_bitField0_ = 0;
        if (statusBuilder_ == null) {
          result.status_ = status_;
        } else {
          result.status_ = statusBuilder_.build();
        }
        if (avgTradeQtyBuilder_ == null) {
          // Bit 0x02 set means the builder's list is private; wrapping it and clearing the bit
          // lets the message and builder share it safely.
          if (((bitField0_ & 0x00000002) == 0x00000002)) {
            avgTradeQty_ = Collections.unmodifiableList(avgTradeQty_);
            bitField0_ = (bitField0_ & ~0x00000002);
          }
          result.avgTradeQty_ = avgTradeQty_;
        } else {
          result.avgTradeQty_ = avgTradeQtyBuilder_.build();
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
        if (other instanceof GetAvgTradeQtyResp) {
          return mergeFrom((GetAvgTradeQtyResp)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Merges other's status recursively if present and appends its results; the default instance
       * is skipped by identity.
       */
      public Builder mergeFrom(GetAvgTradeQtyResp other) {
        if (other == GetAvgTradeQtyResp.getDefaultInstance()) return this;
        if (other.hasStatus()) {
          mergeStatus(other.getStatus());
        }
        if (avgTradeQtyBuilder_ == null) {
          if (!other.avgTradeQty_.isEmpty()) {
            // An empty builder list adopts other's unmodifiable list with no copy; bit 0x02 is
            // cleared so a later add copies it first.
            if (avgTradeQty_.isEmpty()) {
              avgTradeQty_ = other.avgTradeQty_;
              bitField0_ = (bitField0_ & ~0x00000002);
            } else {
              ensureAvgTradeQtyIsMutable();
              avgTradeQty_.addAll(other.avgTradeQty_);
            }
            onChanged();
          }
        } else {
          // Field-builder path: an empty builder is disposed and replaced by other's list,
          // otherwise other's results are appended to it.
          if (!other.avgTradeQty_.isEmpty()) {
            if (avgTradeQtyBuilder_.isEmpty()) {
              avgTradeQtyBuilder_.dispose();
              avgTradeQtyBuilder_ = null;
              avgTradeQty_ = other.avgTradeQty_;
              bitField0_ = (bitField0_ & ~0x00000002);
              avgTradeQtyBuilder_ = 
                GetAvgTradeQtyResp.alwaysUseFieldBuilders ?
                   getAvgTradeQtyFieldBuilder() : null;
            } else {
              avgTradeQtyBuilder_.addAllMessages(other.avgTradeQty_);
            }
          }
        }
        onChanged();
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Stream merge: parses a complete response, merges it, and on failure still merges the
       * partial response before rethrowing the IOException.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        GetAvgTradeQtyResp parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (GetAvgTradeQtyResp) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Bit 0x02 set means avgTradeQty_ is a private ArrayList this builder may modify in place.
       */
      private int bitField0_;

      /**
       * Status lives either here or in statusBuilder_, never both; creating the field builder
       * nulls this field.
       */
      private PBase.OpStatus status_ = null;
      private SingleFieldBuilderV3<
          PBase.OpStatus, PBase.OpStatus.Builder, PBase.OpStatusOrBuilder> statusBuilder_;
      /**
       * <pre>
       *response status
       * </pre>
       *
       * <code>optional .proto.OpStatus status = 1;</code>
       */
      public boolean hasStatus() {
        // Presence includes an existing field builder, so calling getStatusBuilder alone makes
        // hasStatus true.
        return statusBuilder_ != null || status_ != null;
      }
      /**
       * <pre>
       *response status
       * </pre>
       *
       * <code>optional .proto.OpStatus status = 1;</code>
       */
      public PBase.OpStatus getStatus() {
        if (statusBuilder_ == null) {
          return status_ == null ? PBase.OpStatus.getDefaultInstance() : status_;
        } else {
          return statusBuilder_.getMessage();
        }
      }
      /**
       * <pre>
       *response status
       * </pre>
       *
       * <code>optional .proto.OpStatus status = 1;</code>
       */
      public Builder setStatus(PBase.OpStatus value) {
        // Direct path rejects null before changing anything, then reports the change upward.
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
       * <pre>
       *response status
       * </pre>
       *
       * <code>optional .proto.OpStatus status = 1;</code>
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
       * <pre>
       *response status
       * </pre>
       *
       * <code>optional .proto.OpStatus status = 1;</code>
       */
      public Builder mergeStatus(PBase.OpStatus value) {
        // With an existing status, merges into a copy through a new builder and buildPartial;
        // otherwise stores value as is.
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
       * <pre>
       *response status
       * </pre>
       *
       * <code>optional .proto.OpStatus status = 1;</code>
       */
      public Builder clearStatus() {
        // Clearing drops the field builder too, so builders handed out earlier by getStatusBuilder
        // no longer affect this response.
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
       * <pre>
       *response status
       * </pre>
       *
       * <code>optional .proto.OpStatus status = 1;</code>
       */
      public PBase.OpStatus.Builder getStatusBuilder() {
        
        // Switches status to field-builder mode and returns its nested builder for in-place
        // editing.
        onChanged();
        return getStatusFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       *response status
       * </pre>
       *
       * <code>optional .proto.OpStatus status = 1;</code>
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
       * <pre>
       *response status
       * </pre>
       *
       * <code>optional .proto.OpStatus status = 1;</code>
       */
      private SingleFieldBuilderV3<
          PBase.OpStatus, PBase.OpStatus.Builder, PBase.OpStatusOrBuilder> 
          getStatusFieldBuilder() {
        // Creates the single-field builder on first use from the current status or its default,
        // then nulls status_.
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

      /**
       * Starts as the shared empty list; copy-on-write through ensureAvgTradeQtyIsMutable keeps
       * that list from being changed.
       */
      private List<AvgTradeQty> avgTradeQty_ =
        Collections.emptyList();
      /**
       * Copies the list into a new ArrayList and sets bit 0x02 when the builder does not yet own
       * it; every mutating list method calls this first.
       */
      private void ensureAvgTradeQtyIsMutable() {
        if (!((bitField0_ & 0x00000002) == 0x00000002)) {
          avgTradeQty_ = new ArrayList<AvgTradeQty>(avgTradeQty_);
          bitField0_ |= 0x00000002;
         }
      }

      /**
       * Once created, holds the result list and avgTradeQty_ is null; every list accessor checks
       * this field first.
       */
      private RepeatedFieldBuilderV3<
          AvgTradeQty, AvgTradeQty.Builder, AvgTradeQtyOrBuilder> avgTradeQtyBuilder_;

      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public List<AvgTradeQty> getAvgTradeQtyList() {
        // Unmodifiable view in plain-list mode; the builder's contents change only through its own
        // methods.
        if (avgTradeQtyBuilder_ == null) {
          return Collections.unmodifiableList(avgTradeQty_);
        } else {
          return avgTradeQtyBuilder_.getMessageList();
        }
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public int getAvgTradeQtyCount() {
        if (avgTradeQtyBuilder_ == null) {
          return avgTradeQty_.size();
        } else {
          return avgTradeQtyBuilder_.getCount();
        }
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public AvgTradeQty getAvgTradeQty(int index) {
        if (avgTradeQtyBuilder_ == null) {
          return avgTradeQty_.get(index);
        } else {
          return avgTradeQtyBuilder_.getMessage(index);
        }
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public Builder setAvgTradeQty(
          int index, AvgTradeQty value) {
        // Rejects null on the plain-list path, makes the list private, then replaces the element
        // at index.
        if (avgTradeQtyBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAvgTradeQtyIsMutable();
          avgTradeQty_.set(index, value);
          onChanged();
        } else {
          avgTradeQtyBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public Builder setAvgTradeQty(
          int index, AvgTradeQty.Builder builderForValue) {
        if (avgTradeQtyBuilder_ == null) {
          ensureAvgTradeQtyIsMutable();
          avgTradeQty_.set(index, builderForValue.build());
          onChanged();
        } else {
          avgTradeQtyBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public Builder addAvgTradeQty(AvgTradeQty value) {
        // Appends after copy-on-write; null is rejected first.
        if (avgTradeQtyBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAvgTradeQtyIsMutable();
          avgTradeQty_.add(value);
          onChanged();
        } else {
          avgTradeQtyBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public Builder addAvgTradeQty(
          int index, AvgTradeQty value) {
        if (avgTradeQtyBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAvgTradeQtyIsMutable();
          avgTradeQty_.add(index, value);
          onChanged();
        } else {
          avgTradeQtyBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public Builder addAvgTradeQty(
          AvgTradeQty.Builder builderForValue) {
        if (avgTradeQtyBuilder_ == null) {
          ensureAvgTradeQtyIsMutable();
          avgTradeQty_.add(builderForValue.build());
          onChanged();
        } else {
          avgTradeQtyBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public Builder addAvgTradeQty(
          int index, AvgTradeQty.Builder builderForValue) {
        if (avgTradeQtyBuilder_ == null) {
          ensureAvgTradeQtyIsMutable();
          avgTradeQty_.add(index, builderForValue.build());
          onChanged();
        } else {
          avgTradeQtyBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public Builder addAllAvgTradeQty(
          Iterable<? extends AvgTradeQty> values) {
        // Makes the list private, then appends each element of values in iteration order.
        if (avgTradeQtyBuilder_ == null) {
          ensureAvgTradeQtyIsMutable();
          AbstractMessageLite.Builder.addAll(
              values, avgTradeQty_);
          onChanged();
        } else {
          avgTradeQtyBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public Builder clearAvgTradeQty() {
        // Resets to the shared empty list and clears bit 0x02, or empties the field builder in
        // place.
        if (avgTradeQtyBuilder_ == null) {
          avgTradeQty_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
        } else {
          avgTradeQtyBuilder_.clear();
        }
        return this;
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public Builder removeAvgTradeQty(int index) {
        if (avgTradeQtyBuilder_ == null) {
          ensureAvgTradeQtyIsMutable();
          avgTradeQty_.remove(index);
          onChanged();
        } else {
          avgTradeQtyBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public AvgTradeQty.Builder getAvgTradeQtyBuilder(
          int index) {
        // Switches the list to field-builder mode and returns the builder for the element at
        // index.
        return getAvgTradeQtyFieldBuilder().getBuilder(index);
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public AvgTradeQtyOrBuilder getAvgTradeQtyOrBuilder(
          int index) {
        if (avgTradeQtyBuilder_ == null) {
          return avgTradeQty_.get(index);  } else {
          return avgTradeQtyBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public List<? extends AvgTradeQtyOrBuilder>
           getAvgTradeQtyOrBuilderList() {
        if (avgTradeQtyBuilder_ != null) {
          return avgTradeQtyBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(avgTradeQty_);
        }
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public AvgTradeQty.Builder addAvgTradeQtyBuilder() {
        return getAvgTradeQtyFieldBuilder().addBuilder(
            AvgTradeQty.getDefaultInstance());
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public AvgTradeQty.Builder addAvgTradeQtyBuilder(
          int index) {
        return getAvgTradeQtyFieldBuilder().addBuilder(
            index, AvgTradeQty.getDefaultInstance());
      }
      /**
       * <pre>
       *result average trade quantity list
       * </pre>
       *
       * <code>repeated .proto.calc.AvgTradeQty avg_trade_qty = 2;</code>
       */
      public List<AvgTradeQty.Builder>
           getAvgTradeQtyBuilderList() {
        return getAvgTradeQtyFieldBuilder().getBuilderList();
      }
      private RepeatedFieldBuilderV3<
          AvgTradeQty, AvgTradeQty.Builder, AvgTradeQtyOrBuilder>
          getAvgTradeQtyFieldBuilder() {
        // Creates the repeated field builder from the current list and its ownership bit, then
        // nulls avgTradeQty_.
        if (avgTradeQtyBuilder_ == null) {
          avgTradeQtyBuilder_ = new RepeatedFieldBuilderV3<
              AvgTradeQty, AvgTradeQty.Builder, AvgTradeQtyOrBuilder>(
                  avgTradeQty_,
                  ((bitField0_ & 0x00000002) == 0x00000002),
                  getParentForChildren(),
                  isClean());
          avgTradeQty_ = null;
        }
        return avgTradeQtyBuilder_;
      }
      /**
       * Discards the given unknown fields and returns this builder.
       */
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return this;
      }

      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return this;
      }


      // @@protoc_insertion_point(builder_scope:proto.calc.GetAvgTradeQtyResp)
    }

    // @@protoc_insertion_point(class_scope:proto.calc.GetAvgTradeQtyResp)
    private static final GetAvgTradeQtyResp DEFAULT_INSTANCE;
    static {
      // Single all-default response used for identity checks in toBuilder and mergeFrom.
      DEFAULT_INSTANCE = new GetAvgTradeQtyResp();
    }

    public static GetAvgTradeQtyResp getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Stateless parser that runs the response parsing constructor.
     */
    private static final Parser<GetAvgTradeQtyResp>
        PARSER = new AbstractParser<GetAvgTradeQtyResp>() {
      public GetAvgTradeQtyResp parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new GetAvgTradeQtyResp(input, extensionRegistry);
      }
    };

    public static Parser<GetAvgTradeQtyResp> parser() {
      return PARSER;
    }

    @Override
    public Parser<GetAvgTradeQtyResp> getParserForType() {
      return PARSER;
    }

    public GetAvgTradeQtyResp getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read-only view of one result entry, shared by the message and its Builder.
   */
  public interface AvgTradeQtyOrBuilder extends
      // @@protoc_insertion_point(interface_extends:proto.calc.AvgTradeQty)
      MessageOrBuilder {

    /**
     * <pre>
     *trade instrument
     * </pre>
     *
     * <code>optional .message.Instrument instrument = 1;</code>
     */
    boolean hasInstrument();
    /**
     * <pre>
     *trade instrument
     * </pre>
     *
     * <code>optional .message.Instrument instrument = 1;</code>
     */
    PComponent.Instrument getInstrument();
    /**
     * <pre>
     *trade instrument
     * </pre>
     *
     * <code>optional .message.Instrument instrument = 1;</code>
     */
    PComponent.InstrumentOrBuilder getInstrumentOrBuilder();

    /**
     * <pre>
     *average trade quantity
     * </pre>
     *
     * <code>optional double trade_qty = 2;</code>
     */
    double getTradeQty();
  }
  /**
   * Protobuf type {@code proto.calc.AvgTradeQty}
   */
  public  static final class AvgTradeQty extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:proto.calc.AvgTradeQty)
      AvgTradeQtyOrBuilder {
  /**
   * Fixed serial version, as for the other two message classes.
   */
  private static final long serialVersionUID = 0L;
    // Use AvgTradeQty.newBuilder() to construct.
    private AvgTradeQty(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * The only scalar default is 0.0; instrument_ stays null, meaning absent.
     */
    private AvgTradeQty() {
      tradeQty_ = 0D;
    }

    /**
     * Empty, matching the parsing loop, which skips unknown tags.
     */
    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return UnknownFieldSet.getDefaultInstance();
    }
    /**
     * Parsing constructor for one result entry; it has no repeated field, so it needs no flag word
     * and no list freezing.
     */
    private AvgTradeQty(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!input.skipField(tag)) {
                done = true;
              }
              break;
            }
            // Tag 10 is field 1 as a length-delimited message; repeated occurrences are merged
            // into the earlier instrument.
            case 10: {
              PComponent.Instrument.Builder subBuilder = null;
              if (instrument_ != null) {
                subBuilder = instrument_.toBuilder();
              }
              instrument_ = input.readMessage(PComponent.Instrument.parser(), extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(instrument_);
                instrument_ = subBuilder.buildPartial();
              }

              break;
            }
            // Tag 17 is field 2 with wire type 1 (2 << 3 | 1), a fixed 64-bit value read as a
            // double.
            case 17: {

              tradeQty_ = input.readDouble();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      } finally {
        // Runs even when parsing fails, before the exception leaves the constructor.
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return PCalculator.internal_static_proto_calc_AvgTradeQty_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return PCalculator.internal_static_proto_calc_AvgTradeQty_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              AvgTradeQty.class, AvgTradeQty.Builder.class);
    }

    public static final int INSTRUMENT_FIELD_NUMBER = 1;
    /**
     * Null means no instrument; hasInstrument tests exactly this.
     */
    private PComponent.Instrument instrument_;
    /**
     * <pre>
     *trade instrument
     * </pre>
     *
     * <code>optional .message.Instrument instrument = 1;</code>
     */
    public boolean hasInstrument() {
      return instrument_ != null;
    }
    /**
     * <pre>
     *trade instrument
     * </pre>
     *
     * <code>optional .message.Instrument instrument = 1;</code>
     */
    public PComponent.Instrument getInstrument() {
      // Never null: an absent instrument reads as the default Instrument instance.
      return instrument_ == null ? PComponent.Instrument.getDefaultInstance() : instrument_;
    }
    /**
     * <pre>
     *trade instrument
     * </pre>
     *
     * <code>optional .message.Instrument instrument = 1;</code>
     */
    public PComponent.InstrumentOrBuilder getInstrumentOrBuilder() {
      return getInstrument();
    }

    public static final int TRADE_QTY_FIELD_NUMBER = 2;
    /**
     * Defaults to 0.0, which writeTo treats as absent.
     */
    private double tradeQty_;
    /**
     * <pre>
     *average trade quantity
     * </pre>
     *
     * <code>optional double trade_qty = 2;</code>
     */
    public double getTradeQty() {
      return tradeQty_;
    }

    private byte memoizedIsInitialized = -1;
    /**
     * No required fields, so after the first call the memo is 1 and the answer is always true.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes the instrument if present and the quantity if non-zero; an entry with neither
     * serialises to zero bytes.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (instrument_ != null) {
        output.writeMessage(1, getInstrument());
      }
      // Uses primitive double comparison, so -0.0 counts as zero and is not written, while NaN is
      // written because NaN != 0.
      if (tradeQty_ != 0D) {
        output.writeDouble(2, tradeQty_);
      }
    }

    /**
     * Cached size; a non-zero quantity always costs 9 bytes, one tag byte plus eight fixed bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (instrument_ != null) {
        size += CodedOutputStream
          .computeMessageSize(1, getInstrument());
      }
      if (tradeQty_ != 0D) {
        size += CodedOutputStream
          .computeDoubleSize(2, tradeQty_);
      }
      memoizedSize = size;
      return size;
    }

    /**
     * Equal when instrument presence and value match and the quantities have identical bit
     * patterns.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof AvgTradeQty)) {
        return super.equals(obj);
      }
      AvgTradeQty other = (AvgTradeQty) obj;

      boolean result = true;
      result = result && (hasInstrument() == other.hasInstrument());
      if (hasInstrument()) {
        result = result && getInstrument()
            .equals(other.getInstrument());
      }
      // Compares bit patterns, not values: NaN equals NaN here, while 0.0 and -0.0 are unequal.
      result = result && (
          Double.doubleToLongBits(getTradeQty())
          == Double.doubleToLongBits(
              other.getTradeQty()));
      return result;
    }

    /**
     * Memoised hash with the same mixing constants as the other messages; the quantity is hashed
     * through its bit pattern.
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptorForType().hashCode();
      if (hasInstrument()) {
        hash = (37 * hash) + INSTRUMENT_FIELD_NUMBER;
        hash = (53 * hash) + getInstrument().hashCode();
      }
      hash = (37 * hash) + TRADE_QTY_FIELD_NUMBER;
      // Hashes the long bit pattern so that it agrees with equals: equal bit patterns give equal
      // hashes.
      hash = (53 * hash) + Internal.hashLong(
          Double.doubleToLongBits(getTradeQty()));
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static AvgTradeQty parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static AvgTradeQty parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AvgTradeQty parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static AvgTradeQty parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AvgTradeQty parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static AvgTradeQty parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static AvgTradeQty parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static AvgTradeQty parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static AvgTradeQty parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static AvgTradeQty parseFrom(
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
    public static Builder newBuilder(AvgTradeQty prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * Empty builder for the default instance, otherwise a builder pre-filled by merging this
     * entry.
     */
    public Builder toBuilder() {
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
     * Protobuf type {@code proto.calc.AvgTradeQty}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:proto.calc.AvgTradeQty)
        AvgTradeQtyOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return PCalculator.internal_static_proto_calc_AvgTradeQty_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return PCalculator.internal_static_proto_calc_AvgTradeQty_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                AvgTradeQty.class, Builder.class);
      }

      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * The entry has no repeated field, so there is nothing to create eagerly and the flag check
       * has an empty body.
       */
      private void maybeForceBuilderInitialization() {
        if (AvgTradeQty.alwaysUseFieldBuilders) {
        }
      }
      /**
       * Drops any instrument field builder and resets the quantity to 0.0.
       */
      public Builder clear() {
        super.clear();
        if (instrumentBuilder_ == null) {
          instrument_ = null;
        } else {
          instrument_ = null;
          instrumentBuilder_ = null;
        }
        tradeQty_ = 0D;

        return this;
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return PCalculator.internal_static_proto_calc_AvgTradeQty_descriptor;
      }

      public AvgTradeQty getDefaultInstanceForType() {
        return AvgTradeQty.getDefaultInstance();
      }

      public AvgTradeQty build() {
        AvgTradeQty result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the instrument from whichever holder is active and the quantity directly; there is
       * no list to freeze.
       */
      public AvgTradeQty buildPartial() {
        AvgTradeQty result = new AvgTradeQty(this);
        if (instrumentBuilder_ == null) {
          result.instrument_ = instrument_;
        } else {
          result.instrument_ = instrumentBuilder_.build();
        }
        result.tradeQty_ = tradeQty_;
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
        if (other instanceof AvgTradeQty) {
          return mergeFrom((AvgTradeQty)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Merges other's instrument recursively if present and copies its quantity only when
       * non-zero, so a 0.0 in other never overwrites this builder's value.
       */
      public Builder mergeFrom(AvgTradeQty other) {
        if (other == AvgTradeQty.getDefaultInstance()) return this;
        if (other.hasInstrument()) {
          mergeInstrument(other.getInstrument());
        }
        // Primitive comparison: -0.0 compares equal to 0D, so a negative zero in other is not
        // copied.
        if (other.getTradeQty() != 0D) {
          setTradeQty(other.getTradeQty());
        }
        onChanged();
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Stream merge: parses one entry and merges it, merging partial data before rethrowing on
       * failure.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        AvgTradeQty parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (AvgTradeQty) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      /**
       * Instrument is held either here or in instrumentBuilder_; creating the field builder nulls
       * this field.
       */
      private PComponent.Instrument instrument_ = null;
      private SingleFieldBuilderV3<
          PComponent.Instrument, PComponent.Instrument.Builder, PComponent.InstrumentOrBuilder> instrumentBuilder_;
      /**
       * <pre>
       *trade instrument
       * </pre>
       *
       * <code>optional .message.Instrument instrument = 1;</code>
       */
      public boolean hasInstrument() {
        // Presence includes an existing field builder, so getInstrumentBuilder alone makes
        // hasInstrument true.
        return instrumentBuilder_ != null || instrument_ != null;
      }
      /**
       * <pre>
       *trade instrument
       * </pre>
       *
       * <code>optional .message.Instrument instrument = 1;</code>
       */
      public PComponent.Instrument getInstrument() {
        if (instrumentBuilder_ == null) {
          return instrument_ == null ? PComponent.Instrument.getDefaultInstance() : instrument_;
        } else {
          return instrumentBuilder_.getMessage();
        }
      }
      /**
       * <pre>
       *trade instrument
       * </pre>
       *
       * <code>optional .message.Instrument instrument = 1;</code>
       */
      public Builder setInstrument(PComponent.Instrument value) {
        // On the direct path null is rejected before any change.
        if (instrumentBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          instrument_ = value;
          onChanged();
        } else {
          instrumentBuilder_.setMessage(value);
        }

        return this;
      }
      /**
       * <pre>
       *trade instrument
       * </pre>
       *
       * <code>optional .message.Instrument instrument = 1;</code>
       */
      public Builder setInstrument(
          PComponent.Instrument.Builder builderForValue) {
        if (instrumentBuilder_ == null) {
          instrument_ = builderForValue.build();
          onChanged();
        } else {
          instrumentBuilder_.setMessage(builderForValue.build());
        }

        return this;
      }
      /**
       * <pre>
       *trade instrument
       * </pre>
       *
       * <code>optional .message.Instrument instrument = 1;</code>
       */
      public Builder mergeInstrument(PComponent.Instrument value) {
        // With an existing instrument, merges into a copy through a new builder; otherwise adopts
        // value directly.
        if (instrumentBuilder_ == null) {
          if (instrument_ != null) {
            instrument_ =
              PComponent.Instrument.newBuilder(instrument_).mergeFrom(value).buildPartial();
          } else {
            instrument_ = value;
          }
          onChanged();
        } else {
          instrumentBuilder_.mergeFrom(value);
        }

        return this;
      }
      /**
       * <pre>
       *trade instrument
       * </pre>
       *
       * <code>optional .message.Instrument instrument = 1;</code>
       */
      public Builder clearInstrument() {
        if (instrumentBuilder_ == null) {
          instrument_ = null;
          onChanged();
        } else {
          instrument_ = null;
          instrumentBuilder_ = null;
        }

        return this;
      }
      /**
       * <pre>
       *trade instrument
       * </pre>
       *
       * <code>optional .message.Instrument instrument = 1;</code>
       */
      public PComponent.Instrument.Builder getInstrumentBuilder() {
        
        // Switches the instrument to field-builder mode and returns its nested builder for
        // in-place editing.
        onChanged();
        return getInstrumentFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       *trade instrument
       * </pre>
       *
       * <code>optional .message.Instrument instrument = 1;</code>
       */
      public PComponent.InstrumentOrBuilder getInstrumentOrBuilder() {
        if (instrumentBuilder_ != null) {
          return instrumentBuilder_.getMessageOrBuilder();
        } else {
          return instrument_ == null ?
              PComponent.Instrument.getDefaultInstance() : instrument_;
        }
      }
      /**
       * <pre>
       *trade instrument
       * </pre>
       *
       * <code>optional .message.Instrument instrument = 1;</code>
       */
      private SingleFieldBuilderV3<
          PComponent.Instrument, PComponent.Instrument.Builder, PComponent.InstrumentOrBuilder> 
          getInstrumentFieldBuilder() {
        // Creates the single-field builder on first use from the current instrument or its
        // default, then nulls instrument_.
        if (instrumentBuilder_ == null) {
          instrumentBuilder_ = new SingleFieldBuilderV3<
              PComponent.Instrument, PComponent.Instrument.Builder, PComponent.InstrumentOrBuilder>(
                  getInstrument(),
                  getParentForChildren(),
                  isClean());
          instrument_ = null;
        }
        return instrumentBuilder_;
      }

      /**
       * Quantity stored as a plain double; any value, including NaN or a negative, is accepted by
       * the setter.
       */
      private double tradeQty_ ;
      /**
       * <pre>
       *average trade quantity
       * </pre>
       *
       * <code>optional double trade_qty = 2;</code>
       */
      public double getTradeQty() {
        return tradeQty_;
      }
      /**
       * <pre>
       *average trade quantity
       * </pre>
       *
       * <code>optional double trade_qty = 2;</code>
       */
      public Builder setTradeQty(double value) {
        
        // No range check: the value is stored as given and written whenever it is non-zero.
        tradeQty_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       *average trade quantity
       * </pre>
       *
       * <code>optional double trade_qty = 2;</code>
       */
      public Builder clearTradeQty() {
        
        tradeQty_ = 0D;
        onChanged();
        return this;
      }
      /**
       * Discards the given unknown fields, consistent with the parser and getUnknownFields.
       */
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return this;
      }

      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return this;
      }


      // @@protoc_insertion_point(builder_scope:proto.calc.AvgTradeQty)
    }

    // @@protoc_insertion_point(class_scope:proto.calc.AvgTradeQty)
    private static final AvgTradeQty DEFAULT_INSTANCE;
    static {
      // Single all-default entry used for identity checks in toBuilder and mergeFrom.
      DEFAULT_INSTANCE = new AvgTradeQty();
    }

    public static AvgTradeQty getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Stateless parser that runs the entry parsing constructor.
     */
    private static final Parser<AvgTradeQty>
        PARSER = new AbstractParser<AvgTradeQty>() {
      public AvgTradeQty parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new AvgTradeQty(input, extensionRegistry);
      }
    };

    public static Parser<AvgTradeQty> parser() {
      return PARSER;
    }

    @Override
    public Parser<AvgTradeQty> getParserForType() {
      return PARSER;
    }

    public AvgTradeQty getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Descriptor and accessor-table statics for the three messages; all are assigned once in the
   * static block below and read by every getDescriptor and internalGetFieldAccessorTable call.
   */
  private static final Descriptors.Descriptor
    internal_static_proto_calc_GetAvgTradeQtyReq_descriptor;
  private static final
    GeneratedMessageV3.FieldAccessorTable internal_static_proto_calc_GetAvgTradeQtyReq_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_proto_calc_GetAvgTradeQtyResp_descriptor;
  private static final
    GeneratedMessageV3.FieldAccessorTable internal_static_proto_calc_GetAvgTradeQtyResp_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_proto_calc_AvgTradeQty_descriptor;
  private static final
    GeneratedMessageV3.FieldAccessorTable internal_static_proto_calc_AvgTradeQty_fieldAccessorTable;

  /**
   * Returns the file descriptor built in the static block; it is valid only after this class has
   * been initialised.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final because it is assigned from inside the assigner callback rather than directly by the
   * static block.
   */
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor split into string chunks, which the library joins and parses; its
    // contents must stay consistent with the field numbers, wire types and names used by the
    // parsing and writing code above.
    String[] descriptorData = {
      "\n)proto/calculator/calculator_service.p" +
      "roto\022\nproto.calc\032\025proto/base/base.proto\032" +
      "\032proto/core/component.proto\"\300\002\n\021GetAvgTr" +
      "adeQtyReq\022\036\n\007op_user\030\001 \001(\0132\r.proto.OpUser" +
      "\022\022\n\nmarket_grp\030\002 \001(\t\022\027\n\017trading_day_num\030" +
      "\003 \001(\005\022%\n\035include_limit_up_down_all_day\030\004" +
      " \001(\010\022=\n\013weight_type\030\005 \001(\0162(.proto.calc.G" +
      "etAvgTradeQtyReq.WeightType\022\016\n\006weight\030\006 " +
      "\001(\005\022\'\n\ninstrument\030\007 \003(\0132\023.message.Instru" +
      "ment\"?\n\nWeightType\022\r\n\tUNDEFINED\020\000\022\014\n\010NO_",
      "DECRS\020\001\022\024\n\020DAY_BY_DAY_DECRS\020\002\"e\n\022GetAvgT" +
      "radeQtyResp\022\037\n\006status\030\001 \001(\0132\017.proto.OpSt" +
      "atus\022.\n\ravg_trade_qty\030\002 \003(\0132\027.proto.calc" +
      ".AvgTradeQty\"I\n\013AvgTradeQty\022\'\n\ninstrumen" +
      "t\030\001 \001(\0132\023.message.Instrument\022\021\n\ttrade_qt" +
      "y\030\002 \001(\0012d\n\021CalculatorService\022O\n\016GetAvgTr" +
      "adeQty\022\035.proto.calc.GetAvgTradeQtyReq\032\036.p" +
      "roto.calc.GetAvgTradeQtyRespB-\n\033cms.tmx." +
      "datatype.proto.calcB\013PCalculator\200\001\001b\006pro" +
      "to3"
    };
    // Callback that receives the built file descriptor and stores it; returning null means no
    // extension registry is supplied.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.    InternalDescriptorAssigner() {
          public ExtensionRegistry assignDescriptors(
              Descriptors.FileDescriptor root) {
            descriptor = root;
            return null;
          }
        };
    // Builds the file descriptor from the serialized data, resolving its references against the
    // two dependency descriptors, which must be available at this point.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          PBase.getDescriptor(),
          PComponent.getDescriptor(),
        }, assigner);
    // Message types are resolved by position: index 0 is the request, 1 the response and 2 the
    // result entry, matching the order the nested classes use.
    internal_static_proto_calc_GetAvgTradeQtyReq_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Field names in camel case; the accessor table pairs each with getter and setter names, for
    // example MarketGrp with getMarketGrp and setMarketGrp, so the order and spelling must match
    // the descriptor's fields.
    internal_static_proto_calc_GetAvgTradeQtyReq_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_proto_calc_GetAvgTradeQtyReq_descriptor,
        new String[] { "OpUser", "MarketGrp", "TradingDayNum", "IncludeLimitUpDownAllDay", "WeightType", "Weight", "Instrument", });
    // Response descriptor and its two-field accessor table, used by the response class for
    // reflection.
    internal_static_proto_calc_GetAvgTradeQtyResp_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_proto_calc_GetAvgTradeQtyResp_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_proto_calc_GetAvgTradeQtyResp_descriptor,
        new String[] { "Status", "AvgTradeQty", });
    // Result-entry descriptor and its two-field accessor table.
    internal_static_proto_calc_AvgTradeQty_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_proto_calc_AvgTradeQty_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_proto_calc_AvgTradeQty_descriptor,
        new String[] { "Instrument", "TradeQty", });
    // Calls the dependency descriptors again so that both dependency classes are initialised once
    // this class's initialisation finishes.
    PBase.getDescriptor();
    PComponent.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
