/*
 * Stores timestamped samples in push order and reads them back newest first. push and readyToGet
 * move the cursor to the last sample, and each get copies that sample into the caller's entity,
 * steps back, and returns false after the oldest.
 */
package com.fensavio.analysis;

import java.util.ArrayList;

class LineRecord {
    private ArrayList<Entity> sequence = new ArrayList<Entity>();
    
    /**
     * Index that get reads next; -1 when nothing remains.
     */
    private int ix_current = -1;
    
    public void clear() {
        sequence.clear();
        ix_current = -1;
    }
    
    public void push(int time_stamp, float data) {
        sequence.add(new Entity(time_stamp, data));
        ix_current = sequence.size()-1;
    }
    
    public void readyToGet() {
        ix_current = sequence.size()-1;
    }
    
    public boolean get(LineRecord.Entity out_entity) {
        boolean ret = false;
        
        if (ix_current >= 0 && ix_current < sequence.size()) {
            out_entity.time_stamp = sequence.get(ix_current).time_stamp;
            out_entity.data = sequence.get(ix_current).data;
            ix_current--;
            ret = true;
        }
        
        return ret;
    }
    
    public static class Entity {
        public Entity() {
            time_stamp = 0;
            data = 0;
        }
        public Entity(int in_time_stamp, float in_data) {
            time_stamp = in_time_stamp;
            data = in_data;
        }
        int time_stamp;
        float data;
    };
}
