/*
 * Builds the protobuf file descriptor for proto/router/trade_service.proto, whose readable text
 * declares a TradeService for single new orders, cancel requests, status requests and trade
 * capture reports, each answered with an OpStatus. The static initializer links the serialized
 * data to the base, message, maintenance and post-trade descriptors. The assigner stores the root
 * that getDescriptor returns.
 */
package proto.router;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.datatype.proto.PBase;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class TradeServiceOuterClass {

  private TradeServiceOuterClass() {

  }

  public static void registerAllExtensions(ExtensionRegistryLite registry) {

  }

  public static void registerAllExtensions(ExtensionRegistry registry) {
    // The cast routes to the lite overload; without it this method would call itself until the
    // stack overflows.
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;

  static {
    // Readable names sit between binary length and tag bytes, so renaming anything here by hand
    // breaks the framing.
    String[] descriptorData = {
            "\n proto/router/trade_service.proto\022\014proto.r"
                    + "outer\032\025proto/base/base.proto\032\030proto/core/m"
                    + "essage.proto\032\034proto/core/maintenance.prot"
                    + "o\032\033proto/core/post_trade.proto2\236\002\n\014Trade"
                    + "Service\022<\n\020DoNewOrderSingle\022\027.message.Ne"
                    + "wOrderSingle\032\017.proto.OpStatus\022D\n\024DoOrder"
                    + "CancelRequest\022\033.message.OrderCancelReque"
                    + "st\032\017.proto.OpStatus\022D\n\024DoOrderStatusRequ"
                    + "est\022\033.message.OrderStatusRequest\032\017.proto"
                    + ".OpStatus\022D\n\024DoTradeCaptureReport\022\033.mess"
                    + "age.TradeCaptureReport\032\017.proto.OpStatusB"
                    + "\003\200\001\001b\006proto3"
    };
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          @Override
          public com.google.protobuf.ExtensionRegistry assignDescriptors(
              com.google.protobuf.Descriptors.FileDescriptor root) {
            // Records the linked root for getDescriptor.
            descriptor = root;
            // Returning null skips the reparse that a non-null extension registry would trigger.
            return null;
          }
        };
    // Links against four imported descriptors, each built first by its own class initializer; if
    // linking fails the exception escapes the static initializer.
    com.google.protobuf.Descriptors.FileDescriptor
        .internalBuildGeneratedFileFrom(descriptorData,
            new com.google.protobuf.Descriptors.FileDescriptor[] {
                PBase.getDescriptor(),
                PMessage.getDescriptor(),
                PMainTenance.getDescriptor(),
                PPostTrade.getDescriptor()
                    }, assigner);
        PBase.getDescriptor();
        PMessage.getDescriptor();
        PMainTenance.getDescriptor();
        PPostTrade.getDescriptor();
  }

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Returns the descriptor assigned during static initialization.
    return descriptor;
  }
}
