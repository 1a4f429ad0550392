public final class SledRider extends Sled {

    private MeshNode transform;
    private float jumpTimer;
    private float tilt;
    private float speed2;
    public boolean finished;
    private float steerSum;
    private int jumpChance;
    private float bias;
    private float accumulated;

    SledRider(TrackSegments track, MeshNode dragonNode) {
        super(track);
        this.transform = dragonNode;
        slopeBoost = 40.0F / 28.0F;
        minGrip = 0.095F;
        maxGrip = 0.15F;
    }

    /**
     * Parabola 4x(1-x): 0 at x = 0 and x = 1, 1 at x = 0.5, and cut to 0 outside that range.
     */
    private static float bump(float x) {
        float b = -(float) 4 * ((x * x) - x);
        if (b < 0.0F) {
            return 0.0F;
        } else {
            return b;
        }
    }

    public final void updateSteering() {
        // Looks three segments ahead. update checks this index against the hinge count before
        // calling this method.
        int ahead = segmentIndex + 3;
        Hinge hinge = track.hinges[ahead];
        float ignoreComponent = accumulated;

        float curvature = -cross(velX, velY,
                hinge.normalX,
                hinge.normalY);
        float error = (ignoreComponent + curvature);

        error += 1.0F * (speed2 - segmentT);

        float centering = 0.5F - segmentT;
        centering *= 2.0F;

        // Dead zone around the center
        if (Math.abs(centering) < 0.1F) {
            centering = 0.0F;
        }
        centering = centering * centering * centering;
        error += centering;

        if (error > 1.0F) {
            error = 1.0F;
        }
        if (error < -1.0F) {
            error = -1.0F;
        }

        // A leaky sum that decays by 0.9 per step. It adds a small integral term to the clamped
        // proportional steering.
        steerSum *= 0.9F;
        steerSum += error;
        throttle = (-error * 3.0F) + (0.05F * steerSum);
        if (throttle > 1.0F) {
            throttle = 1.0F;
        }
        if (throttle < -1.0F) {
            throttle = -1.0F;
        }
        // accumulated only affects the step right after it is set.
        accumulated = 0.0F;
    }

    public final void updateSpeed() {
        int seg;
        // Jumps may start only while barely steering, not already jumping, and in the first half
        // of the track.
        if (Math.abs(throttle) < 0.07F && jumpTimer <= 0.0F
                && (seg = segmentIndex) < track.hinges.length / 2) {
            // roll is 0..4095, compared with jumpChance = chance*4095. For example, a chance of
            // 0.5 gives about a 50% roll each time the conditions hold.
            int roll = MathUtil.nextRandom() & 0xFFF;
            int dichoChance = jumpChance;

            if (roll < dichoChance) {
                jumpTimer = 2.0F;
            }
        }

        // A positive hinge value sets the target speed
        float bounce;
        if ((bounce = track.hinges[segmentIndex + 3].bounce) > 0.0F) {
            speed2 = bounce;
            return;
        }
        int roll;
        // About 48 in 4096 updates pick a new target speed between 0.3 and 0.7.
        if ((roll = MathUtil.nextRandom() & 0xFFF) < 48) {
            speed2 = 0.3F + 0.4F * (float) (MathUtil.nextRandom() & 0xFFF) / 4095.0F;
        }
    }

    public final void update(float slopeBoost) {
        int seg;
        // The rider finishes when the look-ahead hinge is past the end of the track or null. This
        // guard keeps updateSpeed and updateSteering in range.
        if ((seg = segmentIndex + 3) >= track.hinges.length) {
            finished = true;
            return;
        }
        Hinge target;
        if ((target = track.hinges[seg]) == null) {
            finished = true;
            return;
        }
        updateSpeed();
        updateSteering();

        if (jumpTimer > 0.0F) {
            // Starting from 2.0 at 0.05 per update, a jump lasts 40 updates.
            jumpTimer -= 0.05F;
            // jumpTimer/2 runs from 1 down to 0, so the tilt rises and falls once per jump. It
            // peaks halfway, when jumpTimer is 1.
            tilt = 0.06944445F * bump(jumpTimer / 2.0F);
            maxSpeed = 3300.0F + slopeBoost * 0.5F;
            thrust = 2400.0F;

        } else {
            maxSpeed = 2500.0F + slopeBoost + bias;
            thrust = 900.0F;
            tilt = 0.0F;
        }
        update();
        extra *= 0.9F;
        extra += 0.1F * (-3.0F * dragForce);
    }

    public final void render() {
        float angle = MathUtil.atan2Fast(velX, velY);

        Hinge hinge = track.hinges[segmentIndex];
        transform.resetTransform();
        transform.translate(posX, posY, height);
        transform.rotateQuat(hinge.quatX, hinge.quatY,
                hinge.quatZ, hinge.quatW);
        transform.rotate(-angle, 0.0F, 0.0F, 1.0F);
        if (Math.abs(extra) > 0.00027777778F) {
            transform.rotate(extra, 0.0F, 1.0F, 0.0F);
        }
        if (airborne) {
            transform.rotate(wheelSpin, 1.0F, 0.0F, 0.0F);
        }
        // The tilt rotation is done about a point 103 units along y instead of the origin.
        transform.translate(0.0F, -103.0F, 0.0F);
        transform.rotate(tilt, 1.0F, 0.0F, 0.0F);
        transform.translate(0.0F, 103.0F, 0.0F);
        transform.rotate(0.5F, 0.0F, 0.0F, 1.0F);
        transform.rotate(0.25F, 1.0F, 0.0F, 0.0F);

        transform.render();
    }

    public final void reset(int segmentIdx, float dragCoefficient, float chance, float biasValue) {
        speed2 = 0.25f + 0.5f * (float) (MathUtil.nextRandom() & 0xfff) / 4095.f;
        placeOnSegment(segmentIdx, speed2);


        jumpTimer = 0.0F;
        tilt = 0.0F;
        steerSum = 0.0F;
        finished = false;
        steerSum = 0.0F;
        // chance is a fraction from 0 to 1, scaled to the 0..4095 range of the rolls in
        // updateSpeed.
        jumpChance = (int) (chance * 4095.0F);
        dragCoeff = dragCoefficient;
        bias = biasValue;
        accumulated = 0.0F;

        maxSpeed = 2500.0F;
        thrust = 900.0F;
    }
}
