package com.cydavik.rrc.data;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A KVM port; a port with virtual media ("VM") also has the configuration of its CIM.
 */
public class KvmPort extends Port {

	private final VMConfigInfo vmConfigInfo;

	KvmPort(Device device, Element e) {
		super(device, e);
		NodeList vm = e.getElementsByTagName("VM");
		vmConfigInfo = (vm.getLength() > 0) ? new VMConfigInfo((Element) vm.item(0)) : null;
	}

	/**
	 * @return the virtual media configuration, or null if the device reported none
	 */
	public VMConfigInfo getVmConfigInfo() {
		return vmConfigInfo;
	}
}
