package net.lorsavo.client.phone.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.lorsavo.client.phone.MixerNotFoundException;
import net.lorsavo.client.phone.Speaker;
import net.lorsavo.client.phone.Telefonformat;

/**
 * Plays a raw PCM file (8 kHz, 16 bit, mono, signed, little-endian) on a mixer, in 20 ms packets
 * handed over one every 20 ms as a network would deliver them.
 * Arguments: mixer name, raw file, optional volume 0-100.
 */
public class SpeakerExample {

	public static void main(String[] args) throws Exception {
		Speaker speaker;
		try {
			speaker = new Speaker(args[0], new Telefonformat(8000f, 16, 1, true, false));
		} catch (MixerNotFoundException e) {
			System.err.println(e.getMessage());
			System.exit(1);
			return;
		}
		if (args.length > 2) {
			speaker.setVolume(Integer.parseInt(args[2]));
		}
		byte[] audio = Files.readAllBytes(Path.of(args[1]));
		long start = System.currentTimeMillis();
		for (int i = 0; i * 320 < audio.length; i++) {
			long timestamp = start + 20L * i;
			Thread.sleep(Math.max(0, timestamp - System.currentTimeMillis()));
			speaker.play(Arrays.copyOfRange(audio, i * 320, Math.min(audio.length, (i + 1) * 320)), timestamp);
		}
		while (speaker.getQueueSize() > 0) {
			Thread.sleep(20);
		}
		// One frame interval for the worker to write the last packet, then let it play out.
		Thread.sleep(20);
		speaker.getSourceDataLine().drain();
		System.out.println("Target latency: " + speaker.getTargetLatencyMs() + " ms");
		speaker.release();
	}
}
