/*
 * Answers each request message from records held in memory, which are seeded from a text resource
 * and grow as requests create, update, enable, cancel or delete them. The public answer methods
 * hand a request in turn to the algo, details, transfer and group helpers, and the first non-null
 * reply wins. Otherwise the request's simple class name picks the action, and the response builder
 * is then found by reflection and filled field by field from the records that pass matches and
 * dated, with page and total counts set from the rows added. Reports made along the way queue in
 * pushes until takePushes drains them.
 */
package stubs.uap;

import cms.tmx.core.utils.DesEncrypt;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PCtpExtra;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PFundAccntService;
import cms.tmx.datatype.message.PMarketService;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.hierarchy.PRbac;
import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.strategy.PHedge;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.datatype.proto.user.PUser;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.define.BsDict;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.utils.MarketUtils;

import com.google.protobuf.Any;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Stand-in for the UAP gateway's back-end services (not the real servers): the records of the seed
 * file and those the program creates, kept in memory by message type, and the answer to each
 * request message. The answer is the request's own response type (XxxReq -> XxxResp, XxxRequest
 * -> XxxResponse, else OpStatus) with its status OK (1), its lists filled with the kept records of
 * their type that match the request's plain fields, and its page counting them. Sign-in (LoginReq,
 * PersonalLoginReq) and the old password of VerifyUserPasswordReq are checked against the seed's
 * user and password; ResetPasswordReq of that user keeps its new password for the next sign-in.
 */
public class UapBook {
	public static final int OK = 1;
	public static final int REFUSED = 2;

	/** kept records by proto full name */
	private final Map<String, List<Message>> records = new ConcurrentHashMap<>();
	private final Map<String, String> seed = new ConcurrentHashMap<>();
	/** created requests that are kept as another record type */
	private final Map<String, String> keptAs = new ConcurrentHashMap<>();
	private final AtomicLong ids = new AtomicLong(1);
	/** reports for the subscribed clients, each with its push code */
	private final List<Map.Entry<Integer, Message>> pushes = new CopyOnWriteArrayList<>();
	/** seed fields that the message classes lack are left out */
	private static final TextFormat.Parser TEXT = TextFormat.Parser.newBuilder().setAllowUnknownFields(true).build();
	/** the algorithm services' orders (stubs.uap.AlgoBook) */
	public final AlgoBook algos = new AlgoBook(this);
	/** the fund transfers between the central counter and the accounts (stubs.uap.Transfers) */
	private final Transfers transfers = new Transfers(this);
	/** the clearing service's JSON requests (stubs.uap.Clearing) */
	public final Clearing clearing = new Clearing(this);
	/** the instruction details and resource queries (stubs.uap.InstructionDetails) */
	private final InstructionDetails details = new InstructionDetails(this);
	/** the accounts' commissions (stubs.uap.Fees) and the account groups' members (stubs.uap.AccountGroups) */
	private final Fees fees = new Fees(this);
	private final AccountGroups groups = new AccountGroups(this);

	public UapBook() throws Exception {
		this(UapBook.class.getResourceAsStream("/uap-seed.txt"));
	}

