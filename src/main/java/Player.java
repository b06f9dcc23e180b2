import javax.microedition.lcdui.Graphics;

public final class Player extends Sprite {

	// ---- Item slot ----
	public        int      itemSlot = -1;
	public static Sprite[] items = new Sprite[1];

	// ---- Trail spawn pose index ----
	public int trailPose = 0;

	// ---- Shared sprites ----
	public static Sprite trailTemplate;
	public static Sprite arrowSprite;
	public static Sprite markerSprite;

	// ---- Layer number (tile codes 10-13) ----
	public static byte playerLayer;

	// ---- Input ----
	public int lastKeyCode;

	/** Index into startSpeeds while starting to move (state 12) */
	public int  startStep = 0;

	// ---- Start-up speed table ----
	// { straight, diagonal } speed pairs stepped through while starting to move (state 12)
	public static final byte[][] startSpeeds = {
		{1,1},{1,1},{2,1},{2,1},{2,1},
		{3,2},{3,2},{3,2},{3,2},
		{4,3},{4,3},{5,4}
	};

	// ---- Movement ----
	/** Countdown before auto-decelerate fires */
	public int  decelTimer  = 0;
	/** Movement flags bitmask */
	public int  moveFlags   = 0;
	/** Direction at which a running turn stops */
	public int  turnStopDir;
	/** Effect sprite that follows the player */
	public Sprite attachedSprite;
	/** Consecutive passes with moveResult 2 */
	public int  passStreak = 0;
	/** Run of passes through gates of the same type */
	public int  comboCount  = 0;
	/** Type of the last gate passed */
	public int  lastGateType = -1;
	/** Current speed tier (0-2) */
	public byte speedMode   = 0;
	/** Result of evaluateMove */
	public int  moveResult  = 0;
	/** Ticks of held input, drives the speed ramp */
	private int  holdTicks = 0;

	// ---- Point buffers ----
	public int[] curPt   = new int[2];
	public int[] nextPt  = new int[2];
	public int[] leadPt  = new int[2];
	public int[] frontPt = new int[2];

	/** Per-direction offset of the gate probe origin from the player position */
	public static final byte[][] probeOrigins = {
		{  0,  0 },
		{ 14,  2 },
		{ 11, 10 },
		{ 12, 16 },
		{  0, 14 },
		{ -8, 12 },
		{-11, 10 },
		{ -4,  3 }
	};

	// Four checkpoint pairs [cornerIndex][x=0,y=1]
	public static int[][] checkPoints = new int[4][2];

	// ---- Target ----
	public Sprite hitSprite  = null;
	public Gate   targetGate = null;

	// Persistent scratch buffers (avoid allocation per tick)
	public static int[] probeStart = new int[2];
	public static int[] probeEnd = new int[2];

	/** True when the last collision probe hit something */
	public boolean isHit  = false;
	public boolean isStop = false;
	public Sprite  hitDest = null;
	/** Countdown for the attached effect sprite */
	public int effectTicks  = 0;
	/** Tick counter for the scripted turns of stage 5 */
	public static int scriptTurnTicks = 0;

	/**
	 * Maps direction -> {dx, dy} end point of the collision probe segment.
	 */
	public static final byte[][] collisionCheckOffsets = {
		{  0, -12 },
		{ 17, -17 },
		{ 12,  10 },
		{ 17,  17 },
		{  0,  12 },
		{-17,  17 },
		{-12,  10 },
		{-17, -17 }
	};

	/**
	 * Per-direction arrays of corner offsets used to build a sprite's 4 check points.
	 * Pairs of (x,y) deltas relative to the sprite position.
	 */
	public static final byte[][] collisionOffsetsByDir = {
		{ 0,-3, 0,16, -3,16,  3,16 },
		{-14,14, 6, 0, -16,10,-8,14 },
		{-16,10, 16,10, -16,8,-16,12 },
		{-14,-8, 6,12, -16,-5,-12,-12},
		{ 0,-6, 0,12,  -3,-6,  3,-6 },
		{-6,12, 14,-8,  10,-10, 16,-3 },
		{-16,10, 16, 10, -16,  8,-16,12 },
		{ 14,14,-6, 0, 16,10,  8,14 }
	};

	// =========================================================================
	//  Constructor
	// =========================================================================

	public Player() {}

	// =========================================================================
	//  Setup on placement
	// =========================================================================

