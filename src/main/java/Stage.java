/**
 * Base for stage objects holding position, velocity and angle; subclasses supply tick, isReady and
 * handle. updateState makes a stage active when the given level is at least its own (default −1),
 * or when force is set and its level is 4, and sets suspended to the opposite; run draws the model
 * only while not suspended.
 */
public abstract class Stage
{
  public float x;
  public float y;
  public float z;
  protected float angle;
  public float vx;
  public float vy;
  public boolean active;
  protected boolean suspended;
  public int level = -1;
  
  protected MeshNode model;
  
  public Stage(float x, float y, float z, float angle, int i)
  {
    active = true;
    suspended = false;
    
    this.x = x;
    this.y = y;
    this.z = z;
    this.angle = angle;
  }
  
  public abstract void tick();
  
  public abstract boolean isReady();
  
  public final void updateState(int level, boolean force) {
    int i = 0;
    if (level >= this.level) {
      i = 1;
    }
    boolean flag = i != 0;
    if ((force) && (this.level == 4)) {
      flag = true;
    }
    active = flag;
    suspended = (!flag);
  }
  
  public void run() {
    // Rendering is skipped while the stage is suspended; model must be set before run() is
    // called.
    if (suspended) {
      return;
    }
    this.model.render();
  }
  
  public abstract void handle(Spinner e);
}
