/*
 * Tests the music-share screen: the share link, polling the share server for uploaded tracks,
 * downloading and deleting them, the local playlist and playback, the top-right menu, and the
 * result handed back to the main screen. setUp installs the PhoneMedia shadow, starts ShareServer
 * and starts the app with one device. It also makes every media file report 40 s, writes two WAV
 * files to the phone's Music folder and scans them, and saves share id 7. Each test opens the page
 * directly (open) or through the main screen's music tab (openFromMain), uploads through OkHttp as
 * a browser would, then waits with Host.until or Host.idle. tearDown destroys a page that is still
 * alive and then stops the server.
 */
package am.doit.dohome.strip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lxj.xpopup.impl.LoadingPopupView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Activity.MusicShareActivity;
import am.doit.dohome.strip.Bean.LocalTrack;
import am.doit.dohome.strip.Global.GlobalApplication;
import am.doit.dohome.strip.Service.Music.MusicMediaManager;
import am.doit.dohome.strip.Utils.MySpUtils;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import standin.PhoneMedia;
import standin.ShareServer;

/** The music-share page, opened from the main screen's music tab or as the app starts it, on the stand-in share server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneMedia.class, qualifiers = "w411dp-h891dp")
public class MusicShareTest {
    /**
     * The link the page is expected to show for share id 7; its last path segment is the saved id,
     * as the no-saved-id test checks.
     */
    private static final String LINK = "http://files.example/7";
    private Application app;
    private ShareServer server;
    private BTControlActivity main;
    private Intent request;
    /**
     * The controller drives the page's lifecycle; tests that destroy the page themselves leave it
     * destroyed, and tearDown checks for that.
     */
    private ActivityController<MusicShareActivity> controller;
    private MusicShareActivity page;
    private File phoneMusic;

    @Before
    public void setUp() throws Exception {
        PhoneMedia.install();
        server = ShareServer.start();
        app = Host.start("C4:4F:33:00:00:01");
        // Every media source reports a 40,000 ms duration with no preparation delay, which is why
        // the playlist test expects a total of 00:40.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(40_000, 0));
        phoneMusic = new File(Environment.getExternalStorageDirectory(), "Music");
        phoneMusic.mkdirs();
        Files.write(new File(phoneMusic, "Alpha.wav").toPath(), wav(40));
        Files.write(new File(phoneMusic, "Beta.wav").toPath(), wav(40));
        // The scan registers Alpha and Beta, the two local tracks the playlist tests count on.
        MediaScannerConnection.scanFile(app, new String[]{phoneMusic.getPath()}, null, null);
        MySpUtils.putString(app, "Music", "key_music_share_id", "7");
    }

    @After
    public void tearDown() {
        // Skips pages the test has already destroyed, since destroying a page a second time
        // through the controller is not wanted.
        if (page != null && !page.isDestroyed()) controller.pause().stop().destroy();
        server.stop();
    }

    /** A 100 Hz 8-bit mono WAV of silence. */
    static byte[] wav(int seconds) {
        // The buffer is a 44-byte header plus 100 bytes per second; wav(40), for example, is 4,044
        // bytes long. The RIFF size written is 36 plus the data length, which is the file length
        // minus 8. The format fields are PCM type 1, one channel, 100 samples per second, 100
        // bytes per second, 1-byte blocks and 8 bits per sample. The data bytes stay zero, as
        // allocate leaves them.
        ByteBuffer b = ByteBuffer.allocate(44 + seconds * 100).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + seconds * 100).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(100).putInt(100).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(seconds * 100);
        return b.array();
    }

    /** As the app starts it from the music tab (isPlaying false). */
    private void open() {
        start(new Intent(app, MusicShareActivity.class).putExtra("isPlaying", false));
    }

    private void openFromMain() {
        // Opens the media tab and taps its download-music button, then takes the Intent the main
        // screen started.
        main = Host.launch(new ArrayList<>());
        main.findViewById(R.id.bt_tab_layout_media).performClick();
        Host.idle(500);
        main.findViewById(R.id.bt_download_music).performClick();
        // Keeps the Intent in request, so backReturnsToTheMainScreenWithTheResult can later hand
        // the page's result back to the main screen.
        start(request = shadowOf(main).getNextStartedActivity());
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MusicShareActivity.class, intent).setup();
        page = controller.get();
        // Runs the tasks that setup posted, so the first draw and the start of polling have
        // happened before the test looks.
        Host.idle(0);
    }

    /** A browser upload to the share link. */
    private void upload(String name, byte[] data) throws Exception {
        // Builds a multipart form with one part named file, carrying the given name and bytes as
        // audio/wav.
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(MediaType.get("audio/wav"), data)).build();
        // The call runs synchronously, so the server already holds the upload when this method
        // returns; close releases the response.
        new OkHttpClient().newCall(new Request.Builder().url(LINK).post(form).build()).execute().close();
    }

    private String text(int id) {
        return text(page.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void tab(int index) {
        ((TabLayout) page.findViewById(R.id.tl_switch_list_view)).getTabAt(index).view.performClick();
        Host.idle(0);
    }

    /** Lets 3 s pass on the page; returns how many list queries the server got meanwhile. */
    private long queriesIn3s() throws InterruptedException {
        // The first second lets a query already in flight be counted before the baseline.
        // Host.live then lets 3 s of real time pass, and the last second lets late requests
        // arrive. With polling once a second, the expected count is 3.
        Thread.sleep(1000);
        long before = queries();
        Host.live(3000);
        Thread.sleep(1000);
        return queries() - before;
    }

    private long queries() {
        // Counts every logged request whose text contains cmd=query, whatever share id it names.
        return server.requests().stream().filter(r -> r.contains("cmd=query")).count();
    }

    /** The newest popup laid over the page. */
    private View popup() {
        ViewGroup content = page.findViewById(android.R.id.content);
        // The last child of the content view is the view added most recently over the page.
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** Taps the top-right menu and its item; returns the item's title. */
    private String menu(int item) {
        page.findViewById(R.id.topbar_right).performClick();
        Host.idle(100);
        // Goes from the first row's title view up to its parent, which is cast to the RecyclerView
        // holding the menu rows in order.
        RecyclerView items = (RecyclerView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)
                .findViewById(R.id.popup_list_item).getParent());
        String title = text(items.getChildAt(item), R.id.popup_list_item_title);
        items.getChildAt(item).performClick();
        Host.idle(0);
        return title;
    }

    /** Taps a track's download icon twice: the first tap only makes the WifiMusic folder and asks to tap again. */
    private void download(View row) {
        // The first tap's toast must end with the download_again text before the second tap starts
        // the actual download.
        row.findViewById(R.id.wifi_music_download).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.download_again)));
        row.findViewById(R.id.wifi_music_download).performClick();
    }

    @Test
    public void shareLinkShowsTheSavedIdAndIsCopied() {
        open();
        assertEquals(LINK, text(R.id.tv_upload_url));
        page.findViewById(R.id.tv_upload_share).performClick();
        assertEquals(LINK, ((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString());
        assertEquals("分享链接已经复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoSavedIdTheLinkDrawnIsKeptForTheNextVisit() {
        // With no saved id, the page has to pick an id itself.
        MySpUtils.removeItem(app, "Music", "key_music_share_id");
        open();
        String link = text(R.id.tv_upload_url);
        // The id in the link drawn must be the one the page wrote back under key_music_share_id.
        assertEquals("http://files.example/" + MySpUtils.getString(app, "Music", "key_music_share_id", null), link);
        controller.pause().stop().destroy();
        open();
        assertEquals(link, text(R.id.tv_upload_url));
    }

    @Test
    public void downloadTabPollsTheServerEverySecondUntilTheTabOrPageIsLeft() throws Exception {
        // 3072 bytes shows as 3.0 KB, and 3 << 20 = 3,145,728 bytes shows as 3.0 MB.
        upload("One.wav", new byte[3072]);
        open();
        RecyclerView list = page.findViewById(R.id.rv_music_download);
        Host.until(() -> list.getChildCount() == 1);
        upload("Two.mp3", new byte[3 << 20]);
        // The second upload shows up without any action from the test, which proves the list is
        // refreshed by polling.
        Host.until(() -> list.getChildCount() == 2);
        View second = list.getChildAt(1);
        assertEquals("One.wav 3.0 KB", text(list.getChildAt(0), R.id.wifi_music_name) + " " + text(list.getChildAt(0), R.id.wifi_music_size));
        assertEquals("Two.mp3 3.0 MB", text(second, R.id.wifi_music_name) + " " + text(second, R.id.wifi_music_size));
        // A track that has not been downloaded shows the download icon and hides the delete icon.
        assertEquals(View.VISIBLE, second.findViewById(R.id.wifi_music_download).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.wifi_music_delete).getVisibility());
        // Tab 1, the download list, sends one query per second. Switching to tab 0 stops the
        // queries, going back to tab 1 restarts them, and leaving the page stops them again.
        assertEquals(3, queriesIn3s());
        tab(0);
        assertEquals(0, queriesIn3s());
        tab(1);
        assertEquals(3, queriesIn3s());
        page.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals(0, queriesIn3s());
    }

    @Test
    public void downloadFetchesTheTrackWithProgressMarksItAndRemovesItFromTheServer() throws Exception {
        byte[] song = wav(30);
        upload("Song.wav", song);
        open();
        RecyclerView list = page.findViewById(R.id.rv_music_download);
        Host.until(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        download(row);
        // With automatic removal at its default, a finished download deletes the file from the
        // server, so an empty server file list marks the end of the download.
        Host.until(() -> server.files("7").isEmpty());
        assertEquals("100%", text(row, R.id.wifi_music_download_progress_text));
        assertEquals(100, ((ProgressBar) row.findViewById(R.id.wifi_music_download_progress)).getProgress());
        assertArrayEquals(song, Files.readAllBytes(new File(GlobalApplication.getRootDir(), "Song.wav").toPath()));
        page.onBackPressed(); // left from the Download tab
        // Leaving the page from the download tab saves the download record, here a single entry
        // with value 1.
        assertEquals(Collections.singletonList(1), new ArrayList<>(MySpUtils.GetDownLoadFlag(app).values()));
    }

    @Test
    public void aTrackGoneFromTheServerBeforeItsDownloadIsReportedAsAnErrorAndNotSaved() throws Exception {
        upload("Song.wav", wav(3));
        open();
        RecyclerView list = page.findViewById(R.id.rv_music_download);
        Host.until(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        // another phone removes it (the first upload's file id is 1) before this list is queried again
        new OkHttpClient().newCall(new Request.Builder().url("http://api.example/mobile_app/f.php?cmd=delete&id=7&fid=1").build())
                .execute().close();
        download(row);
        Host.until(() -> text(row, R.id.wifi_music_download_progress_text).equals("error"));
        assertFalse(new File(GlobalApplication.getRootDir(), "Song.wav").exists());
        // A failed download saves neither the file nor a download record.
        assertNull(MySpUtils.GetDownLoadFlag(app));
    }

    @Test
    public void deleteIconOfADownloadedTrackRemovesItFromTheServer() throws Exception {
        // With automatic removal off, the file stays on the server after downloading, and the row
        // shows its delete icon instead.
        MySpUtils.putBoolean(app, "Music", "key_music_auto_del", false);
        upload("Song.wav", wav(3));
        open();
        RecyclerView list = page.findViewById(R.id.rv_music_download);
        Host.until(() -> list.getChildCount() == 1);
        download(list.getChildAt(0));
        Host.until(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.wifi_music_delete).getVisibility() == View.VISIBLE);
        assertEquals(Collections.singletonList("Song.wav"), server.files("7"));
        list.getChildAt(0).findViewById(R.id.wifi_music_delete).performClick();
        Host.until(() -> list.getChildCount() == 0);
        assertEquals(Collections.emptyList(), server.files("7"));
        // Deleting the file from the server removes its row and shows the action_ok toast.
        assertEquals(app.getString(R.string.action_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playlistTabRescansListsPlaysAndRemovesLocalTracks() throws Exception {
        upload("Gamma.wav", wav(40));
        openFromMain();
        RecyclerView downloads = page.findViewById(R.id.rv_music_download);
        Host.until(() -> downloads.getChildCount() == 1);
        download(downloads.getChildAt(0));
        Host.until(() -> server.files("7").isEmpty()); // a download makes the playlist tab rescan
        tab(0);
        RecyclerView list = page.findViewById(R.id.rv_music_playlist);
        // Three rows: the downloaded Gamma plus Alpha and Beta from setUp.
        Host.until(() -> list.getChildCount() == 3);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) names.add(text(list.getChildAt(i), R.id.playlist_name));
        assertEquals(List.of("Gamma", "Alpha", "Beta"), names); // the download is the newest
        assertTrue(list.getChildAt(1).findViewById(R.id.playlist_name).isSelected()); // the queue's track, as before

        View play = page.findViewById(R.id.iv_music_play_or_pause);
        list.getChildAt(1).performClick();
        // The play button's selected state shows that playback has started.
        Host.until(play::isSelected);
        assertEquals("Alpha", text(R.id.tv_music_name));
        // After 10 s of simulated time, the elapsed part of the play duration must read between
        // 00:10 and 00:19, against the 40 s total.
        Host.idle(10_000);
        Host.until(() -> text(R.id.tv_play_duration).matches("00:1\\d/00:40"));
        page.findViewById(R.id.iv_music_play_next).performClick();
        Host.until(() -> list.getChildAt(2).findViewById(R.id.playlist_name).isSelected());
        assertEquals("Beta", text(R.id.tv_music_name));
        assertFalse(list.getChildAt(1).findViewById(R.id.playlist_name).isSelected());
        // Tapping the play button while a track is playing pauses it.
        play.performClick();
        Host.idle(0);
        assertFalse(play.isSelected());

        // Removing the track that is playing is refused with a toast. Removing another track asks
        // for confirmation first and then deletes its file.
        list.getChildAt(2).findViewById(R.id.playlist_remove).performClick();
        assertEquals(app.getString(R.string.delete_current_music_tips), ShadowToast.getTextOfLatestToast());
        list.getChildAt(0).findViewById(R.id.playlist_remove).performClick();
        popup().findViewById(R.id.xpopup_confirm).performClick();
        Host.until(() -> list.getChildCount() == 2);
        assertFalse(new File(GlobalApplication.getRootDir(), "Gamma.wav").exists());
        assertEquals("Alpha", text(list.getChildAt(0), R.id.playlist_name));
    }

    @Test
    public void aLoadReportedOnTheLoaderThreadChangesThePlaylistOnlyOnTheUiThread() throws Exception {
        open();
        tab(0);
        RecyclerView list = page.findViewById(R.id.rv_music_playlist);
        Host.until(() -> list.getChildCount() == 2);
        // The loader thread reports a list of one track. The adapter still holds 2 items until the
        // main looper runs, which shows the change is posted to the UI thread rather than applied
        // on the loader thread.
        Thread loader = new Thread(() -> page.onLoadMusicComplish(new ArrayList<>(MusicMediaManager.getLocalTracks().subList(0, 1))));
        loader.start();
        loader.join();
        assertEquals(2, list.getAdapter().getItemCount());
        Host.idle(0);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void menuResetsTheShareIdTogglesRemovalClearsTheRecordAndScansThePhone() throws Exception {
        // Seeds a download record so that the clear-record item has something to clear.
        MySpUtils.SaveDownLoadFlag(app, Collections.singletonMap("9", 1));
        open();
        assertEquals(app.getString(R.string.reset_share_id), menu(0));
        EditText id = popup().findViewById(R.id.my_xpopup_input_edit);
        assertEquals("7", id.getText().toString());
        id.setText("42");
        // Confirming the id edit changes the link shown, saves the new id and starts querying the
        // server with that id.
        popup().findViewById(R.id.topbar_right_text).performClick();
        assertEquals("http://files.example/42", text(R.id.tv_upload_url));
        assertEquals("42", MySpUtils.getString(app, "Music", "key_music_share_id", ""));
        Host.until(() -> server.requests().contains("GET http://api.example/mobile_app/f.php?cmd=query&id=42"));

        // Item 1's title follows key_music_auto_del: removed_manually while removal is automatic,
        // removed_automatic once it has been switched off. Cancelling the second dialog leaves the
        // setting as it is.
        assertEquals(app.getString(R.string.removed_manually), menu(1));
        popup().findViewById(R.id.xpopup_confirm).performClick();
        assertFalse(MySpUtils.getBoolean(app, "Music", "key_music_auto_del", true));
        assertEquals(app.getString(R.string.removed_automatic), menu(1));
        popup().findViewById(R.id.xpopup_cancel).performClick();

        assertEquals(app.getString(R.string.clear_download_record), menu(2));
        assertNull(MySpUtils.GetDownLoadFlag(app));

        // A WAV placed in the phone's Download folder is found by the phone scan, which brings the
        // local track count to 3.
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        Files.write(new File(download, "Delta.wav").toPath(), wav(5));
        assertEquals(app.getString(R.string.scan_music_from_phone), menu(3));
        assertTrue(popup() instanceof LoadingPopupView);
        Host.until(() -> MusicMediaManager.getLocalTracks().size() == 3);
        List<String> titles = new ArrayList<>();
        for (LocalTrack t : MusicMediaManager.getLocalTracks()) titles.add(t.getTitle());
        assertTrue(titles.contains("Delta"));
        // Five seconds later, the loading popup must no longer be the top view.
        Host.idle(5000);
        assertFalse(popup() instanceof LoadingPopupView);
    }

    @Test
    public void backReturnsToTheMainScreenWithTheResult() {
        openFromMain();
        page.onBackPressed();
        assertTrue(page.isFinishing());
        // Back sets result code 100 and an Intent carrying the play state, the current track's
        // path and the two local tracks.
        assertEquals(100, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        assertFalse(result.getBooleanExtra("key_music_change_state", true));
        assertEquals(new File(phoneMusic, "Alpha.wav").getPath(), result.getStringExtra("key_music_path"));
        assertFalse(result.getBooleanExtra("key_music_state", true));
        assertEquals(2, result.getParcelableArrayListExtra("tracks").size());
        controller.pause().stop().destroy();
        // Handing that result to the main screen must not make it finish.
        shadowOf(main).receiveResult(request, 100, result);
        Host.idle(0);
        assertFalse(main.isFinishing());
    }
}
