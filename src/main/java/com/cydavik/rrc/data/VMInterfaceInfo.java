package com.cydavik.rrc.data;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A virtual media interface of a CIM: whether it serves several drives (LUNs), whether it is in
 * use, and its mass storage devices by index.
 */
public class VMInterfaceInfo {

	private final boolean multiLUN;

	private final boolean inUse;

	private final Map<Integer, MassStorageDevice> devices = new HashMap<Integer, MassStorageDevice>();

	VMInterfaceInfo(Element e) {
		multiLUN = Boolean.parseBoolean(e.getAttribute("multiLUN"));
		inUse = Boolean.parseBoolean(e.getAttribute("inUse"));
		NodeList list = e.getElementsByTagName("MassStorage");
		for (int i = 0; i < list.getLength(); i++) {
			Element d = (Element) list.item(i);
			devices.put(Integer.valueOf(d.getAttribute("index")),
					new MassStorageDevice(Boolean.parseBoolean(d.getAttribute("connected"))));
		}
	}

	public boolean isMultiLUN() {
		return multiLUN;
	}

	public boolean isInUse() {
		return inUse;
	}

	/**
	 * @return the mass storage device with that index, or null
	 */
	public MassStorageDevice getMassStorageDevice(int index) {
		return devices.get(index);
	}
}
