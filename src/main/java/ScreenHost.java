import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Hosts the menus, messages and text inputs that screens draw through DialogBox: puts a screen's
 * commands on the soft keys and does the key work of its type.
 */
public final class ScreenHost implements CommandListener {
  private GameMIDlet midlet;
  private int type;
  private int count;

  ScreenHost(GameMIDlet midlet)
  {
    this.midlet = midlet;
  }

  /**
   * Type 0 is a menu of count items, 1 a message, 3 a text input of SaveStore.getStringValue(0)
   * (count 1: a password).
   */
  public final void setScreen(int type, int count, Command[] commands)
  {
    // Commands are added to the soft keys; any from an earlier screen are not removed here.
    this.type = type;
    this.count = count;
    for (int i = 0; i < commands.length; i++) {
      midlet.canvas.setSoftKey(commands[i], null);
    }
    if (type == 3) {
      DialogBox.setText(shownText());
    }
  }

  /**
   * A password shows one '*' per character, so "abc" becomes "***".
   */
  private String shownText()
  {
    String text = SaveStore.getStringValue(0);
    if (count != 1) {
      return text;
    }
    StringBuffer stars = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      stars.append('*');
    }
    return stars.toString();
  }

  /** Up and down move a menu's selection or turn a message's pages. */
  public final void forwardKey(int keyCode, int gameAction)
  {
    if (gameAction != Canvas.UP && gameAction != Canvas.DOWN) {
      return;
    }
    if (type == 0) {
      // The selection wraps both ways, since adding count - 1 is one step up modulo count. With 4
      // items, up from 0 gives 3 and down from 3 gives 0. count must be positive.
      SaveStore.selectedItem = (SaveStore.selectedItem + (gameAction == Canvas.UP ? count - 1 : 1)) % count;
      DialogBox.scroll(0);
    } else if (type == 1) {
      DialogBox.scroll(gameAction == Canvas.UP ? -1 : 1);
    }
  }

  /** Fire on a text input opens its editor. */
  public final void forwardKeyReleased(int keyCode, int gameAction)
  {
    if (type == 3 && gameAction == Canvas.FIRE) {
      // The editor takes at most 32 characters.
      TextBox editor = new TextBox(null, SaveStore.getStringValue(0), 32, count == 1 ? TextField.PASSWORD : TextField.ANY);
      editor.addCommand(new Command(Resources.getString(9), Command.OK, 1));
      editor.addCommand(new Command(Resources.getString(12), Command.CANCEL, 1));
      editor.setCommandListener(this);
      // Marked inactive, the canvas does not pause the game while the editor hides it.
      midlet.canvas.setActive(false);
      Display.getDisplay(midlet).setCurrent(editor);
    }
  }

  /** The editor's OK stores its text; both commands are then handed on to the screen. */
  public final void commandAction(Command c, Displayable d)
  {
    // Cancel leaves the stored text as it was.
    if (c.getCommandType() == Command.OK) {
      SaveStore.setStringValue(0, ((TextBox)d).getString());
      onCommand(c);
    }
    // The game passes both commands to the score screen while it is shown.
    midlet.handleCommand(c);
  }

  /** Ends a text input: the canvas comes back. */
  public final void onCommand(Command c)
  {
    midlet.canvas.setActive(true);
  }

  /** Screen 2 is the main menu, shown in the given display mode. */
  public final void switchTo(int screen, int mode)
  {
    midlet.mode = mode;
    midlet.show(screen);
  }

  /** The new screen is uncovered over t * 4 steps. */
  public final void setTransition(int t)
  {
    // With t = 2 the uncovering takes 8 steps, or 0.4 s.
    midlet.transition = t * 4;
  }
}
