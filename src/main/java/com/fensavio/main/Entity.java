/*
 * Pairs an integer time stamp with a float value; the no-argument form sets both to zero.
 */
package com.fensavio.main;

class Entity {
    int time_stamp;
    float data;

    public Entity() {
        time_stamp = 0;
        data = 0;
    }

    public Entity(int ts, float d) {
        this.time_stamp = ts;
        this.data = d;
    }
}
