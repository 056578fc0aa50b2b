/*
 * Builds the protobuf file descriptor for proto/service/push_service.proto, whose readable text
 * declares a PushService with subscribe, unsubscribe, heartbeat and notice calls that each return
 * an OpStatus. The static initializer links the serialized data against the base and misc
 * descriptors. The assigner saves the root so that getDescriptor can return it.
 */
package proto.misc;

import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class PushServiceOuterClass {

  private PushServiceOuterClass() {

  }

  public static void registerAllExtensions(ExtensionRegistryLite registry) {

  }

  public static void registerAllExtensions(ExtensionRegistry registry) {
    // Without the cast, overload resolution would pick this method again and recurse without end.
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;

  static {
    // Serialized descriptor data; only the readable names may be edited with care, because the
    // bytes around them encode lengths and field tags.
    String[] descriptorData = {
            "\n proto/service/push_service.proto\022\nprot"
                    + "o.misc\032\025proto/base/base.proto\032\025proto/misc/"
                    + "misc.proto2\356\001\n\013PushService\0226\n\tSubscribe"
                    + "\022\030.proto.misc.SubscribeReq\032\017.proto.OpSta"
                    + "tus\022:\n\013Unsubscribe\022\032.proto.misc.Unsubscr"
                    + "ibeReq\032\017.proto.OpStatus\022:\n\tHeartbeat\022\034.p"
                    + "roto.misc.MiscHeartbeatReq\032\017.proto.OpSta"
                    + "tus\022/\n\010OnNotice\022\022.proto.misc.Notice\032\017.pro"
                    + "to.OpStatusB\003\200\001\001b\006proto3"
    };
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          @Override
          public com.google.protobuf.ExtensionRegistry assignDescriptors(
              com.google.protobuf.Descriptors.FileDescriptor root) {
            // Stores the linked root for getDescriptor.
            descriptor = root;
            return null;
          }
        };
    // Naming PBase and PMisc here forces their classes to initialize and build their descriptors
    // before this file is linked against them.
    com.google.protobuf.Descriptors.FileDescriptor
        .internalBuildGeneratedFileFrom(descriptorData,
            new com.google.protobuf.Descriptors.FileDescriptor[] {
                PBase.getDescriptor(),
                PMisc.getDescriptor(),
                    }, assigner);
        PBase.getDescriptor();
        PMisc.getDescriptor();
  }

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
}
