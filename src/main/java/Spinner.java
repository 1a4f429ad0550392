/**
 * Concrete sled with 3D graphics.
 * 
 * <p>Timestep: 0.05
 */

public final class Spinner extends Sled {

	/**
	 * Holds one point as x, y, z, 1; draw passes it to model.transformPoints and uses its first
	 * three entries as the anchor for the shake and sparkle effects.
	 */
	private float    vector [] = new float [4];
	/**
	 * Not used as a matrix: fillMatrix packs four x, y, z, 1 points into it, and draw reads
	 * entries i*4 to i*4+2 as the four glow positions.
	 */
	private float    matrix [] = new float [16];
	private MeshNode model;
	public MeshNode  attachment;
	private MeshNode shadowModel;
	/**
	 * Set to 2 seconds in updateSteering and counted down by timeStep in step; while it is
	 * positive, step raises maxSpeed and thrust, steering is capped at .35 and the sled glows on
	 * the ground.
	 */
	private float    stunTimer;
	private float    spinAngle;
	private float    tiltAngle;
	/**
	 * Kept within 0 to 2; it grows .05 per steering update while one direction is held and shrinks
	 * .05 when neither is held; above 1.3 the hull tilts.
	 */
	private float    pullStrength;
	private float    phase;
	/**
	 * Never exceeds 1, because onHit only increments it from 0; updateSteering spends it to start
	 * the stun timer.
	 */
	private int      bumpCount;
	private boolean  hasInput;
	private boolean  pressed;
	/**
	 * Attachment animation state for updateAttachment, 0 to 3; only reset and the landing checks
	 * in states 1 and 2 return it to 0.
	 */
	private int      state;
	private float    targetAngle;
	private int      lowAngle;
	private int      highAngle;
	private float    rampSpeed;
	private float    shakeIntensity;
	private float    glowLevel;
	private float    flashTime;
	public boolean   sparkle;
	private float    effectX;
	private float    effectY;
	private float    effectZ;
	private float    effectScale;
	protected int    seed;
	protected int    rngState;
	/** Time step of one update, in seconds. */
	public final float timeStep = .05F;

	Spinner(TrackSegments track, MeshNode model) {
		super(track);
		this.model = model;
		helmetEffects = true;
	}

	public final void setShadowModel(MeshNode shadowModel) {
		Simulation.prepareShadow(shadowModel);
		this.shadowModel = shadowModel;
	}

	public final void setPressed(boolean pressed) {
		hasInput = true;
		this.pressed = pressed;
	}

	public final void onKnock(Stage stage) {
		if (solver != null) {
			solver.startImpact();
			effectScale = MathUtil.atan2Fast(headingX, headingY);
			effectX     = .5F * (stage.x - posX);
			effectY     = .5F * (stage.y - posY);
			effectZ     = 50F;
		}
		speed *= .7F;
		Helmet3D.playSound(9, 0);
	}

	public final void onHit(Stage stage) {
		// Only one bump can be stored, and none while stunned, so repeated hits play the sound
		// once.
		if (bumpCount < 1 && stunTimer <= 0F) {
			Helmet3D.playSound(3, 0);
			bumpCount++;
		}
		if (solver != null) {
			solver.startImpact();
			effectScale = MathUtil.atan2Fast(headingX, headingY);
			effectX     = .5F * (stage.x - posX);
			effectY     = .5F * (stage.y - posY);
			effectZ     = 50F;
		}
	}

