package am.doit.dohome.strip.MyView;

import am.doit.dohome.strip.R;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.lxj.xpopup.interfaces.OnInputConfirmListener;

/**
 * A text field prefilled with content and showing hint. The topbar's confirm text hands the text
 * to the listener and closes the popup; the back icon closes it without confirming.
 */
public class MyInputCenterPopupView extends MyCenterPopupView {
    private final String mContent;
    private final String mHint;
    private OnInputConfirmListener mInputConfirmListener;
    private EditText mInput;

    public MyInputCenterPopupView(@NonNull Context context, String title, String content, String hint) {
        super(context, title, null);
        mContent = content;
        mHint = hint;
    }

    public void setInputConfirmListener(OnInputConfirmListener listener) {
        mInputConfirmListener = listener;
    }

    @Override
    protected Object setContent() {
        return R.layout.my_xpopup_input_content;
    }

    @Override
    protected void initContent() {
        mInput = ContentView.findViewById(R.id.my_xpopup_input_edit);
        mInput.setText(mContent);
        mInput.setHint(mHint);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topbar_right_text) {
            if (mInputConfirmListener != null) mInputConfirmListener.onConfirm(mInput.getText().toString());
            dismiss();
        } else {
            super.onClick(v);
        }
    }
}
