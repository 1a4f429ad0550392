/*
 * Stand-in for JSR-184 (M3G) Material: lighting properties, which this stand-in does not use.
 */
package javax.microedition.m3g;

public class Material {
}
