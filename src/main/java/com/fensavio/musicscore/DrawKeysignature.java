/*
 * Key-signature element storing its integer code and the touch areas laid out for it.
 */
package com.fensavio.musicscore;

import java.util.List;

public class DrawKeysignature extends MusicalDrawUIElementABS {
    private int keysignatureValue = 0x00;

    /**
     * Stays null until setKeysigAreaList is called; the setter keeps the list reference it is
     * given rather than a copy.
     */
    private List<AreaPoint> keysigAreaList; // 키싸인 터치영역

    public DrawKeysignature(int keysignature) {
        super();
        type = Type.keysignature;

        keysignatureValue = keysignature;
    }

    public List<AreaPoint> getKeysigAreaList() {
        return keysigAreaList;
    }

    public void setKeysigAreaList(List<AreaPoint> keysigAreaList) {
        this.keysigAreaList = keysigAreaList;
    }

    public int getKeysignatureValue() {
        return keysignatureValue;
    }
}
