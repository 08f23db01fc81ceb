package nn.pp.rckbd;

import java.util.Hashtable;

/**
 * Speichert Positionen und Keycodes für eine RemoteKeyboard-Taste.
 *
 */

public class KeyDef
												{
	/**
	 * D. Tastennummer
	 */
	public short keynr;
	
	/**
	 * D. Seitennummer
	 */
	public byte page;
	
	/**
	 * D. X position
	 */
	public byte pos_x;
	
	/**
	 * D. Y position
	 */
	public byte pos_y;
	
	/**
	 * D. Taste X-groesse in Anzahl Grid cells
	 */
	public byte size_x;
	
	/**
	 * D. Taste Y-groesse in Anzahl Grid cells
	 */
	public byte size_y;
	
	/**
	 * D. Zugeordneter Tastatur Code
	 */
	public short keycode;
	
	/**
	 * D. Modifier Code
	 */
	public byte modifier;

  public static final short NOP = -1;
  public static final Short SHORTNOP = new Short(NOP);
  public static final short PAGE  = -2;
  public static final short POPUP = -3;

  public static final byte NOMOD = 0;
  public static final byte NORMALMOD = 1;
  /**
   * Bit 0 marks any modifier. PERMANENTMOD also sets bit 1, so a permanent modifier counts as a
   * modifier too.
   */
  public static final byte PERMANENTMOD = 3;
  public static final byte MODMASK = 1;
  public static final byte PERMANENTMODMASK = 3;

  public KeyDef
    (int keynr, int page, int pos_x, int pos_y,
     int size_x, int size_y, short keycode, int modifier)
                        {
    // The casts narrow without a check. Page, position, size and modifier keep only their low 8
    // bits, so values outside -128..127 wrap.
    this.keynr = (short)keynr;
    this.page = (byte)page;
    this.pos_x = (byte)pos_x;
    this.pos_y = (byte)pos_y;
    this.size_x = (byte)size_x;
    this.size_y = (byte)size_y;
    this.keycode = keycode;
    this.modifier = (byte)modifier;
    }

  /**
   * Plain 1x1 key with no modifier.
   */
  public KeyDef
    (int keynr, int page, int pos_x, int pos_y,
     int keycode)
                        {
    this(keynr,page,pos_x,pos_y,1,1,(short)keycode,NOMOD);
    }

  /**
   * Takes the keycode as int so table entries can pass literals. The cast keeps only the low 16
   * bits.
   */
  public KeyDef
    (int keynr, int page, int pos_x, int pos_y,
     int size_x, int size_y, int keycode, int modifier)
                        {
    // Typecasting zum uebergeben von int-Literalen (damit man nicht immer (short) schreiben muss)
    this(keynr,page,pos_x,pos_y,size_x,size_y,(short)keycode,modifier);
    }

  public boolean isModifier()
                                {
    if( (modifier&MODMASK) == NOMOD )
      return false;
    return true;
    }

  public boolean isPermanentModifier()
    {
    if( (modifier&PERMANENTMODMASK) == PERMANENTMOD )
      return true;
    return false;
    }

  /**
   * With any modifier state above 0, code 74 is sent as 102. A press sets bit 15, while a release
   * returns the plain code.
   */
  public int getKeyCode(Hashtable keycodes, boolean pressed, int modstate)
         {
    int i_keycode = keycode;

    // bei aktivem Modifier wird Taste 74 als Taste 102 gesendet
    if(modstate>0)
      {
      if(keycode==74)
        {
        i_keycode = 102;
        }
      }

    if(pressed)
    	return makePressCode(i_keycode);
    return i_keycode;
      }

    // markiert den Code als Tastendruck
    static int makePressCode(int keyCode)
		{
		// Sets bit 15 to mark a press, e.g. 74 becomes 0x804A. Codes must stay below 0x8000 so
		// that press and release codes differ.
		return keyCode|0x8000;
		}
}
