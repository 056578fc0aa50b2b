/*
 * Sends bank–securities transfer requests through the transfer API and matches the asynchronous
 * server pushes back to their callers by sequence number; the requests are bank account list, bank
 * balance, transfer and transfer history. Each request method stores the caller's target list or
 * record in a map keyed by seq before sending. onPush, subscribed in init, removes the entry for
 * the report's seq and fills it. Seq values must therefore be unique among pending requests, and a
 * report with no pending entry is ignored. Arrivals are signalled by toggling changedBank, by
 * record.changed(), or by the inherited changed() after rows are appended to listAllRecord.
 */
package cms.tmx.trade.models;

import cms.tmx.api.mng.IBankStockTransferApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.utils.DesEncrypt;
import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.notice.BankAccountFandRecordReport;
import cms.tmx.entity.notice.BankAccountFundReport;
import cms.tmx.entity.notice.BankAccountReport;
import cms.tmx.entity.trade.Bank;
import cms.tmx.entity.trade.BankQueryParam;
import cms.tmx.entity.trade.BankTransferRecord;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 银证转账
 */
@Creatable
@Singleton
public class BankStockTransferModel extends MxModel {
	/** 银行信息缓存 */
	private Map<Integer, ObservableList<Bank>> mapBank = new HashMap<>();
	/** 资金账号信息缓存 */
	private Map<Integer, FundAccount> mapFund = new HashMap<>();
	/** 银证转账业务缓存 */
	private Map<Integer, BankTransferRecord> mapRecord = new HashMap<>();

	/** 历史流水记录 */
	private Map<Integer, ObservableList<BankQueryParam>> mapTransferRecord = new HashMap<>();
	/** 当日流水记录 */
	private Map<Integer, ObservableList<BankQueryParam>> mapNowTransferRecord = new HashMap<>();

	/** 合并后的流水记录列表 */
	private ObservableList<BankQueryParam> listAllRecord = FxUtils.newList();

	/**
	 * Flipped rather than set by changedBank(), so every bank-list arrival changes the value and
	 * fires listeners; observers should react to any change, not to true or false.
	 */
	private BooleanProperty changedBank = new SimpleBooleanProperty();

	@Inject
	private IBankStockTransferApi transApi;
	@Inject
	protected MEventService es;
	@Inject
	private IBaseApi baseApi;
	@Inject
	private MxAlert alert;

	// 转入/转出时需要银行密码的密码标志
	private static final String TRANSFER_IN_PWD_FLAG = "1357";
	/**
	 * Both flags are tested with String.contains against the bank's raw password flag, so a
	 * password is attached whenever that raw text occurs anywhere inside the constant.
	 */
	private static final String TRANSFER_OUT_PWD_FLAG = "2367";

