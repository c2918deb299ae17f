// Stand-in for corepage's BaseActivity (cn.edu.zafu.corepage.base): a FragmentActivity whose content view is the
// app's shared top bar above a container, where openPage shows the fragment registered in CoreConfig.
package cn.edu.zafu.corepage.base;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import am.doit.dohome.strip.R;
import cn.edu.zafu.corepage.core.CoreAnim;
import cn.edu.zafu.corepage.core.CoreConfig;

public class BaseActivity extends FragmentActivity {
    private int containerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored page looks for the container id it had, so the id is kept across recreation.
        containerId = savedInstanceState != null ? savedInstanceState.getInt("corepage:container") : View.generateViewId();
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        getLayoutInflater().inflate(R.layout.layout_topbar, root, true);
        FrameLayout container = new FrameLayout(this);
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("corepage:container", containerId);
    }

    public Fragment openPage(String pageName, Bundle args, CoreAnim anim) {
        String className = CoreConfig.getPageClass(pageName);
        if (className == null) throw new IllegalArgumentException("Page not registered: " + pageName);
        Fragment page = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), className);
        page.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(containerId, page, pageName).commitNow();
        return page;
    }
}
