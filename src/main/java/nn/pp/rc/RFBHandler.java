/*
 * Abstract base for RFB protocol handlers; subclasses made by reflection through the no-arg
 * constructor are set up with init and, from the factory, a socket and protocol version. It keeps
 * the active frame-buffer renderer in rdr, lazily building one 8-bit and one 16-bit renderer and
 * swapping between them on the canvas while carrying over the last render size. distributeProto
 * pushes the current RFBproto to the renderer, chat, mouse handlers, traffic monitor and video
 * settings. The repaint timer's callback only raises repaint_scheduled, and dispose stops that
 * timer, releases the renderer, lets a parent redistribute its own protocol and reports the
 * disconnection to scp.
 */
package nn.pp.rc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.HashMap;

/***
 * Handles all discussions with the RFB server, RFB renderer excepted. All the
 * implementations of this class will be loaded and instantiated by reflection.
 */
public abstract class RFBHandler extends RCHandler implements ActionListener
{

    /**
     * Dereferenced by distributeProto (its min and mout streams), so it must be set before that
     * runs; loadRFBRenderer also hands it to each newly built renderer.
     */
    RFBproto rfbProto;

    /**
     * Points at the same object as rdr16 or rdr8 once loadRFBRenderer has run and is null before
     * that, while dispose and distributeProto use it directly, so a renderer must be loaded first.
     */
    RFBRenderer rdr = null;

    /**
     * Cached renderers, each built at most once and kept so that switching colour depth back and
     * forth reuses the same instance.
     */
    private RFBRenderer rdr16 = null;

    private RFBRenderer rdr8 = null;

    // rdr may point to either 8bitColor or 16bitColor renderer; used for
    // switching between them on the fly

    ForensicPanel forensicPanel;

    /**
     * Only stored and exposed through its accessors here.
     */
    boolean pendingFormatChange = false;

    protected boolean repaint_scheduled = false;

    protected GenericTimer repaint_timer;

    protected Socket sock = null;

    /**
     * Stay at -1 unless setProtocolVersion is called, which the factory does only when the version
     * was read from the network.
     */
    int versionMajor = -1;

    int versionMinor = -1;

    /**
     * On a Java 1.4 JVM this selects the KX2 renderers instead of the J14 ones; it has no effect
     * on the J11 fallback.
     */
    protected boolean useG2Renderer = false;

    public RFBHandler(RCHandler parent, RFBProfile proto)
    {
        this(parent, proto, false);
    }

    public RFBHandler(RCHandler parent, RFBProfile proto, boolean useG2Renderer)
    {
        super(parent, proto);
        this.useG2Renderer = useG2Renderer;

    }

    public RFBHandler(IServerConsoleComponent scContainer, IRCCanvas canvas, ChatFrame chat, TrafficMonitor tmoni,
            VideoSettingsFrame vsframe, MouseHandler mhandler1, MouseHandler mhandler2, PrintStream logger,
            RFBProfile rfbproto)
    {
        this(scContainer, canvas, chat, tmoni, vsframe, mhandler1, mhandler2, logger, rfbproto, false);
    }

    public RFBHandler(IServerConsoleComponent scContainer, IRCCanvas canvas, ChatFrame chat, TrafficMonitor tmoni,
            VideoSettingsFrame vsframe, MouseHandler mhandler1, MouseHandler mhandler2, PrintStream logger,
            RFBProfile rfbproto, boolean useG2Renderer)
    {
        super(scContainer, canvas, chat, tmoni, vsframe, mhandler1, mhandler2, logger, rfbproto);
        this.useG2Renderer = useG2Renderer;
    }

    /***
     * Used when the handler is instantiated by reflection.
     */
    public RFBHandler()
    {
    }

    public void setSocket(Socket sock)
    {
        this.sock = sock;
    }

    void setProtocolVersion(int major, int minor)
    {
        this.versionMajor = major;
        this.versionMinor = minor;
    }

    public abstract void init(IServerConsoleComponent scContainer, IRCCanvas canvas, ChatFrame chat, TrafficMonitor tmoni,
            VideoSettingsFrame vsframe, MouseHandler mhandler1, MouseHandler mhandler2, PrintStream logger,
            RFBProfile rfbproto);

    public abstract void init(IServerConsoleComponent scContainer, IRCCanvas canvas, ChatFrame chat, TrafficMonitor tmoni,
            VideoSettingsFrame vsframe, MouseHandler mhandler1, MouseHandler mhandler2, PrintStream logger,
            RFBProfile rfbproto, boolean useG2Renderer);

    public RCRenderer getRenderer()
    {
        return rdr;
    }

    public RFBproto getRFBProto()
    {
        return this.rfbProto;
    }

    protected abstract void establishConnection() throws java.io.IOException;

    protected void disposeConnect()
    {
        // A null timer means none was created; stopping is skipped when it is not running.
        if (repaint_timer != null && repaint_timer.isRunning())
            repaint_timer.stop();

        scp.disconnected(this);
    }

