package nn.pp.rc;

import java.util.ArrayList;
import java.util.List;

/**
 * The USB profiles of a port: the active one (the viewer's default) and
 * the preferred one (the system default) among them.
 */
public class UsbProfileList implements Cloneable {
    private ArrayList profiles = new ArrayList();
    private UsbProfileListEntry active;
    private UsbProfileListEntry preferred;
    private String errorMessage;

    public void clear() {
	profiles.clear();
	active = null;
	preferred = null;
	errorMessage = null;
    }

    public void addProfile(UsbProfileListEntry entry, boolean sysDef, boolean viewerDef) {
	profiles.add(entry);
	if (viewerDef) {
	    if (active != null) errorMessage = "USB profile list: more than one active profile";
	    active = entry;
	}
	if (sysDef) {
	    if (preferred != null) errorMessage = "USB profile list: more than one preferred profile";
	    preferred = entry;
	}
    }

    /** @return 0 when the list is consistent, else -1 (see getErrorMessage) */
    public int validate() {
	return errorMessage == null ? 0 : -1;
    }

    public String getErrorMessage() {
	return errorMessage;
    }

    public List getProfiles() {
	return profiles;
    }

    public UsbProfileListEntry getActive() {
	return active;
    }

    public UsbProfileListEntry getPreferred() {
	return preferred;
    }

    public Object clone() throws CloneNotSupportedException {
	UsbProfileList copy = (UsbProfileList) super.clone();
	copy.profiles = (ArrayList) profiles.clone();
	return copy;
    }

    public String toString() {
	return "USB profiles " + profiles + " active " + active + " preferred " + preferred;
    }
}
