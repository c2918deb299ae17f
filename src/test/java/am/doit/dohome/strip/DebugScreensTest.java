/*
 * Drives the app's debug screens through real taps and checks what each screen shows, the private
 * state of its views and the frames each strip receives. The colour-picker test screen is reached
 * from a freshly launched main screen: three taps on the top bar come before Settings, then About.
 * The BLE test screen is opened directly with an Intent carrying the strip. Host resets process
 * state and advances the loopers between steps. LedStrips records each frame a strip receives as
 * hex, and get() reads private fields by reflection.
 */
package am.doit.dohome.strip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Activity.BleTestActivity;
import am.doit.dohome.strip.Activity.TestActivity;
import am.doit.dohome.strip.Activity.ViewTestActivity;
import am.doit.dohome.strip.Bean.BleBaseDevice;
import am.doit.dohome.strip.Component.BtDrawerSetting;
import am.doit.dohome.strip.Global.Constants;
import am.doit.dohome.strip.MyView.ColorWheelPicker;
import am.doit.dohome.strip.MyView.MyColorPickerPopupView;
import am.doit.dohome.strip.MyView.MyListCenterPopupView;
import cn.com.heaton.blelibrary.ble.Ble;
import standin.LedStrips;

/** The debug screens: the colour-picker test screen (About in debug mode), the view test screen and the BLE test screen. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {
    /**
     * Serves both as the device address the screens connect to and as the key for
     * LedStrips.framesOf; open() and Host.launch put it in range.
     */
    private static final String STRIP = "C4:4F:33:00:00:01";

    @Test
    public void aboutInDebugModeOpensTheColourPickerTestScreen() {
        BTControlActivity main = Host.launch(STRIP);
        // The three top-bar taps must come before Settings, or the About item does not lead to the
        // test screen this test expects.
        for (int i = 0; i < 3; i++) main.findViewById(R.id.bt_topbar_root).performClick();
        main.findViewById(R.id.bt_topbar_set).performClick();
        popup(main, BtDrawerSetting.class).findViewById(R.id.bt_about_item).performClick();
        // Host.next builds whatever activity the About tap started; the cast fails the test if it
        // was any other screen.
        TestActivity test = (TestActivity) Host.next(main);
        ColorWheelPicker wheel = test.findViewById(R.id.test_for_color_wheel_picker);
        // Each id pairs with the name at the same index in shown. For i < 3 the tap sets the
        // colour style, otherwise the picker style. For example, i = 4 taps picker_style_wheel and
        // expects mPickerStyle to read WHEEL.
        int[] ids = {R.id.color_style_cct, R.id.color_style_wb, R.id.color_style_rgb,
                R.id.picker_style_ring, R.id.picker_style_wheel, R.id.picker_style_wheel_ring};
        String[] shown = {"CCT", "WB", "RGB", "RING", "WHEEL", "WHEEL_RING"};
        // Before any tap, the wheel already uses the combined wheel-and-ring picker style.
        assertEquals("WHEEL_RING", get(wheel, "mPickerStyle").toString());
        for (int i = 0; i < ids.length; i++) {
            test.findViewById(ids[i]).performClick();
            assertEquals(shown[i], get(wheel, i < 3 ? "mColorStyle" : "mPickerStyle").toString());
        }
        // Each popup button should open its own picker popup, titled as in titles, whose picker
        // uses the style at shown[3 + i]; i = 0 expects RING.
        int[] pops = {R.id.picker_popup_ring, R.id.picker_popup_wheel, R.id.picker_popup_wheelring};
        String[] titles = {"色环风格", "色盘风格", "色盘/色环"};
        for (int i = 0; i < pops.length; i++) {
            test.findViewById(pops[i]).performClick();
            MyColorPickerPopupView pop = popup(test, MyColorPickerPopupView.class);
            assertEquals(titles[i], ((TextView) pop.findViewById(R.id.topbar_title)).getText().toString());
            assertEquals(shown[3 + i], get(pop.findViewById(R.id.popup_color_wheel_picker), "mPickerStyle").toString());
            // Closing the popup from its left top-bar button must also clear the radio group,
            // since -1 is RadioGroup's value for no checked button.
            pop.findViewById(R.id.topbar_left).performClick();
            assertEquals(-1, ((RadioGroup) test.findViewById(R.id.test_for_popupViews)).getCheckedRadioButtonId());
        }
        // CCT is chosen first so the next assertion shows that a preset colour switches the style
        // back to RGB.
        test.findViewById(R.id.color_style_cct).performClick();
        test.findViewById(R.id.perset_color_04).performClick();
        assertEquals("RGB", get(wheel, "mColorStyle").toString());
        // The fourth preset button maps to the zero-based index 3 of Constants.COLOR.
        assertEquals(Constants.COLOR[3], get(wheel, "mColor"));
        for (int i = 0; i < 6; i++) {
            // Builds the ids perset_color_01 to perset_color_06 by name; only the tapped fourth
            // one (i == 3) may be marked selected.
            int id = test.getResources().getIdentifier("perset_color_0" + (i + 1), "id", test.getPackageName());
            assertEquals(i == 3, get(test.findViewById(id), "IsSelected"));
        }
        test.findViewById(R.id.test_button_01).performClick();
        assertEquals("Tab_01 点击事件", ShadowToast.getTextOfLatestToast());
        test.findViewById(R.id.topbar_right).performClick();
        // The right top-bar button leads on to the view test screen, which must have exactly one
        // root view in its content.
        Activity view = Host.next(test);
        assertTrue(view instanceof ViewTestActivity);
        assertEquals(1, ((ViewGroup) view.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void bleTestScreenConnectsListsReadsNotifiesWritesAndDisconnectsOnLeaving() {
        // The controller is kept so the end of the test can drive the screen through pause, stop
        // and destroy.
        ActivityController<BleTestActivity> screen = open(new BleBaseDevice(STRIP, LedStrips.NAME));
        BleTestActivity a = screen.get();
        assertEquals("已连接", ((TextView) a.findViewById(R.id.bt_test_state)).getText().toString());
        // Characteristics only appear after the service row is tapped, so this has to come before
        // any characteristic lookup.
        View service = expand(a);
        assertEquals("UUID: 0xff10", text(service, R.id.tv_service_uuid));
        assertEquals("PRIMARY SERVICE", text(service, R.id.tv_type));
        RecyclerView chars = service.findViewById(R.id.bt_characteristic_list);
        assertEquals(View.VISIBLE, chars.getVisibility());
        // The first row holds the notify characteristic and the second the writable one; the
        // command helpers below all use the second.
        View notify = row(chars, 0), write = row(chars, 1);
        assertEquals("UUID: 0xff11", text(notify, R.id.tv_char_uuid));
        assertEquals("Properties: READ,NOTIFY", text(notify, R.id.tv_properties));
        assertEquals("Properties: READ,WRITE,WRITE_NO_RESPONSE", text(write, R.id.tv_properties));

        // Position 0 of the command list opens the custom hex dialog that send() fills in.
        command(a, write, 0);
        send("A1B2");
        write.findViewById(R.id.iv_read).performClick();
        Host.idle(100);
        // Reading the characteristic back shows the bytes just written as hex, behind a (0x)
        // prefix.
        assertEquals("value: (0x)A1B2", text(write, R.id.tv_read_value));
        command(a, write, 1);
        assertEquals("开灯", ShadowToast.getTextOfLatestToast());
        // Frames are listed in send order. The custom bytes go out untouched, while the list's
        // power-on command is wrapped as AA, one varying byte, event 0101, zero padding, then
        // 55AA.
        List<String> frames = LedStrips.framesOf(STRIP);
        assertEquals("A1B2", frames.get(0));
        assertTrue(frames.get(1), frames.get(1).matches("AA[0-9A-F]{2}010100000000000055AA"));

        View bell = notify.findViewById(R.id.iv_notify);
        // The tag on the bell tracks the subscription: true once enabled, null again after a
        // second tap.
        bell.performClick();
        Host.idle(100);
        assertEquals(true, bell.getTag());
        bell.performClick();
        Host.idle(100);
        assertNull(bell.getTag());
        assertEquals("Notifications and indications disabled", text(notify, R.id.tv_read_value));

        // The second child of the descriptor container of the writable characteristic is the row
        // tested here.
        View desc = ((ViewGroup) write.findViewById(R.id.ll_desc)).getChildAt(1);
        desc.findViewById(R.id.iv_write).performClick();
        send("4C4544");
        desc.findViewById(R.id.iv_read).performClick();
        Host.idle(100);
        // Unlike the characteristic read above, the descriptor's value is shown as text decoded
        // from the written bytes.
        assertEquals("value: LED", text(desc, R.id.tv_read_value));

        // Leaving the screen must disconnect the device and leave the BLE library holding no
        // connections.
        screen.pause().stop().destroy();
        Host.idle(100);
        assertTrue(((BleBaseDevice) get(a, "bleDevice")).isDisconnected());
        assertTrue(Ble.getInstance().getConnectedDevices().isEmpty());
    }

    @Test
    public void blankOrNonHexCustomCommandKeepsTheDialogOpenAndSendsNothing() {
        BleTestActivity a = open(new BleBaseDevice(STRIP, LedStrips.NAME)).get();
        // Opens the custom hex dialog on the writable characteristic, as in the previous test.
        command(a, row(expand(a).findViewById(R.id.bt_characteristic_list), 1), 0);
        String[] typed = {"   ", "ZZ"};
        // Each error belongs to the input at the same index; whitespace alone counts as blank.
        String[] errors = {"值不能为空!", "请输入十六进制字符!"};
        for (int i = 0; i < typed.length; i++) {
            AlertDialog dialog = send(typed[i]);
            // The dialog stays open after SEND because validation failed.
            assertTrue(dialog.isShowing());
            assertEquals(errors[i], find(dialog.getWindow().getDecorView(), EditText.class).getError().toString());
        }
        assertTrue(LedStrips.framesOf(STRIP).isEmpty());
    }

    @Test
    public void brightnessAndModeFromTheCommandListReachTheStrip() {
        BleTestActivity a = open(new BleBaseDevice(STRIP, LedStrips.NAME)).get();
        View write = row(expand(a).findViewById(R.id.bt_characteristic_list), 1);
        // Position 2 changes the brightness; the level is read back from its toast rather than
        // fixed by the test.
        command(a, write, 2);
        int level = Integer.parseInt(ShadowToast.getTextOfLatestToast().replace("亮度切换到：", ""));
        command(a, write, 7);
        // Keeps only the digits and commas of the mode toast, so mode holds its two numbers in
        // toast order.
        String[] mode = ShadowToast.getTextOfLatestToast().replaceAll("[^0-9,]", "").split(",");
        List<String> frames = LedStrips.framesOf(STRIP);
        assertEquals(2, frames.size());
        // Characters 4 to 17 are the event id and six argument bytes after the first two bytes; a
        // level of 80 gives 0250 followed by ten zeros.
        assertEquals(String.format("02%02X0000000000", level), frames.get(0).substring(4, 18));
        // The mode frame carries the two toast numbers in reverse order, the second one first.
        assertEquals(String.format("07%02X%02X00000000", Integer.parseInt(mode[1]), Integer.parseInt(mode[0])), frames.get(1).substring(4, 18));
    }

    @Test
    public void linkLostAndRegainedShowsTheStateAndListsTheServicesOnce() {
        BleTestActivity a = open(new BleBaseDevice(STRIP, LedStrips.NAME)).get();
        // The shadow keeps every GATT opened to the device; the last one is the current link.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(STRIP)).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection(STRIP);
        // Runs the callbacks posted by the disconnection so the state label updates before it is
        // read.
        Host.idle(0);
        TextView state = a.findViewById(R.id.bt_test_state);
        assertEquals("未连接", state.getText().toString());
        // Three seconds of app time give the screen time to reconnect and discover services again.
        Host.idle(3000);
        assertEquals("已连接", state.getText().toString());
        // Rediscovery must not add the service a second time to the list.
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.bt_test_service_list)).getAdapter().getItemCount());
    }

    /** Opens the screen on the strip, its Intent passed through a Parcel as the system delivers it. */
    private static ActivityController<BleTestActivity> open(BleBaseDevice strip) {
        Host.start(STRIP);
        Parcel parcel = Parcel.obtain();
        // Writing the Intent to a Parcel makes the device go through its Parcelable code, so the
        // screen gets a rebuilt object rather than this one.
        new Intent(RuntimeEnvironment.getApplication(), BleTestActivity.class).putExtra("device", strip).writeToParcel(parcel, 0);
        // Rewinds to the start, since reading from the write position would find no data.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        ActivityController<BleTestActivity> c = Robolectric.buildActivity(BleTestActivity.class, intent).setup();
        // One second lets the connection and service discovery finish before the test looks at the
        // screen.
        Host.idle(1000);
        return c;
    }

    /** Taps the strip's service row, which shows its characteristics, and returns the row. */
    private static View expand(Activity a) {
        View service = row(a.findViewById(R.id.bt_test_service_list), 0);
        service.performClick();
        Host.idle(100);
        return service;
    }

    private static View row(RecyclerView list, int i) {
        // Returns the row's view only if RecyclerView has laid it out; otherwise the lookup gives
        // null and this throws.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the characteristic's write icon and the command at this position of the list that pops up. */
    private static void command(Activity a, View characteristic, int position) {
        characteristic.findViewById(R.id.iv_write).performClick();
        ListView list = popup(a, MyListCenterPopupView.class).findViewById(R.id.my_xpopup_list_view);
        // The position doubles as the item id; no row view is needed for the list's click
        // listener.
        list.performItemClick(null, position, position);
        Host.idle(100);
    }

    /** Types the text into the write dialog and taps SEND. */
    private static AlertDialog send(String text) {
        // Runs what is due so the dialog opened by the previous tap exists before it is fetched.
        Host.idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        // Returned so callers can check that validation kept it open.
        return dialog;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first and root first: it returns the first match in that order, or null when the
        // tree has none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static <T extends View> T popup(Activity a, Class<T> type) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Walks from the last child, because the popup added most recently sits on top; fails when
        // none of that type is shown.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (type.isInstance(content.getChildAt(i))) return type.cast(content.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static Object get(Object o, String name) {
        try {
            // getDeclaredField only looks at the runtime class itself, so a field declared in a
            // superclass fails as an AssertionError.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
