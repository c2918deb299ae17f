/*
 * Drives the real main screen under Robolectric and checks both the frames the strip receives and
 * what the colour page shows. Each test starts from open(), which launches the screen joined to
 * one strip and discards the frames sent during start-up. After that, sent() returns only the
 * frames sent since its previous call, tracked by the static counter seen, so a test reads frames
 * step by step. The touch helpers turn view-local coordinates into touches dispatched at the root,
 * and fill() reads a block's colour by intercepting its drawing.
 */
package am.doit.dohome.strip;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Component.ColorValueBtn;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.MyView.ColorSetupFullSceenPopup;
import standin.LedStrips;

/** The colour page (BT_ColorFragment, its RGB popup and the colour wheel) on the main screen, with one strip. */
@RunWith(RobolectricTestRunner.class)
public class ColorPageTest {
    /**
     * Identifies the one strip: launch joins it, and sent() reads its frames by it.
     */
    static final String STRIP = "C4:4F:33:00:00:01";
    BTControlActivity main;
    /**
     * Index of the first frame not yet returned by sent(). It is static so the static helpers
     * share it, and launch resets it.
     */
    static int seen;

    @Before
    public void open() {
        main = launch();
        // Drops the frames sent while the screen started.
        sent();
    }

    static BTControlActivity launch() {
        seen = 0;
        return ready(Host.launch(STRIP));
    }

    /** Waits until this main screen has joined the strip. */
    static BTControlActivity ready(BTControlActivity a) {
        Host.until(() -> a.getConnetedDevices() != null && !a.getConnetedDevices().isEmpty());
        return a;
    }

    /** The 7-byte payloads of the frames the strip got since the last call. */
    static List<String> sent() {
        // Runs pending main-thread work first, so frames posted by the last action are counted.
        Host.idle(0);
        List<String> all = LedStrips.framesOf(STRIP), out = new ArrayList<>();
        // Characters 4 to 17 of each frame are the 7-byte payload the tests compare. min(seen,
        // size) gives an empty sublist instead of an exception when the list holds fewer frames
        // than seen.
        for (String f : all.subList(Math.min(seen, all.size()), all.size())) out.add(f.substring(4, 18));
        seen = all.size();
        return out;
    }

    static String rgb(int c) {
        // Colour payload: 03, the 24-bit colour, then three zero bytes. 0xFF00FF00 gives
        // "0300FF00000000", and the mask drops the alpha byte.
        return String.format("03%06X000000", c & 0xFFFFFF);
    }

