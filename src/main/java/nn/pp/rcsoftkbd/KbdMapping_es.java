package nn.pp.rcsoftkbd;

import nn.pp.rckbd.KeyTranslator_es;

/**
 * Labels of the Spanish keyboard, read off KeyTranslator_es.
 */
public class KbdMapping_es extends KbdMapping {

    public KbdMapping_es() {
        super(new KeyTranslator_es());
    }
}
