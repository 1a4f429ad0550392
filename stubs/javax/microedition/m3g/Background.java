/*
 * Stand-in for JSR-184 (M3G) Background: whether Graphics3D.clear clears the colour (to black).
 */
package javax.microedition.m3g;

public class Background {
    boolean colorClear = true;

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    /** This stand-in keeps no depth buffer, so there is nothing to clear. */
    public void setDepthClearEnable(boolean enable) {
    }
}
