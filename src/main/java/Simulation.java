/**
 * The effects of a sled, each a mesh drawn through MeshNode: the glow while stunned, the snow
 * thrown up while turning hard, the sparks at the track's edges and the burst of a hit.
 */
final class Simulation
{
  private static final int GLOW = 0;
  private static final int SHAKE = 1;
  private static final int SPARKLE = 2;
  private static final int IMPACT = 3;

  /**
   * One mesh per effect, indexed by the constants above. levels holds each effect's size, or for
   * SPARKLE its turn.
   */
  private MeshNode[] effects;
  private float[] levels;
  /** Seconds that a hit's burst lasts. */
  private float impactLength;
  /** Seconds since the last hit. */
  private float impactTime;

  public final void init()
  {
    effects = new MeshNode[4];
    for (int i = 0; i < effects.length; i++) {
      effects[i] = Renderer.getMesh(306 + i, GameMIDlet.WORLD, true).copy();
    }
  }

  public final void prepare()
  {
    // Must run before reset or start, which write into levels.
    levels = new float[4];
  }

  public final void configure()
  {
    // Must run before start, so that reset sets impactTime to the full length and no burst shows.
    impactLength = 0.5F;
  }

  public final void start()
  {
    reset();
  }

  public final void update()
  {
    // One step of the game loop is 0.05 s.
    impactTime += 0.05F;
  }

  public final void reset()
  {
    for (int i = 0; i < levels.length; i++) {
      levels[i] = 0.0F;
    }
    // An impactTime equal to the length hides the burst until the next hit.
    impactTime = impactLength;
  }

  public final void startImpact()
  {
    impactTime = 0.0F;
  }

  public final void setGlow(float level)
  {
    levels[GLOW] = level;
  }

  public final void drawGlow(float x, float y, float z, float heading)
  {
    draw(GLOW, x, y, z, heading, levels[GLOW]);
  }

  public final void setShake(float level)
  {
    levels[SHAKE] = level;
  }

  public final void drawShake(float x, float y, float z, float heading)
  {
    draw(SHAKE, x, y, z, heading, levels[SHAKE]);
  }

  /** The sparks turn with the phase. */
  public final void setSparkle(float phase)
  {
    levels[SPARKLE] = phase;
  }

  public final void drawSparkle(float x, float y, float z, float heading)
  {
    // The sparks are always drawn at full size.
    draw(SPARKLE, x, y, z, heading + levels[SPARKLE], 1.0F);
  }

  /** The burst of the last hit grows until it is over. */
  public final void drawImpact(float x, float y, float z, float scale)
  {
    if (impactTime < impactLength) {
      // The scale grows from 1x to 2x over the burst: 0.25 s into a 0.5 s burst it is 1.5 times
      // scale.
      draw(IMPACT, x, y, z, 0.0F, scale * (1.0F + impactTime / impactLength));
    }
  }

  private void draw(int effect, float x, float y, float z, float angle, float size)
  {
    MeshNode node = effects[effect];
    node.resetTransform();
    node.translate(x, y, z);
    node.rotate(-angle, 0.0F, 0.0F, 1.0F);
    node.scale(size, size, size);
    node.render();
  }

  /** A shadow is drawn unlit. */
  public static final void prepareShadow(MeshNode shadow)
  {
    shadow.resetAppearances();
  }
}
