/*
 * Shows a caller-supplied RecyclerView inside a bubble dialog placed around a clicked view. create
 * stores the list, adapter and decoration. Each showPopup call builds a fresh grid layout manager
 * and a new dialog, and dismissPopup closes the most recent dialog if it is still showing.
 */
package am.doit.dohome.strip.MyView.popup;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xujiaji.happybubble.Auto;
import com.xujiaji.happybubble.BubbleDialog;

import pers.julio.notepad.RecyclerView.Base.MyBaseAdapter;
import pers.julio.notepad.RecyclerView.Base.MyBaseDecoration;

public class PopupListView extends BasePopupView{
	private Context mContext;
	private MyBaseAdapter mAdapter;
	private RecyclerView mRecyclerView;
	private BubbleDialog mCurrentDialog;
	private MyBaseDecoration mDecoration;
	/**
	 * Nothing in this class changes it, so the grid lays items out in a single column.
	 */
	private int mSpanCount = 1;

	private PopupListView(Context context, RecyclerView recyclerView, MyBaseAdapter adapter, MyBaseDecoration decoration){
		this.mContext = context;
		this.mAdapter = adapter;
		this.mRecyclerView = recyclerView;
		this.mDecoration = decoration;
	}

	public static PopupListView create(Context context, RecyclerView recyclerView, MyBaseAdapter adapter, MyBaseDecoration decoration){
		return new PopupListView(context, recyclerView, adapter, decoration);
	}

	@Override
	public boolean showPopup(View view) {
		final GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, mSpanCount);
		// Every item takes the full span count, so each item gets its own row even if the span
		// count were larger.
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return gridLayoutManager.getSpanCount();
			}
		});
		mRecyclerView.setLayoutManager(gridLayoutManager);
		mRecyclerView.setAdapter(mAdapter);
		// The decoration is added on the first show only, so showing again does not stack it.
		if (mRecyclerView.getItemDecorationCount() == 0) mRecyclerView.addItemDecoration(mDecoration);

		// A new dialog is built on every show and replaces the stored reference, so dismissPopup
		// reaches only the latest one.
		mCurrentDialog = new BubbleDialog(mContext)
				.setClickedView(view)
				.addContentView(mRecyclerView)
				.autoPosition(Auto.AROUND);

		mCurrentDialog.show();
		return true;
	}

	@Override
	public void dismissPopup() {
		// Does nothing before the first show or when the dialog is already closed.
		if(null != mCurrentDialog && mCurrentDialog.isShowing()){
			mCurrentDialog.dismiss();
		}
	}
}
