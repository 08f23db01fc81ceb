/*
 * Receives each notification event passed to notify.
 */
package nn.pp.rc;

public interface INotificationListener {

	public void notify(INotificationEvent event);
}
