/*
 * Tests the screens reached from the main screen's settings drawer, using DrawerTest's launch,
 * popup and text helpers. fromSettings opens the drawer, taps an item, checks that the drawer has
 * closed and returns the screen Host.next reports for the main screen. about builds on
 * fromSettings and also checks the version line. The tests cover the guide pager and its dots, the
 * privacy page loading behind a popup with back navigation inside the page, and the feedback
 * form's character counter, button enabling and submission to FeedbackServer.
 */
package am.doit.dohome.strip;

import static am.doit.dohome.strip.DrawerTest.launch;
import static am.doit.dohome.strip.DrawerTest.popup;
import static am.doit.dohome.strip.DrawerTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.lxj.xpopup.impl.LoadingPopupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.Map;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Activity.FeedBackActivity;
import am.doit.dohome.strip.Activity.GuideActivity;
import am.doit.dohome.strip.Activity.SpeakerActivity;
import am.doit.dohome.strip.Global.Constants;
import standin.FeedbackServer;

/** The screens the settings drawer opens: Guide and About, and About's Privacy and Feedback. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Taps an item of the settings drawer; the drawer closes and the screen it starts shows. */
    static Activity fromSettings(BTControlActivity main, int item) {
        main.findViewById(R.id.bt_topbar_set).performClick();
        popup(main).findViewById(item).performClick();
        assertNull(popup(main));
        return Host.next(main);
    }

    static Activity about() {
        Activity about = fromSettings(launch(), R.id.bt_about_item);
        assertEquals("Version 1.0.7 | Build 6", text(about, R.id.bt_app_version));
        return about;
    }

    static int resId(ImageView v) {
        // Reads, through Robolectric's shadow, the resource id the drawable was built from, which
        // tells the focused dot from a plain one.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void guideShowsNinePagesWithIndicators() {
        Activity guide = fromSettings(launch(), R.id.bt_guide_item);
        assertTrue(guide instanceof GuideActivity);
        assertEquals(guide.getString(R.string.title_guide), text(guide, R.id.topbar_title));
        ViewGroup banner = guide.findViewById(R.id.bt_user_guide_banner);
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        ViewGroup dots = (ViewGroup) banner.getChildAt(1);
        // The pager and the dot row both have nine children, one dot per page.
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(9, dots.getChildCount());
        ImageView first = (ImageView) pager.getChildAt(0);
        // Waits for the first page's image to load, since until then it is not a BitmapDrawable.
        Host.until(() -> first.getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.ic_page_indicator_focused, resId((ImageView) dots.getChildAt(0)));
        assertEquals(R.drawable.ic_page_indicator, resId((ImageView) dots.getChildAt(1)));
        // Moving to page 1 moves the focused dot from the first dot to the second.
        pager.setCurrentItem(1);
        assertEquals(R.drawable.ic_page_indicator, resId((ImageView) dots.getChildAt(0)));
        assertEquals(R.drawable.ic_page_indicator_focused, resId((ImageView) dots.getChildAt(1)));
    }

    @Test
    public void privacyPageLoadsBehindPopupAndBackGoesBackInPage() {
        Activity about = about();
        about.findViewById(R.id.bt_app_privacy).performClick();
        SpeakerActivity speaker = (SpeakerActivity) Host.next(about);
        assertEquals(speaker.getString(R.string.privacy), text(speaker, R.id.topbar_title));
        WebView web = speaker.findViewById(R.id.speaker_webview);
        ShadowWebView shadow = shadowOf(web);
        // The privacy screen loads the first SPEAKER_URL and keeps a loading popup up until
        // onPageFinished is called.
        assertEquals(Constants.SPEAKER_URL[0], shadow.getLastLoadedUrl());
        assertTrue(popup(speaker) instanceof LoadingPopupView);
        // Adding the page to the shadow's history gives the WebView a page to go back to later.
        shadow.pushEntryToHistory(Constants.SPEAKER_URL[0]);
        shadow.getWebViewClient().onPageFinished(web, Constants.SPEAKER_URL[0]);
        assertNull(popup(speaker));

        String link = "https://help.example/index/getOneArticle?id=136";
        // WebResourceRequest is an interface, so a dynamic proxy stands in for it. The proxy
        // answers getUrl with the link and returns null for every other method, which is all that
        // shouldOverrideUrlLoading reads here.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(link) : null);
        // Returning true means the client handled the link itself, by loading it into the same
        // WebView.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, request));
        assertEquals(link, shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(link);
        // With history behind the current page, back goes back within the WebView and leaves the
        // screen open. The second back finishes the screen.
        speaker.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(speaker.isFinishing());
        speaker.onBackPressed();
        assertTrue(speaker.isFinishing());
    }

    @Test
    public void feedbackCountsAndSubmitsToServer() throws Exception {
        Activity about = about();
        about.findViewById(R.id.bt_app_feedback).performClick();
        FeedBackActivity form = (FeedBackActivity) Host.next(about);
        EditText text = form.findViewById(R.id.et_feedback_input);
        android.view.View submit = form.findViewById(R.id.btn_feedback_submit);
        // Submit stays disabled while the text is empty, and the counter shows the length out of
        // 300.
        assertFalse(submit.isEnabled());
        text.setText("Too dim");
        assertEquals("7/300", text(form, R.id.et_feedback_text_num));
        assertTrue(submit.isEnabled());
        text.setText("");
        assertEquals("0/300", text(form, R.id.et_feedback_text_num));
        assertFalse(submit.isEnabled());
        // 320 characters are entered, but the field keeps only 300, and the counter stops at
        // 300/300.
        text.setText(new String(new char[320]).replace('\0', 'x'));
        assertEquals(300, text.length());
        assertEquals("300/300", text(form, R.id.et_feedback_text_num));

        FeedbackServer server = FeedbackServer.start();
        try {
            text.setText("Too dim & too blue");
            ((EditText) form.findViewById(R.id.et_phone_email_input)).setText("me@example.com");
            submit.performClick();
            Host.until(() -> form.getString(R.string.action_ok).equals(ShadowToast.getTextOfLatestToast()));
            Map<String, String> sent = server.feedbacks().get(0);
            assertEquals("Too dim & too blue", sent.get("Feedback"));
            assertEquals("me@example.com", sent.get("Contact"));
            assertEquals("DoHomeStrip_V1.0.7(build:6)", sent.get("AppInfo"));
            // Time must match the yyyy-MM-dd HH:mm:ss shape.
            assertTrue(sent.get("Time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

            // Once the server is stopped, a new submission must end in the action_failed toast.
            server.stop();
            text.setText("Again");
            ShadowToast.reset();
            submit.performClick();
            Host.until(() -> form.getString(R.string.action_failed).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop();
            // Clears the http proxy system properties so that later tests in the same JVM do not
            // use them.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
