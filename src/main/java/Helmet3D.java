import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The player's sled feedback: its sounds, and the phone vibrating on landing.
 */
final class Helmet3D
{
  private static Player player;

  /** Plays sound resource id, repeated n more times. */
  public static final void playSound(int id, int n)
  {
    try
    {
      // Only one sound plays at a time: the previous player is closed before a new one starts.
      if (player != null) {
        player.close();
      }
      player = Manager.createPlayer(new ByteArrayInputStream(Resources.getData(id)), "audio/x-wav");
      // n = 0 plays the sound once.
      player.setLoopCount(n + 1);
      player.start();
    }
    catch (Exception e) {}
  }

  /** Event 1 is a take-off, which stops the vibration; event 2 a landing, which starts it. */
  public static final void notifyEvent(int event, int value)
  {
    // Any event other than 2 also stops the vibration; a landing vibrates for 200 ms.
    Display.getDisplay(GameMIDlet.getInstance()).vibrate(event == 2 ? 200 : 0);
  }
}