	public final void updateSteering(boolean left, boolean right, boolean pressed) {
		// When left and right are both held, no branch runs: steering keeps its value and pull
		// still grows by this delta.
		float delta = .05F;
		if (left && !right) {
			// Reversing direction drops steering to zero first and cuts the built-up pull to 70%.
			if (steering < 0F) {
				steering = 0F;
				pullStrength *= .7F;
			}
			steering += .15F;
		}
		else if (!left && right) {
			if (steering > 0F) {
				steering = 0F;
				pullStrength *= .7F;
			}
			steering -= .15F;
		}
		else if (!left && !right) {
			steering     = 0F;
			delta        = -.05F;
		}
		pullStrength += delta;
		if (pullStrength > 2F)
			pullStrength = 2F;
		if (pullStrength < 0F)
			pullStrength = 0F;
		// Example: steering 1 while airborne is clamped to .3; while stunned, to .35.
		float limit = 1F;
		if (stunTimer > 0F) limit = .35F;
		else if (airborne)  limit = .3F;
		if (steering > limit)  steering = limit;
		if (steering < -limit) steering = -limit;
		// Pressing with a stored bump starts a 2 second stun and empties the store.
		if (bumpCount == 1 && pressed && stunTimer <= 0F) {
			stunTimer = 2F;
			bumpCount = 0;
			Helmet3D.playSound(4, 0);
		}
	}

	private static float bounceCurve(float x) {
		float result;
		// Computes 4x(1-x): 0 at x=0 and x=1, peak 1 at x=.5, and clamped to 0 outside that range.
		if ((result = -4F * (x * x - x)) < 0F) return 0F;
		return result;
	}

	/**
	 * Update the physics simulation
	 *
	 * @see Sled#update
	 */

	public final void step() {

		if (stunTimer > 0F) {
			stunTimer -= timeStep;
			// stunTimer/2 runs from 1 down to 0, so the spin rises and falls once; at stunTimer 1
			// the curve gives 1 and spinAngle .111.
			spinAngle  = .11111111F * bounceCurve(stunTimer / 2F);
			maxSpeed   = 3300F;
			thrust     = 2400F;
		}
		else {
			maxSpeed = 2500F;
			thrust   = 900F;
			spinAngle  = 0F;
		}

		// Sled's update runs after maxSpeed and thrust are set above, so it sees this step's stun
		// values.
		update();

		// steering angle
		steerAngle = .9F * steerAngle + .1F * (-3F * steerTurn);
		// Each step moves steerAngle 10% toward -3 times steerTurn; tiny values snap to 0 so the
		// draw checks can skip the rotation.
		if (Math.abs(steerAngle) < 1E-4F) steerAngle = 0F;

		// hull tilt angle
		float tiltTarget = 0F;
		float shakeTarget = 0F;
		if (stunTimer <= 0F && pullStrength > 1.3F) {
			tiltTarget = steering * .033333335F;
			if (!airborne) shakeTarget = .5F;
		}
		// Moves the tilt 18% toward its target each step.
		tiltAngle = .82F * tiltAngle + .18F * tiltTarget;
		if (Math.abs(tiltAngle) < 1E-4F) tiltAngle = 0F;

		// animate the attachment
		if (attachment != null)
			updateAttachment();

		// Stored so that draw can reseed rngState from the same value on every frame until the
		// next step.
		seed = MathUtil.nextRandom();
		shakeIntensity = .7F * shakeIntensity + .3F * shakeTarget;
		flashTime += speed * .01F;
		// flashTime grows with speed and wraps to 0 past 128.
		if (flashTime > 128F) flashTime = 0F;

		// glow while the timer runs on the ground
		float glowTarget = 0F;
		if (stunTimer > 0F && !airborne) glowTarget = 1F;
		// Moves the glow 30% toward 1 each step while stunned on the ground and toward 0
		// otherwise.
		glowLevel = glowLevel * .7F + glowTarget * .3F;
		if (solver != null)
			solver.update();
	}

