/*
 * Exercises color-picker widgets. One ColorWheelPicker takes its color style (RGB, CCT, WB) and
 * picker style (ring, wheel, wheel with ring) from two radio groups. A third radio group opens
 * MyColorPickerPopupView popups, and six preset MyColorBlock views set the wheel's color from
 * Constants.COLOR. All radio groups share one onCheckedChanged switch keyed by button id, and a
 * further tab group only shows a toast per tab. Clicking a preset forces the RGB style first and
 * moves the selection mark to that block; the top bar closes the screen or opens ViewTestActivity.
 */
package am.doit.dohome.strip.Activity;

import am.doit.dohome.strip.Base.BaseActivity;
import am.doit.dohome.strip.Global.Constants;
import am.doit.dohome.strip.MyView.ColorWheelPicker;
import am.doit.dohome.strip.MyView.MyCenterPopupView;
import am.doit.dohome.strip.MyView.MyColorBlock;
import am.doit.dohome.strip.MyView.MyColorPickerPopupView;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Utils.MyStatusBarUtil;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lxj.xpopup.XPopup;

import java.util.ArrayList;

public class TestActivity extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, MyCenterPopupView.Listener{

    /**
     * The single color wheel that every style change and preset color is applied to.
     */
    private ColorWheelPicker mColorWheelPicker;
    private RadioGroup mTabGroup, mPickerPopupGroup,
            mPickerStyleGroup, mColorStyleGroup;
    /**
     * Index of the checked color style: 0 for RGB, 1 for CCT, 2 for WB. Any non-zero value makes a
     * preset click switch the wheel back to RGB.
     */
    private int mColorStyleIndex = 0;
    /**
     * Index of the checked picker style: 0 for ring, 1 for wheel, 2 for wheel with ring.
     */
    private int mPickerStyleIndex = 0;
    /**
     * Index from 0 to 5 into mColorBlockList and Constants.COLOR; block 0 starts selected.
     */
    private int mColorBlockSelected = 0;
    private ArrayList<MyColorBlock> mColorBlockList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_test);
        viewInit();
    }

    private void viewInit(){

        MyStatusBarUtil.setLightStatusBar(this, true);  // 设置状态栏样式（白底黑字）

        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.topbar_decoration).setVisibility(View.GONE);
        TextView title = findViewById(R.id.topbar_title);
        title.setTextColor(Color.WHITE);
        title.setText("About");
        ImageView back = findViewById(R.id.topbar_left);
        back.setImageResource(R.drawable.topbar_back_white);
        back.setOnClickListener(this);
        findViewById(R.id.topbar_right).setOnClickListener(this);

        mTabGroup = findViewById(R.id.test_for_group);
        // Checks are set before the listener is attached, so starting on tab 03 shows no toast.
        // The same order below keeps the initial picker-style and color-style checks from calling
        // into the wheel.
        mTabGroup.clearCheck();
        mTabGroup.check(R.id.test_button_03);
        mTabGroup.setOnCheckedChangeListener(this);

        mColorWheelPicker = findViewById(R.id.test_for_color_wheel_picker);

        mPickerPopupGroup = findViewById(R.id.test_for_popupViews);
        mPickerPopupGroup.clearCheck();
        // Left unchecked so that any of the three popup buttons fires a change.
        mPickerPopupGroup.setOnCheckedChangeListener(this);

        mPickerStyleGroup = findViewById(R.id.test_for_picker_style);
        mPickerStyleGroup.clearCheck();
        mPickerStyleGroup.check(R.id.picker_style_wheel_ring);
        mPickerStyleGroup.setOnCheckedChangeListener(this);

        mColorStyleGroup = findViewById(R.id.test_for_color_style);
        mColorStyleGroup.clearCheck();
        mColorStyleGroup.check(R.id.color_style_rgb);
        mColorStyleGroup.setOnCheckedChangeListener(this);

        mColorBlockList = new ArrayList<>();
        mColorBlockList.add(findViewById(R.id.perset_color_01));
        mColorBlockList.add(findViewById(R.id.perset_color_02));
        mColorBlockList.add(findViewById(R.id.perset_color_03));
        mColorBlockList.add(findViewById(R.id.perset_color_04));
        mColorBlockList.add(findViewById(R.id.perset_color_05));
        mColorBlockList.add(findViewById(R.id.perset_color_06));
        // Relies on exactly six blocks having been added and on Constants.COLOR having at least
        // six entries. Each block gets its preset color and this activity as click listener, and
        // only block 0 is marked selected.
        for(int i = 0; i < 6; i++){
            mColorBlockList.get(i).setColor(Constants.COLOR[i]);
            mColorBlockList.get(i).setSelected(i == mColorBlockSelected);
            mColorBlockList.get(i).setOnClickListener(this);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId){
            case R.id.picker_popup_ring: {
                // Each popup button builds a fresh popup with this activity as its listener,
                // passing 0, 1 or 2 for the ring, wheel and wheel/ring buttons.
                MyColorPickerPopupView pickerPopupView = new MyColorPickerPopupView(this,
                        "\u8272\u73af\u98ce\u683c",0, this);
                new XPopup.Builder(this).asCustom(pickerPopupView).show();
                // Unchecking lets the user press the same button again; the resulting callback
                // with id -1 matches no case.
                mPickerPopupGroup.clearCheck();
            }break;
            case R.id.picker_popup_wheel: {
                MyColorPickerPopupView pickerPopupView = new MyColorPickerPopupView(this,
                        "\u8272\u76d8\u98ce\u683c",1, this);
                new XPopup.Builder(this).asCustom(pickerPopupView).show();
                mPickerPopupGroup.clearCheck();
            }break;
            case R.id.picker_popup_wheelring: {
                MyColorPickerPopupView pickerPopupView = new MyColorPickerPopupView(this,
                        "\u8272\u76d8/\u8272\u73af",2, this);
                new XPopup.Builder(this).asCustom(pickerPopupView).show();
                mPickerPopupGroup.clearCheck();
            }break;
            case R.id.color_style_rgb:{
                mColorWheelPicker.SetColorStyle(ColorWheelPicker.ColorStyle.RGB, 0);
                mColorStyleIndex = 0;
            }break;
            case R.id.color_style_wb:{
                mColorWheelPicker.SetColorStyle(ColorWheelPicker.ColorStyle.WB, 0);
                // WB stores index 2 and CCT stores 1, which is not the order of the cases here.
                mColorStyleIndex = 2;
            }break;
            case R.id.color_style_cct:{
                mColorWheelPicker.SetColorStyle(ColorWheelPicker.ColorStyle.CCT, 0);
                mColorStyleIndex = 1;
            }break;
            case R.id.picker_style_ring:{
                mColorWheelPicker.SetPickerStyle(ColorWheelPicker.PickerStyle.RING);
                mPickerStyleIndex = 0;
            }break;
            case R.id.picker_style_wheel:{
                mColorWheelPicker.SetPickerStyle(ColorWheelPicker.PickerStyle.WHEEL);
                mPickerStyleIndex = 1;
            }break;
            case R.id.picker_style_wheel_ring:{
                mColorWheelPicker.SetPickerStyle(ColorWheelPicker.PickerStyle.WHEEL_RING);
                mPickerStyleIndex = 2;
            }break;
            case R.id.test_button_01:
                ToastUtil.showToast(this, "Tab_01 \u70b9\u51fb\u4e8b\u4ef6");
                break;
            case R.id.test_button_02:
                ToastUtil.showToast(this, "Tab_02 \u70b9\u51fb\u4e8b\u4ef6");
                break;
            case R.id.test_button_03:
                ToastUtil.showToast(this, "Tab_03 \u70b9\u51fb\u4e8b\u4ef6");
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // Only the two top-bar icons and the six color blocks use this listener, so any other id
        // is a color block.
        if(v.getId() == R.id.topbar_left){
            finish();
        }else if(v.getId() == R.id.topbar_right) {
            startActivity(new Intent(this, ViewTestActivity.class));
        }else{ // Color Block
            // Presets are applied in RGB, so a wheel in CCT or WB style is switched back first.
            // The check() call also re-enters onCheckedChanged, which sets RGB again.
            if(mColorStyleIndex != 0){
                mColorWheelPicker.SetColorStyle(ColorWheelPicker.ColorStyle.RGB, 0);
                mColorStyleIndex = 0;
                mColorStyleGroup.clearCheck();
                mColorStyleGroup.check(R.id.color_style_rgb);
            }

            // Maps the clicked block to its index; for example, perset_color_04 gives 3 and so
            // Constants.COLOR[3].
            switch (v.getId()){
                case R.id.perset_color_01: mColorBlockSelected = 0; break;
                case R.id.perset_color_02: mColorBlockSelected = 1; break;
                case R.id.perset_color_03: mColorBlockSelected = 2; break;
                case R.id.perset_color_04: mColorBlockSelected = 3; break;
                case R.id.perset_color_05: mColorBlockSelected = 4; break;
                case R.id.perset_color_06: mColorBlockSelected = 5; break;
            }
            // Marks only the chosen block as selected, which clears the previous selection.
            for(int i = 0; i < 6; i++){
                mColorBlockList.get(i).setSelected(i == mColorBlockSelected);
            }
            mColorWheelPicker.setColorByInt(Constants.COLOR[mColorBlockSelected]);

        }
    }

    /**
     * Confirming or clicking inside a popup does nothing on this screen.
     */
    @Override
    public void onConfirm(boolean fromPopupItemClick, View clickView) {

    }

    @Override
    public void onViewClick(View v) {
    }

}
