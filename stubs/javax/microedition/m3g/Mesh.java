/*
 * Stand-in for JSR-184 (M3G) Mesh: one submesh, no animation; its id picks the colour of the mark
 * that Graphics3D draws for it.
 */
package javax.microedition.m3g;

public class Mesh {
    final int color;
    private final Appearance appearance = new Appearance();

    Mesh(int userID) {
        color = 0x404040 | (userID * 0x9E3779B1 & 0xFFFFFF);
    }

    public int getSubmeshCount() {
        return 1;
    }

    /**
     * The index is ignored, while M3G throws for one outside the submeshes.
     */
    public Appearance getAppearance(int index) {
        return appearance;
    }

    /** A mesh without animation tracks stays valid for ever. */
    public int animate(int time) {
        return Integer.MAX_VALUE;
    }
}
