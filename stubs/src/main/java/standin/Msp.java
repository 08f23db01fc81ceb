/*
 * Stand-in for the device's virtual media, a part of standin.Device.
 *
 * MSP: a connection on the device's port that greets with "e-RIC MSP P" is a drive redirection
 * of the client (nn.pp.drvredir.MSPProto). The device announces MSP version -msp (01.01 to
 * 01.04, default 01.02; 01.03 and later need the console component, which the lara console's
 * drive redirection panel does not have), takes the login, the session id answer or an RDM
 * session, then the connection request for one of its drives, reads the medium's first
 * interesting sector (sector 16 of a CD-ROM: the ISO 9660 volume descriptor; sector 0 else)
 * and prints what it read. It answers pings and prints the client's quit. With -vmeject N it
 * ends each redirection itself after N seconds (quit, device cancelled).
 *
 * RFB (01.26 sessions only): after the handshake the device sends its virtual media config
 * (0xA8: two drives, CD-ROM and removable) and its file server share table (0xA7), and it
 * answers a mount request (0xA6) of an image of that table with a mount response (0xA6).
 * Layouts as nn.pp.rc.RFBproto_01_26 reads and writes them.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Msp {
    static final String GREETING = "e-RIC MSP P";
    /** The virtual media config: one entry per drive; 1 CD-ROM, 2 floppy, 4 removable (VMConfigInfo). */
    static final int[] VM_CONFIG = {1, 4};
    /** The file server share table: user, host, image. */
    static final String[][] SHARES = {{"", "fileserver", "/isos/install.iso"}, {"", "fileserver", "/isos/tools.iso"}};
    // Mount response codes: RFBproto.VMMountOK (as the client writes it), RFBVMMFSConnFailed,
    // RFBVMBadParameter, RFBVMDriveBusy.
    static final int MOUNT_OK = 50020000, MOUNT_FILE_SERVER_FAILED = 0x10010002, MOUNT_BAD_PARAMETER = 0x10010005,
        MOUNT_DRIVE_BUSY = 0x10010006;
    // MSP message types and 1.3 status codes (MSPProto)
    static final int LOGIN = 0, RQ_CONNECTION = 1, SEND_DATA = 2, QUIT = 3, PING = 4, PONG = 5, SESSION_ID = 6,
        RDM_SESSION = 7, RSP_CONNECTION = 0x80, RQ_DATA = 0x81, DATA_ACK = 0x82;
    static final int OK = 0x32020000, AUTH_FAILED = 0x30000001, NO_SUCH_MS_INDEX = 0x30010001,
        ALREADY_CONNECTED = 0x30010003, PROTOCOL_ERROR = 0x30020001, QUIT_USER = 0x32020003, QUIT_DEVICE = 0x32020004;
    // the 1.1/1.2 reasons of the same failures
    static final int R_OK = 0, R_AUTH_FAILED = 5, R_NO_SUCH_MS_INDEX = 8, R_ALREADY_CONNECTED = 2, R_PROTOCOL_ERROR = 4;
    static final String[] DRIVE_TYPES = {"CD-ROM", "floppy", "removable", "solid"};
    static final String[] DATA_STATUS = {"ok", "buffer error", "no medium", "not complete"};

    final Device device;
    /** What each drive holds ("MSP ..." or a remote image), null when free; guarded by itself. */
    final String[] drives = new String[VM_CONFIG.length];

    Msp(Device device) {
        this.device = device;
    }

    static int version(String v) {
        return Integer.parseInt(v.substring(0, 2)) * 1000 + Integer.parseInt(v.substring(3, 5));
    }

    /** Serves one MSP connection whose 11-byte greeting has been read. */
    void serve(String id, Socket sock, DataInputStream in, DataOutputStream out) throws IOException {
        new Connection(id, sock, in, out).run();
    }

    // ------------------------------------------------------------------------ RFB side

    /** Sends the virtual media config and the share table to an 01.26 session that is up. */
    void sendVmMessages(String id, DataOutputStream out) throws IOException {
        synchronized (out) {
            out.write(0xA8);
            out.write(VM_CONFIG.length);
            for (int f : VM_CONFIG) out.write(f);
            out.write(0xA7);
            out.write(SHARES.length);
            for (String[] s : SHARES) {
                for (String t : s) out.write(t.length());
                for (String t : s) out.write(Device.iso(t));
            }
            out.flush();
        }
        Device.log(id, "virtual media: drives %s, %d images on the file server", Arrays.toString(VM_CONFIG), SHARES.length);
    }

    /** Mounts (option 1) or unmounts (option 0) an image of the share table on a drive and answers. */
    void mount(String id, DataOutputStream out, int option, int drive, String host, String image) throws IOException {
        String name = host + ":" + image;
        int code = MOUNT_OK;
        synchronized (drives) {
            boolean known = false;
            for (String[] s : SHARES) known |= s[1].equals(host) && s[2].equals(image);
            if (drive >= drives.length) code = MOUNT_BAD_PARAMETER;
            else if (option == 1 && !known) code = MOUNT_FILE_SERVER_FAILED;
            else if (option == 1 && drives[drive] != null) code = MOUNT_DRIVE_BUSY;
            else if (option == 1) drives[drive] = name;
            else if (name.equals(drives[drive])) drives[drive] = null;
        }
        synchronized (out) {
            out.write(0xA6);
            out.write(option);
            out.write(drive);
            out.write(0);
            out.writeInt(code);
            out.flush();
        }
        Device.log(id, "virtual media %s %s on drive %d: %s", option == 1 ? "mount" : "unmount", name, drive,
            code == MOUNT_OK ? "done" : String.format("refused (0x%08X)", code));
    }

    // ------------------------------------------------------------------------ MSP side

    final class Connection {
        final String id;
        final Socket sock;
        final DataInputStream in;
        final DataOutputStream out;
        final int v = version(device.cfg.msp);
        volatile boolean open = true;

        Connection(String id, Socket sock, DataInputStream in, DataOutputStream out) {
            this.id = id;
            this.sock = sock;
            this.in = in;
            this.out = out;
        }

        private byte[] read(int n) throws IOException {
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }

        private String text(byte[] b) { return new String(b, StandardCharsets.ISO_8859_1); }

        void run() throws IOException {
            read(8); // the greeting is padded with zeros to 19 bytes
            out.write(Device.iso("e-RIC MSP " + device.cfg.msp + "\n"));
            out.flush();
            Device.log(id, "MSP hello, version echo '%s'", text(read(16)).trim());
            if (!login()) return;
            int drive = connectionRequest();
            if (drive < 0) return;
            try {
                sock.setSoTimeout(0);
                if (device.cfg.vmEject > 0) startEject();
                serveDrive();
            } finally {
                open = false;
                synchronized (drives) {
                    drives[drive] = null;
                }
            }
        }

        /** Answers a login or connection request: the 3-byte response below 1.3, else the 8-byte one. */
        private void respond(int reason, int status) throws IOException {
            synchronized (out) {
                out.write(RSP_CONNECTION);
                out.write(reason == R_OK ? 1 : 0);
                if (v >= 1003) {
                    out.writeShort(0);
                    out.writeInt(status);
                } else {
                    out.write(reason);
                }
                out.flush();
            }
        }

        private boolean login() throws IOException {
            int type = in.readUnsignedByte();
            String how;
            boolean ok;
            if (type == LOGIN) {
                in.readUnsignedByte(); // auth type
                int ul = in.readUnsignedShort(), pl = in.readUnsignedShort();
                String user = text(read(ul)), pass = text(read(pl));
                how = "login, user '" + user + "'";
                ok = user.equals(device.cfg.user) && pass.equals(device.cfg.password);
            } else if (type == SESSION_ID) {
                byte[] challenge = new byte[64];
                device.random.nextBytes(challenge);
                out.write(Device.iso("MSP CHAL="));
                out.write(challenge);
                out.flush();
                byte[] answer = read(41);
                how = "session id";
                ok = device.cfg.session != null
                    && Arrays.equals(answer, Device.iso("MSP RESP=" + Device.md5Hex(challenge, Device.iso(device.cfg.session))));
            } else if (type == RDM_SESSION) {
                read(in.readUnsignedByte());
                how = "RDM session (the stand-in has none)";
                ok = false;
            } else {
                Device.log(id, "MSP: unknown login message 0x%02X, closing", type);
                return false;
            }
            Device.log(id, "MSP %s: %s", how, ok ? "accepted" : "REJECTED");
            respond(ok ? R_OK : R_AUTH_FAILED, ok ? OK : AUTH_FAILED);
            return ok;
        }

        /** Reads the connection request and answers it; returns the drive, or -1 when refused. */
        private int connectionRequest() throws IOException {
            int type = in.readUnsignedByte(), drive = 0;
            if (type != RQ_CONNECTION) {
                Device.log(id, "MSP: expected a connection request, got 0x%02X", type);
                respond(R_PROTOCOL_ERROR, PROTOCOL_ERROR);
                return -1;
            }
            if (v >= 1002) drive = in.readUnsignedByte();
            in.readUnsignedByte();
            boolean readOnly = in.readUnsignedByte() != 0;
            int driveType = in.readUnsignedByte();
            if (v >= 1002) in.readUnsignedByte();
            int sectorSize = in.readUnsignedShort();
            if (v < 1002) in.readUnsignedShort();
            long sectors = in.readInt() & 0xFFFFFFFFL;
            String session = v >= 1003 ? String.format(", RFB session 0x%08X", in.readInt()) : "";
            String medium = driveType < DRIVE_TYPES.length ? DRIVE_TYPES[driveType] : "no medium";
            Device.log(id, "MSP connection request: drive %d, %s, %s, %d sectors of %d bytes%s", drive, medium,
                readOnly ? "read-only" : "read-write", sectors, sectorSize, session);
            int reason = R_OK, status = OK;
            synchronized (drives) {
                if (drive >= drives.length) {
                    reason = R_NO_SUCH_MS_INDEX;
                    status = NO_SUCH_MS_INDEX;
                } else if (drives[drive] != null) {
                    reason = R_ALREADY_CONNECTED;
                    status = ALREADY_CONNECTED;
                } else {
                    drives[drive] = "MSP " + id;
                }
            }
            Device.log(id, "MSP drive %d: %s", drive, reason == R_OK ? "connected"
                : drive >= drives.length ? "no such drive, refused" : "in use (" + drives[drive] + "), refused");
            respond(reason, status);
            if (reason != R_OK) return -1;
            this.sectorSize = sectorSize;
            this.sectors = sectors;
            this.cdrom = driveType == 0;
            return drive;
        }

        int sectorSize;
        long sectors;
        boolean cdrom;

        /** Reads the medium's first interesting sector, then answers the client until it quits. */
        private void serveDrive() throws IOException {
            int first = cdrom ? 16 : 0;
            if (first < sectors) {
                synchronized (out) {
                    out.write(RQ_DATA);
                    out.write(0);
                    out.writeShort(1);
                    out.writeInt(first);
                    out.flush();
                }
            }
            for (int type; (type = in.read()) >= 0; ) {
                switch (type) {
                    case SEND_DATA -> {
                        int status = in.readUnsignedByte(), count = in.readUnsignedShort(), size = in.readUnsignedShort();
                        in.readUnsignedShort(); // place manager id
                        in.readInt();           // offset
                        byte[] data = read(count * size);
                        if (status != 0 || count == 0) {
                            Device.log(id, "MSP read of sector %d failed: status %d (%s)", first, status,
                                status < DATA_STATUS.length ? DATA_STATUS[status] : "?");
                        } else {
                            Device.log(id, "MSP read sector %d (%d bytes): %s", first, data.length, describe(data));
                        }
                    }
                    case QUIT -> {
                        int reason = v >= 1003 ? (int) (readQuit13()) : in.readUnsignedByte();
                        Device.log(id, "MSP quit from the client: %s", reason == (v >= 1003 ? QUIT_USER : 0)
                            ? "user cancelled" : String.format("reason 0x%X", reason));
                        return;
                    }
                    case PING -> {
                        synchronized (out) {
                            out.write(PONG);
                            out.flush();
                        }
                    }
                    case PONG -> Device.log(id, "MSP pong");
                    default -> {
                        Device.log(id, "MSP: unknown message 0x%02X, closing", type);
                        return;
                    }
                }
            }
            Device.log(id, "MSP connection closed by the client");
        }

        private long readQuit13() throws IOException {
            read(3);
            return in.readInt();
        }

        /** The volume descriptor of an ISO 9660 image, else the first bytes. */
        private String describe(byte[] d) {
            if (cdrom && d.length >= 2048 && text(Arrays.copyOfRange(d, 1, 6)).equals("CD001")) {
                long blocks = (d[80] & 255L) | (d[81] & 255L) << 8 | (d[82] & 255L) << 16 | (d[83] & 255L) << 24;
                int blockSize = (d[128] & 255) | (d[129] & 255) << 8;
                return String.format("ISO 9660 volume descriptor type %d, volume '%s', %d blocks of %d bytes",
                    d[0] & 255, text(Arrays.copyOfRange(d, 40, 72)).trim(), blocks, blockSize);
            }
            StringBuilder sb = new StringBuilder("first bytes");
            for (int i = 0; i < Math.min(16, d.length); i++) sb.append(String.format(" %02X", d[i] & 255));
            return sb.toString();
        }

        /** Ends the redirection from the device's side after -vmeject seconds. */
        private void startEject() {
            Thread t = new Thread(() -> {
                try {
                    Thread.sleep(device.cfg.vmEject * 1000L);
                    if (!open) return;
                    Device.log(id, "MSP: the device ends the redirection (quit, device cancelled)");
                    synchronized (out) {
                        out.write(QUIT);
                        if (v >= 1003) {
                            out.write(0);
                            out.writeShort(0);
                            out.writeInt(QUIT_DEVICE);
                        } else {
                            out.write(1);
                        }
                        out.flush();
                    }
                } catch (InterruptedException | IOException e) {
                    // the connection has ended
                }
            }, "eject-" + id);
            t.setDaemon(true);
            t.start();
        }
    }
}
