/*
 * Resolves a speaker name and a Telefonformat into a Java Sound playback line. toSpeakermixer
 * picks the mixer and getAudioFormat builds the PCM format. getSourceDataLine then asks
 * AudioSystem for a line of that format on that mixer. The class holds no state.
 */
package net.lorsavo.client.phone;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public final class TelefonUtil {

	private TelefonUtil() {
	}

	/** The Java Sound mixer named speakername that offers a SourceDataLine. */
	public static Mixer.Info toSpeakermixer(String speakername) throws MixerNotFoundException {
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			// Names must match exactly and case-sensitively, and the first such mixer in
			// AudioSystem's order that supports a SourceDataLine wins.
			if (info.getName().equals(speakername)
					&& AudioSystem.getMixer(info).isLineSupported(new Line.Info(SourceDataLine.class))) {
				return info;
			}
		}
		throw new MixerNotFoundException(speakername);
	}

	/** An unopened SourceDataLine of the mixer for the format. */
	public static SourceDataLine getSourceDataLine(Mixer.Info info, Telefonformat format) throws LineUnavailableException {
		return AudioSystem.getSourceDataLine(getAudioFormat(format), info);
	}

	public static AudioFormat getAudioFormat(Telefonformat format) {
		return new AudioFormat(format.getSampleRate(), format.getSampleSizeInBits(), format.getChannels(),
				format.isSigned(), format.isBigEndian());
	}
}
