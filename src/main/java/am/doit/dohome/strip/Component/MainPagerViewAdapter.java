package am.doit.dohome.strip.Component;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The main screen's pages, in list order. Pages keep their views once built: BT_MediaFragment
 * builds its tab pager only once.
 */
public class MainPagerViewAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mPages;

    public MainPagerViewAdapter(FragmentManager fm, List<Fragment> pages) {
        super(fm);
        mPages = pages;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mPages.get(position);
    }

    /** A page restored after the activity is recreated takes its place in the list. */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment page = (Fragment) super.instantiateItem(container, position);
        mPages.set(position, page);
        return page;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    }
}
