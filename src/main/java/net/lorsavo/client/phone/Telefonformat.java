/*
 * An immutable value holding the five PCM parameters, which TelefonUtil.getAudioFormat copies one
 * for one into an AudioFormat.
 */
package net.lorsavo.client.phone;

/** The PCM format of the call's audio, as javax.sound.sampled.AudioFormat's PCM constructor takes it. */
public class Telefonformat {

	/**
	 * Samples per second. For example, 8000f at 16 bits mono gives 160 samples of 2 bytes, or 320
	 * bytes, per 20 ms.
	 */
	private final float sampleRate;
	private final int sampleSizeInBits;
	private final int channels;
	private final boolean signed;
	private final boolean bigEndian;

	public Telefonformat(float sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian) {
		this.sampleRate = sampleRate;
		this.sampleSizeInBits = sampleSizeInBits;
		this.channels = channels;
		this.signed = signed;
		this.bigEndian = bigEndian;
	}

	public float getSampleRate() {
		return sampleRate;
	}

	public int getSampleSizeInBits() {
		return sampleSizeInBits;
	}

	public int getChannels() {
		return channels;
	}

	public boolean isSigned() {
		return signed;
	}

	public boolean isBigEndian() {
		return bigEndian;
	}
}
