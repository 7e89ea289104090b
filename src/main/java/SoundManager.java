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

	/** Track id 0. */
	public static int TRACK_SLOT_0 = 0;
	/** Track id 1. */
	public static int TRACK_SLOT_1 = 1;
	/** Track id 2. */
	public static int TRACK_SLOT_2 = 2;
	/** Track id 3. */
	public static int TRACK_SLOT_3 = 3;
	/** Track id 4. */
	public static int TRACK_SLOT_4 = 4;
	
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
		// The low setting never creates players, so players stays null.
		if (GameScreen.difficultySetting == GameScreen.DIFFICULTY_LOW) return;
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
		if (GameScreen.difficultySetting == GameScreen.DIFFICULTY_LOW) return;
		// HIGH allows only slot 0; the other non-low settings allow only slots 1-4.
		if (trackId != TRACK_SLOT_0 && GameScreen.difficultySetting == GameScreen.DIFFICULTY_HIGH) return;
		if (trackId == TRACK_SLOT_0 && GameScreen.difficultySetting != GameScreen.DIFFICULTY_HIGH) return;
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
		if (GameScreen.difficultySetting == GameScreen.DIFFICULTY_LOW) return;
		if (n >= trackCount) return;
		if (n == pendingTrack) return;
		if (n != TRACK_SLOT_0 && GameScreen.difficultySetting == GameScreen.DIFFICULTY_HIGH) return;
		if (n == TRACK_SLOT_0 && GameScreen.difficultySetting != GameScreen.DIFFICULTY_HIGH) return;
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
    	// MID reports ready without resuming anything.
    	if (GameScreen.difficultySetting == GameScreen.DIFFICULTY_MID) return true;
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
			// Vibration is gated on the music option, not a separate setting.
			if (GameScreen.musicOption == GameScreen.OPTION_ON) {
					JTCMIDlet.display.vibrate(durationMs);
			}
	}

}
