/*
 * Taps the main screen's device and settings drawers and checks the saved groups, the active
 * group, the device list and the frames the strips receive. launch() puts strips A and B in range
 * and saves the given groups before the app starts, so the app reads them on its first screen. The
 * helpers read drawer rows from their RecyclerViews, find the popup on top of the content and read
 * the active group from storage. commands() keeps only frames received after a recorded count, so
 * each assertion sees only what the step under test sent. Waits run through Host.idle or, for
 * scans and connections, Host.until.
 */
package am.doit.dohome.strip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kyleduo.switchbutton.SwitchButton;
import com.lxj.xpopup.core.BasePopupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Bean.BleBaseDevice;
import am.doit.dohome.strip.Bean.BleDevInfo;
import am.doit.dohome.strip.Bean.BleGroup;
import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Utils.MySpUtils;
import cn.com.heaton.blelibrary.ble.Ble;
import standin.LedStrips;

/** The device drawer (menu icon) and the settings drawer (settings icon) of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Only A and B are put in range by launch(); C is a group member that a test must bring into
     * range itself.
     */
    static final String A = "C4:4F:33:00:00:01", B = "C4:4F:33:00:00:02", C = "C4:4F:33:00:00:03";

    /** Starts the app with strips A and B and the given groups saved. */
    static BTControlActivity launch(BleGroup... groups) {
        Host.start(A, B);
        // The groups are saved after start(), which resets state, but before launching, so the
        // first screen already lists them.
        for (BleGroup g : groups) MySpUtils.SaveBtGroup(RuntimeEnvironment.getApplication(), g);
        return Host.launch(new ArrayList<>());
    }

    static BleGroup group(String id, String name, String... members) {
        List<BleDevInfo> list = new ArrayList<>();
        for (String m : members) list.add(new BleDevInfo(LedStrips.NAME, m, false, -50));
        return new BleGroup(name, id, list);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Searches the whole window, so ids inside popups are found too.
        return text(a.getWindow().getDecorView(), id);
    }

    /** The popup shown on top of the screen, or null. */
    static BasePopupView popup(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--)
            if (content.getChildAt(i) instanceof BasePopupView) return (BasePopupView) content.getChildAt(i);
        return null;
    }

    static BasePopupView openMenu(BTControlActivity main) {
        main.findViewById(R.id.bt_topbar_menu).performClick();
        // Lets the drawer's opening run before it is looked up.
        Host.idle(100);
        return popup(main);
    }

    /** Row i of a drawer list (groups, or devices inside a group row). */
    static View row(View list, int i) {
        // Gives pending layout after a data change time to run; an unlaid-out row is null and
        // makes this throw.
        Host.idle(50);
        return ((RecyclerView) list).findViewHolderForAdapterPosition(i).itemView;
    }

    static int rows(View list) {
        return ((RecyclerView) list).getAdapter().getItemCount();
    }

    static View groupRow(BasePopupView menu, int i) {
        return row(menu.findViewById(R.id.rv_bt_group_list), i);
    }

    static List<String> labels(BasePopupView menu) {
        List<String> l = new ArrayList<>();
        // Labels come in adapter order, the default group first, for example My devices(2), then
        // each saved group.
        for (int i = 0; i < rows(menu.findViewById(R.id.rv_bt_group_list)); i++) l.add(text(groupRow(menu, i), R.id.group_name));
        return l;
    }

    static String activeGroup() {
        // With nothing stored, the default group's id Id_main counts as active.
        return MySpUtils.getString(RuntimeEnvironment.getApplication(), "Bluetooth", "key_bt_group_id", "Id_main");
    }

    /** Types into the input popup shown and confirms it. */
    static void input(Activity a, String text) {
        BasePopupView p = popup(a);
        ((EditText) p.findViewById(R.id.my_xpopup_input_edit)).setText(text);
        p.findViewById(R.id.topbar_right_text).performClick();
        Host.idle(0);
    }

    /** From the strip's n-th frame on, the two payload bytes after "AA" and the event id (0101 on, 0100 off, 03.. colour). */
    static List<String> commands(String strip, int n) {
        List<String> l = new ArrayList<>();
        // n is a frame count recorded earlier, so frames that were already there are skipped. Each
        // kept frame gives characters 4 to 7; a frame AA??0101... gives 0101.
        for (String f : LedStrips.framesOf(strip).subList(n, LedStrips.framesOf(strip).size())) l.add(f.substring(4, 8));
        return l;
    }

    static List<String> addresses(BTControlActivity main) {
        List<String> l = new ArrayList<>();
        for (BleBaseDevice d : main.getConnetedDevices()) l.add(d.getBleAddress());
        return l;
    }

    static int resId(ImageView v) {
        // The shadow remembers which drawable resource built the image, so icons can be compared
        // by resource id.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void groupsListWithCountsAndTapMakesActive() {
        BTControlActivity main = launch(group("Id_1", "Desk", A));
        BasePopupView menu = openMenu(main);
        assertEquals(Arrays.asList("My devices(2)", "Desk(1)"), labels(menu));
        assertTrue(groupRow(menu, 0).findViewById(R.id.group_in_use).isSelected());

        // Tapping a group makes it active in storage, in the drawer, in the title and in the set
        // of connected devices, which shrinks to the group's member.
        groupRow(menu, 1).findViewById(R.id.item_bt_group_root).performClick();
        assertEquals("Id_1", activeGroup());
        assertTrue(groupRow(menu, 1).findViewById(R.id.group_in_use).isSelected());
        assertFalse(groupRow(menu, 0).findViewById(R.id.group_in_use).isSelected());
        assertEquals("Desk(1)", text(main, R.id.bt_topbar_title));
        assertEquals(Arrays.asList(A), addresses(main));

        groupRow(menu, 0).findViewById(R.id.item_bt_group_root).performClick();
        // The light-manage button closes the drawer, and the default group shows both strips
        // again.
        menu.findViewById(R.id.bt_light_manage).performClick();
        assertNull(popup(main));
        assertEquals("My devices(2)", text(main, R.id.bt_topbar_title));
        assertEquals(2, addresses(main).size());
    }

    @Test
    public void addRenameAndDeleteGroups() {
        BTControlActivity main = launch();
        BasePopupView menu = openMenu(main);
        menu.findViewById(R.id.bt_menu_group_add).performClick();
        assertEquals(main.getString(R.string.add_group), text(popup(main), R.id.topbar_title));
        input(main, "Desk");
        assertEquals(Arrays.asList("My devices(2)", "Desk(0)"), labels(menu));
        // The drawer must still be the top popup after the input popup closes.
        assertSame(menu, popup(main));
        List<BleGroup> saved = MySpUtils.GetBtGroupList(main);
        // The default group is not saved, so the only saved entry is the new group.
        assertEquals("Desk", saved.get(0).Name);

        groupRow(menu, 1).findViewById(R.id.group_rename).performClick();
        // The rename popup starts with the current name filled in.
        assertEquals("Desk", text(popup(main), R.id.my_xpopup_input_edit));
        input(main, "Shelf");
        assertEquals("Shelf(0)", text(groupRow(menu, 1), R.id.group_name));
        assertEquals("Shelf", MySpUtils.GetGroupNameById(main, saved.get(0).Id));

        groupRow(menu, 0).findViewById(R.id.item_bt_group_root).performLongClick();
        // The default group cannot be deleted, and neither can the active one below.
        assertEquals(main.getString(R.string.delete_default_group_tips), ShadowToast.getTextOfLatestToast());
        groupRow(menu, 1).findViewById(R.id.item_bt_group_root).performClick();
        groupRow(menu, 1).findViewById(R.id.item_bt_group_root).performLongClick();
        assertEquals(main.getString(R.string.delete_group_in_use_tips), ShadowToast.getTextOfLatestToast());
        assertSame(menu, popup(main));

        groupRow(menu, 0).findViewById(R.id.item_bt_group_root).performClick();
        groupRow(menu, 1).findViewById(R.id.item_bt_group_root).performLongClick();
        popup(main).findViewById(R.id.xpopup_confirm).performClick();
        assertEquals(Arrays.asList("My devices(2)"), labels(menu));
        // With no groups left, the stored list reads back as null, not as an empty list.
        assertNull(MySpUtils.GetBtGroupList(main));
        assertEquals(main.getString(R.string.delete_sucessful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addDevicePopupSavesCheckedStrips() {
        BTControlActivity main = launch(group("Id_1", "Desk"));
        BasePopupView menu = openMenu(main);
        groupRow(menu, 1).findViewById(R.id.group_add).performClick();
        BasePopupView add = popup(main);
        View list = add.findViewById(R.id.bt_group_dev_list);
        // Both strips in range are offered and marked connected.
        assertEquals(2, rows(list));
        for (int i = 0; i < 2; i++) assertEquals(main.getString(R.string.connected), text(row(list, i), R.id.add_bt_dev_connected));
        row(list, 1).performClick();
        assertTrue(row(list, 1).findViewById(R.id.add_bt_dev_selected).isSelected());
        // Confirming saves only the checked strip and returns to the drawer with the count
        // updated.
        add.findViewById(R.id.topbar_right).performClick();
        assertSame(menu, popup(main));
        assertEquals(1, MySpUtils.GetBtGroupDevAddressList(main, "Id_1").size());
        assertEquals("Desk(1)", text(groupRow(menu, 1), R.id.group_name));
    }

    @Test
    public void groupAndDevicePowerReachTheirStrips() {
        BTControlActivity main = launch(group("Id_1", "Desk", A));
        BasePopupView menu = openMenu(main);
        // Frame counts before the taps, so commands() only sees the power frames sent below.
        int a = LedStrips.framesOf(A).size(), b = LedStrips.framesOf(B).size();
        View power = groupRow(menu, 1).findViewById(R.id.group_power);
        power.performClick();
        power.performClick();
        Host.idle(100);
        // Two taps send on then off, and only to the group's member A.
        assertEquals(Arrays.asList("0101", "0100"), commands(A, a));
        assertEquals(Arrays.asList(), commands(B, b));
        // The group's power button also makes that group active, and the main power tab ends
        // unselected after the off tap.
        assertEquals("Id_1", activeGroup());
        assertFalse(main.findViewById(R.id.bt_tab_layout_power).isSelected());

        groupRow(menu, 0).findViewById(R.id.group_indicator).performClick();
        View devices = groupRow(menu, 0).findViewById(R.id.group_device_list);
        // Row 1 of the expanded default group is B; its power button reaches B alone, while A's
        // frames stay as before.
        row(devices, 1).findViewById(R.id.device_power).performClick();
        Host.idle(100);
        assertEquals(Arrays.asList("0101", "0100"), commands(A, a));
        assertEquals(Arrays.asList("0101"), commands(B, b));
    }

    @Test
    public void connectIconDisconnectsAndConnects() {
        BTControlActivity main = launch(group("Id_1", "Desk", C));
        BasePopupView menu = openMenu(main);
        groupRow(menu, 0).findViewById(R.id.group_indicator).performClick();
        View devices = groupRow(menu, 0).findViewById(R.id.group_device_list);
        ImageView icon = row(devices, 0).findViewById(R.id.device_connect_state);
        // Taken before the tap, so the conditions below watch the same device object.
        BleBaseDevice strip = BleManager.getInstance().getDeviceByAddress(A);
        assertEquals(R.drawable.ic_bt_connect_vector, resId(icon));
        icon.performClick();
        Host.until(() -> !strip.isConnected());
        assertEquals(R.drawable.ic_bt_disconnect_vertor, resId(icon));
        ShadowChoreographer.setPaused(true); // frames wait for the clock, so the refresh spinner does not run a scan in one step
        // Waits out one whole scan: the end of any running scan, the next start and its end.
        Host.until(() -> !Ble.getInstance().isScanning());
        Host.until(() -> Ble.getInstance().isScanning());
        Host.until(() -> !Ble.getInstance().isScanning());
        assertTrue(strip.isDisconnected()); // a scan after the user's disconnect hears the strip and leaves it so
        icon.performClick();
        // Waits for both the connection and the icon, which may update after the link.
        Host.until(() -> strip.isConnected() && resId(icon) == R.drawable.ic_bt_connect_vector);

        Host.until(() -> Ble.getInstance().isScanning());
        LedStrips.inRange(C);
        LedStrips.outOfRange(C); // heard by this scan only, gone before it answers the connection
        View desk = groupRow(menu, 1).findViewById(R.id.group_device_list);
        // C now appears under Desk once.
        Host.until(() -> rows(desk) == 1);
        groupRow(menu, 1).findViewById(R.id.group_indicator).performClick();
        Host.until(() -> BleManager.getInstance().getDeviceByAddress(C) == null); // the next scan does not find it
        ImageView gone = row(desk, 0).findViewById(R.id.device_connect_state);
        gone.performClick();
        // Tapping a device that was not found leaves it shown as disconnected.
        assertEquals(R.drawable.ic_bt_disconnect_vertor, resId(gone));
    }

    @Test
    public void drawerReloadsWhenScanEndsAndToastsFailedScan() {
        BTControlActivity main = launch();
        BasePopupView menu = openMenu(main);
        LedStrips.inRange(A, B, C);
        // The default group's count grows to three once a scan hears C.
        Host.until(() -> text(groupRow(menu, 0), R.id.group_name).equals("My devices(3)"));
        // Reloads must not add the list's divider again.
        assertEquals(1, ((RecyclerView) groupRow(menu, 0).findViewById(R.id.group_device_list)).getItemDecorationCount());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Disabling the adapter makes the next scan fail; String.valueOf covers the case of no
        // toast yet.
        Host.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(main.getString(R.string.scan_failed)));
    }

    @Test
    public void shakeSendsColoursUntilSwitchedOffOrClosed() {
        BTControlActivity main = launch();
        int a = LedStrips.framesOf(A).size(), b = LedStrips.framesOf(B).size();
        main.findViewById(R.id.bt_topbar_set).performClick();
        BasePopupView settings = popup(main);
        SwitchButton shake = settings.findViewById(R.id.bt_shake_switch);
        shake.performClick();
        assertEquals(main.getString(R.string.shark_enable), ShadowToast.getTextOfLatestToast());
        Host.idle(4100);
        // In 4.1 s each strip receives three colour frames.
        assertEquals(3, colours(A, a));
        assertEquals(3, colours(B, b));
        shake.performClick();
        Host.idle(1000);
        shake.performClick(); // on again within 2 s: still one loop
        Host.idle(3000);
        // Only two more colour frames in the next 3 s, so switching on again did not start a
        // second loop.
        assertEquals(5, colours(A, a));
        settings.findViewById(R.id.bt_setting_btn).performClick();
        // Closing the settings drawer stops the loop: the count stays at five through 6 s and the
        // drawer is gone.
        Host.idle(6000);
        assertNull(popup(main));
        assertEquals(5, colours(A, a));
        main.findViewById(R.id.bt_topbar_set).performClick();
        // Reopened, the switch shows off.
        assertFalse(((SwitchButton) popup(main).findViewById(R.id.bt_shake_switch)).isChecked());
    }

    @Test
    public void aLongPressOnAGroupAsksToDeleteItWithoutMakingItActive() {
        BTControlActivity main = launch(group("Id_1", "Desk", A));
        View desk = groupRow(openMenu(main), 1).findViewById(R.id.item_bt_group_root);
        long t = SystemClock.uptimeMillis();
        // A raw touch held for 1 s before release is a long press, which a performClick would not
        // produce.
        desk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Host.idle(1000);
        desk.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        Host.idle(0);
        assertEquals(main.getString(R.string.delete_group_des), text(popup(main), R.id.xpopup_content));
        // The release after the long press must not count as a tap, so the default group stays
        // active.
        assertEquals("Id_main", activeGroup());
    }

    static int colours(String strip, int n) {
        int count = 0;
        // Counts frames whose event id starts with 03, the colour event.
        for (String c : commands(strip, n)) if (c.startsWith("03")) count++;
        return count;
    }
}
