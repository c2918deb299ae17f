// Stand-in for notepad's ColorUtil (pers.julio.notepad.RecyclerView.Utils): dp to pixels for the screen's density.
package pers.julio.notepad.RecyclerView.Utils;

import android.content.Context;

public class ColorUtil {
    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
