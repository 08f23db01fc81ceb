/*
 * Checks three rules. A power off fails unless the device's reply carries only non-negative error
 * codes. An old device profile found by name gains a device name entry, but not when it is a modem
 * profile or its name is no-such-device.invalid. A non-numeric stored log backup index leaves the
 * default. Replies scripts the device: each request or databaseRequest takes the next reply, so a
 * test must list replies in the order the code under test asks for them. The profile and logger
 * tests write user preferences and undo their writes in finally blocks.
 */
package com.cydavik.rrc.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydavik.protocol.browser.DeviceNameAddressProvider;
import com.cydavik.rrc.ui.RRCScreenContext;
import com.cydavik.rrc.ui.commands.DoPowerOffCommand;
import com.cydavik.tools.commands.CommandResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import elmetia.utils.RRCLogger;

import nn.pp.rc.LoggerMediator;

/**
 * Power off / power cycle, device name migration and application preferences: how the power
 * commands read the device's reply, how a stored device profile is migrated, and the logger
 * settings the application preferences import.
 */
class DeviceRulesTest {

    /** A device connector that answers with the given replies instead of asking a device. */
    static class Replies extends DeviceConnector {
        /**
         * Consumed from the front; a request after the last scripted reply throws
         * IndexOutOfBoundsException.
         */
        final List<String> replies;

        Replies(String... replies) {
            // The device name matches the preferences node that the profile tests write and read.
            super("rrc-test-device", 0, 0, "admin", "secret", null);
            // Copied into an ArrayList because List.of is immutable, and remove(0) on it would
            // throw UnsupportedOperationException.
            this.replies = new ArrayList<>(List.of(replies));
        }

        @Override String request(String xmlRequest, int timeout) {
            return replies.remove(0);
        }

        @Override public String databaseRequest(String xmlRequest, int timeout) {
            String reply = replies.remove(0);
            // The reply "none" gives a null answer, so a test can script a database request that
            // returns nothing.
            return reply.equals("none") ? null : reply;
        }
    }

    /**
     * Taken by loadPorts; its single port, named Target 1, is the one the power commands act on
     * and name in their failure message.
     */
    static final String PORTS = "<Ports device=\"KVM stand-in\"><Port id=\"1\" name=\"Target 1\" class=\"KVM\" type=\"DCIM\""
        + " outlet=\"T1\"/></Ports>";

    @Test
    void powerRepliesWithoutANegativeErrorCode() throws Exception {
        // After PORTS, each reply serves one power off. Code 3 succeeds. Then a non-numeric code,
        // two negative codes, text that is no XML and a null reply each fail.
        Replies connector = new Replies(PORTS, "<Power><Error>3</Error></Power>", "<Power><Error>x</Error></Power>",
            "<r><Error>-1</Error><Error>-2</Error></r>", "not xml", "none");
        Device device = new Device(connector);
        device.loadPorts();
        RRCScreenContext context = new RRCScreenContext(Locale.ENGLISH, Map.of());
        // The power off command acts on the selected ports, so the loaded port is selected here.
        context.getSelectedDevicesObservable().setComponent(new ArrayList<>(device.getPorts()));
        assertTrue(new DoPowerOffCommand(context).execute().isSuccess()); // a code >= 0 is no error
        // Four runs, one for each reply left after the successful one.
        for (int i = 0; i < 4; i++) {
            CommandResult result = new DoPowerOffCommand(context).execute();
            assertFalse(result.isSuccess());
            assertEquals("Power off of port Target 1 failed.", result.getStatusMessage());
        }
    }

    @Test
    void aProfileFoundByItsDeviceNameKeepsFindingItSoModemAndUnknownNamesStay() throws Exception {
        Preferences devices = Preferences.userRoot().node("/com/cydavik/rrc/data/devices");
        try {
            Device device = profiled("KVM stand-in", false);
            // An old profile found by name (findBy 1) that is not a modem is migrated: the device
            // name is stored and findBy stays at 1.
            assertTrue(DeviceNameMigrator.migrate(device, new DeviceNameAddressProvider(List.of(device))));
            assertEquals("KVM stand-in", devices.node("rrc-test-device").get("deviceName", null));
            assertEquals(1, devices.node("rrc-test-device").getInt("findBy", 0));

            device = profiled("KVM stand-in", true);
            // A modem profile is left as it is, so migrate reports false.
            assertFalse(DeviceNameMigrator.migrate(device, new DeviceNameAddressProvider(List.of(device))));

            device = profiled("no-such-device.invalid", false);
            assertFalse(DeviceNameMigrator.migrate(device, new DeviceNameAddressProvider(List.of(device))));
            // For a name the provider does not match, nothing is migrated and no device name entry
            // is written.
            assertEquals(null, devices.node("rrc-test-device").get("deviceName", null));
        } finally {
            // Removes the profile node so a later run starts without it.
            devices.node("rrc-test-device").removeNode();
        }
    }

    /** A device with a profile stored as an old client left it: found by name, no device name entry. */
    static Device profiled(String name, boolean modem) throws Exception {
        Preferences node = Preferences.userRoot().node("/com/cydavik/rrc/data/devices/rrc-test-device");
        // Clears what an earlier call left, including a deviceName entry written by a migration.
        node.clear();
        node.put("name", name);
        node.putInt("findBy", 1);
        node.putBoolean("modem", modem);
        // Written to the backing store before the device is built.
        node.flush();
        // Only PORTS is scripted, and loadPorts below consumes it.
        Device device = new Device(new Replies(PORTS));
        device.loadPorts();
        return device;
    }

    @Test
    void aBadStoredBackupIndexKeepsTheDefault() throws Exception {
        Preferences prefs = Preferences.userRoot().node("/nn/pp/ext/pref");
        // The prior value, or null, is restored in the finally block.
        String saved = prefs.get("LogBackupIndex", null);
        try {
            // A value that does not parse as a number, so the import must keep the default of 10.
            prefs.put("LogBackupIndex", "ten");
            LoggerMediator.startLoggerThread(); // in case an applet test of this Java VM ended it
            new ApplicationPreferences().importLoggerSettings();
            assertEquals(10, RRCLogger.getMaxBackupIndex());
        } finally {
            if (saved == null) prefs.remove("LogBackupIndex");
            else prefs.put("LogBackupIndex", saved);
        }
    }
}
