/*
 * Static factories for outgoing packs, each of which sets only the command code and server type in
 * a new header; request also fills the request number and name. Key/value entries such as licence,
 * client_uuid or crypto_key are not added by these builders.
 */
package cms.tmx.uap.protocol;

/**
 * Builds the packs the client sends. Each command code is answered by the gateway with the same
 * code, except where noted; the int argument is the target server type (0 for the gateway
 * itself).
 */
public class UapCmd {
	/** Server replies with its RSA key in parts: "key" bytes and "n" counting down to 1. */
	public static final int GET_RSA_KEY = 1;
	/** Acknowledgement; the gateway answers SEND_AES_KEY with it. */
	public static final int REPLY_ACK = 2;
	/** Carries "crypto_key", the AES key for the rest of the session. */
	public static final int SEND_AES_KEY = 3;
	/** First command under AES; the reply carries "cli_ip" and "cli_port". */
	public static final int REGISTER = 9;
	public static final int HEARTBEAT = 10;
	public static final int REQUEST = 11;
	public static final int LOGIN = 12;
	public static final int SUBSCRIBE = 15;
	/** Sent by the gateway: a subscribed message. */
	public static final int PUSH = 20;
	/** The client's answer to a gateway heartbeat. */
	public static final int HEARTBEAT_REPLY = 42;
	/** First command under RSA; carries "licence" and "client_uuid". */
	public static final int AUTH_DATA = 44;

	/**
	 * A null stream gives a header-only pack, while a stream, even an empty one, becomes the body.
	 */
	private static UapPack pack(int cmd, int serverType, byte[] stream) {
		UapHeader header = new UapHeader(cmd);
		header.setServerType(serverType);
		return stream == null ? new UapPack(header) : new UapPack(header, stream);
	}

	public static UapPack sendAuthData(int serverType) {
		return pack(AUTH_DATA, serverType, null);
	}

	public static UapPack get_rsa_key(int serverType) {
		return pack(GET_RSA_KEY, serverType, null);
	}

	public static UapPack reply_ack(int serverType) {
		return pack(REPLY_ACK, serverType, null);
	}

	public static UapPack sendAESKey(int serverType) {
		return pack(SEND_AES_KEY, serverType, null);
	}

	public static UapPack register() {
		// Register always targets server type 0, the gateway itself.
		return pack(REGISTER, 0, null);
	}

	public static UapPack heartbeat(int serverType) {
		return pack(HEARTBEAT, serverType, null);
	}

	public static UapPack login(int serverType, byte[] stream) {
		return pack(LOGIN, serverType, stream);
	}

	public static UapPack subscribe(int serverType, byte[] stream) {
		return pack(SUBSCRIBE, serverType, stream);
	}

	/**
	 * function is the request number (the method code) and name the server name the caller used,
	 * kept in the header for the reply's error mapping.
	 */
	public static UapPack request(int serverType, String function, byte[] stream, String name) {
		UapPack pack = pack(REQUEST, serverType, stream);
		pack.getHeader().setRequestNo(function);
		pack.getHeader().setName(name);
		return pack;
	}
}
