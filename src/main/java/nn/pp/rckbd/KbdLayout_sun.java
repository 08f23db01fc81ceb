/*
 * Describes a keyboard layout for the remote keyboard. A static table of KeyDef entries gives each
 * key's number, page, grid position, size, code and modifier flags. translateSpecialKey turns
 * certain local key events into the extra codes 5000 to 5014 defined here. It returns null for an
 * ordinary event, 0 for a press whose special key is sent on release, or a special code. The pause
 * fields persist between calls, so a PAUSE event must come before a later A event for the STOP
 * mapping to apply.
 */
package nn.pp.rckbd;

import java.awt.event.KeyEvent;

import nn.pp.rc.LoggerMediator;

/**
 * Klasse für das Sun-Tastaturlayout.
 *
 */
public class KbdLayout_sun extends KbdLayout
{
	/**
	 * True between a PAUSE press and its release; read by the A check below.
	 */
	private boolean pauseState = false;
	/**
	 * Time in milliseconds of the last PAUSE release; it starts at 0, so before any release the
	 * one-second window lies far in the past and cannot match.
	 */
	private long pauseTime;

	// Special key instances
	public final static Short SUN_KEY_STOP = new Short((short)5000);
	public final static Short SUN_KEY_AGAIN = new Short((short)5001);
	public final static Short SUN_KEY_UNDO = new Short((short)5002);
	public final static Short SUN_KEY_CUT = new Short((short)5003);
	public final static Short SUN_KEY_COPY = new Short((short)5004);
	public final static Short SUN_KEY_PASTE = new Short((short)5005);
	public final static Short SUN_KEY_FIND = new Short((short)5006);
	public final static Short SUN_KEY_MUTE = new Short((short)5007);
	public final static Short SUN_KEY_VOLUMEUP = new Short((short)5008);
	public final static Short SUN_KEY_VOLUMEDOWN = new Short((short)5009);
	public final static Short SUN_KEY_PROPS = new Short((short)5010);
	public final static Short SUN_KEY_FRONT = new Short((short)5011);
	public final static Short SUN_KEY_HELP = new Short((short)5012);
	public final static Short SUN_KEY_COMPOSE = new Short((short)5013);
	public final static Short SUN_KEY_OPEN = new Short((short)5014);