	private final void updateAttachment() {
		switch (state) {
			case 0: {
				// Clamping gives a target from 0 to 30 that centres on 15 for zero steering.
				float steer = steerAngle * 15F;
				if (steer > 1F)  steer = 1F;
				if (steer < -1F) steer = -1F;
				targetAngle = steer * 15F;
				targetAngle += 15F;
				if (airborne) {
					if (speed > 2500F) {
						state = 2;
					}
					else {
						// Bit 8 of the random value picks one of two arcs: 75 to 105 at 25 per
						// second, or 105 to 165 at 50 per second.
						int rand = MathUtil.nextRandom();
						boolean flag = (rand & 256) == 0;
						lowAngle  = flag ? 75 : 105;
						highAngle = lowAngle + (flag ? 30 : 60);
						rampSpeed = flag ? 25 : 50;
						state = 1;
					}
					phase = 0F;
				}
				if (hasInput && pressed) {
					state = 3;
					phase = 0F;
				}
				break;
			}
			case 1: {
				// Example: with lowAngle 75 and rampSpeed 25, the target passes 105 after about
				// 1.2 seconds and then holds there until the sled lands.
				targetAngle = lowAngle + phase * rampSpeed;
				if (targetAngle > highAngle) {
					targetAngle = highAngle;
					if (!airborne) state = 0;
				}
				phase += timeStep;
				break;
			}
			case 2: {
				// Maps phase 0 to 1.7 seconds onto t from -1 to 1; t+t³ spans -2 to 2, so the
				// eased value runs 0 to 1 and the target runs 165 to 194.
				float t = 2F * phase / 1.7F - 1F;
				if (t < -1F) t = -1F;
				if (t >  1F) t =  1F;
				targetAngle = (t + 1F * t * t * t) * .25F + .5F;
				targetAngle *= 29F;
				targetAngle += 165F;
				if (targetAngle > 193.9F) {
					targetAngle = 194F;
					if (!airborne) state = 0;
				}
				phase += timeStep;
				break;
			}
			case 3: {
				// Climbs from 45 to 75 over 1.2 seconds; nothing here leaves state 3, only reset
				// does.
				targetAngle = 45F + phase * 25F;
				if (targetAngle > 75F)
					targetAngle = 75F;
				phase += timeStep;
				break;
			}
		}
	}

	/**
	 * Get the animation value for the attachment
	 */

	private final int computeRpm() {
		// Linear mapping: 165 gives 5500 and the resting 15 gives 500.
		return (int) (targetAngle * 5500F / 165F);
	}

	private float nextRandom() {
		// Linear congruential step; the low 12 bits divided by 4095 give a value from 0 to 1
		// inclusive.
		rngState = -1644122275 * rngState - 1644122275;
		return (rngState & 4095) / 4095F;
	}

	/**
	 * Transforms the four glow points by the model's transform
	 */

	private void fillMatrix() {
		matrix [0]  = -36F;
		matrix [1]  =  45F;
		matrix [2]  =  90F;
		matrix [3]  =   1F;
		matrix [4]  =  36F;
		matrix [5]  =  45F;
		matrix [6]  =  90F;
		matrix [7]  =   1F;
		matrix [8]  = -36F;
		matrix [9]  = -15F;
		matrix [10] =  60F;
		matrix [11] =   1F;
		matrix [12] =  36F;
		matrix [13] = -15F;
		matrix [14] =  60F;
		matrix [15] =   1F;
		model.transformPoints(matrix);
	}

