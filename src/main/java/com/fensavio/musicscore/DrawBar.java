/*
 * Bar-line element for the score that keeps both a two-state bar kind and the raw integer it was
 * built from.
 */
package com.fensavio.musicscore;

public class DrawBar extends MusicalDrawUIElementABS{
    private int barTypeValue;
    private BarType barType;

    // 구분선 역활
    enum BarType {
        NORMAL,
        END
    }

    /**
     * Value 0 becomes NORMAL and every other value becomes END, so 2 gives END while barTypeValue
     * still keeps 2; the chained constructor sets the element type first.
     */
    public DrawBar(int barType, int tieType) {
        this(barType == 0 ? BarType.NORMAL : BarType.END);
        this.barTypeValue = barType;

        this.tieType = tieType;
    }

    public DrawBar(BarType barType) {
        super();
        type = Type.bar;

        this.barType = barType;
    }

    public BarType getBarType() {
        return barType;
    }

    public void setBarType(BarType barType) {
        this.barType = barType;
    }

    public void setBarTypeValue(int barTypeValue) {
        this.barTypeValue = barTypeValue;
    }

    public int getBarTypeValue() {
        return barTypeValue;
    }
}
