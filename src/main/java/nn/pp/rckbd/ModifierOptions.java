package nn.pp.rckbd;

/**
 * A pressed modifier key and where it was pressed
 * (KeyEventHandler.KEYBOARD or KeyEventHandler.SOFTKEYBOARD).
 */
class ModifierOptions {
    KeyDef keydef;
    Boolean source;

    ModifierOptions(KeyDef keydef, Boolean source) {
	this.keydef = keydef;
	this.source = source;
    }
}
