/*
 * Stateless static helpers used while the client builds its handshake headers.
 */
package cms.tmx.uap.api;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Helpers for the handshake.
 */
public class UapUtils {
	/**
	 * The hardware address of the first interface that has one, as upper-case hex pairs joined by
	 * '-'; "" when the machine shows none. Sent as the client_uuid.
	 */
	public static String getMAC() {
		try {
			// Interfaces are taken in the order the platform enumerates them; loopback interfaces
			// and those with no hardware address are skipped.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (mac != null && mac.length > 0 && !ni.isLoopback()) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac) {
						// A Byte formatted with %02X prints as unsigned, so a byte of -1 becomes
						// "FF", and six bytes give a string like "00-1A-FF-..".
						sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
					}
					return sb.toString();
				}
			}
		} catch (SocketException e) {
			// no readable interface: fall through
		}
		return "";
	}
}
