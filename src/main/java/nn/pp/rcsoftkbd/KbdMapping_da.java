package nn.pp.rcsoftkbd;

import nn.pp.rckbd.KeyTranslator_da;

/**
 * Labels of the Danish keyboard, read off KeyTranslator_da.
 */
public class KbdMapping_da extends KbdMapping {

    public KbdMapping_da() {
        super(new KeyTranslator_da());
    }
}
