/*
 * Shows a titled popup listing each item's Key and reports the tapped row's position. That
 * position equals the index into the list given to the constructor, because keys are copied in
 * item order. Tapping a row is the only way to choose; the back icon closes the popup with no
 * result.
 */
package am.doit.dohome.strip.MyView;

import am.doit.dohome.strip.R;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import pers.julio.notepad.RecyclerView.Bean.BaseItemBean;

/**
 * Lists the items' keys. A tap closes the popup and reports the tapped position to the listener
 * set at that moment; the back icon closes it without a choice.
 */
public class MyListCenterPopupView extends MyCenterPopupView {

    public interface SimpleListener {
        void onItemClick(int position);
    }

    private final ArrayList<BaseItemBean> mItems;
    private SimpleListener mListener;

    /**
     * The flag is not read.
     */
    public MyListCenterPopupView(@NonNull Context context, String title, ArrayList<BaseItemBean> items, boolean flag) {
        super(context, title, null);
        mItems = items;
    }

    public void setListener(SimpleListener listener) {
        mListener = listener;
    }

    @Override
    protected Object setContent() {
        return R.layout.my_xpopup_list_content;
    }

    @Override
    protected void initContent() {
        // The confirm text is hidden because there is nothing to confirm; a row tap both chooses
        // and closes.
        findViewById(R.id.topbar_right_text).setVisibility(View.GONE);
        List<String> keys = new ArrayList<>();
        // Copying in item order keeps adapter positions equal to item indexes, which the listener
        // relies on.
        for (BaseItemBean item : mItems) keys.add(item.Key);
        ListView listView = ContentView.findViewById(R.id.my_xpopup_list_view);
        listView.setAdapter(new ArrayAdapter<>(getContext(), R.layout.my_popup_list_item, R.id.popup_list_item_title, keys));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                // The listener is read at tap time, so a listener set after the popup opened still
                // receives the choice.
                if (mListener != null) mListener.onItemClick(position);
            }
        });
    }
}
