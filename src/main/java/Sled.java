public class Sled 
{
  public boolean touched;
  
  public int segmentIndex;
  protected int contactState;
  
  public float posX;
  public float posY;
  public float height;
  
  public float headingX;
  public float headingY;
  protected float steerTurn;
  protected float grip;
  public float speed;
  protected float sideSpeed;
  
  protected boolean airborne;
  protected float jumpHeight;
  protected float jumpPitch;
  private float jumpLift;
  
  public float segmentT;
  public float segmentU;
  
  protected float steering;
  protected float maxSpeed;
  protected float thrust;
  protected float dragCoeff;
  protected float slopeBoost;
  protected float minGrip;
  protected float maxGrip;
  
  private float edgePush;
  protected TrackSegments track;
  protected Simulation solver;
  
  public float scale;
  protected float steerAngle;
  protected float radius;
  protected float wheelScaleX;
  protected float wheelScaleY;
  public float zoom;
  
  protected float[] wheelPoints;
  protected boolean wheelsBuilt;
  
  protected boolean helmetEffects;
  private int renormCounter = 0;

  public Sled(TrackSegments track)
  {
    wheelPoints = new float[6];
    
    this.track = track;
    this.maxSpeed = 2500.0F;
    this.thrust = 900.0F;
    this.dragCoeff = 290.0F;
    this.slopeBoost = 2.0F;
    this.minGrip = 0.095F;
    this.maxGrip = 0.15F;
    this.scale = 150.0F;
    this.wheelScaleX = 70.0F;
    this.wheelScaleY = 70.0F;
    this.zoom = 1.0F;
    this.radius = 45.0F;
    this.helmetEffects = false;
  }
  
  public final void reset()
  {
    solver = new Simulation();
    solver.init();
    solver.prepare();
    solver.configure();
    solver.start();
  }
  



  private void updateWheelPoints()
  {
    // The points are built at most once per update, since update() clears wheelsBuilt, so calling
    // collides() several times in one step reuses them.
    if (wheelsBuilt) {
      return;
    }
    // Each sled gets three contact points along its heading: one ahead scaled by wheelScaleX, its
    // centre, and one behind scaled by wheelScaleY. With heading (1,0) and both scales at 70, the
    // points are (70,0), (0,0) and (-70,0).
    wheelPoints[0] = (headingX * wheelScaleX);
    wheelPoints[1] = (headingY * wheelScaleX);
    wheelPoints[2] = 0.0F;
    wheelPoints[3] = 0.0F;
    wheelPoints[4] = (-headingX * wheelScaleY);
    wheelPoints[5] = (-headingY * wheelScaleY);
    wheelsBuilt = true;
  }
  
  public final float getRaceProgress()
  {
    // The result is the segment index plus a fraction clamped to [0,1]. For example, at segment 3
    // with segmentU 0.25, the progress is 3.25.
    float fraction = segmentU;
    if (fraction > 1.0F) {
      fraction = 1.0F;
    }
    if (fraction < 0.0F) {
      fraction = 0.0F;
    }
    return segmentIndex + fraction;
  }
  
  
  
  
  
  public final void setHeading(float headingX, float headingY)
  {
    this.headingX = headingX;
    this.headingY = headingY;
  }
  
  public final float getWorldVelX()
  {
    // This rotates the local (speed, sideSpeed) pair into world axes using the heading (headingX,
    // headingY). It is the same formula update() uses to move the sled.
    return headingX * speed - headingY * sideSpeed;
  }
  
  public final float getWorldVelY()
  {
    return headingY * speed + headingX * sideSpeed;
  }
  
  public final void addLocalMotion(float pushX, float pushY)
  {
    // This projects a world-space push onto the heading and its perpendicular, which is the
    // inverse of getWorldVelX and getWorldVelY.
    speed += headingX * pushX + headingY * pushY;
    sideSpeed += -headingY * pushX + headingX * pushY;
  }
  
  protected final void checkSegmentAdvance()
  {
    if (track.hinges[segmentIndex].isAbove(posX, posY))
    {
      // The hinge is only tested once per update, so the sled advances at most one segment per
      // step.
      segmentIndex += 1;
      
      if ((segmentIndex < track.hinges.length) && (track.hinges[segmentIndex] != null) && (track.hinges[segmentIndex].jump))
      {
        startAirborne(speed);
      }
      
      // Past the end of the track, the sled is placed back on segment 12 at its midpoint. This
      // only works if hinges has more than 12 entries; otherwise it lands at the origin.
      if (segmentIndex >= track.hinges.length)
      {
        placeOnSegment(12, 0.5F);
      }
      
      // This reads hinges[segmentIndex] after the check above, so the index must still be within
      // range at this point.
      if (track.hinges[segmentIndex] == null)
      {
        placeOnSegment(12, 0.5F);
      }
    }
  }
  
  protected final void updateSegmentState()
  {
    Hinge hinge = track.hinges[segmentIndex];
    float fromStartX = posX - hinge.startX;
    float fromStartY = posY - hinge.startY;
    float fromEndX = posX - hinge.link.endX;
    float fromEndY = posY - hinge.link.endY;
    // The end side's perpendicular points across the track from the start side, and the start
    // side's from the end side.
    float acrossStart = fromStartX * hinge.endSideX + fromStartY * hinge.endSideY;
    float acrossEnd = fromEndX * hinge.startSideX + fromEndY * hinge.startSideY;
    float alongStart = fromStartX * hinge.dirX + fromStartY * hinge.dirY;
    float alongEnd = -fromEndX * hinge.link.dirX - fromEndY * hinge.link.dirY;
    
    // These are the across-track (segmentT) and along-track (segmentU) fractions between the start
    // and end edges. If the two projections sum to zero, the result is NaN.
    segmentT = (acrossStart / (acrossStart + acrossEnd));
    segmentU = (alongStart / (alongStart + alongEnd));
    height = (segmentU * hinge.link.depth + (1.0F - segmentU) * hinge.depth);
    height += jumpHeight;
    edgePush = segmentDistance(headingX, headingY, hinge.forwardX, hinge.forwardY, hinge.endSideX, hinge.endSideY, hinge.startSideX, hinge.startSideY, segmentT);
    // The scale factor of 3.5 is applied to the edge penetration before update() adds it to the
    // turn rate.
    edgePush *= 3.5F;
    
    // Near either edge (below 0.2 or above 0.8 across the segment), contactState 1 raises the grip
    // factor and the slope boost.
    if (segmentT < 0.2F) {
      contactState = 1;
    } else if (segmentT > 0.8F) {
      contactState = 1;
    } else {
      contactState = 0;
    }
    
    // close to an edge: push sideways back and realign with the segment
    if (segmentT < 0.08F)
    {
      sideSpeed -= 60.0F;
      headingX = hinge.forwardX;
      headingY = hinge.forwardY;
    }
    
    if (segmentT > 0.92F)
    {
      sideSpeed += 60.0F;
      headingX = hinge.forwardX;
      headingY = hinge.forwardY;
    }
  }
  
  protected final void startAirborne(float speed)
  {
    if (airborne) {
      return;
    }
    // A jump starts only at a speed of 250 or more. The initial lift is 30% of the speed, so a
    // speed of 1000 gives a lift of 300.
    if (speed < 250.0F) {
      return;
    }
    airborne = true;
    steering = 0.0F;
    jumpHeight = 0.0F;
    jumpPitch = 0.0F;
    jumpLift = (0.3F * speed);
    if (helmetEffects) {
      Helmet3D.notifyEvent(1, 0);
    }
  }
  
  protected final void endAirborne()
  {
    airborne = false;
    jumpHeight = 0.0F;
    jumpPitch = 0.0F;
    jumpLift = 0.0F;
    if (helmetEffects) {
      Helmet3D.notifyEvent(2, 0);
    }
  }
  
  protected final void updateBounce()
  {
    // Over a 0.05 time step, the lift drops by 52.5 per update. A lift of 300 therefore turns
    // downward after about 6 steps, and the jump ends when jumpHeight goes below zero.
    jumpHeight += jumpLift * 0.05F;
    jumpLift -= 52.5F;
    // This divides by speed, so a zero speed while airborne yields infinity or NaN.
    jumpPitch = (jumpLift / (6.2831855F * speed));
    if (jumpHeight < 0.0F) {
      endAirborne();
    }
  }
  
  protected final float getGripFactor()
  {
    if (contactState == 0) {
      return 1.0F;
    }
    return 1.5F;
  }
  

  
  public final void update()
  {
    if (airborne) {
      updateBounce();
    }
    // fraction is the speed as a fraction of maxSpeed. Thrust fades as it approaches 1, and on
    // edge contact while grounded it fades twice as fast.
    float fraction = speed / maxSpeed;
    if ((!airborne) && (contactState != 0)) {
      fraction *= slopeBoost;
    }
    // For example, at speed 1250 the acceleration is 900 - 0.5·900 = 450, minus 290·|steering|.
    float acceleration = (thrust - fraction * thrust) - dragCoeff * Math.abs(steering);
    speed += acceleration * 0.05F;
    // fraction is clamped only after the thrust step, so it affects grip but not acceleration.
    if (fraction > 1.0F) {
      fraction = 1.0F;
    }
    // Grip ranges from maxGrip at rest down to minGrip at top speed.
    grip = (minGrip + (1.0F - fraction) * (maxGrip - minGrip));
    grip *= steering;
    grip *= getGripFactor();
    
    float steerRate = grip * speed * 0.0033333334F;
    steerTurn = steerRate * 0.05F;
    if (Math.abs(steerTurn) < 1.0E-005F)
      steerTurn = 0.0F;
    float turnRate;
    // When the steering direction opposes the edge push, the steering is dropped and only the edge
    // push turns the sled.
    if ((edgePush > 0.0F) && (steerRate < 0.0F))
    {
      turnRate = edgePush;
      steerTurn = 0.0F;
    } else if ((edgePush < 0.0F) && (steerRate > 0.0F))
    {
      turnRate = edgePush;
      steerTurn = 0.0F;
    } else {
      turnRate = steerRate + edgePush;
    }
    float turn = turnRate * 0.05F;
    if (Math.abs(turn) < 1.0E-005F)
      turn = 0.0F;
    applyRotation(turn);
    sideSpeed *= 0.9F;
    if (Math.abs(sideSpeed) < 1.0E-005F)
      sideSpeed = 0.0F;
    float velocityX = headingX * speed - headingY * sideSpeed;
    float velocityY = headingY * speed + headingX * sideSpeed;
    posX += velocityX * 0.05F;
    posY += velocityY * 0.05F;
    checkSegmentAdvance();
    updateSegmentState();
    // Clearing the flag lets the next collides() call rebuild the wheel points from the new
    // heading.
    wheelsBuilt = false;
  }
  
  protected final void applyRotation(float turn)
  {
    float dx = -turn * headingY;
    float dy = turn * headingX;
    headingX += dx;
    headingY += dy;
    
    if (Math.abs(headingX) < 1.0E-005F)
      headingX = 0.0F;
    if (Math.abs(headingY) < 1.0E-005F)
      headingY = 0.0F;
    // renormalize the heading now and then to limit drift
    if (renormCounter++ > 20)
    {
      float inverseLength = 1.0F / (float)Math.sqrt(headingX * headingX + headingY * headingY);
      headingX *= inverseLength;
      headingY *= inverseLength;
      renormCounter = 0;
    }
  }
  
  /**
   * An invalid or null index falls back to the origin with heading (1,0). In both cases all motion
   * and jump state is reset.
   */
  public final void placeOnSegment(int index, float across)
  {
    if ((index >= 0) && (index < track.hinges.length) && (track.hinges[index] != null))
    {
      segmentIndex = index;
      Hinge hinge = track.hinges[segmentIndex];
      posX = (hinge.startX * (1.0F - across) + hinge.endX * across);
      posY = (hinge.startY * (1.0F - across) + hinge.endY * across);
      height = hinge.depth;
      headingX = (-hinge.dirX);
      headingY = (-hinge.dirY);
    }
    else {
      segmentIndex = 0;
      posX = 0.0F;
      posY = 0.0F;
      height = 0.0F;
      headingX = 1.0F;
      headingY = 0.0F;
    }
    speed = 0.0F;
    sideSpeed = 0.0F;
    steerTurn = 0.0F;
    jumpLift = 0.0F;
    steering = 0.0F;
    grip = 0.0F;
    contactState = 0;
    segmentT = 0.5F;
    segmentU = 0.0F;
    edgePush = 0.0F;
    airborne = false;
    jumpHeight = 0.0F;
    jumpPitch = 0.0F;
    wheelsBuilt = false;
    steerAngle = 0.0F;
  }
  
  public static float normalX = 0.0F;
  public static float normalY = 0.0F;
  
  // Tests the wheel points of both sleds against each other; on contact the push direction is left in normalX/normalY.
  public static final boolean collides(Sled first, Sled second) {
    // Sleds whose heights differ by more than 100 never collide.
    if (Math.abs(first.height - second.height) > 100.0F) {
      return false;
    }
    first.updateWheelPoints();
    second.updateWheelPoints();
    float offsetX = first.posX - second.posX;
    float offsetY = first.posY - second.posY;
    // Distances are compared squared against the squared sum of the radii; the default radii of 45
    // and 45 give 8100.
    float reach = first.radius + second.radius;
    float reachSquared = reach * reach;
    

    for (int i = 0; i < 3; i++)
    {
      float pointX = first.wheelPoints[(i * 2 + 0)] + offsetX;
      float pointY = first.wheelPoints[(i * 2 + 1)] + offsetY;
      


      for (int k = 0; k < 3; k++)
      {
        float dx = pointX - second.wheelPoints[(k * 2 + 0)];
        float dy = pointY - second.wheelPoints[(k * 2 + 1)];
        float distanceSquared = dx * dx + dy * dy;
        // Two points that coincide exactly give no push direction; the other pairs are tried.
        if (distanceSquared < reachSquared && distanceSquared > 0.0F)
        {
          float inverseDistance = 1.0F / (float)Math.sqrt(distanceSquared);
          normalX = dx * inverseDistance;
          normalY = dy * inverseDistance;
          return true;
        }
      }
    }
    return false;
  }
  
  protected static final float cross(float x1, float y1, float x2, float y2)
  {
    return x1 * y2 - x2 * y1;
  }
  
  protected static final float segmentDistance(float pointX, float pointY, float originX, float originY, float d1x, float d1y, float d2x, float d2y, float t)
  {
    // The clamp range is [-1,1], not [0,1].
    if (t > 1.0F) {
      t = 1.0F;
    }
    if (t < -1.0F) {
      t = -1.0F;
    }
    
    float dist = 0.0F;
    
    
    float u = 1.0F - t;
    
    float side1 = cross(pointX, pointY, originX - t * d1x, originY - t * d1y);
    float side2 = cross(pointX, pointY, originX - u * d2x, originY - u * d2y);
    
    // This returns a negative cross product for the first edge or a positive one for the second
    // edge, and 0 when the point lies between the two.
    if (side1 < 0.0F) {
      dist = side1;
    } else if (side2 > 0.0F) {
      dist = side2;
    }
    return dist;
  }
}
