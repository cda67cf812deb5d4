/*
 * Simulates and draws a fixed pool of particles whose positions and velocities sit in parallel
 * per-particle arrays in fixed point, shifted left by FixedPoint.precisionShift. create sets the
 * spawn area, velocity ranges, gravity, speed caps, damping and an attracting area. reset then
 * gives every particle a random velocity and a staggered negative age. Each update advances ages
 * by the elapsed time, places a particle in the spawn rectangle when its age first turns positive,
 * and moves live particles under gravity and attraction. render draws live particles with an
 * animation frame chosen from their age, and isFinished reports when the last update counted no
 * particle below its lifetime.
 */
package com.solsatra.android.GAND.GloftPDMP.S800x480;

import platform.ui.graphics.Canvas;

final class ParticleEmitter {
	private int particleCount;
	/**
	 * Particles whose age is still below lifetime, delayed ones included; set to particleCount by
	 * reset and recounted by each update.
	 */
	int aliveCount;
	/**
	 * Of those counted particles, how many were not live, that is not yet spawned, in the last
	 * update.
	 */
	private int inactiveCount;
	/**
	 * Spread of starting ages: reset gives particle i the age -(startDelay * i) / particleCount.
	 */
	private int startDelay;
	/**
	 * Age at which a particle counts as dead; render and update skip it from then on.
	 */
	private int lifetime;
	/**
	 * Starting velocities come from GLLib.random(minVelX, velXRange + 1), and the Y pair works the
	 * same way.
	 */
	private int minVelX;
	private int velXRange;
	private int minVelY;
	private int velYRange;
	/**
	 * Per-axis caps on the size of the velocity; a value of 0 or less turns the cap off.
	 */
	private int maxVelX;
	private int maxVelY;
	private int maxParticles;
	/**
	 * x, y, width and height in pixels; a particle is placed inside this rectangle when its age
	 * first becomes positive.
	 */
	int[] spawnRect;
	/**
	 * x, y, width and height in pixels of the attracting area; a live particle whose rounded
	 * position falls inside it is killed.
	 */
	private int[] areaRect;
	/**
	 * Centre of areaRect in fixed point, recomputed by reset.
	 */
	private int centerX;
	private int centerY;
	/**
	 * A value of 0 turns off both the pull toward the centre and the kill test on areaRect.
	 */
	private int attractStrength;
	private int gravityX;
	private int gravityY;
	/**
	 * x, y, width and height of the bounce walls; bounceEnabled above 0 turns bouncing on and also
	 * divides both velocities on each clamp.
	 */
	private int[] bounceRect;
	private int bounceEnabled;
	private int bounceThreshold;
	/**
	 * Per-particle state, indexed from 0 to maxParticles - 1: positions and velocities are in
	 * fixed point, and age uses the unit of update's elapsed time, where a negative age is a start
	 * delay still running.
	 */
	private int[] posX;
	private int[] posY;
	private int[] velX;
	private int[] velY;
	private int[] age;
	/**
	 * Each update multiplies velocity by (dampingDivisor - 1) / dampingDivisor; a value of 1 means
	 * no damping.
	 */
	private int dampingDivisor;

	/**
	 * Allocates the per-particle arrays and zeroes every setting; a negative count makes the
	 * allocation throw NegativeArraySizeException.
	 */
	private ParticleEmitter(final int _iNumberOfParticles) {
		particleCount = 0;
		aliveCount = 0;
		inactiveCount = 0;
		startDelay = 0;
		lifetime = 0;
		minVelX = 0;
		velXRange = 0;
		minVelY = 0;
		velYRange = 0;
		maxVelX = 0;
		maxVelY = 0;
		maxParticles = 0;
		spawnRect = new int[4];
		areaRect = new int[4];
		centerX = 0;
		centerY = 0;
		attractStrength = 0;
		gravityX = 0;
		gravityY = 0;
		bounceRect = new int[4];
		bounceEnabled = 0;
		bounceThreshold = 0;
		dampingDivisor = 1;
		maxParticles = _iNumberOfParticles;
		posX = new int[maxParticles];
		posY = new int[maxParticles];
		velX = new int[maxParticles];
		velY = new int[maxParticles];
		age = new int[maxParticles];
		particleCount = _iNumberOfParticles;
	}

