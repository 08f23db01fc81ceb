package com.cydavik.rrc.data;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The virtual media configuration of a port's CIM: whether the CIM is active and its
 * interfaces by id.
 */
public class VMConfigInfo {

	private final boolean cimActive;

	private final Map<Integer, VMInterfaceInfo> interfaces = new HashMap<Integer, VMInterfaceInfo>();

	VMConfigInfo(Element vm) {
		cimActive = "active".equals(vm.getAttribute("cim"));
		NodeList list = vm.getElementsByTagName("Interface");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			interfaces.put(Integer.valueOf(e.getAttribute("id")), new VMInterfaceInfo(e));
		}
	}

	public boolean isCimActive() {
		return cimActive;
	}

	/**
	 * @return the interface with that id, or null if the CIM has none
	 */
	public VMInterfaceInfo getVMInterface(int id) {
		return interfaces.get(id);
	}
}
