package nn.pp.rcsoftkbd;

import nn.pp.rckbd.KeyTranslator_de_CH;

/**
 * Labels of the Swiss German keyboard, read off KeyTranslator_de_CH.
 */
public class KbdMapping_de_CH extends KbdMapping {

    public KbdMapping_de_CH() {
        super(new KeyTranslator_de_CH());
    }
}
