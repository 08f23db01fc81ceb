/*
 * Stand-in for the browser's Java plug-in that hosts nn.pp.rc.RemoteConsoleApplet, which no
 * registry serves. It does the host's part and no more: it hands the applet its parameters
 * through an AppletStub/AppletContext in a Frame, calls init and start, and does the page
 * script's part of JAC mode (the page's calls of connect, disconnect, getUsedPorts and
 * broadCastKeyboardType, read from standard input; the applet's calls back to the page are
 * printed by the netscape.javascript.JSObject stand-in).
 *
 *   java --patch-module jdk.jsobject=target/jsobject -cp target/classes standin.AppletHost NAME=value ...
 *
 * Page script commands (one a line):
 *   connect PORT CHANNEL PORTTYPE PERMISSION      open a port (JAC)
 *   switch FROMPORT PORT CHANNEL PORTTYPE PERMISSION
 *   disconnect PORT | ports | keyboard ll_CC | quit
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import nn.pp.rc.RemoteConsoleApplet;

public final class AppletHost implements AppletStub, AppletContext {
    private final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, InputStream> streams = new HashMap<>();
    private final URL codeBase;
    public final RemoteConsoleApplet applet = new RemoteConsoleApplet();
    private final Frame frame = new Frame("Remote Console");

    public AppletHost(String[] args) throws IOException {
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq <= 0) throw new IllegalArgumentException("not NAME=value: " + a);
            params.put(a.substring(0, eq), a.substring(eq + 1));
        }
        // the page was loaded from the device: HOST (else this machine) is the code base's host
        String host = params.getOrDefault("HOST", "localhost");
        codeBase = new URL("http://" + (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + "/");
    }

    public static void main(String[] args) throws IOException {
        AppletHost host = new AppletHost(args);
        host.show();
        host.pageScript(new BufferedReader(new InputStreamReader(System.in)));
    }

    public void show() {
        applet.setStub(this);
        frame.add(applet, BorderLayout.CENTER);
        frame.setSize(Integer.parseInt(params.getOrDefault("WIDTH", "1024")),
                      Integer.parseInt(params.getOrDefault("HEIGHT", "720")));
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                quit();
            }
        });
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.validate();
    }

    public void pageScript(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "connect" -> applet.connect(0, 0, Integer.parseInt(w[1]), w[2], w[3], w[4]);
                    case "switch" -> applet.connect(1, Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3], w[4], w[5]);
                    case "disconnect" -> applet.disconnect(Integer.parseInt(w[1]));
                    case "ports" -> System.out.println("page: used ports '" + applet.getUsedPorts() + "'");
                    case "keyboard" -> {
                        String[] l = w[1].split("_");
                        applet.broadCastKeyboardType(l.length > 1 ? new Locale(l[0], l[1]) : new Locale(l[0]));
                    }
                    case "quit" -> quit();
                    case "" -> { }
                    default -> System.out.println("page: unknown command " + w[0]);
                }
            } catch (RuntimeException e) {
                System.out.println("page: " + line + ": " + e);
            }
        }
    }

    void quit() {
        applet.stop();
        applet.destroy();
        frame.dispose();
        System.exit(0);
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { frame.setSize(width, height); }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return applet; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { System.out.println("page: show document " + url); }
    public void showDocument(URL url, String target) { System.out.println("page: show document " + url + " in " + target); }
    public void showStatus(String status) { System.out.println("page: status " + status); }
    public void setStream(String key, InputStream stream) { streams.put(key, stream); }
    public InputStream getStream(String key) { return streams.get(key); }
    public Iterator<String> getStreamKeys() { return streams.keySet().iterator(); }
}