	private ParticleEmitter(final int _iNumberOfParticles, final int _iStartDelay, final int _iLifeTime, final int _iSpawnRectX, final int _iSpawnRectY, final int _iSpawnRectWidth, final int _iSpawnRectHeight, final int _iMinVelX, final int _iVelXRange, final int _iMinVelY, final int _iVelYRange, final int _iGravityX, final int _iGravityY, final int _iMaxVelX, final int _iMaxVelY, final int _iDampingFactor, final int _iAreaRectX, final int _iAreaRectY, final int _iAreaRectWidth, final int _iAreaRectHeight, final int _iAttractStrength, final int _iBounceX, final int _iBounceY, final int _iBounceWidth, final int _iBounceHeight, final int _iBounceBack, final int _iBounceThreshold) {
		// Runs the one-argument constructor first so the arrays exist before the settings are
		// copied in.
		this(_iNumberOfParticles);
		startDelay = _iStartDelay;
		lifetime = _iLifeTime;
		spawnRect[0] = _iSpawnRectX;
		spawnRect[1] = _iSpawnRectY;
		spawnRect[2] = _iSpawnRectWidth;
		spawnRect[3] = _iSpawnRectHeight;
		minVelX = _iMinVelX;
		velXRange = _iVelXRange;
		minVelY = _iMinVelY;
		velYRange = _iVelYRange;
		gravityX = _iGravityX;
		gravityY = _iGravityY;
		maxVelX = _iMaxVelX;
		maxVelY = _iMaxVelY;
		// A damping factor of 0 or less becomes 1, which update treats as no damping.
		dampingDivisor = ((_iDampingFactor <= 0) ? 1 : _iDampingFactor);
		areaRect[0] = _iAreaRectX;
		areaRect[1] = _iAreaRectY;
		areaRect[2] = _iAreaRectWidth;
		areaRect[3] = _iAreaRectHeight;
		// Because + binds tighter than <<, this is (2x + w) shifted into fixed point and then
		// halved below to x + w/2. For x = 10 and w = 20 the centre is pixel 20; doubling first
		// keeps the half pixel of an odd width.
		centerX = areaRect[0] * 2 + areaRect[2] << FixedPoint.precisionShift;
		centerX /= 2;
		centerY = areaRect[1] * 2 + areaRect[3] << FixedPoint.precisionShift;
		centerY /= 2;
		attractStrength = _iAttractStrength;
		bounceRect[0] = 0;
		bounceRect[1] = 0;
		bounceRect[2] = 0;
		bounceRect[3] = 0;
		bounceEnabled = 0;
		bounceThreshold = 0;
	}

