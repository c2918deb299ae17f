package am.doit.dohome.strip.Service.Music;

import am.doit.dohome.strip.Bean.LocalTrack;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the music files known to the media store. Runs a blocking query, so call it off the UI
 * thread.
 */
public class LocalMusic {
    private Context mContext;

    public LocalMusic(Context context) {
        mContext = context;
    }

    /**
     * Never null: without a media store or without matches the list is empty.
     */
    public List<LocalTrack> getLocalSongs() {
        List<LocalTrack> tracks = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        if (cursor == null) return tracks;
        try {
            while (cursor.moveToNext()) {
                tracks.add(new LocalTrack(String.valueOf(cursor.getLong(0)), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getLong(4)));
            }
        } finally {
            cursor.close();
        }
        return tracks;
    }
}