	/**
	 * Each entry is either (keynr, page, pos_x, pos_y, keycode) for a 1x1 key without modifier, or
	 * (keynr, page, pos_x, pos_y, size_x, size_y, keycode, modifier) with the size in grid cells.
	 * Modifier 1 marks a modifier and 3 a permanent modifier, as tested by KeyDef.isModifier and
	 * isPermanentModifier. For example keynr 85 at column 20, row 1 is a permanent modifier, and
	 * the last fifteen entries map keynr 5000 to 5014 onto keycodes 117 to 131 on page -1.
	 */
	protected static KeyDef kd[] =
	{
		new KeyDef(0, 0, 0, 1, 2, 1, 0, 0),
		new KeyDef(1, 0, 2, 1, 1),
		new KeyDef(2, 0, 3, 1, 2),
		new KeyDef(3, 0, 4, 1, 3),
		new KeyDef(4, 0, 5, 1, 4),
		new KeyDef(5, 0, 6, 1, 5),
		new KeyDef(6, 0, 7, 1, 6),
		new KeyDef(7, 0, 8, 1, 7),
		new KeyDef(8, 0, 9, 1, 8),
		new KeyDef(9, 0, 10, 1, 9),
		new KeyDef(10, 0, 11, 1, 10),
		new KeyDef(11, 0, 12, 1, 11),
		new KeyDef(12, 0, 13, 1, 12),
		new KeyDef(112, 0, 14, 1, 112),
		new KeyDef(13, 0, 15, 1, 2, 1, 13, 0),

		new KeyDef(14, 0, 0, 2, 3, 1, 14, 0),
		new KeyDef(15, 0, 3, 2, 15),
		new KeyDef(16, 0, 4, 2, 16),
		new KeyDef(17, 0, 5, 2, 17),
		new KeyDef(18, 0, 6, 2, 18),
		new KeyDef(19, 0, 7, 2, 19),
		new KeyDef(20, 0, 8, 2, 20),
		new KeyDef(21, 0, 9, 2, 21),
		new KeyDef(22, 0, 10, 2, 22),
		new KeyDef(23, 0, 11, 2, 23),
		new KeyDef(24, 0, 12, 2, 24),
		new KeyDef(25, 0, 13, 2, 25),
		new KeyDef(26, 0, 14, 2, 26),
		new KeyDef(27, 0, 15, 2, 2, 2, 27, 0),

		new KeyDef(28, 0, 0, 3, 3, 1, 28, 0),
		new KeyDef(29, 0, 3, 3, 29),
		new KeyDef(30, 0, 4, 3, 30),
		new KeyDef(31, 0, 5, 3, 31),
		new KeyDef(32, 0, 6, 3, 32),
		new KeyDef(33, 0, 7, 3, 33),
		new KeyDef(34, 0, 8, 3, 34),
		new KeyDef(35, 0, 9, 3, 35),
		new KeyDef(36, 0, 10, 3, 36),
		new KeyDef(37, 0, 11, 3, 37),
		new KeyDef(38, 0, 12, 3, 38),
		new KeyDef(39, 0, 13, 3, 39),
		new KeyDef(40, 0, 14, 3, 40),

		new KeyDef(41, 0, 0, 4, 2, 1, 41, 0),
		new KeyDef(42, 0, 2, 4, 42),
		new KeyDef(43, 0, 3, 4, 43),
		new KeyDef(44, 0, 4, 4, 44),
		new KeyDef(45, 0, 5, 4, 45),
		new KeyDef(46, 0, 6, 4, 46),
		new KeyDef(47, 0, 7, 4, 47),
		new KeyDef(48, 0, 8, 4, 48),
		new KeyDef(49, 0, 9, 4, 49),
		new KeyDef(50, 0, 10, 4, 50),
		new KeyDef(51, 0, 11, 4, 51),
		new KeyDef(52, 0, 12, 4, 52),
		new KeyDef(114, 0, 13, 4, 114),
		new KeyDef(53, 0, 14, 4, 3, 1, 53, 1),

		new KeyDef(54, 0, 0, 5, 1, 1, 54, 1),
		new KeyDef(105, 0, 1, 5, 1, 1, 105, 1),
		new KeyDef(55, 0, 2, 5, 1, 1, 55, 1),
		new KeyDef(108, 0, 3, 5, 3, 1, 108, 0),
		new KeyDef(56, 0, 6, 5, 2, 1, 56, 0),
		new KeyDef(109, 0, 8, 5, 3, 1, 109, 0),
		new KeyDef(110, 0, 11, 5, 2, 1, 110, 0),
		new KeyDef(57, 0, 13, 5, 1, 1, 57, 1),
		new KeyDef(107, 0, 14, 5, 1, 1, 107, 0),
		new KeyDef(106, 0, 15, 5, 1, 1, 106, 0),
		new KeyDef(58, 0, 16, 5, 1, 1, 58, 1),

		new KeyDef(59, 0, 0, 0, 59),
		new KeyDef(60, 0, 2, 0, 60),
		new KeyDef(61, 0, 3, 0, 61),
		new KeyDef(62, 0, 4, 0, 62),
		new KeyDef(63, 0, 5, 0, 63),
		new KeyDef(64, 0, 6, 0, 64),
		new KeyDef(65, 0, 7, 0, 65),
		new KeyDef(66, 0, 8, 0, 66),
		new KeyDef(67, 0, 9, 0, 67),
		new KeyDef(68, 0, 10, 0, 68),
		new KeyDef(69, 0, 11, 0, 69),
		new KeyDef(70, 0, 12, 0, 70),
		new KeyDef(71, 0, 13, 0, 71),
		new KeyDef(72, 0, 17, 0, 2, 1, 72, 0),
		new KeyDef(73, 0, 19, 0, 2, 1, 73, 0),
		new KeyDef(74, 0, 21, 0, 2, 1, 74, 0),

		new KeyDef(75, 0, 17, 1, 75),
		new KeyDef(76, 0, 18, 1, 76),
		new KeyDef(77, 0, 19, 1, 77),

		new KeyDef(78, 0, 17, 2, 78),
		new KeyDef(79, 0, 18, 2, 79),
		new KeyDef(80, 0, 19, 2, 80),

		new KeyDef(81, 0, 18, 4, 81),
		new KeyDef(82, 0, 17, 5, 82),
		new KeyDef(83, 0, 18, 5, 83),
		new KeyDef(84, 0, 19, 5, 84),

		new KeyDef(85, 0, 20, 1, 1, 1, 85, 3),
		new KeyDef(86, 0, 20, 2, 86),
		new KeyDef(87, 0, 21, 2, 87),
		new KeyDef(88, 0, 22, 2, 88),

		new KeyDef(89, 0, 23, 2, 1, 2, 89, 0),

		new KeyDef(90, 0, 21, 1, 90),
		new KeyDef(91, 0, 20, 3, 91),
		new KeyDef(92, 0, 21, 3, 92),
		new KeyDef(93, 0, 22, 3, 93),
		new KeyDef(94, 0, 22, 1, 94),
		new KeyDef(95, 0, 20, 4, 95),
		new KeyDef(96, 0, 21, 4, 96),
		new KeyDef(97, 0, 22, 4, 97),

		new KeyDef(98, 0, 23, 4, 1, 2, 98, 0),

		new KeyDef(99, 0, 23, 1, 99),

		new KeyDef(100, 0, 20, 5, 2, 1, 100, 0),
		new KeyDef(101, 0, 22, 5, 101),
		new KeyDef(102, -1, 0, 0, 102),

		new KeyDef(110, 0, 11, 5, 2, 1, 110, 0),
		new KeyDef(115, 1, 0, 0, 115),
		new KeyDef(116, 1, 0, 0, 116),

		// the special keys
		new KeyDef(5000, -1, 0, 0, 117),
		new KeyDef(5001, -1, 0, 0, 118),
		new KeyDef(5002, -1, 0, 0, 119),
		new KeyDef(5003, -1, 0, 0, 120),
		new KeyDef(5004, -1, 0, 0, 121),
		new KeyDef(5005, -1, 0, 0, 122),
		new KeyDef(5006, -1, 0, 0, 123),
		new KeyDef(5007, -1, 0, 0, 124),
		new KeyDef(5008, -1, 0, 0, 125),
		new KeyDef(5009, -1, 0, 0, 126),
		new KeyDef(5010, -1, 0, 0, 127),
		new KeyDef(5011, -1, 0, 0, 128),
		new KeyDef(5012, -1, 0, 0, 129),
		new KeyDef(5013, -1, 0, 0, 130),
		new KeyDef(5014, -1, 0, 0, 131),
		};

