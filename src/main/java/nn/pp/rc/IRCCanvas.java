/*
 * Remote console canvas contract: sizing, attaching a handler and renderer, access to the AWT
 * component and visible area, KVM port switching, macro menu actions and a popup message.
 */
package nn.pp.rc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

public interface IRCCanvas {

	public void adjustSize(Dimension dimension, boolean resize);

	public void setRCHandler(RCHandler rcHandler);

	public void setRCRenderer(RCRenderer rcRenderer);

	public IServerConsoleComponent getServerConsoleComponent();

	public Component getCompoment();

	public void switchKvmPort(short portno);
	public boolean macroMenuActionPerformed(String macro);

	public Dimension getViewportSize(); 

	public Rectangle getVisibleRect();
	public String getPopupMessage();
}
