/*
 * Stand-in for the Facebook Audience Network SDK, which no registry here serves: test devices
 * are only collected, since no ad is ever loaded.
 */
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {

    private static final Set<String> testDevices = new HashSet<>();

    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }
}
