import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Centralized music playback logic and track selection.
 */
public final class SoundManager {
	private static int currentTrack;
	private static int lastTrack;
	private static int currentLoops;
	private static int lastLoops;

	private static boolean playing;

	private static Player players[];
	private static int pendingTrack = -1;

	/** The menu music. */
	public static int TRACK_MUSIC = 0;
	/** The crash sound. */
	public static int TRACK_CRASH = 1;
	/** The pick-up sound. */
	public static int TRACK_PICKUP = 2;
	/** The checkpoint sound. */
	public static int TRACK_CHECKPOINT = 3;
	/** The finish sound. */
	public static int TRACK_FINISH = 4;
	
	/**
	 * Indexed in parallel with trackMimes; both need trackCount entries.
	 */
	private static int[] trackResourceIds = {
		18, 19, 20, 21, 24
	};
	private static String midiMime = "audio/midi";
	private static String wavMime = "audio/x-wav";
	private static String[] trackMimes = {
		midiMime, wavMime, wavMime, wavMime, midiMime
	};
	private static byte[][] trackData;
	public static int trackCount = trackResourceIds.length;

	/**
	 * Loads music tracks into the players array and realizes them.
	 */
	public static final void loadPlayers()
	{
		// NO SOUNDS never creates players, so players stays null.
		if (GameScreen.soundSetting == GameScreen.SOUND_OFF) return;
		// Loads only once.
		if (players != null) return;

		players = new Player[trackCount];
		trackData = new byte[trackCount][];
		InputStream inputStream = null;
		try {
			for (int i = 0; i < trackCount; i++) {
				trackData[i] = ResourcePack.getResource(trackResourceIds[i]);
				try {
					inputStream = new ByteArrayInputStream(trackData[i]);
					players[i] = Manager.createPlayer(inputStream, trackMimes[i]);
					players[i].realize();
				} catch (MediaException e) {
					inputStream.close();
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefetches one track, loading the players first if needed.
	 */
	public static final void prefetchTrack(final int trackId)
	{
		if (GameScreen.soundSetting == GameScreen.SOUND_OFF) return;
		// MUSIC allows only the music; SOUND FX allows only the sounds.
		if (trackId != TRACK_MUSIC && GameScreen.soundSetting == GameScreen.SOUND_MUSIC) return;
		if (trackId == TRACK_MUSIC && GameScreen.soundSetting != GameScreen.SOUND_MUSIC) return;
		if (players == null) loadPlayers();
		try {
			players[trackId].prefetch();
		} catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Starts playing track n with the given loop count.
	 */
	public static final void playTrack(final int n, final int loops) {
		if (GameScreen.soundSetting == GameScreen.SOUND_OFF) return;
		if (n >= trackCount) return;
		if (n == pendingTrack) return;
		if (n != TRACK_MUSIC && GameScreen.soundSetting == GameScreen.SOUND_MUSIC) return;
		if (n == TRACK_MUSIC && GameScreen.soundSetting != GameScreen.SOUND_MUSIC) return;
		if (players == null) loadPlayers();
		// The same track already playing is not restarted.
		if (currentTrack == n && players[currentTrack] != null && players[currentTrack].getState() == Player.STARTED)
			return;
		// Stopping first also records the old track as the one to resume.
		if (currentTrack != n) stopTrack();
		try {
			currentTrack = n;
			currentLoops = loops;
			// The host closes a player at the end of its media: it is made again from its data, as
			// is one that could not be made when loading.
			if (players[n] == null || players[n].getState() == Player.CLOSED) {
				players[n] = Manager.createPlayer(new ByteArrayInputStream(trackData[n]), trackMimes[n]);
				players[n].realize();
			}
			players[n].setLoopCount(loops);
			players[n].start();
			playing = true;
		} catch (MediaException e) {
			playing = false;
			e.printStackTrace();
		} catch (IOException e) {
			playing = false;
			e.printStackTrace();
		}
	}

	/**
	 * Stops the currently playing track and remembers it for resuming.
	 */
	public static final void stopTrack() {
		// Recorded before the null checks, so resume info updates even without players.
		lastTrack = currentTrack;
		lastLoops = currentLoops;
		if (players == null) return;
		if (players[currentTrack] == null || players[currentTrack].getState() == Player.CLOSED) return;
		try {
			players[currentTrack].stop();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

    /**
     * Resumes the last stopped track if it is prefetched.
     */
    public static final boolean isReady() {
    	// SOUND FX reports ready without resuming anything.
    	if (GameScreen.soundSetting == GameScreen.SOUND_FX) return true;
    	if (players != null) {
        	// A stopped player returns to PREFETCHED, so this state marks a track paused by
        	// stopTrack, which is then resumed.
        	if (players[lastTrack] != null && players[lastTrack].getState() == Player.PREFETCHED) {
    			playTrack(lastTrack, lastLoops);
    		} else {
    			playing = true;
    		}
    		
    	} else {
    		playing = true;
    	}

		return playing;
	}

	/**
	 * Vibrate the phone if the option is on.
     */
	public static final void vibrate(final int durationMs) {
			if (GameScreen.vibrationSetting == GameScreen.OPTION_ON) {
					JTCMIDlet.display.vibrate(durationMs);
			}
	}

}
