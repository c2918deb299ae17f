/*
 * Builds a centered popup on XPopup's CenterPopupView from a base layout that has a top bar and a
 * content frame for subclasses to fill. In onCreate the top bar is styled light, then setContent()
 * supplies either a layout id to inflate or a ready View to add. Only after that is initContent()
 * called, so subclasses can find their views inside ContentView. Clicks on the top bar's back and
 * right icons go to the Listener's onConfirm and then close the popup, and other clicks go to
 * onViewClick.
 */
package am.doit.dohome.strip.MyView;

import am.doit.dohome.strip.R;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.CenterPopupView;

public abstract class MyCenterPopupView extends CenterPopupView implements View.OnClickListener {

    /**
     * Layout returned to the library as the popup body; a replacement set through setPopupLayout
     * must still contain the top bar ids and my_center_base_content_view, because onCreate and
     * initTopbar look them up.
     */
    protected int mPopupLayout = R.layout.my_xpopup_center_base;

    @Override
    protected int getImplLayoutId() {
        return mPopupLayout;
    }

    private String mTitleDes;
    private TextView mTitle;

    /**
     * Frame that holds the subclass content; it is assigned in onCreate and is null before then.
     */
    public FrameLayout ContentView;

    public interface Listener {
        void onViewClick(View v);

        /**
         * isRight is true for the right icon and false for the back icon, and onClick dismisses
         * the popup after either call.
         */
        void onConfirm(boolean isRight, View v);
    }

    /**
     * May be null; every callback site checks for null before calling it.
     */
    private Listener mListener = null;
    private Context mContext;

    public MyCenterPopupView(@NonNull Context context, Listener listener) {
        super(context);
        mContext = context;
        mListener = listener;
    }

    /**
     * The title is only stored here and is shown later by initTopbar through SetTitle; null or
     * empty hides the title view.
     */
    public MyCenterPopupView(@NonNull Context context, String title, Listener listener) {
        super(context);
        mContext = context;
        mTitleDes = title;
        mListener = listener;
    }

    protected abstract void initContent();

    /**
     * Must return an Integer layout id or a View, or onCreate throws ClassCastException. It is
     * called two or three times per creation, so it should return the same value each time; a View
     * is added from the last call.
     */
    protected abstract Object setContent();

    public void setPopupLayout(int id) {
        mPopupLayout = id;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Always the light style here: white title, white icons and white right text.
        initTopbar(false);
        ContentView = findViewById(R.id.my_center_base_content_view);
        if (setContent() instanceof Integer) {
            LayoutInflater.from(mContext).inflate((int) setContent(), ContentView);
        } else if (setContent() instanceof View) {
            ContentView.addView((View) setContent());
        } else {
            throw new ClassCastException("type of setContent() must be int or View!");
        }
        // Runs after the content is attached, so the subclass's lookups in ContentView succeed.
        initContent();
    }

    public void initTopbar(boolean isDark) {
        findViewById(R.id.topbar_root).setOnClickListener(this);
        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        mTitle = findViewById(R.id.topbar_title);
        mTitle.setTextColor(isDark ? Color.BLACK : Color.WHITE);
        // Re-applies a title stored before the views existed, now that mTitle is set.
        SetTitle(mTitleDes);
        ImageView leftView = findViewById(R.id.topbar_left);
        leftView.setImageResource(isDark ? R.drawable.topbar_back_black : R.drawable.topbar_back_white);
        leftView.setOnClickListener(this);
        ImageView rightView = findViewById(R.id.topbar_right);
        rightView.setImageResource(isDark ? R.drawable.topbar_add_black : R.drawable.topbar_add_white);
        rightView.setOnClickListener(this);
        TextView rightTextView = findViewById(R.id.topbar_right_text);
        rightTextView.setTextColor(isDark ? Color.BLACK : Color.WHITE);
        rightTextView.setOnClickListener(this);
        rightTextView.setVisibility(View.VISIBLE);
        // INVISIBLE hides the right icon but keeps its space, while the right text is shown in its
        // place.
        rightView.setVisibility(View.INVISIBLE);
    }

    /**
     * Before initTopbar runs, mTitle is null, so this only stores the text and returns; initTopbar
     * shows it later.
     */
    public void SetTitle(String Des) {
        mTitleDes = Des;
        if (mTitle == null) {
            return;
        }
        if (mTitleDes != null && !mTitleDes.equals("")) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(mTitleDes);
        } else {
            mTitle.setVisibility(View.GONE);
        }
    }

    //click topbar
    @Override
    public void onClick(View v) {
        // topbar_root and topbar_right_text fall to default, which reports onViewClick and leaves
        // the popup open.
        switch (v.getId()) {
            case R.id.topbar_left:
                //back
                if (mListener != null) mListener.onConfirm(false, v);
                dismiss();
                break;
            case R.id.topbar_right:
                //add
                if (mListener != null) mListener.onConfirm(true, v);
                dismiss();
                break;
            default:
                if (mListener != null) mListener.onViewClick(v);
                break;
        }
    }
}
