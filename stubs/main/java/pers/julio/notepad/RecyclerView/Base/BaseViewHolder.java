// Stand-in for notepad's BaseViewHolder (pers.julio.notepad.RecyclerView.Base): a row holder that finds (and keeps) the
// row's views by id and sets their text, image, selected state, visibility and listeners.
package pers.julio.notepad.RecyclerView.Base;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();

    public BaseViewHolder(View itemView) { super(itemView); }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        View view = mViews.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            mViews.put(id, view);
        }
        return (T) view;
    }

    public void setTextView(int id, CharSequence text) { this.<TextView>getView(id).setText(text); }

    public void setTextView(int id, int stringRes) { this.<TextView>getView(id).setText(stringRes); }

    public void setImageView(int id, Drawable drawable) { this.<ImageView>getView(id).setImageDrawable(drawable); }

    public void setImageViewResource(int id, int drawableRes) { this.<ImageView>getView(id).setImageResource(drawableRes); }

    public void setViewSelected(int id, boolean selected) { getView(id).setSelected(selected); }

    public void setVisibility(int id, int visibility) { getView(id).setVisibility(visibility); }

    public void setClickListener(int id, View.OnClickListener listener) { getView(id).setOnClickListener(listener); }

    public void setLongClickListener(int id, View.OnLongClickListener listener) { getView(id).setOnLongClickListener(listener); }
}
