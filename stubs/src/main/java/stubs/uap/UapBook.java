package stubs.uap;

import cms.tmx.core.utils.DesEncrypt;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.user.PUser;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the UAP gateway's back-end services (not the real servers): the records of the seed
 * file and those the program creates, kept in memory by message type, and the answer to each
 * request message. The answer is the request's own response type (XxxReq -> XxxResp, XxxRequest
 * -> XxxResponse, else OpStatus) with its status OK (1), its lists filled with the kept records of
 * their type that match the request's plain fields, and its page counting them. Sign-in (LoginReq,
 * PersonalLoginReq) is checked against the seed's user and password.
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
	/** reports of what was created, for the subscribed clients */
	private final List<Message> pushes = new CopyOnWriteArrayList<>();
	/** seed fields that the message classes lack are left out */
	private static final TextFormat.Parser TEXT = TextFormat.Parser.newBuilder().setAllowUnknownFields(true).build();
	/** the algorithm services' orders (stubs.uap.AlgoBook) */
	public final AlgoBook algos = new AlgoBook(this);
	/** the instruction details and resource queries (stubs.uap.InstructionDetails) */
	private final InstructionDetails details = new InstructionDetails(this);

	public UapBook() throws Exception {
		this(UapBook.class.getResourceAsStream("/uap-seed.txt"));
	}

	/**
	 * Seed lines: "key=value" settings (user, password, username, rsa_private_key, kept.<type>,
	 * push.<type>, push.code,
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
		records.computeIfAbsent(m.getDescriptorForType().getFullName(), k -> new CopyOnWriteArrayList<>()).add(m);
	}

	public List<Message> list(String fullName) {
		return records.getOrDefault(fullName, new ArrayList<>());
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
		} else if (name.matches("(New|Add|Create|Insert).*|Set[A-Z].*|AlgoBaseOrderEntrust")) {
			String id = create(req);
			status.setAttachment(id).setData(id);
			if (req instanceof PMessage.NewOrderList) { // as the list order that the basket order queries list
				keep(ListOrders.of((PMessage.NewOrderList) req, id));
			}
		} else if (name.startsWith("Assign")) {
			// a relation (user to party ...), answered to the *_id lists of the queries
			keep(req);
		} else if (req instanceof PUser.OperateBlackListReq) {
			PUser.OperateBlackListReq op = (PUser.OperateBlackListReq) req;
			list(op.getList().getDescriptorForType().getFullName()).removeIf(m -> op.getOptionsValue() == 3
					&& ((PUser.BlackList) m).getIp().equals(op.getList().getIp()));
			if (op.getOptionsValue() == 1) {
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
					resp.addRepeatedField(f, m);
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
				// every row comes in this one answer; is_last stays unset, since its reader (the trade
				// capture report queries of BlockQueryMng) asks again while it is set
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
		return req instanceof POrderService.GetListOrdersReq
				? ListOrders.page((POrderService.GetListOrdersReq) req, (POrderService.GetListOrdersResp) resp.build()) : resp.build();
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
		String as = keptAs.get(req.getDescriptorForType().getFullName());
		if (as != null) {
			Message kept = record(req, as, id);
			keep(kept);
			String push = seed.get("push." + req.getDescriptorForType().getFullName());
			if (push != null) {
				Message.Builder p = builderOf(push);
				copy(kept, p);
				pushes.add(p.build());
			}
			return id;
		}
		for (FieldDescriptor f : req.getDescriptorForType().getFields()) {
			if (f.getJavaType() == JavaType.MESSAGE && !f.getMessageType().getFullName().startsWith("proto.Op")
					&& !f.getMessageType().getFullName().startsWith("google.")) {
				if (f.isRepeated()) {
					for (Object m : (List<?>) req.getField(f)) {
						keep(as((Message) m));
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

	/** The record with the new id in its own id field (see idField) where that is empty. */
	private static Message withId(Message m, String id) {
		FieldDescriptor f = idField(m.getDescriptorForType());
		return f != null && "".equals(m.getField(f)) ? m.toBuilder().setField(f, id).build() : m;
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

	/**
	 * The records that may answer a list of the given type: those of the type, the records a
	 * wrapper type holds (a Post as a PostWithUser) that no kept wrapper holds yet, and for the
	 * party tree the children or all offspring of the asked party.
	 */
	private List<Message> candidates(Message req, Message.Builder resp, FieldDescriptor f) {
		Descriptor type = f.getMessageType();
		List<Message> list = new ArrayList<>(list(type.getFullName()));
		for (FieldDescriptor g : type.getFields()) {
			if (type.getName().contains("With") && g.getJavaType() == JavaType.MESSAGE && !g.isRepeated()) {
				for (Message x : list(g.getMessageType().getFullName())) {
					if (list.stream().noneMatch(w -> w.getField(g).equals(x))) {
						list.add(resp.newBuilderForField(f).setField(g, x).build());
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
	 * plain string field that the request sets, with the same value (a relation such as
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
					&& (t == null || !(e.getKey().getName().equals("party_id") ? parties(req, e.getValue()) : List.of(e.getValue())).contains(m.getField(t)))) {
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
		return algos.kept(m, b);
	}

	/** Takes the reports made since the last call. */
	public List<Message> takePushes() {
		List<Message> list = new ArrayList<>(pushes);
		pushes.removeAll(list);
		return list;
	}

	/** Copies the fields that have the same name and type. */
	private static void copy(Message from, Message.Builder to) {
		for (Map.Entry<FieldDescriptor, Object> e : from.getAllFields().entrySet()) {
			FieldDescriptor t = to.getDescriptorForType().findFieldByName(e.getKey().getName());
			if (t != null && t.getJavaType() == e.getKey().getJavaType() && t.isRepeated() == e.getKey().isRepeated()
					&& (t.getJavaType() != JavaType.MESSAGE || t.getMessageType() == e.getKey().getMessageType())
					&& (t.getJavaType() != JavaType.ENUM || t.getEnumType() == e.getKey().getEnumType())) {
				to.setField(t, e.getValue());
			}
		}
	}

	/** A record matches when each plain string field set in the request holds the same value in it
	 * or in a record that it holds (where the record has that field set), and a sample record of its
	 * type in the request (GetSubFundAccntsReq.sub_fund_accnt ...) matches it too. */
	private boolean matches(Message req, Message m) {
		for (Map.Entry<FieldDescriptor, Object> e : req.getAllFields().entrySet()) {
			FieldDescriptor f = e.getKey();
			if (f.getJavaType() == JavaType.MESSAGE && !f.isRepeated() && f.getMessageType() == m.getDescriptorForType()
					&& !matches((Message) e.getValue(), m)) {
				return false;
			}
			Object mine = field(m, f.getName());
			if (f.getJavaType() != JavaType.STRING || !(mine instanceof String)) {
				continue;
			}
			if ("".equals(mine)) {
				continue;
			}
			if (!(f.isRepeated() ? (List<?>) e.getValue() : f.getName().equals("party_id") ? parties(req, e.getValue())
					: List.of(e.getValue())).contains(mine)) {
				return false;
			}
		}
		return true;
	}

	private static String str(Message m, String field) {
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
