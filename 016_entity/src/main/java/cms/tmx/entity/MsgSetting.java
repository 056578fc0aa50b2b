/*
 * Models one configurable message-push setting as JavaFX properties that views can bind to. When
 * the injection container builds an instance, init gives it its level, type, subtype and
 * notify-way nodes. update(Object) then fills it either from a PMisc.MsgSetting message, decoding
 * numeric codes and timestamps, or from another MsgSetting, copying values across. In both cases
 * it calls the inherited changed() afterwards. Equality, hashing and ordering all rest on the
 * integer id alone.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

/***
 * 消息推送
 * */
@Creatable
public class MsgSetting extends MxChgObj implements Comparable<Object> {
	
	/**消息Id*/
	private int id;
	/**消息名称*/
	private StringProperty name = new SimpleStringProperty("默认名称");
	/**消息内容*/
	private StringProperty content = new SimpleStringProperty("");
	/**消息级别*/
	private ObjectProperty<MxNode> level = new SimpleObjectProperty<MxNode>();
	/**预警机制*/
	private StringProperty interval = new SimpleStringProperty("");
	/**消息类型*/
	private ObjectProperty<MxNode> type = new SimpleObjectProperty<MxNode>();
	/**消息子类型*/
	private ObjectProperty<MxNode> subType = new SimpleObjectProperty<MxNode>();
	/**通知方式*/
	private ObjectProperty<MxNode> notifyWay = new SimpleObjectProperty<MxNode>();
	/**邮件推送*/
	private BooleanProperty email = new SimpleBooleanProperty(false);
	/**短信推送*/
	private BooleanProperty msg = new SimpleBooleanProperty(false);
	/**强制推送*/
	private BooleanProperty forcedPush = new SimpleBooleanProperty(true);
	/**消息颜色*/
	private ObjectProperty<Color> color = new SimpleObjectProperty<Color>(new Color(1, 1, 1, 1));
	/**是否响铃*/
	private BooleanProperty ring = new SimpleBooleanProperty(false);
	/**响铃名称*/
	private StringProperty ringName = new SimpleStringProperty("instruction_notice.wav");
	/**自定义类型*/
	private BooleanProperty custom = new SimpleBooleanProperty(false);
	/**是否允许重置*/
	private BooleanProperty reset = new SimpleBooleanProperty(false);
	/**创建者*/
	private StringProperty creator = new SimpleStringProperty("");
	/**创建时间*/
	private StringProperty createTime = new SimpleStringProperty("");
	/**修改者*/
	private StringProperty updater = new SimpleStringProperty("");
	/**修改时间*/
	private StringProperty updateTime = new SimpleStringProperty("");

	/**
	 * Keys passed to MxNodeFactory.create in init; level and type start at DEFAULT, subtype at an
	 * empty raw value and the notify way at "0".
	 */
	public static final String LEVEL = "msg_level";
	public static final String TYPE = "msg_type";
	public static final String SUBTYPE = "msg_subtype";
	public static final String NOTIFY = "msg_notify";
	public static final String DEFAULT = "1";

	/**
	 * formatterTwo reads the incoming yyyyMMdd HH:mm:ss form, and formatterOne writes the dashed
	 * yyyy-MM-dd HH:mm:ss form that is stored.
	 */
	private SimpleDateFormat formatterOne = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat formatterTwo = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
	
	/**
	 * The four node properties start null, so init must run before either update path, because
	 * both call setRaw on those nodes. The container runs init after creation, but an instance
	 * made with new has to call it itself.
	 */
	@PostConstruct
	public void init() {
		this.setLevel(MxNodeFactory.create(LEVEL, DEFAULT));
		this.setType(MxNodeFactory.create(TYPE, DEFAULT));
		this.setSubType(MxNodeFactory.create(SUBTYPE, ""));
		this.setNotifyWay(MxNodeFactory.create(NOTIFY, "0"));
	}

	/**
	 * An argument of any other type, or null, is ignored, and changed() is not called.
	 */
	public void update(Object obj) {
		if (obj instanceof PMisc.MsgSetting) {
			PMisc.MsgSetting msg = PMisc.MsgSetting.class.cast(obj);
			this.update(msg);
			changed();
		} else if (obj instanceof MsgSetting) {
			MsgSetting msg = MsgSetting.class.cast(obj);
			this.update(msg);
			changed();
		}
	}

