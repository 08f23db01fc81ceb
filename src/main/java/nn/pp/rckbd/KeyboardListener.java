package nn.pp.rckbd;

/**
 * Gets the keyboard events the KeyEventHandler produces.
 */
public interface KeyboardListener {
    void fired(KeyboardEvent event);
}
