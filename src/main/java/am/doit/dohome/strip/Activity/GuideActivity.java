/*
 * Shows the user guide as a swipeable banner of nine drawable images. initView styles the top bar
 * and finds the banner, and initData then fills mGuideImages and passes it to the banner along
 * with a holder factory, so initView must run first. For each page, LocalImageHolderView's
 * createView makes an ImageView and UpdateUI loads that page's drawable id into it with Glide.
 * getResId is a standalone reflection helper that onCreate does not call.
 */
package am.doit.dohome.strip.Activity;

import am.doit.dohome.strip.Base.BaseActivity;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Utils.MyStatusBarUtil;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import banner.ecar.com.ecarbannerlib.ConvenientBanner;
import banner.ecar.com.ecarbannerlib.holder.CBViewHolderCreator;
import banner.ecar.com.ecarbannerlib.holder.Holder;

import com.bumptech.glide.Glide;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class GuideActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The array order is the page order; nine entries give nine pages and nine indicator dots.
     */
    public static final int[] IMAGE = {R.drawable.guide_1, R.drawable.guide_2,
            R.drawable.guide_3, R.drawable.guide_4,
            R.drawable.guide_5, R.drawable.guide_6,
            R.drawable.guide_7, R.drawable.guide_8, R.drawable.guide_9};

    private ArrayList<Integer> mGuideImages = new ArrayList<Integer>();
    private ConvenientBanner mGuideBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bt_guide);

        initView();
        initData();
    }

    private void initView() {
        MyStatusBarUtil.setLightStatusBar(this, true);
        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.topbar_decoration).setVisibility(View.GONE);
        TextView tvTitle = findViewById(R.id.topbar_title);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setText(R.string.title_guide);
        ImageView ivLeft = findViewById(R.id.topbar_left);
        ivLeft.setImageResource(R.drawable.topbar_back_white);
        ivLeft.setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);

        mGuideBanner = findViewById(R.id.bt_user_guide_banner);
    }

    private void initData() {
        // Each id is boxed into the list because the banner's page data is a list of Integer.
        for (int i = 0; i < IMAGE.length; i++) {
            mGuideImages.add(IMAGE[i]);
        }

        // setPages returns the banner, so the indicator drawables and their centred alignment are
        // set in the same chain on that banner.
        mGuideBanner.setPages(new CBViewHolderCreator<LocalImageHolderView>() {
            @Override
            public LocalImageHolderView createHolder() {
                return new LocalImageHolderView();
            }
        }, mGuideImages)
        .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused})
        .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
    }

    /**
     * Each holder keeps the single ImageView made in createView, so createView must run before
     * UpdateUI fills it.
     */
    class LocalImageHolderView implements Holder<Integer>{
        private ImageView imageView;
        @Override
        public View createView(Context context) {
            imageView = new ImageView(context);
            // CENTER draws the image at its own size without scaling, cropping it if it is larger
            // than the page.
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, final int position, Integer data) {
            // data is a drawable resource id, which Glide loads asynchronously; position is not
            // used.
            Glide.with(context).load(data).into(imageView);
        }
    }

    /**
     * Reads a static int field by name through reflection, for example getResId("guide_1",
     * R.drawable.class) returns that drawable's id. Passing the Field itself as the instance has
     * no effect for a static field. Any failure, such as an unknown name or a field that is not an
     * int, prints the stack trace and returns -1.
     */
    public static int getResId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);

            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.topbar_left:
                finish();
                break;

            default:
                break;
        }
    }
}
