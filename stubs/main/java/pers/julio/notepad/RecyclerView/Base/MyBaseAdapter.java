// Stand-in for notepad's MyBaseAdapter (pers.julio.notepad.RecyclerView.Base): a RecyclerView adapter over the list the
// caller passes (null is empty), showing that same list as the caller changes it; refreshDatas shows a copy of another
// list. Each row inflates the given layout and is bound through bindViewHolder.
package pers.julio.notepad.RecyclerView.Base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class MyBaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    protected Context mContext;
    private final int mLayoutId;
    private List<T> mDatas;

    public MyBaseAdapter(Context context, int layoutId, List<T> datas, boolean unused) {
        mContext = context;
        mLayoutId = layoutId;
        mDatas = datas == null ? new ArrayList<>() : datas;
    }

    public abstract void bindViewHolder(BaseViewHolder holder, T item, int position);

    public T getItemData(int position) { return mDatas.get(position); }

    public void refreshDatas(List<T> datas) {
        mDatas = datas == null ? new ArrayList<>() : new ArrayList<>(datas);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) { bindViewHolder(holder, mDatas.get(position), position); }

    @Override
    public int getItemCount() { return mDatas.size(); }
}