	/**
	 * Decodes the message's numeric codes into the existing nodes as decimal strings; interval,
	 * also a number, is stored as text.
	 */
	private void update(PMisc.MsgSetting msg) {
		this.setId(msg.getId());
		this.setName(msg.getName());
		this.setContent(msg.getContent());
		this.getLevel().setRaw(Integer.toString(msg.getLevelValue()));
		this.getType().setRaw(Integer.toString(msg.getTypeValue()));
		this.getSubType().setRaw(Integer.toString(msg.getSubTypeValue()));
		this.getNotifyWay().setRaw(Integer.toString(msg.getNotifyWay()));
		this.setInterval(Integer.toString(msg.getInterval()));
		// otherPushWay is a combined code: 1 turns on email only, 2 turns on the short message
		// only, 3 turns on both, and any other value turns on neither.
		this.setEmail(msg.getOtherPushWay() == 1 || msg.getOtherPushWay() == 3);
		this.setMsg(msg.getOtherPushWay() == 2 || msg.getOtherPushWay() == 3);
		// Color.valueOf parses the color string in JavaFX's web color syntax and throws
		// IllegalArgumentException if it cannot parse it.
		this.setColor(Color.valueOf(msg.getColor()));
		// Only ringingType 1 turns ringing on; every other value turns it off.
		this.setRing(msg.getRingingType() == 1);
		this.setRingName(msg.getRingingName());
		this.setForcedPush(msg.getHasForcedPush());
		this.setCustom(msg.getHasCustomConfigPermit());
		this.setReset(msg.getHasAutoResetPermit());
		this.setCreator(msg.getCreator());
		this.setUpdater(msg.getLastUpdater());
		try {
			// Reformats the creation time from the compact form to the dashed form: the date part
			// gains dashes and the time part stays the same.
			this.setCreateTime(formatterOne.format(formatterTwo.parse(msg.getCreateTime())));
			// An empty last update time is skipped, so updateTime keeps whatever it held before.
			if (!msg.getLastUpdateTime().isEmpty()) {
				this.setUpdateTime(formatterOne.format(formatterTwo.parse(msg.getLastUpdateTime())));
			}
		} catch (ParseException e) {
			this.setCreateTime(msg.getCreateTime());
			this.setUpdateTime(msg.getLastUpdateTime());
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies an already decoded instance, so the time strings are taken as they are with no
	 * reparsing, and node values are copied raw into this entity's own nodes.
	 */
	private void update(MsgSetting msg) {
		this.setId(msg.getId());
		this.setName(msg.getName());
		this.setContent(msg.getContent());
		this.getLevel().setRaw(msg.getLevel().getRaw());
		this.getType().setRaw(msg.getType().getRaw());
		this.getSubType().setRaw(msg.getSubType().getRaw());
		this.getNotifyWay().setRaw(msg.getNotifyWay().getRaw());
		this.setInterval(msg.getInterval());
		this.setEmail(msg.isEmail());
		this.setMsg(msg.isMsg());
		// The Color object is shared with the source; JavaFX Color is immutable, so neither side
		// can change the other's color through it.
		this.setColor(msg.getColor());
		this.setRing(msg.isRing());
		this.setRingName(msg.getRingName());
		this.setForcedPush(msg.isForcedPush());
		this.setCustom(msg.isCustom());
		this.setReset(msg.isReset());
		this.setCreator(msg.getCreator());
		this.setCreateTime(msg.getCreateTime());
		this.setUpdater(msg.getUpdater());
		this.setUpdateTime(msg.getUpdateTime());
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Until an update sets the message's name, name holds the fixed default text from its
	 * initializer.
	 */
	public final StringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	public final StringProperty contentProperty() {
		return this.content;
	}

	public final String getContent() {
		return this.contentProperty().get();
	}

	public final void setContent(final String content) {
		this.contentProperty().set(content);
	}

	public final ObjectProperty<MxNode> levelProperty() {
		return this.level;
	}

	public final MxNode getLevel() {
		return this.levelProperty().get();
	}

	public final void setLevel(final MxNode level) {
		this.levelProperty().set(level);
	}

	public final StringProperty intervalProperty() {
		return this.interval;
	}

	public final String getInterval() {
		return this.intervalProperty().get();
	}

	public final void setInterval(final String interval) {
		this.intervalProperty().set(interval);
	}

	public final ObjectProperty<MxNode> typeProperty() {
		return this.type;
	}

	public final MxNode getType() {
		return this.typeProperty().get();
	}

	public final void setType(final MxNode type) {
		this.typeProperty().set(type);
	}

	public final ObjectProperty<MxNode> subTypeProperty() {
		return this.subType;
	}

	public final MxNode getSubType() {
		return this.subTypeProperty().get();
	}

	public final void setSubType(final MxNode subType) {
		this.subTypeProperty().set(subType);
	}

	public final ObjectProperty<MxNode> notifyWayProperty() {
		return this.notifyWay;
	}

	public final MxNode getNotifyWay() {
		return this.notifyWayProperty().get();
	}

	public final void setNotifyWay(final MxNode notifyWay) {
		this.notifyWayProperty().set(notifyWay);
	}

	public final BooleanProperty emailProperty() {
		return this.email;
	}

	public final boolean isEmail() {
		return this.emailProperty().get();
	}

	public final void setEmail(final boolean email) {
		this.emailProperty().set(email);
	}

	public final BooleanProperty msgProperty() {
		return this.msg;
	}

	public final boolean isMsg() {
		return this.msgProperty().get();
	}

	public final void setMsg(final boolean msg) {
		this.msgProperty().set(msg);
	}

	public final BooleanProperty ringProperty() {
		return this.ring;
	}

	public final boolean isRing() {
		return this.ringProperty().get();
	}

	public final void setRing(final boolean ring) {
		this.ringProperty().set(ring);
	}

	public final StringProperty ringNameProperty() {
		return this.ringName;
	}

	public final String getRingName() {
		return this.ringNameProperty().get();
	}

	public final void setRingName(final String ringName) {
		this.ringNameProperty().set(ringName);
	}

	public final StringProperty creatorProperty() {
		return this.creator;
	}

	public final String getCreator() {
		return this.creatorProperty().get();
	}

	public final void setCreator(final String creator) {
		this.creatorProperty().set(creator);
	}

	public final StringProperty createTimeProperty() {
		return this.createTime;
	}

	public final String getCreateTime() {
		return this.createTimeProperty().get();
	}

	public final void setCreateTime(final String createTime) {
		this.createTimeProperty().set(createTime);
	}

	public final StringProperty updaterProperty() {
		return this.updater;
	}

	public final String getUpdater() {
		return this.updaterProperty().get();
	}

	public final void setUpdater(final String updater) {
		this.updaterProperty().set(updater);
	}

	public final StringProperty updateTimeProperty() {
		return this.updateTime;
	}

	public final String getUpdateTime() {
		return this.updateTimeProperty().get();
	}

	public final void setUpdateTime(final String updateTime) {
		this.updateTimeProperty().set(updateTime);
	}

	@Override
	public int hashCode() {
		// Hashes only the id, matching equals, e.g. id 5 gives 31 * 1 + 5 = 36.
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so a subclass instance never equals a plain
		// MsgSetting, even with the same id.
		if (getClass() != obj.getClass())
			return false;
		MsgSetting other = (MsgSetting) obj;
		if (id != other.id)
			return false;
		return true;
	}

	/**
	 * Starts as opaque white from new Color(1, 1, 1, 1), where each channel and the opacity are
	 * fractions from 0 to 1.
	 */
	public final ObjectProperty<Color> colorProperty() {
		return this.color;
	}

	public final Color getColor() {
		return this.colorProperty().get();
	}

	public final void setColor(final Color color) {
		this.colorProperty().set(color);
	}

	/**
	 * 根据消息Id排序
	 */
	@Override
	public int compareTo(Object o) {
		if (this == o)
			return 0;
		// A null or non-MsgSetting argument returns -1 instead of throwing, which places this
		// setting before it.
		if (o == null || !(o instanceof MsgSetting))
			return -1;
		MsgSetting u = (MsgSetting) o;
		// Integer.compare avoids the overflow that subtracting ids could hit, e.g.
		// Integer.MIN_VALUE against 1.
		return Integer.compare(getId(), u.getId());
	}

	/**
	 * forcedPush starts true, unlike the other boolean settings, until an update copies a value
	 * in.
	 */
	public final BooleanProperty forcedPushProperty() {
		return this.forcedPush;
	}

	public final boolean isForcedPush() {
		return this.forcedPushProperty().get();
	}

	public final void setForcedPush(final boolean forcedPush) {
		this.forcedPushProperty().set(forcedPush);
	}

	/**
	 * The message-based update fills custom and reset from the message's hasCustomConfigPermit and
	 * hasAutoResetPermit flags.
	 */
	public final BooleanProperty customProperty() {
		return this.custom;
	}
	
	public final boolean isCustom() {
		return this.customProperty().get();
	}
	
	public final void setCustom(final boolean custom) {
		this.customProperty().set(custom);
	}
	
	public final BooleanProperty resetProperty() {
		return this.reset;
	}
	
	public final boolean isReset() {
		return this.resetProperty().get();
	}
	
	public final void setReset(final boolean reset) {
		this.resetProperty().set(reset);
	}

}
