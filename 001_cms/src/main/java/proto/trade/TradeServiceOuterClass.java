package proto.trade;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.datatype.message.PQuote;
import cms.tmx.datatype.proto.PBase;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class TradeServiceOuterClass {
    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {
                "\n!proto/service/trade_service.proto\u0012\u000bproto.trade\u001a\u0015proto/base/base.proto\u001a\u0018proto/core/message.proto\u001a\u0016proto/core/quote.proto\u001a\u001cproto/core/maintenance.proto\u001a\u001bproto/core/post_trade.proto2õ\u000f\n\fTradeService\u0012<\n\u0010DoNewOrderSingle\u0012\u0017.message.NewOrderSingle\u001a\u000f.proto.OpStatus\u0012D\n\u0014DoOrderCancelRequest\u0012\u001b.message.OrderCancelRequest\u001a\u000f.proto.OpStatus\u0012R\n\u001bDoOrderCancelReplaceRequest\u0012\".message.OrderCancelReplaceRequest\u001a\u000f.proto.OpStatus\u0012W\n\u0016DoNewOrderBatchRequest\u0012\u001d.message.NewOrderBatchRequest\u001a\u001e.message.NewOrderBatchResponse\u0012`\n\u0019DoOrderCancelBatchRequest\u0012 .message.OrderCancelBatchRequest\u001a!.message.OrderCancelBatchResponse\u0012:\n\u000fDoNewOrderCross\u0012\u0016.message.NewOrderCross\u001a\u000f.proto.OpStatus\u0012N\n\u0019DoCrossOrderCancelRequest\u0012 .message.CrossOrderCancelRequest\u001a\u000f.proto.OpStatus\u0012\\\n DoCrossOrderCancelReplaceRequest\u0012'.message.CrossOrderCancelReplaceRequest\u001a\u000f.proto.OpStatus\u0012B\n\u000eDoNewOrderList\u0012\u0015.message.NewOrderList\u001a\u0019.message.NewOrderListResp\u0012B\n\u0013DoListCancelRequest\u0012\u001a.message.ListCancelRequest\u001a\u000f.proto.OpStatus\u0012P\n\u001aDoListCancelReplaceRequest\u0012!.message.ListCancelReplaceRequest\u001a\u000f.proto.OpStatus\u00121\n\u0007DoLogin\u0012\u0015.message.LoginRequest\u001a\u000f.proto.OpStatus\u00123\n\bDoLogout\u0012\u0016.message.LogoutRequest\u001a\u000f.proto.OpStatus\u0012J\n\u0010DoGetLoginStatus\u0012\u001a.message.GetLoginStatusReq\u001a\u001a.message.GetLoginStatusRsp\u0012D\n\u0014DoTradeCaptureReport\u0012\u001b.message.TradeCaptureReport\u001a\u000f.proto.OpStatus\u0012[\n\u0018DoGetTransferFundRequest\u0012\u001f.message.GetTransferFundRequest\u001a\u001e.message.GetTransferFundReport\u0012g\n\u001cDoGetTransferPositionRequest\u0012#.message.GetTransferPositionRequest\u001a\".message.GetTransferPositionReport\u0012J\n\u0017DoSyncAccountingRequest\u0012\u001e.message.SyncAccountingRequest\u001a\u000f.proto.OpStatus\u0012F\n\u0015DoTransferFundRequest\u0012\u001c.message.TransferFundRequest\u001a\u000f.proto.OpStatus\u0012N\n\u0019DoTransferPositionRequest\u0012 .message.TransferPositionRequest\u001a\u000f.proto.OpStatus\u0012E\n\u0011DoGetBankAccounts\u0012\u001f.message.GetBankAccountsRequest\u001a\u000f.proto.OpStatus\u0012K\n\u0014DoGetBankAccountFund\u0012\".message.GetBankAccountFundRequest\u001a\u000f.proto.OpStatus\u0012U\n\u0019DoTransferBankAccountFund\u0012'.message.TransferBankAccountFundRequest\u001a\u000f.proto.OpStatus\u0012g\n\"DoGetTransferBankAccountFundRecord\u00120.message.GetTransferBankAccountFundRecordRequest\u001a\u000f.proto.OpStatus\u0012F\n\u0015DoModifyPasswdRequest\u0012\u001c.message.ModifyPasswdRequest\u001a\u000f.proto.OpStatus\u0012N\n\u0019DoUserAuthenticateRequest\u0012 .message.UserAuthenticateRequest\u001a\u000f.proto.OpStatus2Þ\u0001\n\u0012TradeReportService\u0012>\n\u0011OnExecutionReport\u0012\u0018.message.ExecutionReport\u001a\u000f.proto.OpStatus\u0012B\n\u0013OnOrderCancelReject\u0012\u001a.message.OrderCancelReject\u001a\u000f.proto.OpStatus\u0012D\n\u0014OnTradeCaptureReport\u0012\u001b.message.TradeCaptureReport\u001a\u000f.proto.OpStatus2ò\u0001\n\fQuoteService\u0012*\n\u0007DoQuote\u0012\u000e.message.Quote\u001a\u000f.proto.OpStatus\u00126\n\rDoQuoteCancel\u0012\u0014.message.QuoteCancel\u001a\u000f.proto.OpStatus\u0012:\n\u000fDoQuoteResponse\u0012\u0016.message.QuoteResponse\u001a\u000f.proto.OpStatus\u0012B\n\u0013DoQuoteStatusReport\u0012\u001a.message.QuoteStatusReport\u001a\u000f.proto.OpStatus2ø\u0001\n\u0012QuoteReportService\u0012*\n\u0007OnQuote\u0012\u000e.message.Quote\u001a\u000f.proto.OpStatus\u00126\n\rOnQuoteCancel\u0012\u0014.message.QuoteCancel\u001a\u000f.proto.OpStatus\u0012:\n\u000fOnQuoteResponse\u0012\u0016.message.QuoteResponse\u001a\u000f.proto.OpStatus\u0012B\n\u0013OnQuoteStatusReport\u0012\u001a.message.QuoteStatusReport\u001a\u000f.proto.OpStatusB\u0003\u0080\u0001\u0001b\u0006proto3"
        };

        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            @Override
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                TradeServiceOuterClass.descriptor = root;
                return null;
            }
        };

        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{
                        PBase.getDescriptor(),
                        PMessage.getDescriptor(),
                        PQuote.getDescriptor(),
                        PMainTenance.getDescriptor(),
                        PPostTrade.getDescriptor()
                }, assigner);

        PBase.getDescriptor();
        PMessage.getDescriptor();
        PQuote.getDescriptor();
        PMainTenance.getDescriptor();
        PPostTrade.getDescriptor();
    }

    private TradeServiceOuterClass() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
