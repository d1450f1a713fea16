package net.lorsavo.client.phone;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Speaker {

	private static final Logger log = LogManager.getLogger(Speaker.class);

	private final SourceDataLine sourceDataLine;

	// priority queue sortiert nach playbackTime
	private final PriorityBlockingQueue<AudioPacket> queue;
	private final AtomicBoolean running = new AtomicBoolean(true);
	private final Thread audioWorker;

	// Dynamische Parameter
	private volatile int targetLatencyMs = 50;  // start, wird adaptiv geändert
	private volatile int maxDelayMs = 200;      // aktuelle Obergrenze

	// Grenzen für die Latenz
	private final int minLatencyMs = 10;
	private final int maxLatencyMs = 300;

	// frame interval in ms (20ms Frames)
	private final int frameIntervalMs = 20;

	// max queue size (Backpressure)
	private final int maxQueueSize = 2048;

	// Statistik (werden in Beobachtungsfenster ausgewertet)
	private final AtomicInteger droppedSinceLastAdapt = new AtomicInteger(0);
	private final AtomicInteger playedSinceLastAdapt = new AtomicInteger(0);
	private long lastAdaptMs = System.currentTimeMillis();



	public Speaker(String speakername, Telefonformat format) throws MixerNotFoundException, LineUnavailableException {
		Mixer.Info info = TelefonUtil.toSpeakermixer(speakername);
		this.sourceDataLine = TelefonUtil.getSourceDataLine(info, format);
		this.queue = new PriorityBlockingQueue<>();
		sourceDataLine.open(TelefonUtil.getAudioFormat(format));
		// Starte Worker
		this.audioWorker = new Thread(this::audioLoop, "Speaker-AudioWorker-" + speakername);
		// Daemon thread, so an unreleased speaker does not keep the JVM alive.
		audioWorker.setDaemon(true);
		audioWorker.start();
	}

	private static class AudioPacket implements Comparable<AudioPacket> {
		final long playbackTime;
		final byte[] data;

		AudioPacket(long playbackTime, byte[] data) {
			this.playbackTime = playbackTime;
			this.data = data;
		}

		@Override
		public int compareTo(AudioPacket o) {
			// Earliest playbackTime comes first, so peek always yields the next packet due.
			return Long.compare(this.playbackTime, o.playbackTime);
		}
	}
	
	private void adaptLatency() {
	    int dropped = droppedSinceLastAdapt.get();
	    int played = playedSinceLastAdapt.get();
	    int total = dropped + played;
	    int queueSize = queue.size();
	    int delta = 10;
	    // A steady stream keeps about targetLatencyMs / frameIntervalMs packets queued.
	    int steadyQueueSize = targetLatencyMs / frameIntervalMs + 2;
	    // Fewer than five packets in the window is too little to judge, and the counters are reset
	    // by the caller anyway.
	    if (total < 5) {
	        if (log.isDebugEnabled()) {
	            log.debug("Adapt: zu wenige Daten (total=" + total + "), skip");
	        }
	        return;
	    }
	    double dropRate = ((double) dropped) / total;
	    // Wenn zu viele Drops oder Queue zu groß -> erhöhen
	    if (dropRate > 0.05 || queueSize > steadyQueueSize) {
	        int newLat = targetLatencyMs + delta;
	        if (newLat > maxLatencyMs) {
	            newLat = maxLatencyMs;
	        }
	        if (newLat != targetLatencyMs) {
	            targetLatencyMs = newLat;
	            if (log.isDebugEnabled()) {
	                log.debug("Adapt: Drop-Rate {} oder Queue zu groß -> erhöhe targetLatencyMs= {}"
	                        , String.format("%.2f", dropRate), targetLatencyMs);
	            }
	        }
	    } else if (dropRate == 0.0 && queueSize <= steadyQueueSize) {
	        // Stabil -> vorsichtig reduzieren, aber nicht unter 50 ms
	        int newLat = targetLatencyMs - delta;
	        // Automatic lowering stops at 50 ms, although setTargetLatencyMs accepts values down
	        // to minLatencyMs.
	        if (newLat < 50) {
	            newLat = 50;
	        }
	        if (newLat != targetLatencyMs) {
	            targetLatencyMs = newLat;
	            if (log.isDebugEnabled()) {
	                log.debug("Adapt: stabile Verbindung -> reduziere targetLatencyMs= {}"
	                		, targetLatencyMs);
	            }
	        }
	    } else {
	        if (log.isDebugEnabled()) {
	            log.debug("Adapt: keine Änderung (dropRate="+dropRate+", queueSize="+queueSize+")");
	        }
	    }
	}

	/**
	 * Runs on the worker thread only, so adaptLatency and lastAdaptMs are touched by this thread
	 * alone. The loop ends when running turns false; interrupts only cut sleeps short.
	 */
	private void audioLoop() {
		try {
			sourceDataLine.start();
			while (running.get()) {
				// Hole nächstes Paket ohne block (peek um zu prüfen, wann es fällig ist)
				AudioPacket head = queue.peek();
				if (head == null) {
					// kein Paket da -> kleine Pause, verhindert busy-loop
					try { Thread.sleep(5); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
					continue;
				}

				long now = System.currentTimeMillis();
				long delayMs = head.playbackTime - now;
				if (delayMs > 0) {
					// noch nicht Zeit -> schlafe bis frameInterval oder bis delay fertig
					long sleepFor = Math.min(delayMs, frameIntervalMs);
					try { Thread.sleep(Math.max(1, sleepFor)); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
					continue;
				}

				// jetzt Zeit -> nimm das Paket (poll entfernt)
				AudioPacket pkt = queue.poll();
				// Can be null if release cleared the queue between peek and poll.
				if (pkt == null) {
					continue;
				}

				// Example: with maxDelayMs 200, a packet due at 1000 that is taken at 1250 is 250
				// ms late and is dropped without being written.
				long ageMs = now - pkt.playbackTime;
				if (ageMs > maxDelayMs) {
					// zu spät -> droppen
					droppedSinceLastAdapt.incrementAndGet();
					if (log.isDebugEnabled()) {
						log.debug("Droppe Paket: ageMs=" + ageMs + "ms");
					}
				} else {
					// Schreibe zur Soundkarte
					// Hinweis: write blockiert bis Daten eingepuffert sind; deswegen müssen wir
					// vorher prüfen, ob das Paket wirklich jetzt abgespielt werden darf.
					try {
						sourceDataLine.write(pkt.data, 0, pkt.data.length);
						playedSinceLastAdapt.incrementAndGet();
					} catch (Throwable t) {
						// Fehlerbehandlung minimal
						log.error("Fehler beim Schreiben in SourceDataLine: " + t.getMessage(), t);
					}
				}

				// Adaptiere alle 1000 ms
				long nowAdapt = System.currentTimeMillis();
				// The counters are reset after each adaptation, so every decision uses one window
				// of about one second.
				if (nowAdapt - lastAdaptMs >= 1000) {
					adaptLatency();
					droppedSinceLastAdapt.set(0);
					playedSinceLastAdapt.set(0);
					lastAdaptMs = nowAdapt;
				}
			}
			// beim Beenden drainiere
			try { sourceDataLine.drain(); } catch (Throwable ignored) {}
		} finally {
			try { sourceDataLine.stop(); } catch (Throwable ignored) {}
			try { sourceDataLine.close(); } catch (Throwable ignored) {}
		}
	}

	// Getter
	public int getMaxDelayMs() {
		return maxDelayMs;
	}

	public int getQueueSize() {
		return queue.size();
	}

	public SourceDataLine getSourceDataline() {
		return sourceDataLine;
	}

	public SourceDataLine getSourceDataLine() {
		return sourceDataLine;
	}

	public int getTargetLatencyMs() {
		return targetLatencyMs;
	}
	
	// Normal play: verwendet jetzt Zeitpunkt
	public void play(byte[] audiodata) {
		// Fallback: benutze current time
		play(audiodata, System.currentTimeMillis());
	}

	// play-Methode, die einen Empfangszeitpunkt nimmt
	public void play(byte[] audiodata, long timestampMs) {
		if (!running.get()) return;
		if (audiodata == null || audiodata.length == 0) return;

		// Kopiere das Paket, damit außen keine Seiteneffekte auftreten
		byte[] copy = new byte[audiodata.length];
		System.arraycopy(audiodata, 0, copy, 0, audiodata.length);

		// playbackTime = timestampMs + targetLatency
		long playbackTime = timestampMs + targetLatencyMs;

		AudioPacket pkt = new AudioPacket(playbackTime, copy);
		queue.offer(pkt);

		// Backpressure / Sicherheitslimit (max queue size)
		if (queue.size() > maxQueueSize) {
			// entferne das neuste Paket (hohe playbackTime)
			AudioPacket[] arr = queue.toArray(new AudioPacket[0]);
			AudioPacket max = arr[0];
			for (AudioPacket p : arr) {
				if (p.playbackTime > max.playbackTime) {
					max = p;
				}
			}
			if (max != null) {
				// Entferne aus Queue (best-effort)
				boolean removed = queue.remove(max);
				if (removed) {
					droppedSinceLastAdapt.incrementAndGet();
					if (log.isDebugEnabled()) {
						log.debug("Queue über max -> entferne neuestes Paket (sicherheitsdrop).");
					}
				}
			}
		}
	}
	
	/**
	 * Does not wait for the worker; both this method and the worker's finally may stop and close
	 * the line, and every such call swallows errors.
	 */
	public void release() {

		// Worker stoppen
		running.set(false);
		audioWorker.interrupt();

		// leere Queue sauber
		queue.clear();

		try {
			if (sourceDataLine.isRunning()) {
				sourceDataLine.stop();
			}
		} catch (Throwable ignored) { }

		try {
			if (sourceDataLine.isOpen()) {
				sourceDataLine.close();
			}
		} catch (Throwable ignored) { }
	}


	public void setMaxDelayMs(int maxDelayMs) {
		// Negative values are stored as 0.
		this.maxDelayMs = Math.max(0, maxDelayMs);
	}

	public void setTargetLatencyMs(int targetLatencyMs) {
		if (targetLatencyMs < minLatencyMs) {
			targetLatencyMs = minLatencyMs;
		}
		if (targetLatencyMs > maxLatencyMs) {
			targetLatencyMs = maxLatencyMs;

		}
		this.targetLatencyMs = targetLatencyMs;

		if (log.isDebugEnabled()) {
			log.debug("Manuell setTargetLatencyMs=" + targetLatencyMs);
		}
	}



	public void setVolume(int value) {

		if (sourceDataLine==null) {
			if (log.isDebugEnabled()) {
				log.debug("Eine Audioleitung ist nicht geöffnet.");
			}
			return;
		}

			// Maps value to decibels: 0 gives -80 dB, 100 gives about 4.33 dB. The result is
			// clamped to the range the line's gain control reports.
			float changedVolume = value * 0.8433392f -80f;
			try {
				FloatControl vol = (FloatControl) sourceDataLine.getControl(FloatControl.Type.MASTER_GAIN);
				float gain = Math.min(Math.max(changedVolume, vol.getMinimum()), vol.getMaximum());
				vol.setValue(gain);
			} catch (IllegalArgumentException iae) {
				if (log.isDebugEnabled()) {
					log.debug("Volume control nicht verfügbar: " + iae.getMessage());
				}
			}


	}

}
