/*
 * Stand-in for JSR-184 (M3G), which no registry serves: a 4x4 matrix held row-major, with only
 * the members the game calls. It does the real matrix work, since the track, the hinges and the
 * effects compute with it.
 */
package javax.microedition.m3g;

public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1F : 0F;
        }
    }

    public void set(Transform other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** This matrix becomes this times the other. */
    public void postMultiply(Transform other) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0F;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * other.m[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        set(r);
    }

    public void postTranslate(float x, float y, float z) {
        Transform t = new Transform();
        t.m[3] = x;
        t.m[7] = y;
        t.m[11] = z;
        postMultiply(t);
    }

    public void postScale(float x, float y, float z) {
        Transform t = new Transform();
        t.m[0] = x;
        t.m[5] = y;
        t.m[10] = z;
        postMultiply(t);
    }

    /** Rotates by the angle, in degrees, about the axis. */
    public void postRotate(float angle, float ax, float ay, float az) {
        // A zero axis gives NaN here, while M3G throws for it unless the angle is zero.
        double half = Math.toRadians(angle) / 2;
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        float s = (float) Math.sin(half) / len;
        postRotateQuat(ax * s, ay * s, az * s, (float) Math.cos(half));
    }

    public void postRotateQuat(float qx, float qy, float qz, float qw) {
        float len = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        float x = qx / len, y = qy / len, z = qz / len, w = qw / len;
        Transform t = new Transform();
        t.m[0] = 1 - 2 * (y * y + z * z);
        t.m[1] = 2 * (x * y - z * w);
        t.m[2] = 2 * (x * z + y * w);
        t.m[4] = 2 * (x * y + z * w);
        t.m[5] = 1 - 2 * (x * x + z * z);
        t.m[6] = 2 * (y * z - x * w);
        t.m[8] = 2 * (x * z - y * w);
        t.m[9] = 2 * (y * z + x * w);
        t.m[10] = 1 - 2 * (x * x + y * y);
        postMultiply(t);
    }

    /** Transforms each x, y, z, w quadruple of the array in place. */
    public void transform(float[] vectors) {
        // A trailing part shorter than four is skipped, while M3G throws for such a length.
        for (int i = 0; i + 3 < vectors.length; i += 4) {
            float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
            for (int row = 0; row < 4; row++) {
                vectors[i + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z + m[row * 4 + 3] * w;
            }
        }
    }
}