	@Override
	public final void init() {
		super.init();

		// The 0x40 flag is cleared when the player is placed.
		flags &= ~0x40;

		// Derive the facing direction from the idle animation and its flip bit
		if (animId == 10 && (flags & 0x1) == 0) {
			direction = 0;
		} else if (animId == 11 && (flags & 0x1) == 0) {
			direction = 1;
		} else if (animId == 12 && (flags & 0x1) == 0) {
			direction = 2;
		} else if (animId == 13 && (flags & 0x1) == 0) {
			direction = 3;
		} else if (animId == 14 && (flags & 0x1) == 0) {
			direction = 4;
		} else if (animId == 13 && (flags & 0x1) != 0) {
			direction = 5;
		} else if (animId == 12 && (flags & 0x1) != 0) {
			direction = 6;
		} else if (animId == 11 && (flags & 0x1) != 0) {
			direction = 7;
		}

		// Reset counters
		passStreak = 0;
		// moveFlags starts empty. In stage 5 it is immediately refilled with 4 and
		// 0x40, which block the start of movement and gate passing.
		moveFlags = 0;

		// Stage 5: the player is driven by a script, input is locked
		if (Game.activeLayer == 5) {
			moveFlags |= 4;
			moveFlags |= 0x40;
			speedMode = 1;

			setState((byte) 1);

			// Cycle pose frame, wrapping within Game.animations[0].frames.length
			pose++;
			if (pose >= Game.animations[0].frames.length) {
				pose = 0;
			}
		}

		playerLayer = 0;
	}

	// =========================================================================
	//  Derive marker position from the target gate's side
	// =========================================================================

	private int[] getGatePosition() {
		int x = 0, y = 0;
		if (targetGate != null) {
			if (targetGate.side == 0) {
				x = targetGate.centerX;
				// The sum reduces to posY - 20, so on side 0 the marker sits on the gate's center
				// column, 20 px above the player.
				y = targetGate.posY + (posY - 20 - targetGate.posY);
			} else if (targetGate.side == 1) {
				x = posX;
				y = targetGate.posY - 15;
			} else if (targetGate.side == 2) {
				x = targetGate.centerX - 10;
				y = targetGate.posY + 10;
			} else if (targetGate.side == 3) {
				x = targetGate.centerX + 10;
				y = targetGate.posY + 10;
			}
		}
		int[] result = new int[2];
		result[0] = x;
		result[1] = y;
		return result;
	}

	/** Refresh curPt and nextPt, plus the lead and front points if a gate is in range. */
	public final void updateCollisionPoints() {
		// Current position offset by the direction-specific probe origin
		curPt[0] = posX   + probeOrigins[direction][0];
		curPt[1] = posY   + probeOrigins[direction][1];

		// Next position: push 54 px in facing direction
		nextPt[0] = curPt[0] + dirDx[direction] * 54;
		nextPt[1] = curPt[1] + dirDy[direction] * 54;

		// Even directions reach 54 px, odd (diagonal) ones 38 px
		if (direction % 2 == 0) {
			nextPt[0] = curPt[0] + dirDx[direction] * 54;
			nextPt[1] = curPt[1] + dirDy[direction] * 54;
		} else {
			nextPt[0] = curPt[0] + dirDx[direction] * 38;
			nextPt[1] = curPt[1] + dirDy[direction] * 38;
		}

		// Scan all sprites for a gate that crosses the current→next segment
		targetGate = null;
		// Every gate is tested and the last one in sprite order that crosses the segment wins.
		// Only sprites flagged 0x100 are cast to Gate.
		for (int i = 0; i < Game.sprites.length; i++) {
			Sprite s = Game.sprites[i];
			if ((s.flags & 0x100) != 0) {
				Gate gate = (Gate) s;
				if (Game.segmentsIntersect(gate.lineStart, gate.lineEnd, curPt, nextPt)) {
					targetGate = gate;
				}
			}
		}

		if (targetGate != null) {
			// On even directions the lead point reaches sizes[0] + sizes[1] along the facing and
			// the front point sizes[0]. On diagonals they use sizes[2] + sizes[3] and sizes[2].
			int straightLead = Gate.sizes[0] + Gate.sizes[1];
			int diagonalLead   = Gate.sizes[2] + Gate.sizes[3];

			byte straightFront = Gate.sizes[0];
			byte diagonalFront = Gate.sizes[2];

			if (direction % 2 == 0) {
				leadPt[0] = curPt[0] + dirDx[direction] * straightLead;
				leadPt[1] = curPt[1] + dirDy[direction] * straightLead;
				frontPt[0] = curPt[0] + dirDx[direction] * straightFront;
				frontPt[1] = curPt[1] + dirDy[direction] * straightFront;
			} else {
				leadPt[0] = curPt[0] + dirDx[direction] * diagonalLead;
				leadPt[1] = curPt[1] + dirDy[direction] * diagonalLead;
				frontPt[0] = curPt[0] + dirDx[direction] * diagonalFront;
				frontPt[1] = curPt[1] + dirDy[direction] * diagonalFront;
			}
		}
	}

	// =========================================================================
	//  Pass the target gate and score the result
	// =========================================================================

