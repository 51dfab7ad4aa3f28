// Stand-in for the third-party privacy proxy (com.yl.lib.privacy_proxy): plain pass-through to the system calls.
package com.yl.lib.privacy_proxy;

import android.content.ContentResolver;
import android.net.wifi.WifiInfo;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.net.SocketException;

public class PrivacyProxyCall {
    public static class Proxy {
        public static String getMacAddress(WifiInfo info) {
            return info.getMacAddress();
        }

        public static byte[] getHardwareAddress(NetworkInterface networkInterface) throws SocketException {
            return networkInterface.getHardwareAddress();
        }

        /** As the system does for names moved to Settings.Secure (android_id), the secure value answers; never null. */
        public static String getStringSystem(ContentResolver resolver, String name) {
            String value = Settings.System.getString(resolver, name);
            if (value == null) {
                value = Settings.Secure.getString(resolver, name);
            }
            return value == null ? "" : value;
        }
    }
}
