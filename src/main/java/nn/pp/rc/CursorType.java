package nn.pp.rc;

import java.awt.Cursor;

/**
 * This class maintains different cursor types.
 */
public class CursorType {

	public String sName;
	public Cursor cursor;

	public CursorType() {
		sName = new String(); // object name
	}

	public CursorType(String sName, Cursor cursor) {
		this.sName = sName;
		this.cursor = cursor;
	}

	public boolean equals(Object obj) {
		// check we compare against another cursor type first
		if (obj.getClass() != this.getClass())
			return false;

		CursorType item = (CursorType) obj;

		// check the names
		if (item.sName == null ? this.sName != null : !item.sName.equals(this.sName))
			return false;

		return true;
	}

	/** Returns name of the cursor */

	public String toString() {
		return sName;
	}
}
