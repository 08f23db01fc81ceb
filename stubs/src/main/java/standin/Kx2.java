/*
 * Stand-in for the KX2 family's side of a session, a part of standin.Device: what the KX2
 * console of JAC mode (nn.pp.rc.ServerConsolePanel_KX2_cydavik) shows of the device. Only a
 * device run with -kx2 yes does this: the client's other consoles have no USB profile menu and
 * end the session on a USB profile list.
 *
 * - The capability color_calibration=yes (the Calibrate Color items).
 * - The port's USB profiles (message 0xAA, as RFBproto_01_26.getUsbProfileList reads it; 01.26
 *   only): the port's own profiles, the others (the "Other Profiles" submenu), the active one and
 *   the preferred one. Selecting one (0xA9) makes it active and one of the port's own; the device
 *   sends the list again and, when the active profile is not the preferred one, the warning
 *   RFBUsbProfileNotPreferred.
 * - The mouse modes the port supports and the one it is in (server commands support_mouse_* and
 *   current_mouse_mode). The client sets the mode with the global properties
 *   unit._e_.0.port._e_.N.mouse.usb_type (absolute|relative) and .mouse.mode (direct|auto).
 * - The target's lock-key LEDs (server commands capslockled, numlockled, scrolllockled), which
 *   the Caps Lock, Num Lock and Scroll Lock keys toggle (key numbers 28, 85 and 73 of the
 *   client's keyboard layouts).
 */
package standin;

import java.io.DataOutputStream;
import java.io.IOException;

final class Kx2 {
    static final int USB_PROFILE_NOT_PREFERRED = 0x11070002; // RFBproto.RFBUsbProfileNotPreferred, a warning
    static final int MINE = 1, ACTIVE = 2, PREFERRED = 4;     // profile flags (getUsbProfileList)
    static final String[] PROFILE_NAMES = {"Generic", "Linux", "Mac OS-X (10.4.9 and later)",
        "BIOS Server Board A 2.1", "Troubleshooting 1"};
    static final int CAPS_LOCK = 28, NUM_LOCK = 85, SCROLL_LOCK = 73;

    final Device.Session s;
    final boolean on; // a KX2 family device
    // Guarded by this.
    private final int[] profileFlags = {MINE | ACTIVE | PREFERRED, MINE, MINE, 0, 0};
    private String usbType = "relative", mouseMode = "direct";
    private boolean caps, num = true, scroll;

    Kx2(Device.Session s, Device.Config cfg) {
        this.s = s;
        this.on = cfg.kx2;
    }

    /** The family's entry of the capability table: the Calibrate Color items. */
    static void writeCapability(DataOutputStream out) throws IOException {
        out.write("color_calibration".length());
        out.write("yes".length());
        out.write(Device.iso("color_calibrationyes"));
    }

    /** After the init messages: the USB profiles (01.26), the mouse modes and the LEDs. */
    void started(boolean usbProfiles) throws IOException {
        if (!on) return;
        if (usbProfiles) sendUsbProfiles();
        command("support_mouse_absolute", "yes");
        command("support_mouse_auto", "yes");
        command("support_mouse_direct", "yes");
        sendMouseMode();
        synchronized (this) {
            command("capslockled", caps ? "on" : "off");
            command("numlockled", num ? "on" : "off");
            command("scrolllockled", scroll ? "on" : "off");
        }
        Device.log(s.id, "KX2: mouse modes absolute, auto and direct; LEDs caps %s, num %s, scroll %s",
            caps ? "on" : "off", num ? "on" : "off", scroll ? "on" : "off");
    }

    /** USB profile select (0xA9). */
    void selectUsbProfile(int id) throws IOException {
        if (!on) {
            Device.log(s.id, "USB profile select %d", id);
            return;
        }
        int i = id - 1;
        boolean preferred;
        synchronized (this) {
            if (i < 0 || i >= profileFlags.length) {
                Device.log(s.id, "USB profile select %d: no such profile", id);
                return;
            }
            for (int k = 0; k < profileFlags.length; k++) profileFlags[k] &= ~ACTIVE;
            profileFlags[i] |= ACTIVE | MINE;
            preferred = (profileFlags[i] & PREFERRED) != 0;
        }
        Device.log(s.id, "USB profile select %d: '%s' is active", id, PROFILE_NAMES[i]);
        sendUsbProfiles();
        if (!preferred) {
            DataOutputStream out = s.out;
            synchronized (out) {
                out.write(new byte[] {3, 0, 0, 0}); // a notification that does not end the session
                out.writeInt(USB_PROFILE_NOT_PREFERRED);
                out.flush();
            }
            Device.log(s.id, "warned: the active USB profile is not the preferred one");
        }
    }

    /** A pressed key: the lock keys toggle their LED. */
    void key(int key) throws IOException {
        String led;
        boolean lit;
        synchronized (this) {
            if (!on) return;
            if (key == CAPS_LOCK) lit = caps = !caps;
            else if (key == NUM_LOCK) lit = num = !num;
            else if (key == SCROLL_LOCK) lit = scroll = !scroll;
            else return;
            led = key == CAPS_LOCK ? "capslockled" : key == NUM_LOCK ? "numlockled" : "scrolllockled";
        }
        command(led, lit ? "on" : "off");
        Device.log(s.id, "sent %s=%s", led, lit ? "on" : "off");
    }

    /** A global property (0x9A): the port's mouse type and mode. */
    void globalProperty(String key, String value) throws IOException {
        if (!on || !key.matches("unit\\._e_\\.0\\.port\\._e_\\.\\d+\\.mouse\\.(usb_type|mode)")) return;
        synchronized (this) {
            if (key.endsWith("usb_type")) usbType = value;
            else mouseMode = value;
        }
        // The client sends the type, then the mode; the mode completes the change.
        if (key.endsWith(".mode")) sendMouseMode();
    }

    private void sendMouseMode() throws IOException {
        String mode;
        synchronized (this) {
            mode = usbType.equals("absolute") ? "absolute" : mouseMode;
        }
        command("current_mouse_mode", mode);
        Device.log(s.id, "sent current_mouse_mode=%s", mode);
    }

    private void sendUsbProfiles() throws IOException {
        int[] flags;
        synchronized (this) {
            flags = profileFlags.clone();
        }
        DataOutputStream out = s.out;
        synchronized (out) {
            out.write(0xAA);
            out.writeShort(flags.length);
            for (int i = 0; i < flags.length; i++) {
                byte[] name = Device.iso(PROFILE_NAMES[i]), data = Device.iso("profile " + (i + 1));
                out.write(name.length);
                out.writeShort(data.length);
                out.write(flags[i]);
                out.writeShort(i + 1);
                out.write(name);
                out.write(data);
            }
            out.flush();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < flags.length; i++) {
            if ((flags[i] & MINE) != 0) sb.append(sb.length() == 0 ? "" : ", ").append(PROFILE_NAMES[i])
                .append((flags[i] & ACTIVE) != 0 ? " (active)" : "");
        }
        Device.log(s.id, "USB profiles of the port: %s", sb);
    }

    /** A server command (0x84): pad, lengths, name, value. */
    private void command(String name, String value) throws IOException {
        DataOutputStream out = s.out;
        synchronized (out) {
            out.write(0x84);
            out.write(0);
            out.writeShort(name.length());
            out.writeShort(value.length());
            out.write(Device.iso(name));
            out.write(Device.iso(value));
            out.flush();
        }
    }
}
