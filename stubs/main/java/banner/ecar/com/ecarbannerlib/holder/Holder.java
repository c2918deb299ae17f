// Stand-in for ConvenientBanner's Holder (banner.ecar.com.ecarbannerlib.holder): makes one page's view and fills it.
package banner.ecar.com.ecarbannerlib.holder;

import android.content.Context;
import android.view.View;

public interface Holder<T> {
    View createView(Context context);

    void UpdateUI(Context context, int position, T data);
}
