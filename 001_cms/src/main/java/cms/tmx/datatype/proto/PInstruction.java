/*
 * Holds three protobuf enums (instruction type, instruction status and action status) and the file
 * descriptor that describes them. A static initializer builds that descriptor once, from
 * serialized data, when the outer class is first initialized. Each enum's getDescriptor picks its
 * own entry from the file descriptor by position: 0, 1 and 2. Each enum maps wire numbers to
 * constants through forNumber, which returns null for numbers it does not know. UNRECOGNIZED
 * stands in for values with no named constant and refuses getNumber. The value maps and the
 * descriptor lookups let protobuf runtime code convert between numbers, descriptors and constants
 * in both directions.
 */
package cms.tmx.datatype.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

/**
 * Holder class with no instance state; all members are static or nested enums, and the shared
 * state is the single file descriptor built in the static block below.
 */
public final class PInstruction {
    /**
     * Private so the holder can never be instantiated; callers only use its static members and
     * nested enums.
     */
    private PInstruction() {
    }

    /**
     * The body is empty, so nothing is added to the registry. Code that registers extensions for
     * many protobuf files can still call it uniformly.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    /**
     * The cast is needed only to pick the lite overload. Without it, the call would resolve back
     * to this same method and recurse until the stack overflows.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    /**
     * Protobuf enum {@code proto.InstructionType}
     *
     * <pre>
     * 指令基类
     * </pre>
     */
    public enum InstructionType
            implements ProtocolMessageEnum {
        /**
         * <code>INST_TYPE_UNDEFINED = 0;</code>
         */
        INST_TYPE_UNDEFINED(0),
        /**
         * <code>INST_TYPE_PORTFOLIO = 1;</code>
         */
        INST_TYPE_PORTFOLIO(1),
        /**
         * <code>INST_TYPE_SINGLE = 2;</code>
         */
        INST_TYPE_SINGLE(2),
        /**
         * <code>INST_TYPE_LIST = 4;</code>
         */
        INST_TYPE_LIST(4),
        /**
         * <pre>
         * 下面是算法类型的指令
         * </pre>
         *
         * <code>INST_TYPE_ALGORITHM = 8;</code>
         */
        INST_TYPE_ALGORITHM(8),
        /**
         * <code>INST_TYPE_LIST_ALGO = 12;</code>
         */
        INST_TYPE_LIST_ALGO(12),
        /**
         * <code>INST_TYPE_ADJ_POS_ALGO = 16;</code>
         */
        INST_TYPE_ADJ_POS_ALGO(16),
        /**
         * <pre>
         * 下面的指令为其它类型指令
         * </pre>
         *
         * <code>INST_TYPE_TRD_CPT_RPT = 32;</code>
         */
        INST_TYPE_TRD_CPT_RPT(32),
        /**
         * <code>INST_TYPE_FUTURE_SINGLE = 64;</code>
         */
        INST_TYPE_FUTURE_SINGLE(64),
        /**
         * Placeholder for a value whose number has no named constant. Its -1 never collides with a
         * declared number, forNumber never returns it, and getNumber throws for it. The declared
         * numbers are not contiguous: 12 equals 4 plus 8, but lookup matches exact numbers only
         * and never splits a value into parts.
         */
        UNRECOGNIZED(-1),
        ;

        /**
         * <code>INST_TYPE_UNDEFINED = 0;</code>
         */
        public static final int INST_TYPE_UNDEFINED_VALUE = 0;
        /**
         * <code>INST_TYPE_PORTFOLIO = 1;</code>
         */
        public static final int INST_TYPE_PORTFOLIO_VALUE = 1;
        /**
         * <code>INST_TYPE_SINGLE = 2;</code>
         */
        public static final int INST_TYPE_SINGLE_VALUE = 2;
        /**
         * <code>INST_TYPE_LIST = 4;</code>
         */
        public static final int INST_TYPE_LIST_VALUE = 4;
        /**
         * <pre>
         * 下面是算法类型的指令
         * </pre>
         *
         * <code>INST_TYPE_ALGORITHM = 8;</code>
         */
        public static final int INST_TYPE_ALGORITHM_VALUE = 8;
        /**
         * <code>INST_TYPE_LIST_ALGO = 12;</code>
         */
        public static final int INST_TYPE_LIST_ALGO_VALUE = 12;
        /**
         * <code>INST_TYPE_ADJ_POS_ALGO = 16;</code>
         */
        public static final int INST_TYPE_ADJ_POS_ALGO_VALUE = 16;
        /**
         * <pre>
         * 下面的指令为其它类型指令
         * </pre>
         *
         * <code>INST_TYPE_TRD_CPT_RPT = 32;</code>
         */
        public static final int INST_TYPE_TRD_CPT_RPT_VALUE = 32;
        /**
         * <code>INST_TYPE_FUTURE_SINGLE = 64;</code>
         */
        public static final int INST_TYPE_FUTURE_SINGLE_VALUE = 64;

        /**
         * Returns the number passed to the constructor, for example 4 for INST_TYPE_LIST and 64
         * for INST_TYPE_FUTURE_SINGLE. The check keeps the placeholder -1 from ever being
         * serialized as if it were a real value.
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
        public static InstructionType valueOf(int value) {
            // Kept only for older callers; it behaves exactly like forNumber, including returning
            // null for unknown numbers.
            return forNumber(value);
        }

        /**
         * Exact-match lookup from wire number to constant. forNumber(12) returns
         * INST_TYPE_LIST_ALGO. forNumber(3), forNumber(-1) and any other undeclared number fall to
         * default and return null rather than UNRECOGNIZED, so callers must handle null. A new
         * constant needs a matching case here, or its number will look unknown.
         */
        public static InstructionType forNumber(int value) {
            switch (value) {
                case 0:
                    return INST_TYPE_UNDEFINED;
                case 1:
                    return INST_TYPE_PORTFOLIO;
                case 2:
                    return INST_TYPE_SINGLE;
                case 4:
                    return INST_TYPE_LIST;
                case 8:
                    return INST_TYPE_ALGORITHM;
                case 12:
                    return INST_TYPE_LIST_ALGO;
                case 16:
                    return INST_TYPE_ADJ_POS_ALGO;
                case 32:
                    return INST_TYPE_TRD_CPT_RPT;
                case 64:
                    return INST_TYPE_FUTURE_SINGLE;
                default:
                    return null;
            }
        }

        /**
         * Exposes the number-to-constant map that protobuf runtime code uses when it parses enum
         * fields of this type.
         */
        public static Internal.EnumLiteMap<InstructionType>
        internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * Delegates to forNumber, so lookups through the map follow the same null-for-unknown rule
         * as direct calls.
         */
        private static final Internal.EnumLiteMap<
                InstructionType> internalValueMap =
                new Internal.EnumLiteMap<InstructionType>() {
                    public InstructionType findValueByNumber(int number) {
                        return InstructionType.forNumber(number);
                    }
                };

        /**
         * Indexes the descriptor's value list by ordinal(), so the declared order of the constants
         * must match the order of values in the descriptor. Reordering the constants would
         * silently return another constant's descriptor.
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
            // This enum is entry 0 in the file descriptor's enum list. The index must stay in step
            // with the position of this type in the serialized data.
            return PInstruction.getDescriptor().getEnumTypes().get(0);
        }

        /**
         * Cached once because values() returns a fresh copy of the array on every call. This
         * lookup table is read by position in valueOf(desc).
         */
        private static final InstructionType[]
                VALUES = values();

        /**
         * Converts a descriptor value back to a constant by its index in the descriptor. A
         * descriptor from a different enum type is rejected with an exception instead of being
         * mapped by position to an unrelated constant.
         */
        public static InstructionType valueOf(
                Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            // An index of -1 marks a descriptor value that is not among the declared ones, so it
            // maps to the placeholder instead of indexing the array out of bounds.
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        /**
         * Wire number for this constant, fixed at construction and returned by getNumber.
         */
        private final int value;

        InstructionType(int value) {
            this.value = value;
        }

        // @@protoc_insertion_point(enum_scope:proto.InstructionType)
    }

    /**
     * Protobuf enum {@code proto.InstructionStatus}
     *
     * <pre>
     * 指令状态
     * </pre>
     */
    public enum InstructionStatus
            implements ProtocolMessageEnum {
        /**
         * <code>INST_STATUS_UNDEFINED = 0;</code>
         */
        INST_STATUS_UNDEFINED(0),
        /**
         * <code>INST_STATUS_IN_APPROVAL = 5;</code>
         */
        INST_STATUS_IN_APPROVAL(5),
        /**
         * <code>INST_STATUS_DENIED = 6;</code>
         */
        INST_STATUS_DENIED(6),
        /**
         * <pre>
         * INST_STATUS_CANCELED = 7; 指令已被撤销
         * </pre>
         *
         * <code>INST_STATUS_CANCELED = 7;</code>
         */
        INST_STATUS_CANCELED(7),
        /**
         * <code>INST_STATUS_EXECUTING = 8;</code>
         */
        INST_STATUS_EXECUTING(8),
        /**
         * <code>INST_STATUS_ALLDONE = 9;</code>
         */
        INST_STATUS_ALLDONE(9),
        /**
         * <code>INST_STATUS_RISK_CALCULATING = 10;</code>
         */
        INST_STATUS_RISK_CALCULATING(10),
        /**
         * <code>INST_STATUS_RISK_CALCULATE_OK = 11;</code>
         */
        INST_STATUS_RISK_CALCULATE_OK(11),
        /**
         * <code>INST_STATUS_RISK_CALCULATE_FAILED = 12;</code>
         */
        INST_STATUS_RISK_CALCULATE_FAILED(12),
        /**
         * <code>INST_STATUS_REVIEWED = 13;</code>
         */
        INST_STATUS_REVIEWED(13),
        /**
         * <pre>
         * 指令已执行但是没有完全执行完毕
         * </pre>
         *
         * <code>INST_STATUS_PAUSED = 14;</code>
         */
        INST_STATUS_PAUSED(14),
        /**
         * <code>INST_STATUS_MODIFY = 15;</code>
         */
        INST_STATUS_MODIFY(15),
        /**
         * <code>INST_STATUS_CANCEL_APPROVING = 16;</code>
         */
        INST_STATUS_CANCEL_APPROVING(16),
        /**
         * <pre>
         * 后台系统使用的指令状态， 指令在门户跟前台系统中仍旧使用原来的状态
         * 指令正在分配给交易员.
         * </pre>
         *
         * <code>INST_STATUS_DISTRIBUTING = 17;</code>
         */
        INST_STATUS_DISTRIBUTING(17),
        /**
         * <pre>
         * 邮件发送指令状态
         * </pre>
         *
         * <code>INST_STATUS_MAIL_SEND_SUCCEEDED = 18;</code>
         */
        INST_STATUS_MAIL_SEND_SUCCEEDED(18),
        /**
         * <code>INST_STATUS_MAIL_SEND_FAILED = 19;</code>
         */
        INST_STATUS_MAIL_SEND_FAILED(19),
        /**
         * <code>INST_STATUS_MAIL_CANCEL_FAILED = 20;</code>
         */
        INST_STATUS_MAIL_CANCEL_FAILED(20),
        /**
         * Same placeholder role as in InstructionType. Declared numbers start at 0 and then jump
         * to 5, so forNumber(1) through forNumber(4) all return null, as do 21 and above.
         */
        UNRECOGNIZED(-1),
        ;

        /**
         * <code>INST_STATUS_UNDEFINED = 0;</code>
         */
        public static final int INST_STATUS_UNDEFINED_VALUE = 0;
        /**
         * <code>INST_STATUS_IN_APPROVAL = 5;</code>
         */
        public static final int INST_STATUS_IN_APPROVAL_VALUE = 5;
        /**
         * <code>INST_STATUS_DENIED = 6;</code>
         */
        public static final int INST_STATUS_DENIED_VALUE = 6;
        /**
         * <pre>
         * INST_STATUS_CANCELED = 7; 指令已被撤销
         * </pre>
         *
         * <code>INST_STATUS_CANCELED = 7;</code>
         */
        public static final int INST_STATUS_CANCELED_VALUE = 7;
        /**
         * <code>INST_STATUS_EXECUTING = 8;</code>
         */
        public static final int INST_STATUS_EXECUTING_VALUE = 8;
        /**
         * <code>INST_STATUS_ALLDONE = 9;</code>
         */
        public static final int INST_STATUS_ALLDONE_VALUE = 9;
        /**
         * <code>INST_STATUS_RISK_CALCULATING = 10;</code>
         */
        public static final int INST_STATUS_RISK_CALCULATING_VALUE = 10;
        /**
         * <code>INST_STATUS_RISK_CALCULATE_OK = 11;</code>
         */
        public static final int INST_STATUS_RISK_CALCULATE_OK_VALUE = 11;
        /**
         * <code>INST_STATUS_RISK_CALCULATE_FAILED = 12;</code>
         */
        public static final int INST_STATUS_RISK_CALCULATE_FAILED_VALUE = 12;
        /**
         * <code>INST_STATUS_REVIEWED = 13;</code>
         */
        public static final int INST_STATUS_REVIEWED_VALUE = 13;
        /**
         * <pre>
         * 指令已执行但是没有完全执行完毕
         * </pre>
         *
         * <code>INST_STATUS_PAUSED = 14;</code>
         */
        public static final int INST_STATUS_PAUSED_VALUE = 14;
        /**
         * <code>INST_STATUS_MODIFY = 15;</code>
         */
        public static final int INST_STATUS_MODIFY_VALUE = 15;
        /**
         * <code>INST_STATUS_CANCEL_APPROVING = 16;</code>
         */
        public static final int INST_STATUS_CANCEL_APPROVING_VALUE = 16;
        /**
         * <pre>
         * 后台系统使用的指令状态， 指令在门户跟前台系统中仍旧使用原来的状态
         * 指令正在分配给交易员.
         * </pre>
         *
         * <code>INST_STATUS_DISTRIBUTING = 17;</code>
         */
        public static final int INST_STATUS_DISTRIBUTING_VALUE = 17;
        /**
         * <pre>
         * 邮件发送指令状态
         * </pre>
         *
         * <code>INST_STATUS_MAIL_SEND_SUCCEEDED = 18;</code>
         */
        public static final int INST_STATUS_MAIL_SEND_SUCCEEDED_VALUE = 18;
        /**
         * <code>INST_STATUS_MAIL_SEND_FAILED = 19;</code>
         */
        public static final int INST_STATUS_MAIL_SEND_FAILED_VALUE = 19;
        /**
         * <code>INST_STATUS_MAIL_CANCEL_FAILED = 20;</code>
         */
        public static final int INST_STATUS_MAIL_CANCEL_FAILED_VALUE = 20;

        /**
         * Returns the constructor number, for example 14 for INST_STATUS_PAUSED. It throws only
         * for UNRECOGNIZED, whose -1 is not a real status.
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
        public static InstructionStatus valueOf(int value) {
            // Older entry point that simply forwards to forNumber, with the same null result for
            // unknown numbers.
            return forNumber(value);
        }

        /**
         * Exact-match switch from status number to constant. forNumber(17) returns
         * INST_STATUS_DISTRIBUTING, while forNumber(4) returns null because no status uses that
         * number. A new status needs both a constant and a case here.
         */
        public static InstructionStatus forNumber(int value) {
            switch (value) {
                case 0:
                    return INST_STATUS_UNDEFINED;
                case 5:
                    return INST_STATUS_IN_APPROVAL;
                case 6:
                    return INST_STATUS_DENIED;
                case 7:
                    return INST_STATUS_CANCELED;
                case 8:
                    return INST_STATUS_EXECUTING;
                case 9:
                    return INST_STATUS_ALLDONE;
                case 10:
                    return INST_STATUS_RISK_CALCULATING;
                case 11:
                    return INST_STATUS_RISK_CALCULATE_OK;
                case 12:
                    return INST_STATUS_RISK_CALCULATE_FAILED;
                case 13:
                    return INST_STATUS_REVIEWED;
                case 14:
                    return INST_STATUS_PAUSED;
                case 15:
                    return INST_STATUS_MODIFY;
                case 16:
                    return INST_STATUS_CANCEL_APPROVING;
                case 17:
                    return INST_STATUS_DISTRIBUTING;
                case 18:
                    return INST_STATUS_MAIL_SEND_SUCCEEDED;
                case 19:
                    return INST_STATUS_MAIL_SEND_FAILED;
                case 20:
                    return INST_STATUS_MAIL_CANCEL_FAILED;
                default:
                    return null;
            }
        }

        /**
         * Map used by the protobuf runtime to resolve status numbers while parsing.
         */
        public static Internal.EnumLiteMap<InstructionStatus>
        internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * Wraps forNumber, so map lookups and direct lookups always agree, including on null for
         * gaps such as 1 to 4.
         */
        private static final Internal.EnumLiteMap<
                InstructionStatus> internalValueMap =
                new Internal.EnumLiteMap<InstructionStatus>() {
                    public InstructionStatus findValueByNumber(int number) {
                        return InstructionStatus.forNumber(number);
                    }
                };

        /**
         * Relies on the declared constant order matching the descriptor's value order, since
         * ordinal() is used as the index.
         */
        public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            return getDescriptor().getValues().get(ordinal());
        }

        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }

