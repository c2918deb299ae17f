// Stands in for the phone's media scanner and media store. As a Robolectric shadow of MediaScannerConnection
// (@Config(shadows = PhoneMedia.class)), scanFile indexes the audio files under each given path (in name order; title from the file
// name, artist from an ID3v1 tag, duration from a canonical 44-byte WAV header), drops the rows of files gone from it, then answers each path;
// the Provider (authority "media", set up by install()) answers MediaStore.Audio queries from that index.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(MediaScannerConnection.class)
public class PhoneMedia {
    private static final List<String> COLUMNS = Arrays.asList(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.IS_MUSIC);
    private static final Map<String, Object[]> ROWS = new LinkedHashMap<>();
    private static long lastId;

    /** An empty media store, registered for the "media" authority. */
    public static void install() {
        synchronized (ROWS) {
            ROWS.clear();
        }
        Robolectric.buildContentProvider(Provider.class).create(MediaStore.AUTHORITY);
    }

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            File top = new File(path);
            synchronized (ROWS) {
                ROWS.keySet().removeIf(p -> (p.equals(top.getPath()) || p.startsWith(top.getPath() + File.separator))
                        && !new File(p).exists());
                index(top);
            }
            if (callback != null) callback.onScanCompleted(path, null);
        }
    }

    private static void index(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File c : children) index(c);
        } else if (f.isFile() && f.getName().matches("(?i).+\\.(mp3|wav|m4a|aac|ogg|flac)") && !ROWS.containsKey(f.getPath())) {
            String name = f.getName();
            ROWS.put(f.getPath(), new Object[]{++lastId, name.substring(0, name.lastIndexOf('.')), artist(f),
                    f.getPath(), duration(f), 1});
        }
    }

    /** The artist of an ID3v1 tag (the last 128 bytes, "TAG" first, artist at 33), or the store's unknown. */
    private static String artist(File f) {
        byte[] t = new byte[128];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(in.length() - 128);
            in.readFully(t);
        } catch (IOException e) {
            return MediaStore.UNKNOWN_STRING;
        }
        String artist = new String(t, 33, 30, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
        return new String(t, 0, 3, StandardCharsets.US_ASCII).equals("TAG") && !artist.isEmpty() ? artist : MediaStore.UNKNOWN_STRING;
    }

    /** Length in ms from a canonical WAV header (byte rate at 28, data size at 40); 0 for other files. */
    private static long duration(File f) {
        byte[] h = new byte[44];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.readFully(h);
        } catch (IOException e) {
            return 0;
        }
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        boolean wav = new String(h, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                && new String(h, 8, 4, StandardCharsets.US_ASCII).equals("WAVE") && b.getInt(28) > 0;
        return wav ? b.getInt(40) * 1000L / b.getInt(28) : 0;
    }

    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] cols = projection != null ? projection : COLUMNS.toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(cols);
            synchronized (ROWS) {
                for (Object[] row : ROWS.values()) {
                    MatrixCursor.RowBuilder b = cursor.newRow();
                    for (String col : cols) b.add(COLUMNS.contains(col) ? row[COLUMNS.indexOf(col)] : null);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
