/*
 * Runs offline speech capture on one daemon worker thread and publishes its progress through
 * volatile static fields that a screen can poll. start hands the worker a fresh id from sessions,
 * and stop ends that session, closes the open line and interrupts the worker. After every slow
 * step, capture rechecks current(session), so a stale worker exits without writing shared state.
 * capture unpacks the bundled model or models and opens a line through microphones.open. It
 * resamples each read, feeds it to streaming, and turns each frame into level readouts, voice
 * pings and recognised text sent to the server on the client thread. If start runs while a stopped
 * worker is still alive, it only sets restartRequested, and that worker's final block starts
 * capture again.
 */
package com.evtenia.jerry.client;

import com.mojang.logging.LogUtils;
import com.evtenia.jerry.ai.external.credentials;
import com.evtenia.jerry.ai.loudness;
import com.evtenia.jerry.ai.resampler;
import com.evtenia.jerry.ai.session;
import com.evtenia.jerry.ai.streaming;
import com.evtenia.jerry.ai.utterance;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import com.evtenia.jerry.network.network;
import com.evtenia.jerry.network.thoughts;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;

public final class microphone {
	private static volatile State state = State.OFF;
	/**
	 * True from start until stop or the end of the worker; together with the session id it decides
	 * whether the worker may keep publishing.
	 */
	private static volatile boolean enabled;
	/**
	 * Set when start is called while an old worker is still alive; the worker's final block sees
	 * it and calls start after clearing worker.
	 */
	private static volatile boolean restartRequested;
	private static volatile float level;
	private static volatile float noiseFloor;
	private static volatile float threshold;
	private static volatile float peak;
	private static volatile String heard = "";
	private static volatile String error = "";
	/**
	 * Held here so stop, on another thread, can stop and close the line, which makes a blocked
	 * read in the worker return.
	 */
	private static volatile TargetDataLine activeLine;
	private static final session sessions = new session();
	private static final Object modelLock = new Object();
	/**
	 * Read and written only under the class lock; null when no capture thread exists.
	 */
	private static Thread worker;
	private static volatile String device = "Not opened";
	private static long wakeUntil;

	public enum State { OFF, LOADING, READY, LISTENING, ERROR }

	public static String device() { return device; }

	private microphone() {}

	public static State state() { return state; }
	public static float level() { return level; }
	public static float noiseFloor() { return noiseFloor; }
	public static float threshold() { return threshold; }
	public static float peak() { return peak; }
	public static String heard() { return heard; }
	public static String error() { return error; }
	/**
	 * Counts a pending restart as active, so toggle stops it instead of starting twice.
	 */
	public static boolean active() { return enabled || restartRequested; }

	public static synchronized void toggle() {
		if (active()) {
			stop();
		} else {
			start();
		}
	}

