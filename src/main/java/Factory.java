/**
 * Easy pluggable interface for creating objects.
 *
 * <p>This class serves as a factory for different objects, so that changing an
 * implementation only needs the corresponding piece of code below to change.
 */

public final class Factory {

	public static final GameCanvas createCanvas() {
		return new GameCanvas();
	}

	public static final MidiPlayer createPlayer() {
		return new MidiPlayer();
	}

	public static final ScoreSyncScreen createScoreScreen() {
		return new ScoreSyncScreen();
	}
}
