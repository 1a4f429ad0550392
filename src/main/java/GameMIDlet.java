/*
 * Runs the whole game on one MIDlet: the first startApp builds the canvas, renderer, dialogs,
 * music, score screen and race objects, then a thread calls step every 50 ms and asks the canvas
 * to repaint. The field screen picks the path that step, paintGame and the key and command
 * handlers take. The menu is driven through DialogBox and ScreenHost, the score screens through
 * the Screen object, and the race through the player's Spinner, three SledRider opponents and the
 * track's obstacles. The handlers, step, show and paintGame all synchronize on this object, so
 * input, painting and a game step never interleave. A finished race hands its score row to the
 * score screen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: creates the parts, runs the game loop in steps of 0.05 s and
 * switches between the main menu, the race and the score screens.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
  public static int DISPLAY_CANVAS_WIDTH;
  public static int DISPLAY_CANVAS_HEIGHT;
  public static int screenWidth;
  public static int screenHeight;

  static final int WORLD = -2147483603;
  private static final int TRACK = 50;
  private static final int TITLE_MUSIC = 20;
  private static final int RACE_MUSIC = 21;
  private static final int RACE = 1;
  private static final int MENU = 2;
  private static final int SCORES = 3;
  /** Steps that the result stays on screen after the finish. */
  private static final int RESULT_STEPS = 40;

  /**
   * Set by the constructor, so the tests and Helmet3D reach the running MIDlet through
   * getInstance.
   */
  private static GameMIDlet instance;

  /** Display mode of the dialogs: 1, 2 and 4 draw white screens, the others a title band. */
  public int mode = 5;
  public GameCanvas canvas;
  /** Steps left of the transition into the current screen. */
  int transition;
  private MidiPlayer music;
  private Screen scores;
  private ScreenHost host;
  private Thread loop;
  private boolean paused;
  private int screen;
  private int pressedKey;
  private Command select;
  private Command exit;
  private Command back;

  private TrackSegments track;
  private Spinner spinner;
  private SledRider[] riders;
  private Stage[] obstacles;
  private boolean left;
  private boolean right;
  private boolean fire;
  private int steps;
  /** The player's place once finished, 0 while racing. */
  private int place;
  private int score;
  private int finishedAt;

  public GameMIDlet() {
    instance = this;
  }

  public static GameMIDlet getInstance() {
    return instance;
  }

  protected void startApp() {
    // startApp runs again after pauseApp; only the first call builds everything, and later calls
    // just resume.
    if (canvas == null) {
      canvas = Factory.createCanvas();
      canvas.midlet = this;
      // The canvas size is stored before Renderer.init, which takes it as arguments.
      DISPLAY_CANVAS_WIDTH = screenWidth = canvas.getWidth();
      DISPLAY_CANVAS_HEIGHT = screenHeight = canvas.getHeight();
      MathUtil.initAtanTable();
      Renderer.init(0, screenWidth, screenHeight);
      DialogBox.init(new int[] {0xFFFFFF, 0x204080, 0xFFFFFF, 0, 0x102040, 0x808080, 0xC0E0FF, 0x102040, 0xFFFFFF});
      music = Factory.createPlayer();
      SaveStore.musicEnabled = true;
      // The leaderboard's setting comes from the JAD; ScoreSyncScreen reads it when it loads.
      SaveStore.onlineEnabled = "true".equals(getAppProperty("Leaderboard-Online"));
      SaveStore.serviceUrl = getAppProperty("Leaderboard-URL");
      SaveStore.languageCode = System.getProperty("microedition.locale");
      SaveStore.titleText = getAppProperty("MIDlet-Name");
      scores = Factory.createScoreScreen();
      host = new ScreenHost(this);
      scores.init(this, host, canvas);
      select = new Command(Resources.getString(8), Command.OK, 1);
      exit = new Command(Resources.getString(5), Command.EXIT, 1);
      back = new Command(Resources.getString(11), Command.BACK, 1);
      // The race's meshes and obstacles are built once here; each race afterwards only resets them
      // in startRace.
      buildRace();
      canvas.setActive(true);
      show(MENU);
      // The loop thread starts last, after the menu is shown, so its first step finds every part
      // in place.
      loop = new Thread(this);
      loop.start();
    } else {
      resumeGame();
    }
  }

  public void pauseApp() {
    paused = true;
    music.stop();
  }

  public void resumeGame() {
    paused = false;
    // The score screens play no music, the race plays its own track and every other screen plays
    // the title track.
    if (screen != SCORES) {
      music.start(screen == RACE ? RACE_MUSIC : TITLE_MUSIC, -1);
    }
  }

  protected void destroyApp(boolean unconditional) {
    // Clearing loop makes run's while test fail on its next pass, so the thread ends by itself.
    loop = null;
    music.stop();
  }

  /** The game loop: one step every 0.05 s while not paused. */
  public void run() {
    while (loop == Thread.currentThread()) {
      long start = System.currentTimeMillis();
      if (!paused) {
        step();
        canvas.repaint();
      }
      // The sleep fills out the rest of the 50 ms step: a step that took 20 ms sleeps 30, and one
      // that took 60 ms still sleeps 1 ms so the thread yields.
      long wait = 50 - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(wait > 0 ? wait : 1);
      } catch (InterruptedException e) {
      }
    }
  }

  synchronized void step() {
    // A transition counts down one per step, and repaintNeeded makes the next paint refill the
    // background under the shrinking black band.
    if (transition > 0) {
      transition--;
      SaveStore.repaintNeeded = true;
    }
    if (screen == SCORES) {
      // A key saved by handleKeyPressed is routed here, inside the step; 0 means no key and goes
      // with game action 0. Clearing it keeps the same press from being routed twice.
      scores.routeKey(pressedKey, pressedKey == 0 ? 0 : canvas.getGameAction(pressedKey));
      pressedKey = 0;
      scores.applyPendingAction();
    } else if (screen == RACE) {
      stepRace();
    }
  }

  /** Screen 1 starts a race, 2 shows the main menu, 3 the score screens. */
  synchronized void show(int newScreen) {
    screen = newScreen;
    if (screen == MENU) {
      DialogBox.showMenu(4, null, Resources.getString(0), 0, 0, 0, -1, -1, null);
      DialogBox.addItem(0, null, Resources.getString(1), 0);
      DialogBox.addItem(1, null, Resources.getString(2), 0);
      DialogBox.addItem(2, null, Resources.getString(SaveStore.musicEnabled ? 3 : 4), 0);
      DialogBox.addItem(3, null, Resources.getString(5), 0);
      // Type 0 with count 4 makes ScreenHost wrap up and down over the four items.
      host.setScreen(0, 4, new Command[] {select, exit});
      DialogBox.scroll(0);
      music.start(TITLE_MUSIC, -1);
    } else if (screen == RACE) {
      // The select soft key is dropped and back is added, and handleCommand maps back to
      // show(MENU).
      canvas.removeSoftKey(select);
      canvas.setSoftKey(back, null);
      startRace();
    }
  }

  private void menuSelect() {
    switch (SaveStore.selectedItem) {
      case 0:
        show(RACE);
        break;
      case 1:
        music.stop();
        canvas.removeSoftKey(select);
        SaveStore.setIntValue(11, 1);
        scores.refreshState();
        // screen is set directly because show has no score-screen branch; from the next step on,
        // keys are routed to the score screen.
        screen = SCORES;
        break;
      case 2:
        SaveStore.musicEnabled = !SaveStore.musicEnabled;
        music.setEnabled(SaveStore.musicEnabled);
        // show rebuilds the items, so item 2 reads the new on or off string; the selection is then
        // put back on that item and scrolled to.
        show(MENU);
        SaveStore.selectedItem = 2;
        DialogBox.scroll(0);
        break;
      case 3:
        destroyApp(true);
        notifyDestroyed();
        break;
    }
  }

  public synchronized void handleCommand(Command c) {
    if (screen == SCORES) {
      scores.onCommand(c);
    } else if (c == select) {
      menuSelect();
    } else if (c == exit) {
      // Setting the selection to 3 sends the exit soft key down menuSelect's quit path.
      SaveStore.selectedItem = 3;
      menuSelect();
    } else if (c == back) {
      show(MENU);
    }
  }

  public synchronized void handleKeyPressed(int keyCode) {
    int action = canvas.getGameAction(keyCode);
    // The menu acts on up and down at press and on fire at release, and the score screens get the
    // key in the next step. Steering flags are set on every screen, which is why startRace clears
    // them.
    if (screen == MENU) {
      host.forwardKey(keyCode, action);
    } else if (screen == SCORES) {
      pressedKey = keyCode;
    }
    steer(action, true);
  }

  public synchronized void handleKeyRepeated(int keyCode) {
    if (screen == MENU) {
      host.forwardKey(keyCode, canvas.getGameAction(keyCode));
    }
  }

  public synchronized void handleKeyReleased(int keyCode) {
    int action = canvas.getGameAction(keyCode);
    // Fire acts on release, so the item chosen is the one selected when the key comes up.
    if (screen == MENU && action == Canvas.FIRE) {
      menuSelect();
    } else if (screen == SCORES) {
      scores.handleKey(keyCode, action);
    }
    steer(action, false);
  }

  private void steer(int action, boolean down) {
    if (action == Canvas.LEFT) {
      left = down;
    } else if (action == Canvas.RIGHT) {
      right = down;
    } else if (action == Canvas.FIRE) {
      fire = down;
    }
  }

  /** One row a track: its title string id, then the title ids of its score and time columns. */
  public int[][] getTableLayout() {
    return new int[][] {{6, 7, 10}};
  }

  /** Column 1 is a time in seconds, shown as minutes and seconds. */
  public String formatValue(int table, int column, int value) {
    if (column != 1) {
      return String.valueOf(value);
    }
    // 70 gives 1 and 10 and shows as 1:10; 7 gets the ":0" pad and shows as 0:07.
    return value / 60 + (value % 60 < 10 ? ":0" : ":") + value % 60;
  }

  public synchronized void paintGame(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    if (screen == RACE) {
      paintRace(g);
      return;
    }
    if (SaveStore.repaintNeeded) {
      g.setColor(0x102040);
      g.fillRect(0, 0, screenWidth, screenHeight);
    }
    if (screen == SCORES) {
      scores.paint(g, paused);
    } else {
      DialogBox.paint(g);
    }
    if (transition > 0) {
      g.setColor(0);
      // The black band covers transition eighths of the screen from the top: 8 hides all of it, 4
      // the top half and 0 none.
      g.fillRect(0, 0, screenWidth, screenHeight * transition / 8);
    }
  }

  private void buildRace() {
    try {
      // An IOException while reading the track resource ends the start with a RuntimeException.
      track = new TrackSegments(TrackSection.readTracks(new DataInputStream(new ByteArrayInputStream(Resources.getData(TRACK)))));
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
    spinner = new Spinner(track, Renderer.getMesh(300, WORLD, true));
    spinner.setShadowModel(Renderer.getMesh(301, WORLD, true));
    spinner.attachment = Renderer.getMesh(304, WORLD, true);
    spinner.sparkle = true;
    spinner.reset();
    // Each rider is given the result of copy() on mesh 305 rather than the shared mesh.
    riders = new SledRider[3];
    for (int i = 0; i < riders.length; i++) {
      riders[i] = new SledRider(track, Renderer.getMesh(305, WORLD, true).copy());
    }
    // Every twentieth segment holds an obstacle, in turn a pendulum on the left and a spinning
    // object on the right, in the scene of its section.
    obstacles = new Stage[(track.hinges.length - 2) / 20];
    for (int k = 0; k < obstacles.length; k++) {
      Hinge h = track.hinges[k * 20 + 10];
      // Even k sits 0.3 of the way along its hinge's edge and odd k sits 0.7 of the way.
      float f = (k & 1) == 0 ? 0.3F : 0.7F;
      float x = h.startX + f * (h.endX - h.startX);
      float y = h.startY + f * (h.endY - h.startY);
      obstacles[k] = (k & 1) == 0 ? (Stage) new Pendulum(x, y, h.depth, 0F, 0) : new SpinningObject(x, y, h.depth, 0F, 0);
      // The section's bodies array is grown by one and bodyCount is bumped, so the obstacle joins
      // that scene's bodies.
      Stage[] bodies = new Stage[h.body.bodyCount + 1];
      for (int i = 0; i < h.body.bodyCount; i++) {
        bodies[i] = h.body.bodies[i];
      }
      bodies[h.body.bodyCount++] = obstacles[k];
      h.body.bodies = bodies;
    }
  }

  private void startRace() {
    spinner.reset(1);
    // The first rider is slow and never jumps, the last is as fast as the player and jumps now and
    // then: a race ridden with care ends ahead of one or two of them.
    for (int i = 0; i < riders.length; i++) {
      // For i = 0, 1, 2 the arguments run 2, 3, 4; then 290, 260, 230; then 0, 0.015, 0.03; then
      // -700, -350, 0.
      riders[i].reset(i + 2, 290F - 30F * i, 0.015F * i, 350F * (i - 2));
    }
    for (int k = 0; k < obstacles.length; k++) {
      obstacles[k].updateState(0, false);
      if (obstacles[k].isReady()) {
        obstacles[k].tick();
      }
    }
    // Without this, keys held down on the menu would carry into the new race.
    left = right = fire = false;
    steps = 0;
    // place 0 marks the race as still running, and both stepRace and paintRace branch on it.
    place = 0;
    music.start(RACE_MUSIC, -1);
  }

  private void stepRace() {
    if (place != 0) {
      // The result stays on screen a while, then the score goes to the table.
      if (++steps == finishedAt + RESULT_STEPS) {
        int[] row = {score, finishedAt / 20};
        music.stop();
        // screen changes before the submit, so from the next step on the score screen gets the
        // keys and stepRace no longer runs.
        screen = SCORES;
        // With the leaderboard on, the row also goes to table -1 and the score screen is
        // refreshed; offline, only table 0 gets it.
        if (SaveStore.onlineEnabled) {
          scores.submitScore(-1, row, null);
          scores.submitScore(0, row, null);
          scores.refreshState();
        } else {
          scores.submitScore(0, row, null);
        }
      }
      return;
    }
    steps++;
    spinner.setPressed(fire);
    spinner.updateSteering(left, right, fire);
    spinner.step();
    for (int i = 0; i < riders.length; i++) {
      // A finished rider is no longer updated and stays where it finished.
      if (!riders[i].finished) {
        riders[i].update(0F);
      }
    }
    // i starts at -1 so the player's sled is checked against every rider, and j > i checks each
    // pair once. The two sleds of a pair are pushed 150 in opposite directions along Sled's static
    // normal, read right after each collides call.
    for (int i = -1; i < riders.length; i++) {
      Sled a = i < 0 ? (Sled) spinner : riders[i];
      for (int j = i + 1; j < riders.length; j++) {
        if (Sled.collides(a, riders[j])) {
          a.addLocalMotion(Sled.normalX * 150F, Sled.normalY * 150F);
          riders[j].addLocalMotion(-Sled.normalX * 150F, -Sled.normalY * 150F);
        }
      }
    }
    for (int k = 0; k < obstacles.length; k++) {
      float dx = obstacles[k].x - spinner.posX;
      float dy = obstacles[k].y - spinner.posY;
      // Squared distances are compared, so only active obstacles within 100 units of the player
      // act on it, with no square root.
      if (obstacles[k].active && dx * dx + dy * dy < 100F * 100F) {
        obstacles[k].handle(spinner);
      }
    }
    // The player finishes by the riders' rule: the hinge three ahead is past the end.
    int ahead = spinner.segmentIndex + 3;
    // The null that TrackSegments leaves in its last slot marks the end, and the length test
    // covers an index that runs past the array.
    if (ahead >= track.hinges.length || track.hinges[ahead] == null) {
      place = currentPlace();
      // With 3 riders, first place at 1200 steps (60 s) scores 4000 + 2400 = 6400; fourth place
      // scores 1000 plus a time bonus, and the bonus is gone after 3600 steps (180 s).
      score = 1000 * (riders.length + 2 - place) + Math.max(0, 3600 - steps);
      finishedAt = steps;
    }
  }

  private int currentPlace() {
    int p = 1;
    for (int i = 0; i < riders.length; i++) {
      // Each rider that has finished or is further along puts the player one place back, so one
      // finished rider and one rider ahead give place 3.
      if (riders[i].finished || riders[i].getRaceProgress() > spinner.getRaceProgress()) {
        p++;
      }
    }
    return p;
  }

  private void paintRace(Graphics g) {
    g.setColor(0xB0D0F0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    Renderer.beginFrame(g);
    // The camera follows from behind and above the player's sled, looking slightly down.
    Renderer.setLookAt(spinner.posX - 400F * spinner.headingX, spinner.posY - 400F * spinner.headingY, spinner.height + 150F,
        0.96F * spinner.headingX, 0.96F * spinner.headingY, -0.28F, 0F, 0F, 1F);
    ModelScene last = null;
    // Hinges of one section share a scene, so comparing with the last scene draws each scene of
    // the next 30 hinges once; the null end slot stops the loop.
    for (int i = spinner.segmentIndex; i < spinner.segmentIndex + 30 && track.hinges[i] != null; i++) {
      if (track.hinges[i].body != last) {
        last = track.hinges[i].body;
        last.renderAll();
      }
    }
    for (int i = 0; i < riders.length; i++) {
      riders[i].render();
    }
    spinner.draw();
    Renderer.endFrame(g);
    g.setColor(0);
    if (place == 0) {
      // The racer count is riders.length + 1, counting the player, and the clock shows steps / 20
      // seconds.
      g.drawString(Resources.getFormatted(13, new String[] {String.valueOf(currentPlace()), String.valueOf(riders.length + 1),
          formatValue(0, 1, steps / 20)}), 2, 2, Graphics.TOP | Graphics.LEFT);
    } else {
      // After the finish, the line shows the final place and score instead.
      g.drawString(Resources.getFormatted(14, new String[] {String.valueOf(place), String.valueOf(score)}), 2, 2, Graphics.TOP | Graphics.LEFT);
    }
  }
}
