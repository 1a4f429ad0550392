/*
 * Reads sections of track from a little-endian binary stream and derives how each one joins its
 * neighbours. A section is a run of cross-sections, each with a left and a right XY point, a
 * height, two blend factors and two flag bytes. The constructor reads these and then computes, in
 * this order, the start and end edges, the three transforms and the slope angles, since each step
 * reads fields set by the one before. buildEdges places the cross-sections in world space as Hinge
 * objects, the array type MathUtil.findHitEdge searches.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Transform;

final class TrackSection {
  public int id;
  public int segmentCount;
  public float startCenterX;
  public float startCenterY;
  public float startZ;
  public float endCenterX;
  public float endCenterY;
  public float endZ;
  public float endAngle;
  public float startAngle;
  public boolean flat;
  public float dirX;
  public float dirY;
  public float dirZ;
  public float endDirX;
  public float endDirY;
  public float endDirZ;

  public Transform forwardTransform = new Transform();
  public Transform backTransform = new Transform();
  public Transform boundsTransform = new Transform();

  private float[] quat = { 0.0F, 0.0F, 0.0F, 0.0F };

  public float[][] leftPoints;
  public float[][] rightPoints;
  public float[] leftFactors;
  public float[] rightFactors;
  public float[] zValues;
  public byte[] leftFlags;
  public byte[] rightFlags;

  public static final float readFloat(DataInputStream in)
    throws IOException
  {
    // Reuses the little-endian int bits as an IEEE float.
    return Float.intBitsToFloat(readInt(in));
  }

  /**
   * Little-endian: the first byte is the lowest, unlike DataInputStream.readInt; bytes 01 02 00 00
   * give 513. readByte throws EOFException at the end of the stream.
   */
  public static final int readInt(DataInputStream in)
    throws IOException
  {
    int result = 0;
    for (int shift = 0; shift < 32; shift += 8) {
      result |= (in.readByte() & 0xFF) << shift;
    }
    return result;
  }

  /**
   * Reads up to a zero byte; only the first 30 bytes are kept, the rest are consumed and dropped,
   * and the bytes are decoded with the platform's default charset.
   */
  public static final String readName(DataInputStream in)
    throws IOException
  {
    byte[] buffer = new byte[30];
    int length = 0;

    byte b;
    while ((b = in.readByte()) != 0) {
      if (length < buffer.length)
        buffer[(length++)] = b;
    }
    return new String(buffer, 0, length);
  }

  /**
   * Builds the unit quaternion (x, y, z, w) turning unit vector s onto unit vector e: the axis is
   * s × e and w = √(2(1 + s·e)) = 2cos(θ/2) scales it. For s = (1, 0, 0), e = (0, 1, 0): cross (0,
   * 0, 1), w ≈ 1.414, giving (0, 0, 0.707, 0.707), 90 degrees about Z.
   */
  public static final void quatFromFrames(float[] out, float sx, float sy, float sz, float ex, float ey, float ez)
  {
    float cx = sy * ez - sz * ey;
    float cy = sz * ex - sx * ez;
    float cz = sx * ey - sy * ex;

    float dot = sx * ex + sy * ey + sz * ez;
    float w = (float)Math.sqrt((1.0F + dot) * 2.0F);

    // Opposite vectors leave no defined axis, so a half turn about Z is used; the edge directions
    // here have zero z, so Z is perpendicular to both.
    if (w < 0.01F) {
      out[0] = 0.0F;
      out[1] = 0.0F;
      out[2] = 1.0F;
      out[3] = 0.0F;
      return;
    }

    out[0] = (cx / w);
    out[1] = (cy / w);
    out[2] = (cz / w);
    out[3] = (w / 2.0F);

    // Renormalizes to remove rounding; a near-zero length falls back to the identity rotation.
    float len = (float)Math.sqrt(out[0] * out[0] + out[1] * out[1] + out[2] * out[2] + out[3] * out[3]);
    if (len < 0.05F) {
      out[0] = 0.0F;
      out[1] = 0.0F;
      out[2] = 0.0F;
      out[3] = 1.0F;
      return;
    }

    float inv = 1.0F / len;
    out[0] *= inv;
    out[1] *= inv;
    out[2] *= inv;
    out[3] *= inv;
  }

  /**
   * Needs at least one cross-section, and two when the section is flat, since computeAngles reads
   * indexes 1 and count - 2. Each cross-section takes 31 bytes: seven floats, two flag bytes and
   * one skipped byte.
   */
  TrackSection(DataInputStream in) throws IOException
  {
    this.id = readInt(in);
    // The name is read only to advance the stream.
    readName(in);
    this.segmentCount = readInt(in);
    this.leftPoints = new float[this.segmentCount][2];
    this.rightPoints = new float[this.segmentCount][2];
    this.zValues = new float[this.segmentCount];
    this.leftFactors = new float[this.segmentCount];
    this.rightFactors = new float[this.segmentCount];
    this.leftFlags = new byte[this.segmentCount];
    this.rightFlags = new byte[this.segmentCount];

    for (int i = 0; i < this.segmentCount; i++) {
      float x1 = readFloat(in);
      float y1 = readFloat(in);
      float x2 = readFloat(in);
      float y2 = readFloat(in);
      float z = readFloat(in);
      float factor1 = readFloat(in);
      float factor2 = readFloat(in);

      this.leftPoints[i][0] = x1;
      this.leftPoints[i][1] = y1;
      this.rightPoints[i][0] = x2;
      this.rightPoints[i][1] = y2;
      this.zValues[i] = z;
      this.leftFactors[i] = factor1;
      this.rightFactors[i] = factor2;

      this.leftFlags[i] = in.readByte();
      this.rightFlags[i] = in.readByte();

      in.readByte();
    }

    // flat starts true; either edge whose normal is not +X clears it.
    this.flat = true;
    computeStartEdge();
    computeEndEdge();
    computeTransforms();
    computeAngles();
  }

  // Truncated arctangent series: x - x^3/3 + x^5/5 - ...
  private static float atanApprox(float x)
  {
    // Eight terms through x^15; the series converges only for |x| ≤ 1, and x = 1 gives about 0.754
    // against π/4 ≈ 0.785.
    float result = x;
    float term = x;

    for (int i = 0; i < 7; i++) {
      term *= -x * x;
      result += 1.0F / (2 * i + 3) * term;
    }
    return result;
  }

  private void computeAngles() {
    if (this.flat) {
      // A flat section runs along X, so each slope is the height change over the X change of the
      // right edge between its first two and last two cross-sections; the result is negated and
      // 57.295776 = 180/π turns radians into degrees.
      this.startAngle = (-atanApprox((this.zValues[1] - this.zValues[0]) / (this.rightPoints[1][0] - this.rightPoints[0][0])));

      this.endAngle = (-atanApprox((this.zValues[(this.segmentCount - 1)] - this.zValues[(this.segmentCount - 2)]) / (this.rightPoints[(this.segmentCount - 1)][0] - this.rightPoints[(this.segmentCount - 2)][0])));

      this.startAngle *= 57.295776F;
      this.endAngle *= 57.295776F;
    } else {
      this.startAngle = 0.0F;
      this.endAngle = 0.0F;
    }
  }

  private void computeTransforms() {
    // forwardTransform rotates the start direction onto the end direction and then moves to the
    // end centre, since post-multiplied steps act on a point in reverse order: p becomes R·p +
    // end.
    quatFromFrames(this.quat, this.dirX, this.dirY, this.dirZ, this.endDirX, this.endDirY, this.endDirZ);

    this.forwardTransform.setIdentity();
    this.forwardTransform.postTranslate(this.endCenterX, this.endCenterY, this.endZ);
    this.forwardTransform.postRotateQuat(this.quat[0], this.quat[1], this.quat[2], this.quat[3]);

    quatFromFrames(this.quat, -this.endDirX, -this.endDirY, -this.endDirZ, this.dirX, this.dirY, this.dirZ);
    // backTransform moves the end centre to the origin, then turns the reversed end direction onto
    // the start direction. For a flat section both directions are +X, so that turn is the half
    // turn about Z from quatFromFrames.
    this.backTransform.setIdentity();
    this.backTransform.postRotateQuat(this.quat[0], this.quat[1], this.quat[2], this.quat[3]);
    this.backTransform.postTranslate(-this.endCenterX, -this.endCenterY, -this.endZ);

    quatFromFrames(this.quat, -this.endDirX, -this.endDirY, -this.endDirZ, -this.dirX, -this.dirY, -this.dirZ);
    // boundsTransform shifts a point by end minus start, then turns the reversed end direction
    // onto the reversed start direction.
    this.boundsTransform.setIdentity();
    this.boundsTransform.postRotateQuat(this.quat[0], this.quat[1], this.quat[2], this.quat[3]);
    this.boundsTransform.postTranslate(-this.startCenterX, -this.startCenterY, -this.startZ);
    this.boundsTransform.postTranslate(this.endCenterX, this.endCenterY, this.endZ);
  }

  private void computeStartEdge() {
    float x1 = this.leftPoints[0][0];
    float y1 = this.leftPoints[0][1];
    float x2 = this.rightPoints[0][0];
    float y2 = this.rightPoints[0][1];

    this.startZ = this.zValues[0];
    this.startCenterX = ((x1 + x2) / 2.0F);
    this.startCenterY = ((y1 + y2) / 2.0F);
    this.dirZ = 0.0F;

    // The normal is the left-to-right vector turned a quarter turn: left (0, 1) and right (0, -1)
    // give (2, 0), normalized to +X, which keeps flat true.
    this.dirX = (-(y2 - y1));
    this.dirY = (x2 - x1);

    float length = (float)Math.sqrt(this.dirX * this.dirX + this.dirY * this.dirY);
    this.dirX /= length;
    this.dirY /= length;

    if ((Math.abs(this.dirX - 1.0F) > 0.001F) || (Math.abs(this.dirY) > 0.001F))
      this.flat = false;
  }

  private void computeEndEdge()
  {
    // Same steps as computeStartEdge, on the last cross-section.
    int lastIndex = this.segmentCount - 1;
    float x1 = this.leftPoints[lastIndex][0];
    float y1 = this.leftPoints[lastIndex][1];
    float x2 = this.rightPoints[lastIndex][0];
    float y2 = this.rightPoints[lastIndex][1];

    this.endZ = this.zValues[lastIndex];
    this.endCenterX = ((x1 + x2) / 2.0F);
    this.endCenterY = ((y1 + y2) / 2.0F);
    this.endDirZ = 0.0F;

    this.endDirX = (-(y2 - y1));
    this.endDirY = (x2 - x1);

    float length = (float)Math.sqrt(this.endDirX * this.endDirX + this.endDirY * this.endDirY);
    this.endDirX /= length;
    this.endDirY /= length;

    if ((Math.abs(this.endDirX - 1.0F) > 0.001F) || (Math.abs(this.endDirY) > 0.001F))
      this.flat = false;
  }

  private static float lerp(float a, float b, float t)
  {
    return a + t * (b - a);
  }

  /**
   * Each cross-section's left and right points go through transform as (x, y, z, 1) vectors,
   * replaced in place; reverse swaps the two points and their flags and writes entries back to
   * front. The slot at startIndex + segmentCount - 1 is never written, so a section fills
   * segmentCount - 1 entries and leaves that one as it was; findHitEdge skips null entries.
   */
  public final void buildEdges(Hinge[] output, int startIndex, Transform transform, boolean reverse, ModelScene model)
  {
    float[] point1 = { 0.0F, 0.0F, 0.0F, 0.0F };
    float[] point2 = { 0.0F, 0.0F, 0.0F, 0.0F };

    for (int i = 0; i < this.segmentCount; i++) {
      float z = this.zValues[i];

      point1[0] = this.leftPoints[i][0];
      point1[1] = this.leftPoints[i][1];
      point1[2] = z;
      point1[3] = 1.0F;
      transform.transform(point1);

      point2[0] = this.rightPoints[i][0];
      point2[1] = this.rightPoints[i][1];
      point2[2] = z;
      point2[3] = 1.0F;
      transform.transform(point2);

      float[] tmpPoint;
      if (reverse) {
        tmpPoint = point1;
        point1 = point2;
        point2 = tmpPoint;
      }

      float leftFactor = this.leftFactors[i];
      float rightFactor = this.rightFactors[i];

      // Each hinge point lies a factor of the way from point1 to point2: point1 x = 0, point2 x =
      // 8 and factor 0.25 give x = 2.
      float x1 = lerp(point1[0], point2[0], leftFactor);
      float y1 = lerp(point1[1], point2[1], leftFactor);
      float x2 = lerp(point1[0], point2[0], rightFactor);
      float y2 = lerp(point1[1], point2[1], rightFactor);

      byte flag1 = reverse ? this.rightFlags[i] : this.leftFlags[i];

      byte flag2 = reverse ? this.leftFlags[i] : this.rightFlags[i];

      // Reversed, cross-section 0 maps to the last slot and so is the one left out.
      int index = reverse ? startIndex + this.segmentCount - 1 - i : startIndex + i;

      if (index != startIndex + this.segmentCount - 1)
        output[index] = new Hinge(model, point1[0], point1[1], x1, y1, flag1, point2[0], point2[1], x2, y2, flag2, point2[2], 0);
    }
  }

  public final String toString()
  {
    return null;
  }

  /**
   * The stream holds a little-endian section count and then that many sections back to back; a
   * negative count throws NegativeArraySizeException.
   */
  public static final TrackSection[] readTracks(DataInputStream in) throws IOException
  {
    int count = readInt(in);
    TrackSection[] sections = new TrackSection[count];

    for (int i = 0; i < count; i++) {
      sections[i] = new TrackSection(in);
    }
    return sections;
  }
}
