/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's speaker is a
 * device, so play only prints which tone would sound.
 */
package com.nokia.mid.sound;

public class Sound {

    private final byte[] data;

    /**
     * type is ignored, unlike Nokia's Sound, which reads data in that format.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        System.out.println("sound: " + data.length + "-byte tone, " + loop + " time(s)");
    }
}
