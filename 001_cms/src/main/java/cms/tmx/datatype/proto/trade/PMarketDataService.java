/*
 * Builds and exposes the protobuf file descriptor for proto/service/marketdata_service.proto,
 * whose readable text declares a report service and a request service that exchange market data
 * requests and responses. The static initializer passes the serialized data and the base and
 * market data descriptors to the descriptor builder. The assigner stores the result in a static
 * field for getDescriptor to return.
 */
package cms.tmx.datatype.proto.trade;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class PMarketDataService {

  private PMarketDataService() {

  }

  public static void registerAllExtensions(ExtensionRegistryLite registry) {

  }

  public static void registerAllExtensions(ExtensionRegistry registry) {
    // The cast routes the call to the lite overload instead of back into this method.
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;

  static {
    // Binary length and tag bytes surround the readable names, so a hand edit that changes the
    // length of a name breaks parsing.
    String[] descriptorData = {
            "\n&proto/service/marketdata_service.proto\022\013p"
                    + "roto.trade\032\025proto/base/base.proto\032\033proto/"
                    + "core/marketdata.proto2]\n\027MarketDataRepor"
                    + "tService\022B\n\022OnMarketDataReport\022\033.message."
                    + "MarketDataResponse\032\017.proto.OpStatus2\270\001\n\030"
                    + "MarketDataRequestService\022N\n\023DoMarketData"
                    + "Request\022\032.message.MarketDataRequest\032\033.mes"
                    + "sage.MarketDataResponse\022L\n\021DoSubscribeMa"
                    + "rket\022\032.message.MarketDataRequest\032\033.messa"
                    + "ge.MarketDataResponseB5\n\034cms.tmx.datatyp"
                    + "e.proto.tradeB\022PMarketDataService\200\001\001b\006pr"
                    + "oto3"
    };
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          @Override
          public com.google.protobuf.ExtensionRegistry assignDescriptors(
              com.google.protobuf.Descriptors.FileDescriptor root) {
            descriptor = root;
            // Null means no extension registry is needed, so the data is parsed only once.
            return null;
          }
        };
    // Links against the base and market data descriptors; if the build throws here, static
    // initialization fails and the class cannot be used.
    com.google.protobuf.Descriptors.FileDescriptor
        .internalBuildGeneratedFileFrom(descriptorData,
            new com.google.protobuf.Descriptors.FileDescriptor[] {
                cms.tmx.datatype.proto.PBase
                    .getDescriptor(),
                cms.tmx.datatype.message.PMarketData
                    .getDescriptor(),
                    }, assigner);
    cms.tmx.datatype.proto.PBase.getDescriptor();
    cms.tmx.datatype.message.PMarketData.getDescriptor();
  }

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Returns the root saved by the assigner during static initialization.
    return descriptor;
  }
}
