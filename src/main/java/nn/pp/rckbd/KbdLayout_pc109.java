/*
 * Defines a layout with the same kind of static key table as the pc104 layout, but with other
 * positions and extra entries whose first numbers are 108, 109, 110, 112, 114, 115, 116 and 132.
 * Each entry again uses five or eight numbers, and the first number is repeated later in the same
 * entry. Most entries pass 0 as the second number; the entry for 102 passes -1, and the entries
 * for 115 and 116 pass 1. KbdFactory loads this class for the name "pc109", which also appears in
 * its list of layout names.
 */
package nn.pp.rckbd;

import java.awt.event.KeyEvent;

/**
 * Loaded reflectively as nn.pp.rckbd.KbdLayout_pc109, so the exact class name and the public
 * no-argument constructor form its contract with KbdFactory; renaming either makes the lookup
 * return null.
 */
public class KbdLayout_pc109 extends KbdLayout {

	// key definitions of this layout
	protected static KeyDef[] kd = {
	   new  KeyDef( 0, 0,  0,1,   2,1,  0, 0),
	   new  KeyDef( 1, 0,  2,1,  1),
	   new  KeyDef( 2, 0,  3,1,  2),
	   new  KeyDef( 3, 0,  4,1,  3),
	   new  KeyDef( 4, 0,  5,1,  4),
	   new  KeyDef( 5, 0,  6,1,  5),
	   new  KeyDef( 6, 0,  7,1,  6),
	   new  KeyDef( 7, 0,  8,1,  7),
	   new  KeyDef( 8, 0,  9,1,  8),
	   new  KeyDef( 9, 0,  10,1,  9),
	   new  KeyDef( 10, 0,  11,1,  10),
	   new  KeyDef( 11, 0,  12,1,  11),
	   new  KeyDef( 12, 0,  13,1,  12),
	   new  KeyDef( 112, 0,  14,1, 112),
	   new  KeyDef( 13, 0,  15,1,  2,1,  13,  0),
	   new  KeyDef( 14, 0,  0,2,  3,1,  14, 0),
	   new  KeyDef( 15, 0, 3,2,     15),
	   new  KeyDef( 16, 0,  4,2,     16),
	   new  KeyDef( 17, 0, 5,2,     17),
	   new  KeyDef( 18, 0,  6,2,     18),
	   new  KeyDef( 19, 0, 7,2, 19),
	   new  KeyDef( 20, 0, 8,2,    20),
	   new  KeyDef( 21, 0,  9,2,     21),
	   new  KeyDef( 22, 0, 10,2,     22),
	   new  KeyDef( 23, 0,  11,2,     23),
	   new  KeyDef( 24, 0,  12,2,     24),
	   new  KeyDef( 25, 0,  13,2, 25),
	   new  KeyDef( 26, 0,  14,2,     26),  
	   new  KeyDef( 27, 0,  15,2,   2,2,  27,0),

	   new  KeyDef( 28, 0,  0,3,   3,1,  28,0),
	   new  KeyDef( 29, 0,  3,3,     29),
	   new  KeyDef( 30, 0,  4,3,     30),
	   new  KeyDef( 31, 0,  5,3,     31),
	   new  KeyDef( 32, 0,  6,3,     32),
	   new  KeyDef( 33, 0,  7,3,     33),
	   new  KeyDef( 34, 0,  8,3,     34),
	   new  KeyDef( 35, 0,  9,3,     35),
	   new  KeyDef( 36, 0,  10,3,     36),
	   new  KeyDef( 37, 0,  11,3,     37),
	   new  KeyDef( 38, 0,  12,3,     38),
	   new  KeyDef( 39, 0,  13,3,     39),
	   new  KeyDef( 40, 0,  14,3,     40),
              
	   new  KeyDef( 41, 0,  0,4,   3,1,  41,    1),
	   new  KeyDef( 42, 0, 2,4,     42),
	   new  KeyDef( 43, 0,  3,4,      43),
	   new  KeyDef( 44, 0, 4,4,      44),
	   new  KeyDef( 45, 0, 5,4,      45),
	   new  KeyDef( 46, 0, 6,4,      46),
	   new  KeyDef( 47, 0, 7,4,      47),
	   new  KeyDef( 48, 0, 8,4,      48),
	   new  KeyDef( 49, 0, 9,4,      49),
	   new  KeyDef( 50, 0,  10,4,      50),
	   new  KeyDef( 51, 0,  11,4,     51),
	   new  KeyDef( 52, 0,  12,4,      52),
	   new  KeyDef( 114, 0,  13,4,      114),
	   new  KeyDef( 53, 0,  14,4,   3,1,  53,  1),
	   new  KeyDef( 54, 0,  0,5,   1,1,  54,       1),
	   new  KeyDef( 105, 0,  1,5,   1,1,  105, 1),
	   new  KeyDef( 55, 0, 2,5,   1,1,  55,  1),
	   new  KeyDef( 108, 0,  3,5,   3,1,  108,  0),
	   new  KeyDef( 56, 0,  6,5,   2,1,  56,       0),
	   new  KeyDef( 109, 0,  8,5,   3,1,  109,     0),
	   new  KeyDef( 110, 0,  11,5,  2,1,  110,     0),
	   new  KeyDef( 57, 0,  13,5, 1,1,  57,  1),
	   new  KeyDef( 107, 0,  14,5,  1,1,  107, 0),
	   new  KeyDef( 106, 0,  15,5,  1,1, 106, 0),
	   new  KeyDef( 58, 0,  16,5,  1,1,  58, 1),
	   new  KeyDef( 59, 0,  0,0,  59),
	   new  KeyDef( 60, 0,  2,0,  60),
	   new  KeyDef( 61, 0,  3,0,  61),
	   new  KeyDef( 62, 0,  4,0,  62),
	   new  KeyDef( 63, 0,  5,0,  63),
	   new  KeyDef( 64, 0,  6,0,  64),
	   new  KeyDef( 65, 0,  7,0,  65),
	   new  KeyDef( 66, 0,  8,0,  66),
	   new  KeyDef( 67, 0,  9,0,  67),
	   new  KeyDef( 68, 0,  10,0,  68),
	   new  KeyDef( 69, 0,  11,0,  69),
	   new  KeyDef( 70, 0,  12,0,  70),
	   new  KeyDef( 71, 0,  13,0,  71),
	   new  KeyDef( 72, 0,  17,0,  2,1,  72,  0),
	   new  KeyDef( 73, 0,  19,0,  2,1,  73,  0),
	   new  KeyDef( 74, 0,  21,0,  2,1,  74,  0),
	   new  KeyDef( 75, 0, 17,1, 75),
	   new  KeyDef( 76, 0,  18,1, 76),
	   new  KeyDef( 77, 0,  19,1, 77),
	   new  KeyDef( 78, 0,  17,2, 78),
	   new  KeyDef( 79, 0,  18,2, 79),
	   new  KeyDef( 80, 0,  19,2, 80),
	   new  KeyDef( 81, 0,  18,4, 81),
	   new  KeyDef( 82, 0,  17,5, 82),
	   new  KeyDef( 83, 0,  18,5, 83),
	   new  KeyDef( 84, 0,  19,5, 84),
	   new  KeyDef( 85, 0,  20,1,  1,1, 85,  3),
	   new  KeyDef( 86, 0,  20,2, 86),
	   new  KeyDef( 87, 0,  21,2, 87),
	   new  KeyDef( 88, 0,  22,2, 88),
	   new  KeyDef( 89, 0,  23,2, 1,2, 89,  0),
	   new  KeyDef( 90, 0,  21,1, 90),
	   new  KeyDef( 91, 0,  20,3, 91),
	   new  KeyDef( 92, 0,  21,3, 92),
	   new  KeyDef( 93, 0,  22,3, 93),
	   new  KeyDef( 132, 0,  21,1, 132),
	   new  KeyDef( 94, 0,  22,1, 94),
	   new  KeyDef( 95, 0,  20,4, 95),
	   new  KeyDef( 96, 0,  21,4, 96),
	   new  KeyDef( 97, 0,  22,4, 97),
	   new  KeyDef( 98, 0,  23,4,  1,2, 98,  0),
	   new  KeyDef( 99, 0,  23,1, 99),
	   new  KeyDef( 100, 0,  20,5,  2,1, 100, 0),
	   new  KeyDef( 101, 0,  22,5, 101),
	   new  KeyDef( 102, -1,  0,0, 102),
	   new  KeyDef( 110, 0,  11,5,   2,1,  110,       0),
	   new  KeyDef( 115, 1,  0,0, 115),
	   new  KeyDef( 116, 1,  0,0, 116)
	};
	
	/**
	 * Hands out the static array itself, so callers share it with every other instance and must
	 * not modify it unless the change is meant for all of them.
	 */
	public KeyDef[] getKeyDefs() {
		return kd;
	}

	/**
	 * The label "109pc" is separate from the "pc109" lookup key, and KbdFactory never reads it.
	 */
	public String getName() {
		return "109pc";
	}

	/**
	 * No special-key translation: every event yields null, as in the base class.
	 */
	public Short translateSpecialKey(final KeyEvent theEv) {
		return null;
	}
	
} // KbdLayout_pc109
