// Stand-in for pickerview's NumericWheelAdapter (org.jaaksi.pickerview.adapter): the integers min..max as wheel items.
package org.jaaksi.pickerview.adapter;

public class NumericWheelAdapter {
    private final int min, max;

    public NumericWheelAdapter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getItemSize() {
        return max - min + 1;
    }

    public Integer getItem(int position) {
        return min + position;
    }
}
