/*
 * Checks the message.* schema in three ways: the service descriptors built on it load and resolve
 * their request and response types, chosen messages and enum numbers read back as written, and
 * every top-level message of twenty-four generated outer classes survives a round trip with all of
 * its scalar and enum fields filled. The reflective test looks each outer class up by name, takes
 * its FileDescriptor, gets a builder from each message's default instance and fills the fields
 * with values from sample, which picks one by the field's Java type. The tests share no state.
 */
package cms.tmx.datatype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.protobuf.Any;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.calc.PCalculator;
import cms.tmx.datatype.proto.trade.PAccountService;
import cms.tmx.datatype.proto.trade.PMarketDataService;
import proto.router.MarketServiceOuterClass;
import proto.router.QuoteServiceOuterClass;

/** The message.* schema (proto-C): the kept classes that import it load, and its messages survive the wire. */
class ProtoCTest {

    @Test
    void keptClassesResolveTheirDependencies() {
        // each kept descriptor names messages (".message.LoginRequest", ".message.NewExtFundAccntReq" ...) that must
        // exist in the dependency files, or building the descriptor throws at class load
        List<FileDescriptor> kept = List.of(PAccountService.getDescriptor(), PMarketDataService.getDescriptor(),
                PCalculator.getDescriptor(), MarketServiceOuterClass.getDescriptor(),
                QuoteServiceOuterClass.getDescriptor(), proto.router.TradeServiceOuterClass.getDescriptor(),
                proto.trade.TradeServiceOuterClass.getDescriptor());
        // Reaching this loop already means every descriptor was built while List.of evaluated its
        // arguments; the not-null checks only guard that none of them came back null.
        for (FileDescriptor fd : kept) {
            assertNotNull(fd);
        }
        // The method is looked up by name through the service descriptor, and the short name of
        // its output type confirms that the dependency resolved to the real message.
        assertEquals("GetExtFundAccntsResp", PAccountService.getDescriptor().findServiceByName("AccountService")
                .findMethodByName("GetExtFundAccnts").getOutputType().getName());
    }

    @Test
    void orderRoundTripsThroughBytes() throws InvalidProtocolBufferException {
        // The Any carries an Instrument holding only a symbol, unlike the order's own instrument,
        // so the later unpack shows that it is the packed copy being read.
        PMessage.NewOrderSingle order = PMessage.NewOrderSingle.newBuilder()
                .setOpUser(PBase.OpUser.newBuilder().setUserId("u1"))
                .setInstrument(PComponent.Instrument.newBuilder().setSecurityId("600000").setMarket("XSHG"))
                .setSide(PField.Side.SIDE_BUY).setOrdType(PField.OrdType.ORD_TYPE_LIMIT)
                .setTif(PField.TimeInForce.TIF_DAY).setPositionEffect(PField.PositionEffect.PE_OPEN)
                .setPrice(10.25).setOrderQty(300L).setExtAccntId("E1")
                .setObject(Any.pack(PComponent.Instrument.newBuilder().setSymbol("x").build())).build();
        PMessage.NewOrderSingle back = PMessage.NewOrderSingle.parseFrom(order.toByteArray());
        assertEquals(order, back);
        // getSideValue gives the raw enum number, so 49 ties SIDE_BUY to the dictionary code BUY
        // 49 named in the next test.
        assertEquals(49, back.getSideValue());
        assertEquals("600000", back.getInstrument().getSecurityId());
        assertEquals("x", back.getObject().unpack(PComponent.Instrument.class).getSymbol());
    }

    @Test
    void enumCodesMatchTheDictionaryCodes() {
        // callers map the int codes of BsDict (BUY 49, SIDE_LEND 70, TIF_IOC 51, PE_CLOSE 67) with forNumber
        assertEquals(PField.Side.SIDE_SELL, PField.Side.forNumber(50));
        // forNumber maps a dictionary code to its constant and returns null for a number with no
        // constant, which assertEquals then reports as a mismatch.
        assertEquals(PField.Side.SIDE_LEND, PField.Side.forNumber(70));
        assertEquals(PField.TimeInForce.TIF_IOC, PField.TimeInForce.forNumber(51));
        assertEquals(PField.PositionEffect.PE_CLOSE, PField.PositionEffect.forNumber(67));
        assertEquals(PField.PositionSettingType.PST_COMMON_RESTRICTED, PField.PositionSettingType.forNumber(3));
    }

