/*
 * Robolectric tests of the media page's music and mic tabs, driven from the main screen while
 * LedStrips records the frames sent to one strip. setUp writes three WAV tracks, each with an
 * ID3v1 artist tag, gives each a duration for ShadowMediaPlayer and a saved time in the "Music"
 * preferences, has the media store scan them, and feeds every AudioRecord read the value of
 * sample. openMedia imitates a fresh process: endProcess tears down the last screen and both
 * services, the MusicMediaManager statics are reset, then the strip is started, the services are
 * made bindable, the screen is launched and the media tab opened. The helpers then read playlist
 * rows, the command bytes of sent frames and private fields read by reflection, while the tests
 * poll with Host.until.
 */
package am.doit.dohome.strip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.audiofx.Visualizer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Fragment.BT_MusicFragment;
import am.doit.dohome.strip.Service.Mic.BulbMicrophoneService;
import am.doit.dohome.strip.Service.Music.BulbMusicService;
import am.doit.dohome.strip.Service.Music.MusicMediaManager;
import am.doit.dohome.strip.Utils.MySpUtils;
import standin.LedStrips;
import standin.PhoneMedia;

/** The media page (music and mic tabs) as the user drives it from the main screen, on a stand-in strip. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = PhoneMedia.class)
public class MediaPageTest {
    /**
     * The one strip address used; it must be connected before the media tab is opened.
     */
    private static final String STRIP = "C4:4F:33:00:00:01";
    /** The phone's tracks in store order: title, artist, length (s), time saved under the path. */
    private static final Object[][] TRACKS = {{"Alpha", "Ann", 200, 2L}, {"Beta", "Bob", 150, 3L}, {"Gamma", "Gil", 90, 0L}};
    /**
     * Volatile because the audio source reads it on whichever thread records, while the test
     * writes it: 1000 gives 60 dB and 100 gives 40 dB.
     */
    private static volatile short sample;
    /**
     * Kept across openMedia calls so endProcess can tear down the previous run and firstRun can
     * tell the first launch from later ones.
     */
    private BTControlActivity main;
    private BulbMusicService music;
    private BulbMicrophoneService mic;

    @Before
    public void setUp() throws Exception {
        PhoneMedia.install();
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        for (Object[] t : TRACKS) {
            String path = path((String) t[0]);
            // An ID3v1 tag is 128 bytes starting with "TAG"; the artist field starts at offset 33,
            // and the title field is left as zeros.
            ByteBuffer id3 = ByteBuffer.allocate(128).put("TAG".getBytes(StandardCharsets.US_ASCII));
            id3.position(33);
            id3.put(((String) t[1]).getBytes(StandardCharsets.US_ASCII));
            // The WAV body lasts the track's length in seconds, and the tag is appended at the
            // end, where ID3v1 tags are kept.
            Files.write(Paths.get(path), MusicShareTest.wav((int) t[2]));
            Files.write(Paths.get(path), id3.array(), StandardOpenOption.APPEND);
            // Gives the player the duration in milliseconds, so Beta shows 02:30, with no
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) t[2] * 1000, 0));
            MySpUtils.putLong(RuntimeEnvironment.getApplication(), "Music", path, (long) t[3]);
        }
        // Has the media store index the directory so the app's track query finds the three files.
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[]{dir.getPath()}, null, null);
        sample = 1000;
        // Every read fills the whole requested range with the current sample, so the measured
        // loudness depends only on sample.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, sample);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        endProcess();
    }

    /** Ends the last run as leaving the app does: the main screen is destroyed, then its services. */
    private void endProcess() {
        // Runs only if a screen exists and is still alive, so a test that already left, or never
        // launched, is skipped.
        if (main != null && !main.isDestroyed()) {
            Instrumentation in = InstrumentationRegistry.getInstrumentation();
            main.finish();
            in.callActivityOnPause(main);
            in.callActivityOnStop(main);
            in.callActivityOnDestroy(main);
            main.getWindowManager().removeViewImmediate(main.getWindow().getDecorView());
        }
        // The services are destroyed after the screen, in the same order as leaving the app.
        if (music != null) music.onDestroy();
        if (mic != null) mic.onDestroy();
        Host.idle(0);
    }

    /** A fresh process (the music manager's statics included) started from the launcher, then the media tab. */
    private void openMedia() throws Exception {
        // Read before endProcess so only the first call uses the launch that shows the notice and
        // permission request.
        boolean firstRun = main == null;
        endProcess();
        // Clears the tracks, load listeners and the private static queue index, so nothing from
        // the previous run leaks into the new one.
        MusicMediaManager.getLocalTracks().clear();
        MusicMediaManager.CleanMusicLoadListener();
        Field queue = MusicMediaManager.class.getDeclaredField("queueIndex");
        queue.setAccessible(true);
        queue.set(null, 0);
        Host.start(STRIP);
        music = Host.bindable(BulbMusicService.class);
        mic = Host.bindable(BulbMicrophoneService.class);
        main = firstRun ? Host.launch(new ArrayList<>()) : Host.relaunch(); // no notice and no permission request on a later run
        // The connected list can still be null right after launch, so it is checked before its
        // size.
        Host.until(() -> main.getConnetedDevices() != null && !main.getConnetedDevices().isEmpty());
        main.findViewById(R.id.bt_tab_layout_media).performClick();
        Host.idle(500);
    }

    private void openPlaylist() throws Exception {
        openMedia();
        // The playlist is filled asynchronously; three bound rows mean the store query has
        // finished.
        Host.until(() -> rows().size() == 3);
    }

    /** Opens the playlist and plays its first row (the newest, Beta). */
    private void playFirst() throws Exception {
        openPlaylist();
        click(R.id.bt_play_or_pause);
        Host.until(() -> playing("Beta"));
    }

    /** Each playlist row as "index title artist", with " *" when it is marked. */
    private List<String> rows() {
        RecyclerView list = main.findViewById(R.id.bt_music_playlist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Example: the first row while Beta plays reads "1 Beta Bob *".
            rows.add(text(row, R.id.playlist_index) + " " + text(row, R.id.playlist_name) + " " + text(row, R.id.playlist_artist)
                    + (row.findViewById(R.id.playlist_name).isSelected() ? " *" : ""));
        }
        return rows;
    }

    private View row(int i) {
        return ((RecyclerView) main.findViewById(R.id.bt_music_playlist)).getChildAt(i);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        Host.idle(0);
    }

    private void mediaTab(int index) {
        TabLayout tabs = main.findViewById(R.id.tab_layout_bt_media);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        Host.idle(100);
    }

    /** The 7 command bytes of each frame sent to the strip since the given count. */
    private static List<String> commandsSince(int count) {
        List<String> frames = LedStrips.framesOf(STRIP);
        List<String> commands = new ArrayList<>();
        // Each frame is a hex string; characters 4 to 18 are the 14 hex digits of the 7 command
        // bytes after the first two bytes, e.g. "03780000000001".
        for (String f : frames.subList(count, frames.size())) commands.add(f.substring(4, 18));
        return commands;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // Looks only at fields declared on the owner's own class, not on its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private MediaPlayer player() throws ReflectiveOperationException {
        return ((am.doit.dohome.strip.Component.BulbMediaPlayer) field(music, "mPlayer")).getMediaPlayer();
    }

    private boolean playing(String title) {
        // Requires both the play button selected and the shown title, so a paused track or a stale
        // name does not count.
        return main.findViewById(R.id.bt_play_or_pause).isSelected() && text(R.id.bt_music_name).equals(title);
    }

    private static String path(String title) {
        return new File(new File(Environment.getExternalStorageDirectory(), "Music"), title + ".wav").getAbsolutePath();
    }

    @Test
    public void playlistShowsTheStoreTracksNewestFirstAndMarksThePlayingRow() throws Exception {
        openPlaylist();
        assertEquals(Arrays.asList("1 Beta Bob *", "2 Alpha Ann", "3 Gamma Gil"), rows());
        MusicMediaManager.setQueueIndex(3); // a stale index past the end, shown on row 0
        // Tapping the third row plays Gamma and moves the mark from Beta to it.
        row(2).performClick();
        Host.until(() -> playing("Gamma"));
        assertEquals(Arrays.asList("1 Beta Bob", "2 Alpha Ann", "3 Gamma Gil *"), rows());
        assertTrue(row(2).findViewById(R.id.playlist_State).isSelected());
        // Gamma lasts 90 s, so after 90 s it ends and playback moves on to the first row.
        Host.idle(90_000); // Gamma ends; the queue wraps to the first row
        Host.until(() -> playing("Beta"));
        assertEquals(Arrays.asList("1 Beta Bob *", "2 Alpha Ann", "3 Gamma Gil"), rows());
    }

    @Test
    public void playPauseSeekNextAndPreviousFollowThePlayerAndTheQueueIsRestored() throws Exception {
        playFirst();
        assertEquals("Bob", text(R.id.bt_music_artist));
        // Beta lasts 150 s, shown as 02:30.
        assertEquals("02:30", text(R.id.bt_duration));
        // The mm:ss strings are zero-padded, so string order matches time order.
        Host.until(() -> text(R.id.bt_music_flow).compareTo("00:01") >= 0);
        SeekBar seek = main.findViewById(R.id.bt_seekbar);
        // The middle of the track between its paddings, so a tap there seeks to half of 150 s, 75
        // s.
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
        long t = SystemClock.uptimeMillis();
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f, 0));
        Host.idle(0);
        // The player must be within 2 s of 75 000 ms right after the tap.
        assertTrue(Math.abs(player().getCurrentPosition() - 75_000) < 2000);
        // Playback goes on from the seek point, so the clock reads 01:1x and the bar stays at or
        // beyond 75 000.
        Host.until(() -> text(R.id.bt_music_flow).startsWith("01:1"));
        assertTrue(seek.getProgress() >= 75_000);

        click(R.id.bt_play_or_pause);
        assertFalse(player().isPlaying());
        assertFalse(main.findViewById(R.id.bt_play_or_pause).isSelected());
        // While paused the elapsed time must not move for 3 s.
        String stopped = text(R.id.bt_music_flow);
        Host.idle(3000);
        assertEquals(stopped, text(R.id.bt_music_flow));

        // Next goes from row 1 to row 2, Alpha, whose 200 s show as 03:20.
        click(R.id.bt_play_next);
        Host.until(() -> playing("Alpha"));
        assertEquals(Arrays.asList("1 Beta Bob", "2 Alpha Ann *", "3 Gamma Gil"), rows());
        assertEquals("03:20", text(R.id.bt_duration));
        // Previous from Alpha returns to Beta and saves its path under key_music_path.
        click(R.id.bt_play_previous);
        Host.until(() -> playing("Beta"));
        assertEquals(path("Beta"), MySpUtils.getString(main, "Music", "key_music_path", ""));
        // Previous from the first row wraps to the last row, Gamma.
        click(R.id.bt_play_previous);
        Host.until(() -> playing("Gamma"));
        assertEquals(path("Gamma"), MySpUtils.getString(main, "Music", "key_music_path", ""));
        click(R.id.bt_play_or_pause);

        // A fresh process must mark the track whose path was saved, Gamma, rather than the first
        // row.
        openPlaylist();
        assertEquals(Arrays.asList("1 Beta Bob", "2 Alpha Ann", "3 Gamma Gil *"), rows());
    }

    @Test
    public void rhythmSendsTheVisualizerAmplitudeAsColoursWhilePlaying() throws Exception {
        playFirst();
        ShadowVisualizer visualizer = shadowOf((Visualizer) field(music, "mVisualizer"));
        int sent = LedStrips.framesOf(STRIP).size();
        for (int amplitude : new int[]{60, 128}) {
            // The waveform is centred at 128 with one byte lowered by the amplitude, so each
            // capture carries exactly that amplitude.
            visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
                @Override
                public int getWaveForm(byte[] waveform) {
                    Arrays.fill(waveform, (byte) 128);
                    waveform[7] = (byte) (128 - amplitude);
                    return Visualizer.SUCCESS;
                }
            });
            visualizer.triggerDataCapture();
            Host.idle(100);
        }
        // 60 -> red 120 with motion; 128 -> green, doubled and capped at 255, without motion
        assertEquals(Arrays.asList("03780000000001", "0300FF00000000"), commandsSince(sent));
        // After pausing, a further capture must send no frame, leaving only the two from before.
        click(R.id.bt_play_or_pause);
        visualizer.triggerDataCapture();
        Host.idle(100);
        assertEquals(2, commandsSince(sent).size());
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndTheRowButNotThePlayingOne() throws Exception {
        openPlaylist();
        // Removing the row that is playing only shows a toast, and the file stays.
        row(0).findViewById(R.id.playlist_remove).performClick();
        assertEquals(main.getString(R.string.delete_current_music_tips), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(path("Beta")).exists());
        View alpha = row(1);
        long t = SystemClock.uptimeMillis();
        // The finger is held 1000 ms on Alpha's row before lifting; this long press must not
        // remove the row, and the list stays as it was.
        alpha.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Host.idle(1000); // a long press
        alpha.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        Host.idle(500);
        assertEquals(Arrays.asList("1 Beta Bob *", "2 Alpha Ann", "3 Gamma Gil"), rows());
        // The confirmation popup asks before anything is deleted.
        assertEquals(main.getString(R.string.delete_music_tips), text(R.id.xpopup_content));
        // Confirming deletes Alpha's file at once; its row goes after the playlist reloads,
        // leaving Beta still marked and Gamma renumbered to 2.
        click(R.id.xpopup_confirm);
        assertFalse(new File(path("Alpha")).exists());
        Host.until(() -> rows().size() == 2);
        assertEquals(Arrays.asList("1 Beta Bob *", "2 Gamma Gil"), rows());
        Host.until(() -> main.findViewById(R.id.xpopup_loading_text) == null); // shown 5 s at least, not 30
    }

    @Test
    public void aScanReportedOnTheLoaderThreadChangesThePlaylistOnlyOnTheUiThread() throws Exception {
        openPlaylist();
        BT_MusicFragment tab = field(field(main, "mMediaFrag"), "mMusicFrag");
        RecyclerView list = main.findViewById(R.id.bt_music_playlist);
        // The loader reports a single track from another thread.
        Thread loader = new Thread(() -> tab.onLoadMusicComplish(new ArrayList<>(MusicMediaManager.getLocalTracks().subList(0, 1))));
        loader.start();
        loader.join();
        // The adapter must not have changed yet, since the change is posted to the UI thread.
        assertEquals(3, list.getAdapter().getItemCount());
        // Once the looper runs, the posted change applies and one row remains.
        Host.idle(0);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Lets the app's threads and the looper run for a while; the strip must then have had no new frame. */
    private static void assertNoFrameFor(long ms) {
        int sent = LedStrips.framesOf(STRIP).size();
        // Host.live lets background threads run as well as the looper, so sending from a recording
        // thread would show up here.
        Host.live(ms);
        assertEquals(sent, LedStrips.framesOf(STRIP).size());
    }

    @Test
    public void phoneMicShowsEachLoudnessAndSendsItAsColoursUntilSwitchedOff() throws Exception {
        openMedia();
        mediaTab(1);
        View record = main.findViewById(R.id.bt_start_recording);
        Host.until(() -> text(R.id.bt_recording_db_value).equals("60")); // 10 log10(1000^2)
        // Detection starts when the mic tab opens, so this first click turns sending off, and the
        // button is no longer selected.
        click(R.id.bt_start_recording);
        assertFalse(record.isSelected());
        sample = 100; // 40 dB
        // While off, nothing is sent and the shown value stays at 60 even though the input is now
        // 40 dB.
        assertNoFrameFor(1000);
        assertEquals("60", text(R.id.bt_recording_db_value));

        int sent = LedStrips.framesOf(STRIP).size();
        // Turning it on again picks up the 40 dB input.
        click(R.id.bt_start_recording);
        assertTrue(record.isSelected());
        Host.until(() -> text(R.id.bt_recording_db_value).equals("40"));
        // The circular meter and the line view both show the same 40.
        assertEquals(40, (int) (Integer) field(main.findViewById(R.id.bt_cpv_amplitude), "mProgress"));
        assertEquals(40, (int) (Integer) field(main.findViewById(R.id.bt_voice_lineView), "mVolume"));
        Host.until(() -> commandsSince(sent).size() >= 2);
        // 40 dB: one or more channels at 80, with motion
        for (String c : commandsSince(sent)) assertTrue(c, c.matches("03(50|00){3}000001") && !c.startsWith("03000000"));
        // Switching off stops the frames again.
        click(R.id.bt_start_recording);
        assertNoFrameFor(1000);
    }

    @Test
    public void micAsksForTheRecordPermissionNeverAskedAndDetectsOnceAllowed() throws Exception {
        openMedia();
        // The permission is denied before the mic tab opens, so opening the tab must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        mediaTab(1);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // Once the permission is granted, detection starts and shows the 60 dB input.
        Host.allow(main);
        Host.until(() -> text(R.id.bt_recording_db_value).equals("60"));
    }

    @Test
    public void externalMicSendsItsModeAndTheTabTypeAndModeAreRestored() throws Exception {
        openMedia();
        mediaTab(1);
        int sent = LedStrips.framesOf(STRIP).size();
        // Choosing the external mic shows its mode group and sends the mode command with mode byte
        // 00.
        click(R.id.bt_rb_external_mic);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_rg_external_mic).getVisibility());
        // Each mode click sends one command: 03 for the disco button, then 01 for the soft one.
        click(R.id.bt_rb_external_mic_disco);
        click(R.id.bt_rb_external_mic_soft);
        assertEquals(Arrays.asList("04000000000000", "04030000000000", "04010000000000"), commandsSince(sent));

        // A fresh process must reopen the mic tab with the external mic and the soft mode checked.
        openMedia();
        Host.idle(500);
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tab_layout_bt_media)).getSelectedTabPosition());
        assertTrue(((android.widget.RadioButton) main.findViewById(R.id.bt_rb_external_mic)).isChecked());
        assertTrue(((android.widget.RadioButton) main.findViewById(R.id.bt_rb_external_mic_soft)).isChecked());
        // The soft-mode command must be among the frames recorded for the strip.
        assertTrue(commandsSince(0).contains("04010000000000"));
    }

    @Test
    public void hidingThePagePausesTheMusicOrTheMic() throws Exception {
        playFirst();
        // Leaving the media page pauses the player, and returning resumes it.
        click(R.id.bt_tab_layout_rgb);
        Host.idle(500);
        assertFalse(player().isPlaying());
        click(R.id.bt_tab_layout_media);
        Host.idle(500);
        assertTrue(player().isPlaying());

        mediaTab(1);
        Host.until(() -> text(R.id.bt_recording_db_value).equals("60"));
        // Leaving the page stops mic detection: at 40 dB input no frame is sent and the value
        // stays 60.
        click(R.id.bt_tab_layout_rgb);
        sample = 100;
        assertNoFrameFor(1000);
        assertEquals("60", text(R.id.bt_recording_db_value));
        // Back on the page, detection resumes and shows the new 40 dB.
        click(R.id.bt_tab_layout_media);
        Host.until(() -> text(R.id.bt_recording_db_value).equals("40"));
    }
}
