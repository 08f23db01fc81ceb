package com.cydavik.rrc.data;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import elmetia.utils.XMLParser;

/**
 * A KVM device and, as its subclass Port, each of its ports. The device lists its ports in its
 * reply to the port list request:
 *
 * <pre>
 * &lt;Ports device="name"&gt;
 *   &lt;Port id="1" name="..." class="KVM|Serial" type="..." outlet="power strip target id"&gt;
 *     &lt;VM cim="active"&gt;&lt;Interface id="4" multiLUN="false" inUse="false"&gt;
 *       &lt;MassStorage index="4" connected="false"/&gt;&lt;/Interface&gt;&lt;/VM&gt;
 *   &lt;/Port&gt; ...
 * &lt;/Ports&gt;
 * </pre>
 */
public class Device {

	/** The request for the port list. */
	static final String PORT_LIST_REQUEST = "<Ports><List/></Ports>";

	/** How long (ms) to wait for the port list. */
	private static final int PORT_LIST_TIMEOUT = 60000;

	private final DeviceConnector connector;
	private final String deviceClass;
	private final DevicePreferences devPrefs;
	protected String name;
	private volatile boolean connected = false;
	private List<Port> ports = new ArrayList<Port>();

	/**
	 * The device reached through the connector, with the profile stored for its host.
	 */
	public Device(DeviceConnector connector) {
		this(connector, "Device", new DevicePreferences(connector.getHost()));
	}

	protected Device(DeviceConnector connector, String deviceClass, DevicePreferences devPrefs) {
		this.connector = connector;
		this.deviceClass = deviceClass;
		this.devPrefs = devPrefs;
	}

	public DeviceConnector getDeviceConnector() {
		return connector;
	}

	/**
	 * @return "KVM" or "Serial" for a port, as the device classes it
	 */
	public String getDeviceClass() {
		return deviceClass;
	}

	/**
	 * @return the name the device (or port) reported, or null before the port list was read
	 */
	public String getName() {
		return name;
	}

	public DevicePreferences getDevPrefs() {
		return devPrefs;
	}

	/**
	 * @return whether a profile of the device is stored
	 */
	public boolean isProfiled() {
		return devPrefs != null && devPrefs.isStored();
	}

	/**
	 * @return whether the stored profile reaches the device by modem
	 */
	public boolean isModemProfiled() {
		return isProfiled() && devPrefs.isModem();
	}

	/**
	 * @return for a port, whether a session with it is open
	 */
	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * @return the ports of the last port list read
	 */
	public List<Port> getPorts() {
		return ports;
	}

	/**
	 * Asks the device for its ports. Ports it listed before keep their objects (and open views);
	 * ports it no longer lists are dropped.
	 *
	 * @throws DeviceUnavailableException if the device gives no valid port list
	 */
	public void loadPorts() throws DeviceUnavailableException {
		String host = connector.getHost();
		String reply = connector.request(PORT_LIST_REQUEST, PORT_LIST_TIMEOUT);
		Document doc;
		try {
			doc = XMLParser.getXMLDocument(reply);
		} catch (SAXException e) {
			throw new DeviceUnavailableException("Invalid port list from device " + host, e, host);
		}
		if (doc == null) {
			throw new DeviceUnavailableException("Port list of device " + host + " not read", null, host);
		}
		name = doc.getDocumentElement().getAttribute("device");
		List<Port> loaded = new ArrayList<Port>();
		NodeList list = doc.getElementsByTagName("Port");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			Port port = getPort(e.getAttribute("id"));
			loaded.add(port != null ? port : Port.create(this, e));
		}
		ports = loaded;
	}

	public String toString() {
		return name;
	}

	/**
	 * @return the port with that key, or null
	 */
	public Port getPort(String key) {
		for (Port port : ports) {
			if (port.getKey().equals(key)) {
				return port;
			}
		}
		return null;
	}
}
