/*
 * Lazily builds a chat dialog owned by the nearest enclosing Frame. It has a read-only transcript,
 * an input line, an identity label and a beep checkbox. Typed lines are sent through the RFB
 * protocol with the identity label as a prefix, and incoming text goes through newMsg, which shows
 * the dialog, appends the text and optionally beeps. The identity is user@host(peer). The host
 * name comes from the local host lookup, or from a socket opened to the code base host when that
 * gives "localhost" or fails. Setting a protocol refreshes the label and the title.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

public class ChatFrame {

    private TextArea chatarea;
    private TextField chatline;
    private Label idlabel;
    private Checkbox beep;
    private Component parent;
    private PrintStream logger;
    private Dialog myFrame;
    private RFBproto proto;
    private String me;
    private URL codebase;

    private static final String NASTRING = "unknown";

    public ChatFrame(Component c, PrintStream logger, URL cb) {
        this.parent = c;
        this.logger = logger;
        this.codebase = cb;
    }

    /**
     * Builds the dialog on first call and returns the same one afterwards. It needs a Frame
     * somewhere above the component given to the constructor.
     */
    public Window getAsWindow() {
        if (myFrame == null) {
            chatline = new TextField(40);
            chatline.addActionListener(new ChatHandler());
            chatarea = new TextArea("", 10, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
            chatarea.setEditable(false);
            chatarea.setBackground(chatline.getBackground());
            Panel mypanel = new Panel();
            mypanel.setLayout(new BorderLayout());
            idlabel = new Label(getIdLabel());
            beep = new Checkbox("Beep", false);
            mypanel.add(idlabel, "West");
            mypanel.add(chatline, "Center");
            mypanel.add(beep, "East");
            // walk up to the enclosing frame; the parent field ends up pointing at it
            while (!(parent instanceof Frame) && null != (parent = parent.getParent()));
            myFrame = new Dialog((Frame) parent);
            myFrame.setLayout(new BorderLayout());
            myFrame.add(chatarea, "Center");
            myFrame.add(mypanel, "South");
            myFrame.setTitle(getFrameTitle());
            myFrame.pack();
            // Closing from the title bar goes through setVisible(false), which also disposes;
            // myFrame is kept, so the next show reuses it.
            myFrame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                   setVisible(false);
                }
            });
        }
        return myFrame;
    }

    public void setRFBProto(RFBproto _proto) {
        proto = _proto;
        if (null != myFrame) {
            idlabel.setText(getIdLabel());
            myFrame.setTitle(getFrameTitle());
        }
    }

    /**
     * On first showing, places the dialog at the parent's bottom-right corner. For example, a
     * parent at (100, 100) of size 800 x 600 and a 400 x 200 dialog give (500, 500). Hiding also
     * disposes the native window.
     */
    public void setVisible(boolean state) {
        Window fr = getAsWindow();

        if (state && !fr.isShowing()) {
            Point loc = parent.getLocationOnScreen();
            Dimension size = parent.getSize();
            Dimension mysize = fr.getSize();

            loc.translate(size.width - mysize.width, size.height - mysize.height);
            fr.setLocation(loc);
        }
        if (state) {
          if (!fr.isVisible()) {
            fr.setVisible(state);     
          }
        } else {
          fr.setVisible(state);
          fr.dispose();
        }
    }

    public void newMsg(String msg) {
        setVisible(true);
        chatarea.append(msg + '\n');
        // AWT clamps a caret position past the end to the end of the text, so this scrolls the
        // transcript to its last line.
        chatarea.setCaretPosition(chatarea.getText().length() + 8192);
        if (beep.getState())
            Toolkit.getDefaultToolkit().beep();
        chatline.requestFocus();
    }

    public void close() {
        if (myFrame != null) {
            myFrame.setVisible(false);
            myFrame.dispose();
        }
    }

    /**
     * The host name is looked up once and looked up again only while it is still the "unknown"
     * placeholder. Reading user.name can throw where system properties are restricted, in which
     * case the user part is left empty.
     */
    private String getIdLabel() {
        if (null == me ||
            me.equals(NASTRING)) {
            try {
                me = InetAddress.getLocalHost().getHostName();
                if (me.equals("localhost")) {
                    me = hostNameViaCodebaseSocket();
                }
            } catch (Exception e) {
                me = hostNameViaCodebaseSocket();
            }
        }
        String peerName = (proto == null ? NASTRING : proto.name);
        String userstring = null;
        try {
            userstring = System.getProperty("user.name") + '@';
        } catch (Exception e) {
            userstring = "";
        }
        return userstring + me + "(" + peerName + ")";
    }

    /**
     * Connects to the code base host, at its explicit port or at 443 for https and 80 otherwise,
     * and uses the socket's local address to name this machine. If that fails, text between the
     * first and last double quote in the exception message is used, so an error reading 'x "abc"
     * y' yields "abc"; otherwise the result is "unknown".
     */
    private String hostNameViaCodebaseSocket() {
        String hostname = null;
        Socket contactServer = null;
        try {
            String codebaseHost = codebase.getHost();
            int port = codebase.getPort();

            if (port < 0) {
                // use default
                if (codebase.getProtocol().equals("https"))
                    port = 443;
                else
                    port = 80;
            }

            contactServer = new Socket(codebaseHost, port);
            InetAddress localhost = contactServer.getLocalAddress();
            hostname = localhost.getHostName();
            contactServer.close();
        } catch (Exception e) {

            // fall back to a host name quoted in the exception message
            String errstr = e.getMessage();
            int startq = (errstr == null) ? -1 : errstr.indexOf('"');
            if (startq >= 0 && errstr.lastIndexOf('"') > startq) {
                hostname = errstr.substring(startq + 1, errstr.lastIndexOf('"'));
            } else {
                System.out.println("ERROR: no local hostname: " + e);
                hostname = NASTRING;
            }
        }
        if (null != contactServer) {
            try { contactServer.close(); } catch (Exception ex) { }
        }
        return hostname;

    }

    class ChatHandler implements ActionListener {

        /**
         * Sends the line prefixed with the identity label and clears the input only when the write
         * succeeds; a failure or missing protocol is just logged.
         */
        public void actionPerformed(ActionEvent evt) {
            if (null != proto) {
                try {
                    proto.writeString(idlabel.getText() + "=> " + chatline.getText());
                    chatline.setText("");
                } catch (IOException e) {
                    logger.println(T.__("WARNING: Chat:") + " " + e);
                }
            } else {
                logger.println(T.__("WARNING: Chat not connected!"));
            }
        }
    }

    /**
     * The title uses the profile's remote host once a protocol is set, otherwise a "not connected"
     * text.
     */
    private String getFrameTitle() {
        String remote_host = (proto == null
            ? T.__("not connected")
            : proto.profile.getRemoteHost());
        return remote_host + " Chat";
    }
}
