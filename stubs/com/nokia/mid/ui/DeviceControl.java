/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's backlight
 * and vibrator are devices, so each call only prints what the phone would do.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("lights " + num + ": " + level);
    }

    public static void startVibra(int frequency, long duration) {
        System.out.println("vibra: " + frequency + " for " + duration + " ms");
    }
}
