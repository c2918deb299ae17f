/*
 * Checks whether the microphone, location and camera are usable by actually using them. It records
 * briefly at 8 kHz mono 16-bit, queries the location providers, and opens the default camera. The
 * recorder or camera is released before returning whenever it was opened, and each check reports a
 * plain boolean.
 */
package am.doit.dohome.strip.Utils;

import android.content.Context;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class PermissionHelper {
    /**
     * The microphone counts as unusable if startRecording throws or if read returns
     * ERROR_INVALID_OPERATION. Any other read result counts as enabled.
     */
    public static boolean isAudioEnable(){
        int audioSource = MediaRecorder.AudioSource.MIC;
        int sampleRateInHz = 8000;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        short[] buffer = new short[bufferSizeInBytes];
        AudioRecord record = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
        boolean enabled = false;
        try {
            record.startRecording();
        }  catch (IllegalStateException e) {
            e.printStackTrace();
            // Released on this path too, so a failed start doesn't keep the recorder.
            record.release();
            return false;
        }
        int readResult = record.read(buffer, 0, bufferSizeInBytes);
        if (AudioRecord.ERROR_INVALID_OPERATION != readResult) {
            enabled = true;
        }
        try {
            record.stop();
            record.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return enabled;
    }

    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);//获取是否具有GPS硬件模块并开启
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider being enabled is enough.
        if (gps || network) {
            return true;
        }

        return false;
    }

    /**
     * Returns true unless opening the camera or the orientation and parameter round-trip throws.
     * The camera is released whenever it was opened.
     */
    public static boolean isCameraEnable(){
        boolean enabled=true;
        Camera camera=null;
        try {
            camera= Camera.open();
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            camera.setParameters(parameters);
        }catch (Exception ex){
            enabled=false;
        }
        if(camera!=null){
            try {
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return enabled;
    }
}