	public final void passTargetGate() {
		arrowSprite.copyAt(curPt[0], curPt[1], arrowSprite.flags, 0).setAnim(direction);
		if (0 == moveResult) {
			Game.lastResult = 0;
			Game.effectCounters[1] = 1;
			// Counters and event flags count only the first pass through a gate.
			if (targetGate.passes == 0 && (moveFlags & 1) == 0) {
				Game.levelCounters[1]++;
				Game.effectCounters[4] = 1;
			}
			passStreak = 0;
			Game.flashTimer = 0;
			if (Game.activeLayer == 8 || Game.activeLayer == 9 || Game.activeLayer == 10) {
				Game.effectCounters[5] = 1;
			}
			if ((moveFlags & 1) == 0) {
				targetGate.passes++;
			}

		} else if (2 == moveResult) {
			// Gates with no type (attributes[3] == -1) break the combo.
			if (targetGate.passes == 0) {
				if (targetGate.attributes[3] == -1) {
					comboCount = 0;
				} else {
					if (lastGateType == targetGate.attributes[3]) {
						comboCount++;
					} else {
						comboCount = 1;
					}
					lastGateType = targetGate.attributes[3];
				}
				// A second consecutive gate of the same type counts in counters[2], a third in
				// counters[3]. Longer runs count in neither.
				if (comboCount == 2) {
					Game.levelCounters[2]++;
				} else if (comboCount == 3) {
					Game.levelCounters[3]++;
				}
				Game.levelCounters[0]++;
				Game.effectCounters[4] = 1;
			}
			Game.playSound(0, 1);
			passStreak++;
			Game.flashTimer = 0;
			if (Game.activeLayer == 8 || Game.activeLayer == 9 || Game.activeLayer == 10) {
				Game.effectCounters[5] = 1;
			}
			targetGate.passes++;

		} else if (1 == moveResult) {
			if (targetGate.passes == 0) {
				Game.levelCounters[1]++;
				Game.effectCounters[4] = 1;
			}

			passStreak = 0;
			Game.flashTimer = 0;
			if (Game.activeLayer == 8 || Game.activeLayer == 9 || Game.activeLayer == 10) {
				Game.effectCounters[5] = 1;
			}
			targetGate.passes++;
		}
		setState((byte) 2);
	}

	// =========================================================================
	//  Apply a directional move step: sets animation and velocity
	// =========================================================================

	public final void applyMoveMode(int animDir, int mode, int facing) {
		int base  = 0;
		byte straightSpeed = 0;
		byte diagonalSpeed = 0;

		if (mode == 0) {
			base = 10; straightSpeed = 0; diagonalSpeed = 0;
		} else if (mode == 1) {
			base = 0; straightSpeed = 4; diagonalSpeed = 3;
		} else if (mode == 2) {
			base = 0; straightSpeed = 6; diagonalSpeed = 4;
		} else if (mode == 10) {
			base = 5;
			if (moveResult == 0 && (moveFlags & 1) != 0) {
				straightSpeed = 3; diagonalSpeed = 2;
			} else {
				straightSpeed = 7; diagonalSpeed = 5;
			}
			// Longer step when canPassAhead found an obstacle that can be cleared
			if (doubleStep) {
				// Example: the normal 7/5 becomes 10/7. Clearing the flag makes the bonus apply to
				// one call only.
				straightSpeed += 3; diagonalSpeed += 2;
				doubleStep = false;
			}
		} else if (mode == 12) {
			base = 5; straightSpeed = 4; diagonalSpeed = 3;
		}

		if ((facing & 0x1) == 1) {
			int anim;
			if (animDir < 0 || animDir > 4) {
				// Directions 5 to 7 reuse the animations for 3 to 1 with the sprite flipped.
				// Example: animDir 5 gives mirror 3.
				int mirror = 8 - animDir;
				flags |= 1;              // flipped sprite
				anim = base + mirror;
			} else {
				flags &= ~1;            // normal sprite
				anim = base + animDir;
			}
			if (animId != anim) {
				setAnim(anim);
			}
		}

		setVelocityDir(direction, straightSpeed, diagonalSpeed);

		if ((moveFlags & 2) != 0) {
			velX = 0; velY = 0;
		}
	}

	// =========================================================================
	//  Align a sprite to a target direction, updating flip + animation
	// =========================================================================

	/**
	 * Turn sprite to targetDir, updating the flip bit and animation.
	 * @param useReverse 1 = use the flipped sprite
	 */
	public static void alignSprite(Sprite s, int targetDir, int handle, int useReverse) {
		// Handle 16 steps one frame per direction, handle 15 two
		int half = 0;
		if (handle == 16) {
			half = 0;
		} else if (handle == 15) {
			half = 1;
		}

		int frameIdx;
		if (useReverse == 1) {
			// Flipped sequence: direct frame index
			s.flags |= 1;
			frameIdx = targetDir;
			// Handle 15 uses two frames per direction, so the frame index is doubled.
			s.playAnim(handle, frameIdx * getStepScale(half));
		} else {
			// Normal sequence: frame = 8 - targetDir (wrapping)
			int fi;
			// Example: targetDir 3 gives frame 5. Direction 0 stays at frame 0.
			if (targetDir == 0) {
				fi = 0;
			} else {
				fi = 8 - targetDir;
			}
			s.flags &= ~1;
			s.playAnim(handle, fi * getStepScale(half));
		}
	}

