/*
 * Stand-in for the JSR-184 (M3G) renderer, which no registry serves. It draws nothing but a small
 * mark at the projected origin of each rendered mesh, so that a person can see the race move.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;
    private int viewX, viewY, viewWidth, viewHeight;
    private Camera camera;
    private final float[] cameraMatrix = new float[16];
    private final float[] point = new float[4];

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** The viewport is the clip rectangle of the target when it is bound. */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        // Depth buffer and hints are ignored, and binding again does not throw as it does in M3G.
        this.target = (Graphics) target;
        viewX = this.target.getClipX();
        viewY = this.target.getClipY();
        viewWidth = this.target.getClipWidth();
        viewHeight = this.target.getClipHeight();
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
        if (background == null || background.colorClear) {
            target.setColor(0);
            target.fillRect(viewX, viewY, viewWidth, viewHeight);
        }
    }

    /** This stand-in has no lights. */
    public void resetLights() {
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        transform.get(cameraMatrix);
    }

    public void render(Mesh mesh, Transform transform) {
        // M3G throws IllegalStateException here; this stub just draws nothing.
        if (target == null || camera == null) {
            return;
        }
        point[0] = 0F;
        point[1] = 0F;
        point[2] = 0F;
        point[3] = 1F;
        transform.transform(point);
        // The camera transform is a rotation and a translation: its inverse is the transposed
        // rotation applied to the offset from the eye.
        float[] c = cameraMatrix;
        float dx = point[0] - c[3], dy = point[1] - c[7], dz = point[2] - c[11];
        point[0] = c[0] * dx + c[4] * dy + c[8] * dz;
        point[1] = c[1] * dx + c[5] * dy + c[9] * dz;
        point[2] = c[2] * dx + c[6] * dy + c[10] * dz;
        point[3] = 1F;
        camera.projection.transform(point);
        if (point[3] <= 0F) {
            return;
        }
        float nx = point[0] / point[3], ny = point[1] / point[3], nz = point[2] / point[3];
        if (nx < -1F || nx > 1F || ny < -1F || ny > 1F || nz < -1F || nz > 1F) {
            return;
        }
        int x = viewX + (int) ((nx + 1F) * 0.5F * viewWidth);
        int y = viewY + (int) ((1F - ny) * 0.5F * viewHeight);
        // Nearer meshes get larger marks.
        int size = Math.max(2, Math.min(14, (int) (3000F / point[3])));
        target.setColor(mesh.color);
        target.fillRect(x - size / 2, y - size / 2, size, size);
    }
}