	public final void draw() {
		// Reseeding from the value stored in step makes the judder repeat exactly within one
		// step.
		rngState = seed;
		float judderX, judderY, judderZ;
		judderX = judderY = judderZ = 0F;
		// Judder only while in contact and not lifted.
		if (contactState != 0 && jumpHeight < .01F) {
			judderX = (nextRandom() - .5F) * 2F;
			judderY = (nextRandom() - .5F) * 2F;
			judderZ = (nextRandom() - .5F) * 7F;
		}
		float heading = MathUtil.atan2Fast(headingX, headingY);
		Hinge hinge = track.hinges[segmentIndex];
		// draw shadow
		if (shadowModel != null) {
			float shakeX = steerAngle;
			if (shakeX >  .25F) shakeX =  .25F;
			if (shakeX < -.25F) shakeX = -.25F;
			// The shadow shifts sideways, perpendicular to the heading, by up to 100 units (400
			// times .25).
			float offsX =  400F * headingY * shakeX;
			float offsY = -400F * headingX * shakeX;
			shadowModel.resetTransform();
			shadowModel.translate(posX + judderX + offsX, posY + judderY + offsY, height + judderZ - jumpHeight);
			shadowModel.rotateQuat(hinge.quatX, hinge.quatY, hinge.quatZ, hinge.quatW);
			shadowModel.rotate(-heading, 0F, 0F, 1F);
			if (Math.abs(tiltAngle) > 1F / 3600F) {
				// Tilt turns about a pivot 103 units along y: translate to the pivot, rotate, then
				// translate back.
				shadowModel.translate(0F, 103F, 0F);
				shadowModel.rotate(tiltAngle, 0F, 0F, 1F);
				shadowModel.translate(0F, -103F, 0F);
			}
			shadowModel.rotate(.25F, 1F, 0F, 0F);
			float squish = 1F + 8F * Math.abs(steerAngle);
			shadowModel.scale(squish, 1F, 1F);
			shadowModel.render();
		}
		model.resetTransform();
		model.translate(posX + judderX, posY + judderY, height + judderZ);
		// orient the model
		if (!airborne)
			model.rotateQuat(hinge.quatX, hinge.quatY, hinge.quatZ, hinge.quatW);
		model.rotate(-heading, 0F, 0F, 1F);
		if (Math.abs(tiltAngle) > 1F / 3600F) {
			model.translate(0F, 103F, 0F);
			model.rotate(tiltAngle, 0F, 0F, 1F);
			model.translate(0F, -103F, 0F);
		}
		if (Math.abs(steerAngle) > 1F / 3600F)
			model.rotate(steerAngle, 0F, 1F, 0F);
		// tumble if airborne
		if (airborne)
			model.rotate(jumpPitch, 1F, 0F, 0F);
		// if spinning, rotate around the offset pivot
		if (Math.abs(spinAngle) > 1F / 3600F) {
			// The spin pivot sits 103 units along y, on the side opposite the tilt pivot.
			model.translate(0F, -103F, 0F);
			model.rotate(spinAngle, 1F, 0F, 0F);
			model.translate(0F, 103F, 0F);
		}
		// Effect anchors are computed before the fixed mesh rotations below are applied to the
		// model.
		if (solver != null) {
			vector[0] = 0F;
			vector[1] = -85F;
			vector[2] = 0F;
			vector[3] = 1F;
			model.transformPoints(vector);
			if (glowLevel > .01F)
			{
				fillMatrix();
				solver.setGlow(glowLevel);
				for (int i = 0; i < 4; ++i)
					solver.drawGlow(matrix[i * 4 + 0], matrix[i * 4 + 1], matrix[i * 4 + 2], heading);
			}
			if (contactState == 0 && shakeIntensity > .01F) {
				solver.setShake(shakeIntensity);
				solver.drawShake(vector[0], vector[1], vector[2], heading);
			}
			if (sparkle && contactState != 0 && !airborne) {
				solver.setSparkle(flashTime);
				solver.drawSparkle(vector[0], vector[1], vector[2], heading);
			}
			// Drawn on every frame with the offsets stored by the last onKnock or onHit; reset
			// clears them.
			solver.drawImpact(posX + effectX, posY + effectY, height + effectZ, effectScale);
		}
		// fixed orientation of the mesh
		model.rotate(.5F, 0F, 0F, 1F);
		model.rotate(.25F, 1F, 0F, 0F);
		// draw attachments
		if (attachment != null) {
			attachment.animate(computeRpm());
			// The attachment inherits the full model transform, including the fixed rotations,
			// before its own offset.
			model.copyTransformTo(attachment);
			attachment.translate(3F, 89F, -11F);
			attachment.render();
		}
		model.render();
	}

	public final void reset(int segment) {
		placeOnSegment(segment, .5F);
		stunTimer = 0F;
		spinAngle = 0F;
		zoom = .5F;
		tiltAngle = 0F;
		pullStrength = 0F;
		phase = 0F;
		bumpCount = 0;
		hasInput = false;
		pressed = false;
		shakeIntensity = 0F;
		flashTime = 0F;
		glowLevel = 0F;
		effectX = 0F;
		effectY = 0F;
		effectZ = 0F;
		effectScale = 0F;
		if (solver != null)
			solver.reset();
		// These match the non-stunned values that step sets.
		maxSpeed = 2500F;
		thrust = 900F;
		state = 0;
		// 15 is what state 0 yields for zero steering.
		targetAngle = 15F;
	}
}
