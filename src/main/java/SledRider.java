/**
 * A sled that steers itself along the track toward a target lane, sometimes jumps, and places a
 * mesh model from its state. Each update checks the hinge three segments ahead, then calls
 * updateSpeed to pick a jump or a lane, then updateSteering, then the inherited update. render
 * reads the resulting position and heading. reset sets the lane, jump chance, drag and speed bias
 * before a run.
 */
public final class SledRider extends Sled {

    private MeshNode model;
    private float jumpTimer;
    private float tilt;
    private float targetLane;
    public boolean finished;
    private float steerSum;
    private int jumpChance;
    private float bias;
    private float accumulated;

    SledRider(TrackSegments track, MeshNode model) {
        super(track);
        this.model = model;
        slopeBoost = 40.0F / 28.0F;
        minGrip = 0.095F;
        maxGrip = 0.15F;
    }

    /**
     * The parabola -4(x² - x) is 0 at x = 0 and x = 1 and peaks at 1 at x = 0.5; negative values
     * outside that range are clamped to 0. For example, x = 0.25 gives 0.75.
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
        int ahead = segmentIndex + 3;
        Hinge hinge = track.hinges[ahead];
        // Negated cross product of the heading and the forward direction of the hinge three
        // segments ahead, so the error grows with the turn still to come.
        float curvature = -cross(headingX, headingY,
                hinge.forwardX,
                hinge.forwardY);
        float error = (accumulated + curvature);

        error += 1.0F * (targetLane - segmentT);

        // Pulls toward the middle: segmentT 0.8 gives -0.6, cubed to -0.216. segmentT between 0.45
        // and 0.55 falls in the dead zone and adds nothing.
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

        // Decaying sum: a steady error of 1 approaches 10, adding 0.5 to steering.
        steerSum *= 0.9F;
        steerSum += error;
        steering = (-error * 3.0F) + (0.05F * steerSum);
        if (steering > 1.0F) {
            steering = 1.0F;
        }
        if (steering < -1.0F) {
            steering = -1.0F;
        }
        accumulated = 0.0F;
    }

    public final void updateSpeed() {
        // Jumps only when nearly straight, not already jumping, and in the first half of the
        // track.
        if (Math.abs(steering) < 0.07F && jumpTimer <= 0.0F
                && segmentIndex < track.hinges.length / 2) {
            int roll = MathUtil.nextRandom() & 0xFFF;

            // The roll is 0 to 4095, so a chance of 0.5 (jumpChance 2047) jumps about half the
            // time.
            if (roll < jumpChance) {
                jumpTimer = 2.0F;
            }
        }

        // A positive hinge lane sets the target lane
        float lane = track.hinges[segmentIndex + 3].lane;
        if (lane > 0.0F) {
            targetLane = lane;
            return;
        }
        // About 48 in 4096 updates pick a new target lane between 0.3 and 0.7.
        if ((MathUtil.nextRandom() & 0xFFF) < 48) {
            targetLane = 0.3F + 0.4F * (float) (MathUtil.nextRandom() & 0xFFF) / 4095.0F;
        }
    }

    public final void update(float speedBonus) {
        int seg = segmentIndex + 3;
        // updateSpeed and updateSteering read hinges[segmentIndex + 3], so the run ends before
        // that index leaves the array or hits a null hinge.
        if (seg >= track.hinges.length) {
            finished = true;
            return;
        }
        if (track.hinges[seg] == null) {
            finished = true;
            return;
        }
        updateSpeed();
        updateSteering();

        if (jumpTimer > 0.0F) {
            // From 2.0 this lasts 40 updates, and tilt peaks when the timer reaches 1.
            jumpTimer -= 0.05F;
            tilt = 0.06944445F * bump(jumpTimer / 2.0F);
            maxSpeed = 3300.0F + speedBonus * 0.5F;
            thrust = 2400.0F;

        } else {
            maxSpeed = 2500.0F + speedBonus + bias;
            thrust = 900.0F;
            tilt = 0.0F;
        }
        update();
        steerAngle *= 0.9F;
        steerAngle += 0.1F * (-3.0F * steerTurn);
    }

    public final void render() {
        float angle = MathUtil.atan2Fast(headingX, headingY);

        Hinge hinge = track.hinges[segmentIndex];
        model.resetTransform();
        model.translate(posX, posY, height);
        model.rotateQuat(hinge.quatX, hinge.quatY,
                hinge.quatZ, hinge.quatW);
        model.rotate(-angle, 0.0F, 0.0F, 1.0F);
        if (Math.abs(steerAngle) > 0.00027777778F) {
            model.rotate(steerAngle, 0.0F, 1.0F, 0.0F);
        }
        if (airborne) {
            model.rotate(jumpPitch, 1.0F, 0.0F, 0.0F);
        }
        // Tilts about a pivot 103 units along y instead of about the origin.
        model.translate(0.0F, -103.0F, 0.0F);
        model.rotate(tilt, 1.0F, 0.0F, 0.0F);
        model.translate(0.0F, 103.0F, 0.0F);
        model.rotate(0.5F, 0.0F, 0.0F, 1.0F);
        model.rotate(0.25F, 1.0F, 0.0F, 0.0F);

        model.render();
    }

    public final void reset(int segmentIdx, float dragCoefficient, float chance, float biasValue) {
        targetLane = 0.25f + 0.5f * (float) (MathUtil.nextRandom() & 0xfff) / 4095.f;
        placeOnSegment(segmentIdx, targetLane);


        jumpTimer = 0.0F;
        tilt = 0.0F;
        steerSum = 0.0F;
        finished = false;
        jumpChance = (int) (chance * 4095.0F);
        dragCoeff = dragCoefficient;
        bias = biasValue;
        accumulated = 0.0F;

        maxSpeed = 2500.0F;
        thrust = 900.0F;
    }
}
