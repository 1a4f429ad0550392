public class Sled 
{
  public boolean touched;
  
  public int segmentIndex;
  protected int contactState;
  
  public float posX;
  public float posY;
  public float height;
  
  public float velX;
  public float velY;
  protected float dragForce;
  protected float grip;
  public float speed;
  protected float spin;
  
  protected boolean airborne;
  protected float bounceOffset;
  protected float wheelSpin;
  private float bounceForce;
  
  public float segmentT;
  public float segmentU;
  
  protected float throttle;
  protected float maxSpeed;
  protected float thrust;
  protected float dragCoeff;
  protected float slopeBoost;
  protected float minGrip;
  protected float maxGrip;
  
  private float collisionForce;
  protected TrackSegments track;
  protected Simulation solver;
  
  public float scale;
  protected float extra;
  protected float radius;
  protected float wheelScaleX;
  protected float wheelScaleY;
  public float zoom;
  
  protected float[] wheelPoints;
  protected boolean wheelsStale;
  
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
    // The points are built at most once per update, since update() clears wheelsStale, so calling
    // collides() several times in one step reuses them.
    if (wheelsStale) {
      return;
    }
    // Each sled gets three contact points along its heading: one ahead scaled by wheelScaleX, its
    // centre, and one behind scaled by wheelScaleY. With heading (1,0) and both scales at 70, the
    // points are (70,0), (0,0) and (-70,0).
    wheelPoints[0] = (velX * wheelScaleX);
    wheelPoints[1] = (velY * wheelScaleX);
    wheelPoints[2] = 0.0F;
    wheelPoints[3] = 0.0F;
    wheelPoints[4] = (-velX * wheelScaleY);
    wheelPoints[5] = (-velY * wheelScaleY);
    wheelsStale = true;
  }
  
  public final float getRaceProgress()
  {
    // The result is the segment index plus a fraction clamped to [0,1]. For example, at segment 3
    // with segmentU 0.25, the progress is 3.25.
    float f = segmentU;
    float f1;
    if ((f1 = f) > 1.0F) {
      f1 = 1.0F;
    }
    if (f1 < 0.0F) {
      f1 = 0.0F;
    }
    return segmentIndex + f1;
  }
  
  
  
  
  
  public final void setVelocity(float velX, float velY)
  {
    this.velX = velX;
    this.velY = velY;
  }
  
  public final float getWorldVelX()
  {
    // This rotates the local (speed, spin) pair into world axes using the heading (velX, velY). It
    // is the same formula update() uses to move the sled.
    return velX * speed - velY * spin;
  }
  
  public final float getWorldVelY()
  {
    return velY * speed + velX * spin;
  }
  
  public final void addLocalMotion(float f, float f1)
  {
    // This projects a world-space push onto the heading and its perpendicular, which is the
    // inverse of getWorldVelX and getWorldVelY.
    float f2 = velX * f + velY * f1;
    float f3 = -velY * f + velX * f1;
    speed += f2;
    spin += f3;
  }
  
  protected final void checkSegmentAdvance()
  {
    Hinge hinge;
    if ((hinge = track.hinges[segmentIndex]).isAbove(posX, posY))
    {
      // The hinge is only tested once per update, so the sled advances at most one segment per
      // step.
      segmentIndex += 1;
      
      if ((segmentIndex < track.hinges.length) && (track.hinges[segmentIndex] != null) && (track.hinges[segmentIndex].active))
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
    float fx = posX - hinge.startX;
    float fy = posY - hinge.startY;
    float fx2 = posX - hinge.link.endX;
    float fy2 = posY - hinge.link.endY;
    // The end side's perpendicular points across the track from the start side, and the start
    // side's from the end side.
    float f6 = fx * hinge.otherEdgeX + fy * hinge.otherEdgeY;
    float f7 = fx2 * hinge.linkDirX + fy2 * hinge.linkDirY;
    float f8 = fx * hinge.dirX + fy * hinge.dirY;
    float f9 = -fx2 * hinge.link.dirX - fy2 * hinge.link.dirY;
    
    // These are the across-track (segmentT) and along-track (segmentU) fractions between the start
    // and end edges. If the two projections sum to zero, the result is NaN.
    segmentT = (f6 / (f6 + f7));
    segmentU = (f8 / (f8 + f9));
    height = (segmentU * hinge.link.depth + (1.0F - segmentU) * hinge.depth);
    height += bounceOffset;
    collisionForce = segmentDistance(velX, velY, hinge.normalX, hinge.normalY, hinge.otherEdgeX, hinge.otherEdgeY, hinge.linkDirX, hinge.linkDirY, segmentT);
    // The scale factor of 3.5 is applied to the edge penetration before update() adds it to the
    // turn rate.
    collisionForce *= 3.5F;
    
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
      spin -= 60.0F;
      velX = hinge.normalX;
      velY = hinge.normalY;
    }
    
    if (segmentT > 0.92F)
    {
      spin += 60.0F;
      velX = hinge.normalX;
      velY = hinge.normalY;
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
    throttle = 0.0F;
    bounceOffset = 0.0F;
    wheelSpin = 0.0F;
    bounceForce = (0.3F * speed);
    if (helmetEffects) {
      Helmet3D.notifyEvent(1, 0);
    }
  }
  
  protected final void endAirborne()
  {
    airborne = false;
    bounceOffset = 0.0F;
    wheelSpin = 0.0F;
    bounceForce = 0.0F;
    if (helmetEffects) {
      Helmet3D.notifyEvent(2, 0);
    }
  }
  
  protected final void updateBounce()
  {
    // Over a 0.05 time step, the lift drops by 52.5 per update. A lift of 300 therefore turns
    // downward after about 6 steps, and the jump ends when bounceOffset goes below zero.
    bounceOffset += bounceForce * 0.05F;
    bounceForce -= 52.5F;
    // This divides by speed, so a zero speed while airborne yields infinity or NaN.
    wheelSpin = (bounceForce / (6.2831855F * speed));
    if (bounceOffset < 0.0F) {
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
    // f is the speed as a fraction of maxSpeed. Thrust fades as f approaches 1, and on edge
    // contact while grounded it fades twice as fast.
    float f = speed / maxSpeed;
    float f1 = thrust;
    if ((!airborne) && (contactState != 0)) {
      f *= slopeBoost;
    }
    // For example, at speed 1250 the acceleration is 900 - 0.5·900 = 450, minus 290·|throttle|.
    float f2 = (f1 - f * f1) - dragCoeff * Math.abs(throttle);
    speed += f2 * 0.05F;
    // f is clamped only after the thrust step, so it affects grip but not acceleration.
    if (f > 1.0F) {
      f = 1.0F;
    }
    // Grip ranges from maxGrip at rest down to minGrip at top speed.
    grip = (minGrip + (1.0F - f) * (maxGrip - minGrip));
    grip *= throttle;
    grip *= getGripFactor();
    
    float f3 = grip * speed * 0.0033333334F;
    dragForce = f3 * 0.05F;
    if (Math.abs(dragForce) < 1.0E-005F)
      dragForce = 0.0F;
    float f4;
    // When the steering direction opposes the edge push, the steering is dropped and only the edge
    // push turns the sled.
    if ((collisionForce > 0.0F) && (f3 < 0.0F))
    {
      f4 = collisionForce;
      dragForce = 0.0F;
    } else if ((collisionForce < 0.0F) && (f3 > 0.0F))
    {
      f4 = collisionForce;
      dragForce = 0.0F;
    } else {
      f4 = f3 + collisionForce;
    }
    float f5;
    if (Math.abs(f5 = f4 * 0.05F) < 1.0E-005F)
      f5 = 0.0F;
    applyRotation(f5);
    spin *= 0.9F;
    if (Math.abs(spin) < 1.0E-005F)
      spin = 0.0F;
    float f7 = velX * speed - velY * spin;
    float f8 = velY * speed + velX * spin;
    posX += f7 * 0.05F;
    posY += f8 * 0.05F;
    checkSegmentAdvance();
    updateSegmentState();
    // Clearing the flag lets the next collides() call rebuild the wheel points from the new
    // heading.
    wheelsStale = false;
  }
  
  protected final void applyRotation(float f)
  {
    float f1 = -f * velY;
    float f2 = f * velX;
    velX += f1;
    velY += f2;
    
    if (Math.abs(velX) < 1.0E-005F)
      velX = 0.0F;
    if (Math.abs(velY) < 1.0E-005F)
      velY = 0.0F;
    // renormalize the heading now and then to limit drift
    if (renormCounter++ > 20)
    {
      float f3 = 1.0F / (float)Math.sqrt(velX * velX + velY * velY);
      velX *= f3;
      velY *= f3;
      renormCounter = 0;
    }
  }
  
  /**
   * An invalid or null index falls back to the origin with heading (1,0). In both cases all motion
   * and jump state is reset.
   */
  public final void placeOnSegment(int i, float f)
  {
    if ((i >= 0) && (i < track.hinges.length) && (track.hinges[i] != null))
    {
      segmentIndex = i;
      Hinge hinge = track.hinges[segmentIndex];
      posX = (hinge.startX * (1.0F - f) + hinge.endX * f);
      posY = (hinge.startY * (1.0F - f) + hinge.endY * f);
      height = hinge.depth;
      velX = (-hinge.dirX);
      velY = (-hinge.dirY);
    }
    else {
      segmentIndex = 0;
      posX = 0.0F;
      posY = 0.0F;
      height = 0.0F;
      velX = 1.0F;
      velY = 0.0F;
    }
    speed = 0.0F;
    spin = 0.0F;
    dragForce = 0.0F;
    bounceForce = 0.0F;
    throttle = 0.0F;
    grip = 0.0F;
    contactState = 0;
    segmentT = 0.5F;
    segmentU = 0.0F;
    collisionForce = 0.0F;
    airborne = false;
    bounceOffset = 0.0F;
    wheelSpin = 0.0F;
    wheelsStale = false;
    extra = 0.0F;
  }
  
  public static float normalX = 0.0F;
  public static float normalY = 0.0F;
  
  // Tests the wheel points of both sleds against each other; on contact the push direction is left in normalX/normalY.
  public static final boolean collides(Sled first, Sled second) { float f;
    // Sleds whose heights differ by more than 100 never collide.
    if ((f = Math.abs(first.height - second.height)) > 100.0F) {
      return false;
    }
    first.updateWheelPoints();
    second.updateWheelPoints();
    float f1 = first.posX - second.posX;
    float f2 = first.posY - second.posY;
    // Distances are compared squared against the squared sum of the radii; the default radii of 45
    // and 45 give 8100.
    float f4 = ((f = first.radius + second.radius) * f);
    

    for (int i = 0; i < 3; i++)
    {
      float f5 = first.wheelPoints[(i * 2 + 0)] + f1;
      float f6 = first.wheelPoints[(i * 2 + 1)] + f2;
      


      for (int k = 0; k < 3; k++)
      {
        float f7 = f5 - second.wheelPoints[(k * 2 + 0)];
        float f8 = f6 - second.wheelPoints[(k * 2 + 1)];
        float f3;
        // Two points that coincide exactly give no push direction; the other pairs are tried.
        if ((f3 = f7 * f7 + f8 * f8) < f4 && f3 > 0.0F)
        {
          float f10 = 1.0F / (float)Math.sqrt(f3);
          normalX = f7 * f10;
          normalY = f8 * f10;
          return true;
        }
      }
    }
    return false;
  }
  
  protected static final float cross(float f, float f2, float f3, float f4)
  {
    return f * f4 - f3 * f2;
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
    
    
    float s = t;
    float u = 1.0F - t;
    
    float side1 = cross(pointX, pointY, originX - s * d1x, originY - s * d1y);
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
