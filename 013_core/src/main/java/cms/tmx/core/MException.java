/*
 * Wraps an MEvent so a failure's code, description and data travel together; getCode, getDesc and
 * getMessage read that event on each call.
 */
package cms.tmx.core;

/**
 * The program's checked error: carries an MEvent with the error code, description and any data.
 * It extends Throwable, not Exception, so callers catch it separately from Exception.
 */
public class MException extends Throwable {
	private static final long serialVersionUID = 1L;

	public final MEvent event;

	public MException(int code, String desc) {
		this(new MEvent(code, desc));
	}

	public MException(MEvent event) {
		// super gets the description at construction, but getMessage reads the event, so a later
		// setDesc on it changes the message.
		super(event.getDesc());
		this.event = event;
	}

	public MEvent getEvent() {
		return event;
	}

	public int getCode() {
		return event.getCode();
	}

	public String getDesc() {
		return event.getDesc();
	}

	@Override
	public String getMessage() {
		return event.getDesc();
	}
}
