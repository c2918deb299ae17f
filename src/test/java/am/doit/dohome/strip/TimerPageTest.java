package am.doit.dohome.strip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.jaaksi.pickerview.widget.PickerView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Fragment.BT_TimerFragment;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.Utils.MySpUtils;
import standin.LedStrips;

/**
 * The timer page (timer and delayer tabs) driven from the main screen. The zone is fixed to UTC+8; the app reads
 * the machine's wall clock (its classes are not instrumented), so times are picked relative to it, while waits
 * advance only the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerPageTest {
    private static final String STRIP = "C4:4F:33:00:00:01";
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private TimeZone savedZone;
    private BTControlActivity main;
    /**
     * Number of the strip's frames already consumed; sent() returns only frames past it and then
     * advances it, and timerTab sets it to the current count.
     */
    private int seen;

    @Before
    public void openTimerPage() {
        savedZone = TimeZone.getDefault();
        // Set before the launch so the app converts times in UTC+8; a whole-hour offset leaves the
        // minute the same in local and UTC time.
        TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
        main = Host.launch(STRIP);
        timerTab();
    }

    @After
    public void restoreZone() {
        // Restores the machine's zone, so neither this class's zone nor the St. John's test's
        // change carries into later test classes.
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void onTimerSendsClockAndTimerShowsNextRunCancelsAndFires() {
        power(false);
        // The pickers work in whole minutes, so truncating and adding two minutes puts the run one
        // to two minutes after the wall clock, inside the 180-second idles below.
        ZonedDateTime at = ZonedDateTime.now(ZONE).truncatedTo(ChronoUnit.MINUTES).plusMinutes(2);
        pickTime(R.id.bt_timer_on_time_item, at.getHour(), at.getMinute());
        // Drops what picking the time wrote, so the next sent() holds only the frames of the
        // switch tap.
        sent();
        // The strip takes the hour in UTC and the minute as picked, each as two hex digits, then a
        // zero byte; 17:30 in UTC+8, for example, is 09:30 UTC, giving 091E00.
        String timer = String.format("%02X%02X00", at.withZoneSameInstant(ZoneOffset.UTC).getHour(), at.getMinute());
        long before = System.currentTimeMillis() / 1000;
        tap(R.id.bt_timer_on_enable);
        List<String> frames = sent();
        assertEquals(2, frames.size());
        // Bytes 2 to 5 of the first payload hold the clock in seconds, least significant first;
        // concatenating them in reverse rebuilds the number, so bytes 10 20 30 40 give 0x40302010.
        long clock = Long.parseLong(frames.get(0).substring(8, 10) + frames.get(0).substring(6, 8)
                + frames.get(0).substring(4, 6) + frames.get(0).substring(2, 4), 16);
        // The clock frame starts with 08 and ends in three zero bytes, and its seconds must lie
        // between the read just before the tap and now.
        assertTrue(frames.get(0), frames.get(0).startsWith("08") && frames.get(0).endsWith("000000")
                && clock >= before && clock <= System.currentTimeMillis() / 1000);
        // In the timer payload the second byte is 01 while the switch is on, and the fifth is 00
        // while no weekday is picked.
        assertEquals("0601010000" + timer, frames.get(1));
        assertEquals(": " + BT_TimerFragment.TASK_DATE_FORMAT.format(Date.from(at.toInstant())), text(R.id.bt_timer_on_exec_time));

        tap(R.id.bt_timer_on_enable);
        // Switching off resends the same timer with the second byte 00 and clears the next-run
        // text.
        assertEquals("0600010000" + timer, sent().get(1));
        assertEquals("", text(R.id.bt_timer_on_exec_time));
        // With the switch off, idling past the picked minute must show no toast and leave the
        // power off.
        Host.idle(180_000);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(main.getPowerOn());

        // Switched on again, the timer fires within the idle, turns the power on with a toast, and
        // its switch then shows unchecked.
        tap(R.id.bt_timer_on_enable);
        Host.idle(180_000);
        assertTrue(main.getPowerOn());
        assertEquals(main.getString(R.string.time_to) + "：" + main.getString(R.string.turn_on), ShadowToast.getTextOfLatestToast());
        assertFalse(checked(R.id.bt_timer_on_enable));
    }

    @Test
    public void aWeeklyTimerRunsOnlyOnTheChosenDay() {
        power(false);
        // day lies two days after the picked time, so with only its weekday chosen the next run is
        // two days ahead, not at the nearby minute.
        ZonedDateTime at = ZonedDateTime.now(ZONE).truncatedTo(ChronoUnit.MINUTES).plusMinutes(2), day = at.plusDays(2);
        int[] days = {R.id.week_picker_mo, R.id.week_picker_tu, R.id.week_picker_we, R.id.week_picker_th,
                R.id.week_picker_fr, R.id.week_picker_sa, R.id.week_picker_su};
        pickTime(R.id.bt_timer_on_time_item, at.getHour(), at.getMinute());
        // getValue counts Monday as 1, so subtracting 1 indexes days, which runs from Monday to
        // Sunday.
        week(R.id.bt_timer_on_week_picker, days[day.getDayOfWeek().getValue() - 1]);
        tap(R.id.bt_timer_on_enable);
        assertEquals(": " + BT_TimerFragment.TASK_DATE_FORMAT.format(Date.from(day.toInstant())), text(R.id.bt_timer_on_exec_time));
        // Idling past the picked minute must not switch the power on, since today is not the
        // chosen weekday.
        Host.idle(180_000);
        assertFalse(main.getPowerOn());
    }

    @Test
    public void inAHalfHourZoneWestOfUtcTheStripGetsTheUtcTime() {
        // St. John's lies three and a half hours behind UTC (two and a half in summer), so
        // converting changes both the hour and the minute.
        ZoneId west = ZoneId.of("America/St_Johns");
        TimeZone.setDefault(TimeZone.getTimeZone(west));
        relaunch();
        // The expected UTC time is built from today's date in that zone, so the summer offset is
        // covered too; at UTC-3:30, 17:19 becomes 20:49, sent as 14 and 31.
        ZonedDateTime utc = ZonedDateTime.now(west).withHour(17).withMinute(19).withZoneSameInstant(ZoneOffset.UTC);
        pickTime(R.id.bt_timer_on_time_item, 17, 19);
        tap(R.id.bt_timer_on_enable);
        assertEquals(String.format("0601010000%02X%02X00", utc.getHour(), utc.getMinute()), sent().get(1));
    }

    @Test
    public void timeAndWeekdaysAreSentAgainOnlyWhileTheSwitchIsOn() {
        // Enabling the untouched timer sends the default time 100000: hour 0x10 is 16:00 UTC,
        // which is 0:00 in UTC+8.
        tap(R.id.bt_timer_on_enable);
        assertEquals("0601010000" + "100000", sent().get(1));
        pickTime(R.id.bt_timer_on_time_item, 7, 30);
        assertEquals("7:30", text(R.id.bt_timer_on_time_value));
        // 7:30 in UTC+8 is 23:30 UTC, so the time bytes are 17 and 1E.
        assertEquals("0601010000" + "171E00", sent().get(1));
        week(R.id.bt_timer_on_week_picker, R.id.week_picker_we);
        // Picking a weekday turns the fifth byte to 01 and the last byte to 04; adding Sunday
        // makes it 44, each day adding its own bit.
        assertEquals("0601010001" + "171E04", sent().get(1));
        week(R.id.bt_timer_on_week_picker, R.id.week_picker_su);
        assertEquals("0601010001" + "171E44", sent().get(1));
        tap(R.id.bt_timer_on_enable);
        assertEquals("0600010001" + "171E44", sent().get(1));
        // With the switch off, weekday and time changes write nothing to the strip.
        week(R.id.bt_timer_on_week_picker, R.id.week_picker_mo);
        pickTime(R.id.bt_timer_on_time_item, 9, 0);
        assertEquals(Collections.emptyList(), sent());
    }

    @Test
    public void savedSwitchTimeAndDaysAreRestoredAtTheNextStartWithoutSending() {
        pickTime(R.id.bt_timer_off_time_item, 22, 5);
        week(R.id.bt_timer_off_week_picker, R.id.week_picker_mo);
        week(R.id.bt_timer_off_week_picker, R.id.week_picker_fr);
        tap(R.id.bt_timer_off_enable);
        tap(R.id.bt_tab_layout_rgb);
        relaunch();
        assertTrue(checked(R.id.bt_timer_off_enable));
        assertFalse(checked(R.id.bt_timer_on_enable));
        // The value row pads the minute with a space to two characters, so 22:05 reads 22: 5.
        assertEquals("22: 5", text(R.id.bt_timer_off_time_value));
        View days = main.findViewById(R.id.bt_timer_off_week_picker);
        assertTrue(days.findViewById(R.id.week_picker_mo).isSelected() && days.findViewById(R.id.week_picker_fr).isSelected()
                && !days.findViewById(R.id.week_picker_tu).isSelected());
        // Restoring the saved switch, time and days at the start writes nothing to the strip.
        assertEquals(Collections.emptyList(), sent());
    }

    @Test
    public void delayerSendsPickedMinutesCountsDownAndSwitchesThePower() {
        power(true);
        delayerTab();
        // Read before the spins; the app reads its own clock later, so the shown time is either
        // this or the value read after, and assertShown accepts both.
        ZonedDateTime from = ZonedDateTime.now(ZONE).plusMinutes(270);
        // Four hours on the hour wheel and thirty on the minute wheel: 270 minutes in all.
        spin(R.id.bt_delayer_hour_picker, 4);
        spin(R.id.bt_delayer_minute_picker, 30);
        assertShown("", "yyyy-MM-dd HH:mm", from, ZonedDateTime.now(ZONE).plusMinutes(270), R.id.bt_delayer_set_time);
        // Spinning the wheels alone sends nothing; only the switch does.
        assertEquals(Collections.emptyList(), sent());
        tap(R.id.bt_delayer_enable);
        // Delayer payload: 05, the switch byte 01, and the action byte 00 since the power is on.
        // Then come the minutes, least significant first, so 0E01 is 0x010E, which is 270,
        // followed by three zero bytes.
        assertEquals(Arrays.asList("050100" + "0E01" + "000000"), sent());
        assertShown(": ", "HH:mm", from, ZonedDateTime.now(ZONE).plusMinutes(270), R.id.bt_delayer_cur_countdown);
        assertEquals(main.getString(R.string.title_delayer_off), text(R.id.bt_delayer_title));
        // Idling to two seconds short of 270 minutes, then four seconds more, pins the switch-off
        // to within two seconds of the delay.
        Host.idle(270 * 60_000L - 2000);
        assertTrue(main.getPowerOn());
        Host.idle(4000);
        assertFalse(main.getPowerOn());
        assertFalse(checked(R.id.bt_delayer_enable));
        assertEquals("", text(R.id.bt_delayer_cur_countdown));
        assertEquals(main.getString(R.string.title_delayer_on), text(R.id.bt_delayer_title));
    }

    @Test
    public void cancellingTheDelayerSendsTheCancelAndStopsTheCountdown() {
        power(true);
        delayerTab();
        tap(R.id.bt_delayer_enable);
        sent();
        tap(R.id.bt_delayer_enable);
        // The cancel sends the switch byte 00 with the picker's untouched one minute, 0100.
        assertEquals(Arrays.asList("050000" + "0100" + "000000"), sent());
        assertEquals(main.getString(R.string.turn_off) + "：" + main.getString(R.string.delayer_in_effect), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.bt_delayer_cur_countdown));
        // Idling well past the one-minute delay shows the power was not switched off after the
        // cancel.
        Host.idle(120_000);
        assertTrue(main.getPowerOn());
        assertEquals("", text(R.id.bt_delayer_cur_countdown));
    }

    @Test
    public void runningDelayResumesAtTheNextStartAndAnExpiredOneIsDropped() {
        power(true);
        delayerTab();
        // The delay is the untouched one minute; from and to bracket the end time the app computes
        // at the tap, which the countdown must show after the restart.
        ZonedDateTime from = ZonedDateTime.now(ZONE).plusSeconds(59);
        tap(R.id.bt_delayer_enable);
        ZonedDateTime to = ZonedDateTime.now(ZONE).plusSeconds(60);
        relaunch();
        delayerTab();
        assertShown(": ", "HH:mm", from, to, R.id.bt_delayer_cur_countdown);
        assertTrue(checked(R.id.bt_delayer_enable));
        // 62 seconds covers the resumed one-minute delay.
        Host.idle(62_000);
        assertFalse(main.getPowerOn());
        assertFalse(checked(R.id.bt_delayer_enable));

        // A stored delay that ended ten seconds ago; leaving and reopening the timer tab reloads
        // it, and the page must reset the value at index 2 to 0 and leave the switch off.
        MySpUtils.SaveBtDelayer(main, false, 0, 1, System.currentTimeMillis() - 10_000);
        tap(R.id.bt_tab_layout_rgb);
        tap(R.id.bt_tab_layout_timer);
        assertEquals("0", "" + MySpUtils.GetBtDelayer(main)[2]);
        assertEquals("", text(R.id.bt_delayer_cur_countdown));
        assertFalse(checked(R.id.bt_delayer_enable));

        MySpUtils.SaveBtDelayer(main, true, 0, 1, 0); // a fire time of 0: nothing scheduled
        tap(R.id.bt_tab_layout_rgb);
        tap(R.id.bt_tab_layout_timer);
        assertFalse(checked(R.id.bt_delayer_enable));
        assertEquals(0L, MySpUtils.GetBtDelayer(main)[2]);
    }

    @Test
    public void afterAConfigurationChangeTheTabsReachTheRestoredPages() {
        // Robolectric keeps the activity's controller in a private field of its shadow; reflection
        // fetches it so the activity can be recreated as on a configuration change.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        main = (BTControlActivity) controller.recreate().get(); // a configuration change rebuilds it from its saved state
        Host.run(1000);
        MySpUtils.SaveBtDelayer(main, false, 0, 1, System.currentTimeMillis() - 10_000);
        tap(R.id.bt_tab_layout_rgb);
        tap(R.id.bt_tab_layout_timer);
        assertEquals("0", "" + MySpUtils.GetBtDelayer(main)[2]); // the shown delayer page dropped the expired one
        delayerTab();
        // The power button must reach the recreated delayer page's title in both directions.
        power(true);
        assertEquals(main.getString(R.string.title_delayer_off), text(R.id.bt_delayer_title));
        power(false);
        assertEquals(main.getString(R.string.title_delayer_on), text(R.id.bt_delayer_title));
    }

    @Test
    public void inDebugModeTheTypeSwitcherNeitherSendsNorStoresADelayer() {
        Host.start(STRIP);
        // DEBUG is static and is set before the relaunch, so the new activity builds its delayer
        // page with the type switcher showing.
        Globals.DEBUG = true;
        main = Host.relaunch();
        timerTab();
        delayerTab();
        View switcher = main.findViewById(R.id.bt_delayer_switcher_set_type);
        assertTrue(switcher.isShown());
        tap(switcher);
        assertEquals(Collections.emptyList(), sent());
        assertEquals("0", "" + MySpUtils.GetBtDelayer(main)[2]);
        assertFalse(checked(R.id.bt_delayer_enable));
    }

    @Test
    public void powerButtonSetsTheDelayerTitleAndAction() {
        delayerTab();
        power(false);
        assertEquals(main.getString(R.string.title_delayer_on), text(R.id.bt_delayer_title));
        power(true);
        assertEquals(main.getString(R.string.title_delayer_off), text(R.id.bt_delayer_title));
        power(false);
        assertEquals(main.getString(R.string.title_delayer_on), text(R.id.bt_delayer_title));
        tap(R.id.bt_delayer_enable);
        // With the power off, the action byte is 01, and the untouched picker gives one minute,
        // 0100.
        assertEquals(Arrays.asList("050101" + "0100" + "000000"), sent());
    }

    /** The view shows, in the pattern, a time from from to to (the app read its clock between the test's two reads). */
    private void assertShown(String prefix, String pattern, ZonedDateTime from, ZonedDateTime to, int view) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern(pattern);
        String shown = text(view);
        assertTrue(shown, shown.equals(prefix + from.format(f)) || shown.equals(prefix + to.format(f)));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((Checkable) main.findViewById(id)).isChecked();
    }

    private void tap(int id) {
        tap(main.findViewById(id));
    }

    private static void tap(View v) {
        v.performClick();
        // 600 ms of looper time lets the work posted by the click, such as strip writes and view
        // updates, run before the caller checks anything.
        Host.idle(600);
    }

    /** Taps the power button unless the power already shows this state; what it sends is not looked at here. */
    private void power(boolean on) {
        if (main.getPowerOn() != on) tap(R.id.bt_tab_layout_power);
        sent();
    }

    private void week(int picker, int day) {
        tap(main.findViewById(picker).findViewById(day));
    }

    private void delayerTab() {
        // Index 1 is the second tab, the delayer; tapping the tab's own view takes the same click
        // path as a user.
        tap(((TabLayout) main.findViewById(R.id.tab_layout_bt_time)).getTabAt(1).view);
    }

    /** Payloads written to the strip since the last call, 8 bytes each in hex. */
    private List<String> sent() {
        List<String> all = LedStrips.framesOf(STRIP), payloads = new ArrayList<>();
        // Each frame's first two bytes (four hex digits) are skipped, and the next 16 hex digits
        // are the eight-byte payload.
        for (String f : all.subList(seen, all.size())) payloads.add(f.substring(4, 20));
        seen = all.size();
        return payloads;
    }

    /** A later start of the app (the notice agreed, location allowed), as the launcher starts it. */
    private void relaunch() {
        Host.start(STRIP);
        main = Host.relaunch();
        timerTab();
    }

    /** Opens the timer tab; what was sent before is not looked at. */
    private void timerTab() {
        seen = LedStrips.framesOf(STRIP).size();
        tap(R.id.bt_tab_layout_timer);
    }

    private void pickTime(int row, int hour, int minute) {
        tap(row);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        List<PickerView<?>> wheels = new ArrayList<>();
        // The dialog's wheels are collected depth-first in child order, so the first is the hour
        // and the second the minute.
        collect(dialog.getWindow().getDecorView(), wheels);
        // The dialog's wheels use 48 dp items, while the page's delayer wheels use 40 dp.
        spin(wheels.get(0), hour, 48);
        spin(wheels.get(1), minute, 48);
        // The positive button commits the time, and tapping it idles so any frames it causes are
        // written.
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void collect(View v, List<PickerView<?>> out) {
        if (v instanceof PickerView) out.add((PickerView<?>) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private void spin(int wheel, int position) {
        spin((PickerView<?>) main.findViewById(wheel), position, 40);
    }

    /** The user drags the wheel slowly by whole items to the position; then a frame is drawn, which settles it. */
    private static void spin(PickerView<?> wheel, int position, int itemDp) {
        float item = itemDp * wheel.getResources().getDisplayMetrics().density;
        // Moving the finger up by n items scrolls n items later: from position 0 to 4, with 40 dp
        // items at density 1, the finger moves 160 px up.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f, to = y - (position - wheel.getSelectedPosition()) * item;
        // The move and the lift come one and two seconds after the touch, so the drag is slow and
        // builds up no fling velocity.
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, to, 0));
        Host.idle(400);
        View root = wheel.getRootView();
        // The bitmap is thrown away; only the draw pass over the whole window matters.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(position, wheel.getSelectedPosition());
    }
}
