/*
 * Drives the mode tab of the main screen under Robolectric and checks the hex frames the app sends
 * to the strip. Before each test, open launches the main screen with ColorPageTest.launch, empties
 * the sent-frame record with sent(), taps the mode tab and runs the UI for 500 ms. The picker test
 * steps the wheel through every effect by tapping below its middle and reads the centred name with
 * centre. It then rebuilds the main screen to check that the last choice is restored and sent
 * again. The slider tests drag a slider and match both the sent frame and the label against the
 * slider's progress.
 */
package am.doit.dohome.strip;

import static am.doit.dohome.strip.ColorPageTest.sent;
import static am.doit.dohome.strip.ColorPageTest.touch;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Global.Constants;

/** The mode page (BT_ModeFragment) on the main screen, with one strip. */
@RunWith(RobolectricTestRunner.class)
public class ModePageTest {
    BTControlActivity main;

    @Before
    public void open() {
        main = ColorPageTest.launch();
        // Throws away the frames sent while launching, so that the mode tab's first frame can be
        // asserted on its own.
        sent();
        main.findViewById(R.id.bt_tab_layout_mode).performClick();
        Host.run(500, main.getWindow().getDecorView());
    }

    /** The effect name the picker shows in its middle (the largest text it draws). */
    String centre() {
        // One-element arrays act as mutable holders, because the anonymous Canvas can only capture
        // effectively final locals.
        String[] text = {null};
        float[] size = {0};
        // The overriding Canvas records no pixels and only sees each drawText call. The text drawn
        // with the largest paint size is taken as the centred item, and the result stays null if
        // the picker draws no text.
        main.findViewById(R.id.bt_mode_picker).draw(new Canvas() {
            @Override
            public void drawText(CharSequence t, int start, int end, float x, float y, Paint paint) {
                if (paint.getTextSize() > size[0]) {
                    size[0] = paint.getTextSize();
                    text[0] = t.subSequence(start, end).toString();
                }
            }
        });
        return text[0];
    }

    @Test
    public void pickerListsThe27EffectsAndAChoiceIsSentSavedAndRestored() {
        // Opening the tab sends a single frame, with effect 01 in its third byte.
        assertEquals(asList("07500100000000"), sent());
        View picker = main.findViewById(R.id.bt_mode_picker);
        // The tap point is half the picker's height plus 48 dp, converted to pixels with the
        // display density, so it lands on the same spot on any screen density.
        float below = picker.getHeight() / 2f + 48 * picker.getResources().getDisplayMetrics().density;
        List<String> names = new ArrayList<>(), want = new ArrayList<>(), frames = new ArrayList<>();
        names.add(centre());
        for (int i = 0; i < 27; i++) {
            touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, below);
            touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2f, below);
            Host.run(500, main.getWindow().getDecorView());
            // A name is added only when the centre changes. Of the 27 taps, 26 move to a new
            // effect and the last leaves the centre unchanged, so the list ends with 27 names: the
            // start plus 26 moves.
            if (!centre().equals(names.get(names.size() - 1))) names.add(centre());
            frames.addAll(sent());
            want.add(main.getString(Constants.BT_MODE_PRESET_EFFECT[i]));
        }
        assertEquals(want, names);
        List<String> steps = new ArrayList<>();
        // Each move sends the new effect number as two hex digits in the third byte. Effect 27,
        // for example, gives 0750 then 1B. Effect 1 is not sent again, so there are 26 frames,
        // numbered 2 through 27.
        for (int i = 2; i <= 27; i++) steps.add(String.format("0750%02X00000000", i));
        assertEquals(steps, frames);

        // The main screen opened again, as the start screen opens it, builds the page anew.
        main = ColorPageTest.ready(Robolectric.buildActivity(BTControlActivity.class,
                new Intent(main, BTControlActivity.class).putExtra("scaned", true)).setup().get());
        sent();
        main.findViewById(R.id.bt_tab_layout_mode).performClick();
        Host.run(500, main.getWindow().getDecorView());
        // The last effect picked, the 27th, is centred again, and its frame is sent once on
        // opening.
        assertEquals(want.get(26), centre());
        assertEquals(asList("07501B00000000"), sent());
    }

    /** Drags the slider from its middle to a quarter of its width and returns the value it shows. */
    int slide(int id) {
        SeekBar bar = main.findViewById(id);
        // The drag starts at half the bar's width and ends at a quarter, and the returned progress
        // is whatever value the bar settles on.
        ColorPageTest.slide(bar, bar.getWidth() / 2f, bar.getWidth() / 4f, bar.getWidth() / 4f);
        return bar.getProgress();
    }

    @Test
    public void speedSliderResendsTheEffectAtTheNewSpeed() {
        sent();
        int speed = slide(R.id.bt_mode_speed);
        // The speed goes in the byte right after 07, with effect 01 in the next byte, the same
        // layout as the picker's frames.
        String frame = String.format("07%02X0100000000", speed);
        // A single drag is expected to produce exactly two identical frames.
        assertEquals(asList(frame, frame), sent());
        assertEquals(main.getString(R.string.bt_mode_speed) + ": " + speed,
                ((TextView) main.findViewById(R.id.bt_mode_speed_value)).getText().toString());
    }

    @Test
    public void brightnessSliderSendsTheBrightness() {
        sent();
        int bright = slide(R.id.bt_mode_brightness);
        // The brightness frame starts with 02, has the value in its second byte and zeros after
        // it.
        String frame = String.format("02%02X0000000000", bright);
        assertEquals(asList(frame, frame), sent());
        assertEquals(main.getString(R.string.bt_mode_bright) + ": " + bright,
                ((TextView) main.findViewById(R.id.bt_mode_brightness_value)).getText().toString());
    }
}
