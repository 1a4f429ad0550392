/*
 * Stand-in for JSR-184 (M3G) Texture2D: blending and wrapping modes, kept but not drawn.
 */
package javax.microedition.m3g;

public class Texture2D {
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;
    /**
     * The defaults here are replace and clamp, while M3G starts with modulate and repeat.
     */
    private int blending = FUNC_REPLACE;
    private int wrapS = WRAP_CLAMP, wrapT = WRAP_CLAMP;

    public void setBlending(int func) {
        blending = func;
    }

    public void setWrapping(int s, int t) {
        wrapS = s;
        wrapT = t;
    }
}
