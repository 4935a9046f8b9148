// Stand-in for the device's microphone behind android.media.MediaRecorder: Robolectric's own recorder writes nothing. On stop
// it writes what was recorded into the output file: an AMR-NB stream of silence (one no-data frame each 20 ms) as long as the
// recording ran. Registered in robolectric.properties.
package device;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@Implements(MediaRecorder.class)
public class ShadowMediaRecorderStandIn extends ShadowMediaRecorder {

	private long started;

	@Implementation
	@Override
	protected void start() {
		super.start();
		started = SystemClock.uptimeMillis();
	}

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		byte[] frames = new byte[(int) ((SystemClock.uptimeMillis() - started) / 20)];
		Arrays.fill(frames, (byte) 0x7c);
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
			out.write(frames);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
