package nn.pp.rcsoftkbd;

import nn.pp.rckbd.KeyTranslator_ja;

/**
 * Labels of the Japanese keyboard, read off KeyTranslator_ja.
 */
public class KbdMapping_ja extends KbdMapping {

    public KbdMapping_ja() {
        super(new KeyTranslator_ja());
    }
}
