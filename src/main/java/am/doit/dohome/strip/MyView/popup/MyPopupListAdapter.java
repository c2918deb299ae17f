/*
 * Binds each BaseItemBean into a popup list row, showing its Logo and Key. When the row is
 * clicked, the item's Id is reported to a Listener.
 */
package am.doit.dohome.strip.MyView.popup;

import am.doit.dohome.strip.R;

import android.content.Context;
import android.view.View;

import java.util.List;

import pers.julio.notepad.RecyclerView.Base.BaseViewHolder;
import pers.julio.notepad.RecyclerView.Base.MyBaseAdapter;
import pers.julio.notepad.RecyclerView.Bean.BaseItemBean;

public class MyPopupListAdapter extends MyBaseAdapter<BaseItemBean> {
	/**
	 * May stay null, in which case row clicks do nothing.
	 */
	private Listener mListener = null;
	
	public MyPopupListAdapter(Context context, List<BaseItemBean> mList, Listener listener) {
		super(context, R.layout.my_popup_list_item, mList, false);
		this.mListener = listener;
	}

	@Override
	public void bindViewHolder(BaseViewHolder holder, final BaseItemBean itemBean, int position) {
		holder.setImageView(R.id.popup_list_item_logo, itemBean.Logo);
		holder.setTextView(R.id.popup_list_item_title, itemBean.Key);
		holder.setClickListener(R.id.popup_list_item, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(null != mListener){
					// The Id is passed on as resId.
					mListener.doMenuAction(itemBean.Id);
				}
			}
		});
	}
	
	/**
	 * Implemented by the popup's owner to act on the chosen entry.
	 */
	public interface Listener{
		void doMenuAction(int resId);
	}
}
