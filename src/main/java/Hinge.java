/**
 * Hinge.
 *
 * <p>Store information of the hinges.
 */

final class Hinge {
	/** model3d body */
	public ModelScene body;
	public boolean  jump;
	/** start point */
	public float    startX;
	public float    startY;
	/** end point */
	public float    endX;
	public float    endY;
	/** perpendicular towards next, start side */
	public float    startSideX;
	public float    startSideY;
	/** perpendicular towards next, end side */
	public float    endSideX;
	public float    endSideY;
	/** edge */
	public float    dirX;
	public float    dirY;
	public float    quatX;
	public float    quatY;
	public float    quatZ;
	public float    quatW;
	public float    depth;
	public float    forwardX;
	public float    forwardY;
	public float    lane = -1F;
	public Hinge    link;
	/** no <code>new float[]</code> */
	private static float [] tmp3 = new float[3];
	private static float [] tmp2 = new float[2];
	private static float [] quat = new float[4];

	public Hinge(ModelScene scene, float assignedStartX, float assignedStartY, float startU, float startV, int startFlags, float assignedEndX, float assignedEndY, float endU, float endV, int endFlags, float assignedDepth, int flags) {
		body = scene;
		// A flagged edge is a jump.
		jump = (startFlags | endFlags) != 0;
		quatX = 0F;
		quatY = 0F;
		quatZ = 0F;
		quatW = 1F;
		startX = assignedStartX;
		startY = assignedStartY;
		endX = assignedEndX;
		endY = assignedEndY;
		depth = assignedDepth;
		link  = null;
		// Perpendicular of start-to-end, rotated clockwise and normalised; e.g. edge (0,0)-(1,0)
		// gives (0,-1).
		tmp2[0] = endY - startY;
		tmp2[1] = -(endX - startX);
		MathUtil.normalize2(tmp2);
		dirX = tmp2[0];
		dirY = tmp2[1];
	}

	/**
	 * Must be called after both hinges are built; the orientation needs this hinge and the next.
	 */
	public final void link(Hinge next) {
		link = next;
		tmp3[0] =   startY - link.startY;
		tmp3[1] = -(startX - link.startX);
		MathUtil.normalize2(tmp3);
		startSideX = tmp3[0];
		startSideY = tmp3[1];
		tmp3[0] = -(endY - link.endY);
		tmp3[1] =   endX - link.endX;
		MathUtil.normalize2(tmp3);
		endSideX = tmp3[0];
		endSideY = tmp3[1];

		// Sums of both edges and of the offsets to the next hinge form two spanning vectors of the
		// quad; their cross product, using twice the depth difference as z, gives the surface
		// normal.
		float edgesX = endX   - startX + (link.endX   - link.startX);
		float edgesY = endY   - startY + (link.endY   - link.startY);
		float stepsX = startX - link.startX + (endX   - link.endX);
		float stepsY = startY - link.startY + (endY   - link.endY);
		float stepsZ = 2F * (depth - link.depth);
		tmp3[0] =  edgesY * stepsZ - 0F     * stepsY;
		tmp3[1] =  0F     * stepsX - edgesX * stepsZ;
		tmp3[2] =  edgesX * stepsY - edgesY * stepsX;
		MathUtil.normalize3(tmp3);
		// compute the rotation for this polygon into quaternion format
		TrackSection.quatFromFrames(quat, 0F, 0F, 1F, tmp3[0], tmp3[1], tmp3[2]);
		quatX = quat[0];
		quatY = quat[1];
		quatZ = quat[2];
		quatW = quat[3];
		// Direction from this hinge's midpoint to the next one's, the way along the track;
		// identical midpoints divide by zero.
		forwardX = 0.5F * (link.startX + link.endX) - 0.5F * (startX + endX);
		forwardY = 0.5F * (link.startY + link.endY) - 0.5F * (startY + endY);
		float len = (float) Math.sqrt(forwardX * forwardX + forwardY * forwardY);
		forwardX /= len;
		forwardY /= len;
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
