package nn.pp.ext.macro;

/**
 * A plain keyboard macro. A new one has an empty name and sequence and no hot key (-1).
 */
public class Macro implements IMacro {

	private String name = "";
	private String sequence = "";
	private int hotKey = -1;

	public Macro() {
	}

	public String getName() {
		return name;
	}

	public String getSequence() {
		return sequence;
	}

	public int getHotKey() {
		return hotKey;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	/**
	 * @param hotKey the digit of the Ctrl+Alt shortcut, 0 to 9, or -1 for none
	 */
	public void setHotKey(int hotKey) {
		this.hotKey = hotKey;
	}
}
