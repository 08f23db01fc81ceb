package com.cydavik.rrc.data;

import com.cydavik.rrc.ui.panes.DeviceView;

import org.w3c.dom.Element;

/**
 * A port of a device, as the device's port list describes it (see Device).
 */
public class Port extends Device {

	private final String id;
	private final String portType;
	private final String stripTargetDeviceId;
	private DeviceView view;

	protected Port(Device device, Element e) {
		super(device.getDeviceConnector(), e.getAttribute("class"), null);
		id = e.getAttribute("id");
		name = e.getAttribute("name");
		portType = e.getAttribute("type");
		stripTargetDeviceId = e.hasAttribute("outlet") ? e.getAttribute("outlet") : null;
	}

	/**
	 * @return a KvmPort, a G2SerialPort or a Port, by the class the element gives
	 */
	static Port create(Device device, Element e) {
		String deviceClass = e.getAttribute("class");
		if (deviceClass.equals("KVM")) {
			return new KvmPort(device, e);
		} else if (deviceClass.equals("Serial")) {
			return new G2SerialPort(device, e);
		}
		return new Port(device, e);
	}

	/**
	 * @return the port's id on its device, which keys it among the open ports
	 */
	public String getKey() {
		return id;
	}

	/**
	 * @return the type of port, e.g. "VM" for one with virtual media
	 */
	public String getPortType() {
		return portType;
	}

	/**
	 * @return whether the port's target is plugged into an outlet of a power strip
	 */
	public boolean isOutletPort() {
		return stripTargetDeviceId != null;
	}

	/**
	 * @return the id of the port's target on its power strip, or null if it has none
	 */
	public String getStripTargetDeviceId() {
		return stripTargetDeviceId;
	}

	/**
	 * @return the view of the port while it is open, else null
	 */
	public DeviceView getView() {
		return view;
	}

	public void setView(DeviceView view) {
		this.view = view;
	}
}
