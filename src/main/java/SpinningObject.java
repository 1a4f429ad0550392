public final class SpinningObject extends Stage {

	  public SpinningObject(float x, float y, float width, float radius, int lifetime)
	  {
	    // Rotation is kept in the radius field and the z offset in width.
	    super(x, y, width, radius, lifetime);
	    vx = 60.0F;
	    vy = 100.0F;
	    controller = Renderer.getMesh(302 ,-2147483603, true).copy();
	    controller.resetTransform();
	    controller.translate(this.x, this.y, this.width);
	    controller.rotate(this.radius, 0.0F, 0.0F, -1.0F);
	    
	    
	  }

	  public final void tick()  {}

	  public final boolean isReady()   { return false; }

	  public final void run() {
	    controller.resetTransform();
	    controller.translate(x, y, this.width);
	    // one full turn every 1024 ms
	    this.radius = ((System.currentTimeMillis() & 1023L) / 1024.0F);
	    controller.rotate(this.radius, 0.0F, 0.0F, -1.0F);
	    super.run();
	  }

	  public final void handle(Spinner spinner)
	  {
	    // Deactivated and suspended before onHit, so the spinner sees it already out of play.
	    this.active = false;
	    this.suspended = true;
	    spinner.onHit(this);
	  }
}