	// =========================================================================
	//  Turn-direction helpers (static, pure arithmetic)
	// =========================================================================

	/**
	 * Number of direction steps from→to, with wraparound.
	 * dir=0: counting downward; dir=1: counting upward.
	 */
	private static int computeTurnDistance(int dir, int from, int to) {
		// Example with dir 0, from 1 and to 7: diff is -6, so the result is 1 + (8 - 7) = 2 steps
		// downward. From 6 to 2 gives diff 4, so 4 steps.
		int diff = from - to;
		int result = 0;
		if (dir == 0) {
			if (diff >= 0) {
				result = diff;
			} else {
				result = from + (8 - to);
			}
		} else if (dir == 1) {
			if (diff <= 0) {
				result = -diff;
			} else {
				result = 8 - from + to;
			}
		}
		return result;
	}

	public static int getStepScale(int half) {
		if (half == 0) {
			return 1;
		}
		return 2;
	}

	/**
	 * Animation frame at which a turn toward target is complete.
	 * @param dir    turn direction (0 or 1)
	 * @param target target direction; 0 ends at once
	 * @param speed  speed tier; above 0 the cost is doubled
	 */
	private static int computeTurnCost(int dir, int target, int speed) {
		// Example: dir 0, target 6 and speed 1 give |6 - 8| = 2, doubled to 4. Speed 0 would end
		// the turn at frame 2.
		if (target == 0) {
			return 0;
		}
		int base;
		if (dir == 0) {
			base = 8;
		} else {
			base = 0;
		}
		int result = Math.abs(target - base);
		if (speed == 0) {
			return result;
		}
		return result << 1;
	}

	/**
	 * turnDir -1 finishes the running turn, else starts a turn in turnDir
	 * that stops at finalDir.
	 */
	private void handleTurn(int turnDir, int finalDir) {
		if (turnDir == -1) {
			int cost = computeTurnCost(turnSign, turnTarget, speedMode);
			if (frameTick == cost) {
				turnSign = -1;
				if ((moveFlags & 0x80) != 0) {
					speedMode = 0;
				}
				if (speedMode == 0) {
					setState((byte) 0);
					return;
				}
				setState((byte) 1);
				return;
			}
			setState((byte) 6);
			return;
		}
		if (turnDir == 1) {
			turnTarget = Sprite.wrapDirection(direction, 1);
		} else {
			turnTarget = Sprite.wrapDirection(direction, -1);
		}
		turnSign = turnDir;
		turnStopDir = finalDir;
		setState((byte) 5);
	}

	// =========================================================================
	//  Speed ramp: increases speedMode based on how long input is held
	// =========================================================================

	private void stepSpeedUp() {
		holdTicks++;
		// speedMode rises on the 1st and 10th held tick and is capped at 2. The caller only
		// invokes this while speedMode is below 1.
		if (holdTicks == 1) { speedMode++; }
		else if (holdTicks == 10) { speedMode++; }
		if (speedMode > 2) { speedMode = 2; }
		applyMoveMode(direction, speedMode, 7);
	}

	// =========================================================================
	//  State machine
	// =========================================================================

	public final void setState(byte newState) {
		switch (newState) {
			case 12:
				// Start moving: ramp up through startSpeeds
				speedMode = 1;
				startStep = 0;
				Sprite.applyDirFrame(this, 0, 8);
				break;

			case 5:
				// Start a turn
				int turnAnim = 0;
				if (speedMode == 0) {
					turnAnim = 16;
				} else if (speedMode == 1 || speedMode == 2) {
					turnAnim = 15;
				}
				if (turnSign == 1) {
					// Flipped sequence
					flags |= 1;
					// At speedMode 1 or 2 the frame index is doubled because turn animation 15 has
					// two frames per direction.
					playAnim(turnAnim, direction * getStepScale(speedMode));
				} else {
					int frameIdx = 0;
					if (direction != 0) {
						frameIdx = 8 - direction;
					}
					flags &= ~1;
					playAnim(turnAnim, frameIdx * getStepScale(speedMode));
				}
				// The frame is chosen from the old direction before direction moves one step.
				if (turnSign == 1) {
					direction = Sprite.wrapDirection(direction, 1);
				} else {
					direction = Sprite.wrapDirection(direction, -1);
				}
				applyMoveMode(direction, speedMode, 6);
				break;

			case 0:
				// Settled idle
				itemSlot = -1;
				speedMode = 0;
				applyMoveMode(direction, 0, 7);
				break;

			case 1:
				// Walk / run
				applyMoveMode(direction, speedMode, 1);
				break;

			case 2:
				// Passing the target gate
				targetGate.flags |= 0x40;
				applyMoveMode(direction, 10, 7);
				break;

			case 7:
				// Action with no gate in reach
				Sprite.applyDirFrame(this, 5, 8);
				break;

			case 8:
				effectTicks = 0;
				if (targetGate != null) {
					targetGate.flags |= 0x40;
				}
				Sprite.applyDirFrame(this, 17, 8);
				break;

			case 9:
				Sprite.applyDirFrame(this, 22, 8);
				break;

			default:
				break;
		}
		state = newState;
	}

