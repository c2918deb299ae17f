/*
 * Collects written feedback and optional contact details and sends them to a web endpoint.
 * viewInit wires the top bar, attaches a TextWatcher that keeps a character counter, caps the text
 * at 300 characters and enables the submit button only while text exists, and builds the app info
 * string once. Pressing submit trims both fields and calls SubmitFeedback, which builds a GET URL,
 * queues it on a shared OkHttp client and reports the outcome with a toast from the callback
 * thread.
 */
package am.doit.dohome.strip.Activity;

import am.doit.dohome.strip.Base.BaseActivity;
import am.doit.dohome.strip.BuildConfig;
import am.doit.dohome.strip.Global.GlobalApplication;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.MyStatusBarUtil;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener{
    private TextView tvTextNum;
    private EditText edFeedbak;     //建议
    private EditText edPhoneEmail;
    private TextView tvSubmit;

    private String mAppInfo;
    private OkHttpClient mOkHttpClient;

    /**
     * The date pattern comes from a string resource, so the application context must already exist
     * when this class first loads; the formatter is static and shared by every instance.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(GlobalApplication.getContext().getString(R.string.simple_data_format));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bt_feedback);

        viewInit();
    }

    private void viewInit() {
        MyStatusBarUtil.setLightStatusBar(this, true);
        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        TextView tvTitle = findViewById(R.id.topbar_title);
        tvTitle.setTextColor(getResources().getColor(R.color.myTextColor));
        tvTitle.setText(R.string.feedback);
        ImageView ivLeft = findViewById(R.id.topbar_left);
        ivLeft.setImageResource(R.drawable.topbar_back_black);
        ivLeft.setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);

        edFeedbak = findViewById(R.id.et_feedback_input);
        edFeedbak.addTextChangedListener(watcher);

        edPhoneEmail= findViewById(R.id.et_phone_email_input);
        tvTextNum = findViewById(R.id.et_feedback_text_num);

        tvSubmit = findViewById(R.id.btn_feedback_submit);
        tvSubmit.setOnClickListener(this);

        // For version 1.0.7 build 6 this gives "DoHomeStrip_V1.0.7(build:6)", sent as the AppInfo
        // parameter on every submit.
        mAppInfo = String.format("DoHomeStrip_V%1$s(build:%2$d)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.topbar_left:
                finish();
                break;

            case R.id.btn_feedback_submit:
                // The button is enabled by the untrimmed length, so feedback of only spaces still
                // gets here and is sent as an empty value.
                String feedback = edFeedbak.getText().toString().trim();
                String contact = edPhoneEmail.getText().toString().trim();
                SubmitFeedback(contact, feedback, mAppInfo);
                break;

            default:
                break;
        }
    }

    // Sends the feedback as query parameters of a GET request
    private void SubmitFeedback(String Contact, String Feedback, String AppInfo) {
        // Parameters are appended in a fixed order: Contact, Feedback, Time, AppInfo. The two
        // user-typed values go through Uri.encode so that spaces, "&" or "=" in them cannot split
        // the query.
        StringBuilder url = new StringBuilder("http://feedback.example/api/feedback.php?");

        url.append("Contact=");
        url.append(Uri.encode(Contact));

        url.append("&");
        url.append("Feedback=");
        url.append(Uri.encode(Feedback));

        url.append("&");
        url.append("Time=");
        url.append(TIME_FORMAT.format(new Date()));

        url.append("&");
        url.append("AppInfo=");
        url.append(AppInfo);

        MyLogUtil.e(MyLogUtil.TEST, "=== === Url= " + url.toString());

        final Request request = new Request.Builder()
                .get()
                .url(url.toString())
                .build();

        // The client is fetched from GlobalApplication on the first submit and reused for later
        // submits from this screen.
        if (mOkHttpClient == null)
            mOkHttpClient = GlobalApplication.getOkHttpClient();

        // enqueue returns at once, and OkHttp runs both callbacks on a background thread, which is
        // why they use showToastInThread rather than touching the UI directly.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached when no response arrives at all, for example with no network.
                ToastUtil.showToastInThread(FeedBackActivity.this, R.string.action_failed);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can only be read once, so it is read into a string before logging and
                // checking it.
                String respString = response.body().string();
                MyLogUtil.e(MyLogUtil.TEST, "=== === Res= " + respString);

                // Success is a plain substring test, not JSON parsing: {"code":200,...} counts as
                // success, while {"code": 200} with a space counts as failure.
                if (respString.contains("\"code\":200")) {
                    ToastUtil.showToastInThread(FeedBackActivity.this, R.string.action_ok);
                } else {
                    ToastUtil.showToastInThread(FeedBackActivity.this, R.string.action_failed);
                }
            }
        });
    }

    /**
     * Created as a field initializer, so it already exists when viewInit attaches it.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // s is the whole current text, so its length is the character count shown as, for
            // example, "42/300".
            int number = s.length();
            if (number <=300) {
                tvTextNum.setText(number + "/300");
            } else {
                // Pasting to reach 305 characters truncates the text to 300; setText then calls
                // onTextChanged again with 300, and that second pass updates the counter to
                // "300/300".
                String str = edFeedbak.getText().toString();
                str = str.substring(0, 300);
                edFeedbak.setText(str);
                // Puts the cursor at the end, because setText would otherwise move it to the
                // start.
                edFeedbak.setSelection(edFeedbak.length());
            }

            // Runs on every change, including the nested call caused by truncation, so the button
            // always matches the final length.
            if (number > 0){
                tvSubmit.setEnabled(true);
                tvSubmit.setBackgroundResource(R.drawable.round_rect_bg_33bbff);
            } else {
                tvSubmit.setEnabled(false);
                tvSubmit.setBackgroundResource(R.drawable.round_rect_bg_e6e6e6);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
