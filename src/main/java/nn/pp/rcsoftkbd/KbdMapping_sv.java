package nn.pp.rcsoftkbd;

import nn.pp.rckbd.KeyTranslator_sv;

/**
 * Labels of the Swedish keyboard, read off KeyTranslator_sv.
 */
public class KbdMapping_sv extends KbdMapping {

    public KbdMapping_sv() {
        super(new KeyTranslator_sv());
    }
}
