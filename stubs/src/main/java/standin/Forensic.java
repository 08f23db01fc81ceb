/*
 * Stand-in for the device's security audit (SAS) and session replay, a part of standin.Device.
 *
 * A session is a forensic console when the client asks for it (FORENSIC_CONSOLE=yes) or the
 * device runs with -forensic yes: it is told of every session on the device (existing sessions,
 * logins, failed logins, logouts, exclusive access, port switches, keyboard and mouse input),
 * keyboard input left out or filtered as the client asked (FORENSIC_NOKBD, FORENSIC_FILTERKBD).
 * A session is a replay when the client has replay parameters (REPLAY_SESSION, or REPLAY_START,
 * REPLAY_END and REPLAY_CIM) or the device runs with -replay yes: the device reads the
 * parameters, sends the recorded session's times and information, plays a short recorded
 * session (timestamps and its SAS events) and answers play, pause, stop, speed and seek.
 * Message layouts as nn.pp.rc.RFBproto_01_26/_01_21 read and write them.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class Forensic {
    // AuthAck connection flags (RFBproto.ConnectionFlag*)
    static final int SAS = 2, REPLAY = 4, KBD_MASK = 0x30, KBD_NONE = 0x10, KBD_FILTER = 0x20;
    // SAS event types (SasEvent)
    static final int EXISTING_SESSION = 1, EXISTING_KVM_SESSION = 2, LOGIN_FAILURE = 3, SESSION_OPENED = 4,
        SESSION_CLOSED = 5, KVM_OPENED = 6, KVM_CLOSED = 7, EXCLUSIVE_ON = 8, EXCLUSIVE_OFF = 9, INPUT = 10,
        KVM_SWITCH = 11;
    static final String[] EVENT_NAMES = {"", "existing session", "existing KVM session", "login failure",
        "login", "logout", "KVM session opened", "KVM session closed", "exclusive on", "exclusive off", "input",
        "KVM switch"};
    // Replay commands (RFBproto.SpCommand*); play, pause and stop are also the player states sent back
    static final int PLAY = 0, PAUSE = 1, STOP = 2, SPEED = 3, SEEK = 4;
    static final String[] STATES = {"playing", "paused", "stopped"};
    static final int TICK = 500; // ms between replay timestamps
    // The recorded session a replay plays: a login, then "hello" typed and the mouse moved.
    static final int[] RECORDED_KEYS = {34, 17, 37, 37, 23}; // pc104 key numbers of h e l l o
    static final int RECORDED_ID = 100; // its session id

    /** The sessions that are logged in. */
    static final List<Forensic> sessions = new CopyOnWriteArrayList<>();

    final Device.Session s;
    final Device.Config cfg;
    final int number; // the session's id in SAS events
    String user = "";
    Date loginTime;
    int flags; // the connection flags of the AuthAck
    boolean exclusive;
    // The replay; guarded by this.
    long start, end, position;
    int speed = 100;
    boolean playing;

    Forensic(Device.Session s, Device.Config cfg) {
        this.s = s;
        this.cfg = cfg;
        this.number = Integer.parseInt(s.id.substring(1));
    }

    // ---------------------------------------------------- handshake

    /** After the login check: sets the connection flags the AuthAck grants; a failed login is reported. */
    void login(String user, int asked, boolean ok) {
        this.user = user;
        if (!ok) {
            Payload p = new Payload().strings(user, ip());
            for (Forensic f : sessions) f.send(LOGIN_FAILURE, 0, p);
            return;
        }
        flags = asked & (SAS | REPLAY | KBD_MASK) | (cfg.forensic ? SAS : 0) | (cfg.replay ? REPLAY : 0);
        if (flags != asked) Device.log(s.id, "connection flags granted 0x%X", flags);
    }

    /** After the AuthAck: a replay reads its parameters and sends the recorded session's times. */
    boolean replayParameters() throws IOException {
        if ((flags & REPLAY) == 0) return true;
        DataInputStream in = s.in;
        s.out.flush();
        try {
            int type = in.readUnsignedByte();
            if (type == 0xA2) {
                in.readFully(new byte[3]);
                long id = in.readInt() & 0xFFFFFFFFL;
                end = System.currentTimeMillis() / 1000 * 1000 - 3600000; // made up: an hour ago, 2 minutes long
                start = end - 120000;
                Device.log(s.id, "replay parameters: recorded session %d", id);
            } else if (type == 0xA1) {
                in.readFully(new byte[3]);
                long cim = in.readInt() & 0xFFFFFFFFL;
                if (in.readUnsignedByte() != 0xA4) return fail("replay parameters: no session times after the CIM id");
                in.readFully(new byte[3]);
                start = readTime(in);
                end = readTime(in);
                Device.log(s.id, "replay parameters: CIM %d, %s .. %s", cim, new Date(start), new Date(end));
            } else {
                return fail(String.format("expected replay parameters, got message type 0x%02X", type));
            }
        } catch (EOFException e) {
            return fail("no replay parameters: the client closed the connection");
        }
        position = start;
        playing = true;
        synchronized (s.out) {
            s.out.write(new byte[] {(byte) 0xA4, 0, 0, 0}); // SpSessionTimes, before the name
            writeTime(s.out, start);
            writeTime(s.out, end);
        }
        return true;
    }

    private boolean fail(String why) {
        Device.log(s.id, "%s, closing", why);
        return false;
    }

    /** The session is up: tell it of the sessions there are, tell the others of it, start a replay. */
    void started() throws IOException {
        loginTime = new Date();
        sessions.add(this);
        if ((flags & SAS) != 0) {
            for (Forensic f : sessions) {
                send(EXISTING_SESSION, f.number, new Payload().bytes(f == this ? 1 : 0, 0, 0, 0).time(f.loginTime.getTime())
                    .strings(f.user, f.ip()));
                send(EXISTING_KVM_SESSION, f.number, new Payload().bytes(f.exclusive ? 1 : 0, 0, 0, 0).u32(f.number)
                    .time(f.loginTime.getTime()));
            }
        }
        for (Forensic f : sessions) {
            if (f == this) continue;
            f.send(SESSION_OPENED, number, new Payload().time(loginTime.getTime()).strings(user, ip()));
            f.send(KVM_OPENED, number, new Payload().u32(number).time(loginTime.getTime()));
        }
        if ((flags & REPLAY) == 0) return;
        String addr = s.sock.getLocalAddress().getHostAddress();
        Payload info = new Payload().bytes(7, flags >> 4 & 3, 0, 0, 1, 6, cfg.name.length(), addr.length(), 0)
            .u16(10).text(cfg.name + addr); // 15-bit colour, keyboard mode, no JPEG, zlib 6, key frames 10 s
        synchronized (s.out) {
            s.out.write(0xA2);
            info.o.writeTo(s.out);
            s.out.flush();
        }
        Device.log(s.id, "replay of %s .. %s, %s", new Date(start), new Date(end), STATES[PLAY]);
        Thread player = new Thread(this::play, "replay-" + s.id);
        player.setDaemon(true);
        player.start();
    }

    /** The connection has ended. */
    void ended() {
        if (!sessions.remove(this)) return;
        for (Forensic f : sessions) {
            f.send(KVM_CLOSED, number, new Payload().u32(number));
            f.send(SESSION_CLOSED, number, new Payload());
        }
    }

    String ip() { return s.sock.getInetAddress().getHostAddress(); }

    // ---------------------------------------------------- input and other messages of a session

    void key(int key) { input(new Payload().u32(number).bytes(0x04, key), key); }

    void pointer(int type, int buttons, int x, int y, int z) {
        input(new Payload().u32(number).bytes(type, buttons).u16(x).u16(y).u16(z), -1);
    }

    void mouseSync(int mode) { input(new Payload().u32(number).bytes(0x86, mode), -1); }

    void property(String key, String value) {
        if (!key.equals("exclusive")) return;
        exclusive = value.equals("on");
        for (Forensic f : sessions) f.send(exclusive ? EXCLUSIVE_ON : EXCLUSIVE_OFF, number, new Payload().u32(number));
    }

    void kvmSwitch(int port) {
        for (Forensic f : sessions) f.send(KVM_SWITCH, number, new Payload().bytes(0, 0).u16(port));
    }

    private void input(Payload p, int key) {
        for (Forensic f : sessions) f.sendInput(number, p, key);
    }

    // ---------------------------------------------------- replay

    /** A replay command the session sent; the player's new state and position go back. */
    void command(int cmd, int p1, long seekSeconds) throws IOException {
        if ((flags & REPLAY) == 0) return;
        synchronized (this) {
            switch (cmd) {
                case PLAY -> {
                    if (position >= end) position = start;
                    playing = true;
                }
                case PAUSE -> playing = false;
                case STOP -> {
                    playing = false;
                    position = start;
                }
                case SPEED -> speed = p1;
                case SEEK -> position = Math.max(start, Math.min(end, seekSeconds * 1000));
                default -> {
                    return;
                }
            }
            if (cmd <= STOP) writeState(cmd);
            writeTimestamp();
        }
    }

    /** Plays: a timestamp each tick, the recorded events that fall into it, a stop at the end. */
    private void play() {
        try {
            while (s.open) {
                Thread.sleep(TICK);
                synchronized (this) {
                    if (!playing) continue;
                    long before = position;
                    position = Math.min(end, position + (long) TICK * speed / 100);
                    recorded(before, position);
                    writeTimestamp();
                    if (position >= end) {
                        playing = false;
                        writeState(STOP);
                    }
                }
            }
        } catch (InterruptedException | IOException e) {
            // the session has ended
        }
    }

    /** Sends the recorded SAS events in (from, to]: a login at 1 s, then a key each 3 s and the mouse each 5 s. */
    private void recorded(long from, long to) {
        for (long t = (from - start) / 1000 + 1; t <= (to - start) / 1000; t++) {
            long when = start + t * 1000;
            if (t == 1) {
                write(SESSION_OPENED, RECORDED_ID, when, new Payload().time(when).strings("operator", "192.0.2.15"));
                write(KVM_OPENED, RECORDED_ID, when, new Payload().u32(RECORDED_ID).time(when));
            }
            if (t % 3 == 0) {
                int key = RECORDED_KEYS[(int) (t / 3 - 1) % RECORDED_KEYS.length];
                writeInput(RECORDED_ID, when, new Payload().u32(RECORDED_ID).bytes(0x04, key), key);
            }
            if (t % 5 == 0) {
                writeInput(RECORDED_ID, when, new Payload().u32(RECORDED_ID).bytes(0x05, 0).u16((int) (t * 7 % 800))
                    .u16((int) (t * 5 % 600)).u16(0), -1);
            }
        }
    }

    private void writeState(int state) throws IOException {
        synchronized (s.out) {
            s.out.write(new byte[] {(byte) 0xA3, (byte) state, 0, 0}); // SpCommand
            s.out.flush();
        }
        Device.log(s.id, "replay %s", STATES[state]);
    }

    private void writeTimestamp() throws IOException {
        synchronized (s.out) {
            s.out.write(new byte[] {(byte) 0x88, 0, 0, 0}); // SpTimestamp
            writeTime(s.out, position);
            s.out.flush();
        }
    }

    // ---------------------------------------------------- SAS events

    /** A live SAS event, sent if this session is a forensic console. */
    private void send(int type, int session, Payload p) {
        if ((flags & SAS) != 0) write(type, session, System.currentTimeMillis(), p);
    }

    /** A live input event, sent if this session is a forensic console. */
    private void sendInput(int session, Payload p, int key) {
        if ((flags & SAS) != 0) writeInput(session, System.currentTimeMillis(), p, key);
    }

    /** An input event, unless the keyboard mode leaves the key (not -1) out. */
    private void writeInput(int session, long when, Payload p, int key) {
        int kbd = flags & KBD_MASK;
        if (key >= 0 && (kbd == KBD_NONE || kbd == KBD_FILTER && typing(key))) return;
        write(INPUT, session, when, p);
    }

    /** Keys that type text (pc104 key numbers: letters, digits, punctuation, space, number pad). */
    static boolean typing(int k) {
        return k <= 12 || k >= 15 && k <= 26 || k >= 29 && k <= 40 || k >= 42 && k <= 52 || k == 56
            || k >= 86 && k <= 101 && k != 98;
    }

    /** A SAS event: 85 type len:u16 session:u32 ts payload. */
    private void write(int type, int session, long when, Payload p) {
        try {
            synchronized (s.out) {
                s.out.write(new byte[] {(byte) 0x85, (byte) type});
                s.out.writeShort(p.o.size());
                s.out.writeInt(session);
                writeTime(s.out, when);
                p.o.writeTo(s.out);
                s.out.flush();
            }
            if (type != INPUT) Device.log(s.id, "SAS event: %s, session %d", EVENT_NAMES[type], session);
        } catch (IOException e) {
            // the session is ending
        }
    }

    static long readTime(DataInputStream in) throws IOException {
        long seconds = in.readInt() & 0xFFFFFFFFL, micros = in.readInt() & 0xFFFFFFFFL;
        return seconds * 1000 + micros / 1000;
    }

    static void writeTime(DataOutputStream out, long ms) throws IOException {
        out.writeInt((int) (ms / 1000));
        out.writeInt((int) (ms % 1000 * 1000));
    }

    /** The body of a message, built in order. */
    static final class Payload {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();

        Payload bytes(int... v) {
            for (int b : v) o.write(b);
            return this;
        }

        Payload u16(int v) {
            return bytes(v >> 8, v);
        }

        Payload u32(long v) {
            bytes((int) (v >> 24), (int) (v >> 16), (int) (v >> 8), (int) v);
            return this;
        }

        Payload time(long ms) {
            return u32(ms / 1000).u32(ms % 1000 * 1000);
        }

        /** Two lengths (u8), then the two strings. */
        Payload strings(String a, String b) {
            return bytes(a.length(), b.length()).text(a + b);
        }

        Payload text(String s) {
            o.writeBytes(Device.iso(s));
            return this;
        }
    }
}
