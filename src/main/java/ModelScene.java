/**
 * Draws its meshes, then runs any Stage bodies, each from last to first; the constructor's int
 * arguments are unused.
 */
final class ModelScene
{
  private MeshNode[] models;
  public Stage[] bodies;
  public int bodyCount;

  public ModelScene(MeshNode[] meshes, int flags1, int flags2)
  {
    this.models = meshes;
  }

  public final void renderAll()
  {
    for (int i = this.models.length - 1; i >= 0; i--) {
      this.models[i].render();
    }
    if (this.bodies == null) {
      return;
    }
    for (int i = this.bodies.length - 1; i >= 0; i--)
      this.bodies[i].run();
  }
}
