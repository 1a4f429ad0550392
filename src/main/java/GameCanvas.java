/*
 * Full-screen canvas that hands painting and key input to the GameMIDlet and draws soft-key labels
 * or icons over each frame. setSoftKey and removeSoftKey fill a left and a right slot by command
 * type, and keyPressed turns the two soft-key codes into handleCommand calls with that slot's
 * command. hideNotify and showNotify turn visibility changes into pauseApp and resumeGame, steered
 * by the paused and ignoreNextShow flags that setActive sets. Every callback discards any
 * Throwable, so a failing midlet call drops that event instead of throwing to the platform.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {
    /**
     * Must be set before the canvas is shown or gets keys; until then each callback fails on null
     * and the event is dropped.
     */
    public GameMIDlet midlet = null;
    /**
     * True only inside setActive(true), so a showNotify arriving during its setCurrent call skips
     * resumeGame.
     */
    private boolean ignoreNextShow = false;
    private boolean paused = false;
    private Command leftCommand = null;
    private Command rightCommand = null;
    private Image leftIcon = null;
    private Image rightIcon = null;
    private Font softKeyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * The game frame is drawn first so the soft keys end up on top of it.
     */
    public final void paint(Graphics g) {
        
        try {
            midlet.paintGame(g);

            drawSoftKeys(g);

            
        } catch (Throwable e) {
        }
    }

    protected final void keyPressed(int keyCode) {
        try {
            // -6 and -7 are the left and right soft keys
            if (keyCode == -6) {

                // A soft key with no command in its slot does nothing and is not passed to the
                // game either.
                if (leftCommand != null) {
                    midlet.handleCommand(leftCommand);
                }

            } else if (keyCode == -7) {

                if (rightCommand != null) {
                    midlet.handleCommand(rightCommand);
                }

            } else if (keyCode != -11 &&
                       keyCode != -12) {

                midlet.handleKeyPressed(keyCode);
            }

            
        } catch (Throwable e) {
        }
    }

    protected final void keyRepeated(int keyCode) {
        try {
            
            // Soft keys never reach the game's repeat or release handlers; their presses go only
            // to handleCommand.
            if (keyCode != -6 && keyCode != -7) {

                midlet.handleKeyRepeated(keyCode);
            }

            
        } catch (Throwable e) {

        }
    }

    protected final void keyReleased(int keyCode) {
        try {
            
            if (keyCode != -6 && keyCode != -7) {

                midlet.handleKeyReleased(keyCode);
            }

            
        } catch (Throwable e) {

        }
    }

    protected final void hideNotify() {
        try {
            // While marked paused by setActive(false), hiding the canvas does not pause the midlet
            // again. MicroEmulator follows a setCurrent of the canvas already shown by a hideNotify
            // of it; the canvas is still shown then and the game goes on.
            if (!paused && !isShown()) {
                midlet.pauseApp();
            }

            
        } catch (Throwable e) {

        }
    }

    protected final void showNotify() {
        try {
            // A skipped show clears the flag, so only one showNotify is ever ignored per setting.
            if (!ignoreNextShow) {
                midlet.resumeGame();
            } else {
                ignoreNextShow = false;
            }

            
        } catch (Throwable e) {

        }
    }
    
    public final void setActive(boolean active) {
        if (active) {
            paused = false;
            // Set around setCurrent so a showNotify it triggers does not call resumeGame; cleared
            // afterwards in case none came.
            ignoreNextShow = true;
            Display.getDisplay(midlet).setCurrent(this);
            ignoreNextShow = false;
        } else {
            // Only marks the state: the canvas stays current, and hides from now on no longer call
            // pauseApp.
            paused = true;
        }
    }

    public final void setSoftKey(Command command, Image iconImage) {
        
        // A later command of the same slot replaces the earlier command and icon.
        switch (command.getCommandType()) {
        case Command.SCREEN:
        case Command.OK:
        case Command.HELP:
        case Command.ITEM:
            leftCommand = command;
            leftIcon = iconImage;
            break;
        case Command.BACK:
        case Command.CANCEL:
        case Command.STOP:
        case Command.EXIT:
            rightCommand = command;
            rightIcon = iconImage;
            break;
        }

    }

    public final void removeSoftKey(Command command) {
        // Clears the slot by type alone, so removing any left-type command drops whatever left
        // command is set, even a different one; a null command throws from getCommandType.
        switch (command.getCommandType()) {
        case Command.SCREEN:
        case Command.OK:
        case Command.HELP:
        case Command.ITEM:
            leftCommand = null;
            leftIcon = null;
            break;
        case Command.BACK:
        case Command.CANCEL:
        case Command.STOP:
        case Command.EXIT:
            rightCommand = null;
            rightIcon = null;
            break;
        }
    }

    private void drawSoftKeys(Graphics g) {
        // The clip is a strip ending at the screen bottom: with screenHeight 208 and font height
        // 10, baseY is 206, the clip starts at 192 and is 16 high, reaching 208.
        int baseY = GameMIDlet.screenHeight - 2;
        g.setClip(0, baseY - softKeyFont.getHeight() - 4, GameMIDlet.screenWidth, softKeyFont.getHeight() + 2 + 4);
        g.setFont(softKeyFont);

        if (leftCommand != null) {
            // An icon replaces the text label, anchored bottom-left 2 px in from the edges.
            if (leftIcon != null) {
                g.drawImage(leftIcon, 2, baseY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                int x = 3;
                int y = baseY - 1;

                // black outline, then the white label on top
                g.setColor(0);
                g.drawString(leftCommand.getLabel(), x - 1, y,
                            Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x, y - 1,
                             Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x + 1, y,
                             Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x, y + 1,
                             Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                g.drawString(leftCommand.getLabel(), x, y,
                             Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (rightCommand != null) {
            if (rightIcon != null) {
                g.drawImage(rightIcon, GameMIDlet.screenWidth - 2, baseY,
                            Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                // Mirrors the left label, anchored right 3 px in from the right edge.
                int x = GameMIDlet.screenWidth - 3;
                int y = baseY - 1;

                g.setColor(0);
                g.drawString(rightCommand.getLabel(), x - 1, y,
                             Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x, y - 1,
                             Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x + 1, y,
                             Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x, y + 1,
                             Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(0xFFFFFF);
                g.drawString(rightCommand.getLabel(), x, y,
                             Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }
}
