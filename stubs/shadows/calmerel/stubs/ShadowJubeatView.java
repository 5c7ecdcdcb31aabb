/*
 * Stand-in for the native library "native-activity", which plays the song through the device's
 * audio. It plays nothing: it opens the song with javax.sound.sampled to learn its length and
 * keeps the time played on the real clock, at the playback rate.
 */
package calmerel.stubs;

import calmerel.jubeat.JubeatView;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(JubeatView.class)
public class ShadowJubeatView extends ShadowGLSurfaceView {

	/** What GetAudioTime returns once the song has ended or was stopped. */
	static final int ENDED = -12345;

	@RealObject private JubeatView view;
	private volatile long lengthMs;
	private volatile int rate = 1000;
	private volatile long startNanos;
	private volatile boolean playing;

	@Implementation
	protected void CreateAudio() {
		playing = false;
	}

	/** A song that is missing or not a sound that javax.sound.sampled reads is ERROR_NOMUSIC. */
	@Implementation
	protected void PrepareAudio(String path, int rate) {
		playing = false;
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
			lengthMs = (long) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
			this.rate = rate;
		} catch (Exception e) {
			int nomusic = ReflectionHelpers.getField(view, "ERROR_NOMUSIC");
			ReflectionHelpers.setField(view, "errorcode", nomusic);
		}
	}

	@Implementation
	protected void AudioPlayStart() {
		startNanos = System.nanoTime();
		playing = true;
	}

	/** Milliseconds of the song played: real time × rate / 1000. */
	@Implementation
	protected int GetAudioTime() {
		if (!playing) {
			return ENDED;
		}
		long played = (System.nanoTime() - startNanos) / 1000000 * rate / 1000;
		if (played >= lengthMs) {
			playing = false;
			return ENDED;
		}
		return (int) played;
	}

	@Implementation
	protected void StopAudio() {
		playing = false;
	}

	@Implementation
	protected void DestroyAudio() {
		playing = false;
		lengthMs = 0;
	}
}