	/**
	 * Public factory; every bounce argument is passed as 0.
	 */
	public static ParticleEmitter create(final int _iNumberOfParticles, final int _iStartDelay, final int _iLifeTime, final int _iSpawnRectX, final int _iSpawnRectY, final int _iSpawnRectWidth, final int _iSpawnRectHeight, final int _iMinVelX, final int _iVelXRange, final int _iMinVelY, final int _iVelYRange, final int _iGravityX, final int _iGravityY, final int _iMaxVelX, final int _iMaxVelY, final int _iDampingFactor, final int _iAreaRectX, final int _iAreaRectY, final int _iAreaRectWidth, final int _iAreaRectHeight, final int _iAttractStrength) {
		return new ParticleEmitter(_iNumberOfParticles, _iStartDelay, _iLifeTime, _iSpawnRectX, _iSpawnRectY, _iSpawnRectWidth, _iSpawnRectHeight, _iMinVelX, _iVelXRange, _iMinVelY, _iVelYRange, _iGravityX, _iGravityY, _iMaxVelX, _iMaxVelY, _iDampingFactor, _iAreaRectX, _iAreaRectY, _iAreaRectWidth, _iAreaRectHeight, _iAttractStrength, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * Turns an age into a frame of the given sequence, where each frame lasts its duration in
	 * steps of _iScrollDelay age units. Returns -1 once _iLoop > 0 full passes are done, and wraps
	 * otherwise. A _iScrollDelay of 0, or a total duration of 0, makes the division throw
	 * ArithmeticException.
	 */
	private static int chooseFrame(final AnimationFrames animFrames, final int _iSequenceIndex, final int age, final int _iScrollDelay, final int _iLoop) {
		int _iSequenceTime = age / _iScrollDelay;
		int _iSequenceDuration;
		int _iFrameIndex;
		for (_iSequenceDuration = (_iFrameIndex = 0); _iFrameIndex < animFrames.getFrameCount(_iSequenceIndex); ++_iFrameIndex) {
			_iSequenceDuration += animFrames.getFrameDuration(_iSequenceIndex, _iFrameIndex);
		}
		if (_iLoop > 0 && _iSequenceTime / _iSequenceDuration >= _iLoop) {
			return -1;
		}
		// Example: frame durations 2 and 3, age 350 and delay 50 give time 7 and a total of 5.
		// With _iLoop 1, 7 / 5 = 1 pass, so the result is -1. Unlooped, 7 % 5 = 2; subtracting 2
		// leaves 0, which is still >= 0, and subtracting 3 leaves -3, so the result is frame 1.
		_iSequenceTime %= _iSequenceDuration;
		_iFrameIndex = -1;
		do {
			++_iFrameIndex;
			_iSequenceTime -= animFrames.getFrameDuration(_iSequenceIndex, _iFrameIndex);
		} while (_iSequenceTime >= 0);
		return _iFrameIndex;
	}

	private boolean isLive(final int _iParticleIdx) {
		// Age 0 is not live: update places a particle only when its age turns positive.
		return this.age[_iParticleIdx] > 0 && this.age[_iParticleIdx] < lifetime;
	}

	private boolean isDelayed(final int _iParticleIdx) {
		return this.age[_iParticleIdx] <= 0;
	}

	public final void render(final Canvas g, final AnimationFrames animFrames, final int animationIdx, final int _iPosX, final int _iPosY, final boolean _bLoop, final byte _i8_TransformIdx) {
		// Uses Defaults.frameStepMillis as the scroll delay.
		render(g, animFrames, animationIdx, _iPosX, _iPosY, _bLoop, Defaults.frameStepMillis, _i8_TransformIdx);
	}

	/**
	 * Draws each live particle at its rounded position plus (_iPosX, _iPosY). With _bLoop true the
	 * loop count is 1, so a particle whose animation has played through once is set to age =
	 * lifetime and is dead from then on; with false the count is -1 and the animation repeats.
	 */
	public final void render(final Canvas g, final AnimationFrames animFrames, final int animationIdx, final int _iPosX, final int _iPosY, final boolean _bLoop, final int _iScrollDelay, final byte _i8_TransformIdx) {
		for (int _iParticleIdx = 0; _iParticleIdx < particleCount; ++_iParticleIdx) {
			if (isLive(_iParticleIdx)) {
				GLLib.checkParam();
				// Adding half a unit before the shift rounds to the nearest pixel; with a shift of
				// 8, 384 (1.5 px) becomes (384 + 128) >> 8 = 2.
				final int _iAbsoluteX = (posX[_iParticleIdx] + (1 << FixedPoint.precisionShift - 1) >> FixedPoint.precisionShift) + _iPosX;
				GLLib.checkParam();
				final int _iAbsoluteY = (posY[_iParticleIdx] + (1 << FixedPoint.precisionShift - 1) >> FixedPoint.precisionShift) + _iPosY;
				GLLib.checkParam();
				final int _iFrameIdx = chooseFrame(animFrames, animationIdx, age[_iParticleIdx], _iScrollDelay, _bLoop ? 1 : -1);
				if (_iFrameIdx >= 0) {
					// The shared transform is saved and restored around the paint so the override
					// applies only to this particle; a value of 0 or below keeps the current
					// transform.
					final int _iSaveTransformIdx = animFrames.getTransform();
					if (_i8_TransformIdx > 0) {
						animFrames.setTransform(_i8_TransformIdx);
					}
					animFrames.paintFrame(g, animationIdx, _iFrameIdx, _iAbsoluteX, _iAbsoluteY, 0);
					animFrames.setTransform(_iSaveTransformIdx);
				} else {
					// Marking the particle dead here also stops the next update from counting it.
					age[_iParticleIdx] = lifetime;
				}
			}
		}
	}

	/**
	 * Must run before the first update: it fills velocities and ages and sets aliveCount so
	 * isFinished reports false. Positions are not set here; update places each particle when its
	 * age first turns positive.
	 */
	public final void reset() {
		final int _iNumberOfParticles = particleCount;
		GLLib.checkParam();
		particleCount = _iNumberOfParticles;
		aliveCount = particleCount;
		centerX = areaRect[0] * 2 + areaRect[2] << FixedPoint.precisionShift;
		centerX /= 2;
		centerY = areaRect[1] * 2 + areaRect[3] << FixedPoint.precisionShift;
		centerY /= 2;
		for (int _iParticleIdx = 0; _iParticleIdx < particleCount; ++_iParticleIdx) {
			velX[_iParticleIdx] = GLLib.random(minVelX, velXRange + 1);
			velY[_iParticleIdx] = GLLib.random(minVelY, velYRange + 1);
			if (startDelay > 0) {
				// Staggers spawn times: with startDelay 1000 and 4 particles the ages are 0, -250,
				// -500 and -750.
				age[_iParticleIdx] = -(startDelay * _iParticleIdx) / particleCount;
			} else {
				age[_iParticleIdx] = 0;
			}
		}
	}

	public final boolean isFinished() {
		return aliveCount == 0;
	}

	/**
	 * Advances every particle by _iElapsedTime, which is in the same unit as ages and lifetime;
	 * velocities and accelerations are scaled by _iElapsedTime / 1000.
	 */
	public final void update(final int _iElapsedTime) {
		int _iAreaRectX = 0;
		int _iAreaRectY = 0;
		int _iAreaRectXMax = 0;
		int _iAreaRectYMax = 0;
		// Inclusive pixel bounds of areaRect, needed only while attraction is on.
		if (attractStrength != 0) {
			_iAreaRectX = areaRect[0];
			_iAreaRectY = areaRect[1];
			_iAreaRectXMax = areaRect[2] + _iAreaRectX - 1;
			_iAreaRectYMax = areaRect[3] + _iAreaRectY - 1;
		}
		int _iBounceRectX = 0;
		int _iBounceRectY = 0;
		int _iBounceRectXMax = 0;
		int _iBounceRectYMax = 0;
		if (bounceEnabled > 0) {
			_iBounceRectX = bounceRect[0];
			_iBounceRectY = bounceRect[1];
			_iBounceRectXMax = bounceRect[2] + _iBounceRectX - 1;
			_iBounceRectYMax = bounceRect[3] + _iBounceRectY - 1;
		}
		// Both counts are rebuilt from scratch on each call.
		aliveCount = 0;
		inactiveCount = 0;
		for (int _iParticleIdx = 0; _iParticleIdx < particleCount; ++_iParticleIdx) {
			if (!(age[_iParticleIdx] >= lifetime)) {
				++aliveCount;
				final boolean _bIsLive = isLive(_iParticleIdx);
				final boolean _bIsDelayed = isDelayed(_iParticleIdx);
				// Delayed particles only age; they do not move.
				if (!_bIsLive) {
					++inactiveCount;
				} else {
					// Pixel positions before the move, used by the bounce test to tell a particle
					// that just hit a wall from one already resting on it.
					final int _iOldIntX = posX[_iParticleIdx] + (1 << FixedPoint.precisionShift - 1) >> FixedPoint.precisionShift;
					final int _iOldIntY = posY[_iParticleIdx] + (1 << FixedPoint.precisionShift - 1) >> FixedPoint.precisionShift;
					// Position moves with the velocity from before this step's acceleration; for
					// example velX 200 with 50 elapsed adds 200 * 50 / 1000 = 10 fixed-point
					// units.
					posX[_iParticleIdx] += (int)(velX[_iParticleIdx] * _iElapsedTime / 1000L);
					posY[_iParticleIdx] += (int)(velY[_iParticleIdx] * _iElapsedTime / 1000L);
					final int _iPosX = posX[_iParticleIdx];
					final int _iPosY = posY[_iParticleIdx];
					int _iDistance = 0;
					if (attractStrength != 0) {
						// Distance between the centre and the particle in whole pixels, shifted
						// back into fixed point for the division below.
						_iDistance = GLLib.approxDistance(centerX - _iPosX + (1 << FixedPoint.precisionShift - 1) >> FixedPoint.precisionShift, centerY - _iPosY + (1 << FixedPoint.precisionShift - 1) >> FixedPoint.precisionShift, 30);
						_iDistance <<= FixedPoint.precisionShift;
					}
					// The offset divided by the distance gives a unit direction scaled by
					// attractStrength. The extra << 1, the + 1 and the >> 1 round that quotient
					// instead of truncating it. A particle on the centre's pixel is not pulled.
					final int _iAttractForceX = (attractStrength == 0 || _iDistance == 0) ? 0 : ((int)(((long)(attractStrength * (centerX - _iPosX)) << FixedPoint.precisionShift << 1) / _iDistance + 1L) >> 1);
					final int _iAttractForceY = (attractStrength == 0 || _iDistance == 0) ? 0 : ((int)(((long)(attractStrength * (centerY - _iPosY)) << FixedPoint.precisionShift << 1) / _iDistance + 1L) >> 1);
					final int _iAccelerationX = _iAttractForceX + gravityX;
					final int _iAccelerationY = _iAttractForceY + gravityY;
					velX[_iParticleIdx] += (int)(_iAccelerationX * _iElapsedTime / 1000L);
					velY[_iParticleIdx] += (int)(_iAccelerationY * _iElapsedTime / 1000L);
					// Clamps each axis to [-max, max]; for example maxVelX 300 turns -450 into
					// -300.
					if (maxVelX > 0) {
						velX[_iParticleIdx] = ((velX[_iParticleIdx] < -maxVelX) ? (-maxVelX) : ((velX[_iParticleIdx] > maxVelX) ? maxVelX : velX[_iParticleIdx]));
					}
					if (maxVelY > 0) {
						velY[_iParticleIdx] = ((velY[_iParticleIdx] < -maxVelY) ? (-maxVelY) : ((velY[_iParticleIdx] > maxVelY) ? maxVelY : velY[_iParticleIdx]));
					}
					// Damping is applied once per call and is not scaled by the elapsed time; with
					// a divisor of 4, a velocity of 100 becomes 3 * 100 / 4 = 75.
					if (dampingDivisor > 1) {
						final int _iKeptShare = dampingDivisor - 1;
						velX[_iParticleIdx] = _iKeptShare * velX[_iParticleIdx] / dampingDivisor;
						velY[_iParticleIdx] = _iKeptShare * velY[_iParticleIdx] / dampingDivisor;
					}
					final int _iIntX = _iPosX + (1 << FixedPoint.precisionShift - 1) >> FixedPoint.precisionShift;
					final int _iIntY = _iPosY + (1 << FixedPoint.precisionShift - 1) >> FixedPoint.precisionShift;
					// Uses the position after the move. A particle caught inside the area gets age
					// = lifetime, so it still counts as alive in this call but is skipped from the
					// next call on and by render.
					final boolean _bPointInRect = attractStrength != 0 && _iIntX >= _iAreaRectX && _iIntX <= _iAreaRectXMax && _iIntY >= _iAreaRectY && _iIntY <= _iAreaRectYMax;
					if (_bPointInRect) {
						age[_iParticleIdx] = lifetime;
					}
					// Clamps the rounded position to the inclusive bounce rectangle. A hit flips
					// the velocity only when its size exceeds bounceThreshold and the particle was
					// not already on that edge pixel; otherwise the velocity drops to 0, so a
					// resting particle stays put.
					if (bounceEnabled > 0) {
						boolean _bClamp = false;
						int _iClampedIntX = _iIntX;
						int _iClampedIntY = _iIntY;
						if (_iIntX < _iBounceRectX) {
							_iClampedIntX = _iBounceRectX;
							_bClamp = true;
							if (Math.abs(velX[_iParticleIdx]) > bounceThreshold && _iOldIntX != _iClampedIntX) {
								velX[_iParticleIdx] = -velX[_iParticleIdx];
							} else {
								velX[_iParticleIdx] = 0;
							}
						} else if (_iIntX > _iBounceRectXMax) {
							_iClampedIntX = _iBounceRectXMax;
							_bClamp = true;
							if (Math.abs(velX[_iParticleIdx]) > bounceThreshold && _iOldIntX != _iClampedIntX) {
								velX[_iParticleIdx] = -velX[_iParticleIdx];
							} else {
								velX[_iParticleIdx] = 0;
							}
						}
						if (_iIntY < _iBounceRectY) {
							_iClampedIntY = _iBounceRectY;
							_bClamp = true;
							if (Math.abs(velY[_iParticleIdx]) > bounceThreshold && _iOldIntY != _iClampedIntY) {
								velY[_iParticleIdx] = -velY[_iParticleIdx];
							} else {
								velY[_iParticleIdx] = 0;
							}
						} else if (_iIntY > _iBounceRectYMax) {
							_iClampedIntY = _iBounceRectYMax;
							_bClamp = true;
							if (Math.abs(velY[_iParticleIdx]) > bounceThreshold && _iOldIntY != _iClampedIntY) {
								velY[_iParticleIdx] = -velY[_iParticleIdx];
							} else {
								velY[_iParticleIdx] = 0;
							}
						}
						// After any clamp, both velocities are divided by bounceEnabled and the
						// position snaps to the clamped pixel, dropping its fraction.
						if (_bClamp) {
							velX[_iParticleIdx] /= bounceEnabled;
							velY[_iParticleIdx] /= bounceEnabled;
							posX[_iParticleIdx] = _iClampedIntX << FixedPoint.precisionShift;
							posY[_iParticleIdx] = _iClampedIntY << FixedPoint.precisionShift;
						}
					}
				}
				// Ages advance for delayed and live particles alike.
				age[_iParticleIdx] += _iElapsedTime;
				// On the step where the age first becomes positive, the particle is placed at
				// spawnRect x plus GLLib.random(0, width), and likewise for y, shifted into fixed
				// point (+ binds tighter than <<).
				if (_bIsDelayed && !isDelayed(_iParticleIdx)) {
					posX[_iParticleIdx] = spawnRect[0] + GLLib.random(0, spawnRect[2]) << FixedPoint.precisionShift;
					posY[_iParticleIdx] = spawnRect[1] + GLLib.random(0, spawnRect[3]) << FixedPoint.precisionShift;
				}
			}
		}
	}
}
