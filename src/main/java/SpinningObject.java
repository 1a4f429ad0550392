/**
 * Stage whose mesh copy is rebuilt on each run with a time-driven spin about the negative z axis;
 * when a Spinner hits it, it deactivates, suspends and reports to that spinner.
 */
public final class SpinningObject extends Stage {

	  public SpinningObject(float x, float y, float z, float angle, int lifetime)
	  {
	    super(x, y, z, angle, lifetime);
	    vx = 60.0F;
	    vy = 100.0F;
	    model = Renderer.getMesh(302, GameMIDlet.WORLD, true).copy();
	    model.resetTransform();
	    model.translate(this.x, this.y, this.z);
	    model.rotate(this.angle, 0.0F, 0.0F, -1.0F);
	    
	    
	  }

	  public final void tick()  {}

	  /**
	   * Never reports ready.
	   */
	  public final boolean isReady()   { return false; }

	  public final void run() {
	    // Resetting first keeps rotations from piling up across frames.
	    model.resetTransform();
	    model.translate(x, y, this.z);
	    // one full turn every 1024 ms
	    this.angle = ((System.currentTimeMillis() & 1023L) / 1024.0F);
	    model.rotate(this.angle, 0.0F, 0.0F, -1.0F);
	    super.run();
	  }

	  public final void handle(Spinner spinner)
	  {
	    this.active = false;
	    this.suspended = true;
	    spinner.onHit(this);
	  }
}
