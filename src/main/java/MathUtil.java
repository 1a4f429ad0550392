/**
 * Static float helpers for geometry: cross products, in-place normalization, a fixed-seed
 * pseudo-random sequence and a table-based estimate of a direction's angle. initAtanTable must run
 * before atan2Fast, which reads the shared table and returns the angle as a fraction of a turn.
 * findHitEdge walks consecutive Hinge pairs and asks pointInQuad, built on cross2, whether a point
 * lies in the quad between them. The table and the random state are static, so every caller shares
 * them.
 */
public final class MathUtil {
  private static int tableSize = 128;

  private static float inverseRootTwo = 0.70710677F;

  private static float twoPi = 6.2831855F;

  private static float[] atanTable;

  private static int randomState;

  public static final float cross2(float x1, float y1, float x2, float y2)
  {
    return x1 * y2 - x2 * y1;
  }

  public static final int nextRandom()
  {
    // Arithmetic wraps modulo 2^32; randomState is only changed here and starts at 0, so every run
    // yields the same sequence.
    randomState = -1644122275 * randomState + -1644122275;
    return randomState;
  }

  /**
   * Entry i holds asinApprox(i·0.7071/128)/2π, the angle in turns whose sine is that value; inputs
   * run from 0 to about 0.7016 at i = 127, just under 45 degrees.
   */
  public static final void initAtanTable()
  {
    atanTable = new float[tableSize];
    for (int i = 0; i < tableSize; i++)
      atanTable[i] = (asinApprox(i * inverseRootTwo / tableSize) / twoPi);
  }

  /**
   * Series through x^7; 0.075 is 3/40 and 0.04464286 is 15/336.
   */
  public static final float asinApprox(float x)
  {
    float x2 = x * x;
    float x3 = x2 * x;
    float x5 = x3 * x2;
    float x7 = x5 * x2;
    // The arcsine series terms, so the table holds arcsine.
    return x + 1.0F / 6.0F * x3 + 0.075F * x5 + 0.04464286F * x7;
  }

  public static final void normalize3(float[] pt)
  {
    if ((pt[0] == 0.0F) && (pt[1] == 0.0F) && (pt[2] == 0.0F)) {
      return;
    }
    float len = safeSqrt(pt[0] * pt[0] + pt[1] * pt[1] + pt[2] * pt[2]);
    pt[0] /= len;
    pt[1] /= len;
    pt[2] /= len;
  }

  public static final void normalize2(float[] pt)
  {
    if ((pt[0] == 0.0F) && (pt[1] == 0.0F)) {
      return;
    }
    float len = safeSqrt(pt[0] * pt[0] + pt[1] * pt[1]);
    pt[0] /= len;
    pt[1] /= len;
  }

  public static final float safeSqrt(float value)
  {
    if (value < 0.0F) {
      return 0.0F;
    }
    return (float)Math.sqrt(value);
  }

  // Returns the angle as a fraction of a full turn.
  public static final float atan2Fast(float a, float b)
  {
    float offset = 0.0F;
    int index;
    // Rotates (a, b) by whole quarter turns into the quadrant where both are non-negative and
    // records the turns in offset; a = -1, b = 0 takes the last branch to a = 0, b = 1, offset
    // 0.75.
    if (a >= 0.0F) {
      if (b < 0.0F) {
        offset = 0.25F;
        float tmp = b;
        b = a;
        a = -tmp;
      }
    } else if (b < 0.0F) {
      offset = 0.5F;
      a = -a;
      b = -b;
    } else {
      offset = 0.75F;
      float tmp = a;
      a = b;
      b = -tmp;
    }
    float result = 0.0F;

    // The table only spans sines up to 1/√2, so past 45 degrees the angle is a quarter turn minus
    // b's table value; a = 1, b = 0 gives 0.25. Both lookups treat a or b as a sine, so (a, b)
    // should be a unit vector.
    if (a > inverseRootTwo) {
      if ((index = (int)(b * (tableSize / inverseRootTwo))) < 0) index = 0;
      if (index >= tableSize) index = tableSize - 1;
      result = 0.25F - atanTable[index];
    } else {
      if ((index = (int)(a * (tableSize / inverseRootTwo))) < 0) index = 0;
      if (index >= tableSize) index = tableSize - 1;
      result = atanTable[index];
    }
    return offset + result;
  }

  /**
   * Corners run A.start, A.end, B.end, B.start; the point counts as inside when it is on the
   * non-positive cross-product side of all four edges, boundary included.
   */
  private static boolean pointInQuad(float px, float py, float[] quadA, float[] quadB)
  {
    if (cross2(px - quadA[0], py - quadA[1], quadA[2] - quadA[0], quadA[3] - quadA[1]) > 0.0F) return false;
    if (cross2(px - quadA[2], py - quadA[3], quadB[2] - quadA[2], quadB[3] - quadA[3]) > 0.0F) return false;
    if (cross2(px - quadB[2], py - quadB[3], quadB[0] - quadB[2], quadB[1] - quadB[3]) > 0.0F) return false;
    if (cross2(px - quadB[0], py - quadB[1], quadA[0] - quadB[0], quadA[1] - quadB[1]) > 0.0F) return false;
    return true;
  }

  public static final int findHitEdge(Hinge[] edges, float px, float py, int first, int last)
  {
    // Pairs stop at index last and within the array, so edges[i + 1] is in range; the first
    // enclosing pair wins, null entries are skipped and -1 means no hit.
    int maxIndex = Math.min(last, edges.length - 1);
    for (int i = first; i < maxIndex; i++)
    {
      Hinge edgeA = edges[i];
      Hinge edgeB = edges[(i + 1)];
      if ((edgeA != null) && (edgeB != null) && pointInQuad(px, py, new float[] { edgeA.startX, edgeA.startY, edgeA.endX, edgeA.endY }, new float[] { edgeB.startX, edgeB.startY, edgeB.endX, edgeB.endY }))
      {
        return i;
      }
    }
    return -1;
  }
}
