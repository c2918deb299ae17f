/*
 * Robolectric tests that drive the main screen, BTControlActivity, through the Host helpers while
 * LedStrips decides which addresses are in range and records the frames each address receives.
 * Each test sets up strips and saved settings, launches the screen, acts on it with clicks, long
 * presses and back presses, then polls with Host.until or runs the clock with Host.run or
 * Host.idle before checking views, the Ble singleton or the recorded frames. The tests share
 * process-wide state: the Ble singleton, Globals.DEBUG and the app's preferences written through
 * MySpUtils.
 */
package am.doit.dohome.strip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Activity.MusicShareActivity;
import am.doit.dohome.strip.Bean.BleBaseDevice;
import am.doit.dohome.strip.Bean.BleDevInfo;
import am.doit.dohome.strip.Bean.BleGroup;
import am.doit.dohome.strip.Bean.LocalTrack;
import am.doit.dohome.strip.Component.NoScrollViewPager;
import am.doit.dohome.strip.Fragment.BT_ColorFragment;
import am.doit.dohome.strip.Fragment.BT_MediaFragment;
import am.doit.dohome.strip.Fragment.BT_ModeFragment;
import am.doit.dohome.strip.Fragment.BT_TimeTaskFragment;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.Utils.MySpUtils;
import cn.com.heaton.blelibrary.ble.Ble;
import standin.LedStrips;

