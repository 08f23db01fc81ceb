package nn.pp.rc;

import java.io.IOException;

/**
 * The remote control protocol interface.
 *
 */
public interface RCProto {
  /**
   * Closes the connection.
   */
  public void close();

  /**
   * Determines whether we're connected or not.
   */
  public boolean connected();
  
  /**
   * Sets monitor mode.
   *
   * @param flag the monitor mode.
   */
  public void setMonitorMode(final boolean flag);

  /**
   * Writes a pointer event.
   *
   * @throws IOException if an error occurs.
   */
  public void writePointerEvent(final boolean pressed, final int positionX, final int positionY, final int mask, final int dir) throws IOException;
      
  /**
   * Writes a mouse synchronization event.
   *
   * @param mask the modifier mask.
   *
   * @throws IOException if an error occurs.
   */
  public void writeMouseSyncEvent(final byte mask) throws IOException;
  
  /**
   * Writes a keyboard event.
   *
   * @param keycode the keycode to handle.
   *
   * @throws IOException if an error occurs.
   */
  public void writeKeyboardEvent(final int keycode) throws IOException;

  /**
   * Listeners receive protocol notifications. Remove a listener with the same instance that was
   * added.
   */
  public void addNotificationListener(INotificationListener listener);

  public void removeNotificationListener(INotificationListener listener);

}
