/**
 * Hinge.
 *
 * <p>Store information of the hinges.
 */

final class Hinge {
	/** model3d body */
	public ModelScene body;
	public boolean  active;
	/** start point */
	public float    startX;
	public float    startY;
	/** end point */
	public float    endX;
	public float    endY;
	/** perpendicular towards next, start side */
	public float    linkDirX;
	public float    linkDirY;
	/** perpendicular towards next, end side */
	public float    otherEdgeX;
	public float    otherEdgeY;
	/** edge */
	public float    dirX;
	public float    dirY;
	public float    quatX;
	public float    quatY;
	public float    quatZ;
	public float    quatW;
	public float    depth;
	public float    normalX;
	public float    normalY;
	public float    bounce = -1F;
	public Hinge    link;
	/** no <code>new float[]</code> */
	private static float [] tmp3 = new float[3];
	private static float [] tmp2 = new float[2];
	private static float [] quat = new float[4];

	public Hinge(ModelScene hull, float assignedStartX, float assignedStartY, float startU, float startV, int startFlags, float assignedEndX, float assignedEndY, float endU, float endV, int endFlags, float d, int flags) {
		body = hull;
		// A flagged edge is a jump.
		active = (startFlags | endFlags) != 0;
		quatX = 0F;
		quatY = 0F;
		quatZ = 0F;
		quatW = 1F;
		startX = assignedStartX;
		startY = assignedStartY;
		endX = assignedEndX;
		endY = assignedEndY;
		depth = d;
		link  = null;
		// Perpendicular of start-to-end, rotated clockwise and normalised; e.g. edge (0,0)-(1,0)
		// gives (0,-1).
		tmp2[0] = endY - startY;
		tmp2[1] = -(endX - startX);
		MathUtil.normalize2(tmp2);
		dirX = tmp2[0];
		dirY = tmp2[1];
		float dx = startX - endX;
		float dy = startY - endY;
		Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Must be called after both hinges are built; the orientation needs this hinge and the next.
	 */
	public final void link(Hinge next) {
		link = next;
		tmp3[0] =   startY - link.startY;
		tmp3[1] = -(startX - link.startX);
		MathUtil.normalize2(tmp3);
		linkDirX = tmp3[0];
		linkDirY = tmp3[1];
		tmp3[0] = -(endY - link.endY);
		tmp3[1] =   endX - link.endX;
		MathUtil.normalize2(tmp3);
		otherEdgeX = tmp3[0];
		otherEdgeY = tmp3[1];

		// Sums of both edges and of the offsets to the next hinge form two spanning vectors of the
		// quad; their cross product, using twice the depth difference as z, gives the surface
		// normal.
		float abcx = endX   - startX + (link.endX   - link.startX);
		float abcy = endY   - startY + (link.endY   - link.startY);
		float xyz1 = startX - link.startX + (endX   - link.endX);
		float xyz2 = startY - link.startY + (endY   - link.endY);
		float axyz = 2F * (depth - link.depth);
		tmp3[0] =  abcy * axyz - 0F   * xyz2;
		tmp3[1] =  0F   * xyz1 - abcx * axyz;
		tmp3[2] =  abcx * xyz2 - abcy * xyz1;
		MathUtil.normalize3(tmp3);
		// compute the rotation for this polygon into quaternion format
		TrackSection.quatFromFrames(quat, 0F, 0F, 1F, tmp3[0], tmp3[1], tmp3[2]);
		quatX = quat[0];
		quatY = quat[1];
		quatZ = quat[2];
		quatW = quat[3];
		// Direction from this hinge's midpoint to the next one's, the way along the track;
		// identical midpoints divide by zero.
		normalX = 0.5F * (link.startX + link.endX) - 0.5F * (startX + endX);
		normalY = 0.5F * (link.startY + link.endY) - 0.5F * (startY + endY);
		float len = (float) Math.sqrt(normalX * normalX + normalY * normalY);
		normalX /= len;
		normalY /= len;
	}

	/**
	 * Sign of the 2D cross product: true on the left of start to end.
	 */
	public final boolean isAbove(float x, float y) {
		float dx = x - startX;
		float dy = y - startY;
		return dy * (endX - startX) > dx * (endY - startY);
	}
}
