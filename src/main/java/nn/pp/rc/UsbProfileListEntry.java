/*
 * Holds one USB profile as a fixed id, name, data and selected flag, with equality resting on the
 * id alone.
 */
package nn.pp.rc;

/**
 * A USB profile as the device lists it.
 */
public class UsbProfileListEntry {
    private final int id;
    private final String name;
    private final String data;
    /** one of the profiles selected for this port */
    private final boolean selected;

    public UsbProfileListEntry(int id, String name, String data, boolean selected) {
	this.id = id;
	this.name = name;
	this.data = data;
	this.selected = selected;
    }

    public int getId() {
	return id;
    }

    public String getName() {
	return name;
    }

    public boolean isSelected() {
	return selected;
    }

    /**
     * Entries with equal ids are equal whatever their name, data or flag, so a lookup with a new
     * entry of that id matches; hashCode returns the id to agree with this.
     */
    public boolean equals(Object o) {
	return o instanceof UsbProfileListEntry && ((UsbProfileListEntry) o).id == id;
    }

    public int hashCode() {
	return id;
    }

    public String toString() {
	return name + " (" + id + (selected ? ", selected" : "") + ") " + data;
    }
}
