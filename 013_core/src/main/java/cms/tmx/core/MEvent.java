/*
 * Carries request and reply data across the program's bus. Callers fill named values through put,
 * which keeps ConcurrentHashMap from ever seeing a null key or value, hand the event on, and read
 * the reply through code, desc and obj. The typed getters turn a missing or malformed value into
 * 0, "" or false rather than throwing. Identity equality keeps an event usable as a map key while
 * its entries change.
 */
package cms.tmx.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message passed on the event bus: a map of named values, a payload object, a result code with
 * its description (code 0 means OK) and, for file orders, a function code and child events.
 * Putting a null value removes the key; a null key holds nothing.
 */
public class MEvent extends ConcurrentHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public static final int OK = 0;

	/** Child events, e.g. the order lines of one order file. */
	public List<MEvent> children = new ArrayList<MEvent>();

	/**
	 * volatile, so a value set on one thread, such as a handler run from postEvent's pool, is seen
	 * by the thread that reads the reply.
	 */
	private volatile String id;
	private volatile Object obj;
	private volatile int code = OK;
	private volatile String desc = "";
	private volatile int functionCode;

	public MEvent() {
		super();
	}

	public MEvent(int initialCapacity) {
		super(initialCapacity);
	}

	public MEvent(int code, String desc) {
		this();
		this.code = code;
		this.desc = desc;
	}

	@Override
	public Object put(String key, Object value) {
		// ConcurrentHashMap throws NullPointerException on a null key or value, so a null key is
		// ignored and a null value removes the key; put(k, null) returns the removed value.
		if (key == null) {
			return null;
		}
		if (value == null) {
			return remove(key);
		}
		return super.put(key, value);
	}

	@Override
	public Object get(Object key) {
		return key == null ? null : super.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return key != null && super.containsKey(key);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		// Goes through put one entry at a time, so a source map holding null values removes those
		// keys instead of throwing.
		for (Map.Entry<? extends String, ? extends Object> en : m.entrySet()) {
			put(en.getKey(), en.getValue());
		}
	}

	public void putStr(String key, String value) {
		put(key, value);
	}

	/** The value as text; "" for a value nobody set (as getInt gives 0), which the callers compare with equals. */
	public String getStr(String key) {
		return getStr(key, "");
	}

	public String getStr(String key, String def) {
		Object v = get(key);
		return v == null ? def : String.valueOf(v);
	}

	public int getInt(String key) {
		Object v = get(key);
		// A Number is truncated, so 2.9 gives 2. Text is trimmed and parsed, so " 42 " gives 42,
		// while "4.5" or "abc" give 0.
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		try {
			return v == null ? 0 : Integer.parseInt(v.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public long getLong(String key) {
		Object v = get(key);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		try {
			return v == null ? 0L : Long.parseLong(v.toString().trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public double getDouble(String key) {
		Object v = get(key);
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		try {
			return v == null ? 0.0 : Double.parseDouble(v.toString().trim());
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	public boolean getBool(String key) {
		Object v = get(key);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		// Only text equal to "true" in any case gives true; "yes" or "1" give false.
		return v != null && Boolean.parseBoolean(v.toString().trim());
	}

	public byte[] getBytes(String key) {
		// A value of another type raises ClassCastException here. getList only checks that the
		// value is a List; a wrong element type fails later, where the element is used.
		return (byte[]) get(key);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getList(String key) {
		return (List<T>) get(key);
	}

	public <T> T get(Class<T> clazz, String key) {
		return clazz.cast(get(key));
	}

	public <T> T get(String key, Class<T> clazz) {
		return clazz.cast(get(key));
	}

	public Object getObj() {
		return obj;
	}

	public <T> T getObj(Class<T> clazz) {
		return clazz.cast(obj);
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	/** Returns the payload and clears it. */
	public Object takeObj() {
		Object o = obj;
		obj = null;
		return o;
	}

	public <T> T takeObj(Class<T> clazz) {
		return clazz.cast(takeObj());
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isOK() {
		return code == OK;
	}

	public void setOK() {
		this.code = OK;
		this.desc = "";
	}

	/** Resets the result (code and description) and the payload, keeping the values. */
	public void clearResponse() {
		setOK();
		obj = null;
	}

	public int getFunctionCode() {
		return functionCode;
	}

	public void setFunctionCode(int functionCode) {
		this.functionCode = functionCode;
	}

	public List<MEvent> getChildren() {
		return children;
	}

	/** A copy of the values, result, payload, function code and child list. */
	@Override
	public MEvent clone() {
		MEvent e = new MEvent(code, desc);
		e.putAll(this);
		e.id = id;
		e.obj = obj;
		e.functionCode = functionCode;
		// A new list holding the same child events; the values and obj are shared, not copied.
		e.children = new ArrayList<MEvent>(children);
		return e;
	}

	/** An event is itself, whatever it holds. */
	@Override
	public boolean equals(Object o) {
		// Identity only, so two events with equal contents stay distinct, and hashCode stays fixed
		// while entries change.
		return this == o;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public String toString() {
		return "code=" + code + ", desc=" + desc + ", obj=" + obj + ", " + super.toString();
	}
}
