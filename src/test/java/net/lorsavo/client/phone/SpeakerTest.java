/*
 * Exercises Speaker through the bytes recorded in target/speaker.raw and through its queue size.
 * The tests check that packets play in timestamp order and that null, empty, late and overflowing
 * packets are dropped. They also check that latency adapts and is clamped, and that volume and
 * release act on the line. Each test builds its own Speaker in the shared field so the after-each
 * hook can release it.
 */
package net.lorsavo.client.phone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.sound.sampled.FloatControl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Plays on the sound-card stand-in, stubs/asound.conf, which writes what was played to target/speaker.raw. */
class SpeakerTest {

	private static final String MIXER = "speaker [default]";
	private static final Telefonformat FORMAT = new Telefonformat(8000f, 16, 1, true, false);

	private Speaker speaker;

	/**
	 * Tests that already released still reach this hook, so release must bear a second call.
	 */
	@AfterEach
	void release() {
		if (speaker != null) {
			speaker.release();
		}
	}

	/**
	 * One 20 ms packet of FORMAT, with every byte set to value so the output file shows which
	 * packet played.
	 */
	private static byte[] packet(int value) {
		byte[] data = new byte[320];
		Arrays.fill(data, (byte) value);
		return data;
	}

	@Test
	void opensTheNamedMixerOnly() throws Exception {
		assertThrows(MixerNotFoundException.class, () -> new Speaker("no such mixer", FORMAT));
		speaker = new Speaker(MIXER, FORMAT);
		assertTrue(speaker.getSourceDataLine().isOpen());
		assertTrue(TelefonUtil.getAudioFormat(FORMAT).matches(speaker.getSourceDataLine().getFormat()));
	}

	@Test
	void playsInTimestampOrderAndDropsLateAndEmptyPackets() throws Exception {
		speaker = new Speaker(MIXER, FORMAT);
		long now = System.currentTimeMillis();
		speaker.play(null, now);
		speaker.play(new byte[0], now);
		assertEquals(0, speaker.getQueueSize());
		speaker.play(packet(3), now + 40);
		speaker.play(packet(1), now);
		speaker.play(packet(2), now + 20);
		// Older than the allowed delay by 500 ms, so it must never be played.
		speaker.play(packet(9), now - speaker.getMaxDelayMs() - 500);
		Thread.sleep(500);
		assertEquals(0, speaker.getQueueSize());
		speaker.release();
		byte[] played = Files.readAllBytes(Path.of("target/speaker.raw"));
		// Three 320-byte packets in timestamp order 1, 2, 3, although they were sent as 3, 1, 2;
		// the late and empty packets add nothing.
		byte[] expected = new byte[960];
		Arrays.fill(expected, 0, 320, (byte) 1);
		Arrays.fill(expected, 320, 640, (byte) 2);
		Arrays.fill(expected, 640, 960, (byte) 3);
		assertArrayEquals(expected, played);
	}

	@Test
	void fullQueueDropsTheNewestPacket() throws Exception {
		speaker = new Speaker(MIXER, FORMAT);
		// Timestamps a minute ahead keep all 2048 packets from falling due during the test.
		long later = System.currentTimeMillis() + 60_000;
		for (int i = 0; i < 2048; i++) {
			speaker.play(packet(0), later + i);
		}
		speaker.play(packet(7), System.currentTimeMillis());
		// Still 2048 after one more packet, so the queue is capped there. Since packet 7 is what
		// plays, a later-timestamped packet was the one dropped.
		assertEquals(2048, speaker.getQueueSize());
		Thread.sleep(500);
		speaker.release();
		assertArrayEquals(packet(7), Files.readAllBytes(Path.of("target/speaker.raw")));
	}

	@Test
	void adaptsTheLatencyToTheStream() throws Exception {
		speaker = new Speaker(MIXER, FORMAT);
		long end = System.currentTimeMillis() + 2500;
		while (System.currentTimeMillis() < end) {
			// Each packet claims to be a second old, so every arrival counts as late.
			speaker.play(packet(0), System.currentTimeMillis() - 1000);
			Thread.sleep(20);
		}
		assertTrue(speaker.getTargetLatencyMs() > 50, "late packets raise the latency");
		speaker.release();
		speaker = new Speaker(MIXER, FORMAT);
		// Starting well above 50 means only adaptation can bring it down.
		speaker.setTargetLatencyMs(120);
		end = System.currentTimeMillis() + 8500;
		while (System.currentTimeMillis() < end) {
			speaker.play(packet(0));
			Thread.sleep(20);
		}
		assertEquals(50, speaker.getTargetLatencyMs(), "on-time packets lower the latency to 50");
	}

	@Test
	void clampsLatencyAndMaxDelaySetByHand() throws Exception {
		speaker = new Speaker(MIXER, FORMAT);
		// Both ends are clamped, 5 up to 10 and 400 down to 300, while the maximum delay only has
		// a floor of 0.
		speaker.setTargetLatencyMs(5);
		assertEquals(10, speaker.getTargetLatencyMs());
		speaker.setTargetLatencyMs(400);
		assertEquals(300, speaker.getTargetLatencyMs());
		speaker.setMaxDelayMs(-5);
		assertEquals(0, speaker.getMaxDelayMs());
	}

	@Test
	void setsTheVolumeAsMasterGain() throws Exception {
		speaker = new Speaker(MIXER, FORMAT);
		FloatControl gain = (FloatControl) speaker.getSourceDataLine().getControl(FloatControl.Type.MASTER_GAIN);
		speaker.setVolume(0);
		// Volume 0 and 100 map to MASTER_GAIN values of -80 dB and 4.33 dB, checked to within 0.01
		// dB.
		assertEquals(-80f, gain.getValue(), 0.01f);
		speaker.setVolume(100);
		assertEquals(4.33f, gain.getValue(), 0.01f);
	}

	@Test
	void releaseClosesTheLineAndStopsQueueing() throws Exception {
		speaker = new Speaker(MIXER, FORMAT);
		speaker.release();
		assertFalse(speaker.getSourceDataLine().isOpen());
		// The timestamp is a second ahead, so the packet would have stayed queued had release not
		// stopped queueing.
		speaker.play(packet(1), System.currentTimeMillis() + 1000);
		assertEquals(0, speaker.getQueueSize());
	}
}