	// =========================================================================
	//  Trail particle spawn
	// =========================================================================

	private void spawnTrail() {
		if (trailPose == -1 || (moveFlags & 2) != 0) return;
		if (speedMode != 1 || Game.animFrame % 40 != 0) return;

		// Spawn a trail particle behind the player based on facing direction
		int trailX = 0, trailY = 0;
		if (direction == 0) {
			trailX = posX; trailY = posY + 20;
		} else if (direction == 1) {
			trailX = posX - 14; trailY = posY + 14;
		} else if (direction == 2) {
			trailX = posX - 20; trailY = posY;
		} else if (direction == 3) {
			trailX = posX - 14; trailY = posY - 14;
		} else if (direction == 4) {
			trailX = posX; trailY = posY - 20;
		} else if (direction == 5) {
			trailX = posX + 14; trailY = posY - 14;
		} else if (direction == 6) {
			trailX = posX + 20; trailY = posY;
		} else if (direction == 7) {
			trailX = posX + 14; trailY = posY + 14;
		}

		Sprite trail = trailTemplate.copyAt(trailX, trailY, flags, 0);
		trail.pose = trailPose;
		trail.velX = 0;
		trail.velY = 0;
	}

	// =========================================================================
	//  Per-tick update — full player state machine
	// =========================================================================