    protected void dispose()
    {
        if (repaint_timer != null && repaint_timer.isRunning())
            repaint_timer.stop();

        rdr.dispose();
        
        // A top-level handler has no parent, so only a nested handler makes its parent hand its
        // own protocol back to the shared components.
        if(parent!=null) 
            this.parent.distributeProto();

        scp.disconnected(this);
    }

    // check if we can do some trick to get this into rfbProto instead
    // of doubling the code
    public void distributeProto()
    {
        rdr.setRFBProto(rfbProto);
        if (chat != null)
        {
            chat.setRFBProto(rfbProto);
        }
        mhandler1.setRCProto(rfbProto);
        if (mhandler2 != null)
        {
            mhandler2.setRCProto(rfbProto);
        }
        // The traffic monitor reads the protocol's own input and output streams so it counts the
        // bytes actually exchanged.
        tmoni.setStreams(rfbProto.min, rfbProto.mout);

        if (vsframe != null)
        {
            vsframe.setRFBproto(rfbProto);
        }
        canvas.setRCHandler(this);
        logger.println(canvas);
    }

    /***
     * Timer callback: marks that a repaint (frame buffer update) is due.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Only sets the flag; no drawing or network request happens on the timer thread here.
        repaint_scheduled = true;
    }

    public abstract void sendFormatAndEncodings(boolean wait) throws java.io.IOException;

    abstract void sendFramebufferUpdateRequest() throws IOException;

    abstract void sendFullFramebufferUpdateRequest() throws IOException;

    public void setBlank(boolean blank)
    {
        if (rdr != null) rdr.setBlank(blank);
    }

    public String toString()
    {
        // A null proto means no profile was attached; otherwise the text comes from rfbProto, so
        // that must be set too.
        if (this.proto == null)
            return T.__("not connected");
        else
        {
            return rfbProto.getSecDesc();
        }
    }

    /**
     * Any value other than 16 selects the byte-colour renderer, so 8, 24 or 32 all map to rdr8.
     * Example: a first call with 8 builds rdr8 and switches to it with no size to restore; a later
     * call with 16 saves rdr8's mysize, builds rdr16, switches and applies that size; another call
     * with 16 changes nothing.
     */
    void loadRFBRenderer(int bitsPerPixel)
    {
        Dimension lastsize = null;
        if (rdr != null)
        {
            lastsize = rdr.mysize;
        }
        RFBRenderer newrdr = null;
        if (bitsPerPixel == 16)
        {
            if (rdr16 == null)
            {
                rdr16 = loadRFBRenderer(canvas.getCompoment(), true);
                rdr16.setRFBProto(rfbProto);
            }
            newrdr = rdr16;
        }
        else
        {
            if (rdr8 == null)
            {
                rdr8 = loadRFBRenderer(canvas.getCompoment(), false);
                rdr8.setRFBProto(rfbProto);
            }
            newrdr = rdr8;
        }
        // Switching only on a real change avoids re-registering the same renderer with the canvas
        // and resetting its size.
        if (rdr != newrdr)
        {
            LoggerMediator.DEFAULT_STREAM.println("Switching to new RFB Renderer: " + newrdr);

            rdr = newrdr;
            canvas.setRCRenderer(rdr);
            if (lastsize != null) rdr.setRenderSize(lastsize);
        }
    }

    public boolean isPendingFormatChange()
    {
        return pendingFormatChange;
    }

    public void setPendingFormatChange(boolean pendingFormatChange)
    {
        this.pendingFormatChange = pendingFormatChange;
    }

    private RFBRenderer loadRFBRenderer(Component canvas, boolean reqTrueColor)
    {

        LoggerMediator.DEFAULT_STREAM.println("useG2Renderer is " + this.useG2Renderer);
        RFBRenderer renderer;

        // True-colour requests get a J14 or KX2 renderer on Java 1.4 and the J11 renderer
        // otherwise; the byte-colour branch follows the same rule.
        if (reqTrueColor && JVMVersionInfo.getJVMVersionInfo().isJava14())
        {
            renderer = rdr16 = ((useG2Renderer) ? new KX2TrueColorRFBRenderer(canvas)
                    : new J14TrueColorRFBRenderer(canvas));
        }
        else if (reqTrueColor)
        {
            renderer = rdr16 = new J11TrueColorRFBRenderer(canvas);
        }
        else
        {
            if (JVMVersionInfo.getJVMVersionInfo().isJava14())
            {
                renderer = rdr8 = ((useG2Renderer) ? new KX2ByteColorRFBRenderer(canvas)
                        : new J14ByteColorRFBRenderer(canvas));
            }
            else
            {
                renderer = rdr8 = new J11ByteColorRFBRenderer(canvas);
            }
        }

        LoggerMediator.DEFAULT_STREAM.println("Loaded " + renderer.getClass().getName() + " renderer");
        return renderer;
    }

    /**
     * Passes the server's capability map straight to scp without inspecting it.
     */
    public void setCapabilityMessage(HashMap map)
    {
        scp.setCapabilityMap(map);

    }

}
