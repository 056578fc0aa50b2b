/*
 * Checks that the generated protobuf classes of the base, resource, common, misc, hierarchy, rbac,
 * post, user, broker, product and account schemas load together, and that a sample message of each
 * survives a write and a read. One test walks the push service's descriptor to see which .proto
 * file each method's request and response types come from. The other builds fourteen messages,
 * encodes each with toByteArray, parses it back with the message's own parser and compares with
 * equals, then unpacks the Any that the Notice carries. The two tests share no state and may run
 * in either order.
 */
package cms.tmx.datatype;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.protobuf.Any;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.PResource;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.datatype.proto.account.PPersonalAccnt;
import cms.tmx.datatype.proto.account.PSubAccnt;
import cms.tmx.datatype.proto.broker.PBroker;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.hierarchy.PPost;
import cms.tmx.datatype.proto.hierarchy.PRbac;
import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.product.PProduct;
import cms.tmx.datatype.proto.user.PUser;
import cms.tmx.datatype.proto.user.PUserControl;
import proto.misc.PushServiceOuterClass;

/** The base, account, hierarchy, user and misc schema (proto-A files). */
class ProtoATest {

	@Test
	void keptClassesBuildTheirDescriptorsOnTheseFiles() {
		// The kept push service class links against proto/base/base.proto and proto/misc/misc.proto
		// at class load; a type missing from those files would only resolve to a placeholder.
		for (Descriptors.MethodDescriptor method : PushServiceOuterClass.getDescriptor().getServices().get(0).getMethods()) {
			// Each method of the first service must take its request from misc.proto and answer
			// with a type from base.proto; the method name is the assertion message, so a failure
			// names the method. get(0) throws if the file declares no service at all.
			assertEquals("proto/misc/misc.proto", method.getInputType().getFile().getName(), method.getName());
			assertEquals("proto/base/base.proto", method.getOutputType().getFile().getName(), method.getName());
		}
	}

	@Test
	void messagesOfEachFileRoundTripThroughBytes() throws Exception {
		// One OpUser serves both as a plain sub-message and, packed into an Any, as the Notice's
		// object, so the unpack at the end has a known user id to compare.
		PBase.OpUser opUser = PBase.OpUser.newBuilder().setUserId("u1").setPostId("p1").setPort(8080).build();
		// The order of the list matters: index 3 must stay the Notice, because the last check
		// parses messages.get(3) as one.
		List<Message> messages = Arrays.asList(
				PBase.OpStatus.newBuilder().setStatus(1).setReason("ok").setData("id-1").build(),
				PResource.ResourceDetails.newBuilder().setBasketId("b1").setLeavesQty(12.5)
						.addLeg(PResource.LegDetails.newBuilder().setExtAccntId("e1").setSideValue(2)).build(),
				PCommon.CarryOver.newBuilder().setCarryTypeValue(1).setCarryYears(2.0).setFirstCarryDay("0101").build(),
				PMisc.Notice.newBuilder().setEventCode(7).setOpUser(opUser).setObject(Any.pack(opUser)).build(),
				PHierarchy.GetHierarchyReq.newBuilder().setOpUser(opUser).setPartyId("root")
						.setOption(PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING).build(),
				PRbac.GetFuncModulesReq.newBuilder().setOption(PRbac.GetFuncModulesReq.Option.SUBCLASS).build(),
				PPost.AssignRoleToPostReq.newBuilder().setPostId("p1").setRoleId("r1").setOption(PCommon.Operation.OP_DELETE).build(),
				PUser.GetUsersResp.newBuilder().addUser(PUser.User.newBuilder().setUserId("u1").setUserName("n")).build(),
				PUserControl.GetPwdCtrlResp.newBuilder().setPwdControl(PUserControl.PwdExpiredCtrl.newBuilder().setPwdExpiredDuration(90)).build(),
				PBroker.NewBrokerReq.newBuilder().setBroker(PBroker.Broker.newBuilder().setBrokerId("99").addBusinessTypes("stock")).build(),
				PProduct.Product.newBuilder().setProductId("f1").setNetValue(1.02).setShares(1e6).build(),
				PExtAccnt.ExtAccnt.newBuilder().setAccntId("a1").addCurrency("CNY").setIsExternalAccnt(true).build(),
				PPersonalAccnt.NewPersonalAccnt.newBuilder().setOwnedPartyId("p").addOwnedRoleIds("r").build(),
				PSubAccnt.SubAccnt.newBuilder().setExtAccntId("a1").setIsZero(1).build());
		// getParserForType picks each message's concrete parser at run time, so one loop covers
		// every type; equals on generated messages compares every field, including the nested leg,
		// repeated entries and the packed Any, and the full type name labels any failure.
		for (Message m : messages) {
			Message back = m.getParserForType().parseFrom(m.toByteArray());
			assertEquals(m, back, m.getDescriptorForType().getFullName());
		}
		// toByteString gives the same encoded bytes as toByteArray in another form; unpack then
		// requires the Any's type URL to name OpUser, and throws InvalidProtocolBufferException if
		// it names another message.
		PMisc.Notice notice = PMisc.Notice.parseFrom(messages.get(3).toByteString());
		// Reading u1 back shows that the packed payload came through the outer message's encoding
		// intact.
		assertEquals("u1", notice.getObject().unpack(PBase.OpUser.class).getUserId());
	}
}