    /** One touch event at (x, y) inside the view, dispatched to the screen. */
    static void touch(View v, int action, float x, float y) {
        int[] at = new int[2];
        // Converts view-local coordinates to window coordinates, which the root view expects.
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        v.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** Touches down at the first x, moves through the next ones and lifts at the last, across the middle of the view. */
    static void slide(View v, float... xs) {
        // slide(red, 0, 0) gives DOWN at 0 and UP at 0. Each value between the first and last adds
        // a MOVE.
        for (int i = 0; i < xs.length; i++)
            touch(v, i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    xs[i], v.getHeight() / 2f);
    }

    /** A touch on the wheel's ring at this angle (degrees clockwise from 3 o'clock). */
    void wheel(int action, int degrees) {
        View w = main.findViewById(R.id.bt_color_wheel_picker);
        // The radius lies 20 dp inside half the smaller side, so the touch lands on the ring. A
        // 300 px wide view at density 2 gives 150 - 40 = 110 px.
        float r = Math.min(w.getWidth(), w.getHeight()) / 2f - 20 * w.getResources().getDisplayMetrics().density;
        // Screen y grows downwards, so 90 degrees lands below the centre.
        touch(w, action, w.getWidth() / 2f + (float) (r * Math.cos(Math.toRadians(degrees))),
                w.getHeight() / 2f + (float) (r * Math.sin(Math.toRadians(degrees))));
    }

    void tapWheel(int degrees) {
        wheel(MotionEvent.ACTION_DOWN, degrees);
        wheel(MotionEvent.ACTION_UP, degrees);
    }

    void click(int id) {
        main.findViewById(id).performClick();
        Host.idle(0);
    }

    /** The colour a colour block paints itself with. */
    static int fill(View block) {
        int[] fill = new int[1];
        // A bare Canvas whose drawRoundRect only records the paint colour. The last call wins, and
        // the result is 0 if the view never draws a round rect.
        block.draw(new Canvas() {
            @Override
            public void drawRoundRect(float l, float t, float r, float b, float rx, float ry, Paint paint) {
                fill[0] = paint.getColor();
            }
        });
        return fill[0];
    }

    int[] shown() {
        return ((ColorValueBtn) main.findViewById(R.id.bt_color_rgb_color_value)).getColor();
    }

    @Test
    public void wheelDragSendsAtMostOneColourPer150msAndOnLiftFillsTheBlockAndTheStyleChoiceIsRestored() throws Exception {
        wheel(MotionEvent.ACTION_DOWN, 0);
        wheel(MotionEvent.ACTION_MOVE, 60);
        wheel(MotionEvent.ACTION_MOVE, 120);
        // Sleeps past the 150 ms window so the next move is sent again.
        Thread.sleep(160);
        wheel(MotionEvent.ACTION_MOVE, 180);
        wheel(MotionEvent.ACTION_UP, 240);
        // DOWN at 0 sends red. The moves at 60 and 120 fall inside 150 ms and are dropped. The
        // move at 180 after the sleep sends cyan, and the lift at 240 sends green.
        assertEquals(asList(rgb(0xFF0000), rgb(0x00FFFF), rgb(0x00FF00)), sent());
        // On lift, the last colour is stored in the selected block 01.
        assertEquals(0xFF00FF00, fill(main.findViewById(R.id.btv_common_color_01)));
        assertEquals("[0, 255, 0]", Arrays.toString(shown()));

        click(R.id.btv_common_color_05);
        tapWheel(180);
        assertEquals(rgb(0xFFFF80), last(sent()));
        // The main screen opened again, as the start screen opens it, builds the page anew.
        main = ready(Robolectric.buildActivity(BTControlActivity.class,
                new Intent(main, BTControlActivity.class).putExtra("scaned", true)).setup().get());
        // Drops the frames the rebuilt screen sent during setup.
        sent();
        click(R.id.bt_color_color_style);
        // The style button sends FFFF80 again, so the choice made before the rebuild came back.
        assertEquals(rgb(0xFFFF80), last(sent()));
    }

    static String last(List<String> l) {
        return l.get(l.size() - 1);
    }

    @Test
    public void brightnessSliderSendsOneToHundredAndShowsIt() {
        SeekBar bar = main.findViewById(R.id.bt_color_brightness_seekbar);
        TextView value = main.findViewById(R.id.bt_color_brightness_value);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 3f, bar.getHeight() / 2f);
        int p = bar.getProgress();
        // Brightness payload: 02, one progress byte, then five zero bytes. p = 33 gives
        // "02210000000000". The down and the move together yield this one frame.
        assertEquals(asList(String.format("02%02X0000000000", p)), sent());
        assertEquals(p + "%", value.getText().toString());
        touch(bar, MotionEvent.ACTION_UP, 0, bar.getHeight() / 2f);
        // Lifting at x 0 sends 1, not 0, so brightness never reaches zero.
        assertEquals(asList("02010000000000"), sent());
        assertEquals("1%", value.getText().toString());
    }

    @Test
    public void blocksSelectAndSendAndAreSavedOnHideAndStop() {
        click(R.id.btv_common_color_02);
        assertEquals(asList(rgb(0xFF0000)), sent());
        assertEquals("[255, 0, 0]", Arrays.toString(shown()));
        tapWheel(120);
        // This tap stores 0000FF in the selected block 02, which the later click on block 02
        // shows.
        sent();
        click(R.id.btv_classic_color_04);
        assertEquals(asList(rgb(0x00FFFF)), sent());
        click(R.id.btv_common_color_05);
        assertEquals(asList(rgb(0xFFFF00)), sent());
        // Block 05 hides both the RGB value and the light switcher.
        assertEquals(View.GONE, main.findViewById(R.id.bt_color_rgb_color_value).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bt_color_light_switcher).getVisibility());
        click(R.id.btv_common_color_02);
        assertEquals(asList(rgb(0x0000FF)), sent());

        click(R.id.bt_tab_layout_mode);
        sent();
        click(R.id.bt_tab_layout_rgb);
        // Coming back to the colour tab resends the selected block's colour, here twice.
        assertEquals(asList(rgb(0x0000FF), rgb(0x0000FF)), sent());
        assertEquals(0xFF0000FF, fill(main.findViewById(R.id.btv_common_color_02)));

