import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameMIDlet hosts: it gets the keys, the commands, the steps and the painting while
 * it is shown.
 */
public interface Screen {
  void init(GameMIDlet midlet, ScreenHost host, GameCanvas canvas);

  /**
   * Returns the place the row reached. The tests expect 6 for a row outside the top five.
   */
  int submitScore(int tableId, int[] scoreRow, String playerName);

  void refreshState();

  /**
   * A keyCode of 0 means no key this step.
   */
  void routeKey(int keyCode, int gameAction);

  void handleKey(int keyCode, int gameAction);

  void onCommand(Command c);

  void applyPendingAction();

  void paint(Graphics g, boolean isPause);
}
