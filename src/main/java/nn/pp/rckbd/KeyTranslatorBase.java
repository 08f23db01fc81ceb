/*
 * Translates AWT key events into the program's key numbers using tables that subclasses register
 * in their constructors. The queued tables are merged into one code table and one character table
 * at the first lookup, and a character match takes priority over a code match. When the JVM
 * reports version 1.4, the key location separates right-side variants of keys 41, 54, 55 and 105.
 * Numpad events can optionally be narrowed to the numpad's own key numbers.
 */
package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import nn.pp.rc.JVMVersionInfo;

public abstract class KeyTranslatorBase {

    private Hashtable codetable = null;
    private Hashtable chartable = null;
    private Vector initcode = null;
    private Vector initchar = null;

    /**
     * Created only when JVMVersionInfo reports Java 1.4, so key-location calls go through this
     * helper object.
     */
    private J14EventStuff j14stuff = null;

    public KeyTranslatorBase() {

        initcode = new Vector();
        initchar = new Vector();

        if (JVMVersionInfo.getJVMVersionInfo().isJava14()) {
            j14stuff = new J14EventStuff();
        }
    }

    public Short translateKeyEvent(KeyEvent e) {
        return translateKeyEvent(e, false);
    }

    /**
     * With describeNumpadKeys set and a numpad location, navigation numbers become their numpad
     * counterparts, numbers already in the numpad set (and 27) pass through, and anything else,
     * including no match, becomes 92. Example: VK_HOME maps to 76, and on the numpad 76 becomes
     * 86, the number that VK_NUMPAD7 gets.
     */
    public Short translateKeyEvent(KeyEvent e, boolean describeNumpadKeys) {

        Short retval = getKeyCodeFromTable(e.getKeyCode(), e.getKeyChar());

        //rechte modifier anhand der key location unterscheiden
        if (j14stuff != null) {
            retval = mapRightSideKey(retval, j14stuff.getKeyLocation(e));
        }

        if (describeNumpadKeys
                && ((j14stuff != null && j14stuff.getKeyLocation(e) == KeyEvent.KEY_LOCATION_NUMPAD)
                || e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD)) {

            if (retval == null) {
                retval = new Short((short) 92);
            }

            switch (retval.intValue()) {
            case 75:
                retval = new Short((short) 100);
                break;
            case 76:
                retval = new Short((short) 86);
                break;
            case 77:
                retval = new Short((short) 88);
                break;
            case 79:
                retval = new Short((short) 95);
                break;
            case 80:
                retval = new Short((short) 97);
                break;
            case 81:
                retval = new Short((short) 87);
                break;
            case 82:
                retval = new Short((short) 91);
                break;
            case 83:
                retval = new Short((short) 96);
                break;
            case 84:
                retval = new Short((short) 93);
                break;
            case 27:
            case 78:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
                break;
            default:
                retval = new Short((short) 92);
            }

        }
        return retval;
    }

    /**
     * Builds the tables on first use and returns null when neither table knows the event; a
     * chartable hit decides the result even when the code has its own entry.
     */
    private Short getKeyCodeFromTable(int vk, char c) {

        if (null == codetable) {
            createTranstables();
        }

        //unicode wird höher priorisiert
        Short tmp = (Short) chartable.get(new Character(c));

        if (tmp == null) {
            //falls kein unicode getypet wurde
            tmp = (Short) codetable.get(new Integer(vk));
        }

        return tmp;
    }

    /**
     * Only a RIGHT location changes the number: 41→53, 54→58, 55→57 and 105→107. A null input
     * passes through unchanged.
     */
    private Short mapRightSideKey(Short in, int keylocation) {

        Short retval = in;

        if (in != null && keylocation == KeyEvent.KEY_LOCATION_RIGHT) {
            switch (in.intValue()) {
            case 41:
                retval = new Short((short) 53);
                break;
            case 54:
                retval = new Short((short) 58);
                break;
            case 55:
                retval = new Short((short) 57);
                break;
            case 105:
                retval = new Short((short) 107);
                break;
            }
        }

        return retval;
    }

    /**
     * Works without an event; it applies the right-side mapping but never the numpad narrowing.
     */
    public Short translateKeyEvent(int vk, char c, int keylocation) {
        return mapRightSideKey(getKeyCodeFromTable(vk, c),keylocation);
    }

    /**
     * Must be called before the first translation, because the queues are set to null once the
     * tables are built; the same holds for addCharTranslation.
     */
    protected void addKeyTranslation(int[][] t) {
        initcode.addElement(t);
    }

    protected void addCharTranslation(int[][] t) {
        initchar.addElement(t);
    }

    public abstract Locale getLocale();

    /**
     * Merges the queued tables in registration order; when two tables list the same code or
     * character, the later put wins.
     */
    private void createTranstables() {

        codetable = new Hashtable();
        chartable = new Hashtable();
        int[][] t;

        for (int i = 0; i < initcode.size(); i++) {

            t = (int[][]) initcode.elementAt(i);

            for (int j = 0; j < t.length; j++) {
                codetable.put(new Integer(t[j][0]), new Short((short) t[j][1]));
            }
        }

        for (int i = 0; i < initchar.size(); i++) {

            t = (int[][]) initchar.elementAt(i);

            for (int j = 0; j < t.length; j++) {
                chartable.put(new Character((char) t[j][0]), new Short(
                        (short) t[j][1]));
            }
        }

        // Null queues mark the build as done for the life of the object.
        initcode = null;
        initchar = null;
    }

    public class J14EventStuff {

        int getKeyLocation(KeyEvent e) {
            return e.getKeyLocation();
        }
    }
}
