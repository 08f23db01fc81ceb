package nn.pp.rc;

/**
 * Told when the remote console gets connected or disconnected.
 */
public interface StateMessageInterface {
    void setStateMessage(boolean connected);
}
