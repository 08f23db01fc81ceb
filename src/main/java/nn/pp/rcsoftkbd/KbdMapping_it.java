package nn.pp.rcsoftkbd;

import nn.pp.rckbd.KeyTranslator_it;

/**
 * Labels of the Italian keyboard, read off KeyTranslator_it.
 */
public class KbdMapping_it extends KbdMapping {

    public KbdMapping_it() {
        super(new KeyTranslator_it());
    }
}
