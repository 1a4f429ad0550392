/*
 * Pairs a shared M3G Mesh with its own Transform so the same mesh can be drawn in many poses. The
 * transform methods post-multiply, so after resetTransform the calls apply in the order a pose is
 * built, and render draws the mesh with that transform through Renderer's Graphics3D.
 */
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class MeshNode {
  public Transform transform = new Transform();
  public Mesh mesh;

  public MeshNode(Mesh mesh) {
    this.transform.setIdentity();
    this.mesh = mesh;
  }

  public final void transformPoints(float[] points)
  {
    this.transform.transform(points);
  }

  public final void copyTransformTo(MeshNode target)
  {
    target.transform.set(this.transform);
  }

  /**
   * The copy shares the Mesh object and starts at identity; copyTransformTo copies a pose.
   */
  public final MeshNode copy()
  {
    return new MeshNode(this.mesh);
  }

  public final void render() {
    Renderer.getGraphics3D().render(this.mesh, this.transform);
  }

  public final void resetAppearances() {
    for(int i = 0; i < mesh.getSubmeshCount(); i++) {
      mesh.getAppearance(i).setMaterial(null);
      Texture2D texture;
      if ((texture = mesh.getAppearance(i).getTexture(0)) != null) {
        texture.setBlending(Texture2D.FUNC_REPLACE);
        texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
      }
    }
  }

  public final void animate(int sequence) {
    this.mesh.animate(sequence);
  }

  public final void resetTransform() {
    transform.setIdentity();
  }

  public final void translate(float x, float y, float z) {
    // Components within 0.0001 of zero are snapped to exactly 0.
    if (x < 0.0001f && x > -0.0001f) x = 0.0f;
    if (y < 0.0001f && y > -0.0001f) y = 0.0f;
    if (z < 0.0001f && z > -0.0001f) z = 0.0f;
    transform.postTranslate(x, y, z);
  }

  public final void rotate(float angle, float x, float y, float z) {
    // The angle is in turns; postRotate takes degrees, so 0.25 becomes 90.
    transform.postRotate(angle * 360, x, y, z);
  }

  public final void rotateQuat(float x, float y, float z, float w) {
    transform.postRotateQuat(x, y, z, w);
  }

  public final void scale(float x, float y, float z) {
    transform.postScale(x, y, z);
  }
}
