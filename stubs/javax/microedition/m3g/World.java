/*
 * Stand-in for JSR-184 (M3G) World: finds a placeholder mesh for any user id.
 */
package javax.microedition.m3g;

public class World {
    public Object find(int userID) {
        // Never null here, unlike M3G, which returns null when nothing matches.
        return new Mesh(userID);
    }
}
