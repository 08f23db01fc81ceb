/*
 * Stand-in for the KVM device, for trying and testing the client.
 *
 * It is not the device's firmware. It speaks the "e-RIC RFB" protocol (versions 01.26 and 01.21)
 * as the client's own protocol code (nn.pp.rc.RFBproto_01_26/_01_21, RFBHandler_*,
 * TrueColorRFBRenderer) writes and reads it, serves a test picture and prints one line per
 * message it receives.
 *
 *   java -cp target/classes standin.Device [-port 5900] [-user admin] [-password secret]
 *        [-session ID] [-width 800] [-height 600] [-version 01.26|01.21] [-layout pc104]
 *        [-encoding raw|hextile|lrle] [-name text] [-sslport n -keystore file -storepass pw]
 *        [-forensic yes] [-replay yes] [-msp 01.01..01.04] [-vmeject seconds]
 *        [-xmlport n -keystore file -storepass pw] [-ccsession ID:KEY] [-kx2 yes]
 */
package standin;

import java.awt.Rectangle;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Device {

    static final int AUTH_SESSION_ID = 1, AUTH_PLAIN = 2, AUTH_MD5 = 4, AUTH_RDM = 0x10; // AuthCaps bits, Login methods
    static final int RFB_AUTH_FAILED = 0x10000003;                      // RFBproto.RFBAuthFailed
    static final int ENC_RAW = 0, ENC_HEXTILE = 5, ENC_LRLE_SOFT = 11, ENC_LRLE_HARD = 0x80;
    // Video settings event numbers (VideoSettingsFrame); 0..12 are values, 13..19 commands.
    static final String[] VS_NAMES = {"brightness red", "brightness green", "brightness blue", "contrast red",
        "contrast green", "contrast blue", "clock", "phase", "x offset", "y offset", "auto colour calibration",
        "auto auto-adjust", "noise filter", "reset all", "reset current", "reset port", "save", "undo",
        "auto adjust", "colour calibration"};
    static final int[] VS_DEFAULTS = {64, 64, 64, 128, 128, 128, 1056, 16, 100, 20, 0, 0, 2};

    // ------------------------------------------------------------------------ settings

    static final class Config {
        int port = 5900, width = 800, height = 600;
        String user = "admin", password = "secret", session, version = "01.26", layout = "pc104";
        String encoding, name = "KVM stand-in";
        int sslPort;                // TLS port (Tls.java), off when 0
        int xmlPort;                // HTTPS port of the XML requests (DeviceXml.java), off when 0
        String keystore, storepass;
        boolean forensic, replay;   // every session a forensic console / a replay (Forensic.java)
        String msp = "01.02";       // MSP version of the virtual media side (Msp.java)
        int vmEject;                // the device ends each drive redirection after this many seconds, 0 never
        String ccSession;           // the CC launch's session "id:key" (CcLaunch.java)
        boolean kx2;                // a KX2 family device (Kx2.java)

        static Config parse(String[] args) {
            Config c = new Config();
            for (int i = 0; i < args.length; i += 2) {
                if (i + 1 == args.length) usage("missing value for " + args[i]);
                String v = args[i + 1];
                switch (args[i]) {
                    case "-port" -> c.port = number(v);
                    case "-user" -> c.user = v;
                    case "-password" -> c.password = v;
                    case "-session" -> c.session = v;
                    case "-width" -> c.width = number(v);
                    case "-height" -> c.height = number(v);
                    case "-version" -> c.version = v;
                    case "-layout" -> c.layout = v;
                    case "-encoding" -> c.encoding = v;
                    case "-name" -> c.name = v;
                    case "-sslport" -> c.sslPort = number(v);
                    case "-xmlport" -> c.xmlPort = number(v);
                    case "-keystore" -> c.keystore = v;
                    case "-storepass" -> c.storepass = v;
                    case "-forensic" -> c.forensic = v.equals("yes");
                    case "-replay" -> c.replay = v.equals("yes");
                    case "-msp" -> c.msp = v;
                    case "-vmeject" -> c.vmEject = number(v);
                    case "-ccsession" -> c.ccSession = v;
                    case "-kx2" -> c.kx2 = v.equals("yes");
                    default -> usage("unknown option " + args[i]);
                }
            }
            if (!List.of("01.26", "01.21").contains(c.version)) usage("-version must be 01.26 or 01.21");
            if (!c.msp.matches("01\\.0[1-4]")) usage("-msp must be 01.01 to 01.04");
            if (c.ccSession != null && c.ccSession.indexOf(':') <= 0) usage("-ccsession must be ID:KEY");
            if (c.encoding != null && !List.of("raw", "hextile", "lrle").contains(c.encoding)) usage("bad -encoding");
            if (c.width < 64 || c.height < 64 || c.width > 4096 || c.height > 4096) usage("bad size");
            return c;
        }

        static int number(String v) {
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                usage("not a number: " + v);
                return 0;
            }
        }

        static void usage(String why) {
            System.err.println(why + "\nusage: standin.Device [-port n] [-user u] [-password p] [-session id]"
                + " [-width w] [-height h] [-version 01.26|01.21] [-layout pc104|pc109|sun]"
                + " [-encoding raw|hextile|lrle] [-name text] [-sslport n -keystore file -storepass pw]"
                + " [-forensic yes] [-replay yes] [-msp 01.01..01.04] [-vmeject seconds]"
                + " [-xmlport n -keystore file -storepass pw] [-ccsession ID:KEY] [-kx2 yes]");
            System.exit(2);
        }
    }

    final Config cfg;
    final Screen screen;
    final int[] video = VS_DEFAULTS.clone(); // the device's video settings; guarded by itself
    int[] videoSaved = VS_DEFAULTS.clone();
    final SecureRandom random = new SecureRandom();
    final Msp msp = new Msp(this); // virtual media

    Device(Config cfg) {
        this.cfg = cfg;
        this.screen = new Screen(cfg.width, cfg.height);
    }

    public static void main(String[] args) throws IOException {
        Device device = new Device(Config.parse(args));
        Config c = device.cfg;
        try (ServerSocket server = new ServerSocket(c.port)) {
            if (c.sslPort != 0) Tls.serve(device, c.sslPort, c.keystore, c.storepass);
            if (c.xmlPort != 0) DeviceXml.start(c.xmlPort, c.keystore, c.storepass, c.name);
            log("-", "KVM stand-in on port %d: e-RIC RFB %s, %dx%d, user '%s', session id %s",
                c.port, c.version, c.width, c.height, c.user, c.session == null ? "(none)" : "set");
            for (int n = 1; ; n++) new Thread(device.new Session(n, server.accept()), "client-" + n).start();
        }
    }

    static synchronized void log(String who, String fmt, Object... args) {
        System.out.println("[" + who + "] " + String.format(fmt, args));
        System.out.flush();
    }

    static byte[] iso(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

    /** Upper-case hex of MD5(parts...), as ErlaConnector.binToHex writes it. */
    static String md5Hex(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte[] p : parts) md.update(p);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02X", b & 0xFF));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Index 0..4 of the levels 00,40,80,C0,FF of the client's 7-bit LRLE colour cube. */
    static int cube(int v) { return Math.min(4, (v + 32) / 64); }

    // ------------------------------------------------------------------------ pixel format

    /** The pixel format the client set with SetPixelFormat. */
    record PixelFormat(int bpp, int depth, boolean bigEndian, boolean trueColour,
                       int rMax, int gMax, int bMax, int rShift, int gShift, int bShift) {
        static final PixelFormat RGB565 = new PixelFormat(16, 16, true, true, 31, 63, 31, 11, 5, 0);

        int bytes() { return bpp / 8; }

        int pixel(int rgb) {
            int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
            // TrueColorRFBRenderer reads 16-bit pixels as RGB565 whatever the maxima and shifts say.
            if (bpp == 16) return (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
            // Colour-mapped: the only 8-bit palette in the client is LRLE's 5x5x5 colour cube.
            if (!trueColour) return cube(r) * 25 + cube(g) * 5 + cube(b);
            return (r * rMax + 127) / 255 << rShift | (g * gMax + 127) / 255 << gShift | (b * bMax + 127) / 255 << bShift;
        }

        void put(ByteArrayOutputStream o, int p) {
            for (int i = 0, n = bytes(); i < n; i++) o.write(p >> (bigEndian ? n - 1 - i : i) * 8);
        }

        @Override public String toString() {
            return String.format("%d bpp depth %d %s-endian %s max %d/%d/%d shift %d/%d/%d", bpp, depth,
                bigEndian ? "big" : "little", trueColour ? "true colour" : "colour map", rMax, gMax, bMax,
                rShift, gShift, bShift);
        }
    }

    // ------------------------------------------------------------------------ screen

    /** The device's screen, shared by all clients: a test picture, a block per key press, a cursor mark. */
    static final class Screen {
        static final int[] BARS = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};
        static final int[] KEY_COLOURS = {0xFF4040, 0xFF9900, 0xFFEE00, 0x99EE00, 0x00CC44, 0x00DDBB,
            0x00AAFF, 0x3355FF, 0x8844FF, 0xDD44FF, 0xFF44AA, 0xFFFFFF};
        static final int CURSOR = 7, KEY_AREA = 0x202020;

        final int w, h, keyTop;
        final Rectangle bounds;
        final int[] base;
        final List<Session> sessions = new CopyOnWriteArrayList<>();
        int px, py, buttons, keys;

        Screen(int w, int h) {
            this.w = w;
            this.h = h;
            bounds = new Rectangle(0, 0, w, h);
            keyTop = h - Math.min(80, h / 4);
            base = new int[w * h];
            px = w / 2;
            py = h / 2;
            int barH = h / 3, rampH = h / 12, patTop = barH + 4 * rampH, cx = w / 4, cy = (patTop + keyTop) / 2;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c, v = x * 255 / (w - 1), ramp = (y - barH) / rampH, d = (int) Math.hypot(x - cx, y - cy);
                    if (y < barH) c = BARS[x * 8 / w];
                    else if (y < patTop) c = ramp == 0 ? v << 16 : ramp == 1 ? v << 8 : ramp == 2 ? v : v * 0x010101;
                    else if (y >= keyTop) c = KEY_AREA;
                    else if (x >= w / 2) c = (x + y) / 12 % 2 == 0 ? 0x008080 : x % 2 == 0 ? 0x000000 : 0xE0E0E0;
                    else if (d < (keyTop - patTop) / 2 - 4) c = d / 8 % 2 == 0 ? 0xFF8800 : 0x002266;
                    else c = (x / 16 + y / 16) % 2 == 0 ? 0xC0C0C0 : 0x404040;
                    base[y * w + x] = x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 0xFFFFFF : c;
                }
            }
        }

        /** A copy of the area r with the cursor (a cross-hair coloured by the buttons) drawn over it. */
        synchronized int[] snapshot(Rectangle r) {
            int[] out = new int[r.width * r.height];
            for (int y = 0; y < r.height; y++) System.arraycopy(base, (r.y + y) * w + r.x, out, y * r.width, r.width);
            int inner = buttons == 0 ? 0xFFFFFF : ((buttons & 1) != 0 ? 0xFF0000 : 0)
                | ((buttons & 2) != 0 ? 0x00FF00 : 0) | ((buttons & 4) != 0 ? 0x0000FF : 0);
            Rectangle c = cursorRect().intersection(r);
            for (int y = c.y; y < c.y + c.height; y++) {
                for (int x = c.x; x < c.x + c.width; x++) {
                    int dx = Math.abs(x - px), dy = Math.abs(y - py);
                    if (dx <= 1 || dy <= 1) out[(y - r.y) * r.width + x - r.x] = dx == 0 || dy == 0 ? inner : 0;
                }
            }
            return out;
        }

        private Rectangle cursorRect() {
            return new Rectangle(px - CURSOR, py - CURSOR, 2 * CURSOR + 1, 2 * CURSOR + 1).intersection(bounds);
        }

        /** Draws a block for the key at the next place of the key area; a full area starts again clean. */
        void keyPressed(int code) {
            Rectangle changed;
            synchronized (this) {
                int cols = (w - 16) / 16, rows = Math.max(1, (h - keyTop - 16) / 16), slot = keys++ % (cols * rows);
                int x0 = 8 + slot % cols * 16, y0 = keyTop + 8 + slot / cols * 16;
                changed = new Rectangle(x0, y0, 12, 12).intersection(bounds);
                if (slot == 0 && keys > 1) {
                    for (int y = keyTop; y < h - 1; y++) Arrays.fill(base, y * w + 1, y * w + w - 1, KEY_AREA);
                    changed = new Rectangle(0, keyTop, w, h - keyTop);
                }
                for (int y = y0; y < Math.min(h - 1, y0 + 12); y++)
                    Arrays.fill(base, y * w + x0, y * w + x0 + 12, KEY_COLOURS[code % KEY_COLOURS.length]);
            }
            markDirty(changed);
        }

        void pointer(int x, int y, int b, boolean relative) {
            Rectangle before, after;
            synchronized (this) {
                before = cursorRect();
                px = Math.max(0, Math.min(w - 1, relative ? px + x : x));
                py = Math.max(0, Math.min(h - 1, relative ? py + y : y));
                buttons = b;
                after = cursorRect();
            }
            markDirty(before);
            markDirty(after);
        }

        /** Tells every session how many sessions share the device (server command rc_users). */
        void usersChanged() {
            for (Session s : sessions) {
                try {
                    s.serverCommand("rc_users", String.valueOf(sessions.size()));
                } catch (IOException e) {
                    // that session is ending; its own thread notices
                }
            }
        }

        void markDirty(Rectangle r) {
            for (Session s : sessions) s.addDirty(r);
        }
    }

    // ------------------------------------------------------------------------ one client connection

    final class Session implements Runnable {
        final String id;
        final Socket sock;
        DataInputStream in;
        DataOutputStream out; // every message is written whole under synchronized (out)
        volatile boolean open = true;
        volatile PixelFormat format = PixelFormat.RGB565;
        volatile int[] encodings = {};
        boolean announcedBigEndian = true; // the byte order the client decodes 16-bit pixels with
        boolean videoDialogOpen;
        long incrementalRequests;
        final Forensic sas; // SAS events and replay
        final Kx2 kx2 = new Kx2(this, cfg); // USB profiles, mouse modes, lock-key LEDs
        // Update request state; guarded by this.
        private final List<Rectangle> dirty = new ArrayList<>();
        private Rectangle requested;
        private boolean requestPending, requestIncremental;

        Session(int n, Socket sock) {
            this.id = "c" + n;
            this.sock = sock;
            this.sas = new Forensic(this, cfg);
        }

        @Override public void run() {
            log(id, "connected from %s", sock.getRemoteSocketAddress());
            try (Socket s = sock) {
                s.setTcpNoDelay(true);
                in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 65536));
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 65536));
                if (!handshake()) return;
                screen.sessions.add(this);
                screen.usersChanged();
                Thread updater = new Thread(this::updateLoop, "updates-" + id);
                updater.setDaemon(true);
                updater.start();
                while (handle(in.readUnsignedByte())) {
                    // the next message
                }
            } catch (EOFException e) {
                log(id, "client closed the connection");
            } catch (IOException e) {
                log(id, "connection ended: %s", e);
            } finally {
                open = false;
                screen.sessions.remove(this);
                screen.usersChanged();
                sas.ended();
                synchronized (this) {
                    notifyAll();
                }
                log(id, "disconnected");
            }
        }

        private byte[] read(int n) throws IOException {
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }

        private String readString(int n) throws IOException { return new String(read(n), StandardCharsets.ISO_8859_1); }

        /** Reads a timestamp (u32 seconds, u32 microseconds) and returns the seconds. */
        private long readSeconds() throws IOException {
            long seconds = in.readInt() & 0xFFFFFFFFL;
            in.readInt();
            return seconds;
        }

        /** Skips a byte and two padding bytes and reads a u32. */
        private long readPaddedU32() throws IOException {
            read(3);
            return in.readInt() & 0xFFFFFFFFL;
        }

        /** Writes each value as one byte. */
        private void bytes(int... values) throws IOException { for (int v : values) out.write(v); }

        /** Writes each value as a u16. */
        private void shorts(int... values) throws IOException { for (int v : values) out.writeShort(v); }

        private void writeTimestamp() throws IOException {
            long now = System.currentTimeMillis();
            out.writeInt((int) (now / 1000));
            out.writeInt((int) (now % 1000 * 1000));
        }

        // ---------------------------------------------------- handshake (runInitialHandshake)

        private boolean handshake() throws IOException {
            sock.setSoTimeout(30000);
            String hello = readString(11);
            if (hello.equals(Msp.GREETING)) {
                msp.serve(id, sock, in, out); // a drive redirection (Msp.java)
                return false;
            }
            if (hello.equals(CcLaunch.REQUEST)) {
                CcLaunch.answer(cfg, id, in, out); // the applet parameters of a CC launch
                return false;
            }
            if (!hello.equals("e-RIC AUTH=")) {
                log(id, "bad hello '%s', closing", hello);
                return false;
            }
            out.write(iso("e-RIC RFB " + cfg.version + "\n"));
            out.flush();
            // Nothing more before the echo: the client's version negotiator throws its input
            // buffer away, and anything sent now would be lost with it.
            log(id, "hello, version echo '%s'", readString(16).trim());
            bytes(0x20, AUTH_MD5 | AUTH_PLAIN | AUTH_SESSION_ID | AUTH_RDM); // AuthCaps
            out.flush();
            if (!login()) return false;
            bytes(0x22, 0, 0, 0); // AuthAck: reserved, USB/KSM mask; the connection flags replace the client's
            out.writeInt(sas.flags);
            if (!sas.replayParameters()) return false;
            writeUtf(cfg.name); // the name, read as "Chat Welcome"
            out.flush();

            int channel = in.readUnsignedByte(); // ClientInit, no type byte
            in.readUnsignedByte();
            int flags = in.readUnsignedShort(), target = in.readUnsignedShort();
            log(id, "client init: channel %d, flags 0x%X, target %d, port id '%s'", channel, flags, target,
                readString(in.readUnsignedShort()));

            out.writeInt(0x00010000 | random.nextInt(0xFFFF)); // ServerInit: session id, first byte not 3
            bytes(0x10, 0, 0, 0, 0, 0, 0, 0); // OSD state: not blanked, no timeout, no text
            writeTimestamp();
            bytes(0x09, 0, 0, cfg.layout.length()); // keyboard layout
            out.write(iso(cfg.layout));
            bytes(0x12, cfg.kx2 ? 2 : 1, "devicename".length(), cfg.name.length()); // capability table
            out.write(iso("devicename" + cfg.name));
            if (cfg.kx2) Kx2.writeCapability(out);
            bytes(0x80, 0); // a type byte the client ignores, then ServerFbFormat: supported, size
            shorts(screen.w, screen.h, 0);
            writeTimestamp();
            bytes(16, 16, 1, 1, 0, 31, 0, 63, 0, 31, 11, 5, 0, 0, 0, 0); // RGB565 big-endian, padding
            out.flush();
            sock.setSoTimeout(0);
            log(id, "session up: %dx%d, layout %s", screen.w, screen.h, cfg.layout);
            sas.started();
            if (cfg.version.equals("01.26")) msp.sendVmMessages(id, out);
            kx2.started(cfg.version.equals("01.26"));
            return true;
        }

        private boolean login() throws IOException {
            if (in.readUnsignedByte() != 0x20) return fail("expected Login");
            int method = in.readUnsignedByte(), ulen = in.readUnsignedByte();
            in.readUnsignedByte();
            int flags = in.readInt();
            String user = readString(ulen).replace("\0", "");
            byte[] challenge = new byte[method == AUTH_SESSION_ID ? 65 : method == AUTH_MD5 ? 16 : 0];
            random.nextBytes(challenge);
            bytes(0x21, challenge.length); // SessionChallenge
            out.write(challenge);
            out.flush();
            if (in.readUnsignedByte() != 0x21) return fail("expected ChallengeResponse");
            byte[] response = read(in.readUnsignedByte());
            String expected = switch (method) {
                case AUTH_MD5 -> user.equals(cfg.user) ? md5Hex(challenge, iso(cfg.password)) : null;
                case AUTH_PLAIN -> user.equals(cfg.user) ? cfg.password : null;
                case AUTH_SESSION_ID -> cfg.session == null ? null
                    : md5Hex(Arrays.copyOf(challenge, 64), iso(cfg.session)) + "\0";
                case AUTH_RDM -> CcLaunch.rdmResponse(cfg);
                default -> null;
            };
            boolean ok = expected != null && Arrays.equals(response, iso(expected));
            String how = method == AUTH_MD5 ? "MD5" : method == AUTH_PLAIN ? "plain"
                : method == AUTH_SESSION_ID ? "session id" : method == AUTH_RDM ? "RDM session"
                : "method " + method + " (not offered)";
            log(id, "login %s, user '%s', connection flags 0x%X: %s", how, user, flags, ok ? "accepted" : "REJECTED");
            sas.login(user, flags, ok);
            if (!ok) writeNotification(true, RFB_AUTH_FAILED);
            return ok;
        }

        private boolean fail(String why) {
            log(id, "%s, closing", why);
            return false;
        }

        // ---------------------------------------------------- server -> client messages

        private void writeNotification(boolean quit, int code) throws IOException {
            synchronized (out) {
                bytes(0x03, quit ? 1 : 0, 0, 0);
                out.writeInt(code);
                out.flush();
            }
        }

        /** A server command (0x84): pad, lengths, name, value. */
        void serverCommand(String name, String value) throws IOException {
            synchronized (out) {
                bytes(0x84, 0);
                shorts(name.length(), value.length());
                out.write(iso(name + value));
                out.flush();
            }
            log(id, "sent %s=%s", name, value);
        }

        private void writeUtf(String s) throws IOException {
            synchronized (out) {
                bytes(0x07, 0);
                out.writeUTF(s);
                out.flush();
            }
        }

        private void writeVideoSettings() throws IOException {
            int[] v;
            synchronized (video) {
                v = video.clone();
            }
            synchronized (out) {
                // brightness R,G,B, contrast R,G,B, auto colour calibration, auto auto-adjust
                bytes(0x08, 0, v[0], v[1], v[2], v[3], v[4], v[5], v[10], v[11]);
                // clock, phase, x/y offset, x/y resolution, refresh, noise filter, y max offset
                shorts(v[6], v[7], v[8], v[9], screen.w, screen.h, 60, v[12], 64);
                out.flush();
            }
        }

        private void writeAckPixelFormat(PixelFormat f) throws IOException {
            synchronized (out) {
                bytes(0x13, 0, 0, 0, f.bpp(), f.depth(), f.bigEndian() ? 1 : 0, f.trueColour() ? 1 : 0);
                shorts(f.rMax(), f.gMax(), f.bMax());
                bytes(f.rShift(), f.gShift(), f.bShift(), 0, 0, 0);
                out.flush();
            }
        }

        // ---------------------------------------------------- client -> server messages

        /** Reads one message of the given type, with its exact size; false ends the session. */
        private boolean handle(int type) throws IOException {
            switch (type) {
                case 0x00 -> setPixelFormat(read(19));
                case 0x02 -> {
                    in.readUnsignedByte();
                    int[] e = new int[in.readUnsignedShort()];
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < e.length; i++) sb.append(i == 0 ? "" : ", ").append(Integer.toHexString(e[i] = in.readInt()));
                    encodings = e;
                    log(id, "set encodings [%s] -> device sends %s", sb, encodingName(chooseEncoding()));
                }
                case 0x03 -> {
                    boolean incremental = in.readUnsignedByte() != 0;
                    Rectangle r = new Rectangle(in.readUnsignedShort(), in.readUnsignedShort(),
                        in.readUnsignedShort(), in.readUnsignedShort());
                    if (!incremental) log(id, "full update request %dx%d at %d,%d", r.width, r.height, r.x, r.y);
                    else if (++incrementalRequests % 500 == 0) log(id, "%d incremental update requests", incrementalRequests);
                    request(incremental, r);
                }
                case 0x04 -> {
                    in.readUnsignedByte();
                    int code = in.readUnsignedShort(), key = code & 0x7FFF;
                    log(id, "key %s %d", (code & 0x8000) != 0 ? "press  " : "release", key);
                    if ((code & 0x8000) != 0) screen.keyPressed(key);
                    if ((code & 0x8000) != 0) sas.key(key);
                    if ((code & 0x8000) != 0) kx2.key(key);
                }
                case 0x05, 0x93 -> { // absolute: x, y unsigned; relative: dx, dy signed
                    boolean relative = type == 0x93;
                    int buttons = in.readUnsignedByte();
                    int x = relative ? in.readShort() : in.readUnsignedShort();
                    int y = relative ? in.readShort() : in.readUnsignedShort(), z = in.readShort();
                    log(id, relative ? "pointer relative %+d,%+d buttons %d%s" : "pointer %d,%d buttons %d%s",
                        x, y, buttons, z != 0 ? " wheel " + z : "");
                    screen.pointer(x, y, buttons, relative);
                    sas.pointer(type, buttons, x, y, z);
                }
                case 0x07 -> {
                    in.readUnsignedByte();
                    String text = in.readUTF();
                    log(id, "chat: %s", text);
                    writeUtf("device: " + text);
                }
                case 0x86 -> {
                    int mode = in.readUnsignedByte();
                    log(id, "mouse sync, mode %d", mode);
                    sas.mouseSync(mode);
                }
                case 0x87, 0x9A -> {
                    int kl = in.readUnsignedByte(), vl = in.readUnsignedByte();
                    String key = readString(kl), value = readString(vl);
                    log(id, "%s property %s=%s", type == 0x87 ? "user" : "global", key, value);
                    if (type == 0x87) sas.property(key, value);
                    if (type == 0x87 && key.equals("exclusive")) // the console shows the mode the device reports
                        serverCommand("exclusive_mode", value.equals("on") ? "active" : "inactive");
                    else kx2.globalProperty(key, value);
                }
                case 0x88 -> log(id, "cursor change '%s'", readString(in.readUnsignedByte()));
                case 0x89 -> {
                    in.readUnsignedByte();
                    int target = in.readUnsignedShort();
                    log(id, "KVM port switch to %d, port id '%s'", target, readString(in.readUnsignedShort()));
                    sas.kvmSwitch(target);
                }
                case 0x90 -> videoSettingsEvent(in.readUnsignedByte(), in.readUnsignedShort());
                case 0x91 -> {
                    int option = in.readUnsignedByte();
                    log(id, "video settings request %d (%s)", option, option == 1 ? "dialog opened" : "dialog closed");
                    videoDialogOpen = option == 1;
                    if (videoDialogOpen) writeVideoSettings();
                }
                case 0x92 -> {
                    log(id, "video refresh");
                    addDirty(screen.bounds);
                }
                case 0x94 -> {
                    int pingType = in.readUnsignedByte();
                    in.readUnsignedShort();
                    int cookie = in.readInt();
                    log(id, "ping request, cookie %d", cookie);
                    synchronized (out) {
                        bytes(0x95, pingType, 0, 0);
                        out.writeInt(cookie);
                        out.flush();
                    }
                }
                case 0x95 -> log(id, "ping reply, cookie %d", readPaddedU32());
                case 0x97 -> log(id, "bandwidth tick %d", in.readUnsignedByte());
                case 0xA0 -> log(id, "RC mode request %d", in.readUnsignedByte());
                case 0xA1, 0xA2 -> log(id, "replay %s %d", type == 0xA1 ? "CIM id" : "session id", readPaddedU32());
                case 0xA4 -> {
                    read(3);
                    long start = readSeconds(), end = readSeconds();
                    log(id, "replay times %d..%d s", start, end);
                }
                case 0xA3 -> {
                    int cmd = in.readUnsignedByte(), p1 = in.readUnsignedByte(), p2 = in.readUnsignedByte();
                    long seek = cmd == 4 ? readSeconds() : 0;
                    log(id, "replay %s", switch (cmd) {
                        case 0 -> "play";
                        case 1 -> "pause";
                        case 2 -> "stop";
                        case 3 -> "speed " + p1 + "%";
                        case 4 -> "seek to " + new Date(seek * 1000);
                        default -> "command " + cmd + " " + p1 + " " + p2;
                    });
                    sas.command(cmd, p1, seek);
                }
                case 0xA6 -> {
                    byte[] h = read(7); // option, drive, user/password/host/image lengths, reserved
                    String user = readString(h[2] & 255);
                    read(h[3] & 255); // the password is not printed
                    String host = readString(h[4] & 255), image = readString(h[5] & 255);
                    log(id, "virtual media mount request: option %d, drive %d, user '%s', host '%s', image '%s'",
                        h[0] & 255, h[1] & 255, user, host, image);
                    msp.mount(id, out, h[0] & 255, h[1] & 255, host, image);
                }
                case 0xA9 -> {
                    in.readUnsignedByte();
                    kx2.selectUsbProfile(in.readUnsignedShort());
                }
                default -> {
                    return fail(String.format("unknown message type 0x%02X", type));
                }
            }
            return true;
        }

        private void setPixelFormat(byte[] b) throws IOException {
            PixelFormat f = new PixelFormat(b[3] & 255, b[4] & 255, b[5] != 0, b[6] != 0,
                (b[7] & 255) << 8 | b[8] & 255, (b[9] & 255) << 8 | b[10] & 255, (b[11] & 255) << 8 | b[12] & 255,
                b[13] & 255, b[14] & 255, b[15] & 255);
            if (f.bpp() != 8 && f.bpp() != 16 && f.bpp() != 32) {
                log(id, "set pixel format %s: not supported, keeping %s", f, format);
                return;
            }
            format = f;
            log(id, "set pixel format %s", f);
            // The 16-bit decoder takes its byte order from ServerFbFormat/AckPixelFormat only.
            if (f.bpp() == 16 && f.bigEndian() != announcedBigEndian) {
                announcedBigEndian = f.bigEndian();
                writeAckPixelFormat(f);
                log(id, "acknowledged the pixel format (byte order changed)");
            }
        }

        private void videoSettingsEvent(int param, int value) throws IOException {
            log(id, "video settings event: %s%s", param < VS_NAMES.length ? VS_NAMES[param] : "event " + param,
                param < VS_DEFAULTS.length ? " = " + value : "");
            synchronized (video) {
                if (param < VS_DEFAULTS.length) video[param] = value;
                else if (param <= 15) System.arraycopy(VS_DEFAULTS, 0, video, 0, video.length); // resets
                else if (param == 16) videoSaved = video.clone();                              // save
                else if (param == 17) System.arraycopy(videoSaved, 0, video, 0, video.length); // undo
            }
            // Only while the dialog is open: without its video settings frame the client fails on 0x08.
            if (videoDialogOpen) writeVideoSettings();
        }

        // ---------------------------------------------------- framebuffer updates

        /** Adds a changed area; overlapping areas are merged, many areas become one. */
        synchronized void addDirty(Rectangle r) {
            Rectangle merged = dirty.stream().filter(d -> d.intersects(r)).findFirst().orElse(null);
            if (merged != null) merged.add(r);
            else dirty.add(new Rectangle(r));
            if (dirty.size() > 8) {
                Rectangle all = new Rectangle(dirty.get(0));
                dirty.forEach(all::add);
                dirty.clear();
                dirty.add(all);
            }
            notifyAll();
        }

        private synchronized void request(boolean incremental, Rectangle r) {
            requestIncremental = requestPending ? requestIncremental && incremental : incremental;
            requested = requestPending ? requested.union(r) : r;
            requestPending = true;
            notifyAll();
        }

        /** Answers each update request with one update; an incremental one with nothing new waits up to a second. */
        private void updateLoop() {
            try {
                while (open) {
                    List<Rectangle> rects = new ArrayList<>();
                    boolean full;
                    synchronized (this) {
                        while (open && !requestPending) wait();
                        long deadline = System.currentTimeMillis() + 1000;
                        for (long left = 1000; open && requestIncremental && dirty.isEmpty() && left > 0;
                             left = deadline - System.currentTimeMillis()) {
                            wait(left);
                        }
                        if (!open) return;
                        full = !requestIncremental;
                        Rectangle area = requested.intersection(screen.bounds);
                        for (Rectangle d : full ? List.of(area) : dirty) {
                            Rectangle r = d.intersection(area);
                            if (!r.isEmpty()) rects.add(r);
                        }
                        dirty.clear();
                        requestPending = false;
                    }
                    sendUpdate(rects, full);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                log(id, "sending an update failed: %s", e);
                try {
                    sock.close(); // ends the reading side too
                } catch (IOException ignored) {
                    // closed either way
                }
            }
        }

        private void sendUpdate(List<Rectangle> rects, boolean full) throws IOException {
            PixelFormat f = format;
            int encoding = chooseEncoding();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(body);
            for (Rectangle r : rects) {
                int[] rgb = screen.snapshot(r);
                byte[] data = switch (encoding & 0xFF) {
                    case ENC_RAW -> Encoders.raw(rgb, f);
                    case ENC_HEXTILE -> Encoders.hextile(rgb, r.width, r.height, f);
                    default -> Encoders.lrle(rgb, r.width, r.height, encoding >> 12 & 0xF);
                };
                for (int v : new int[] {r.x, r.y, r.width, r.height}) d.writeShort(v);
                d.writeInt(encoding);
                d.writeInt(data.length);
                d.write(data);
                if ((encoding & 0xFF) != ENC_RAW && (encoding & 0xFF) != ENC_HEXTILE)
                    d.write(new byte[(4 - data.length % 4) % 4]); // LRLE data is padded to a multiple of 4
            }
            synchronized (out) {
                bytes(0x00, 0); // FramebufferUpdate, flags: no timestamp, not compressed
                out.writeShort(rects.size());
                out.writeInt(body.size());
                body.writeTo(out);
                out.flush();
            }
            if (full) log(id, "sent full update %s, %s, %d bytes", rects.isEmpty() ? "(empty)"
                : rects.get(0).width + "x" + rects.get(0).height, encodingName(encoding), body.size());
        }

        /** The encoding word for rectangles: forced, else the first one the client lists that the device has. */
        private int chooseEncoding() {
            int first = -1, lrle = -1;
            for (int e : encodings) {
                int low = e & 0xFF, sub = e >> 12 & 0xF;
                if (low == ENC_LRLE_HARD || low == ENC_LRLE_SOFT) {
                    int word = low | (sub <= 13 ? sub : 1) << 12; // without the zlib and video bits
                    if (lrle < 0) lrle = word;
                    if (first < 0) first = word;
                } else if ((low == ENC_RAW || low == ENC_HEXTILE) && first < 0) {
                    first = low;
                }
            }
            if (cfg.encoding == null) return first < 0 ? ENC_RAW : first;
            return switch (cfg.encoding) {
                case "hextile" -> ENC_HEXTILE;
                case "lrle" -> lrle >= 0 ? lrle : ENC_LRLE_HARD | (format.bpp() == 16 ? 1 : 3) << 12;
                default -> ENC_RAW;
            };
        }

        private String encodingName(int e) {
            return (e & 0xFF) == ENC_RAW ? "raw" : (e & 0xFF) == ENC_HEXTILE ? "hextile"
                : String.format("LRLE 0x%X subencoding %d", e & 0xFF, e >> 12 & 0xF);
        }
    }

    // ------------------------------------------------------------------------ encoders

    /** Rectangle encoders, each the inverse of the matching TrueColorRFBRenderer decoder. */
    static final class Encoders {
        /** The client's 4-bit LRLE palette. */
        static final int[] PALETTE16 = {0x000000, 0x7F0000, 0x007F00, 0x7F7F00, 0x00007F, 0x7F007F, 0x007F7F,
            0x7F7F7F, 0xC0C0C0, 0xFF0000, 0x00FF00, 0xFFFF00, 0x0000FF, 0xFF00FF, 0x00FFFF, 0xFFFFFF};
        /** Colour depth of the LRLE subencoding pairs 0/1, 2/3, ..., 12/13. */
        static final int[] LRLE_DEPTH = {15, 7, 4, 4, 3, 2, 1};

        static byte[] raw(int[] rgb, PixelFormat f) {
            ByteArrayOutputStream o = new ByteArrayOutputStream(rgb.length * f.bytes());
            for (int c : rgb) f.put(o, f.pixel(c));
            return o.toByteArray();
        }

        /** 16x16 tiles: background (kept from the tile before when equal), mono or coloured subrects, else raw. */
        static byte[] hextile(int[] rgb, int w, int h, PixelFormat f) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            int[] t = new int[256];
            boolean[] done = new boolean[256];
            boolean haveBg = false;
            int lastBg = 0;
            for (int ty = 0; ty < h; ty += 16) {
                for (int tx = 0; tx < w; tx += 16) {
                    int tw = Math.min(16, w - tx), th = Math.min(16, h - ty), n = tw * th;
                    for (int j = 0; j < th; j++)
                        for (int i = 0; i < tw; i++) t[j * tw + i] = f.pixel(rgb[(ty + j) * w + tx + i]);
                    int[] sorted = Arrays.copyOf(t, n); // background = most frequent pixel
                    Arrays.sort(sorted);
                    int bg = sorted[0], best = 0, colours = 0;
                    for (int i = 0, run = 0; i < n; i++) {
                        run = i > 0 && sorted[i] == sorted[i - 1] ? run + 1 : 1;
                        if (run == 1) colours++;
                        if (run > best) {
                            best = run;
                            bg = sorted[i];
                        }
                    }
                    boolean mono = colours == 2;
                    int fg = 0, count = 0;
                    ByteArrayOutputStream subs = new ByteArrayOutputStream();
                    Arrays.fill(done, false);
                    for (int j = 0; j < th; j++) {
                        for (int i = 0; i < tw; i++) {
                            int c = t[j * tw + i], sw = 1, sh = 1;
                            if (done[j * tw + i] || c == bg) continue;
                            while (i + sw < tw && !done[j * tw + i + sw] && t[j * tw + i + sw] == c) sw++;
                            grow:
                            for (; j + sh < th; sh++)
                                for (int k = i; k < i + sw; k++)
                                    if (done[(j + sh) * tw + k] || t[(j + sh) * tw + k] != c) break grow;
                            for (int y = j; y < j + sh; y++) Arrays.fill(done, y * tw + i, y * tw + i + sw, true);
                            if (mono) fg = c;
                            else f.put(subs, c);
                            subs.write(i << 4 | j);
                            subs.write((sw - 1) << 4 | (sh - 1));
                            count++;
                        }
                    }
                    if (count > 255 || 2 + 2 * f.bytes() + subs.size() > 1 + n * f.bytes()) {
                        o.write(1); // raw tile
                        for (int i = 0; i < n; i++) f.put(o, t[i]);
                        haveBg = false;
                        continue;
                    }
                    int mask = (haveBg && bg == lastBg ? 0 : 2) | (count > 0 ? 8 | (mono ? 4 : 16) : 0);
                    o.write(mask);
                    if ((mask & 2) != 0) f.put(o, bg);
                    if ((mask & 4) != 0) f.put(o, fg);
                    if (count > 0) o.write(count);
                    o.writeBytes(subs.toByteArray());
                    haveBg = true;
                    lastBg = bg;
                }
            }
            return o.toByteArray();
        }

        /** The symbol of a colour in an LRLE subencoding: colour index, palette index or grey level. */
        static int lrleSymbol(int sub, int rgb) {
            int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255, best = 0, bestD = Integer.MAX_VALUE;
            switch (sub >> 1) {
                case 0: return (r >> 3) << 10 | (g >> 3) << 5 | b >> 3;
                case 1: return cube(r) * 25 + cube(g) * 5 + cube(b);
                case 2:
                    for (int i = 0; i < 16; i++) {
                        int p = PALETTE16[i], dr = r - (p >> 16 & 255), dg = g - (p >> 8 & 255), db = b - (p & 255);
                        if (dr * dr + dg * dg + db * db < bestD) {
                            bestD = dr * dr + dg * dg + db * db;
                            best = i;
                        }
                    }
                    return best;
                default:
                    return ((299 * r + 587 * g + 114 * b) / 1000 * ((1 << LRLE_DEPTH[sub >> 1]) - 1) + 127) / 255;
            }
        }

        /**
         * LRLE, subencoding sub 0..13, 16x16 tiles. Direct (0-3): a pixel code, then 0xC0|n repeats it;
         * compact (4-9): (run << 4 | index) or (run << 3 | grey); both copy the line above with
         * 0xE0|n or 0xFF n. Map (10-13): packed grey levels per row, the first pixel in the high bits.
         */
        static byte[] lrle(int[] rgb, int w, int h, int sub) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            int depth = LRLE_DEPTH[sub >> 1];
            boolean map = sub >= 10, compact = sub >= 4 && !map;
            int[] t = new int[256];
            for (int ty = 0; ty < h; ty += 16) {
                for (int tx = 0; tx < w; tx += 16) {
                    int tw = Math.min(16, w - tx), th = Math.min(16, h - ty), n = tw * th;
                    for (int j = 0; j < th; j++)
                        for (int i = 0; i < tw; i++) t[j * tw + i] = lrleSymbol(sub, rgb[(ty + j) * w + tx + i]);
                    if (map) {
                        for (int j = 0; j < th; j++) {
                            for (int i = 0; i < tw; i += 8 / depth) {
                                int b = 0;
                                for (int q = i; q < Math.min(tw, i + 8 / depth); q++) b = b << depth | t[j * tw + q];
                                o.write(b);
                            }
                        }
                        continue;
                    }
                    for (int p = 0; p < n; ) {
                        int copy = 0, run = 1; // pixels equal to the ones above; pixels equal to this one
                        while (p >= tw && p + copy < n && t[p + copy] == t[p + copy - tw]) copy++;
                        while (p + run < n && t[p + run] == t[p]) run++;
                        if (copy > 1 && copy >= run) {
                            writeCopy(o, copy);
                            p += copy;
                        } else {
                            writeRun(o, compact, depth, t[p], run);
                            p += run;
                        }
                    }
                }
            }
            return o.toByteArray();
        }

        /** Copies of the pixel above: 0xE0|(n-1) for up to 31 pixels, 0xFF n-1 for up to 256. */
        private static void writeCopy(ByteArrayOutputStream o, int copy) {
            for (int k; copy > 0; copy -= k) {
                k = Math.min(copy, 256);
                if (k > 31) o.write(0xFF);
                o.write(k > 31 ? k - 1 : 0xE0 | (k - 1));
            }
        }

        private static void writeRun(ByteArrayOutputStream o, boolean compact, int depth, int symbol, int run) {
            if (compact) { // codes below 0xE0 carry both the colour and the run length
                int shift = depth <= 3 ? 3 : 4, most = (0xDF >> shift) + 1;
                for (int k; run > 0; run -= k) {
                    k = Math.min(run, most);
                    o.write((k - 1) << shift | symbol);
                }
                return;
            }
            if (depth > 7) o.write(symbol >> 8); // 15-bit colours take two bytes, the first below 0x80
            o.write(symbol & 0xFF);
            for (int k, left = run - 1; left > 0; left -= k) { // then repeats of the last code
                k = Math.min(left, 32);
                o.write(0xC0 | (k - 1));
            }
        }
    }
}
