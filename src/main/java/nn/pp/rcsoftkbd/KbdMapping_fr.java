package nn.pp.rcsoftkbd;

import nn.pp.rckbd.KeyTranslator_fr;

/**
 * Labels of the French keyboard, read off KeyTranslator_fr.
 */
public class KbdMapping_fr extends KbdMapping {

    public KbdMapping_fr() {
        super(new KeyTranslator_fr());
    }
}