	@PostConstruct
	public void init() {
		// Every push on the server topic reaches onPush, which picks the report kind by the
		// payload's class and ignores all others.
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, (MEvent event) -> onPush(event));
	}

	// 定义格式化，用于查询
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	// 当前日期
	Date dt = new Date();
	// 格式化后的日期
	String nowDate = sdf.format(dt);

	/**
	 * 接收消息
	 * 
	 * @param event
	 */
	private void onPush(MEvent event) {
		Object obj = event.getObj();
		// 推送后的操作
		if (obj instanceof BankAccountReport) {
			BankAccountReport report = BankAccountReport.class.cast(obj);
			PMainTenance.BankAccountReport pReport = report.getReport();
			// 判断是否有错误信息
			String error = pReport.getErrorInfo();
			// The cached fund is removed before the error test so it is consumed on both outcomes.
			// Only an error with no cached fund stops here, and the alert is posted through
			// Platform.runLater to reach the FX thread. When queryBanks cached a fund, an error
			// string does not stop the list from being filled.
			FundAccount fund = mapFund.remove(pReport.getSeq());
			if (!error.isEmpty() && fund == null) {
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, error));
				return;
			}
			// A missing list means no queryBanks call is pending for this seq, so the report is
			// dropped.
			ObservableList<Bank> listBank = mapBank.remove(pReport.getSeq());
			if (listBank == null) {
				return;
			}
			List<PMainTenance.BankAccount> listRep = pReport.getBankAccountList();
			listRep.forEach(bankAcc -> {
				Bank bank = new Bank();
				bank.update(bankAcc);
				// Each Bank carries the fund cached for this seq, or null when queryBanks ran with
				// cacheFund false; getTransferBankAccountFundRecord later reads bank.getFund().
				bank.setFund(fund);
				listBank.add(bank);
			});

			// The toggle runs once, after every account in the report has been added.
			changedBank();
		} else if (obj instanceof BankAccountFundReport) {
			BankAccountFundReport report = BankAccountFundReport.class.cast(obj);
			PMainTenance.BankAccountFundReport pReport = report.getReport();
			// Balance queries and transfers share mapRecord, so either kind of reply updates the
			// record registered under its seq, once, because the entry is removed here.
			BankTransferRecord record = mapRecord.remove(pReport.getSeq());
			if (record != null) {
				record.update(pReport);
				record.changed();
			}
		} else if (obj instanceof BankAccountFandRecordReport) {
			BankAccountFandRecordReport report = BankAccountFandRecordReport.class
			        .cast(obj);
			PMainTenance.GetTransferBankAccountFundRecordReport pReport = report.getReport();
			// An empty record list changes nothing and leaves the pending list registered under
			// its seq.
			if (!pReport.getRecordList().isEmpty()) {
				// The map that holds the seq tells a today query from a history query;
				// getTransferBankAccountFundRecord chose it by comparing begDate with nowDate.
				if (mapNowTransferRecord.containsKey(pReport.getSeq())) {
					ObservableList<BankQueryParam> listNowRecord = mapNowTransferRecord.remove(pReport.getSeq());
					if (listNowRecord == null) {
						return;
					}
					List<PMainTenance.TransferBankAccountFundRecord> listRep = pReport.getRecordList();
					listRep.forEach(item -> {
						BankQueryParam record = new BankQueryParam();
						record.update(item);
						listNowRecord.add(record);
					});
					// Rows go into the caller's list first and are then copied into the merged
					// list. The lock guards only against other code that also synchronizes on
					// listAllRecord.
					synchronized (listAllRecord) {
						listAllRecord.addAll(listNowRecord);
					}
				} else {
					ObservableList<BankQueryParam> listRecord = mapTransferRecord.remove(pReport.getSeq());
					if (listRecord == null) {
						return;
					}
					List<PMainTenance.TransferBankAccountFundRecord> listRep = pReport.getRecordList();
					listRep.forEach(item -> {
						BankQueryParam record = new BankQueryParam();
						record.update(item);
						listRecord.add(record);
					});
					synchronized (listAllRecord) {
						listAllRecord.addAll(listRecord);
					}
				}
				// One notification is sent per non-empty history report, after the merged list is
				// updated.
				changed();
			}

		}
	}

	/**
	 * 获取银行账户信息
	 * 
	 * @param seq 业务唯一标识码
	 * @param listBank
	 * @param fund
	 * @param cacheFund
	 * @throws MException
	 */
	public void queryBanks(int seq, final ObservableList<Bank> listBank, final FundAccount fund, boolean cacheFund)
	        throws MException {
		// The request is built from the fund's market group, investor id and currency, with the
		// caller's seq as the key the reply will carry.
		PMainTenance.GetBankAccountsRequest.Builder builder = PMainTenance.GetBankAccountsRequest.newBuilder();
		builder.setMarketGrp(fund.getMarketGrp());
		builder.setInvestorId(fund.getInvestId());
		builder.setCurrency(fund.getCurrencyId());
		builder.setSeq(seq);
		// The list is registered before the send so that an early reply still finds it.
		mapBank.put(seq, listBank);
		// cacheFund decides whether the banks in the reply get this fund attached, and whether an
		// error reply raises an alert.
		if (cacheFund) {
			mapFund.put(seq, fund);
		}
		transApi.getBankAccounts(builder.build());
	}

	/**
	 * 查询出入金余额
	 * 
	 * @param fund
	 *            资金账户信息
	 * @param bank
	 *            银行账户信息
	 * @param pwd
	 *            银行密码
	 * @param record
	 *            业务缓存信息
	 * @throws MException,Exception
	 */
	public void queryBankBalance(FundAccount fund, Bank bank, String pwd, BankTransferRecord record)
	        throws MException, Exception {
		PMainTenance.GetBankAccountFundRequest.Builder builder = PMainTenance.GetBankAccountFundRequest.newBuilder();
		builder.setMarketGrp(fund.getMarketGrp());
		builder.setInvestorId(fund.getInvestId());
		builder.setBankNo(bank.getBankId());
		builder.setBankAccountNo(bank.getBankAccountId());
		// The entered password is passed through DesEncrypt.encrypt before it goes into the
		// request.
		String pwdDe = DesEncrypt.encrypt(pwd);
		builder.setBankAccountPassword(pwdDe);
		builder.setCurrencyId(bank.getCurrency().getRaw());
		builder.setSeq(record.getSeq());
		// The record's own seq keys both the request and the cache, so the caller must give each
		// pending record a distinct seq.
		mapRecord.put(record.getSeq(), record);
		transApi.getBankAccountFund(builder.build());
	}

	/**
	 * 银证转账
	 * 
	 * @param fund
	 *            资金账户
	 * @param bank
	 *            银行账号
	 * @param InOut
	 *            银证转账方向
	 * @param amount
	 *            发生金额
	 * @param pwd
	 *            转账密码
	 * @param record
	 *            业务信息记录
	 * @throws MException,Exception
	 */
	public void transferBankAccountFund(FundAccount fund, Bank bank, boolean InOut, double amount, String pwd,
	        BankTransferRecord record) throws MException, Exception {
		PMainTenance.TransferBankAccountFundRequest.Builder builder = PMainTenance.TransferBankAccountFundRequest
		        .newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setMarketGrp(fund.getMarketGrp());
		builder.setInvestorId(fund.getInvestId());
		builder.setBankNo(bank.getBankId());
		builder.setBankAccountNo(bank.getBankAccountId());
		String pwdDe = DesEncrypt.encrypt(pwd);
		String bankPwd = DesEncrypt.encrypt(bank.getBankPwd());
		// InOut true is the inbound branch: the entered password becomes the bank password when
		// the IN flag matches. Otherwise the bank's stored password is used when the OUT flag
		// matches, and the entered password is always sent as the withdraw password.
		if (InOut) {
			if (TRANSFER_IN_PWD_FLAG.contains(bank.getPasswordFlag().getRaw())) {
				builder.setBankAccountPassword(pwdDe);
			}
		} else {
			if (TRANSFER_OUT_PWD_FLAG.contains(bank.getPasswordFlag().getRaw())) {
				builder.setBankAccountPassword(bankPwd);
			}
			builder.setCustWithdrawPassword(pwdDe);
		}
		builder.setCurrencyId(bank.getCurrency().getRaw());
		builder.setAmount(amount);
		// As in queryBankBalance, the record is cached under its seq before the send so the
		// BankAccountFundReport can update it.
		builder.setSeq(record.getSeq());
		mapRecord.put(record.getSeq(), record);
		transApi.transferBankAccountFund(builder.build());
	}

	/**
	 * 银证转账历史查询
	 * 
	 * @param bank
	 *            银行账号信息
	 * @throws MException,Exception
	 */
	public void getTransferBankAccountFundRecord(Bank bank, int seq, ObservableList<BankQueryParam> listRecord,
	        String begDate, String endDate) throws MException, Exception {
		PMainTenance.GetTransferBankAccountFundRecordRequest.Builder builder = PMainTenance.GetTransferBankAccountFundRecordRequest
		        .newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		// The bank must carry a fund, as set by onPush when queryBanks cached one; it supplies the
		// market group and investor id.
		builder.setMarketGrp(bank.getFund().getMarketGrp());
		builder.setInvestorId(bank.getFund().getInvestId());
		builder.setBankNo(bank.getBankId());
		builder.setBankAccountNo(bank.getBankAccountId());
		builder.setCurrencyId(bank.getCurrency().getRaw());
		builder.setBegDate(begDate);
		builder.setEndDate(endDate);
		builder.setSeq(seq);
		// The test is exact string equality with nowDate, a yyyyMMdd date taken when this
		// singleton was built. Any begDate that differs, including another format, is filed as
		// history.
		if (begDate.equals(nowDate)) {
			mapNowTransferRecord.put(seq, listRecord);
		} else {
			mapTransferRecord.put(seq, listRecord);
		}
		transApi.getTransferBankAccountFundRecord(builder.build());
	}

	public ObservableList<BankQueryParam> getListAllRecord() {
		return listAllRecord;
	}

	/**
	 * Replacing the list changes which object onPush appends to and locks on.
	 */
	public void setListAllRecord(ObservableList<BankQueryParam> listAllRecord) {
		this.listAllRecord = listAllRecord;
	}

	public BooleanProperty changedBankProperty() {
		return changedBank;
	}

	/**
	 * Inverting the current value guarantees a change event on every call.
	 */
	public void changedBank() {
		changedBank.set(!changedBank.get());
	}
}