	/**
	 * While the previous worker is alive, this only flags a restart and returns, so at most one
	 * capture thread exists at a time.
	 */
	public static synchronized void start() {
		// Either system property turns start into a stop.
		if (Boolean.getBoolean("jerry.disableMicrophone") || Boolean.getBoolean("jerry.backgroundValidation")) {
			stop();
			return;
		}
		if (worker != null && worker.isAlive()) {
			if (!enabled) {
				restartRequested = true;
				state = State.LOADING;
			}
			return;
		}
		restartRequested = false;
		enabled = true;
		state = State.LOADING;
		error = "";
		heard = "";
		wakeUntil = 0L;
		// Ending this session in stop makes current fail for this worker even if a later start
		// reuses the static flags.
		long session = sessions.start();
		worker = new Thread(() -> capture(session), "Jerry microphone");
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Closing activeLine returns a blocked read and the interrupt ends the loop; the worker itself
	 * clears worker in its final block.
	 */
	public static synchronized void stop() {
		restartRequested = false;
		enabled = false;
		sessions.stop();
		state = State.OFF;
		peak = 0.0F;
		threshold = 0.0F;
		noiseFloor = 0.0F;
		level = 0.0F;
		TargetDataLine line = activeLine;
		if (line != null) {
			line.stop();
			line.close();
		}
		if (worker != null) {
			worker.interrupt();
		}
	}

	private static void capture(long session) {
		try {
			String language = advisor.settings().voiceLanguage;
			// With auto, both English and Spanish models are unpacked and given to streaming
			// together; otherwise unpackModel picks Spanish only for es and English for any other
			// value.
			String[] models = "auto".equals(language)
					? new String[] {prepareModel("en").toString(), prepareModel("es").toString()}
					: new String[] {prepareModel(language).toString()};
			if (!current(session)) {
				return;
			}
			LibVosk.setLogLevel(LogLevel.WARNINGS);
			try (var stream = new streaming(models)) {
				if (!current(session)) {
					return;
				}
				var opened = microphones.open(advisor.settings().microphone);
				var line = opened.line();
				var inputFormat = opened.format();
				device = opened.name() + " | " + (int) inputFormat.getSampleRate() + " Hz";
				// The line may open at any rate and channel count from microphones.RATES, so every
				// read goes through resampler before recognition.
				var resampler = new resampler((int) inputFormat.getSampleRate(), inputFormat.getChannels());
				activeLine = line;
				try {
					if (!current(session)) {
						return;
					}
					line.start();
					state = State.READY;
					// One read covers 40 ms of audio
					byte[] capture = new byte[(int) inputFormat.getSampleRate() / 25 * inputFormat.getFrameSize()];
					long lastNoise = 0L;
					// Starting lastSignal at now means the no-signal warning needs 8000 ms of
					// near-silent peaks first.
					long lastSignal = System.nanoTime() / 1_000_000L;
					while (current(session) && !Thread.currentThread().isInterrupted()) {
						// At 48000 Hz stereo the buffer is 48000 / 25 * 4 = 7680 bytes, and read
						// waits for it unless the line is stopped or closed.
						int captured = line.read(capture, 0, capture.length);
						if (!current(session)) {
							return;
						}
						if (captured <= 0) {
							continue;
						}
						var bytes = resampler.convert(capture, captured);
						if (bytes.length == 0) {
							continue;
						}
						credentials settings = advisor.settings();
						// The last argument is the awake flag: true when requireName is off or now
						// is still before wakeUntil.
						var frame = stream.accept(bytes, bytes.length, settings, !settings.requireName || System.nanoTime() / 1_000_000L < wakeUntil);
						if (!current(session)) {
							return;
						}
						level = frame.level();
						peak = frame.peak();
						long now = System.nanoTime() / 1_000_000L;
						if (peak > 0.0005F) {
							lastSignal = now;
							error = "";
						} else if (now - lastSignal > 8000L) {
							error = "No microphone signal. Check Windows input permissions or choose another device.";
						}
						noiseFloor = frame.floor();
						threshold = frame.threshold();
						state = frame.listening() ? State.LISTENING : State.READY;
						// Pings are limited to one per 300 ms, for voiced frames that are accepted
						// or very loud; the level is scaled by 6 and capped, so 0.1 gives 0.6 and
						// 0.2 gives 1.0.
						if (frame.voiced() && (frame.accepting() || peak > 0.65F) && now - lastNoise > 300L) {
							send(session, -1, Math.min(1.0F, frame.inputLevel() * 6.0F));
							lastNoise = now;
						}
						var partial = frame.partial();
						if (!partial.isBlank() && frame.accepting()) {
							heard = partial;
						}
						if (frame.addressed()) wakeUntil = now + 5000L;
						if (frame.endpoint()) {
							var finalText = frame.completed();
							// An addressed frame or final text containing one of these names
							// reopens the wake window for 5000 ms.
							if (finalText.matches(".*\\b(tom|jerry|terry|cherry|yeri|jerri)\\b.*")) wakeUntil = now + 5000L;
							if (!finalText.isBlank()) heard = finalText;
						}
						// Called on every frame; completed text is passed only on an endpoint, and
						// submit drops empty deliveries itself.
						submit(session, frame.command(), frame.endpoint() ? frame.completed() : "");
					}
				} finally {
					// However the loop ends, the line is closed and activeLine cleared before
					// streaming is closed by the outer try.
					line.stop();
					line.close();
					activeLine = null;
				}
			}
		} catch (Exception | LinkageError exception) {
			// Failures from a stopped session are ignored, so a stop that closes the line mid-read
			// is not shown as an error.
			if (current(session)) {
				LogUtils.getLogger().error("Jerry microphone could not start", exception);
				error = exception instanceof LineUnavailableException || exception instanceof IllegalArgumentException
						? "Microphone unavailable. Open /jerry > Microphone to choose a device."
						: "Voice recognition could not start: " + exception.getClass().getSimpleName();
				state = State.ERROR;
			}
		} finally {
			// Runs under the class lock, so it cannot interleave with start or stop; worker is
			// cleared before restartRequested is checked, so that start creates a new thread. An
			// ERROR state is kept for the screen.
			synchronized (microphone.class) { enabled = false; peak = 0.0F; threshold = 0.0F; noiseFloor = 0.0F; level = 0.0F; worker = null; if (state != State.ERROR) state = State.OFF; if (restartRequested) start(); }
		}
	}

	/**
	 * enabled is cleared by stop and by the final block, while the session id rejects a worker
	 * from an earlier start.
	 */
	private static boolean current(long session) {
		return enabled && sessions.current(session);
	}

	/**
	 * awake is recomputed here, so a wake word found in this frame's endpoint text already counts
	 * for the same frame.
	 */
	private static void submit(long session, String command, String completed) {
		boolean awake = !advisor.settings().requireName || System.nanoTime() / 1_000_000L < wakeUntil;
		var delivery = utterance.privately(command, completed, awake);
		if (delivery.empty()) {
			return;
		}
		// The send runs on the client thread and rechecks the session and client conditions at
		// that moment, because they can change after the task is queued.
		Minecraft.m_91087_().execute(() -> {
			Minecraft minecraft = Minecraft.m_91087_();
			if (current(session)
					&& minecraft.f_91074_ != null && minecraft.m_91403_() != null && !minecraft.m_91104_()
					&& network.CHANNEL.isRemotePresent(minecraft.m_91403_().m_104910_()) && !delivery.command().isEmpty()) {
				network.CHANNEL.sendToServer(new thoughts.Words(delivery.command()));
			}
		});
	}

	private static void send(long session, int frame, float level) {
		Minecraft.m_91087_().execute(() -> {
			Minecraft minecraft = Minecraft.m_91087_();
			if (current(session)
					&& minecraft.f_91074_ != null && minecraft.m_91403_() != null && !minecraft.m_91104_()
					&& network.CHANNEL.isRemotePresent(minecraft.m_91403_().m_104910_())) {
				network.CHANNEL.sendToServer(new network.Voice(frame, level));
			}
		});
	}

	public static float rms(byte[] bytes, int length) {
		return loudness.rms(bytes, length);
	}

	static Path prepareModel() throws IOException { return prepareModel(advisor.settings().voiceLanguage); }

	static Path prepareModel(String requestedLanguage) throws IOException {
		// modelLock keeps two callers from extracting into the same directory at once.
		synchronized (modelLock) {
			return unpackModel(requestedLanguage);
		}
	}

	private static Path unpackModel(String requestedLanguage) throws IOException {
		var root = Minecraft.m_91087_().f_91069_.toPath().resolve("config/jerry/voice");
		boolean spanish = "es".equals(requestedLanguage);
		var model = root.resolve(spanish ? "vosk-model-small-es-0.42" : "vosk-model-small-en-us-0.15");
		// A model counts as installed only when the marker and key files exist and final.mdl is
		// over 1,000,000 bytes; otherwise the whole archive is extracted again over existing
		// files.
		if (Files.isRegularFile(model.resolve(".ready"))
				&& Files.isRegularFile(model.resolve("am/final.mdl"))
				&& Files.size(model.resolve("am/final.mdl")) > 1_000_000L
				&& Files.isRegularFile(model.resolve("conf/model.conf"))
				&& Files.isRegularFile(model.resolve("graph/HCLr.fst"))) {
			return model;
		}
		Files.createDirectories(root);
		try (InputStream resource = microphone.class.getResourceAsStream("/assets/jerry/voice/" + (spanish ? "spanish" : "english") + ".zip")) {
			if (resource == null) throw new FileNotFoundException("Bundled local voice model");
			try (var zip = new ZipInputStream(new BufferedInputStream(resource))) {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					var target = root.resolve(entry.getName()).normalize();
					// Reject entries that would escape the voice directory
					if (!target.startsWith(root.normalize())) throw new IOException("Invalid voice model entry");
					if (entry.isDirectory()) Files.createDirectories(target);
					else {
						Files.createDirectories(target.getParent());
						// Files.copy reads from ZipInputStream only up to the end of the current
						// entry.
						Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		// The marker is written last, so an extraction that fails midway leaves no marker and is
		// repeated on the next call.
		Files.writeString(model.resolve(".ready"), spanish ? "Spanish 0.42\n" : "English 0.15\n");
		return model;
	}
}
