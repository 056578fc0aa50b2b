/*
 * Holds one notification as strings that default to empty, plus a park flag. update copies another
 * IMessage's data into it, turns nulls into empty strings and stamps the local time as text, so
 * the getters never return null.
 */
package cms.tmx.notification.message;

import cms.tmx.notification.IMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One recorded notification: when it came, its type (one of IMessage's constants), the account
 * and the content. Plain fields, so that Gson writes it to the day's message log and reads it
 * back; the table of MessagePart shows it by these getters.
 */
public class Message implements IMessage {
	/**
	 * Kept as formatted text and not as a Date, so it is stored and shown exactly as it was
	 * stamped.
	 */
	private String time = "";
	private String type = "";
	private String account = "";
	private String cont = "";
	private String checkType = "";
	private boolean park;

	/** Takes the data of a notification, stamped with the current time. */
	public void update(IMessage data) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
		// precision is one second, so two messages in the same second get equal times.
		time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// Each string goes through nz, which keeps the fields non-null for the table and the log.
		type = nz(data.getType());
		account = nz(data.getAccount());
		cont = nz(data.getCont());
		checkType = nz(data.getCheckType());
		park = data.isPark();
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	public String getTime() {
		return time;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getAccount() {
		return account;
	}

	@Override
	public String getCont() {
		return cont;
	}

	@Override
	public String getCheckType() {
		return checkType;
	}

	@Override
	public boolean isPark() {
		return park;
	}
}
