/*
 * Full-screen popup that lets the user tune a red, green and blue colour with three sliders and
 * sends every change live to the connected Bluetooth devices. Slider positions are on a 0-100
 * scale; AdjustProgress turns them into 0-255 channel values and refuses to let all three reach
 * zero. The preview swatch and value labels follow each change. The save control dismisses the
 * popup and hands the final colour and brightness to the listener. The back control only
 * dismisses.
 */
package am.doit.dohome.strip.MyView;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.BLE.BleManager;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lxj.xpopup.impl.FullScreenPopupView;

public class ColorSetupFullSceenPopup extends FullScreenPopupView implements SeekBar.OnSeekBarChangeListener, View.OnClickListener{

    private BTControlActivity mActivity;
    private SeekBar redSlider;
    private SeekBar blueSlider;
    private SeekBar greenSlider;
    private TextView redVal;
    private TextView greenVal;
    private TextView blueVal;

    /**
     * The init values are the colour the popup opened with; the cur values track the sliders and
     * are what gets sent and saved.
     */
    private int initR;
    private int initG;
    private int initB;
    private int curBr;
    private int curR;
    private int curG;
    private int curB;
    private ImageView sampleView;

    private long lastSendTime=0;
    private Listener mListener = null;

    public ColorSetupFullSceenPopup(BTControlActivity context, int r, int g, int b, int br, Listener listener) {
        super(context);
        mActivity = context;
        initR=r;
        initG=g;
        initB=b;
        // A brightness of 0 becomes 1.
        if(br==0)
            br=1;
        curBr=br;
        // Works on the colour it is given; the brightness goes to the strips on its own.
        curR=initR;
        curG=initG;
        curB=initB;
        mListener = listener;
    }


    @Override
    protected void onCreate() {
        super.onCreate();
        initTopbar(false);

        redSlider=findViewById(R.id.color_popup_red_slider);
        blueSlider=findViewById(R.id.color_popup_blue_slider);
        greenSlider=findViewById(R.id.color_popup_green_slider);
        // Channel values are mapped to slider percent with truncation: 200 becomes 78, and 78 maps
        // back to 198, so a slider round trip can shift a channel slightly.
        redSlider.setProgress((int)(initR*100f/255f));
        greenSlider.setProgress((int)(initG*100f/255f));
        blueSlider.setProgress((int)(initB*100f/255f));
        // Listeners are attached only after the initial setProgress calls, so those calls do not
        // reach onProgressChanged while the value labels and sampleView are still unassigned.
        redSlider.setOnSeekBarChangeListener(this);
        greenSlider.setOnSeekBarChangeListener(this);
        blueSlider.setOnSeekBarChangeListener(this);
        // The tag is the channel number AdjustProgress switches on: 1 red, 2 green, 3 blue.
        redSlider.setTag(1);
        greenSlider.setTag(2);
        blueSlider.setTag(3);
        redVal=findViewById(R.id.color_popup_red_value);
        greenVal=findViewById(R.id.color_popup_green_value);
        blueVal=findViewById(R.id.color_popup_blue_value);

        redVal.setText(""+initR);
        greenVal.setText(""+initG);
        blueVal.setText(""+initB);

        sampleView= findViewById(R.id.bt_color_preview);
        sampleView.setBackgroundColor(Color.argb(255,initR, initG, initB));
    }

    private int getShadowColor(){
        // Maps brightness 0-100 to an alpha of 50-200; brightness 100 gives 200, and the minimum
        // brightness 1 gives 1.5 truncated, plus 50, so 51.
        int alpha = (int)(150.0f * (curBr/100.0f)) + 50;
        return Color.argb(alpha,curR, curG, curB);
    }

    public void initTopbar(boolean dark) {
        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.topbar_decoration).setVisibility(View.GONE);
        TextView title = findViewById(R.id.topbar_title);
        title.setTextColor(dark ? Color.BLACK : Color.WHITE);
        title.setText(R.string.rgb_adjust);
        ImageView leftIcon = findViewById(R.id.topbar_left);
        leftIcon.setImageResource(dark ? R.drawable.topbar_back_black : R.drawable.topbar_back_white);
        leftIcon.setOnClickListener(this);
        TextView rightTextView = findViewById(R.id.topbar_right_text);
        rightTextView.setTextColor(dark?Color.BLACK:Color.WHITE);
        rightTextView.setOnClickListener(this);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(mActivity.getString(R.string.save));
        ImageView rightIcon = findViewById(R.id.topbar_right);
        rightIcon.setImageResource(dark ? R.drawable.ic_selected : R.drawable.ic_unselected);
        rightIcon.setOnClickListener(this);
        // Only the save text is visible; the right icon is hidden but leads to the same branch in
        // onClick.
        rightIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.topbar_left:
                // Back dismisses without calling the listener, so the colours already sent during
                // sliding are not reported.
                dismiss();
                break;

            case R.id.topbar_right:
            case R.id.topbar_right_text:
                dismiss();
                if(mListener!=null)
                    mListener.onColorChanged(curR, curG, curB, curBr, true);
                break;

            default:
                break;
        }
    }
    //region SeekBar interface methods
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // This runs for every progress step whether or not the user caused it, so each step sends
        // a colour command to every device returned by getConnetedDevices.
        AdjustProgress((int)seekBar.getTag(),i);
        sampleView.setBackgroundColor(Color.argb(255, curR, curG, curB));
        BleManager.getInstance().ColorAdjust(mActivity.getConnetedDevices(), curR,curG,curB,0,0,0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The final slider position is applied and sent once more when the drag ends.
        AdjustProgress((int)seekBar.getTag(),seekBar.getProgress());
        sampleView.setBackgroundColor(Color.argb(255, curR, curG, curB));
        BleManager.getInstance().ColorAdjust(mActivity.getConnetedDevices(), curR,curG,curB,0,0,0);
    }
    //endregion

    // Keeps at least one channel non-zero so the color never becomes fully black
    public int AdjustProgress(int channel, int val){
        if (channel==1){ //red
            // The integer math truncates: 50 gives 50*255/100 = 127. Moving red to 0 while green
            // and blue are already 0 sets red to 1 instead.
            curR =val*255/100;
            if(curG==0 &&curB==0 && curR==0){
                curR =1;
                val=1;
            }
            redVal.setText(""+ curR);
        }else if(channel==2){
            curG =val*255/100;
            if(curR==0 &&curB==0 && curG==0){
                curG =1;
                val=1;
            }
            greenVal.setText(""+ curG);
        }else if(channel==3){
            curB =val*255/100;
            if(curG==0 &&curR==0 && curB==0){
                curB =1;
                val=1;
            }
            blueVal.setText(""+ curB);
        }
        return val;
    }

    public void setListener(Listener listener){
        mListener=listener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.my_xpopup_color_set;
    }

    public interface Listener{
        void onColorChanged(int r, int g, int b, int br, boolean confirmed);
    }

}
