/*
 * Checked exception for a speaker name that matches no mixer with a SourceDataLine.
 */
package net.lorsavo.client.phone;

public class MixerNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public MixerNotFoundException(String speakername) {
		super("No mixer with a SourceDataLine named: " + speakername);
	}
}