	@Override
	public final void tick() {
		// --- Pre-checks ---
		advanceFrame();
		spawnTrail();              // spawn trail particle if moving

		// --- Stage 5: scripted random turns ---
		if (Game.activeLayer == 5) {
			scriptTurnTicks++;
			// A scripted turn is picked only every 22nd tick and never while a turn (state 5 or 6)
			// is running.
			if (state != 5 && state != 6 && scriptTurnTicks % 22 == 0) {
				// nextInt() % 2 can be -1, 0 or 1. A -1 still gives dir 1 and falls to dist 1, so
				// dist is 1 about three times in four and 2 about one time in four.
				int dir = (Game.random.nextInt() % 2 == 0) ? 0 : 1;
				int absVal = Game.random.nextInt() % 2;
				int dist;
				if (absVal == 0) {
					dist = 1;
				} else if (absVal == 1) {
					dist = 2;
				} else {
					dist = 1;
				}
				turnSign = dir;
				if (turnSign == 0) {
					turnTarget = Sprite.wrapDirection(direction, -dist);
				} else {
					turnTarget = Sprite.wrapDirection(direction, dist);
				}
				setState((byte) 5);
				return;
			}
		}

		// --- Speed decay ---
		if (decelTimer-- <= 0 && speedMode == 2) {
			speedMode = 1;
		}

		// Snapshot position for rollback on collision
		short prevX = posX;
		short prevY = posY;

		switch (state) {

			// ---- State 12: Start moving ----
			case 12:
				// Steps through the 12 table rows one per tick, then hands over to state 1.
				if (startStep < startSpeeds.length) {
					setVelocityDir(direction, startSpeeds[startStep][0], startSpeeds[startStep][1]);
					startStep++;
					move(false, true);
					Game.setCameraTarget(posX, posY);
				} else {
					setState((byte) 1);
				}
				break;

			// ---- State 0: Idle — wait for input ----
			case 0: {
				int newDir = -1;
				if (Game.isActionPressed(65, false)) {
					lastKeyCode = 65; newDir = 0;
				} else if (Game.isActionPressed(128, false)) {
					lastKeyCode = 128; newDir = 1;
				} else if (Game.isActionPressed(1032, false)) {
					lastKeyCode = 1032; newDir = 2;
				} else if (Game.isActionPressed(8192, false)) {
					lastKeyCode = 8192; newDir = 3;
				} else if (Game.isActionPressed(4098, false)) {
					lastKeyCode = 4098; newDir = 4;
				} else if (Game.isActionPressed(2048, false)) {
					lastKeyCode = 2048; newDir = 5;
				} else if (Game.isActionPressed(260, false)) {
					lastKeyCode = 260; newDir = 6;
				} else if (Game.isActionPressed(32, false)) {
					lastKeyCode = 32; newDir = 7;
				}
				if (newDir != -1) {
					direction = newDir;
					// If input not locked, start moving
					if ((moveFlags & 4) == 0) {
						setState((byte) 12);
					}
				}
				Game.setCameraTarget(posX, posY);
			}
			break;

			// ---- State 1: Walking / running ----
			case 1: {
				int newDir = -1;
				if (Game.isActionPressed(65, false)) {
					lastKeyCode = 65; newDir = 0;
				} else if (Game.isActionPressed(128, false)) {
					lastKeyCode = 128; newDir = 1;
				} else if (Game.isActionPressed(1032, false)) {
					lastKeyCode = 1032; newDir = 2;
				} else if (Game.isActionPressed(8192, false)) {
					lastKeyCode = 8192; newDir = 3;
				} else if (Game.isActionPressed(4098, false)) {
					lastKeyCode = 4098; newDir = 4;
				} else if (Game.isActionPressed(2048, false)) {
					lastKeyCode = 2048; newDir = 5;
				} else if (Game.isActionPressed(260, false)) {
					lastKeyCode = 260; newDir = 6;
				} else if (Game.isActionPressed(32, false)) {
					lastKeyCode = 32; newDir = 7;
				}

				// Phase 1: if a direction is held, compute transition
				if (newDir != -1) {
					// Counts steps downward. Up to 4 turns downward, more turns upward. Example:
					// facing 2 and pressing 4 gives 2 + (8 - 4) = 6, so the turn goes upward.
					int dist = computeTurnDistance(0, direction, newDir);
					if (dist == 0) {
						// Same direction — speed up if not locked
						if ((moveFlags & 4) == 0 && speedMode < 1) {
							stepSpeedUp();
						}
					} else if (dist == 4) {
						handleTurn(0, newDir);   // half turn
						break;
					} else if (dist < 4) {
						handleTurn(0, newDir);
						break;
					} else {
						handleTurn(1, newDir);
						break;
					}
				}

				// Phase 2: stop key — back to idle if not locked
				if (Game.isActionPressed(16, false) && (moveFlags & 4) == 0) {
					setState((byte) 0);
					break;
				}

				// Phase 3: gate interaction
				if ((moveFlags & 0x100) == 0
						&& Game.isActionPressed(262656, true)) {
					if ((moveFlags & 0x40) == 0) {
						if (-2 != evaluateMove() && targetGate != null) {
							passTargetGate();
						} else if (targetGate == null) {
							setState((byte) 7);
						}
					}
					if (state == 2 || state == 7) {
						break;
					}
				}

				// Phase 4: reset holdTicks when not holding input
				if (!Game.hasPendingActions(false)) {
					holdTicks = 0;
				}

				// Phase 5: probe features under the player
				byte feat = Game.getTileFlags(posX, posY, true, 63);
				if (feat == 2) {
					trailPose = -1;
					itemSlot = 0;
				} else {
					if (feat == 0) {
						trailPose = 0;
						itemSlot = -1;
					} else {
						if (feat == 8) {
							trailPose = 1;
							itemSlot = -1;
						} else if (feat == 9) {
							trailPose = 2;
							itemSlot = -1;
						}
					}
				}

				// Move and camera
				move(false, true);
				Game.setCameraTarget(posX, posY);
			}
			break;

			// ---- State 2: Passing a gate ----
			case 2:
				move(false, false);
				Game.setCameraTarget(posX, posY);

				// Animation event frames
				if (moveResult == 2) {
					if (frameTick == 5) {
						Sprite marker = spawnMarker();
						if (comboCount == 2) {
							marker.setAnim(2);
						} else if (comboCount == 3) {
							marker.setAnim(3);
						} else {
							marker.setAnim(0);
						}
					}
				} else if (moveResult == 1) {
					if (targetGate.state != 2) {
						targetGate.setState((byte) 1);
					}
					if (frameTick == 5) {
						int[] pos = getGatePosition();
						markerSprite.copyAt(pos[0], pos[1], markerSprite.flags, 0);
					}
					if (frameTick == 5) {
						spawnMarker().setAnim(1);
					}
				} else {
					if (targetGate.state != 2) {
						targetGate.setState((byte) 1);
					}
					if ((moveFlags & 1) != 0) {
						if (frameTick == 8) {
							setState((byte) 8);
							break;
						}
					} else {
						if (frameTick == 3) {
							int[] pos = getGatePosition();
							markerSprite.copyAt(pos[0], pos[1], markerSprite.flags, 0);
						}
						if (frameTick == 5) {
							spawnMarker().setAnim(1);
						}
					}
				}

				if (animDone) {
					if (moveResult == 0) {
						effectTicks = 34;
						moveFlags |= 1;
						// A clean pass (result 0) attaches an effect for 34 ticks and sets
						// moveFlags bit 1. That bit changes the next pass's speed and scoring.
						attachedSprite = Game.effectSource.copyAt(posX, posY, 648, 0);
						attachedSprite.setAnim(0);
					}
					targetGate.flags &= ~0x40;
					targetGate = null;
					setState((byte) 1);
				}
				break;

			// ---- State 5: Turning — executing a key-held turn ----
			case 5:
				if (!Game.isActionPressed(lastKeyCode, false) && direction == turnTarget) {
					// Releasing the key ends the turn only once the current target has been
					// reached.
					handleTurn(-1, -1);
					break;
				}
				if (direction == turnStopDir) {
					// There is no break here, so the step and movement below still run this tick
					// after handleTurn has changed state.
					handleTurn(-1, -1);
				}
				// Direction advances every frame at speed 0 and every second frame at speeds 1 and
				// 2, matching the frame scale used in setState(5).
				if (frameTick % getStepScale(speedMode) == 0) {
					// Phase 1: extend the turn target while the key is held
					if (Game.isActionPressed(lastKeyCode, false)) {
						if (turnSign == 1) {
							turnTarget = Sprite.wrapDirection(direction, 1);
						} else {
							turnTarget = Sprite.wrapDirection(direction, -1);
						}
					}
					// Phase 2: advance toward target direction
					if (turnTarget != direction) {
						if (turnSign == 1) {
							direction = Sprite.wrapDirection(direction, 1);
						} else {
							direction = Sprite.wrapDirection(direction, -1);
						}
					}
					applyMoveMode(direction, speedMode, 6);
				}
				// Phase 3: move
				move(false, true);
				Game.setCameraTarget(posX, posY);
				break;

			// ---- State 6: Finishing a requested turn ----
			case 6: {
				int cost = computeTurnCost(turnSign, turnTarget, speedMode);
				if (frameTick == cost) {
					// Turn complete
					turnSign = -1;
					direction = turnTarget;
					if ((moveFlags & 0x80) != 0) {
						speedMode = 0;
					}
					if (speedMode == 0) {
						setState((byte) 0);
					} else {
						setState((byte) 1);
					}
				} else {
					// Still turning — update direction at intervals
					if (frameTick % getStepScale(speedMode) == 0) {
						if (turnSign == 1) {
							direction = Sprite.wrapDirection(direction, 1);
						} else {
							direction = Sprite.wrapDirection(direction, -1);
						}
					}
					move(false, true);
					Game.setCameraTarget(posX, posY);
				}
			}
			break;

			// ---- State 7: Action without a gate ----
			case 7:
				move(false, true);
				Game.setCameraTarget(posX, posY);
				if (animDone) {
					setState((byte) 1);
				}
				break;

			// ---- State 8 ----
			case 8:
				if (frameTick <= 8 && (moveFlags & 2) == 0) {
					if (Game.player.hitSprite != null) {
						move(false, true);
					} else {
						move(false, false);
					}
					Game.setCameraTarget(posX, posY);
				}
				if (animDone) {
					// Ending state 8 with no hitSprite raises alert code 1.
					if (Game.player.hitSprite == null) {
						Game.lastResult = 1;
						Game.effectCounters[1] = 1;
					}
					if (targetGate != null) {
						targetGate.flags &= ~0x40;
					}
					setState((byte) 9);
				}
				break;

			default:
				break;
		}

		// --- Attached sprite update ---
		if ((moveFlags & 1) != 0) {
			attachedSprite.advanceFrame();
			attachedSprite.posX = posX;
			attachedSprite.posY = posY;
			// Post-decrement: starting from 34, the effect ends on the 35th pass. It also ends as
			// soon as the player's 0x200 flag is cleared.
			if (effectTicks-- <= 0 || (flags & 0x200) == 0) {
				effectTicks = 0;
				moveFlags &= ~1;
				attachedSprite.flags &= ~0x200;
				attachedSprite.flags |=  0x8000;
			}
		}

		// --- Collision post-check ---
		for (int i = 0; i < Config.checkLevels.length; i++) {
			if (Game.activeLayer == Config.checkLevels[i]) {
				if (state != 2) {
					if (checkCollision(this, direction) != 1) {
						isHit = false;
						// A clear probe returns here and skips the break, leaving isHit false.
						return;
					}
					isHit = true;
					// isHit was just set, so this rolls back to the snapshot unless isStop is set.
					if (!isHit || !isStop) {
						posX = prevX;
						posY = prevY;
						return;
					}
				}
				// Only the first stage entry that matches is used.
				break;
			}
		}
	}

