/*
 * Carries one audio track's id, title, artist, file path and length between components as a
 * Parcelable. writeToParcel and the Parcel constructor must use the same field order (id, title,
 * artist, path, then duration), because a Parcel is read back in the order it was written.
 */
package am.doit.dohome.strip.Bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One audio file from the media store. The id is the media store row id as text, duration is in ms.
 */
public class LocalTrack implements Parcelable {
    private String id;
    private String title;
    private String artist;
    private String path;
    private long duration;

    public LocalTrack(String id, String title, String artist, String path, long duration) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.duration = duration;
    }

    protected LocalTrack(Parcel in) {
        // Java evaluates the arguments left to right, so each readString takes the next value in
        // writeToParcel's order. Reordering either side silently swaps fields.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readLong());
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getArtist() { return artist; }

    public String getPath() { return path; }

    public long getDuration() { return duration; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(path);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    public static final Creator<LocalTrack> CREATOR = new Creator<LocalTrack>() {
        @Override
        public LocalTrack createFromParcel(Parcel in) {
            return new LocalTrack(in);
        }

        @Override
        public LocalTrack[] newArray(int size) {
            return new LocalTrack[size];
        }
    };
}