    @Test
    void queryResponsesRoundTripWithStatusPageAndRows() throws InvalidProtocolBufferException {
        // Two orders are added so that the count and the order of the repeated field can both be
        // checked: index 1 must be o2.
        POrderService.GetSingleOrdersResp resp = POrderService.GetSingleOrdersResp.newBuilder()
                .setStatus(PBase.OpStatus.newBuilder().setStatus(0).setReason("ok"))
                .setPage(PBase.Page.newBuilder().setPageSize(2).setIsLast(true))
                .addOrder(POrderService.SingleOrder.newBuilder().setOrderId("o1"))
                .addOrder(POrderService.SingleOrder.newBuilder().setOrderId("o2")).build();
        POrderService.GetSingleOrdersResp back = POrderService.GetSingleOrdersResp.parseFrom(resp.toByteArray());
        assertEquals(2, back.getOrderCount());
        assertEquals("o2", back.getOrder(1).getOrderId());
        assertEquals(true, back.getPage().getIsLast());

        // The instrument of a sub-position is a plain string field, unlike the Instrument message
        // of NewOrderSingle; only the first position's sub-account is checked.
        PPositionService.GetSubPositionsResp pos = PPositionService.GetSubPositionsResp.newBuilder()
                .addPosition(PPositionService.SubPosition.newBuilder().setInstrument("600000").setSubAccntId("S1"))
                .build();
        assertEquals("S1", PPositionService.GetSubPositionsResp.parseFrom(pos.toByteArray()).getPosition(0)
                .getSubAccntId());
    }

    @Test
    void everyMessageOfTheSchemaRoundTripsItsScalarFields() throws Exception {
        // accounts, market data, orders, positions ... : fill each scalar and enum field, write, read back
        String[] outers = { "PMainTenance", "POrderService", "PComponent", "PMessage", "PCcsExtra", "PAssetService",
                "PPositionService", "PFundAccntService", "PField", "PSecAccntService", "PBasketService", "PMarketData",
                "PCtpExtra", "PCcsRefdata", "PAccount", "PRefData", "PPostTrade", "PMarketService", "PCfetsRefdata",
                "PQuote", "PPartiesService", "PContractService", "PCtpRefdata", "PPretrade" };
        // Counts every message type visited, so the threshold at the end catches a shortened name
        // list or reflection that finds few types.
        int checked = 0;
        for (String name : outers) {
            // Each name must match a generated outer class exactly; a renamed class throws
            // ClassNotFoundException here and fails the test.
            Class<?> outer = Class.forName("cms.tmx.datatype.message." + name);
            FileDescriptor fd = (FileDescriptor) outer.getMethod("getDescriptor").invoke(null);
            // getMessageTypes lists only top-level messages, so nested message types are not
            // visited on their own.
            for (var type : fd.getMessageTypes()) {
                // Generated nested classes have the binary name Outer$Message, which is why '$'
                // joins the two names.
                Class<?> cls = Class.forName(outer.getName() + "$" + type.getName());
                // getDefaultInstance is static on each generated message, and newBuilderForType
                // gives a builder of the same concrete type, so setField and addRepeatedField
                // accept descriptor-typed values.
                Message.Builder b = ((Message) cls.getMethod("getDefaultInstance").invoke(null)).newBuilderForType();
                for (FieldDescriptor f : type.getFields()) {
                    // sample returns null for message, bytes and any other Java type it does not
                    // handle, so those fields stay unset and only scalars and enums are exercised.
                    Object v = sample(f);
                    if (v == null) {
                        continue;
                    }
                    // setField on a repeated field expects a whole list, so a single element is
                    // added instead.
                    if (f.isRepeated()) {
                        b.addRepeatedField(f, v);
                    } else {
                        // For fields in a oneof, setting each member in turn leaves only the last
                        // one set; the round trip compares whatever remains.
                        b.setField(f, v);
                    }
                }
                Message msg = b.build();
                // The full type name labels which of the many messages failed.
                assertEquals(msg, msg.getParserForType().parseFrom(msg.toByteArray()), type.getFullName());
                checked++;
            }
        }
        // Requires more than 200 messages across the 24 files, an average of more than about 8.3
        // per file.
        assertEquals(true, checked > 200);
    }

    /**
     * The values differ from the zero values of their types: 7, 1.5, true and "s".
     */
    private static Object sample(FieldDescriptor f) {
        switch (f.getJavaType()) {
        case INT: return 7;
        case LONG: return 7L;
        case DOUBLE: return 1.5;
        case FLOAT: return 1.5f;
        case BOOLEAN: return true;
        case STRING: return "s";
        // The enum's last value is chosen, so an enum with more than one value gets a constant
        // other than its first.
        case ENUM: return f.getEnumType().getValues().get(f.getEnumType().getValues().size() - 1);
        default: return null;
        }
    }
}
