/*
 * Builds and holds the protobuf file descriptor for proto/service/account_service.proto, whose
 * readable text declares an AccountService for external and sub fund and security accounts and an
 * OrderService for executions, orders, quotes and baskets. A static initializer hands the
 * serialized data and the descriptors of the five files it imports to
 * FileDescriptor.internalBuildGeneratedFileFrom. An assigner callback stores the resulting root in
 * a private static field, which getDescriptor returns. The initializer runs on first use of the
 * class, so the field is set by the time another class calls getDescriptor. The
 * extension-registration methods share this static surface but add nothing to a registry.
 */
package cms.tmx.datatype.proto.trade;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class PAccountService {

  /**
   * Every member is static, so the private constructor stops instances from being made.
   */
  private PAccountService() {

  }

  /**
   * The body is empty, so any registry passed in, including null, is left unchanged.
   */
  public static void registerAllExtensions(ExtensionRegistryLite registry) {

  }

  /**
   * Accepts the full registry type and forwards it to the lite overload.
   */
  public static void registerAllExtensions(ExtensionRegistry registry) {
    // The cast selects the ExtensionRegistryLite overload; without it this call would resolve to
    // this same, more specific method and recurse until the stack overflows.
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  /**
   * Set once, from the assigner callback during static initialization; it cannot be final because
   * it is assigned inside the anonymous class rather than directly in the initializer.
   */
  private static com.google.protobuf.Descriptors.FileDescriptor
          descriptor;

  static {
    // Serialized descriptor split across concatenated literals; the readable names sit between
    // binary length and tag bytes, so changing a name by hand without updating those bytes
    // corrupts the data and makes the build below fail.
    String[] descriptorData = {
        "\n#proto/service/account_service.proto\022\013pr"
            + "oto.trade\032\025proto/base/base.proto\032&proto/"
            + "service/fund_accnt_service.proto\032%proto/"
            + "service/sec_accnt_service.proto\032!proto/"
            + "service/order_service.proto\032\"proto/serv"
            + "ice/basket_service.proto2\341\t\n\016AccountSer"
            + "vice\022?\n\017NewExtFundAccnt\022\033.message.NewEx"
            + "tFundAccntReq\032\017.proto.OpStatus\022E\n\022Delet"
            + "eExtFundAccnt\022\036.message.DeleteExtFundAc"
            + "cntReq\032\017.proto.OpStatus\022E\n\022UpdateExtFund"
            + "Accnt\022\036.message.UpdateExtFundAccntReq\032\017"
            + ".proto.OpStatus\022O\n\020GetExtFundAccnts\022\034.me"
            + "ssage.GetExtFundAccntsReq\032\035.message.GetE"
            + "xtFundAccntsResp\022a\n\026GetExtFundAccntDetai"
            + "ls\022\".message.GetExtFundAccntDetailsReq\032"
            + "#.message.GetExtFundAccntDetailsResp\022=\n\016"
            + "NewExtSecAccnt\022\032.message.NewExtSecAccntR"
            + "eq\032\017.proto.OpStatus\022C\n\021DeleteExtSecAccnt"
            + "\022\035.message.DeleteExtSecAccntReq\032\017.proto."
            + "OpStatus\022C\n\021UpdateExtSecAccnt\022\035.message."
            + "UpdateExtSecAccntReq\032\017.proto.OpStatus\022L\n"
            + "\017GetExtSecAccnts\022\033.message.GetExtSecAccnt"
            + "sReq\032\034.message.GetExtSecAccntsResp\022?\n\017Ne"
            + "wSubFundAccnt\022\033.message.NewSubFundAccntR"
            + "eq\032\017.proto.OpStatus\022E\n\022DeleteSubFundAccn"
            + "t\022\036.message.DeleteSubFundAccntReq\032\017.prot"
            + "o.OpStatus\022E\n\022UpdateSubFundAccnt\022\036.messa"
            + "ge.UpdateSubFundAccntReq\032\017.proto.OpStatu"
            + "s\022O\n\020GetSubFundAccnts\022\034.message.GetSubFun"
            + "dAccntsReq\032\035.message.GetSubFundAccntsRes"
            + "p\022=\n\016NewSubSecAccnt\022\032.message.NewSubSecAc"
            + "cntReq\032\017.proto.OpStatus\022C\n\021DeleteSubSecA"
            + "ccnt\022\035.message.DeleteSubSecAccntReq\032\017.pr"
            + "oto.OpStatus\022C\n\021UpdateSubSecAccnt\022\035.mess"
            + "age.UpdateSubSecAccntReq\032\017.proto.OpStatu"
            + "s\022L\n\017GetSubSecAccnts\022\033.message.GetSubSecA"
            + "ccntsReq\032\034.message.GetSubSecAccntsResp2\373"
            + "\005\n\014OrderService\022F\n\rGetExecutions\022\031.messa"
            + "ge.GetExecutionsReq\032\032.message.GetExecuti"
            + "onsResp\022L\n\017GetSingleOrders\022\033.message.GetS"
            + "ingleOrdersReq\032\034.message.GetSingleOrdersR"
            + "esp\022I\n\016GetCrossOrders\022\032.message.GetCrossO"
            + "rdersReq\032\033.message.GetCrossOrdersResp\022F\n"
            + "\rGetListOrders\022\031.message.GetListOrdersReq"
            + "\032\032.message.GetListOrdersResp\022:\n\tGetQuotes"
            + "\022\025.message.GetQuotesReq\032\026.message.GetQuot"
            + "esResp\0229\n\tNewBasket\022\025.message.NewBasketReq"
            + "\032\025.message.NewBasketRsp\0229\n\014UpdateBasket\022\030"
            + ".message.UpdateBasketReq\032\017.proto.OpStatus"
            + "\0229\n\014DeleteBasket\022\030.message.DeleteBasketRe"
            + "q\032\017.proto.OpStatus\022<\n\nGetBaskets\022\026.messag"
            + "e.GetBasketsReq\032\026.message.GetBasketsRsp\022"
            + "N\n\020GetBasketSecList\022\034.message.GetBasketSe"
            + "cListReq\032\034.message.GetBasketSecListRsp\022G\n"
            + "\023UpdateBasketSecList\022\037.message.UpdateBask"
            + "etSecListReq\032\017.proto.OpStatusB2\n\034cms.tmx"
            + ".datatype.proto.tradeB\017PAccountService\200\001"
            + "\001b\006proto3"
    };
    // The library calls this callback with the root descriptor once the data has been parsed and
    // linked to its dependencies.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          @Override
          public com.google.protobuf.ExtensionRegistry assignDescriptors(
              com.google.protobuf.Descriptors.FileDescriptor root) {
            // Publishes the built descriptor to the static field read by getDescriptor.
            descriptor = root;
            // Returning null tells the library that no extension registry is needed, so the data
            // is not parsed a second time to resolve custom options.
            return null;
          }
        };
    // Parses the data and links it against the base, fund account, security account, order and
    // basket descriptors; evaluating each getDescriptor call initializes that class first, and a
    // missing or mismatched dependency makes the build throw, which fails initialization of this
    // class.
    com.google.protobuf.Descriptors.FileDescriptor
        .internalBuildGeneratedFileFrom(descriptorData,
            new com.google.protobuf.Descriptors.FileDescriptor[] {
                cms.tmx.datatype.proto.PBase
                    .getDescriptor(),
                cms.tmx.datatype.message.PFundAccntService
                    .getDescriptor(),
                cms.tmx.datatype.message.PSecAccntService
                    .getDescriptor(),
                cms.tmx.datatype.message.POrderService.getDescriptor(),
                cms.tmx.datatype.message.PBasketService.getDescriptor(),
                    }, assigner);
    // Touches each dependency class again after the build; the returned descriptors are discarded.
    cms.tmx.datatype.proto.PBase.getDescriptor();
    cms.tmx.datatype.message.PFundAccntService.getDescriptor();
    cms.tmx.datatype.message.PSecAccntService.getDescriptor();
    cms.tmx.datatype.message.POrderService.getDescriptor();
        cms.tmx.datatype.message.PBasketService.getDescriptor();
  }

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Returns the descriptor stored by the assigner during static initialization.
    return descriptor;
  }
}
