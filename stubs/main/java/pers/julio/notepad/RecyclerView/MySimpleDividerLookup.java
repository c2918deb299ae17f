// Stand-in for notepad's MySimpleDividerLookup (pers.julio.notepad.RecyclerView): one divider style, size pixels thick
// in the given colour, inset by paddingStart and paddingEnd; MyBaseDecoration draws it.
package pers.julio.notepad.RecyclerView;

public class MySimpleDividerLookup {
    public final int size, color, paddingStart, paddingEnd;

    public MySimpleDividerLookup(int size, int color, int paddingStart, int paddingEnd) {
        this.size = size;
        this.color = color;
        this.paddingStart = paddingStart;
        this.paddingEnd = paddingEnd;
    }
}
