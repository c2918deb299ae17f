/*
 * Shows the activity_test_view layout and nothing more; initView and initData, called in that
 * order from onCreate, are both empty.
 */
package am.doit.dohome.strip.Activity;

import am.doit.dohome.strip.Base.BaseActivity;
import am.doit.dohome.strip.R;

import android.os.Bundle;

public class ViewTestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_view);

        initView();
        initData();
    }

    private void initView(){}

    private void initData(){
    }

}
