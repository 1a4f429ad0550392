/**
 * A Stage piece that waits until a Spinner hits it, then drifts, moves in Z, spins and bounces for
 * 1.5 seconds before suspending. handle turns the spinner's heading and time step into a velocity
 * bent away from the spinner, a vertical speed and a spin, then calls onKnock and clears active.
 * While inactive, run moves the anchor point each frame, rebuilds the model pose and fades the
 * motion out; tick restores the rest pose.
 */
public final class Pendulum extends Stage
{
  private float groundZ = 0.0F;
  private float velocityX = 0.0F;
  private float velocityY = 0.0F;
  private float speed = 0.0F;
  private float swingAngle = 0.0F;
  private long startTime = 0L;
  private int frameCount = 0;

  private float anchorX;

  private float anchorY;
  private float anchorZ;

  /**
   * Copies the shared mesh so this piece has its own transform; groundZ keeps the starting z as
   * the bounce floor.
   */
  public Pendulum(float x, float y, float z, float angle, int level)
  {
    super(x, y, z, angle, level);
    this.vx = 138.0F;
    this.vy = 100.0F;
    this.model = Renderer.getMesh(303, GameMIDlet.WORLD, true).copy();
    this.model.resetTransform();
    this.model.translate(this.x, this.y, this.z);
    this.model.rotate(this.angle, 0.0F, 0.0F, -1.0F);
    this.model.scale(1.2F, 1.0F, 1.0F);
    this.groundZ = z;
  }

  /**
   * Restores the rest pose and anchor from the Stage position; active and suspended are left
   * unchanged.
   */
  public final void tick()
  {
    this.model.resetTransform();
    this.model.translate(this.x, this.y, this.z);
    this.model.rotate(this.angle, 0.0F, 0.0F, -1.0F);
    this.model.scale(1.2F, 1.0F, 1.0F);
    this.frameCount = 0;
    this.anchorX = this.x;
    this.anchorY = this.y;
    this.anchorZ = this.z;
    this.swingAngle = 0.0F;
  }

  public final boolean isReady()
  {
    return this.active;
  }

  /**
   * Cross product of the pendulum-to-spinner offset with the heading, scaled and clamped to ±2
   * turns: offset (0, 100) with heading (1, 0) gives 100 · 0.01 = 1 turn of spin.
   */
  private final float calculateKick(Spinner spinner)
  {
    float dx = spinner.posX - this.x;
    float dy = spinner.posY - this.y;
    float cross = dy * spinner.headingX - dx * spinner.headingY;
    float kick = cross * 0.01F;
    if (kick > 2.0F) kick = 2.0F;
    if (kick < -2.0F) kick = -2.0F;
    return kick;
  }

  public final void handle(Spinner spinner)
  {
    if (!this.active) {
      return;
    }

    float step = spinner.timeStep / 1600.0F;
    float vx = spinner.headingX * step;
    float vy = spinner.headingY * step;

    this.velocityX = (vx * 4.0F);
    this.velocityY = (vy * 4.0F);
    this.speed = ((float)Math.sqrt(vx * vx + vy * vy));

    float dx = (this.anchorX - spinner.posX) / 1600.0F;
    float dy = (this.anchorY - spinner.posY) / 1600.0F;
    float dist = (float)Math.sqrt(dx * dx + dy * dy);
    dx /= dist;
    dy /= dist;

    // velocity is four times the step vector and speed its unscaled length, so ratioX, ratioY is
    // the spinner's unit heading.
    float denom = this.speed * 4.0F;
    float ratioX = this.velocityX / denom;
    float ratioY = this.velocityY / denom;

    // The gap between the direction away from the spinner and its heading, times step, bends the
    // velocity away from the spinner; a head-on hit gives zero gap.
    float errX = dx - ratioX;
    float errY = dy - ratioY;

    float corrX = errX * step;
    float corrY = errY * step;

    this.velocityX += corrX;
    this.velocityY += corrY;

    this.swingAngle = calculateKick(spinner);
    this.startTime = System.currentTimeMillis();

    spinner.onKnock(this);
    this.active = false;
  }

  public final void run()
  {
    if (this.suspended) {
      return;
    }

    if (!this.active) {
      long elapsed = System.currentTimeMillis() - this.startTime;
      this.frameCount += 1;

      // Passing 1500 ms suspends the piece, but this frame still moves; later calls return at the
      // top.
      if (elapsed > 1500L) {
        this.suspended = true;
      }

      // dt is the mean milliseconds per frame since the knock, not this frame's time: 300 ms over
      // 10 frames gives 30.
      float dt = (float)elapsed / this.frameCount;

      // fade falls from 1 to 0 over 1500 ms, easing both drift and spin; the final frame, run
      // after elapsed passes 1500, sees it slightly negative.
      float fade = (1500L - elapsed) / 1500.0F;

      float dx = this.velocityX * dt * fade;
      float dy = this.velocityY * dt * fade;
      float dz = this.speed * dt;

      this.anchorX += dx;
      this.anchorY += dy;
      this.anchorZ += dz;

      this.model.resetTransform();
      this.model.translate(this.anchorX, this.anchorY, this.anchorZ);
      this.model.rotate(this.angle + this.swingAngle * fade, 0.0F, 0.0F, -1.0F);
      this.model.scale(1.2F, 1.0F, 1.0F);

      // Below the starting height the vertical speed reverses and keeps 70%; drag then lowers it
      // by 0.0035 per millisecond of dt.
      if (this.anchorZ < this.groundZ)
      {
        this.speed = (-this.speed * 0.7F);
      }

      float dragCoeff = 0.0035F;
      this.speed -= dragCoeff * dt;
    }

    super.run();
  }
}