	/**
	 * Seed lines: "key=value" settings (user, password, username, rsa_private_key, kept.<type>,
	 * push.<type>, push.code, prefix.<type>,
	 * answer.<response field>=value, a list as a|b), and "<java class of a message> <its fields in protobuf text format>" records.
	 */
	public UapBook(InputStream in) throws Exception {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				int sp = line.indexOf(' ');
				int eq = line.indexOf('=');
				if (eq > 0 && (sp < 0 || eq < sp)) {
					String key = line.substring(0, eq).trim();
					String value = line.substring(eq + 1).trim();
					if (key.startsWith("kept.")) {
						keptAs.put(key.substring(5), value);
					} else {
						seed.put(key, value);
					}
					continue;
				}
				try {
					Message.Builder b = builderOf(line.substring(0, sp));
					TEXT.merge(line.substring(sp + 1), b);
					keep(b.build());
				} catch (ClassNotFoundException e) {
					System.err.println("[uap seed] no message class " + e.getMessage());
				}
			}
		}
	}

	public String get(String key) {
		return seed.get(key);
	}

	private static Message.Builder builderOf(String className) throws Exception {
		return (Message.Builder) Class.forName(className).getMethod("newBuilder").invoke(null);
	}

	public void keep(Message m) {
		m = details.described(m);
		m = Assets.withdrawable(m);
		records.computeIfAbsent(m.getDescriptorForType().getFullName(), k -> new CopyOnWriteArrayList<>()).add(m);
	}

	public List<Message> list(String fullName) {
		return records.getOrDefault(fullName, new ArrayList<>());
	}

	/**
	 * The answer to one request under its request number (the fees' add, delete and query are one message: see Fees). One
	 * request at a time: the gateway's event-loop threads, the market tick (stubs.market.MarketUapBook) and the REST stand-in's
	 * cash route (Fills.cashRoute) each read and replace the kept records, and take the book's lock to do so.
	 */
	public synchronized Message answer(Message req, String number) throws Exception {
		Message fee = fees.answer(req, number);
		return fee != null ? fee : answer(req);
	}

	/** The answer to one request. */
	public Message answer(Message req) throws Exception {
		String name = req.getClass().getSimpleName();
		Message algo = algos.answer(req);
		if (algo != null) {
			return algo;
		}
		Message detail = details.answer(req);
		if (detail != null) {
			return detail;
		}
		Message transfer = transfers.answer(req);
		if (transfer != null) {
			return transfer;
		}
		Message group = groups.answer(req);
		if (group != null) {
			return group;
		}
		if (req instanceof PAssetService.GetExecutionsCollectReq) {
			return Fills.collect(this, (PAssetService.GetExecutionsCollectReq) req);
		}
		PBase.OpStatus.Builder status = PBase.OpStatus.newBuilder().setStatus(OK);
		if (name.equals("LoginReq") || name.equals("PersonalLoginReq")) {
			if (!signIn(str(req, "user_id"), str(req, "password"))) {
				status.setStatus(REFUSED).setReason("用户名或密码错误");
			}
		} else if (name.equals("GetUserIdReq")) {
			if (seed.get("username").equals(str(req, "username"))) {
				status.setData(seed.get("user"));
			} else {
				status.setStatus(REFUSED).setReason("用户名不存在");
			}
			return status.build();
		} else if (req instanceof PUser.VerifyUserPasswordReq) {
			if (!signIn(str(req, "user_id"), str(req, "password"))) {
				status.setStatus(REFUSED).setReason("原密码错误");
			}
		} else if (req instanceof PUser.ResetPasswordReq && seed.get("user").equals(str(req, "user_id"))) {
			// the next sign-in takes the new password
			seed.put("password", DesEncrypt.decrypt(str(req, "password"), "CHANGEME"));
		} else if (name.matches("(New|Add|Create|Insert).*|Set[A-Z].*|AlgoBaseOrderEntrust") || req instanceof PPostTrade.TradeCaptureReport
				&& ((PPostTrade.TradeCaptureReport) req).getTradeReportType() != PField.TradeReportType.TRADE_REPORT_TYPE_CANCEL) {
			// a placed block order (a trade capture report, not its cancel) as the block order query lists it
			String id = create(req);
			status.setAttachment(id).setData(id);
			if (req instanceof PInstructionManagement.NewInstructionReq) {
				submitted((PInstructionManagement.NewInstructionReq) req, id);
			}
			if (req instanceof PMessage.NewOrderList) { // as the list order that the basket order queries list
				keep(ListOrders.of((PMessage.NewOrderList) req, id));
				// and its legs as the single orders that 当日委托 lists
				for (PMessage.NewOrderSingle order : ListOrders.singles((PMessage.NewOrderList) req)) {
					order(order, req);
				}
			}
		} else if (req instanceof PHedge.StartHedgeTasksReq || req instanceof PHedge.StopHedgeTasksReq) {
			runHedgeTasks(req, req instanceof PHedge.StartHedgeTasksReq);
		} else if (name.matches("(Start|Stop|Pause|Resume)ContextReq")) {
			return runContexts(req, name.startsWith("Stop") ? 2 : name.startsWith("Pause") ? 3 : 1);
		} else if (name.matches("(Update|Delete)[A-Z].*")) {
			change(req, name.startsWith("Delete"));
		} else if (name.matches("Enable[A-Z].*Req")) {
			enable(req, name.replaceAll("^Enable|Req$", ""));
		} else if ((name.matches("[A-Za-z]*Cancel(Req|Request)?") || req instanceof PPostTrade.TradeCaptureReport || req instanceof PMessage.OrderCancelReplaceRequest)
				&& !cancel(req)) { // a report here is a cancel; a replace (撤单重下) re-prices the open order (see cancel)
			status.setStatus(REFUSED).setReason("委托不可撤");
		} else if (name.startsWith("Assign")) {
			// a relation (user to party ...), answered to the *_id lists of the queries
			keep(req);
		} else if (req instanceof PUser.OperateBlackListReq) {
			PUser.OperateBlackListReq op = (PUser.OperateBlackListReq) req;
			// 1 adds, 2 edits (replaces the entry of the same ip), 3 deletes
			list(op.getList().getDescriptorForType().getFullName()).removeIf(m -> (op.getOptionsValue() == 2 || op.getOptionsValue() == 3)
					&& ((PUser.BlackList) m).getIp().equals(op.getList().getIp()));
			if (op.getOptionsValue() == 1 || op.getOptionsValue() == 2) {
				keep(op.getList());
			}
		}
		Message.Builder resp = responseOf(req);
		if (resp == null) {
			return status.build();
		}
		int count = 0;
		// the new id: NewAssetGroupReq -> NewAssetGroupResp.asset_group_id
		FieldDescriptor batchId = resp.getDescriptorForType().findFieldByName("batch_id");
		batchId = batchId != null ? batchId : resp.getDescriptorForType().findFieldByName("algo_sys_order_id");
		batchId = batchId != null ? batchId : resp.getDescriptorForType().findFieldByName(
				name.replaceAll("^(New|Add|Create|Insert)|Req(uest)?$", "").replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase() + "_id");
		if (batchId != null && !status.getAttachment().isEmpty()) {
			resp.setField(batchId, status.getAttachment());
		}
		for (FieldDescriptor f : resp.getDescriptorForType().getFields()) {
			if (f.isRepeated() && f.getJavaType() == JavaType.STRING && f.getName().endsWith("_id")) {
				for (List<Message> kept : records.values()) {
					for (Message m : kept) {
						for (Object value : relation(req, m, f.getName())) {
							if (!((List<?>) resp.getField(f)).contains(value)) {
								resp.addRepeatedField(f, value);
							}
						}
					}
				}
			}
			String values = seed.get("answer." + f.getFullName());
			if (values != null && f.getJavaType() != JavaType.MESSAGE) {
				for (String v : values.split("\\|")) {
					Object value = f.getJavaType() == JavaType.BOOLEAN ? Boolean.valueOf(v)
							: f.getJavaType() == JavaType.INT ? Integer.valueOf(v) : v;
					if (f.isRepeated()) {
						resp.addRepeatedField(f, value);
					} else {
						resp.setField(f, value);
					}
				}
			}
			if (f.getJavaType() != JavaType.MESSAGE) {
				continue;
			}
			String type = f.getMessageType().getFullName();
			if (type.equals("proto.OpStatus")) {
				resp.setField(f, status.build());
			} else if (f.isRepeated()) {
				for (Message m : candidates(req, resp, f)) {
					resp.addRepeatedField(f, named(m));
					count++;
				}
			}
		}
		for (FieldDescriptor f : resp.getDescriptorForType().getFields()) {
			if (f.getJavaType() != JavaType.MESSAGE || f.isRepeated()) {
				continue;
			}
			String type = f.getMessageType().getFullName();
			if (type.equals("proto.Page")) {
				// every row comes in this one answer; is_last stays unset, and its reader (the trade
				// capture report queries of BlockQueryMng) stops once it has read total_row rows
				resp.setField(f, PBase.Page.newBuilder().setPageSize(count).setStartRow(1).setTotalRow(count).build());
			} else if (type.equals("proto.Pager")) {
				resp.setField(f, PBase.Pager.newBuilder().setPageSize(count).setStartRow(1).setHasMore(false).build());
			} else if (!type.equals("proto.OpStatus")) {
				for (Message m : list(type)) {
					if (matches(req, m)) {
						resp.setField(f, m);
						break;
					}
				}
			}
		}
		// the count of the rows, where the response has one (GetSingleOrdersHisResp.total_count)
		FieldDescriptor total = resp.getDescriptorForType().findFieldByName("total_count");
		if (total != null && total.getJavaType() == JavaType.INT && !total.isRepeated()) {
			resp.setField(total, count);
		}
		if (req instanceof POrderService.GetSingleOrdersReq && ((POrderService.GetSingleOrdersReq) req).getEndOrdStatus() == 2) {
			// the unfinished orders only (end_ord_status 2): none filled, cancelled or rejected
			POrderService.GetSingleOrdersResp.Builder r = (POrderService.GetSingleOrdersResp.Builder) resp;
			List<POrderService.SingleOrder> open = new ArrayList<>(r.getOrderList());
			open.removeIf(UapBook::done);
			r.clearOrder().addAllOrder(open).setPage(r.getPage().toBuilder().setPageSize(open.size()).setTotalRow(open.size()));
		}
		if (req instanceof POrderService.GetSingleOrdersHisReq) {
			// the orders of the asked kind of account only (CCS, FUTURES ...): that of the order's market; and of the asked accounts, in the order's extra
			POrderService.GetSingleOrdersHisReq q = (POrderService.GetSingleOrdersHisReq) req;
			POrderService.GetSingleOrdersHisResp.Builder r = (POrderService.GetSingleOrdersHisResp.Builder) resp;
			List<POrderService.SingleOrder> rows = new ArrayList<>(r.getOrderList());
			rows.removeIf(o -> !q.getMarketGrp().isEmpty() && !MarketUtils.getMarketGroup(o.getInstrument().getMarket()).equals(q.getMarketGrp())
					|| q.getExtAccntIdCount() > 0 && !q.getExtAccntIdList().contains(account(o)));
			r.clearOrder().addAllOrder(rows).setTotalCount(rows.size()).setPage(r.getPage().toBuilder().setPageSize(rows.size()).setTotalRow(rows.size()));
		}
		if (req instanceof PMarketService.GetTradeCaptureReportsReq && ((PMarketService.GetTradeCaptureReportsReq) req).getOrdStatusValue() != 0) {
			// the block deals only (ord_status 7, matched): the reports of that status
			PMarketService.GetTradeCaptureReportsResp.Builder r = (PMarketService.GetTradeCaptureReportsResp.Builder) resp;
			List<PPostTrade.TradeCaptureReport> rows = new ArrayList<>(r.getTrdCptRptList());
			rows.removeIf(t -> t.getTradeRptStatusValue() != ((PMarketService.GetTradeCaptureReportsReq) req).getOrdStatusValue());
			r.clearTrdCptRpt().addAllTrdCptRpt(rows).setPage(r.getPage().toBuilder().setPageSize(rows.size()).setTotalRow(rows.size()));
		}
		if (req instanceof PFundAccntService.GetSubFundAccntsReq) {
			// the sub fund accounts of the asked market group only: none whose external fund account is of another (an OTC one)
			PFundAccntService.GetSubFundAccntsResp.Builder r = (PFundAccntService.GetSubFundAccntsResp.Builder) resp;
			List<PAccount.SubFundAccnt> rows = new ArrayList<>(r.getSubFundAccntList());
			rows.removeIf(sub -> list(PAccount.ExtFundAccnt.getDescriptor().getFullName()).stream().map(PAccount.ExtFundAccnt.class::cast)
					.anyMatch(f -> f.getExtAccntId().equals(sub.getExtAccntId()) && !f.getMarketGrp().equals(((PFundAccntService.GetSubFundAccntsReq) req).getMarketGrp())));
			r.clearSubFundAccnt().addAllSubFundAccnt(rows).setPage(r.getPage().toBuilder().setPageSize(rows.size()).setTotalRow(rows.size()));
		}
		if (req instanceof PRbac.GetFuncModulesReq && ((PRbac.GetFuncModulesReq) req).getOption() == PRbac.GetFuncModulesReq.Option.LIST
				&& ((PRbac.GetFuncModulesReq) req).getModuleIdCount() == 0) {
			// a list of no modules (the user's collected ones, when none are kept) lists none
			((PRbac.GetFuncModulesResp.Builder) resp).clearFuncModule();
		}
		if (resp instanceof PPositionService.GetExtPositionsHisResp.Builder) { // 历史持仓查询's totals: the sums over its rows (Fills.totals)
			PPositionService.GetExtPositionsHisResp.Builder r = (PPositionService.GetExtPositionsHisResp.Builder) resp;
			r.setCollect(Fills.totals(r.getPositionList().stream().map(PPositionService.ExtPosition::getObject).collect(Collectors.toList())));
		} else if (resp instanceof PPositionService.GetSubPositionsHisResp.Builder) {
			PPositionService.GetSubPositionsHisResp.Builder r = (PPositionService.GetSubPositionsHisResp.Builder) resp;
			r.setCollect(Fills.totals(r.getPositionList().stream().map(PPositionService.SubPosition::getObject).collect(Collectors.toList())));
		}
		return req instanceof POrderService.GetListOrdersReq
				? ListOrders.page((POrderService.GetListOrdersReq) req, (POrderService.GetListOrdersResp) resp.build()) : resp.build();
	}

	/** The transfer log of a new instruction's submit (its context's action at the step it enters on), under the id it is kept with. */
	public void submitted(PInstructionManagement.NewInstructionReq req, String id) {
		details.log(id, req.getInstruction().getStepAttrId(), req.getContext().getActionId(), req.getOpUser(), req.getInstruction().getLeaveMessages());
	}

	private boolean signIn(String user, String password) {
		try {
			return seed.get("user").equals(user)
					&& seed.get("password").equals(DesEncrypt.decrypt(password, "CHANGEME"));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Keeps what a New/Add/Create request makes: the request itself when the seed names its kept
	 * type (kept.<request type>=<java class>, e.g. an order), with a new id in its *_id field, and
	 * a report of it when the seed names one (push.<request type>=<java class>); else the records
	 * it carries. Returns the new id.
	 */
	private String create(Message req) throws Exception {
		String id = String.valueOf(ids.getAndIncrement());
		for (FieldDescriptor f : req.getDescriptorForType().getFields()) {
			// the form of id that the record's readers parse (prefix.<type>=AG: an account group's AG12)
			id = f.getJavaType() == JavaType.MESSAGE ? seed.getOrDefault("prefix." + f.getMessageType().getFullName(), "") + id : id;
		}
		String as = keptAs.get(req.getDescriptorForType().getFullName());
		if (as != null) {
			Message kept = record(req, as, id);
			keep(kept);
			reported(kept, req, req);
			return id;
		}
		for (FieldDescriptor f : req.getDescriptorForType().getFields()) {
			if (f.getJavaType() == JavaType.MESSAGE && !f.getMessageType().getFullName().startsWith("proto.Op")
					&& !f.getMessageType().getFullName().startsWith("google.")) {
				if (f.isRepeated()) {
					for (Object m : (List<?>) req.getField(f)) {
						// a batch's or basket's orders, reported as single ones
						order((Message) m, req);
					}
				} else if (req.hasField(f)) {
					Message m = withId((Message) req.getField(f), id);
					keep(m);
					details(req, m);
					// a group (e.g. an order list's ListOrdGrp) also keeps its legs as records
					for (FieldDescriptor g : m.getDescriptorForType().getFields()) {
						if (g.isRepeated() && g.getJavaType() == JavaType.MESSAGE) {
							for (Object leg : (List<?>) m.getField(g)) {
								keep((Message) leg);
							}
						}
					}
				}
			}
		}
		return id;
	}

	/** One order of a batch or list, kept as the seed names its kept type, and reported for the user of the request. */
	private void order(Message m, Message req) throws Exception {
		Message kept = as(m);
		keep(kept);
		reported(kept, m, req);
	}

	/** Sets each named field (name, value, name, value ...) that the record has. */
	private static void set(Message.Builder b, Object... values) {
		for (int i = 0; i < values.length; i += 2) {
			if (b.getDescriptorForType().findFieldByName((String) values[i]) != null) {
				b.setField(b.getDescriptorForType().findFieldByName((String) values[i]), values[i + 1]);
			}
		}
	}

	/**
	 * The record with the new id in its own id field (see idField) where that is empty (an int id,
	 * a MsgSetting's, is 0: it gets the number); a record
	 * sent without a status (an account, user or post) opens in force, status 1 as the seed's are.
	 */
	private static Message withId(Message m, String id) {
		FieldDescriptor f = idField(m.getDescriptorForType());
		m = withStatus(m, 1);
		Object value = f != null && f.getJavaType() == JavaType.INT ? (Object) Integer.valueOf(id.replaceAll("\\D", "")) : id;
		return f != null && ("".equals(m.getField(f)) || Integer.valueOf(0).equals(m.getField(f))) ? m.toBuilder().setField(f, value).build() : m;
	}

	/** The record with the given status where it carries none (an int status of 0). */
	private static Message withStatus(Message m, Object status) {
		FieldDescriptor f = m.getDescriptorForType().findFieldByName("status");
		return f != null && f.getJavaType() == JavaType.INT && Integer.valueOf(0).equals(m.getField(f))
				? m.toBuilder().setField(f, status).build() : m;
	}

	/** A record's own id: Party party_id, AssetGroup asset_group_id, AccountGroup id, ExtAccnt accnt_id. */
	private static FieldDescriptor idField(Descriptor type) {
		FieldDescriptor f = type.findFieldByName(type.getName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase() + "_id");
		f = f != null ? f : type.findFieldByName("id");
		for (FieldDescriptor g : type.getFields()) {
			f = f == null && g.getJavaType() == JavaType.STRING && !g.isRepeated() && g.getName().endsWith("_id") ? g : f;
		}
		return f;
	}

	/**
	 * A created record that belongs to a party (the request's owner/owned party id) is also kept as
	 * its details record where the schema has one: ProductDetails, ExtAccntDetails,
	 * AccountGroupDetails {party_id, the record}.
	 */
	private void details(Message req, Message m) throws Exception {
		String party = "";
		for (FieldDescriptor f : req.getDescriptorForType().getFields()) {
			party = f.getName().endsWith("party_id") && !f.isRepeated() ? (String) req.getField(f) : party;
		}
		Descriptor d = m.getDescriptorForType().getFile().findMessageTypeByName(m.getDescriptorForType().getName() + "Details");
		if (party.isEmpty() || d == null || d.findFieldByName("party_id") == null) {
			return;
		}
		Message.Builder b = builderOf(m.getClass().getEnclosingClass().getName() + "$" + d.getName());
		for (FieldDescriptor g : d.getFields()) {
			if (g.getJavaType() == JavaType.MESSAGE && g.getMessageType() == m.getDescriptorForType()) {
				keep(b.setField(g, m).setField(d.findFieldByName("party_id"), party).build());
				return;
			}
		}
	}

	/** A details record as answered: one that names its party by id only (a PortfolioDetails, an ExtAccntDetails) with the name of the kept Party too. */
	Message named(Message m) {
		FieldDescriptor id = m.getDescriptorForType().findFieldByName("party_id");
		FieldDescriptor name = m.getDescriptorForType().findFieldByName("party_name");
		if (id == null || name == null || !"".equals(m.getField(name))) {
			return m;
		}
		return list(PHierarchy.Party.getDescriptor().getFullName()).stream().map(PHierarchy.Party.class::cast)
				.filter(p -> p.getPartyId().equals(m.getField(id))).reduce((a, b) -> b).map(p -> m.toBuilder().setField(name, p.getName()).build()).orElse(m);
	}

	/**
	 * A kept order's report where the seed names one for its request type (push.<type>), for the
	 * user of the request (of the batch that carried it); then its fill where it crosses the quote.
	 */
	private void reported(Message kept, Message item, Message req) throws Exception {
		String push = seed.get("push." + item.getDescriptorForType().getFullName());
		if (push != null) {
			notice(report(builderOf(push), kept, item), BsDict.EXEC_TYPE_NEW, req);
		}
		double[] quote = kept instanceof POrderService.SingleOrder ? quote(((POrderService.SingleOrder) kept).getInstrument()) : null;
		if (quote != null) {
			Fills.fill(this, (POrderService.SingleOrder) kept, quote, item, req, String.valueOf(ids.getAndIncrement()));
		}
	}

	/** The order's account: its extra's (a CcsSingleOrderExtra's or CTPSingleOrderExtra's ext_accnt_id); "" for none. */
	static String account(POrderService.SingleOrder o) {
		try {
			return o.getObject().is(PCtpExtra.CTPSingleOrderExtra.class) ? o.getObject().unpack(PCtpExtra.CTPSingleOrderExtra.class).getExtAccntId()
					: o.getObject().is(PCcsExtra.CcsSingleOrderExtra.class) ? o.getObject().unpack(PCcsExtra.CcsSingleOrderExtra.class).getExtAccntId() : "";
		} catch (InvalidProtocolBufferException e) {
			return "";
		}
	}

	/** Whether the order is done: filled, cancelled or rejected. */
	static boolean done(POrderService.SingleOrder o) {
		return List.of(BsDict.ORD_STATUS_FILLED, BsDict.ORD_STATUS_CANCELED, BsDict.ORD_STATUS_PARTIALLY_CANCELED,
				BsDict.ORD_STATUS_REJECTED).contains(String.valueOf(o.getOrdStatusValue()));
	}

	/** The security's bid and ask, at which a crossing limit order fills (Fills), and last price (Assets); none here: the market stand-in's book has them (MarketUapBook). */
	protected double[] quote(PComponent.Instrument instrument) {
		return null;
	}

	/** A pledge code's bond, the standard bond (标准券) it is pledged into and its multiple (Fills.pledge); none here: the market stand-in's book has them (MarketUapBook). */
	protected String[] pledge(PComponent.Instrument instrument) {
		return null;
	}

	/** An order's report: the request's fields, then the order's, and the order itself where the report holds one of its type. */
	static Message.Builder report(Message.Builder p, Message order, Message req) {
		copy(req, p);
		copy(order, p);
		for (FieldDescriptor f : p.getDescriptorForType().getFields()) {
			if (f.getJavaType() == JavaType.MESSAGE && f.getMessageType() == order.getDescriptorForType()) {
				p.setField(f, order);
			}
		}
		return p;
	}

	/**
	 * Update*: each record the request carries replaces the kept one of its type with the same id
	 * (also inside the details records that hold it); a list it carries (a basket's securities) is
	 * kept with the request, in place of those kept for the same ids by another batch (the
	 * fragments of one batch add up). Delete<Type>Req: the kept records of that type, or holding
	 * one, whose id the request names are removed.
	 */
	private void change(Message req, boolean delete) {
		String name = req.getDescriptorForType().getName();
		if (delete) {
			String type = name.replaceAll("^Delete|Req(uest)?$", "").replace("Ctx", "Context"); // CtxSettings: the kept ContextSettings
			for (List<Message> kept : records.values()) {
				kept.removeIf(m -> {
					FieldDescriptor in = holder(m.getDescriptorForType(), type);
					Message part = in == null ? m : (Message) m.getField(in);
					FieldDescriptor id = part.getDescriptorForType().getName().equals(type) ? idField(part.getDescriptorForType()) : null;
					return id != null && !"".equals(part.getField(id)) && String.valueOf(part.getField(id)).equals(str(req, id.getName()));
				});
			}
			return;
		}
		for (FieldDescriptor f : req.getDescriptorForType().getFields()) {
			if (f.getJavaType() != JavaType.MESSAGE || f.getMessageType().getFullName().startsWith("proto.Op")
					|| f.getMessageType().getFullName().startsWith("google.")) {
				continue;
			}
			if (f.isRepeated() && !list(req.getDescriptorForType().getFullName()).contains(req)) {
				list(req.getDescriptorForType().getFullName()).removeIf(m -> sameIds(req, m)
						&& (str(req, "batch_id").isEmpty() || !str(req, "batch_id").equals(str(m, "batch_id"))));
				keep(req);
			} else if (!f.isRepeated() && req.hasField(f)) {
				Message r = (Message) req.getField(f);
				FieldDescriptor id = idField(r.getDescriptorForType());
				for (List<Message> kept : id == null || "".equals(r.getField(id)) ? new ArrayList<List<Message>>() : records.values()) {
					kept.replaceAll(m -> {
						FieldDescriptor in = holder(m.getDescriptorForType(), r.getDescriptorForType().getName());
						Message part = in == null ? m : (Message) m.getField(in);
						if (part.getDescriptorForType() != r.getDescriptorForType() || !part.getField(id).equals(r.getField(id))) {
							return m;
						}
						// an update that carries no status (UpdateExtAccntReq's account) keeps the record's
						FieldDescriptor status = part.getDescriptorForType().findFieldByName("status");
						Message now = status == null ? r : withStatus(r, part.getField(status));
						return in == null ? now : m.toBuilder().setField(in, now).build();
					});
				}
			}
		}
	}

	/**
	 * Enable<Type>Req (an account, portfolio or asset group switched on or off): the kept record of
	 * that type, or the one it is held in, with the id the request names gets status 1, or 3 when
	 * disabled (accnt_status 3 非活动).
	 */
	private void enable(Message req, String type) {
		int status = Boolean.TRUE.equals(req.getField(req.getDescriptorForType().findFieldByName("enabled"))) ? 1 : 3;
		Object named = req.getField(idField(req.getDescriptorForType()));
		for (List<Message> kept : records.values()) {
			kept.replaceAll(m -> {
				FieldDescriptor in = holder(m.getDescriptorForType(), type);
				Message part = in == null ? m : (Message) m.getField(in);
				FieldDescriptor id = part.getDescriptorForType().getName().equals(type) ? idField(part.getDescriptorForType()) : null;
				FieldDescriptor st = part.getDescriptorForType().findFieldByName("status");
				if (id == null || st == null || "".equals(part.getField(id)) || !part.getField(id).equals(named)) {
					return m;
				}
				part = part.toBuilder().setField(st, status).build();
				return in == null ? part : m.toBuilder().setField(in, part).build();
			});
		}
	}

	/** The field in which a record of the type holds one of the named type (a details record's), or null. */
	private static FieldDescriptor holder(Descriptor type, String held) {
		for (FieldDescriptor g : type.getFields()) {
			if (g.getJavaType() == JavaType.MESSAGE && !g.isRepeated() && g.getMessageType().getName().equals(held)) {
				return g;
			}
		}
		return null;
	}

	/** Each plain *_id field of the request but its batch_id holds what the record's field of that name holds, where both are set. */
	private static boolean sameIds(Message req, Message m) {
		for (FieldDescriptor f : req.getDescriptorForType().getFields()) {
			FieldDescriptor t = m.getDescriptorForType().findFieldByName(f.getName());
			if (t != null && f.getName().endsWith("_id") && !f.getName().equals("batch_id") && !f.isRepeated() && !t.isRepeated()
					&& !"".equals(req.getField(f)) && !"".equals(m.getField(t)) && !req.getField(f).equals(m.getField(t))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A cancel request (OrderCancelRequest, CrossOrderCancelRequest, ListCancelRequest ..., a
	 * TradeCaptureReport of type cancel) marks
	 * the open kept order whose id (the seed's id.<type>, else order_id) it names, in that field or
	 * in orig_<that field>, cancelled (partly cancelled where some of it was filled; an unmatched block
	 * order's report 已撤销) by the user of
	 * the request at this time, and reports it (an order); false where no open order has that id. An
	 * OrderCancelReplaceRequest (撤单重下) gives the open order its new price and order type instead, reported and filled as a new order is (reported).
	 */
	private boolean cancel(Message req) throws Exception {
		for (List<Message> kept : records.values()) {
			for (Message m : kept) {
				// a block order's (trade capture report's) trade_rpt_status, unmatched until cancelled
				boolean report = m.getDescriptorForType().findFieldByName("trade_rpt_status") != null;
				FieldDescriptor status = m.getDescriptorForType().findFieldByName(report ? "trade_rpt_status" : "ord_status");
				FieldDescriptor id = m.getDescriptorForType().findFieldByName(seed.getOrDefault("id." + m.getClass().getName(), "order_id"));
				if (status == null || status.getJavaType() != JavaType.ENUM && status.getJavaType() != JavaType.INT || id == null || "".equals(m.getField(id))
						|| !m.getField(id).equals(str(req, id.getName())) && !m.getField(id).equals(str(req, "orig_" + id.getName()))) {
					continue;
				}
				// an OrdStatus, or its code as a number (a CrossOrder's: both legs alike, 4848 -> 5252)
				String now = String.valueOf(status.getJavaType() == JavaType.INT ? (Integer) m.getField(status) % 100 : ((EnumValueDescriptor) m.getField(status)).getNumber());
				if (!(report ? List.of(BsDict.RPT_STATUS_UNMATCHED) : List.of("0", BsDict.ORD_STATUS_NEW, BsDict.ORD_STATUS_PARTIALLY_FILLED)).contains(now)) {
					return false;
				}
				if (req instanceof PMessage.OrderCancelReplaceRequest) { // its amount at the new price, as accepted counts it
					PMessage.OrderCancelReplaceRequest r = (PMessage.OrderCancelReplaceRequest) req;
					POrderService.SingleOrder o = (POrderService.SingleOrder) m;
					Message order = o.toBuilder().setPrice(r.getPrice()).setOrdTypeValue(r.getOrdTypeValue()).setOrderAmount(CcsOrder.calAmountByMarketAndSecType(
							o.getInstrument().getMarket(), o.getInstrument().getSecurityType(), o.getOrderQty(), r.getPrice())).build();
					kept.set(kept.indexOf(m), order);
					reported(order, req, req);
					return true;
				}
				FieldDescriptor cum = m.getDescriptorForType().findFieldByName("cum_qty");
				String to = report ? BsDict.RPT_STATUS_CANCELLED
						: cum != null && ((Number) m.getField(cum)).doubleValue() > 0 ? BsDict.ORD_STATUS_PARTIALLY_CANCELED : BsDict.ORD_STATUS_CANCELED;
				Message.Builder b = m.toBuilder().setField(status, status.getJavaType() == JavaType.INT ? (Object) Integer.valueOf(to + to)
						: status.getEnumType().findValueByNumberCreatingIfUnknown(Integer.parseInt(to)));
				FieldDescriptor user = req.getDescriptorForType().findFieldByName("op_user");
				set(b, "wth_user_id", user == null ? "" : ((PBase.OpUser) req.getField(user)).getUserId(), "wth_time",
						LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
				Message order = b.build();
				kept.set(kept.indexOf(m), order);
				if (!report) {
					notice(report(PMessage.ExecutionReport.newBuilder(), order, req), BsDict.EXEC_TYPE_CANCELED, req);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The records that may answer a list of the given type: those of the type, the records a
	 * wrapper type holds (a Post as a PostWithUser, with the users linked to it: see linked) that no
	 * kept wrapper holds yet, and for the party tree the children or all offspring of the asked party.
	 */
	private List<Message> candidates(Message req, Message.Builder resp, FieldDescriptor f) {
		Descriptor type = f.getMessageType();
		List<Message> list = new ArrayList<>(list(type.getFullName()));
		// the lists that kept Update requests carry for the same ids (see change)
		for (List<Message> kept : records.values()) {
			for (Message m : kept) {
				for (FieldDescriptor g : m.getDescriptorForType().getName().startsWith("Update") ? m.getDescriptorForType().getFields() : List.<FieldDescriptor>of()) {
					if (g.isRepeated() && g.getJavaType() == JavaType.MESSAGE && g.getMessageType() == type && sameIds(req, m)) {
						list.addAll((List<Message>) m.getField(g));
					}
				}
			}
		}
		for (FieldDescriptor g : type.getFields()) {
			if (type.getName().contains("With") && g.getJavaType() == JavaType.MESSAGE && !g.isRepeated()) {
				for (Message x : list(g.getMessageType().getFullName())) {
					if (list.stream().noneMatch(w -> w.getField(g).equals(x))) {
						list.add(linked(resp.newBuilderForField(f).setField(g, x), x));
					}
				}
			}
		}
		if (req instanceof PHierarchy.GetHierarchyReq
				&& ((PHierarchy.GetHierarchyReq) req).getOption() != PHierarchy.GetHierarchyReq.Option.GET_SINGEL_PARTY) {
			PHierarchy.GetHierarchyReq h = (PHierarchy.GetHierarchyReq) req;
			List<String> ids = below(h.getPartyId(), h.getOption() == PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING);
			list.removeIf(m -> !ids.contains(((PHierarchy.Party) m).getPartyId()));
		} else {
			list.removeIf(m -> !matches(req, m));
		}
		return list;
	}

	/**
	 * The wrapper with, in each list of records it has, the kept records that a kept Assign request
	 * links to the record it holds: a PostWithUser's users, those an AssignUserToPostReq gives the post.
	 */
	private Message linked(Message.Builder wrapper, Message held) {
		FieldDescriptor id = idField(held.getDescriptorForType());
		for (FieldDescriptor g : wrapper.getDescriptorForType().getFields()) {
			FieldDescriptor own = g.isRepeated() && g.getJavaType() == JavaType.MESSAGE ? idField(g.getMessageType()) : null;
			for (Message m : own == null || id == null ? List.<Message>of() : list(g.getMessageType().getFullName())) {
				if (records.values().stream().flatMap(List::stream).anyMatch(a -> a.getDescriptorForType().getName().startsWith("Assign")
						&& holds(a, id.getName(), held.getField(id)) && holds(a, own.getName(), m.getField(own)))) {
					wrapper.addRepeatedField(g, m);
				}
			}
		}
		return wrapper.build();
	}

	/** Whether the record's field of the name holds the value, or lists it. */
	private static boolean holds(Message m, String name, Object value) {
		FieldDescriptor f = m.getDescriptorForType().findFieldByName(name);
		return f != null && (f.isRepeated() ? ((List<?>) m.getField(f)).contains(value) : m.getField(f).equals(value));
	}

	/** The ids of the parties under the given one: its children, or all its offspring. */
	private List<String> below(String partyId, boolean all) {
		List<String> parents = new ArrayList<>(List.of(partyId));
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < parents.size(); i++) {
			for (Message m : list("proto.hierarchy.Party")) {
				PHierarchy.Party p = (PHierarchy.Party) m;
				if (p.getParentId().equals(parents.get(i)) && !ids.contains(p.getPartyId())) {
					ids.add(p.getPartyId());
					if (all) {
						parents.add(p.getPartyId());
					}
				}
			}
		}
		return ids;
	}

	/**
	 * The values of the field (or of the field of a record it holds) of a kept record that has every
	 * plain string field that the request sets, with the same value or listing it (a relation such as
	 * AssignUserToPartyReq, or a ProductDetails; see parties for a party's offspring), each value of
	 * a list field (the modules of an AssignFuncModulesToRoleReq); else none.
	 */
	private List<?> relation(Message req, Message m, String field) {
		if (m.getDescriptorForType() == req.getDescriptorForType()) {
			return List.of();
		}
		for (Map.Entry<FieldDescriptor, Object> e : req.getAllFields().entrySet()) {
			FieldDescriptor t = m.getDescriptorForType().findFieldByName(e.getKey().getName());
			if (e.getKey().getJavaType() == JavaType.STRING && !e.getKey().isRepeated()
					&& (t == null || !(e.getKey().getName().equals("party_id") ? parties(req, e.getValue()).contains(m.getField(t)) : holds(m, t.getName(), e.getValue())))) {
				return List.of();
			}
		}
		FieldDescriptor list = m.getDescriptorForType().findFieldByName(field);
		Object value = list != null && list.isRepeated() ? m.getField(list) : field(m, field);
		return value instanceof List ? (List<?>) value : value instanceof String && !"".equals(value) ? List.of(value) : List.of();
	}

	/**
	 * The parties a *ViaParty request with option GET_OFFSPRING asks for: those under it, and
	 * itself too where the option has no GET_ONE (users); else the party alone.
	 */
	private List<Object> parties(Message req, Object party) {
		FieldDescriptor o = req.getDescriptorForType().findFieldByName("option");
		if (o == null || o.getJavaType() != JavaType.ENUM || !((EnumValueDescriptor) req.getField(o)).getName().equals("GET_OFFSPRING")) {
			return List.of(party);
		}
		List<Object> ids = new ArrayList<>(below((String) party, true));
		if (o.getEnumType().findValueByName("GET_ONE") == null) {
			ids.add(party);
		}
		return ids;
	}

	/** A plain field of the record, or of a record that it holds. */
	private static Object field(Message m, String name) {
		FieldDescriptor t = m.getDescriptorForType().findFieldByName(name);
		if (t != null) {
			return t.isRepeated() ? null : m.getField(t);
		}
		for (FieldDescriptor g : m.getDescriptorForType().getFields()) {
			if (g.getJavaType() != JavaType.MESSAGE || g.isRepeated() || g.getMessageType().getFullName().startsWith("proto.Op")) {
				continue;
			}
			// a details record's ext_accnt_id / group_id is the id of the record it holds
			FieldDescriptor h = name.equals(g.getName() + "_id") ? idField(g.getMessageType()) : g.getMessageType().findFieldByName(name);
			if (h != null && !h.isRepeated()) {
				return ((Message) m.getField(g)).getField(h);
			}
		}
		return null;
	}

	/** A record the seed keeps as another type (a batch's NewOrderSingle as a SingleOrder), with a new id. */
	private Message as(Message m) throws Exception {
		String as = keptAs.get(m.getDescriptorForType().getFullName());
		return as == null ? m : record(m, as, String.valueOf(ids.getAndIncrement()));
	}

	/**
	 * The message as the record type it is kept as, with the id in its id field (the seed's
	 * id.<type>, else order_id) and in sys_order_id, by which the order queries tell orders apart.
	 */
	private Message record(Message m, String as, String id) throws Exception {
		Message.Builder b = builderOf(as);
		copy(m, b);
		FieldDescriptor idField = b.getDescriptorForType().findFieldByName(seed.getOrDefault("id." + as, "order_id"));
		FieldDescriptor sysId = b.getDescriptorForType().findFieldByName("sys_order_id");
		for (FieldDescriptor f : new FieldDescriptor[] { idField, sysId }) {
			if (f != null) {
				b.setField(f, id);
			}
		}
		accepted(m, b);
		return algos.kept(m, b);
	}

	/**
	 * An order (a record whose ord_status is an OrdStatus or a cross order's int, or a block order's trade_rpt_status) as the
	 * gateway accepts it: new or unmatched (BsDict's code), with its date and time, its user, amount
	 * and security name (of the kept instruments),
	 * and the request's extra as the type the order query's reader unpacks (the seed's
	 * kept.<extra type>=<class>: CcsNewOrderSingleExtra as a CcsSingleOrderExtra of the request's fields;
	 * an order without one, that of kept.<its market group>: a futures order's CTP extra, a stock one's CCS extra).
	 */
	private void accepted(Message req, Message.Builder b) throws Exception {
		Descriptor d = b.getDescriptorForType();
		// a block order (a trade capture report) opens unmatched
		FieldDescriptor status = d.findFieldByName(d.findFieldByName("trade_rpt_status") != null ? "trade_rpt_status" : "ord_status");
		boolean cross = status != null && status.getJavaType() == JavaType.INT; // a cross order's: its buy leg's code * 100 + its sell leg's
		if (status == null || !cross && (status.getJavaType() != JavaType.ENUM || !List.of("message.OrdStatus", "message.TradeRptStatus").contains(status.getEnumType().getFullName()))) {
			return;
		}
		b.setField(status, cross ? Integer.valueOf(BsDict.ORD_STATUS_NEW + BsDict.ORD_STATUS_NEW)
				: status.getEnumType().findValueByNumber(Integer.parseInt(status.getName().equals("ord_status") ? BsDict.ORD_STATUS_NEW : BsDict.RPT_STATUS_UNMATCHED)));
		LocalDateTime now = LocalDateTime.now();
		String date = now.format(DateTimeFormatter.BASIC_ISO_DATE);
		String time = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
		FieldDescriptor user = req.getDescriptorForType().findFieldByName("op_user");
		Object qty = field(req, "order_qty");
		Object px = field(req, "price");
		FieldDescriptor ins = d.findFieldByName("instrument");
		PComponent.Instrument i = ins == null || !(b.getField(ins) instanceof PComponent.Instrument) ? null : (PComponent.Instrument) b.getField(ins);
		// by the program's rule (CcsOrder), as the fills: a Shanghai bond's quantity is in 手 of 10 bonds
		set(b, "ord_date", date, "ord_time", time, "ord_datetime", date + " " + time, "orig_trade_date", date, "orig_trade_time", time, "user_id",
				user == null ? "" : ((PBase.OpUser) req.getField(user)).getUserId(), "order_amount", qty instanceof Number && px instanceof Number
						? CcsOrder.calAmountByMarketAndSecType(i == null ? "" : i.getMarket(), i == null ? "" : i.getSecurityType(),
								((Number) qty).doubleValue(), ((Number) px).doubleValue()) : 0d);
		for (Message m : i == null || !i.getSymbol().isEmpty() ? List.<Message>of() : list(PComponent.Instrument.getDescriptor().getFullName())) {
			PComponent.Instrument seeded = (PComponent.Instrument) m;
			if (seeded.getSecurityId().equals(i.getSecurityId()) && (i.getMarket().isEmpty() || seeded.getMarket().equals(i.getMarket()))) {
				b.setField(ins, i.toBuilder().setSymbol(seeded.getSymbol()).build());
			}
		}
		FieldDescriptor any = req.getDescriptorForType().findFieldByName("object");
		// an order sent without an extra (a futures order, a file order) keeps the one of its market group (kept.FUTURES, kept.CCS)
		String extra = any == null ? null : keptAs.get(req.hasField(any) ? ((Any) req.getField(any)).getTypeUrl().replaceAll(".*/", "")
				: i == null ? "" : i.getMarketGroup());
		if (extra != null && d.findFieldByName("object") != null) {
			Message.Builder x = builderOf(extra);
			copy(req, x);
			// a CTP extra's open/close and hedge flags, as text: the order's position effect and purpose
			Object oc = field(req, "position_effect");
			set(x, "oc_flag", oc instanceof EnumValueDescriptor ? String.valueOf(((EnumValueDescriptor) oc).getNumber()) : "",
					"sh_flag", String.valueOf(field(req, "purpose")));
			b.setField(d.findFieldByName("object"), Any.pack(x.build()));
		}
	}

	/**
	 * A strategy context's (ETF自动做市 ...) start, stop, pause or resume: each kept ContextSettings of
	 * the request's ids takes the state (status_strategy: 1 执行中, 2 停止, 3 暂停), each id answered done.
	 */
	private Message runContexts(Message req, int state) throws Exception {
		Message.Builder resp = responseOf(req);
		List<Message> kept = list(PStrategy.ContextSettings.getDescriptor().getFullName());
		for (Object id : (List<?>) req.getField(req.getDescriptorForType().findFieldByName("context_id"))) {
			kept.replaceAll(m -> ((PStrategy.ContextSettings) m).getContextId().equals(id) ? ((PStrategy.ContextSettings) m).toBuilder().setCtxStateValue(state).build() : m);
			resp.addRepeatedField(resp.getDescriptorForType().findFieldByName("ctx_status"), PStrategy.CtxStatus.newBuilder().setContextId((String) id).setStatus(OK).build());
		}
		return resp.setField(resp.getDescriptorForType().findFieldByName("status"), PBase.OpStatus.newBuilder().setStatus(OK).build()).build();
	}

	/** 对冲任务's start and stop: each kept task of the request's ids runs, or stops by hand, and is pushed as the task's report. */
	private void runHedgeTasks(Message req, boolean start) {
		List<Message> tasks = list(PHedge.HedgeTaskInfo.getDescriptor().getFullName());
		for (Object id : (List<?>) req.getField(req.getDescriptorForType().findFieldByName("task_id"))) {
			for (Message m : tasks) {
				if (((PHedge.HedgeTaskInfo) m).getTaskId().equals(id)) {
					PHedge.HedgeTaskInfo.Builder task = ((PHedge.HedgeTaskInfo) m).toBuilder().setText(start ? "" : "手工停止")
							.setHedgeStatus(start ? PHedge.HedgeStatus.HEDGE_STATUS_RUNNING : PHedge.HedgeStatus.HEDGE_STATUS_STOPPED);
					tasks.set(tasks.indexOf(m), task.build());
					notice(task, "0", req);
				}
			}
		}
	}

	/** Sends the message to the subscribed clients under the push code (with the answer to the request at hand). */
	public void push(int code, Message m) {
		pushes.add(Map.entry(code, m));
	}

	/**
	 * Sends a report as the trade push (push.code) carries it to its subscribers (SubMng,
	 * NoticeFactory): a Notice with the report packed, for the user of the request, its event code
	 * the push type they tell reports by (an order report's exec type, set here where the report
	 * has one and the code names one of its values).
	 */
	public void notice(Message.Builder report, String eventCode, Message req) {
		FieldDescriptor type = report.getDescriptorForType().findFieldByName("exec_type");
		if (type != null && type.getEnumType().findValueByNumber(Integer.parseInt(eventCode)) != null) {
			report.setField(type, type.getEnumType().findValueByNumber(Integer.parseInt(eventCode)));
		}
		FieldDescriptor user = req.getDescriptorForType().findFieldByName("op_user");
		push(Integer.parseInt(seed.get("push.code")), PMisc.Notice.newBuilder().setEventCode(Integer.parseInt(eventCode))
				.setObject(Any.pack(report.build())).setOpUser(user == null ? PBase.OpUser.getDefaultInstance() : (PBase.OpUser) req.getField(user)).build());
	}

	/** Takes the pushes made since the last call, each with its push code. */
	public List<Map.Entry<Integer, Message>> takePushes() {
		List<Map.Entry<Integer, Message>> list = new ArrayList<>(pushes);
		pushes.removeAll(list);
		return list;
	}

	/** Copies the fields that have the same name and type. */
	static void copy(Message from, Message.Builder to) {
		for (Map.Entry<FieldDescriptor, Object> e : from.getAllFields().entrySet()) {
			FieldDescriptor t = to.getDescriptorForType().findFieldByName(e.getKey().getName());
			if (t != null && t.getJavaType() == e.getKey().getJavaType() && t.isRepeated() == e.getKey().isRepeated()
					&& (t.getJavaType() != JavaType.MESSAGE || t.getMessageType() == e.getKey().getMessageType())
					&& (t.getJavaType() != JavaType.ENUM || t.getEnumType() == e.getKey().getEnumType())) {
				to.setField(t, e.getValue());
			}
		}
	}

	/** A record matches when each plain string or enum (by its number) field set in the request holds the same value in it
	 * or in a record that it holds (where the record has that field set; an instruction's resource_id
	 * or reference only in records that carry it, since an order without one is of no instruction), and a sample record of its
	 * type in the request (GetSubFundAccntsReq.sub_fund_accnt ...) matches it too, and it is of a
	 * day in the request's begin_date/end_date (see dated). */
	private boolean matches(Message req, Message m) {
		if (!dated(req, m)) {
			return false;
		}
		for (Map.Entry<FieldDescriptor, Object> e : req.getAllFields().entrySet()) {
			FieldDescriptor f = e.getKey();
			if (f.getJavaType() == JavaType.MESSAGE && !f.isRepeated() && f.getMessageType() == m.getDescriptorForType()
					&& !matches((Message) e.getValue(), m)) {
				return false;
			}
			Object mine = field(m, f.getName());
			if (f.getJavaType() == JavaType.ENUM && mine instanceof EnumValueDescriptor && ((EnumValueDescriptor) mine).getNumber() != 0
					&& (f.isRepeated() ? (List<?>) e.getValue() : List.of(e.getValue())).stream()
							.noneMatch(v -> ((EnumValueDescriptor) v).getNumber() == ((EnumValueDescriptor) mine).getNumber())) {
				return false;
			}
			if (f.getJavaType() != JavaType.STRING || !(mine instanceof String)) {
				continue;
			}
			if ("".equals(mine) && !List.of("resource_id", "reference").contains(f.getName())) {
				continue;
			}
			if (!(f.isRepeated() ? (List<?>) e.getValue() : f.getName().equals("party_id") ? parties(req, e.getValue())
					: List.of(e.getValue())).contains(mine)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A history query (begin_date, end_date: yyyyMMdd) lists the records of those days: a record's
	 * day is its first *_date field (a SingleOrder's ord_date, an Execution's exec_date). Records
	 * without that day set, as matches does with the other fields, are not filtered.
	 */
	private static boolean dated(Message req, Message m) {
		String begin = str(req, "begin_date").replaceAll("\\D", "");
		String end = str(req, "end_date").replaceAll("\\D", "");
		for (FieldDescriptor f : m.getDescriptorForType().getFields()) {
			if (f.getName().endsWith("_date") && f.getJavaType() == JavaType.STRING && !f.isRepeated()) {
				String day = ((String) m.getField(f)).replaceAll("\\D", "");
				return day.isEmpty() || day.compareTo(begin) >= 0
						&& (end.isEmpty() || day.substring(0, Math.min(8, day.length())).compareTo(end) <= 0);
			}
		}
		return true;
	}

	static String str(Message m, String field) {
		FieldDescriptor f = m.getDescriptorForType().findFieldByName(field);
		return f == null ? "" : String.valueOf(m.getField(f));
	}

	private static Message.Builder responseOf(Message req) throws Exception {
		String name = req.getClass().getSimpleName();
		return responseOf(req, name.endsWith("Req") ? name.substring(0, name.length() - 3) + "Resp"
				: name.endsWith("Request") ? name.substring(0, name.length() - 7) + "Response" : name + "Resp");
	}

	private static Message.Builder responseOf(Message req, String resp) throws Exception {
		try {
			return builderOf(req.getClass().getEnclosingClass().getName() + "$" + resp);
		} catch (ClassNotFoundException e) {
			// GetAssetGroupViaPartyIdReq -> GetAssetGroupResp; the algo calls' answers as the schema
			// names them: AlgoBaseOrderCancel -> AlgoBaseOrderCancleResp,
			// AlgoBaseOrderCancelReplaceRequest -> AlgoBaseOrderCancelReplaceResp; GetBasketsReq -> GetBasketsRsp
			return resp.contains("Via") ? responseOf(req, resp.replaceAll("Via[A-Za-z]*(Resp)", "$1"))
					: resp.endsWith("Response") ? responseOf(req, resp.replace("Response", "Resp"))
					: resp.equals("AlgoBaseOrderCancelResp") ? responseOf(req, "AlgoBaseOrderCancleResp")
					: resp.endsWith("Resp") ? responseOf(req, resp.substring(0, resp.length() - 4) + "Rsp") : null;
		}
	}
}
