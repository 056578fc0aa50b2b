package stubs.uap;

import cms.tmx.core.utils.DesEncrypt;
import cms.tmx.datatype.proto.PBase;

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
		records.computeIfAbsent(m.getDescriptorForType().getFullName(), k -> new CopyOnWriteArrayList<>()).add(m);
	}

	public List<Message> list(String fullName) {
		return records.getOrDefault(fullName, new ArrayList<>());
	}

	/** The answer to one request. */
	public Message answer(Message req) throws Exception {
		String name = req.getClass().getSimpleName();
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
		} else if (name.matches("(New|Add|Create|Insert).*")) {
			status.setAttachment(create(req));
		}
		Message.Builder resp = responseOf(req);
		if (resp == null) {
			return status.build();
		}
		int count = 0;
		FieldDescriptor batchId = resp.getDescriptorForType().findFieldByName("batch_id");
		if (batchId != null && !status.getAttachment().isEmpty()) {
			resp.setField(batchId, status.getAttachment());
		}
		for (FieldDescriptor f : resp.getDescriptorForType().getFields()) {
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
				for (Message m : list(type)) {
					if (matches(req, m)) {
						resp.addRepeatedField(f, m);
						count++;
					}
				}
			}
		}
		for (FieldDescriptor f : resp.getDescriptorForType().getFields()) {
			if (f.getJavaType() != JavaType.MESSAGE || f.isRepeated()) {
				continue;
			}
			String type = f.getMessageType().getFullName();
			if (type.equals("proto.Page")) {
				resp.setField(f, PBase.Page.newBuilder().setPageSize(count).setStartRow(1).setTotalRow(count).setIsLast(true).build());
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
		return resp.build();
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
			Message.Builder b = builderOf(as);
			copy(req, b);
			FieldDescriptor idField = b.getDescriptorForType().findFieldByName(seed.getOrDefault("id." + as, "order_id"));
			if (idField != null) {
				b.setField(idField, id);
			}
			keep(b.build());
			String push = seed.get("push." + req.getDescriptorForType().getFullName());
			if (push != null) {
				Message.Builder p = builderOf(push);
				copy(b.build(), p);
				pushes.add(p.build());
			}
			return id;
		}
		for (FieldDescriptor f : req.getDescriptorForType().getFields()) {
			if (f.getJavaType() == JavaType.MESSAGE && !f.getMessageType().getFullName().startsWith("proto.Op")
					&& !f.getMessageType().getFullName().startsWith("google.")) {
				if (f.isRepeated()) {
					for (Object m : (List<?>) req.getField(f)) {
						keep((Message) m);
					}
				} else if (req.hasField(f)) {
					keep((Message) req.getField(f));
				}
			}
		}
		return id;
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
	 * (where the record has that field set). */
	private static boolean matches(Message req, Message m) {
		for (Map.Entry<FieldDescriptor, Object> e : req.getAllFields().entrySet()) {
			FieldDescriptor f = e.getKey();
			FieldDescriptor t = m.getDescriptorForType().findFieldByName(f.getName());
			if (f.getJavaType() != JavaType.STRING || t == null || t.getJavaType() != JavaType.STRING || t.isRepeated()) {
				continue;
			}
			Object mine = m.getField(t);
			if ("".equals(mine)) {
				continue;
			}
			if (f.isRepeated() ? !((List<?>) e.getValue()).contains(mine) : !e.getValue().equals(mine)) {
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
		String resp = name.endsWith("Req") ? name.substring(0, name.length() - 3) + "Resp"
				: name.endsWith("Request") ? name.substring(0, name.length() - 7) + "Response" : name + "Resp";
		try {
			return builderOf(req.getClass().getEnclosingClass().getName() + "$" + resp);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
