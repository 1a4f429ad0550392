/*
 * Stand-in for JSR-184 (M3G) Loader: reads the named resource and hands back a World that holds
 * a blank placeholder mesh for every id.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {
    public static Object[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        while (in.read() != -1) {
        }
        in.close();
        // The content is never parsed, while M3G's Loader builds the objects the file holds.
        return new Object[] { new World() };
    }
}
