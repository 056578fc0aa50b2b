/*
 * Builds the protobuf file descriptor for proto/router/market_service.proto, whose readable text
 * declares a MarketService. Its calls cover login, logout, requests for accounts, contracts,
 * positions, order status and transaction records, signatures, supervision and password changes,
 * and each is answered with an OpStatus. A static initializer parses the serialized data, links it
 * to the base, maintenance, reference data and pre-trade descriptors, and stores the root through
 * an assigner callback. getDescriptor returns that stored root, and the extension methods leave
 * any registry unchanged.
 */
package proto.router;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.message.PPretrade;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.datatype.proto.PBase;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class MarketServiceOuterClass {

  private MarketServiceOuterClass() {

  }

  public static void registerAllExtensions(ExtensionRegistryLite registry) {

  }

  public static void registerAllExtensions(ExtensionRegistry registry) {
    // ExtensionRegistry is the more specific type, so the cast is what sends this call to the lite
    // overload rather than back into this method.
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;

  static {
    // Concatenated serialized descriptor; each readable name is preceded by its length, so
    // renaming a method or type here without updating that byte corrupts the data.
    String[] descriptorData = {
            "\n!proto/router/market_service.proto\022\014proto"
                    + ".router\032\025proto/base/base.proto\032\034proto/core"
                    + "/maintenance.proto\032\031proto/core/ref_data."
                    + "proto\032\032proto/core/pre_trade.proto2\242\005\n\rMar"
                    + "ketService\0221\n\007DoLogin\022\025.message.LoginReq"
                    + "uest\032\017.proto.OpStatus\0223\n\010DoLogout\022\026.messa"
                    + "ge.LogoutRequest\032\017.proto.OpStatus\022D\n\024DoR"
                    + "equestForAccounts\022\033.message.RequestForAc"
                    + "counts\032\017.proto.OpStatus\022F\n\025DoRequestForC"
                    + "ontracts\022\034.message.RequestForContracts\032\017"
                    + ".proto.OpStatus\022F\n\025DoRequestForPositions\022"
                    + "\034.message.RequestForPositions\032\017.proto.OpS"
                    + "tatus\022J\n\027DoRequestForOrderStatus\022\036.messa"
                    + "ge.RequestForOrderStatus\032\017.proto.OpStatu"
                    + "s\022L\n\030DoRequestForTransRecords\022\037.message."
                    + "RequestForTransRecords\032\017.proto.OpStatus\022"
                    + "2\n\013DoSignature\022\022.message.Signature\032\017.pro"
                    + "to.OpStatus\022D\n\017DoDeepSupervise\022 .message"
                    + ".UserAuthenticateRequest\032\017.proto.OpStatu"
                    + "s\022?\n\016DoModifyPasswd\022\034.message.ModifyPass"
                    + "wdRequest\032\017.proto.OpStatusB\003\200\001\001b\006proto3"
    };
    // Callback invoked by the library with the fully linked root descriptor.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          @Override
          public com.google.protobuf.ExtensionRegistry assignDescriptors(
              com.google.protobuf.Descriptors.FileDescriptor root) {
            descriptor = root;
            // Returning null skips the second parse that a non-null extension registry would
            // trigger.
            return null;
          }
        };
    // The dependency array supplies the four imported files; evaluating each getDescriptor
    // initializes that class first, and any dependency that cannot be resolved makes this call
    // throw and aborts initialization of this class.
    com.google.protobuf.Descriptors.FileDescriptor
        .internalBuildGeneratedFileFrom(descriptorData,
            new com.google.protobuf.Descriptors.FileDescriptor[] {
                PBase.getDescriptor(),
                PMainTenance.getDescriptor(),
                PRefData.getDescriptor(),
                PPretrade.getDescriptor(),
                    }, assigner);
        // Touches each dependency class again after linking; the returned descriptors are
        // discarded.
        PBase.getDescriptor();
        PMainTenance.getDescriptor();
        PRefData.getDescriptor();
        PPretrade.getDescriptor();
  }

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Returns the descriptor assigned during static initialization.
    return descriptor;
  }
}
