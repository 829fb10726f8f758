/*
 * Rest element holding its duration, which is also copied into the playback duration.
 */
package com.fensavio.musicscore;

public class DrawRest extends MusicalDrawUIElementABS {
    private int duration = 0x00;
    public DrawRest(int duration) {
        super();
        type = Type.rest;

        this.duration = duration;
        this.playDuration = duration; // 편의상 재생 값으로 넣어둔다.
    }

    /**
     * Same as the one-argument form but also records tieType, which the other constructor leaves
     * untouched.
     */
    public DrawRest(int duration, int tieType) {
        super();
        type = Type.rest;

        this.duration = duration;
        this.playDuration = duration; // 편의상 재생 값으로 넣어둔다.
        this.tieType = tieType;
    }

    public int getDuration() {
        return duration;
    }

}
