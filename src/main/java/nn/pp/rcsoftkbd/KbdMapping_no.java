package nn.pp.rcsoftkbd;

import nn.pp.rckbd.KeyTranslator_no;

/**
 * Labels of the Norwegian keyboard, read off KeyTranslator_no.
 */
public class KbdMapping_no extends KbdMapping {

    public KbdMapping_no() {
        super(new KeyTranslator_no());
    }
}