        /**
         * This enum is entry 1 in the file descriptor's enum list, so it depends on the position
         * of this type in the serialized data.
         */
        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            return PInstruction.getDescriptor().getEnumTypes().get(1);
        }

        /**
         * Cached array of constants, indexed by descriptor position in valueOf(desc); caching
         * avoids the copy that values() makes on every call.
         */
        private static final InstructionStatus[]
                VALUES = values();

        /**
         * Reverse mapping from descriptor to constant. It throws if the descriptor belongs to
         * another enum type, and it yields UNRECOGNIZED when the descriptor index is -1.
         */
        public static InstructionStatus valueOf(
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
         * Status number supplied by each constant's declaration.
         */
        private final int value;

        InstructionStatus(int value) {
            this.value = value;
        }

        // @@protoc_insertion_point(enum_scope:proto.InstructionStatus)
    }

    /**
     * Protobuf enum {@code proto.ActionStatus}
     *
     * <pre>
     * 针对指令更新类型的指令，在数据库中需要记录相应的状态来区分该指令是否处于有效
     * 的状态，即在后台进行行情自动恢复时候是否需要进行撮合
     * </pre>
     */
    public enum ActionStatus
            implements ProtocolMessageEnum {
        /**
         * <code>kActionStatusUndefined = 0;</code>
         */
        kActionStatusUndefined(0),
        /**
         * <code>kNoExecuteOrder = 1;</code>
         */
        kNoExecuteOrder(1),
        /**
         * <code>kExecutedOrder = 2;</code>
         */
        kExecutedOrder(2),
        /**
         * <code>kNoExecuteCancel = 3;</code>
         */
        kNoExecuteCancel(3),
        /**
         * <code>kExecutedCancel = 4;</code>
         */
        kExecutedCancel(4),
        /**
         * Placeholder for action numbers with no named constant. Declared numbers run contiguously
         * from 0 to 4, so any other number is unknown to forNumber.
         */
        UNRECOGNIZED(-1),
        ;

        /**
         * <code>kActionStatusUndefined = 0;</code>
         */
        public static final int kActionStatusUndefined_VALUE = 0;
        /**
         * <code>kNoExecuteOrder = 1;</code>
         */
        public static final int kNoExecuteOrder_VALUE = 1;
        /**
         * <code>kExecutedOrder = 2;</code>
         */
        public static final int kExecutedOrder_VALUE = 2;
        /**
         * <code>kNoExecuteCancel = 3;</code>
         */
        public static final int kNoExecuteCancel_VALUE = 3;
        /**
         * <code>kExecutedCancel = 4;</code>
         */
        public static final int kExecutedCancel_VALUE = 4;

        /**
         * Returns the stored action number, for example 2 for kExecutedOrder. It throws for
         * UNRECOGNIZED so that -1 is never written out.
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
        public static ActionStatus valueOf(int value) {
            // Forwarding alias of forNumber, with the same result, null, for unknown numbers.
            return forNumber(value);
        }

        /**
         * Maps 0 to 4 to the five declared actions. For example, forNumber(3) returns
         * kNoExecuteCancel, while forNumber(5) and negative numbers return null.
         */
        public static ActionStatus forNumber(int value) {
            switch (value) {
                case 0:
                    return kActionStatusUndefined;
                case 1:
                    return kNoExecuteOrder;
                case 2:
                    return kExecutedOrder;
                case 3:
                    return kNoExecuteCancel;
                case 4:
                    return kExecutedCancel;
                default:
                    return null;
            }
        }

        /**
         * Runtime-facing map for resolving action numbers while parsing.
         */
        public static Internal.EnumLiteMap<ActionStatus>
        internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * Shares forNumber's logic, so no second mapping table needs to be kept in sync.
         */
        private static final Internal.EnumLiteMap<
                ActionStatus> internalValueMap =
                new Internal.EnumLiteMap<ActionStatus>() {
                    public ActionStatus findValueByNumber(int number) {
                        return ActionStatus.forNumber(number);
                    }
                };

        /**
         * The ordinal-based index assumes the constants are declared in the same order as the
         * descriptor lists them.
         */
        public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            return getDescriptor().getValues().get(ordinal());
        }

        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }

        /**
         * This enum is entry 2, the last of the three enum types read from the file descriptor.
         */
        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            return PInstruction.getDescriptor().getEnumTypes().get(2);
        }

        /**
         * Position-indexed lookup table used by valueOf(desc), built once because values() copies
         * on each call.
         */
        private static final ActionStatus[]
                VALUES = values();

        /**
         * Converts a descriptor value to its constant by index, after confirming that the
         * descriptor belongs to this enum type.
         */
        public static ActionStatus valueOf(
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

        private final int value;

        ActionStatus(int value) {
            this.value = value;
        }

        // @@protoc_insertion_point(enum_scope:proto.ActionStatus)
    }

    /**
     * Returns the descriptor built in the static block. Each nested enum's getDescriptor calls
     * this method, which forces this class to initialize first. forNumber and getNumber do not
     * touch the descriptor at all.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    /**
     * Written exactly once, by the assigner callback during class initialization, and only read
     * afterwards.
     */
    private static Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized form of the file descriptor, split across concatenated literals. It must stay
        // byte-for-byte intact: any change would either fail to build or shift the enum entries
        // that the three getDescriptor methods read by index.
        String[] descriptorData = {
                "\n\034proto/base/instruction.proto\022\005proto*\363\001\n" +
                        "\017InstructionType\022\027\n\023INST_TYPE_UNDEFINED\020\000\022" +
                        "\027\n\023INST_TYPE_PORTFOLIO\020\001\022\024\n\020INST_TYPE_SIN" +
                        "GLE\020\002\022\022\n\016INST_TYPE_LIST\020\004\022\027\n\023INST_TYPE_A" +
                        "LGORITHM\020\010\022\027\n\023INST_TYPE_LIST_ALGO\020\014\022\032\n\026I" +
                        "NST_TYPE_ADJ_POS_ALGO\020\020\022\031\n\025INST_TYPE_TRD_" +
                        "CPT_RPT\020 \022\033\n\027INST_TYPE_FUTURE_SINGLE\020@*\222\004" +
                        "\n\021InstructionStatus\022\031\n\025INST_STATUS_UNDEFI" +
                        "NED\020\000\022\033\n\027INST_STATUS_IN_APPROVAL\020\005\022\026\n\022INS" +
                        "T_STATUS_DENIED\020\006\022\030\n\024INST_STATUS_CANCELE" +
                        "D\020\007\022\031\n\025INST_STATUS_EXECUTING\020\010\022\027\n\023INST_ST" +
                        "ATUS_ALLDONE\020\t\022 \n\034INST_STATUS_RISK_CALCUL" +
                        "ATING\020\n\022!\n\035INST_STATUS_RISK_CALCULATE_OK\020" +
                        "\013\022%\n!INST_STATUS_RISK_CALCULATE_FAILED\020\014\022" +
                        "\030\n\024INST_STATUS_REVIEWED\020\r\022\026\n\022INST_STATUS_" +
                        "PAUSED\020\016\022\026\n\022INST_STATUS_MODIFY\020\017\022 \n\034INST" +
                        "_STATUS_CANCEL_APPROVING\020\020\022\034\n\030INST_STATUS" +
                        "_DISTRIBUTING\020\021\022#\n\037INST_STATUS_MAIL_SEND" +
                        "_SUCCEEDED\020\022\022 \n\034INST_STATUS_MAIL_SEND_FA" +
                        "ILED\020\023\022\"\n\036INST_STATUS_MAIL_CANCEL_FAILED\020" +
                        "\024*~\n\014ActionStatus\022\032\n\026kActionStatusUndefin" +
                        "ed\020\000\022\023\n\017kNoExecuteOrder\020\001\022\022\n\016kExecutedOrd" +
                        "er\020\002\022\024\n\020kNoExecuteCancel\020\003\022\023\n\017kExecutedCa" +
                        "ncel\020\004B9\n\026cms.tmx.datatype.protoB\014PInstru" +
                        "ctionZ\021proto/instructionb\006proto3"
        };
        // Callback through which the protobuf library hands back the built descriptor. Storing it
        // here is what makes getDescriptor return a non-null value.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    // Returning null tells the library that no extension registry needs to be
                    // applied for this file.
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        descriptor = root;
                        return null;
                    }
                };
        // Parses the serialized data into a FileDescriptor with an empty dependency array, then
        // passes the result to the assigner. Because this runs in the static initializer, it
        // happens once, before any descriptor lookup can return.
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                        }, assigner);
    }

    // @@protoc_insertion_point(outer_class_scope)
}
