package com.cydavik.rrc.data;

import com.cydavik.protocol.browser.DeviceNameAddressProvider;
import com.cydavik.protocol.browser.TooManyDevicesException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class DeviceNameMigrator {

    /**
     *
     * @param device
     *            a device to migrate
     * @param provider
     *            provider used to resolve device names to addresses
     * @return true if migration has been done, false otherwise; note: migration
     *          may have failed if false is returned...
     */
    public static boolean migrate(final Device device, final DeviceNameAddressProvider provider) {

        if (device.isProfiled() && !device.isModemProfiled()) {
            final DevicePreferences devPrefs = device.getDevPrefs();
            /*
             * migrate only if device is profiled by name and stored name entry is not updated
             */
            if (devPrefs.getFindBy() == 1 && !devPrefs.isDeviceNameInStore()) {
                String deviceName = devPrefs.getName();
                // try to resolve the device name through the provider
                List<?> ips = null;
                try {
                    ips = provider.getAddresses(deviceName);
                } catch (final TooManyDevicesException tmde) {
                    // ignore, fall back to the DNS name below
                }
                if (ips != null && ips.size() > 0) {
                    // device found, migrate to device name
                    devPrefs.setDeviceName(deviceName);
                    devPrefs.exportPreferences(devPrefs.getNodeName());
                    return true;
                } else {
                    try {
                        // try to discover a DNS entry
                        InetAddress.getAllByName(deviceName);
                        // found host name, migrate to dns name
                        devPrefs.setDnsName(deviceName);
                        devPrefs.setDeviceName("");
                        devPrefs.setFindBy(2);
                        devPrefs.exportPreferences(devPrefs.getNodeName());
                        return true;
                    } catch (final UnknownHostException e) {
                        // the name could not be resolved either way,
                        // keep the old one
                        e.printStackTrace();
                        return false;
                    }

                }
            }
        }

        return false;

    }

}
