package nn.pp.rckbd;

import java.awt.Component;
import java.awt.Window;
import java.util.Locale;

/**
 * The soft keyboard: a window showing the keys of a keyboard layout, labelled
 * after a mapping (locale), whose clicked keys go to the KeyEventHandler.
 * KbdFactory.getSoftKbd loads its implementation by name.
 */
public interface SoftKbd {
    void init(KeyEventHandler handler, Locale mapping, String layoutName, boolean opaque) throws Exception;

    void setLayout(String layoutName);

    void setLayout(KbdLayout layout);

    void setMapping(Locale mapping);

    Window getAsWindow(Component parent);

    /** Shows the key as pressed (down) or released. */
    void setClicked(Short keynr, boolean down);

    /** Labels the keys as with the given modifier held (KeyDef.SHORTNOP: none). */
    void changeModifier(Short keynr);

    /** @return whether the mapping has labels for the modifier key */
    boolean hasMapping(Short keynr);

    /** @return the label of the key with the given modifier held */
    String getKeyString(Short keynr, Short modifierKeynr);
}
