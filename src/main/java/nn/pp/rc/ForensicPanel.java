package nn.pp.rc;

import java.awt.Panel;
import java.net.URL;
import java.util.Locale;

/**
 * Abstract base class for forensic panels, i.e. panels that
 * handle the forensic (recorded session) data flow.
 */
public abstract class ForensicPanel extends Panel {
    protected URL codeBase;
    public RCHandler rcHandler;

    public ForensicPanel(URL cB) { codeBase = cB; }

    /**
     * Sets the RCHandler this panel works with
     */
    public void setRCHandler(RCHandler hand) {
	rcHandler = hand;
    }

    /**
     * Initialisation
     */
    public abstract void init(boolean sas, boolean localOnly, boolean noKbd, boolean replay, String kbdLayout);

    /**
     * handle a SAS event
     * @param e the event
     */
    public abstract void handleSasEvent(SasEvent e);

    /**
     * handle an SP event
     * @param e the event
     */
    public abstract void handleSpEvent(SpEvent e);

    /**
     * Passes the framebuffer format on to the panel
     * @param w width of the framebuffer
     * @param h height of the framebuffer
     * @param d bit depth of the framebuffer
     */
    public abstract void setFramebufferFormat(int w, int h, int d);

    /**
     * Passes the session information on to the panel
     * @param inf information about this session
     */
    public abstract void setSessionInfo(RecordedSessionInfo inf);

    public void show() { super.show(); }
    public void hide() { super.hide(); }

    public void newKbdMapping(Locale l) {}
    public void newKbdLayout(String s) {}
}
