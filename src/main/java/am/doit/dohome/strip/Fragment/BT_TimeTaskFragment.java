/*
 * Holds a two-tab screen whose pages are a timer fragment and a delayer fragment, shown through a
 * NoScrollViewPager linked to a TabLayout. initView casts the host activity and builds both pages,
 * their titles and the adapter in one pass. Visibility changes and the delayer title state are
 * passed on to the child pages through the fields that hold them. The title list and the page list
 * line up by index, and the adapter reads both by position. onDestroyView empties both lists and
 * then passes destruction on to each page.
 */
package am.doit.dohome.strip.Fragment;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Base.BaseFragment;
import am.doit.dohome.strip.Component.NoScrollViewPager;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class BT_TimeTaskFragment extends BaseFragment {
    /**
     * Set by casting mActivity in initView, so a host that is not BTControlActivity fails there
     * with ClassCastException; it also serves as the Context for the tab colors.
     */
    private BTControlActivity parent;
    private TabLayout mTabLayout;
    private NoScrollViewPager mViewPager;
    /**
     * Index-aligned with mPageFrags: getPageTitle reads this list at the same position that
     * getItem reads the other, so a new page needs a title at the same index or tab setup goes out
     * of bounds.
     */
    private List<String> mTabTitles;
    private ArrayList<Fragment> mPageFrags;
    /**
     * Kept so outside calls can reach the pages; instantiateItem re-points these at the instances
     * actually shown.
     */
    private BT_TimerFragment mTimerFrag;
    private BT_DelayerFragment mDelayerFrag;

    public void setDelayerTitleState(boolean state) {
        // Before initView has built the pages the call is silently dropped.
        if (mDelayerFrag != null)
            mDelayerFrag.setTitleState(state);
    }

    @Override
    protected void HandleFragmentVisible(boolean isVisible) {
        // Once detached, getString would throw IllegalStateException, so nothing is logged or
        // forwarded.
        if (getActivity() == null) return;
        MyLogUtil.e(MyLogUtil.BTF, "=== TimeTaskFrag==> " + getString(isVisible ? R.string.show : R.string.hide));
        if (Globals.DEBUG)
            ToastUtil.showToast(mContext, "TimeTaskFrag==> " + getString(isVisible ? R.string.show : R.string.hide));
        // Both pages get the same visibility, whichever tab is selected.
        if (mTimerFrag != null)
            mTimerFrag.HandleFragmentVisible(isVisible);
        if (mDelayerFrag != null)
            mDelayerFrag.HandleFragmentVisible(isVisible);
    }

    public static BT_TimeTaskFragment newInstance(String params) {
        BT_TimeTaskFragment fragment = new BT_TimeTaskFragment();
        Bundle args = new Bundle();
        // Stored in the Bundle rather than a field so the value survives the framework recreating
        // the fragment through its no-argument constructor.
        args.putString("parmas", params);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_bt_time_task;
    }

    @Override
    protected void initView() {
        parent = (BTControlActivity) mActivity;
        initTabAndPager();
    }

    private void initTabAndPager() {
        //找到控件
        mTabLayout = mRootView.findViewById(R.id.tab_layout_bt_time);
        mViewPager = mRootView.findViewById(R.id.view_pager_bt_time);
        //设置模式：MODE_FIXED  设置指示条颜色
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Unselected tabs use dark gray text and the selected tab uses white.
        mTabLayout.setTabTextColors(ContextCompat.getColor(parent, R.color.myGrayDark), ContextCompat.getColor(parent, R.color.White));
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(parent, R.color.myGrayLight));
        //准备标题集合
        mTabTitles = new ArrayList<>();
        mTabTitles.add(getString(R.string.timer));
        mTabTitles.add(getString(R.string.delayer));
        //准备页面的集合
        mPageFrags = new ArrayList<>();
        // The order of adding fixes the positions, timer at 0 and delayer at 1, and must match the
        // title order above.
        mTimerFrag = BT_TimerFragment.newInstance("timer");
        mPageFrags.add(mTimerFrag);
        mDelayerFrag = BT_DelayerFragment.newInstance("delayer");
        mPageFrags.add(mDelayerFrag);
        // The child fragment manager ties both pages to this fragment's lifecycle instead of the
        // activity's.
        mViewPager.setAdapter(new ContentPagerAdapter(getChildFragmentManager()));
        //将viewPager与TabLayout绑定在一起
        mTabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * ===========================================================================
     * 管理所有页面Fragment 的 FragmentPagerAdapter
     * ===========================================================================
     */
    class ContentPagerAdapter extends FragmentPagerAdapter {
        public ContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same two instances every time; instantiateItem keeps the fields above on
            // the live pages.
            return mPageFrags.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After the activity is recreated the child fragment manager hands back the restored
            // pages instead of calling getItem, so the fields are pointed at the pages shown.
            Fragment page = (Fragment) super.instantiateItem(container, position);
            // Writing the live page back keeps getItem and getCount in step with what the manager
            // restored.
            mPageFrags.set(position, page);
            if (page instanceof BT_TimerFragment) mTimerFrag = (BT_TimerFragment) page;
            if (page instanceof BT_DelayerFragment) mDelayerFrag = (BT_DelayerFragment) page;
            return page;
        }

        @Override
        public int getCount() {
            // Always 2 here, since initTabAndPager adds exactly two pages.
            return mPageFrags.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles.get(position);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null checks let a second call pass without a NullPointerException, because the lists
        // are nulled after clearing.
        if (mTabTitles != null) {
            mTabTitles.clear();
            mTabTitles = null;
        }
        if (mPageFrags != null) {
            mPageFrags.clear();
            mPageFrags = null;
        }
        // Pages are told after this fragment's own view is torn down.
        if (mTimerFrag != null)
            mTimerFrag.onDestroyView();
        if (mDelayerFrag != null)
            mDelayerFrag.onDestroyView();
    }
}
