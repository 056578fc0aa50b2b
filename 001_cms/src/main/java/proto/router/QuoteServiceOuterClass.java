/*
 * Builds the protobuf file descriptor for proto/router/quote_service.proto, whose readable text
 * declares a QuoteService. It covers quotes, quote cancels, responses, status reports, quote
 * requests and request rejects, each answered with an OpStatus. The static initializer links the
 * serialized data to the base, quote and maintenance descriptors, and the assigner stores the root
 * that getDescriptor returns.
 */
package proto.router;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.message.PQuote;
import cms.tmx.datatype.proto.PBase;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class QuoteServiceOuterClass {

  private QuoteServiceOuterClass() {

  }

  public static void registerAllExtensions(ExtensionRegistryLite registry) {

  }

  public static void registerAllExtensions(ExtensionRegistry registry) {
    // The cast selects the lite overload; calling with the unconverted reference would re-enter
    // this method.
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;

  static {
    // Length-prefixed binary data around readable names; keep name lengths in step with their
    // prefix bytes or parsing fails.
    String[] descriptorData = {
            "\n proto/router/quote_service.proto\022\014proto.r"
                    + "outer\032\025proto/base/base.proto\032\026proto/core/qu"
                    + "ote.proto\032\034proto/core/maintenance.proto2\362\002"
                    + "\n\014QuoteService\022*\n\007DoQuote\022\016.message.Quote"
                    + "\032\017.proto.OpStatus\0226\n\rDoQuoteCancel\022\024.mess"
                    + "age.QuoteCancel\032\017.proto.OpStatus\022:\n\017DoQu"
                    + "oteResponse\022\026.message.QuoteResponse\032\017.pr"
                    + "oto.OpStatus\022B\n\023DoQuoteStatusReport\022\032.me"
                    + "ssage.QuoteStatusReport\032\017.proto.OpStatus"
                    + "\0228\n\016DoQuoteRequest\022\025.message.QuoteRequest"
                    + "\032\017.proto.OpStatus\022D\n\024DoQuoteRequestRejec"
                    + "t\022\033.message.QuoteRequestReject\032\017.proto.O"
                    + "pStatusB\003\200\001\001b\006proto3"
    };
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          @Override
          public com.google.protobuf.ExtensionRegistry assignDescriptors(
              com.google.protobuf.Descriptors.FileDescriptor root) {
            // Saves the linked root in the static field.
            descriptor = root;
            // No extension registry is needed, so null avoids reparsing the data.
            return null;
          }
        };
    // Evaluating each dependency's getDescriptor initializes that class first; a failed build
    // throws here and makes this class unusable.
    com.google.protobuf.Descriptors.FileDescriptor
        .internalBuildGeneratedFileFrom(descriptorData,
            new com.google.protobuf.Descriptors.FileDescriptor[] {
                PBase.getDescriptor(),
                PQuote.getDescriptor(),
                PMainTenance.getDescriptor(),
                    }, assigner);
        PBase.getDescriptor();
        PQuote.getDescriptor();
        PMainTenance.getDescriptor();
  }

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Returns the descriptor built during static initialization.
    return descriptor;
  }
}
