/*
 * Shows the app's about screen. onCreate sets the layout, then viewInit restyles the shared top
 * bar for white text on a transparent background, fills in the version line and makes the privacy
 * and feedback labels underlined and clickable. Every click goes to the single onClick, which
 * switches on the view id: the back icon closes the screen, privacy opens SpeakerActivity with a
 * title, and feedback opens FeedBackActivity.
 */
package am.doit.dohome.strip.Activity;

import am.doit.dohome.strip.Base.BaseActivity;
import am.doit.dohome.strip.BuildConfig;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Utils.MyStatusBarUtil;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bt_about);
        // viewInit has to run after setContentView, because the findViewById calls inside it can
        // only find views once the layout is inflated.
        viewInit();
    }

    private void viewInit(){
        MyStatusBarUtil.setLightStatusBar(this, true);
        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.topbar_decoration).setVisibility(View.GONE);
        TextView tvTitle = findViewById(R.id.topbar_title);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setText("About");
        ImageView ivLeft = findViewById(R.id.topbar_left);
        ivLeft.setImageResource(R.drawable.topbar_back_white);
        ivLeft.setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);

        TextView tvAppVersion = findViewById(R.id.bt_app_version);
        tvTitle.setTextColor(Color.WHITE);
        // With VERSION_NAME "1.0.7" and VERSION_CODE 6 this shows "Version 1.0.7 | Build 6"; the
        // %2$d slot needs the int code, not a string.
        tvAppVersion.setText(String.format("Version %1$s | Build %2$d", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

        TextView tvAppPrivacy = findViewById(R.id.bt_app_privacy);
        tvAppPrivacy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        // Both labels share this activity as listener, so their ids must have a case in onClick to
        // do anything.
        tvAppPrivacy.setOnClickListener(this);

        TextView tvFeedback = findViewById(R.id.bt_app_feedback);
        tvFeedback.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tvFeedback.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.topbar_left:
                finish();
                break;

            case R.id.bt_app_privacy:
                // The title is not a top-level extra: it sits under "title" inside a nested Bundle
                // stored under the key "bundle", so the receiving screen must unwrap that Bundle
                // first.
                Intent privacyIntent = new Intent(AboutActivity.this, SpeakerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.privacy));
                privacyIntent.putExtra("bundle", bundle);
                startActivity(privacyIntent);
                break;

            case R.id.bt_app_feedback:
                startActivity(new Intent(AboutActivity.this, FeedBackActivity.class));
                break;

            default:
                break;
        }
    }
}
