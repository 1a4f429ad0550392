/*
 * Stand-in for JSR-184 (M3G) Appearance: a material and no textures.
 */
package javax.microedition.m3g;

public class Appearance {
    private Material material;

    public void setMaterial(Material material) {
        this.material = material;
    }

    /**
     * Null for every index in this stub; M3G throws for an index past its texture units.
     */
    public Texture2D getTexture(int index) {
        return null;
    }
}
