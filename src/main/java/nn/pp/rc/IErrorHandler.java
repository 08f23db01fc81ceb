/*
 * Declares how error ids or messages, and warnings, are reported against a parent component,
 * optionally with a token-supplying callback.
 */
package nn.pp.rc;

import java.awt.Component;

public interface IErrorHandler {

	public void handleError(int id, Component parent);

	public void handleError(int id, Component parent, IErrorHandlerCallback callback);

	public void handleError(String msg, Component parent);

	public void handleWarning(int id, Component parent,
			IErrorHandlerCallback callback);
}
