package nn.pp.rcsoftkbd;

import nn.pp.rckbd.KeyTranslator_nl_BE;

/**
 * Labels of the Belgian keyboard, read off KeyTranslator_nl_BE.
 */
public class KbdMapping_nl_BE extends KbdMapping {

    public KbdMapping_nl_BE() {
        super(new KeyTranslator_nl_BE());
    }
}
