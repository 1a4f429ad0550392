/*
 * Stand-in for JSR-184 (M3G) Camera: keeps the projection matrix that Graphics3D projects with.
 */
package javax.microedition.m3g;

/**
 * Unlike M3G, setPerspective checks no arguments and getProjection returns no projection type.
 */
public class Camera {
    final Transform projection = new Transform();

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        float h = (float) Math.tan(Math.toRadians(fovy) / 2);
        float w = aspectRatio * h;
        float d = far - near;
        projection.set(new float[] {
            1 / w, 0, 0, 0,
            0, 1 / h, 0, 0,
            0, 0, -(near + far) / d, -2 * near * far / d,
            0, 0, -1, 0 });
    }

    public void getProjection(Transform transform) {
        transform.set(projection);
    }

    public void setGeneric(Transform transform) {
        projection.set(transform);
    }
}
