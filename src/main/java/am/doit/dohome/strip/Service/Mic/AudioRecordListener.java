package am.doit.dohome.strip.Service.Mic;

/**
 * Receives the microphone loudness in dB (0 for silence, about 90 at full scale) on the recording
 * thread, about ten times a second.
 */
public interface AudioRecordListener {
    void onMicVolume(double volume);
}
