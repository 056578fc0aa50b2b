/*
 * Loads the sign-in settings once, when the singleton is constructed, and writes them back into
 * the user properties on demand. init reads the chosen address and port through MConfService and
 * the proxy and remembered lists from the user properties; when the current address is not
 * remembered it is put first in the observable address list. Ports are remembered per address
 * under a key that ends with the address, and getPortList puts the current port first for the
 * current address. saveServerInfo adds the current address and port to the remembered lists and
 * stores the chosen address, port and proxy. The user-name list is read and written whole, and its
 * order is kept by the caller.
 */
package cms.tmx.manage.login;

import cms.tmx.core.MConfService;
import cms.tmx.core.MProps;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The sign-in settings kept in the user settings (conf/user.properties): the gateway address
 * chosen (uap.server.ip / uap.server.port, which override client.properties at the next start),
 * the addresses and ports used before, the proxy and the user names signed in with.
 */
@Creatable
@Singleton
public class LoginConfMng {

	/**
	 * Read through MConfService in init, which can return a value that is not in the user
	 * properties, but always written to the user properties.
	 */
	private static final String IP = "uap.server.ip";
	private static final String PORT = "uap.server.port";
	private static final String IP_LIST = "login.ip.list";
	/**
	 * Followed by the address itself, e.g. "login.port.list.host1" holds the ports used with
	 * host1.
	 */
	private static final String PORT_LIST = "login.port.list.";
	private static final String USER_LIST = "login.user.list";

	@Inject
	private MConfService cs;

	private MProps props;
	private String ip;
	private String port;
	private String proxyType;
	private String proxyIPAddress;
	private String proxyPort;
	private String proxyUserName;
	private String proxyPassword;
	private final ObservableList<String> ipList = FXCollections.observableArrayList();

	@PostConstruct
	public void init() {
		props = cs.getUserProps();
		ip = cs.getValue(IP, "");
		port = cs.getValue(PORT, "");
		proxyType = props.get("proxy.type", "");
		proxyIPAddress = props.get("proxy.ip", "");
		proxyPort = props.get("proxy.port", "");
		proxyUserName = props.get("proxy.user", "");
		proxyPassword = props.get("proxy.password", "");
		// Done after the list is loaded, so on a first start with only a configured address the
		// list holds just that address.
		ipList.setAll(props.getValues(IP_LIST));
		if (!ip.isEmpty() && !ipList.contains(ip)) {
			ipList.add(0, ip);
		}
	}

	/** The user settings these are kept in. */
	public MProps getUserProps() {
		return props;
	}

	public ObservableList<String> getIpList() {
		return ipList;
	}

	/** The ports used with an address, the current port first for the current address. */
	public ObservableList<String> getPortList(String forIp) {
		if (forIp == null) {
			// A null address has no port list at all rather than an empty one.
			return null;
		}
		ObservableList<String> l = FXCollections.observableArrayList(props.getValues(PORT_LIST + forIp));
		// For the current address host1 with port 9000 remembered only as the current port, the
		// list is 9000 followed by the stored ports; for any other address only the stored ports
		// are returned.
		if (forIp.equals(ip) && !port.isEmpty() && !l.contains(port)) {
			l.add(0, port);
		}
		return l;
	}

	/**
	 * The address is dropped from the list and the stored list is rewritten, and its port list is
	 * deleted with it.
	 */
	public void removeIp(String item) {
		ipList.remove(item);
		props.setValues(IP_LIST, ipList);
		props.deleteValue(PORT_LIST + item);
	}

	public void removePort(String forIp, String item) {
		List<String> l = props.getValues(PORT_LIST + forIp);
		l.remove(item);
		props.setValues(PORT_LIST + forIp, l);
	}

	/** Stores the chosen address, port and proxy, and remembers the address and port. */
	public void saveServerInfo() {
		// With no address chosen, only the proxy settings below are stored.
		if (ip != null && !ip.isEmpty()) {
			if (!ipList.contains(ip)) {
				// Added at the end, unlike init, which puts an unremembered current address first.
				ipList.add(ip);
			}
			props.setValues(IP_LIST, ipList);
			List<String> ports = props.getValues(PORT_LIST + ip);
			// A port is remembered once per address; a port that is already stored leaves the list
			// unwritten.
			if (port != null && !port.isEmpty() && !ports.contains(port)) {
				ports.add(port);
				props.setValues(PORT_LIST + ip, ports);
			}
			props.setValue(IP, ip);
			props.setValue(PORT, port);
		}
		// The proxy settings are stored whether or not an address is set.
		props.setValue("proxy.type", proxyType);
		props.setValue("proxy.ip", proxyIPAddress);
		props.setValue("proxy.port", proxyPort);
		props.setValue("proxy.user", proxyUserName);
		props.setValue("proxy.password", proxyPassword);
	}

	/** The user names signed in with, the last one first. */
	public List<String> getUserList() {
		// A copy, so the caller can reorder it and store it back with setUserList.
		return new ArrayList<>(props.getValues(USER_LIST));
	}

	public void setUserList(List<String> users) {
		props.setValues(USER_LIST, users);
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getProxyType() {
		return proxyType;
	}

	public void setProxyType(String proxyType) {
		this.proxyType = proxyType;
	}

	public String getPproxyIPAddress() {
		return proxyIPAddress;
	}

	public void setProxyIPAddress(String proxyIPAddress) {
		this.proxyIPAddress = proxyIPAddress;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUserName() {
		return proxyUserName;
	}

	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
}