	// =========================================================================
	//  Draw — render player, then the held item if present
	// =========================================================================

	@Override
	public final void draw(Graphics g) {
		drawFrame(g, false);
		// Only slot 0 is ever assigned here (on feature 2), matching the single-entry items array.
		if (itemSlot != -1 && state != 8 && state != 9) {
			// The item copies the player's flags and current frame so it flips and animates in
			// step with the player.
			items[itemSlot].flags = flags;
			items[itemSlot].setAnimAt(animId, frameTick, posX, posY);
			items[itemSlot].drawFrame(g, false);
		}
	}

	// =========================================================================
	//  Static collision utilities
	// =========================================================================

	private static int[][] buildCheckPoints(int dir, int px, int py) {
		// checkPoints is a shared static buffer and is overwritten on every call. Callers must use
		// it before the next call.
		for (int k = 0; k < 4; k++) {
			checkPoints[k][0] = px + collisionOffsetsByDir[dir][k << 1];
		}
		for (int k = 0; k < 4; k++) {
			checkPoints[k][1] = py + collisionOffsetsByDir[dir][(k << 1) + 1];
		}
		return checkPoints;
	}

	/**
	 * Test the probe segment of s in the given direction against the check
	 * edges of every solid sprite.
	 * Returns 1 if blocked, -1 if clear.
	 */
	public static int checkCollision(Sprite s, int direction) {
		short px = s.posX;
		short py = s.posY;

		probeStart[0] = px;
		probeStart[1] = py;
		probeEnd[0] = px + collisionCheckOffsets[direction][0];
		probeEnd[1] = py + collisionCheckOffsets[direction][1];

		// Directions 2 and 6 start the probe 10 px lower
		if (direction == 2 || direction == 6) {
			// Directions 2 and 6 start the probe 10 px below the position. Their end point is also
			// offset by 10 px in y in collisionCheckOffsets.
			probeStart[1] = py + 10;
		}

		for (int i = 0; i < Game.actorCount; i++) {
			Sprite src = Game.actorList[i];
			if (src != null && (src.kind == 48 || src.kind == 0) && s != src) {
				buildCheckPoints(src.direction, src.posX, src.posY);
				// Two edges are tested: points 0 to 1 and points 2 to 3. Any crossing blocks the
				// probe.
				if (Game.segmentsIntersect(probeStart, probeEnd, checkPoints[0], checkPoints[1])) {
					return 1;
				}
				if (Game.segmentsIntersect(probeStart, probeEnd, checkPoints[2], checkPoints[3])) {
					return 1;
				}
			}
		}
		return -1;
	}

