package am.doit.dohome.strip;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import am.doit.dohome.strip.Activity.BTControlActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void launchWithTwoStripsEndsOnMainScreenShowingTheDefaultGroup() {
        BTControlActivity main = Host.launch("C4:4F:33:00:00:01", "C4:4F:33:00:00:02");
        assertEquals(main.getString(R.string.my_devices) + "(2)",
                ((TextView) main.findViewById(R.id.bt_topbar_title)).getText().toString());
    }
}
