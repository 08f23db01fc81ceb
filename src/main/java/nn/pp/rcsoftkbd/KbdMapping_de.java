package nn.pp.rcsoftkbd;

import nn.pp.rckbd.KeyTranslator_de;

/**
 * Labels of the German keyboard, read off KeyTranslator_de.
 */
public class KbdMapping_de extends KbdMapping {

    public KbdMapping_de() {
        super(new KeyTranslator_de());
    }
}
