/*
 * Plain stand-in for the phone's sound device: it is silent and discards all
 * audio. It is not a real mixer. It exists only so that MicroEmulator's WAV
 * player (which needs a Clip) and the JDK's MIDI synthesizer (which needs a
 * SourceDataLine) can run on machines that have no sound device. It is
 * registered through META-INF/services/javax.sound.sampled.spi.MixerProvider.
 *
 * What it does: lines open, start and stop, and report state through
 * isOpen/isRunning/isActive. A Clip keeps running for as long as its sound
 * would last (loops included) and then stops by itself, so listeners get a
 * STOP event at the natural end, as with a real device. A SourceDataLine takes
 * data at real-time speed, so the thread that writes to it does not spin.
 * Listeners get OPEN/START/STOP/CLOSE events on a single daemon thread.
 * There are no controls.
 */
package silentsound;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {
    static final int NS = AudioSystem.NOT_SPECIFIED;
    static final Mixer.Info INFO = new Mixer.Info("Silent stand-in", "stubs",
            "Silent stand-in for the sound device; discards all audio", "1") { };
    static final SilentMixer MIXER = new SilentMixer();

    /** Sends line events and ends clips; daemon, so it never keeps the JVM alive. */
    static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "silent-sound-events");
        t.setDaemon(true);
        return t;
    });

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info == null || INFO.equals(info)) return MIXER;
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }

    /** Any PCM format: NOT_SPECIFIED matches every rate, sample size and channel count. */
    static DataLine.Info lineInfo(Class<?> lineClass) {
        AudioFormat.Encoding[] encodings = {AudioFormat.Encoding.PCM_SIGNED,
            AudioFormat.Encoding.PCM_UNSIGNED, AudioFormat.Encoding.PCM_FLOAT};
        AudioFormat[] formats = new AudioFormat[encodings.length * 2];
        for (int i = 0; i < formats.length; i++) {
            formats[i] = new AudioFormat(encodings[i / 2], NS, NS, NS, NS, NS, i % 2 == 1);   // both byte orders
        }
        return new DataLine.Info(lineClass, formats, NS, NS);
    }

    /** The single mixer: hands out silent Clips and SourceDataLines, any PCM format. */
    static final class SilentMixer extends SilentLine implements Mixer {
        static final DataLine.Info CLIP = lineInfo(Clip.class);
        static final DataLine.Info OUT = lineInfo(SourceDataLine.class);

        SilentMixer() { super(new Line.Info(Mixer.class)); }

        static boolean supports(DataLine.Info mine, Line.Info wanted) {
            if (wanted == null || !wanted.getLineClass().isAssignableFrom(mine.getLineClass())) return false;
            if (wanted instanceof DataLine.Info) {
                for (AudioFormat f : ((DataLine.Info) wanted).getFormats()) {
                    if (!mine.isFormatSupported(f)) return false;
                }
            }
            return true;
        }

        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {CLIP, OUT}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

        @Override public Line.Info[] getSourceLineInfo(Line.Info info) {
            return supports(CLIP, info) ? new Line.Info[] {CLIP}
                    : supports(OUT, info) ? new Line.Info[] {OUT} : new Line.Info[0];
        }

        @Override public boolean isLineSupported(Line.Info info) {
            return supports(CLIP, info) || supports(OUT, info);
        }

        @Override public Line getLine(Line.Info info) {
            if (supports(CLIP, info)) return new SilentClip();
            if (supports(OUT, info)) return new SilentOutput();
            throw new IllegalArgumentException("Line not supported: " + info);
        }

        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? NS : 0; }
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { unsynchronize(lines); }
        @Override public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("Synchronization not supported");
        }
    }

    /** Open/close state, listeners and (no) controls, shared by the mixer and its lines. */
    abstract static class SilentLine implements Line {
        private final Line.Info info;
        private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
        boolean open;

        SilentLine(Line.Info info) { this.info = info; }

        @Override public Line.Info getLineInfo() { return info; }
        @Override public synchronized boolean isOpen() { return open; }
        @Override public void open() { markOpen(); }

        synchronized void markOpen() {
            if (!open) {
                open = true;
                send(LineEvent.Type.OPEN);
            }
        }

        @Override public synchronized void close() {
            if (open) {
                beforeClose();
                open = false;
                send(LineEvent.Type.CLOSE);
            }
        }

        void beforeClose() { }
        long position() { return 0; }

        /** Delivers the event later on the event thread, as a real device does. */
        void send(LineEvent.Type type) {
            if (listeners.isEmpty()) return;
            LineEvent event = new LineEvent(this, type, position());
            EVENTS.execute(() -> {
                for (LineListener l : listeners) {
                    try {
                        l.update(event);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override public void addLineListener(LineListener l) { if (l != null) listeners.add(l); }
        @Override public void removeLineListener(LineListener l) { listeners.remove(l); }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type type) { return false; }
        @Override public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("Unsupported control type: " + type);
        }
    }

    /** Format, running state and positions common to the clip and the output line. */
    abstract static class SilentDataLine extends SilentLine implements DataLine {
        AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        boolean running;

        SilentDataLine(DataLine.Info info) { super(info); }

        @Override public synchronized void start() {
            if (open && !running) {
                running = true;
                onStart();
                send(LineEvent.Type.START);
            }
        }

        @Override public synchronized void stop() {
            if (running) {
                onStop();
                running = false;
                send(LineEvent.Type.STOP);
            }
        }

        void onStart() { }
        void onStop() { }
        @Override void beforeClose() { stop(); }

        float frameRate() { return format.getFrameRate() > 0 ? format.getFrameRate() : 8000f; }
        int frameSize() { return Math.max(1, format.getFrameSize()); }
        long framesToNanos(long frames) { return (long) (frames * 1e9 / frameRate()); }

        @Override public synchronized boolean isRunning() { return running; }
        @Override public synchronized boolean isActive() { return running; }
        @Override public synchronized AudioFormat getFormat() { return format; }
        @Override public float getLevel() { return NS; }
        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public synchronized long getLongFramePosition() { return position(); }
        @Override public synchronized long getMicrosecondPosition() {
            return (long) (position() * 1e6 / frameRate());
        }
    }

    /** A Clip that "plays" for the length of its data without making a sound. */
    static final class SilentClip extends SilentDataLine implements Clip {
        private long length;        // frames in the clip
        private long position;      // frame position when the clip last started or stopped
        private long startedAt;     // System.nanoTime() at start
        private int loops;          // further loops after the current pass
        private ScheduledFuture<?> end;

        SilentClip() { super(SilentMixer.CLIP); }

        @Override public synchronized void open(AudioFormat fmt, byte[] data, int offset, int bufferSize) {
            if (open) throw new IllegalStateException("Clip is already open");
            format = fmt;
            length = bufferSize / frameSize();
            position = 0;
            markOpen();
        }

        @Override public void open(AudioInputStream stream) throws IOException {
            byte[] data = stream.readAllBytes();   // read and thrown away
            open(stream.getFormat(), data, 0, data.length);
        }

        @Override long position() {
            if (!running || length == 0) return Math.min(position, length);
            long p = position + (System.nanoTime() - startedAt) * (long) frameRate() / 1_000_000_000L;
            return p < length ? p : (loops != 0 ? p % length : length);
        }

        @Override void onStart() {
            startedAt = System.nanoTime();
            if (loops == LOOP_CONTINUOUSLY) return;
            long frames = Math.max(0, length - position) + Math.max(0, loops) * length;
            end = EVENTS.schedule(this::reachedEnd, framesToNanos(frames), TimeUnit.NANOSECONDS);
        }

        @Override void onStop() {
            position = position();
            if (end != null) end.cancel(false);
            end = null;
        }

        private synchronized void reachedEnd() {
            if (!running) return;
            end = null;
            stop();
            position = length;
            loops = 0;
        }

        /** start() plays once from the current position; loop() plays count more times. */
        @Override public synchronized void start() {
            if (!running) loops = 0;
            super.start();
        }

        @Override public synchronized void loop(int count) {
            if (running) onStop();   // restart timing so the new count applies from here
            loops = count;
            if (running) onStart(); else super.start();
        }

        @Override public synchronized void setFramePosition(int frames) {
            boolean was = running;
            if (was) onStop();
            position = Math.max(0, Math.min(frames, length));
            if (was) onStart();
        }

        @Override public void setMicrosecondPosition(long us) {
            setFramePosition((int) (us * frameRate() / 1e6));
        }

        @Override public void setLoopPoints(int start, int end) { }
        @Override public synchronized int getFrameLength() { return (int) length; }
        @Override public synchronized long getMicrosecondLength() { return (long) (length * 1e6 / frameRate()); }
        @Override public synchronized int getBufferSize() { return (int) (length * frameSize()); }
        @Override public int available() { return 0; }
        @Override public void flush() { }
        @Override public void drain() { }   // not used by MicroEmulator
    }

    /**
     * A SourceDataLine that takes data at the speed a real device would play it
     * (with a buffer of getBufferSize() bytes) and throws it away. It does so
     * whether started or not; the JDK's MIDI synthesizer starts it at once.
     */
    static final class SilentOutput extends SilentDataLine implements SourceDataLine {
        private int bufferSize;
        private long written;       // frames accepted so far
        private long playedUntil;   // System.nanoTime() at which the accepted data is "played"

        SilentOutput() { super(SilentMixer.OUT); }

        @Override public void open() { open(format, NS); }
        @Override public void open(AudioFormat fmt) { open(fmt, NS); }

        @Override public synchronized void open(AudioFormat fmt, int size) {
            if (open) return;
            format = fmt;
            int half = (int) (frameRate() / 2) * frameSize();   // default: half a second
            bufferSize = size > 0 ? size - size % frameSize() : half;
            written = 0;
            playedUntil = System.nanoTime();
            markOpen();
        }

        @Override public int write(byte[] b, int off, int len) {
            if (len % frameSize() != 0) throw new IllegalArgumentException("Not a whole number of frames: " + len);
            long wait;
            synchronized (this) {
                if (!open) return 0;
                long now = System.nanoTime();
                playedUntil = Math.max(playedUntil, now) + framesToNanos(len / frameSize());
                written += len / frameSize();
                wait = playedUntil - framesToNanos(bufferSize / frameSize()) - now;
            }
            sleep(wait);   // outside the lock, so stop/close are never held up
            return len;
        }

        private long bufferedFrames() {
            long left = playedUntil - System.nanoTime();
            return left <= 0 ? 0 : (long) (left * frameRate() / 1e9);
        }

        @Override long position() { return Math.max(0, written - bufferedFrames()); }
        @Override public synchronized int getBufferSize() { return bufferSize; }
        @Override public synchronized int available() {
            return (int) Math.max(0, bufferSize - bufferedFrames() * frameSize());
        }

        @Override public synchronized void flush() {
            written -= bufferedFrames();
            playedUntil = System.nanoTime();
        }

        @Override public void drain() { sleep(playedUntilNow()); }
        private synchronized long playedUntilNow() { return playedUntil - System.nanoTime(); }

        private static void sleep(long nanos) {
            if (nanos <= 0) return;
            try {
                TimeUnit.NANOSECONDS.sleep(nanos);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