	/**
	 * Returns the shared static table itself, so changes made through the returned array affect
	 * every instance.
	 */
	public KeyDef[] getKeyDefs(){return kd;}
	public String getName(){return "sun";}
	
	/**
	 * Called once per key event; the result is null for ordinary events, 0 for a Ctrl+Alt special
	 * key press or an A press inside the pause window, or one of the SUN_KEY codes on the matching
	 * release.
	 */
	public Short translateSpecialKey(KeyEvent keyEvent)
	{
		// Control-Alt and the function keys
		Short key = null;

		// Only with both Ctrl and Alt held; F1 and any key not listed leave key null here.
		if (keyEvent.isControlDown() && keyEvent.isAltDown())
		{
			switch(keyEvent.getKeyCode())
			{
				case KeyEvent.VK_MULTIPLY:key = SUN_KEY_COMPOSE; break;
				case KeyEvent.VK_ADD:key = SUN_KEY_VOLUMEUP; break;
				case KeyEvent.VK_SUBTRACT:key = SUN_KEY_VOLUMEDOWN; break;
				case KeyEvent.VK_F2:key = SUN_KEY_AGAIN; break;
				case KeyEvent.VK_F3:key = SUN_KEY_PROPS; break;
				case KeyEvent.VK_F4:key = SUN_KEY_UNDO; break;
				case KeyEvent.VK_F5:key = SUN_KEY_FRONT; break;
				case KeyEvent.VK_F6:key = SUN_KEY_COPY; break;
				case KeyEvent.VK_F7:key = SUN_KEY_OPEN; break;
				case KeyEvent.VK_F8:key = SUN_KEY_PASTE; break;
				case KeyEvent.VK_F9:key = SUN_KEY_FIND; break;
				case KeyEvent.VK_F10:key = SUN_KEY_CUT; break;
				case KeyEvent.VK_F11:key = SUN_KEY_HELP; break;
				case KeyEvent.VK_F12:key = SUN_KEY_MUTE; break;
			}
			// Covers exactly the keys of the first switch. Every such event is marked consumed,
			// and for anything but the release the mapped code is replaced by 0, so the special
			// key goes out once, on release. Example: Ctrl+Alt+F6 pressed gives 0, released gives
			// SUN_KEY_COPY, 5004, whose table entry carries keycode 121.
			switch(keyEvent.getKeyCode())
			{
				case KeyEvent.VK_MULTIPLY: 
				case KeyEvent.VK_ADD: 
				case KeyEvent.VK_SUBTRACT: 
				case KeyEvent.VK_F2: 
				case KeyEvent.VK_F3: 
				case KeyEvent.VK_F4: 
				case KeyEvent.VK_F5: 
				case KeyEvent.VK_F6: 
				case KeyEvent.VK_F7: 
				case KeyEvent.VK_F8: 
				case KeyEvent.VK_F9:
				case KeyEvent.VK_F10: 
				case KeyEvent.VK_F11: 
				case KeyEvent.VK_F12:
					keyEvent.consume();
					if(keyEvent.getID()!=KeyEvent.KEY_RELEASED)
						key = new Short((short)0);
					break;
			}
		}
		
		// Tracks the PAUSE key across calls; event IDs other than press and release leave the
		// state unchanged.
		if(keyEvent.getKeyCode() == KeyEvent.VK_PAUSE)
		{
			switch(keyEvent.getID())
			{
			case KeyEvent.KEY_PRESSED:	
				pauseState = true;
				break;
			case KeyEvent.KEY_RELEASED:	
				pauseTime = System.currentTimeMillis();  // mark time of current PAUSE KEY_RELEASED
				pauseState = false;
				break;
			}
		}
		/* 
		 * Ein 'A' wird nicht als 'A' gemeldet, solange PAUSE noch gedrueckt ist
		 * oder seit dem Loslassen von PAUSE hoechstens 1 Sekunde vergangen ist;
		 * das Loslassen von 'A' wird dann als STOP gesendet.
		 */
		if(keyEvent.getKeyCode() == KeyEvent.VK_A && ( pauseState == true || Math.abs(pauseTime - System.currentTimeMillis()) <= 1000))
		{
			// The press returns 0 at once, before consume is reached and without logging.
			if(keyEvent.getID()==KeyEvent.KEY_PRESSED)
				return new Short((short)0);
			// Example: PAUSE released at time t and A released at t+800 ms gives a difference of
			// 800, within 1000, so STOP (5000) is returned; at t+1200 without PAUSE held the A
			// event passes through as null.
			if(keyEvent.getID()==KeyEvent.KEY_RELEASED)
				key = SUN_KEY_STOP;
			keyEvent.consume();
		}

		// Only non-null results are logged, including the 0 returned for Ctrl+Alt presses.
		if(key != null)
			LoggerMediator.logDebug("sending Special key Code:"+key.intValue());
		return key;

	}
}