	/**
	 * Sample the shape ahead at passing speed; if the point ahead is blocked
	 * but the point just beyond is clear, flag a longer step.
	 * Returns 1 if the way is blocked.
	 */
	public final int canPassAhead() {
		short px = posX;
		short py = posY;

		short passAnimStart   = Sprite.animStarts[animSet][5];
		short passAnimEnd = Sprite.animStarts[animSet][6];
		int passFrames = passAnimEnd - passAnimStart;

		byte savedX = velX;
		byte savedY = velY;
		// Probes at the passing speed (7, 5) that applyMoveMode mode 10 uses. The real velocity
		// is restored on every return path.
		setVelocityDir(direction, 7, 5);

		// passFrames is the frame count between animation starts 5 and 6, so this is where that many
		// frames at passing speed would end.
		int wx = px + passFrames * velX;
		int wy = py + passFrames * velY;

		if (sampleShapeBit(wx, wy) == 1) {
			// The second sample is two more velocity steps beyond the first.
			int sx = wx + 2 * velX;
			int sy = wy + 2 * velY;
			velX = savedX; velY = savedY;
			if (sampleShapeBit(sx, sy) == 0) {
				// Consumed by the next mode-10 applyMoveMode, which raises the speed from 7/5 to
				// 10/7 and clears the flag.
				doubleStep = true;
				return 0;
			}
			return 1;
		}
		velX = savedX; velY = savedY;
		return 0;
	}

	/** Set by canPassAhead when the next gate step has to be longer */
	public static boolean doubleStep = false;

	// =========================================================================
	//  Direction validation: does player face across the gate?
	// =========================================================================

	public final int checkGateFacing() {
		// Each gate side accepts only the two opposite directions that cross it. Any other facing
		// rejects the pass.
		if (targetGate.side == 0) {
			if (direction != 2 && direction != 6) return -2;
		} else if (targetGate.side == 1) {
			if (direction != 0 && direction != 4) return -2;
		} else if (targetGate.side == 2) {
			if (direction != 3 && direction != 7) return -2;
		} else if (targetGate.side == 3) {
			if (direction != 5 && direction != 1) return -2;
		}
		return -1;
	}

	/**
	 * Evaluate passing the gate ahead.
	 * Returns -2 if no gate can be passed, or sets moveResult and returns 0/1/2.
	 */
	public final byte evaluateMove() {
		updateCollisionPoints();

		if (targetGate == null) return -2;

		if (checkGateFacing() == -2) return -2;

		// Blocked ahead
		if (canPassAhead() == 1) return -2;

		// Gate not reached by the lead point
		if (!Game.segmentsIntersect(targetGate.lineStart, targetGate.lineEnd, curPt, leadPt)) {
			moveResult = 1;
			return 1;
		}
		// Gate not reached by the front point
		if (!Game.segmentsIntersect(targetGate.lineStart, targetGate.lineEnd, curPt, frontPt)) {
			moveResult = 2;
			return 2;
		}
		moveResult = 0;
		return 0;
	}

	/** Spawn a gate marker effect above the player. */
	private Sprite spawnMarker() {
		Sprite gateEffect = Game.boardPanel.copyAt(posX, posY - 20, Game.boardPanel.flags, 0);
		gateEffect.timer = 10;
		// Clamp marker to the play-field bounds with small margins
		if (gateEffect.posX < Game.cameraX + 62) {
			gateEffect.posX = (short)(Game.cameraX + 62);
		}
		// Together with the left clamp this keeps posX between Game.cameraX + 62 and Game.cameraX + 66.
		if (gateEffect.posX > Game.cameraX + 128 - 62) {
			gateEffect.posX = (short)(Game.cameraX + 128 - 62);
		}
		if (gateEffect.posY < Game.cameraY + 10) {
			gateEffect.posY = (short)(Game.cameraY + 10);
		}
		return gateEffect;
	}
}
