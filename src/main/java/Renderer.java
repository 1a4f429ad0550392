/*
 * Wraps M3G immediate-mode rendering in static state: init builds a mesh cache, a background and,
 * through setup, a camera shaped by screen size and viewY. Each frame is bracketed by beginFrame
 * and endFrame. Meshes are loaded from numbered resource files and kept as MeshNode wrappers keyed
 * by mesh ID. setFov and setLookAt share one transform and matrix array, so after setFov the
 * transform holds a projection until setLookAt rebuilds it.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class Renderer
{
  private static Graphics3D graphics3D;
  private static Hashtable meshCache;
  private static Background background;
  private static Camera camera;
  private static Transform cameraTransform;
  private static float[] matrix;
  private static float fov;
  private static float scaleX;
  private static float scaleY;
  private static int viewY;
  private static int screenWidth;
  private static int screenHeight;
  
  private Renderer() {}
  
  public static final void init(int viewY, int width, int height)
  {
    meshCache = new Hashtable();
    graphics3D = Graphics3D.getInstance();
    background = new Background();
    // Colour is not cleared, so earlier pixels stay under the 3D scene; only depth is reset each
    // frame.
    background.setColorClearEnable(false);
    background.setDepthClearEnable(true);
    // setup must come last here, because it creates the camera that setFov configures.
    setup(viewY, width, height);
  }
  
  public static final Graphics3D getGraphics3D() {
    return graphics3D;
  }
  
  public static final void beginFrame(Object target) {
    setClip(target);
    // The target is bound with a depth buffer and no hints, and stays bound until endFrame
    // releases it.
    graphics3D.bindTarget(target, true, 0);
    graphics3D.clear(background);
    graphics3D.resetLights();
  }
  
  public static final void endFrame(Object graphics) {
    graphics3D.releaseTarget();
  }
  

  public static final void loadMeshes(int[] meshIds, int path)
  {
    World world = null;
    
    try
    {
      // Clearing the sign bit keeps the resource name non-negative, so path 7 loads "/7" and a
      // negative path never puts a minus sign in the name.
      path &= Integer.MAX_VALUE;
      Object[] array = Loader.load("/" + path);
      for (int i = 0; i < array.length; i++) {
        if ((array[i] instanceof World)) {
          world = (World)array[i];
          break;
        }
      }
    }
    catch (IOException e) {}
    
    // A failed load or a file without a World ends here, with nothing added to the cache.
    if (world == null)
    {
      return;
    }
    
    for (int i = 0; i < meshIds.length; i++)
    {
      MeshNode node;
      // IDs already cached keep their node, and IDs the World lacks are skipped without error.
      if ((node = (MeshNode)meshCache.get(new Integer(meshIds[i]))) == null)
      {
        Mesh mesh;
        
        if ((mesh = (Mesh)world.find(meshIds[i])) != null)
        {
          (node = new MeshNode(mesh)).resetAppearances();
          meshCache.put(new Integer(meshIds[i]), node);
        }
      }
    }
  }
  
  public static final MeshNode getMesh(int i, int path, boolean flag)
  {
    MeshNode node;
    if ((node = (MeshNode)meshCache.get(new Integer(i))) == null)
    {
      // Without flag an uncached ID yields null; with it the file is loaded as in loadMeshes, and
      // null comes back if the file fails or lacks that mesh.
      if (flag)
      {
        World world = null;
        try
        {
          path &= Integer.MAX_VALUE;
          Object[] array = Loader.load("/" + path);
          for (int k = 0; k < array.length; k++) {
            if ((array[k] instanceof World)) {
              world = (World)array[k];
              break;
            }
          }
        }
        catch (IOException e) {}
        
        if (world == null)
        {
          return null;
        }
        
        Mesh mesh;
        
        if ((mesh = (Mesh)world.find(i)) == null) {
          return null;
        }
        (node = new MeshNode(mesh)).resetAppearances();
        meshCache.put(new Integer(i), node);
      }
    }
    return node;
  }
  
  private static final void setup(int viewY, int screenWidth, int screenHeight) {
    Renderer.viewY = viewY;
    Renderer.screenWidth = screenWidth;
    Renderer.screenHeight = screenHeight;
    // Each scale blends the aspect ratio toward 1: for 240 by 320, scaleX is 0.75·0.7+0.3 = 0.825
    // and scaleY about 1.233.
    scaleX = ((float)Renderer.screenWidth / Renderer.screenHeight * 0.7F + 0.3F);
    scaleY = ((float)Renderer.screenHeight / Renderer.screenWidth * 0.7F + 0.3F);
    camera = new Camera();
    cameraTransform = new Transform();
    matrix = new float[16];
    setFov(60.0F);
  }
  
  public static final void setViewY(int viewY) {
    Renderer.viewY = viewY;
  }
  
  public static final void setClip(Object graphics) {
    ((Graphics)graphics).setClip(0, 0, screenWidth, screenHeight);
  }
  
  public static final void setFov(float f) {
    fov = f;
    // The vertical angle is fov times scaleY, so 60 becomes about 74 degrees at 240 by 320; near
    // and far planes are 8 and 8000.
    camera.setPerspective(fov * scaleY, scaleX, 8.0F, 8000.0F);
    camera.getProjection(cameraTransform);
    // Transform.get fills the array row-major, so index 6 is row 1, column 2, the term adding z
    // into projected y; viewY 32 over height 320 sets it to 0.1.
    cameraTransform.get(matrix);
    // shift the projection centre vertically by viewY
    matrix[6] = ((float)viewY / screenHeight);
    cameraTransform.set(matrix);
    // The edited matrix replaces the perspective, so a new viewY takes effect only when setFov
    // runs again.
    camera.setGeneric(cameraTransform);
  }
  
  public static final float getFov()
  {
    return fov;
  }
  
  public static final void setLookAt(float f, float f1, float f2, float f3, float f4, float f5, float f6, float f7, float f8)
  {
    // Direction components within 0.0001 of zero are snapped to zero; direction and up must not be
    // parallel, or the length below is zero.
    if ((f3 < 0.0001F) && (f3 > -0.0001F)) {
      f3 = 0.0F;
    }
    if ((f4 < 0.0001F) && (f4 > -0.0001F)) {
      f4 = 0.0F;
    }
    if ((f5 < 0.0001F) && (f5 > -0.0001F)) {
      f5 = 0.0F;
    }
    // Right is direction × up, normalized, and up is then rebuilt as right × direction so all
    // three axes are perpendicular.
    float f9 = f4 * f8 - f5 * f7;
    float f10 = f5 * f6 - f3 * f8;
    float f11 = f3 * f7 - f4 * f6;
    
    float f12 = 1.0F / (float)Math.sqrt(f9 * f9 + f10 * f10 + f11 * f11);
    f9 *= f12;
    f10 *= f12;
    f11 *= f12;
    
    float f13 = f10 * f5 - f11 * f4;
    float f14 = f11 * f3 - f9 * f5;
    float f15 = f9 * f4 - f10 * f3;
    
    // The columns hold right, rebuilt up, negated direction (the camera looks down its own −Z) and
    // the position f, f1, f2.
    matrix[0] = f9;
    matrix[1] = f13;
    matrix[2] = (-f3);
    matrix[3] = f;
    matrix[4] = f10;
    matrix[5] = f14;
    matrix[6] = (-f4);
    matrix[7] = f1;
    matrix[8] = f11;
    matrix[9] = f15;
    matrix[10] = (-f5);
    matrix[11] = f2;
    matrix[12] = 0.0F;
    matrix[13] = 0.0F;
    matrix[14] = 0.0F;
    matrix[15] = 1.0F;
    cameraTransform.set(matrix);
    getGraphics3D().setCamera(camera, cameraTransform);
  }
}
