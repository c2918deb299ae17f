package am.doit.dohome.strip.Base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A page of a ViewPager. The layout from setContentView() is inflated into mRootView; initView()
 * and initData() run before the subclass's onActivityCreated body. Once the view is built, the
 * first time the page is shown runs OnLazyLoadOnlyOnce(), and every change between shown and
 * hidden (the pager's user-visible hint) is reported through HandleFragmentVisible.
 */
public abstract class BaseFragment extends Fragment {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    protected FragmentActivity mActivity;
    protected Context mContext;
    protected View mRootView;

    private boolean mViewReady, mShown, mLoaded;

    protected abstract int setContentView();

    protected void initView() {}

    protected void initData() {}

    protected void OnLazyLoadOnlyOnce() {}

    protected void HandleFragmentVisible(boolean isVisible) {}

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(setContentView(), container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
    }

    /**
     * Runs after the subclass's onActivityCreated body, so the page is complete here.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        mViewReady = true;
        checkVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        checkVisible();
    }

    private void checkVisible() {
        final boolean visible = getUserVisibleHint();
        if (!mViewReady || visible == mShown) return;
        mShown = visible;
        if (visible && !mLoaded) {
            mLoaded = true;
            OnLazyLoadOnlyOnce();
        }
        // Posted, so a pager built just now (Media, TimeTask) has laid out its child pages first.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mViewReady) HandleFragmentVisible(visible);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mViewReady = false;
        mShown = false;
    }
}