/** The main screen's jobs, from the launcher on stand-in strips. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Three strip addresses; most tests start with A and sometimes B in range, and C is brought
     * into range or saved in a group to test later scans and groups.
     */
    private static final String A = "C4:4F:33:00:00:01", B = "C4:4F:33:00:00:02", C = "C4:4F:33:00:00:03";
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns notifications on for the notify characteristic.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @Test
    public void devicesAreFoundConnectedAndCountedAndADoubleTapOnTheTitleScansAgain() {
        // The title counts the connected strips, so with A and B connected it reads "My
        // devices(2)".
        BTControlActivity main = Host.launch(A, B);
        TextView title = main.findViewById(R.id.bt_topbar_title);
        View image = main.findViewById(R.id.bt_topbar_image);
        assertEquals("My devices(2)", title.getText().toString());
        List<String> listed = new ArrayList<>();
        // Each connected strip must have the write and notify characteristics found and
        // notifications enabled on the notify one.
        for (BleBaseDevice d : main.getConnetedDevices()) {
            listed.add(d.getBleAddress());
            assertTrue(d.isConnected());
            assertEquals(LedStrips.WRITE, d.getWriteCharacteristic().getUuid());
            assertEquals(LedStrips.NOTIFY, d.getNotifyCharacteristic().getUuid());
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                    d.getNotifyCharacteristic().getDescriptor(CCCD).getValue());
        }
        // Sorted so the check does not depend on the order in which the connections completed.
        Collections.sort(listed);
        assertEquals(Arrays.asList(A, B), listed);

        // Waits for the first scan to end before C comes into range, so only the scan started by
        // the taps below can find C.
        Host.until(() -> !Ble.getInstance().isScanning());
        LedStrips.inRange(C);
        // The first tap on the image swaps it for the title; the second tap, on the title, is the
        // one that starts a new scan.
        image.performClick();
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(View.VISIBLE, title.getVisibility());
        title.performClick();
        assertEquals(View.VISIBLE, title.getVisibility());
        // Connecting is asynchronous, so the test polls until C is counted and the title reads 3.
        Host.until(() -> title.getText().toString().equals("My devices(3)"));
    }

    @Test
    public void aMainScreenCreatedAgainAfterTheLastWasDestroyedScans() {
        Host.launch(A);
        // A second screen is created and destroyed while the first still exists, so the next
        // screen comes after a destruction.
        Robolectric.buildActivity(BTControlActivity.class).setup().destroy();
        LedStrips.inRange(B);
        // The new screen must scan again on creation, finding B alongside A and showing a count of
        // 2.
        BTControlActivity again = Robolectric.buildActivity(BTControlActivity.class).setup().get();
        TextView title = again.findViewById(R.id.bt_topbar_title);
        Host.until(() -> title.getText().toString().equals("My devices(2)"));
    }

    @Test
    public void powerGoesToTheConnectedStripsOfTheActiveGroupAndItsStateFollows() {
        Host.start(A, B);
        // The saved group holds B and C but not A; C is never in range, so only B is counted and
        // the title reads "Kitchen(1)".
        BleDevInfo b = new BleDevInfo(), c = new BleDevInfo();
        b.address = B;
        c.address = C;
        MySpUtils.SaveBtGroup(RuntimeEnvironment.getApplication(), new BleGroup("Kitchen", "Id_k", Arrays.asList(b, c)));
        // Marks the group as the active one by its id, so the launched screen shows it instead of
        // all devices.
        MySpUtils.putString(RuntimeEnvironment.getApplication(), "Bluetooth", "key_bt_group_id", "Id_k");
        BTControlActivity main = Host.launch(new ArrayList<>());
        assertEquals("Kitchen(1)", ((TextView) main.findViewById(R.id.bt_topbar_title)).getText().toString());
        View power = main.findViewById(R.id.bt_tab_layout_power);
        // Power starts on, so the first click turns it off and the second turns it back on.
        assertTrue(power.isSelected());
        // Frames already sent to B are counted so that only the two power frames are checked.
        int before = LedStrips.framesOf(B).size();
        power.performClick();
        Host.run(300);
        assertFalse(power.isSelected());
        power.performClick();
        Host.run(300);
        assertTrue(power.isSelected());
        List<String> frames = LedStrips.framesOf(B);
        assertEquals(before + 2, frames.size());
        // Both frames start with AA and end with 55AA; the byte after 01 is 00 for the off click
        // and 01 for the on click.
        assertTrue(frames.get(before).matches("AA[0-9A-F]{2}010000000000000055AA"));
        assertTrue(frames.get(before + 1).matches("AA[0-9A-F]{2}010100000000000055AA"));
        // A is connected but not in the active group, so it receives no frame.
        assertEquals(Collections.emptyList(), LedStrips.framesOf(A));
    }

    @Test
    public void aStripBackInRangeAfterALostLinkIsConnectedByTheNextScanAndTakesPower() {
        BTControlActivity main = Host.launch(A);
        BleBaseDevice strip = main.getConnetedDevices().get(0);
        // The strip leaves range while connected, so the link is lost without the app asking for
        // it.
        LedStrips.outOfRange(A);
        Host.until(strip::isConnecting); // the library tries once more while the strip is away
        Host.until(strip::isDisconnected);
        // Back in range, the strip must be reconnected by a later scan, not by the failed retry.
        LedStrips.inRange(A);
        Host.until(strip::isConnected);
        // Power starts on, so this click sends exactly one frame, the off frame.
        main.findViewById(R.id.bt_tab_layout_power).performClick();
        Host.until(() -> LedStrips.framesOf(A).size() == 1);
        assertTrue(LedStrips.framesOf(A).get(0).matches("AA[0-9A-F]{2}010000000000000055AA"));
    }

    @Test
    public void theTabsShowTheirPagesAndSwipingDoesNotChangePages() {
        BTControlActivity main = Host.launch();
        View power = main.findViewById(R.id.bt_tab_layout_power);
        // Launched with no strips, so the power click below has no device to write to.
        assertTrue(main.getConnetedDevices().isEmpty());
        power.performClick(); // with no strip connected there is nothing to send; only the state follows
        assertFalse(power.isSelected());
        int[] tabs = {R.id.bt_tab_layout_rgb, R.id.bt_tab_layout_mode, R.id.bt_tab_layout_media, R.id.bt_tab_layout_timer};
        int[] names = {R.id.bt_tab_rgb_name, R.id.bt_tab_mode_name, R.id.bt_tab_music_name, R.id.bt_tab_timer_name};
        int[] images = {R.drawable.tb_round_rgb_sel, R.drawable.tb_round_mode_sel, R.drawable.tb_round_music_sel,
                R.drawable.tb_round_timer_sel};
        Class<?>[] pages = {BT_ColorFragment.class, BT_ModeFragment.class, BT_MediaFragment.class, BT_TimeTaskFragment.class};
        NoScrollViewPager pager = main.findViewById(R.id.bt_view_pager);
        // Visits the tabs out of order so each switch starts from a different page, ending on page
        // 0 for the swipe test.
        for (int i : new int[]{3, 1, 2, 0}) {
            main.findViewById(tabs[i]).performClick();
            Host.idle(0);
            assertEquals(i, pager.getCurrentItem());
            Fragment shown = null;
            // The page on screen is the fragment whose user-visible hint is set.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f.getUserVisibleHint()) shown = f;
            assertEquals(pages[i], shown.getClass());
            ImageView big = main.findViewById(R.id.bt_topbar_image);
            // The top bar image must be the selected icon of the current tab.
            assertEquals(images[i], shadowOf(big.getDrawable()).getCreatedFromResId());
            // Only the current tab's name is #33bbff; the other three are white.
            for (int j = 0; j < 4; j++)
                assertEquals(Color.parseColor(i == j ? "#33bbff" : "#ffffff"),
                        ((TextView) main.findViewById(names[j])).getCurrentTextColor());
        }
        // A leftward drag from x 300 to 0 in steps of 30 px over 300 ms; the pager must ignore it
        // and stay on page 0.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int x = 270; x > 0; x -= 30)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 0, 200, 0));
        Host.idle(1000);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void threeQuickTapsOnTheTopBarToggleDebugModeAndAFourthDoesNotToggleBack() {
        BTControlActivity main = Host.launch();
        View bar = main.findViewById(R.id.bt_topbar_root);
        // Taps 100 ms apart: the third turns debug on, the fourth and fifth start a new count, and
        // the sixth turns it off again.
        boolean[] expected = {false, false, true, true, true, false};
        for (boolean debug : expected) {
            Host.idle(100);
            bar.performClick();
            assertEquals(debug, Globals.DEBUG);
        }
        assertEquals("Debug mode: Turn off", ShadowToast.getTextOfLatestToast());
        // Taps 300 ms apart are too slow to count as quick taps, so debug mode stays off.
        for (int i = 0; i < 3; i++) {
            Host.idle(300);
            bar.performClick();
        }
        assertFalse(Globals.DEBUG);
    }

    @Test
    public void aLongPressOnTheTabImageAsksAndConfirmingLeaves() {
        BTControlActivity main = Host.launch();
        // The long press must be consumed and open a confirmation popup instead of leaving at
        // once.
        assertTrue(main.findViewById(R.id.bt_topbar_image).performLongClick());
        Host.idle(0);
        assertEquals("确认退出App", ((TextView) main.findViewById(R.id.xpopup_content)).getText().toString());
        assertFalse(main.isFinishing());
        // Confirming the popup finishes the screen.
        main.findViewById(R.id.xpopup_confirm).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenGoesHomeTwiceThenLeavesAndLeavingClosesTheConnections() {
        BTControlActivity main = Host.launch(A, B);
        List<BleBaseDevice> devices = new ArrayList<>(main.getConnetedDevices());
        assertEquals(2, devices.size());
        // Opens the drawer so that the first back press has a drawer to close.
        main.findViewById(R.id.bt_topbar_menu).performClick();
        Host.idle(0);
        // Clears earlier start requests so the checks below see only those made by back presses.
        shadowOf(main).clearNextStartedActivities();
        // The first back press only closes the drawer and starts nothing.
        main.onBackPressed();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The next two back presses send the user to the home screen without finishing the screen.
        for (int i = 0; i < 2; i++) {
            main.onBackPressed();
            assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
            assertFalse(main.isFinishing());
        }
        // The fourth back press finishes the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Pause, stop and destroy are called by hand so the screen's teardown runs, and the decor
        // view is removed from the window manager.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(main);
        in.callActivityOnStop(main);
        in.callActivityOnDestroy(main);
        main.getWindowManager().removeViewImmediate(main.getWindow().getDecorView());
        // Three seconds let the teardown close every connection; both strips and the library's
        // connected list must then be empty.
        Host.run(3000);
        for (BleBaseDevice d : devices) assertTrue(d.isDisconnected());
        assertTrue(Ble.getInstance().getConnectedDevices().isEmpty());
    }

    @Test
    public void theSharePageResultIsReadWithTheTypesItIsWritten() {
        Host.start();
        BTControlActivity main = Robolectric.buildActivity(BTControlActivity.class).setup().get();
        // Opening the share page must start MusicShareActivity for a result.
        main.toDownLoadPage(false);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(MusicShareActivity.class.getName(), page.getComponent().getClassName());
        // The result carries two booleans, a path string and a parcelable list, each under the key
        // the screen reads.
        Intent result = new Intent().putExtra("key_music_change_state", true).putExtra("key_music_path", "/m/a.mp3")
                .putExtra("key_music_state", false).putParcelableArrayListExtra("tracks", new ArrayList<LocalTrack>());
        // Logs are cleared so only the result handling is checked.
        ShadowLog.clear();
        shadowOf(main).receiveResult(page, 100, result);
        // Android logs under the tag "Bundle" when an extra is read with a different type than it
        // was written, so no such log may appear.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertNotEquals(item.msg, "Bundle", item.tag);
    }
}
