/*
 * Hosts a music page and a microphone page in a tabbed pager and remembers the last chosen tab in
 * shared preferences. The pages are built on the first lazy load; after that, visibility changes
 * resume only the current page's feature and pause both pages when hidden. The index that
 * onTabSelected saves is read back at the next build, to reopen the same page and to tell the mic
 * page whether it is the one restored.
 */
package am.doit.dohome.strip.Fragment;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Base.BaseFragment;
import am.doit.dohome.strip.Component.NoScrollViewPager;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.MySpUtils;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class BT_MediaFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {
    private NoScrollViewPager mViewPager;
    private TabLayout mTabLayout;
    private List<String> mTabTitles;
    private BTControlActivity parent;
    private int mCurItemIndex = 0;
    private ArrayList<Fragment> mPageFrags;
    private BT_MusicFragment mMusicFrag;
    private BT_MicFragment mMicFrag;

    @Override
    protected void HandleFragmentVisible(boolean visible) {
        MyLogUtil.e(MyLogUtil.BTF, "=== MediaFrag==> " + getString(visible ? R.string.show : R.string.hide));
        if (Globals.DEBUG)
            ToastUtil.showToast(mContext, "MediaFrag==> " + getString(visible ? R.string.show : R.string.hide));
        if (visible) {
            if (mCurItemIndex == 0) {
                mMusicFrag.ResumeMusicPlay();
            } else if (mCurItemIndex == 1) {
                mMicFrag.ResumeMicDetection(true);
            }
        } else {
            // Both pages are paused on hide, whichever one was current.
            mMusicFrag.PauseMusicPlay();
            mMicFrag.PauseMicDetection();
        }
    }

    public static BT_MediaFragment newInstance(String params) {
        BT_MediaFragment fragment = new BT_MediaFragment();
        Bundle bundle = new Bundle();
        bundle.putString("parmas", params);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_bt_media;
    }

    @Override
    protected void OnLazyLoadOnlyOnce() {
        initTabAndPager();
    }

    private void initTabAndPager() {
        parent = (BTControlActivity) mActivity;
        mViewPager = mRootView.findViewById(R.id.view_pager_bt_media);
        mTabLayout = mRootView.findViewById(R.id.tab_layout_bt_media);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setTabTextColors(ContextCompat.getColor(parent, R.color.myGrayDark), ContextCompat.getColor(parent, R.color.White));
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(parent, R.color.myGrayLight));
        // Restores the saved tab, falling back to 0, the music page, when none is stored.
        mCurItemIndex = MySpUtils.getInt(parent, "Bluetooth", "key_bt_media_tab_index", mCurItemIndex);
        mTabTitles = new ArrayList<>();
        mTabTitles.add(getString(R.string.music));
        mTabTitles.add(getString(R.string.mic));
        mPageFrags = new ArrayList<>();
        mMusicFrag = BT_MusicFragment.newInstance("music");
        mPageFrags.add(mMusicFrag);
        // The second argument is true only when the mic tab is the one being restored.
        mMicFrag = BT_MicFragment.newInstance("mic", mCurItemIndex == 1);
        mPageFrags.add(mMicFrag);
        mViewPager.setAdapter(new ContentPagerAdapter(getChildFragmentManager()));
        // Tab labels come from the adapter's getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.addOnTabSelectedListener(this);
        mViewPager.setCurrentItem(mCurItemIndex);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Saving each selection makes the next build reopen this tab.
        mCurItemIndex = tab.getPosition();
        MySpUtils.putInt(parent, "Bluetooth", "key_bt_media_tab_index", mCurItemIndex);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pager adapter reads these lists, so it must not be queried after the view is
        // destroyed.
        if (mTabTitles != null) {
            mTabTitles.clear();
            mTabTitles = null;
        }
        if (mPageFrags != null) {
            mPageFrags.clear();
            mPageFrags = null;
        }
    }

    /**
     * Serves the two fragments built in initTabAndPager and their titles by position; both lists
     * keep the same order.
     */
    class ContentPagerAdapter extends FragmentPagerAdapter {

        public ContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mPageFrags.get(position);
        }

        @Override
        public int getCount() {
            return mPageFrags.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles.get(position);
        }
    }
}