        click(R.id.btv_common_color_03);
        // The user leaves the main screen and comes back: the system stops and restarts it.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnStop(main);
        sent();
        system.callActivityOnRestart(main);
        system.callActivityOnStart(main);
        // After the restart, the first frame carries block 03's colour, chosen just before the
        // stop.
        assertEquals(rgb(0x00FF00), sent().get(0));
    }

    @Test
    public void rgbPopupSendsItsSlidersNeverBlackAndSaveHandsTheColourBack() {
        click(R.id.btv_common_color_02);
        click(R.id.bt_color_rgb_color_value);
        ViewGroup content = main.findViewById(android.R.id.content);
        // The popup is added as the last child of the content view.
        ColorSetupFullSceenPopup popup = (ColorSetupFullSceenPopup) content.getChildAt(content.getChildCount() - 1);
        SeekBar red = popup.findViewById(R.id.color_popup_red_slider), blue = popup.findViewById(R.id.color_popup_blue_slider);
        sent();
        slide(red, 0, 0);
        // Red at 0 with green and blue at 0 would be black, so the red channel goes out as 01.
        assertEquals(rgb(0x010000), last(sent()));
        slide(blue, blue.getWidth() / 2f, blue.getWidth() / 2f);
        // Progress 50 gives 50 * 255 / 100 = 127, or 0x7F.
        int b = blue.getProgress() * 255 / 100;
        assertEquals(rgb(0x010000 | b), last(sent()));
        assertEquals("" + b, ((TextView) popup.findViewById(R.id.color_popup_blue_value)).getText().toString());
        popup.findViewById(R.id.topbar_right_text).performClick();
        Host.idle(0);
        // Saving removes the popup and writes its colour, opaque, into block 02.
        assertEquals(null, popup.getParent());
        assertEquals(0xFF010000 | b, fill(main.findViewById(R.id.btv_common_color_02)));
        assertEquals("[1, 0, " + b + "]", Arrays.toString(shown()));
    }

    @Test
    public void rgbPopupBelowFullBrightnessWorksOnTheColourItShows() {
        SeekBar bar = main.findViewById(R.id.bt_color_brightness_seekbar);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 3f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 3f, bar.getHeight() / 2f);
        click(R.id.btv_common_color_02);
        click(R.id.bt_color_rgb_color_value);
        ViewGroup content = main.findViewById(android.R.id.content);
        SeekBar blue = content.getChildAt(content.getChildCount() - 1).findViewById(R.id.color_popup_blue_slider);
        sent();
        slide(blue, 0, 0);
        // Blue at 0 on red sends full FF0000, so the popup starts from the colour it shows and not
        // a dimmed one.
        assertEquals(asList(rgb(0xFF0000)), sent());
    }

    @Test
    public void styleButtonsSwitchPickerAndColourStyles() {
        tapWheel(180);
        assertEquals(rgb(0x00FFFF), last(sent()));
        click(R.id.bt_color_picker_style);
        // Picker style hides the light switcher. A touch at the wheel's centre then sends white.
        assertEquals(View.GONE, main.findViewById(R.id.bt_color_light_switcher).getVisibility());
        View w = main.findViewById(R.id.bt_color_wheel_picker);
        touch(w, MotionEvent.ACTION_DOWN, w.getWidth() / 2f, w.getHeight() / 2f);
        touch(w, MotionEvent.ACTION_UP, w.getWidth() / 2f, w.getHeight() / 2f);
        assertEquals(rgb(0xFFFFFF), last(sent()));

        click(R.id.bt_color_color_style);
        // The colour-style button cycles. The first press sends FFFF00 and makes 180 degrees give
        // FFFF80. The second press sends FFFFFF and makes it give 808080.
        assertEquals(rgb(0xFFFF00), last(sent()));
        tapWheel(180);
        assertEquals(rgb(0xFFFF80), last(sent()));
        click(R.id.bt_color_color_style);
        assertEquals(rgb(0xFFFFFF), last(sent()));
        tapWheel(180);
        assertEquals(rgb(0x808080), last(sent()));

        click(R.id.btv_common_color_02);
        click(R.id.btv_common_color_05);
        sent();
        click(R.id.bt_color_picker_style);
        // Picker style sends block 02's red, the colour picked before block 05.
        assertEquals(rgb(0xFF0000), last(sent()));
    }

    @Test
    public void threeQuickTapsOnTheHeartToggleTheHeartbeatCheck() {
        click(R.id.iv_heart_switch);
        click(R.id.iv_heart_switch);
        // Two taps leave the static flag off. The third turns it on and shows a toast naming the
        // new state.
        assertFalse(Globals.HEART);
        click(R.id.iv_heart_switch);
        assertTrue(Globals.HEART);
        assertEquals(main.getString(R.string.heart_check) + ": " + main.getString(R.string.turn_on),
                ShadowToast.getTextOfLatestToast());
    }
}
