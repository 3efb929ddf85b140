package com.zendero.icecream;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /**
     * Return true if a network interface other than the loopback is up
     *
     * @return whether a network is available
     */
    public static boolean isAvailable()
    {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are none. An interface being up
            // doesn't mean the internet can be reached.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
            // If the interfaces can't be listed, no network is assumed.
            return false;
        }
        return false;
    }
}
