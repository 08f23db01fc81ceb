package nn.pp.rcsoftkbd;

import nn.pp.rckbd.KeyTranslator_en_GB;

/**
 * Labels of the British keyboard, read off KeyTranslator_en_GB.
 */
public class KbdMapping_en_GB extends KbdMapping {

    public KbdMapping_en_GB() {
        super(new KeyTranslator_en_GB());
    }
}
