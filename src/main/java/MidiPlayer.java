/*
 * Plays one MIDI resource at a time through the Java ME Mobile Media API and loops it from the
 * END_OF_MEDIA callback. start stops any current track, then startPlayback builds a player from
 * the resource bytes, prefetches it, sets volume 40 and starts it. Exceptions from the player are
 * caught and dropped.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
  private Player player = null;
  private int loopCount = 0;
  private boolean enabled = true;
  private boolean playing = false;

  public final void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
    // Disabling also stops and releases the current player.
    if (!this.enabled)
      restart();
  }

  public final void start(int resource, int loops)
  {
    if (this.enabled && resource != -1)
    {
      stop();
      this.playing = true;
      startPlayback(resource, loops);
    }
  }

  public final void releaseIfIdle()
  {
    if (this.player != null && !this.playing)
      closePlayer();
  }

  public final void stop()
  {
    if ((this.player != null) && (this.playing))
      closePlayer();
    this.playing = false;
  }

  public final void restart()
  {
    stop();
    releaseIfIdle();
  }

  public final void playerUpdate(Player source, String event, Object data)
  {
    if (event == END_OF_MEDIA && source == this.player)
    {
      if (this.loopCount == 0)
      {
        closePlayer();
      }
      else
      {
        // loopCount -1 repeats forever; otherwise it counts replays left. startPlayback subtracts
        // one for the first play, so loops = 2 plays twice: 1 at start, 0 after the replay, then
        // the player closes.
        if (this.loopCount != -1)
          this.loopCount -= 1;
        try
        {
          // wait needs this object's monitor; the pause holds the callback for half a second
          // before replaying.
          synchronized (this)
          {
            wait(500L);
          }
          this.player.start();
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  private void startPlayback(int resource, int loops)
  {
    try
    {
      this.player = Manager.createPlayer(new ByteArrayInputStream(Resources.getData(resource)), "audio/midi");
      this.player.addPlayerListener(this);
      this.player.prefetch();
      VolumeControl control;
      if ((control = (VolumeControl)this.player.getControl("VolumeControl")) != null) control.setLevel(40);
      this.player.start();
      this.loopCount = loops;
      if (this.loopCount != -1) {this.loopCount -= 1;}
    } catch (Exception e) {}
  }

  /**
   * player stays set if close throws.
   */
  private void closePlayer()
  {
    try
    {
      this.player.close();
      this.player = null;
    }
    catch (Exception e)
    {
    }
  }
}
