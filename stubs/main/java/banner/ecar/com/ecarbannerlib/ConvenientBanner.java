// Stand-in for ConvenientBanner (banner.ecar.com.ecarbannerlib): a swipeable ViewPager of pages made by holders, with a
// row of page dots (unselected and selected drawables) over its bottom edge.
package banner.ecar.com.ecarbannerlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import banner.ecar.com.ecarbannerlib.holder.CBViewHolderCreator;
import banner.ecar.com.ecarbannerlib.holder.Holder;

public class ConvenientBanner extends FrameLayout {
    public enum PageIndicatorAlign { CENTER_HORIZONTAL }

    private final ViewPager mPager;
    private final LinearLayout mDots;
    private int[] mIndicator;

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager(context);
        mPager.setId(View.generateViewId());
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mDots = new LinearLayout(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        lp.setMargins(0, 0, 0, (int) (16 * getResources().getDisplayMetrics().density));
        addView(mDots, lp);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) { showDots(position); }
        });
    }

    public <T> ConvenientBanner setPages(final CBViewHolderCreator<? extends Holder<T>> creator, final List<T> datas) {
        // Paging stops at the first and last page in this stub, unlike ConvenientBanner, which by
        // default loops from the last page back to the first.
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() { return datas.size(); }

            @Override
            public boolean isViewFromObject(View view, Object object) { return view == object; }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Holder<T> holder = creator.createHolder();
                View page = holder.createView(getContext());
                holder.UpdateUI(getContext(), position, datas.get(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
        });
        return this;
    }

    public ConvenientBanner setPageIndicator(int[] drawables) {
        mIndicator = drawables;
        mDots.removeAllViews();
        int count = mPager.getAdapter() == null ? 0 : mPager.getAdapter().getCount();
        int pad = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(pad, 0, pad, 0);
            mDots.addView(dot);
        }
        showDots(mPager.getCurrentItem());
        return this;
    }

    /**
     * The align argument is ignored and the dots are always centred, while ConvenientBanner places
     * them as asked; CENTER_HORIZONTAL is the only value here.
     */
    public ConvenientBanner setPageIndicatorAlign(PageIndicatorAlign align) {
        ((LayoutParams) mDots.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mDots.requestLayout();
        return this;
    }

    private void showDots(int selected) {
        if (mIndicator == null) return;
        for (int i = 0; i < mDots.getChildCount(); i++) {
            ((ImageView) mDots.getChildAt(i)).setImageResource(mIndicator[i == selected ? 1 : 0]);
        }
    }
}
