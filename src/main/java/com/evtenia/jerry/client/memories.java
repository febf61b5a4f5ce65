/*
 * Reads a header and then a sequence of length-prefixed encoded images, decoding them on one
 * daemon thread into NativeImages. The caller sets a target with seek and polls take. The decoder
 * walks the stream strictly forward: it skips frames below the target without decoding them, waits
 * once it is past the target, and publishes into a single slot that holds only the newest frame.
 * closed and the object's monitor order shutdown, so an image decoded after close is freed rather
 * than published.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/** Decodes cinematic frames on a background thread. */
final class memories implements AutoCloseable {
   private final DataInputStream input;

   record Frame(int index, NativeImage image) {}

   private final AtomicReference<Frame> pending = new AtomicReference<>();
   private final Thread decoder;

   final int width, height, count;
   final float fps, duration;

   /**
    * Written by seek on the caller's thread and read by the decoder, hence volatile.
    */
   private volatile int wanted;
   private volatile boolean closed, failed;

   memories(InputStream source) throws IOException {
      input = new DataInputStream(new BufferedInputStream(source, 256 * 1024));
      try {
         if (input.readInt() != 0x4a524632) throw new IOException("Invalid cinematic header");
         width = input.readInt();
         height = input.readInt();
         count = input.readInt();
         fps = input.readFloat();
         duration = input.readFloat();
         // count / fps must match duration within 0.1 s: 300 frames at 30 fps gives 10 s, so
         // duration must lie between 9.9 and 10.1.
         if (width < 1 || width > 1920 || height < 1 || height > 1080 || count < 1 || count > 300 * 60
               || !Float.isFinite(fps) || fps < 1 || fps > 60 || !Float.isFinite(duration)
               || duration < 1 || duration > 300 || Math.abs(count / fps - duration) > .1)
            throw new IOException("Invalid cinematic dimensions");
         // The thread starts only after every header field is set, since decode reads count, width
         // and height.
         decoder = new Thread(this::decode, "Jerry cinematic decoder");
         decoder.setDaemon(true);
         decoder.start();
      } catch (IOException | RuntimeException | Error error) {
         // A failure at any step, including starting the thread, closes the stream before
         // rethrowing, and any close failure is attached as suppressed.
         try {input.close();} catch (IOException suppressed) {error.addSuppressed(suppressed);}
         throw error;
      }
   }

   void seek(float seconds) {
      // Truncates seconds * fps to a frame index clamped to 0..count-1; 2.5 s at 24 fps asks for
      // frame 60.
      wanted = Math.min(count - 1, Math.max(0, (int)(seconds * fps)));
      synchronized (this) {notifyAll();}
   }

   Frame take() {
      // Empties the slot, so the caller then owns the image and must close it; null means nothing
      // new has been decoded.
      return pending.getAndSet(null);
   }

   boolean failed() { return failed; }

   private void decode() {
      try {
         for (int i = 0; i < count && !closed; i++) {
            // Waits while the decoder is already past wanted; seek and close wake it.
            synchronized (this) {
               while (i > wanted && !closed) wait();
            }
            if (closed) return;

            // Sizes outside 1 byte to 4 MiB end decoding as a failure.
            int size = input.readInt();
            if (size < 1 || size > 4 * 1024 * 1024) throw new IOException("Invalid cinematic frame");
            // Frames before the target are skipped by length, so the stream only ever moves
            // forward.
            if (i < wanted) {
               input.skipNBytes(size);
               continue;
            }
            byte[] bytes = input.readNBytes(size);
            if (bytes.length != size) throw new EOFException("Incomplete cinematic frame");
            BufferedImage pixels = ImageIO.read(new ByteArrayInputStream(bytes));
            if (pixels == null || pixels.getWidth() != width || pixels.getHeight() != height)
               throw new IOException("Invalid cinematic image");
            int[] rgb = pixels.getRGB(0, 0, width, height, null, 0, width);

            NativeImage image = new NativeImage(width, height, false);
            for (int y = 0; y < height; y++)
               for (int x = 0; x < width; x++) {
                  int c = rgb[y * width + x];
                  // getRGB gives ARGB; red moves to the low byte and blue to bits 16–23 for
                  // NativeImage, and alpha is forced opaque.
                  image.m_84988_(x, y, 0xff000000 | (c & 0xff) << 16 | c & 0xff00 | (c >> 16) & 0xff);
               }
            // Publishing under the monitor keeps this step atomic with close; a frame decoded
            // after close is freed here, and an unread older frame is freed when it is replaced.
            synchronized (this) {
               if (closed) {
                  image.close();
                  return;
               }
               Frame old = pending.getAndSet(new Frame(i, image));
               if (old != null) old.image.close();
            }
         }
      } catch (IOException | InterruptedException | RuntimeException failure) {
         // Errors after close are expected from the interrupt or the closed stream, so only
         // earlier errors set failed and get logged.
         if (!closed) {
            failed = true;
            LogUtils.getLogger().error("Could not decode Jerry flashback", failure);
         }
      } finally {
         // The stream is closed however the loop ends.
         try {input.close();} catch (IOException ignored) {}
      }
   }

   /**
    * Synchronized so it cannot interleave with the decoder's publish step; it wakes and interrupts
    * the decoder, frees any unread frame and closes the stream.
    */
   @Override public synchronized void close() {
      closed = true;
      notifyAll();
      decoder.interrupt();
      Frame old = pending.getAndSet(null);
      if (old != null) old.image.close();
      try {input.close();} catch (IOException ignored) {}
   }
}
