/*
 * Simulates and draws one racer on a track built from a tile map and a curved trail of segments
 * held in RaceCanvas; car 0 reads the keys and the others steer themselves. stepCar advances a car
 * through a fixed chain: sense the tiles under it, run fall and respawn timers, react to hazard
 * tiles, adjust rubber-band caps, age and spawn skid particles, move, locate itself on the trail
 * and between lanes, pick a lane, steer, and finally change speed. Static methods act on all cars
 * in RaceCanvas.cars together: checkCollisions pairs them for contact, overtaking and blocking,
 * and the sort methods order them. Positions and velocities are 16.16 fixed point, headings run
 * 0-31 with 12 along +x, and 1536 is the lowest riding speed on most paths.
 */
package app.race;

import javax.microedition.lcdui.Graphics;

public final class Car implements GameConstants {

    // Acceleration per speed band (0-9).
    private static final short[] accelerationTable = { 35, 27, 20, 20, 16, 16, 16, 12, 12, 12 };
    /**
     * Respawn delay in phase 1: updateTimers sets it to 10 and counts it down before a respawn is
     * tried.
     */
    public byte countdown;
    /**
     * Boost bit (bit 7) of the last segment whose surface value was nonzero.
     */
    private byte boostFlag;
    /**
     * Set to 13 by initCar; an averageSteer above it counts as over-steering in a curve.
     */
    private short raceFlag;
    public short averageSteer;
    /**
     * 0, or 6 or 8 from markBlocked; checkCollisions clears and rebuilds it on every call.
     */
    public byte blockLevel;
    /**
     * Fastest lapTime so far; Integer.MAX_VALUE until a lap has been timed.
     */
    public int bestLap;
    /**
     * Bit 8 of the segment flags; 1 makes AI cars brake toward targetSpeed.
     */
    private byte brakeZone;
    /**
     * Speed an AI car brakes down to in a brake zone, worked out in adjustSpeed.
     */
    private short speedLimit;
    /**
     * Per-segment speed decoded by loadSegmentData.
     */
    private short targetSpeed;
    public byte index;
    public byte steerKey;
    /**
     * 0 normal, 1 pulled up from one place behind the player, 2 held back one place ahead;
     * recomputed each step for AI cars.
     */
    private byte rubberBand;
    /**
     * 1 asks drawTrackMarks to draw one brake mark for this car.
     */
    public byte pendingAction;
    // Unit steps (x, y) for the eight compass directions.
    private static final byte[] headingDeltas = { -1, 1, 0, 1, 1, 1, 1, 0, 1, -1, 0, -1, -1, -1, -1, 0 };
    public short screenX;
    public short screenY;
    /**
     * World position in 16.16 fixed point, so worldX >> 16 is whole units.
     */
    public int worldX;
    public int worldY;
    /**
     * Control point index for pointOnTrail; it advances by two per segment.
     */
    public short segmentOffset;
    public byte lapCount;
    public byte rank;
    /**
     * Position along the current segment in twentieths.
     */
    public byte segmentStep;
    public short segment;
    /**
     * Armed from boostFlag; while it is set, over-steering near full speed in a curve throws the
     * car.
     */
    private byte drsActive;
    /**
     * 1 or 2: the spin direction in updateTimers and the sprite pose while fallen.
     */
    public byte fallSide;
    /**
     * Heading 0-31 used for motion; 12 points along +x.
     */
    public byte heading;
    private byte targetHeading;
    /**
     * Heading of the current straight segment.
     */
    private byte trackHeading;
    /**
     * Column 0-8 into steerSteps.
     */
    private byte gripLevel;
    /**
     * Signed distance from lanes 0, 1 and 2, which lie 24 units apart.
     */
    public int[] laneDistance = new int[3];
    private byte lookahead;
    /**
     * Tile types under, ahead of and behind the car.
     */
    private byte[] segmentTypes;
    private byte lastType;
    private byte terrainType;
    /**
     * Set to 60 when the player finishes; while it is nonzero every car stops accelerating and
     * coasts down to 2304.
     */
    public static short finishTimer;
    /**
     * Lateral shift added to the lane distances, set by a defender in updateLane.
     */
    public byte laneBias;
    /**
     * Steering boost level; each level adds 40 % to steerStep.
     */
    public byte overtakeBonus;
    /**
     * Heading used for sprites and skid offsets; it can differ from heading while easing or
     * spinning.
     */
    public byte quantHeading;
    public byte previousHeading;
    /**
     * Steps in a row that the straight pose has been shown.
     */
    public byte idleCount;
    // Sprite frame and transform pairs, 8 shorts per direction step.
    public static short[] poseFrames = { 2, 0, 11, 0, 23, 2, 26, 0, 1, 0, 10, 0, 24, 2, 0, 0, 0, 0, 9, 0, 9, 2, 25, 0, 1, 2, 24, 0, 10, 2, 0, 0, 2, 2, 23, 0, 11, 2, 26, 2, 3, 2, 22, 0, 12, 2, 0, 0, 4, 2, 21, 0, 13, 2, 27, 2, 5, 2, 20, 0, 14, 2, 0, 0, 6, 2, 19, 0, 15, 2, 28, 2, 7, 2, 18, 0, 16, 2, 0, 0, 8, 0, 17, 0, 17, 2, 29, 0, 7, 0, 16, 0, 18, 2, 0, 0, 6, 0, 15, 0, 19, 2, 28, 0, 5, 0, 14, 0, 20, 2, 0, 0, 4, 0, 13, 0, 21, 2, 27, 0, 3, 0, 12, 0, 22, 2, 0, 0 };
    // Speed lost per braking step for the player.
    private static final short[] playerSpeedDrops = { 40, 45, 50, 55, 60, 65, 70, 80, 90, 100, 110, 120, 120, 120, 120 };
    // Speed lost per braking step for the other cars.
    private static final short[] aiSpeedDrops = { 20, 25, 30, 35, 40, 45, 50, 55, 60, 70, 80, 90, 100, 110, 120 };
    /**
     * Index into the speed drop tables while braking, 0-14; 0 means not braking.
     */
    private byte brakeStep;
    private short savedOffset;
    public byte facingFlag;
    /**
     * 1 after a fall until the respawn point and heading have been saved.
     */
    private byte resetFlag;
    /**
     * Most recently constructed car.
     */
    public static Car instance;
    /**
     * Frames of idle pose 6 still to show.
     */
    private byte stallTimer;
    private byte lastStall;
    // Stall animation length per speed band.
    private static final byte[] stallTable = { 8, 8, 8, 0, 4, 4, 0, 0, 2, 0 };
    private byte finishFlag;
    public int lapTime;
    public static short sizeDivisor;
    // Per-heading sprite offsets (x, y pairs) for the normal and the two steering poses.
    private static byte[] offsetTableC = { 6, -6, 6, -6, 5, -6, -2, -4, -4, -6, -4, -4, -5, -4, -6, -4, -6, -3, -7, -2, -7, 2, -8, 2, -9, 4, -6, 5, -5, 5, -4, 6, -3, 7, -2, 7, 4, 7, 5, 5, 6, 5, 6, 5, 6, 5, 6, 4, 7, 3, 7, 3, 9, 1, 9, -1, 9, -2, 9, -2, 9, -3, 7, -5 };
    private static byte[] offsetTableB = { 6, -3, 6, -4, 5, -4, 4, -4, 4, -6, 2, -4, -5, -6, -6, -6, -6, -6, -7, -5, -9, -3, -9, -2, -9, -2, -9, -1, -9, 1, -7, 3, -7, 3, -6, 4, -6, 5, -6, 5, -6, 5, -5, 5, -4, 7, 2, 7, 3, 7, 4, 6, 5, 5, 6, 5, 9, 4, 8, 2, 7, 2, 7, -2 };
    /**
     * Speed in the units of the drop and gain tables; 1536 is the riding floor.
     */
    public int speed;
    /**
     * Pose drawn last frame: 0, 2 or 4.
     */
    private byte shownPose;
    private byte poseHold;
    private byte skidFlag;
    // Slot flags: 0x8000 active, 0x4000 alternate sprite, low bits animation frame.
    private short[][] skidMarks = { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };
    /**
     * Number of entries of RaceCanvas.cars that take part.
     */
    public static byte carCount;
    private static final byte[] offsetTableA = { 5, -4, 2, -3, 1, -8, 1, -8, 0, -9, -1, -8, -1, -8, -2, -3, -5, -4, -6, -2, -7, -1, -7, 3, -7, 4, -7, 5, -7, 6, -7, 6, -5, 7, -4, 7, -3, 7, -1, 8, 0, 8, 1, 8, 3, 7, 4, 7, 5, 7, 7, 6, 7, 6, 7, 5, 7, 4, 7, 3, 7, -1, 6, -2 };
    public byte frameCount;
    public int lastLapTime;
    private byte cornerCount;
    public byte blinkState;
    private byte lastBlink;
    /**
     * Leader this car is chasing while overtakeRole is 2.
     */
    public byte passingIndex;
    /**
     * Chaser this car is defending against while overtakeRole is 1.
     */
    public byte defenderIndex;
    /**
     * 1 once the car has completed totalLaps timed laps.
     */
    public byte finished;
    /**
     * Percent of the current segment covered.
     */
    public int segmentProgress;
    /**
     * Car indices ordered by sortByScore.
     */
    public static byte[] sortOrder = { 0, 1, 2, 3, 4, 5 };
    /**
     * Car indices ordered by race position by sortByLap.
     */
    public static byte[] carOrder = { 0, 1, 2, 3, 4, 5 };
    // Priority of each tile type when several sensors see different tiles.
    private static final byte[] terrainPriority = { 0, 8, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 1 };
    /**
     * Lane being steered to, 0-2.
     */
    public byte lane;
    /**
     * Last lane reached; 31 means none yet on this segment.
     */
    public byte lastLane;
    public byte preferredLane;
    public byte alternateLane;
    /**
     * The six lane orders a segment can select; the first entry is the preferred lane and the
     * second the alternate.
     */
    public static final byte[][] laneOrders = { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 }, { 2, 0, 1 }, { 2, 1, 0 } };
    public byte targetLane;
    public byte trackSector;
    /**
     * 1 from the grid until the car reaches segment 1.
     */
    private byte warmupFlag;
    /**
     * 2 on screen, 1 just off screen, 0 far off; only AI cars update it.
     */
    public byte proximity;
    private byte startHeading;
    private int deltaX;
    private int deltaY;
    /**
     * Counts down after a respawn; at 26 or more the player has no control, and the car blinks
     * while it runs.
     */
    public byte penaltyTimer;
    /**
     * 0 free, 2 chasing passingIndex, 1 defending against defenderIndex.
     */
    public byte overtakeRole;
    private byte savedStep;
    // Headings of obstacle tiles (types 3-18).
    private static final byte[] targetTableA = { 15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 17, 3, 21, 7, 25, 11 };
    /**
     * Obstacle headings used outside headings 4-20; only two entries differ from targetTableA.
     */
    private static final byte[] targetTableB = { 15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 17, 3, 21, 7, 25, 11 };
    /**
     * frameCounter at the last braking step; applyStall waits more than five frames after it.
     */
    private int timestamp;
    public short score;
    /**
     * Sum of timed laps, compared by sortByLap in mode 0.
     */
    public int totalTime;
    /**
     * 0 riding, 1 fallen.
     */
    public byte phase;
    /**
     * 0 on straights; 1 or 2 is the curve direction from segment bits 12-13.
     */
    public byte steerDirection;
    public byte prevSteer;
    public static byte difficulty;
    /**
     * 0-2, taken from speed at the fall; sets the spin rate.
     */
    public byte speedBand;
    /**
     * Movement per step in 16.16 fixed point.
     */
    public int velocityX;
    public int velocityY;
    private byte steerStep;
    /**
     * Last four steerStep values, oldest first.
     */
    public byte[] steerHistory = new byte[4];
    /**
     * Whole-unit step per frame, taken before moving; skid particles drift at two thirds of it.
     */
    private short stepX;
    private short stepY;
    /**
     * Current speed cap, which rubber-banding lowers or restores.
     */
    public short speedCap;
    /**
     * Exit line of the current segment in 14-bit fixed point, from loadSegmentVectors.
     */
    private int trackCos;
    private int trackSin;
    private int trackOffset;
    private short savedSegment;
    /**
     * Heading in tenths of a step, 0-319.
     */
    public short fineHeading;
    public short displayHeading;
    public byte wins;
    /**
     * Respawn point in whole units, saved together with savedSegment, savedOffset and savedStep.
     */
    private int savedX;
    /**
     * Result of the last pointOnTrail call.
     */
    private int projectedX;
    private int savedY;
    private int projectedY;

    /**
     * Registers the newest car as Car.instance; segmentTypes holds the three sensor tiles that
     * updateSensors fills.
     */
    public Car() {
        this.segmentTypes = new byte[3];
        Car.instance = this;
    }

    /**
     * Last stage of stepCar: it picks the speed rule for the current phase, then recomputes
     * velocity from the new speed and heading.
     */
    private void adjustSpeed() {
        switch (this.phase) {
            default: {
                // Terrain types 1 and 2 brake hard with the largest drop step (14), but never
                // below 1536.
                if (this.terrainType == 2 || this.terrainType == 1) {
                    this.reduceSpeed((byte) 14, (short) 1536);
                    break;
                }
                // AI cars: updateCornering may brake or accelerate, and the checks below decide
                // whether to keep, clamp or undo its result.
                if (this.index != 0) {
                    final int previousSpeed = this.speed;
                    this.updateCornering();
                    // Acceleration happened, so only the cap matters.
                    if (this.speed > previousSpeed) {
                        if (this.speed > this.speedCap) {
                            this.speed = this.speedCap;
                        }
                        break;
                    }
                    if (this.speed < 1536) {
                        this.speed = 1536;
                        break;
                    }
                    // In a brake zone the car only slows to targetSpeed; a defender (role 1) not
                    // yet in its chosen lane slows to two thirds of it.
                    this.speedLimit = this.targetSpeed;
                    if (this.overtakeRole == 1 && this.lane != this.targetLane && this.brakeZone != 0) {
                        this.speedLimit = (short) (this.targetSpeed * 2 / 3);
                    }
                    // Braking has gone below the limit while the car is unblocked, so the previous
                    // speed is restored and the car holds its speed.
                    if (this.speed < this.speedLimit && this.blockLevel == 0 && this.brakeZone != 0) {
                        this.speed = previousSpeed;
                        break;
                    }
                    // Late in a long braking run while still above a third of the speed range, a
                    // skid is marked and a brake mark requested. Example: cap 3000 gives a
                    // threshold of 1536 + 488 = 2024.
                    if (this.brakeStep >= 10 && this.speed > 1536 + (this.speedCap - 1536) / 3 && Car.finishTimer == 0) {
                        this.skidFlag = 1;
                        this.pendingAction = 1;
                    }
                } else {
                    // Car 0 uses key-driven braking and acceleration instead.
                    this.updateStraight();
                    if (this.speed > this.speedCap) {
                        this.speed = this.speedCap;
                    }
                }
                break;
            }
            // Phase 1: slide down to zero, faster on terrain 2.
            case 1: {
                byte step = 7;
                if (this.terrainType == 2) {
                    step = 11;
                }
                this.reduceSpeed(step, (short) 0);
                break;
            }
        }
        // Velocity must follow every speed change, because advanceTrack moves by velocity alone.
        this.updateVelocity();
    }

    /**
     * Starts a short-lived particle: kind 2 (dirt sprite) while moving on terrain 1 or 2 or while
     * fallen, kind 1 (smoke sprite, flag 0x4000) after a braking skid. The skid flag is consumed
     * here even when the mode suppresses the particle.
     */
    private void spawnSkidMark() {
        byte kind = 0;
        if ((this.speed > 0 && (this.terrainType == 2 || this.terrainType == 1) && (this.index == 0 || RaceCanvas.gameMode != 2 || RaceCanvas.raceStartFlag == 0)) || (this.speed > 0 && this.phase != 0)) {
            kind = 2;
        } else if (this.skidFlag == 1) {
            this.skidFlag = 0;
            if (this.index == 0 || RaceCanvas.raceStartFlag == 0) {
                kind = 1;
            }
        }
        if (kind != 0) {
            // Only the first free slot of four is used; with all four busy the event is dropped.
            for (int i = 0; i < 4; ++i) {
                if ((this.skidMarks[i][0] & 0x8000) == 0x0) {
                    // The low bits start at frame 0 or 2, and updateSkidSprites frees the slot
                    // once they reach 2 or 4, so each particle lives for two updates.
                    this.skidMarks[i][0] = RaceCanvas.randomBelow(1) == 0 ? (short) 0x8000 : (short) 0x8002;
                    if (kind == 1) {
                        this.skidMarks[i][0] |= 0x4000;
                    }
                    // Offsets depend on the shown pose, are scaled by 12/8 like other track
                    // distances, and are shifted by 4.
                    int offsetX = Car.offsetTableA[this.quantHeading * 2] * 12 / 8;
                    int offsetY = Car.offsetTableA[this.quantHeading * 2 + 1] * 12 / 8;
                    if (this.shownPose == 2) {
                        offsetX = Car.offsetTableB[this.quantHeading * 2] * 12 / 8;
                        offsetY = Car.offsetTableB[this.quantHeading * 2 + 1] * 12 / 8;
                    } else if (this.shownPose == 4) {
                        offsetX = Car.offsetTableC[this.quantHeading * 2] * 12 / 8;
                        offsetY = Car.offsetTableC[this.quantHeading * 2 + 1] * 12 / 8;
                    }
                    this.skidMarks[i][1] = (short) ((this.worldX >> 16) + offsetX - 4);
                    this.skidMarks[i][2] = (short) ((this.worldY >> 16) + offsetY - 4);
                    // The particle drifts at two thirds of the car's per-step motion and starts
                    // one drift step ahead.
                    this.skidMarks[i][3] = (short) (this.stepX * 2 / 3);
                    this.skidMarks[i][4] = (short) (this.stepY * 2 / 3);
                    this.skidMarks[i][1] += this.stepX * 2 / 3;
                    this.skidMarks[i][2] += this.stepY * 2 / 3;
                    break;
                }
            }
        }
    }

    /**
     * Arms the idle animation length for a speed band when the car rides a straight, has not
     * braked for more than five frames, and the length differs from the last one armed;
     * randomBelow(10) below 4 cancels it. Bands whose entry is 0 never show it. drawCar counts
     * stallTimer down while showing pose 6.
     */
    private void applyStall(final byte band) {
        if (this.stallTimer == 0 && this.brakeZone == 0 && this.steerDirection == 0 && RaceCanvas.frameCounter - this.timestamp > 5 && this.lastStall != Car.stallTable[band]) {
            this.stallTimer = Car.stallTable[band];
            this.lastStall = this.stallTimer;
            if (RaceCanvas.randomBelow(10) < 4) {
                this.stallTimer = 0;
            }
        }
    }

    /**
     * Switches to phase 1 and records which way to spin. speedBand maps the speed range onto 0-2:
     * cap 3000 and speed 2780 give 1244*2/1464 = 1, and updateTimers then turns the car speedBand
     * + 1 steps per frame. resetFlag makes the next updateTrackPosition save a respawn point.
     */
    private void beginFall(final byte fallSide) {
        this.frameCount = 0;
        this.phase = 1;
        this.countdown = 0;
        this.resetFlag = 1;
        this.fallSide = fallSide;
        RaceCanvas.flashCounter = 0;
        RaceCanvas.eventFlags = 0;
        this.speedBand = (byte) ((this.speed - 1536) * 2 / (this.speedCap - 1536));
    }

    /**
     * Heading addition wraps modulo 32, e.g. 30 + 5 gives 3.
     */
    private static byte addHeading(final byte base, final byte delta) {
        return (byte) ((base + delta & 0x1F));
    }

    /**
     * fineHeading counts tenths of a heading step (0-319); the single subtraction relies on amount
     * being below 320.
     */
    private void advanceSteer(final short amount) {
        this.fineHeading += amount;
        if (this.fineHeading >= 320) {
            this.fineHeading -= 320;
        }
    }

    /**
     * Decodes the record of the segment just entered: four shorts per segment in trailData, word 2
     * with an angle in its high byte and a speed byte low, word 3 packing bits 0-3 arrow frame,
     * 4-6 threshold, 7 boost bit, 8 brake zone, 9-11 lane order, 12-13 curve direction and 14-15
     * surface value.
     */
    private void loadSegmentData() {
        final short base = (short) (this.segment * 4);
        this.preferredLane = Car.laneOrders[RaceCanvas.trailData[base + 3] >> 9 & 0x7][0];
        this.alternateLane = Car.laneOrders[RaceCanvas.trailData[base + 3] >> 9 & 0x7][1];
        this.targetLane = this.preferredLane;
        // 31 matches no lane, so updateLane treats the new target as not yet reached.
        this.lastLane = 31;
        this.brakeZone = (byte) (RaceCanvas.trailData[base + 3] >> 8 & 0x1);
        // The speed byte plus 100 (100-355) maps linearly onto the span above 1536; the 2/3 and
        // 12/8 factors cancel apart from rounding. Example: cap 3000, byte 130: 230 gives 1536 +
        // 1020 = 2556, then 1704, then 2556.
        this.targetSpeed = (short) ((RaceCanvas.trailData[base + 2] & 0xFF) + 100);
        this.targetSpeed = (short) ((1536 + this.targetSpeed * (this.speedCap - 1536) / 330) * 2 / 3);
        this.targetSpeed = (short) (this.targetSpeed * 12 / 8);
        this.prevSteer = this.steerDirection;
        this.steerDirection = (byte) (RaceCanvas.trailData[base + 3] >> 12 & 0x3);
        // Leaving a curve resets the player's key-repeat steering ramp.
        if (this.prevSteer != 0 && this.steerDirection == 0) {
            RaceCanvas.keyRepeat = 0;
        }
        // Straight segments get a fixed trackHeading from the segment angle, whose byte wraps at
        // 256.
        if (this.steerDirection == 0) {
            final int angle = RaceCanvas.trailData[base + 2] >> 8 & 0xFF;
            // Round the segment angle to the nearest multiple of 32.
            int rounded = (angle + 16) / 32 * 32;
            // Example: 250 rounds to 256 and wraps to 0; 200 rounds to 192.
            if (rounded >= 256) {
                rounded -= 256;
            }
            // The rounded angle's cosine and sine entries go through computeAngle to reach the
            // 0-31 heading scale.
            this.trackHeading = this.computeAngle(RaceCanvas.cosSinTable[rounded * 2] >> 6, RaceCanvas.cosSinTable[rounded * 2 + 1] >> 6);
            // AI cars, and the player while penalised, snap onto the new heading when a curve
            // ends.
            if (this.prevSteer != 0 && (this.index != 0 || this.penaltyTimer != 0)) {
                this.heading = this.trackHeading;
                this.fineHeading = (short) (this.heading * 10);
            }
        }
        final byte surface = (byte) (RaceCanvas.trailData[base + 3] >> 14 & 0x3);
        // A change of curve direction drops an armed drsActive.
        if (this.prevSteer != this.steerDirection && this.drsActive != 0) {
            this.drsActive = 0;
        }
        // Only segments with a nonzero surface value refresh the boost bit, so drsActive inherits
        // the bit read on the previous such segment unless the car is rubber-banded.
        if (surface != 0) {
            if (this.drsActive == 0 && this.rubberBand == 0) {
                this.drsActive = this.boostFlag;
            }
            this.boostFlag = (byte) (RaceCanvas.trailData[base + 3] >> 7 & 0x1);
        }
        // For car 0 the same record feeds RaceCanvas's event fields; the threshold 0-7 becomes
        // 0-87 through x125/10, e.g. 4 gives 50.
        if (this.index == 0 && surface != 0) {
            RaceCanvas.eventFlags = surface;
            RaceCanvas.arrowFrame = (byte) (RaceCanvas.trailData[base + 3] & 0xF);
            RaceCanvas.eventThreshold = (byte) (((RaceCanvas.trailData[base + 3] >> 4 & 0x7) * 125) / 10);
            RaceCanvas.colorMode = this.boostFlag;
        }
    }

    /**
     * Converts a vector to the 0-31 heading scale, returning the current heading for a zero
     * vector. It folds into the first quadrant and takes the ratio 128*dy/length (isqrt of length
     * squared << 8 is 16*length), looks up degrees in asinTable, and unfolds by the signs. Degrees
     * are divided by 11.25 with rounding, plus 12: 0 degrees gives heading 12, and 90 gives (1024
     * + 64) >> 7 = 8, heading 20.
     */
    private byte computeAngle(int dx, int dy) {
        byte angle = this.heading;
        boolean positiveX = true;
        boolean positiveY = true;
        if (dx < 0) {
            dx = -dx;
            positiveX = false;
        }
        if (dy < 0) {
            dy = -dy;
            positiveY = false;
        }
        if (dx + dy > 0) {
            final int ratio = (dy << 11) / isqrt(dx * dx + dy * dy << 8);
            int degrees = RaceCanvas.asinTable[ratio];
            if (positiveX) {
                if (!positiveY) {
                    degrees = 360 - degrees;
                }
            } else {
                degrees = (positiveY ? (180 - degrees) : (degrees + 180));
            }
            angle = (byte) (((degrees << 14) / 1440 + 64 >> 7) + 12 & 0x1F);
        }
        return angle;
    }

    /**
     * AI speed rule. In a brake zone above the floor it brakes with a step that starts from the
     * speed's place in the range (0-5) and grows by one per frame up to 14; a chaser brakes at
     * five sixths of that step. Braking also cancels the idle animation and stamps the time that
     * applyStall checks.
     */
    private void updateCornering() {
        if (this.brakeZone == 1 && this.speed >= 1536) {
            if (this.brakeStep == 0) {
                this.brakeStep = (byte) ((this.speed - 1536) * 5 / (this.speedCap - 1536));
            }
            byte step = this.brakeStep;
            if (this.overtakeRole == 2) {
                step = (byte) (step * 5 / 6);
            }
            this.reduceSpeed(step, (short) 1536);
            ++this.brakeStep;
            if (this.brakeStep > 14) {
                this.brakeStep = 14;
            }
            this.stallTimer = 0;
            this.timestamp = RaceCanvas.frameCounter;
        } else if (Car.finishTimer == 0 && this.speed <= this.speedCap) {
            // Otherwise it accelerates by the band's table gain, scaled 12/8. Example: cap 3000
            // and speed 2000 give band 464*9/1464 = 2, gain 20, and +30.
            this.brakeStep = 0;
            short gain = 0;
            if (this.speed < this.speedCap) {
                final byte band = (byte) ((this.speed - 1536) * 9 / (this.speedCap - 1536));
                gain = Car.accelerationTable[band];
                this.applyStall(band);
                // Rubber-banding overrides the table: a car pulled up from behind gets 41 - rank,
                // while a car held back ahead loses 3 per place while raceStartFlag is 0.
                if (this.rubberBand == 1) {
                    gain = (short) (41 - this.rank);
                } else if (this.rubberBand == 2 && RaceCanvas.raceStartFlag == 0) {
                    gain = (short) (gain - 3 * (this.rank + 1));
                }
                // An AI car holding a turn key accelerates at 70 %.
                if (this.steerKey == RaceCanvas.KEY_NUM6 || this.steerKey == RaceCanvas.KEY_NUM4) {
                    gain = (short) (gain * 7 / 10);
                }
            }
            // A blocked car replaces any gain with a loss taken from aiSpeedDrops at its block
            // level.
            if (this.blockLevel != 0) {
                gain = (short) (-Car.aiSpeedDrops[this.blockLevel]);
            }
            this.speed += gain * 12 / 8;
        } else {
            // Above the cap, or once the player has finished, the car eases down to 2304.
            this.reduceSpeed((byte) 7, (short) 2304);
        }
    }

    /**
     * Prepares the line that advanceTrack tests for leaving the segment. It passes through the
     * given segment's start point (scaled 12/8, with y flipped against 6144), with its normal
     * taken from that segment's angle, or from segment 0's angle for the last one. trackOffset
     * makes the dot product zero on the line, so its sign tells the side.
     */
    private void loadSegmentVectors(final short segment) {
        short base = (short) (segment * 4);
        final short pointX = (short) (RaceCanvas.trailData[base] * 12 / 8);
        final short pointY = (short) (6144 - RaceCanvas.trailData[base + 1] * 12 / 8);
        if (segment == RaceCanvas.trailCount - 1) {
            base = 0;
        }
        this.trackCos = RaceCanvas.cosSinTable[(RaceCanvas.trailData[base + 2] >> 8 & 0xFF) * 2];
        this.trackSin = RaceCanvas.cosSinTable[(RaceCanvas.trailData[base + 2] >> 8 & 0xFF) * 2 + 1];
        this.trackOffset = -(pointY * this.trackSin) - (pointX * this.trackCos);
    }

    /**
     * Player speed rule driven by RaceCanvas.pendingKey: key 5 brakes, and 7 and 9 brake while
     * turning. The first braking frame starts the step from the speed's place in the range (0-5),
     * two lower when turning, and it then grows per frame up to 14.
     */
    private void updateStraight() {
        if ((RaceCanvas.pendingKey == RaceCanvas.KEY_NUM5 || RaceCanvas.pendingKey == RaceCanvas.KEY_NUM7 || RaceCanvas.pendingKey == RaceCanvas.KEY_NUM9) && this.speed >= 1536) {
            byte turning = 0;
            if (RaceCanvas.pendingKey == RaceCanvas.KEY_NUM7 || RaceCanvas.pendingKey == RaceCanvas.KEY_NUM9) {
                turning = 1;
            }
            if (this.brakeStep == 0) {
                this.brakeStep = (byte) ((this.speed - 1536) * 5 / (this.speedCap - 1536));
                if (this.brakeStep > 1) {
                    this.brakeStep -= (byte) (turning * 2);
                }
            }
            this.reduceSpeed(this.brakeStep, (short) 1536);
            ++this.brakeStep;
            if (this.brakeStep > 14) {
                this.brakeStep = 14;
            }
            // Any turning brake, or a long hard one above a third of the range, leaves a skid and
            // a brake mark.
            if (this.brakeStep >= 10 && this.speed > 1536 + (this.speedCap - 1536) / 3) {
                turning = 1;
            }
            if (turning != 0) {
                this.skidFlag = 1;
                this.pendingAction = 1;
            }
            this.stallTimer = 0;
            this.timestamp = RaceCanvas.frameCounter;
        } else if (Car.finishTimer != 0) {
            this.reduceSpeed((byte) 0, (short) 2304);
        } else {
            this.brakeStep = 0;
            if (this.speed < this.speedCap) {
                final byte band = (byte) ((this.speed - 1536) * 9 / (this.speedCap - 1536));
                short gain = Car.accelerationTable[band];
                this.applyStall(band);
                // Holding 4 or 6 trims acceleration to 70 %.
                if (RaceCanvas.pendingKey == RaceCanvas.KEY_NUM6 || RaceCanvas.pendingKey == RaceCanvas.KEY_NUM4) {
                    gain = (short) (gain * 7 / 10);
                }
                this.speed += gain * 12 / 8;
            }
        }
    }

    /**
     * Chooses steerStep, and for AI cars also steerKey, from steerSteps: the row is a grip mode
     * and the column gripLevel 0-8. headingDelta is the distance from heading to the wanted
     * direction, key and altKey turn that way, gripRow is the default row and laneOffset the
     * absolute lane distance. The player path runs only before the finish with a penalty below 26.
     */
    private void updateTyreGrip(final byte headingDelta, final int key, final int altKey, byte gripRow, final int laneOffset) {
        if (this.index == 0 && Car.finishTimer == 0 && this.penaltyTimer < 26) {
            // Player on a straight: holding a matching key ramps keyRepeat up to 8 and the step
            // follows row 5; loadSegmentData clears the ramp when a curve ends.
            if (this.steerDirection == 0) {
                if (this.steerKey == key || this.steerKey == altKey) {
                    ++RaceCanvas.keyRepeat;
                }
                if (RaceCanvas.keyRepeat > 8) {
                    RaceCanvas.keyRepeat = 8;
                }
                this.steerStep = Car.steerSteps[5][RaceCanvas.keyRepeat];
                return;
            }
            // Player turning the wanted way in a curve: an overshoot (setGripLevel true) uses row
            // 0, and a car in an overtaking pair uses row 4.
            if (this.steerKey == key || this.steerKey == altKey) {
                if (this.setGripLevel(headingDelta)) {
                    gripRow = 0;
                } else if (this.overtakeRole == 2 || this.overtakeRole == 1) {
                    gripRow = 4;
                }
                this.steerStep = Car.steerSteps[gripRow][this.gripLevel];
                // A chaser's bonus is derived from its leader's as 3 - bonus - 1: a leader at 1
                // gives 1, at 2 gives 0, and at 3 gives -1, which lowers the step.
                if (this.overtakeRole == 2 && RaceCanvas.cars[this.passingIndex].overtakeBonus != 0) {
                    this.overtakeBonus = (byte) (3 - RaceCanvas.cars[this.passingIndex].overtakeBonus - 1);
                }
                // Each bonus level adds 40 % to the step, e.g. step 10 with bonus 2 becomes 18.
                if (this.overtakeBonus != 0) {
                    this.steerStep += this.steerStep * this.overtakeBonus * 40 / 100;
                }
                return;
            }
            // No matching key: row 1 after an overshoot, row 0 otherwise.
            if (this.setGripLevel(headingDelta)) {
                this.steerStep = Car.steerSteps[1][this.gripLevel];
                return;
            }
            this.steerStep = Car.steerSteps[0][this.gripLevel];
        } else if (this.steerDirection == 0) {
            this.gripLevel = (byte) (laneOffset * 5 / 108);
            if (this.gripLevel > 8) {
                this.gripLevel = 8;
            }
            this.steerStep = Car.steerSteps[6][this.gripLevel];
            this.steerKey = RaceCanvas.KEY_NUM4;
            byte delta = forwardDistance(this.heading, this.trackHeading);
            if (this.laneDistance[this.lane] < 0) {
                this.steerKey = RaceCanvas.KEY_NUM6;
                delta = backwardDistance(this.heading, this.trackHeading);
            }
            // When the shorter way to trackHeading is the other direction by three or more steps,
            // steering this way stops.
            if (this.setGripLevel(delta) && this.gripLevel >= 3) {
                this.steerStep = 0;
            }
            // Close to the lane, or during warm-up, the car is simply aligned with the track.
            if ((this.gripLevel <= 2 && laneOffset < 6) || this.warmupFlag == 1) {
                this.steerStep = 0;
                this.steerKey = 0;
                this.fineHeading = (short) (this.trackHeading * 10);
            }
        } else {
            if (this.setGripLevel(headingDelta)) {
                this.steerKey = RaceCanvas.KEY_NUM6;
                if (this.steerKey == key) {
                    this.steerKey = RaceCanvas.KEY_NUM4;
                }
                gripRow = 2;
            } else {
                this.steerKey = (byte) key;
                if (this.overtakeRole == 2 || this.overtakeRole == 1) {
                    gripRow = 4;
                }
            }
            this.steerStep = Car.steerSteps[gripRow][this.gripLevel];
            if (this.overtakeRole == 2 && RaceCanvas.cars[this.passingIndex].overtakeBonus != 0) {
                this.overtakeBonus = (byte) (3 - RaceCanvas.cars[this.passingIndex].overtakeBonus - 1);
            }
            if (this.overtakeBonus != 0) {
                this.steerStep += this.steerStep * this.overtakeBonus * 40 / 100;
            }
        }
    }

    // Checks every pair of cars for contact, overtaking and blocking.
    public static void checkCollisions() {
        // Block levels start from zero on every call; markBlocked sets them again for pairs that
        // are still close.
        for (byte i = 0; i < Car.carCount; ++i) {
            RaceCanvas.cars[i].blockLevel = 0;
        }
        // Each unordered pair is visited once with first below second, so car 0 is always first in
        // any pair that includes it.
        for (byte first = 0; first < Car.carCount - 1; ++first) {
            for (byte offset = 0; offset < Car.carCount - 1 - first; ++offset) {
                final int second = first + offset + 1;
                if ((RaceCanvas.cars[first].rubberBand != 0 && RaceCanvas.cars[second].rubberBand != 0) || (RaceCanvas.gameMode == 2 && RaceCanvas.raceStartFlag != 0)) {
                    clearOvertake(first, second);
                    clearOvertake(second, first);
                } else {
                    // Squared distances of whole-unit positions: below 120 is contact, below 5400
                    // the overtaking zone, and beyond that any pairing is dropped.
                    final int dx = (RaceCanvas.cars[first].worldX >> 16) - (RaceCanvas.cars[second].worldX >> 16);
                    final int dy = (RaceCanvas.cars[first].worldY >> 16) - (RaceCanvas.cars[second].worldY >> 16);
                    final int distance = dx * dx + dy * dy;
                    if (distance < 120) {
                        resolveCarContact(first, second, distance);
                    } else if (distance < 5400) {
                        int chaser;
                        int leader;
                        // The car with the larger rank number is the one behind, since sortByLap
                        // gives place 0 to the car in front.
                        if (RaceCanvas.cars[first].rank > RaceCanvas.cars[second].rank) {
                            chaser = first;
                            leader = second;
                        } else {
                            chaser = second;
                            leader = first;
                        }
                        resolveOvertake(chaser, leader, distance);
                    } else {
                        clearOvertake(first, second);
                        clearOvertake(second, first);
                    }
                }
            }
        }
    }

    /**
     * Moves the car into targetLane, except that a defender whose lane is nearer its chaser than
     * itself tries the alternate lane, and if the chaser is near that too, stays put and earns a
     * steering bonus. It runs after updateTrackPosition, so laneBias shifts the lane distances on
     * the next step.
     */
    private void updateLane() {
        if (this.index != 0 || this.penaltyTimer <= 26) {
            this.overtakeBonus = 0;
            this.laneBias = 0;
            final byte previousLane = this.lane;
            this.lane = this.targetLane;
            // Rubber-banded cars, and mode 2 while raceStartFlag is set, skip lane fights and
            // count as settled at once.
            if (this.rubberBand == 0 && (RaceCanvas.gameMode != 2 || RaceCanvas.raceStartFlag == 0)) {
                // Only while the target lane is not yet reached and warm-up is over.
                if (this.lastLane != this.targetLane && this.warmupFlag == 0) {
                    for (byte other = 0; other < Car.carCount; ++other) {
                        if (other != this.index) {
                            if (this.overtakeRole == 1) {
                                if (this.defenderIndex == other) {
                                    int ownDistance = this.laneDistance[this.lane];
                                    if (ownDistance < 0) {
                                        ownDistance = -ownDistance;
                                    }
                                    int otherDistance = RaceCanvas.cars[other].laneDistance[this.lane];
                                    if (otherDistance < 0) {
                                        otherDistance = -otherDistance;
                                    }
                                    // The chaser is nearer this lane than the defender: bonus 1,
                                    // and the alternate lane is examined.
                                    if (ownDistance > otherDistance) {
                                        this.overtakeBonus = 1;
                                        this.lane = this.alternateLane;
                                        int alternateDistance = RaceCanvas.cars[other].laneDistance[this.lane];
                                        if (alternateDistance < 0) {
                                            alternateDistance = -alternateDistance;
                                        }
                                        // With the chaser near the alternate lane too, a curve
                                        // decides the bonus: a chaser beyond lane 0 (direction 1)
                                        // or lane 2 (direction 2) earns bonus 3 and a bias of +48
                                        // or -48, one within 12 units of it earns bonus 2; the
                                        // defender keeps its previous lane.
                                        if (alternateDistance < 18) {
                                            if (this.steerDirection != 0) {
                                                if (this.steerDirection == 1) {
                                                    final int leftDistance = RaceCanvas.cars[other].laneDistance[0];
                                                    if (leftDistance < 0) {
                                                        this.overtakeBonus = 3;
                                                        this.laneBias = 48;
                                                    } else if (leftDistance < 12) {
                                                        this.overtakeBonus = 2;
                                                    }
                                                } else if (this.steerDirection == 2) {
                                                    final int rightDistance = RaceCanvas.cars[other].laneDistance[2];
                                                    if (rightDistance > 0) {
                                                        this.overtakeBonus = 3;
                                                        this.laneBias = -48;
                                                    } else if (rightDistance > -12) {
                                                        this.overtakeBonus = 2;
                                                    }
                                                }
                                            }
                                            this.lane = previousLane;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    int currentDistance = this.laneDistance[this.lane];
                    if (currentDistance < 0) {
                        currentDistance = -currentDistance;
                    }
                    // A lane counts as reached within 6 units, which ends lane changing until the
                    // next target.
                    if (currentDistance < 6) {
                        this.lastLane = this.lane;
                    }
                    // Scaled 12/8 like other distances, so 48 becomes 72.
                    this.laneBias = (byte) (this.laneBias * 12 / 8);
                }
            } else {
                // A car pulled up from behind (rubberBand 1) steers with the full bonus.
                if (this.rubberBand == 1) {
                    this.overtakeBonus = 3;
                }
                this.lastLane = this.lane;
            }
        }
    }

    /**
     * Ordering test for sortByLap. In mode 0 a larger totalTime is behind. Otherwise fewer laps,
     * then a lower segment, then a lower segmentStep is behind; a finished car on either side
     * never causes a swap, so finishers keep their order.
     */
    private static boolean isBehind(final int slot, final int nextSlot, final byte mode) {
        if (mode == 0) {
            return RaceCanvas.cars[Car.carOrder[slot]].totalTime > RaceCanvas.cars[Car.carOrder[nextSlot]].totalTime;
        }
        if (RaceCanvas.cars[Car.carOrder[slot]].finished == 1 || RaceCanvas.cars[Car.carOrder[nextSlot]].finished == 1) {
            return false;
        }
        if (RaceCanvas.cars[Car.carOrder[slot]].lapCount < RaceCanvas.cars[Car.carOrder[nextSlot]].lapCount) {
            return true;
        }
        if (RaceCanvas.cars[Car.carOrder[slot]].lapCount > RaceCanvas.cars[Car.carOrder[nextSlot]].lapCount) {
            return false;
        }
        if (RaceCanvas.cars[Car.carOrder[slot]].segment < RaceCanvas.cars[Car.carOrder[nextSlot]].segment) {
            return true;
        }
        if (RaceCanvas.cars[Car.carOrder[slot]].segment > RaceCanvas.cars[Car.carOrder[nextSlot]].segment) {
            return false;
        }
        if (RaceCanvas.cars[Car.carOrder[slot]].segmentStep < RaceCanvas.cars[Car.carOrder[nextSlot]].segmentStep) {
            return true;
        }
        return false;
    }

    /**
     * AI only: rubberBand is cleared and decided again each step from the player's rank and from
     * how far off screen the car is.
     */
    private void updateRacePosition() {
        if (this.index != 0) {
            this.rubberBand = 0;
            // proximity is 2 on screen (24-unit margin), 1 within an extra band of screen size
            // divided by sizeDivisor, and 0 beyond.
            this.proximity = 2;
            if (this.screenX > RaceCanvas.screenWidth || this.screenX < -24 || this.screenY > RaceCanvas.screenHeight || this.screenY < -24) {
                this.proximity = 1;
            }
            if (this.screenX > RaceCanvas.screenWidth + RaceCanvas.screenWidth / Car.sizeDivisor || this.screenX < -24 - RaceCanvas.screenWidth / Car.sizeDivisor || this.screenY > RaceCanvas.screenHeight + RaceCanvas.screenHeight / Car.sizeDivisor || this.screenY < -24 - RaceCanvas.screenHeight / Car.sizeDivisor) {
                this.proximity = 0;
            }
            // Directly behind the player and far away: rubberBand 1, with a cap from
            // speedLimits[6] lowered by 60 per rank.
            if (this.rank > RaceCanvas.cars[0].rank && this.proximity == 0) {
                if (this.rank == RaceCanvas.cars[0].rank + 1) {
                    this.rubberBand = 1;
                    this.speedCap = (short) (Car.speedLimits[6] - 60 * this.rank);
                }
            } else if (this.rank < RaceCanvas.cars[0].rank) {
                // Ahead of the player: just off screen the car gets its own cap back, with speed
                // scaled to keep its share of the cap; far away and directly ahead it gets
                // rubberBand 2 and a cap below speedLimits[1]. Example: rank 2 with factor 20
                // takes 300 + 3*20*12/8 = 390 off.
                if (this.proximity != 0) {
                    if (this.proximity == 1) {
                        this.speed = this.speed * Car.speedLimits[this.index] / this.speedCap;
                        this.speedCap = Car.speedLimits[this.index];
                    }
                } else if (this.rank == RaceCanvas.cars[0].rank - 1) {
                    this.rubberBand = 2;
                    int factor;
                    if (RaceCanvas.raceStartFlag == 0) {
                        factor = 20;
                    } else {
                        factor = 1;
                    }
                    this.speedCap = (short) (Car.speedLimits[1] - (300 + (this.rank + 1) * factor * 12 / 8));
                }
            } else if (this.rubberBand == 0) {
                this.speedCap = Car.speedLimits[this.index];
            }
        }
    }

    /**
     * Both lane 0 distances differ by the cars' lateral separation. If the chaser is faster and
     * within 12 units sideways it gets the block level, which the AI speed rule in updateCornering
     * turns into braking.
     */
    private static void markBlocked(final int chaser, final int leader, final byte blockLevel) {
        final int chaserDistance = RaceCanvas.cars[chaser].laneDistance[0];
        final int leaderDistance = RaceCanvas.cars[leader].laneDistance[0];
        int gap = chaserDistance - leaderDistance;
        if (leaderDistance > chaserDistance) {
            gap = -gap;
        }
        if (RaceCanvas.cars[chaser].speed > RaceCanvas.cars[leader].speed && gap < 12) {
            RaceCanvas.cars[chaser].blockLevel = blockLevel;
        }
    }

    /**
     * Counts down the penalty and, in phase 1, runs the spin and then the respawn.
     */
    private void updateTimers() {
        if (this.penaltyTimer != 0) {
            --this.penaltyTimer;
        }
        if (this.index == 0 && this.terrainType == 19 && this.speed != 0) {
            RaceCanvas.vibrate(10);
        }
        switch (this.phase) {
            case 1: {
                if (this.countdown != 0) {
                    --this.countdown;
                    // A respawn is tried from the step the countdown reaches zero. If it is
                    // blocked, the countdown stays at zero, so later steps take the spin branch
                    // below, which sets it to 10 again once speed is zero.
                    if (this.countdown <= 0 && this.countdown > -40) {
                        // Respawn only when no other car is near the saved point.
                        for (byte other = 0; other < Car.carCount; ++other) {
                            // 2916 is 54 squared, so the saved point must be more than 54 units
                            // from every other car.
                            if (other != this.index && (this.savedX - (RaceCanvas.cars[other].worldX >> 16)) * (this.savedX - (RaceCanvas.cars[other].worldX >> 16)) + (this.savedY - (RaceCanvas.cars[other].worldY >> 16)) * (this.savedY - (RaceCanvas.cars[other].worldY >> 16)) < 2916) {
                                return;
                            }
                        }
                        // The car returns to the point saved at the fall, facing the trail
                        // direction there, at floor speed; its segment data, velocity, sensors and
                        // exit line are reloaded for that point. penaltyTimer 36 gives the player
                        // a blinking restart without control until it drops below 26.
                        this.frameCount = 0;
                        this.phase = 0;
                        this.stallTimer = 0;
                        this.lastStall = 0;
                        this.segment = this.savedSegment;
                        this.segmentOffset = this.savedOffset;
                        this.segmentStep = this.savedStep;
                        this.worldX = this.savedX << 16;
                        this.worldY = this.savedY << 16;
                        this.quantHeading = this.startHeading;
                        this.heading = this.startHeading;
                        this.fineHeading = (short) (this.heading * 10);
                        this.displayHeading = this.fineHeading;
                        this.speed = 1536;
                        this.loadSegmentData();
                        this.updateVelocity();
                        this.updateSensors();
                        this.penaltyTimer = 36;
                        this.loadSegmentVectors((short) (this.segment + 1));
                        if (this.index == 0) {
                            RaceCanvas.fullRedraw = true;
                        }
                    }
                    break;
                }
                // The car spins speedBand + 1 steps per frame toward its fall side; after 42
                // frames or once stopped, the 10-step respawn countdown starts.
                if (this.fallSide == 1) {
                    this.quantHeading = diffHeading(this.quantHeading, (byte) (this.speedBand + 1));
                } else {
                    this.quantHeading = addHeading(this.quantHeading, (byte) (this.speedBand + 1));
                }
                ++this.frameCount;
                if (this.frameCount == 42 || this.speed == 0) {
                    this.countdown = 10;
                }
                break;
            }
        }
    }

    /**
     * Heading subtraction wraps modulo 32, e.g. 2 - 5 gives 29.
     */
    private static byte diffHeading(final byte base, final byte delta) {
        return (byte) (base - delta & 0x1F);
    }

    /**
     * Applies what the sensed tile does to the car: obstacle tiles 3-18 set its heading to a table
     * heading and cost a third of its speed, terrain 1 throws it at once, terrain 2 after more
     * than six steps in a row, and two riding rules throw it for over-steering or for turning
     * while braking. Skipped for rubber-banded cars, and for AI cars while raceStartFlag is set.
     */
    private void updateTurnDecision() {
        this.lookahead = 0;
        if ((this.index == 0 || RaceCanvas.raceStartFlag == 0) && this.rubberBand == 0) {
            int side = 2;
            // Fall side 1 when turning with 6 or 9, otherwise 2.
            if (this.steerKey == RaceCanvas.KEY_NUM6 || this.steerKey == RaceCanvas.KEY_NUM9) {
                side = 1;
            }
            switch (this.terrainType) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18: {
                    // Already fallen on the same obstacle type: only a different obstacle under
                    // another sensor is handled.
                    if (this.phase == 1 && this.terrainType == this.lastType && !this.findNextType(this.lookahead)) {
                        return;
                    }
                    // Try each obstacle tile under the sensors until one faces the car.
                    while (!this.isInTurnWindow()) {
                        if (!this.findNextType(this.lookahead)) {
                            return;
                        }
                    }
                    this.lastType = this.terrainType;
                    // Heading minus target is folded into 0-16; more than 8 steps away means the
                    // car meets the obstacle from the other side, so the target is reversed.
                    // Example: heading 2 and target 28 give 26, folded to 6, kept.
                    byte difference = (byte) (this.heading - this.targetHeading);
                    if (difference < 0) {
                        difference = (byte) (-difference);
                    }
                    if (difference >= 16) {
                        difference = (byte) ((difference - 32) * -1);
                    }
                    if (difference >= 8) {
                        this.targetHeading += 16;
                        if (this.targetHeading >= 32) {
                            this.targetHeading -= 32;
                        }
                    }
                    // The turn to the new heading, 0-31, picks the fall side for a car still
                    // riding.
                    byte turn = (byte) (this.targetHeading - this.heading);
                    if (turn < 0) {
                        turn += 32;
                    }
                    if (this.phase == 0) {
                        byte spinSide = 2;
                        if (turn >= 16) {
                            spinSide = 1;
                        }
                        this.beginFall(spinSide);
                    }
                    this.heading = this.targetHeading;
                    this.fineHeading = (short) (this.heading * 10);
                    // The impact keeps two thirds of the speed.
                    this.speed = this.speed * 2 / 3;
                    if (this.speed < 0) {
                        this.speed = 0;
                    }
                    if (this.index == 0) {
                        RaceCanvas.vibrate(500);
                    }
                    this.updateVelocity();
                    break;
                }
                case 2: {
                    if (this.overtakeRole != 1) {
                        // cornerCount counts consecutive steps on terrain 1 or 2 in updateSensors;
                        // defenders are spared this rule.
                        if (this.cornerCount > 6 && this.phase == 0) {
                            this.cornerCount = 0;
                            this.beginFall((byte) side);
                        }
                    }
                    break;
                }
                case 1: {
                    if (this.phase == 0) {
                        this.beginFall((byte) side);
                    }
                    break;
                }
            }
            // Over-steer rule in curves: near full speed (99 % of the cap for the player, the cap
            // itself for AI), averaged steering above raceFlag, a key held and drsActive armed.
            short threshold = (short) (this.speedCap * 99 / 100);
            if (this.index != 0) {
                threshold = this.speedCap;
            }
            if (this.steerDirection != 0 && this.phase == 0 && this.penaltyTimer == 0 && this.speed >= threshold && this.averageSteer > this.raceFlag && this.steerKey != 0 && this.drsActive != 0) {
                this.beginFall((byte) side);
                this.drsActive = 0;
            }
            // A player braking hard (step above 9) while turning with 7 or 9 falls.
            if (this.index == 0 && this.brakeStep > 9 && (this.steerKey == RaceCanvas.KEY_NUM7 || this.steerKey == RaceCanvas.KEY_NUM9) && this.phase == 0 && this.penaltyTimer == 0 && this.speed >= 1536) {
                this.beginFall((byte) side);
            }
        }
    }

    /**
     * Contact between two close cars, skipped while either is penalised. A speed difference above
     * three quarters of the player's speed range puts both into phase 1 without beginFall, so
     * RaceCanvas event state is left alone; the rear car (larger rank) takes its band from its
     * speed before the hit and drops to two thirds, while the front car gains a third before its
     * band is taken. A softer contact pushes only the rear car back and slows it to four fifths.
     */
    private static void resolveCarContact(final int first, final int second, final int distance) {
        if (Math.abs(RaceCanvas.cars[first].speed - RaceCanvas.cars[second].speed) > (RaceCanvas.cars[0].speedCap - 1536) * 3 / 4 && RaceCanvas.cars[first].penaltyTimer == 0 && RaceCanvas.cars[second].penaltyTimer == 0) {
            // Only car 0 can be first in a pair that includes the player.
            if (first == 0) {
                RaceCanvas.vibrate(500);
            }
            if (RaceCanvas.cars[first].phase == 0) {
                RaceCanvas.cars[first].frameCount = 0;
                RaceCanvas.cars[first].phase = 1;
                RaceCanvas.cars[first].countdown = 0;
                RaceCanvas.cars[first].resetFlag = 1;
            }
            if (RaceCanvas.cars[second].phase == 0) {
                RaceCanvas.cars[second].frameCount = 0;
                RaceCanvas.cars[second].phase = 1;
                RaceCanvas.cars[second].countdown = 0;
                RaceCanvas.cars[second].resetFlag = 1;
            }
            if (RaceCanvas.cars[first].rank > RaceCanvas.cars[second].rank) {
                RaceCanvas.cars[first].speedBand = (byte) ((RaceCanvas.cars[first].speed - 1536) * 2 / (RaceCanvas.cars[0].speedCap - 1536));
                scaleSpeedMin((byte) first, (byte) 2, (byte) 3);
                scaleSpeedMax((byte) second, (byte) 4, (byte) 3);
                RaceCanvas.cars[second].speedBand = (byte) ((RaceCanvas.cars[second].speed - 1536) * 2 / (RaceCanvas.cars[0].speedCap - 1536));
                if (forwardDistance(RaceCanvas.cars[first].heading, RaceCanvas.cars[second].heading) <= 16) {
                    if (RaceCanvas.cars[first].phase == 0) {
                        RaceCanvas.cars[first].fallSide = 1;
                    }
                    if (RaceCanvas.cars[second].phase == 0) {
                        RaceCanvas.cars[second].fallSide = 2;
                    }
                } else {
                    if (RaceCanvas.cars[first].phase == 0) {
                        RaceCanvas.cars[first].fallSide = 2;
                    }
                    if (RaceCanvas.cars[second].phase == 0) {
                        RaceCanvas.cars[second].fallSide = 1;
                    }
                }
            } else {
                RaceCanvas.cars[second].speedBand = (byte) ((RaceCanvas.cars[second].speed - 1536) * 2 / (RaceCanvas.cars[0].speedCap - 1536));
                scaleSpeedMin((byte) second, (byte) 2, (byte) 3);
                scaleSpeedMax((byte) first, (byte) 4, (byte) 3);
                RaceCanvas.cars[first].speedBand = (byte) ((RaceCanvas.cars[first].speed - 1536) * 2 / (RaceCanvas.cars[0].speedCap - 1536));
                if (forwardDistance(RaceCanvas.cars[second].heading, RaceCanvas.cars[first].heading) > 16) {
                    if (RaceCanvas.cars[second].phase == 0) {
                        RaceCanvas.cars[second].fallSide = 1;
                    }
                    if (RaceCanvas.cars[first].phase == 0) {
                        RaceCanvas.cars[first].fallSide = 2;
                    }
                } else {
                    if (RaceCanvas.cars[second].phase == 0) {
                        RaceCanvas.cars[second].fallSide = 2;
                    }
                    if (RaceCanvas.cars[first].phase == 0) {
                        RaceCanvas.cars[first].fallSide = 1;
                    }
                }
            }
        } else if (RaceCanvas.cars[first].penaltyTimer == 0 && RaceCanvas.cars[second].penaltyTimer == 0) {
            if (first == 0) {
                RaceCanvas.vibrate(100);
            }
            if (RaceCanvas.cars[first].rank > RaceCanvas.cars[second].rank) {
                if (RaceCanvas.cars[first].phase == 0) {
                    bounceCar((byte) first, distance + 4);
                    scaleSpeedMin((byte) first, (byte) 4, (byte) 5);
                }
            } else if (RaceCanvas.cars[second].phase == 0) {
                bounceCar((byte) second, distance + 4);
                scaleSpeedMin((byte) second, (byte) 4, (byte) 5);
            }
        }
    }

    // Heading steps (0-31) from current forward to target.
    private static byte forwardDistance(final byte current, final byte target) {
        // Example: from 30 to 2 forward is 32 - 28 = 4.
        if (target >= current) {
            return (byte) (target - current);
        }
        return (byte) (32 - (current - target));
    }

    // Heading steps (0-31) from current backward to target.
    private static byte backwardDistance(final byte current, final byte target) {
        // Example: from 2 to 30 backward is 32 - 28 = 4.
        if (target <= current) {
            return (byte) (current - target);
        }
        return (byte) (32 - (target - current));
    }

    /**
     * Adds 305 per step to the running lap time once racing (raceStartFlag is 0, or the player has
     * crossed the line once) until this car finishes.
     */
    private void tickLapTimer() {
        if ((RaceCanvas.raceStartFlag == 0 || RaceCanvas.cars[0].lapCount != 0) && this.finished == 0) {
            lapTime += 305;
        }
    }

    /**
     * Finds where the car lies along and across its segment. Progress is the share of the summed
     * distances to the segment's two end points, e.g. 30 and 70 units give 30 % and step 6 of 20.
     * pointOnTrail then gives the trail points at that step and the next; their difference is the
     * tangent used here for lane distances and in updateSteering for the wanted heading.
     */
    private void updateTrackPosition() {
        final int startDistance = isqrt(((this.worldX >> 16) - RaceCanvas.trailData[this.segment * 4] * 12 / 8) * ((this.worldX >> 16) - RaceCanvas.trailData[this.segment * 4] * 12 / 8) + ((this.worldY >> 16) - RaceCanvas.trailData[this.segment * 4 + 1] * 12 / 8) * ((this.worldY >> 16) - RaceCanvas.trailData[this.segment * 4 + 1] * 12 / 8));
        final int totalDistance = startDistance + isqrt(((this.worldX >> 16) - RaceCanvas.trailData[(this.segment + 1) * 4] * 12 / 8) * ((this.worldX >> 16) - RaceCanvas.trailData[(this.segment + 1) * 4] * 12 / 8) + ((this.worldY >> 16) - RaceCanvas.trailData[(this.segment + 1) * 4 + 1] * 12 / 8) * ((this.worldY >> 16) - RaceCanvas.trailData[(this.segment + 1) * 4 + 1] * 12 / 8));
        if (totalDistance != 0) {
            this.segmentProgress = startDistance * 100 / totalDistance;
        }
        final byte segmentStep = (byte) (this.segmentProgress * 20 / 100);
        this.segmentStep = segmentStep;
        this.pointOnTrail(segmentStep, this.segment, this.segmentOffset);
        final int pointX = this.projectedX;
        final int pointY = this.projectedY;
        // Right after a fall this trail point becomes the respawn point.
        if (this.resetFlag == 1) {
            this.savedX = pointX;
            this.savedY = pointY;
            this.savedSegment = this.segment;
            this.savedOffset = this.segmentOffset;
            this.savedStep = this.segmentStep;
        }
        byte nextPosition = (byte) (segmentStep + 1);
        short segment = this.segment;
        short segmentOffset = this.segmentOffset;
        // Step 19 is followed by step 0 of the next segment, whose control points start two pairs
        // later.
        if (nextPosition == 20) {
            nextPosition = 0;
            segment++;
            segmentOffset += 2;
        }
        this.pointOnTrail(nextPosition, segment, segmentOffset);
        final int nextX = this.projectedX;
        final int nextY = this.projectedY;
        this.deltaX = nextX - pointX;
        this.deltaY = pointY - nextY;
        // The normal has length 128: the length is isqrt(d squared << 14) = 128*d and each
        // component is shifted up 14, so the >> 7 below yields whole units.
        int length = isqrt((pointY - nextY) * (pointY - nextY) + (nextX - pointX) * (nextX - pointX) << 14);
        // Coincident points would otherwise divide by zero.
        if (length == 0) {
            length = 1;
        }
        final int normalX = (pointY - nextY << 14) / length;
        final int normalY = (nextX - pointX << 14) / length;
        // Signed distance from the track centre line; lanes are 24 units apart.
        this.laneDistance[1] = (normalX * (this.worldX >> 16) + normalY * (this.worldY >> 16) + (-pointY * normalY - pointX * normalX) >> 7) + this.laneBias;
        this.laneDistance[0] = this.laneDistance[1] + 24;
        this.laneDistance[2] = this.laneDistance[1] - 24;
        // facingFlag tells which side of its lane the car is on, mirrored in direction 2 curves.
        int side = this.laneDistance[this.lane];
        if (this.steerDirection == 2) {
            side = -side;
        }
        this.facingFlag = 1;
        if (side < 0) {
            this.facingFlag = 0;
        }
    }

    /**
     * Turns a 0-31 step distance into gripLevel 0-8. Above 16 the other way round is shorter, so
     * it measures that way and returns true. Example: 30 gives 2 and true, 12 gives 8 and false.
     */
    private boolean setGripLevel(final byte delta) {
        if (delta > 16) {
            this.gripLevel = (byte) (32 - delta);
            if (this.gripLevel > 8) {
                this.gripLevel = 8;
            }
            return true;
        }
        this.gripLevel = delta;
        if (this.gripLevel > 8) {
            this.gripLevel = 8;
        }
        return false;
    }

    /**
     * Removes 1.5 times the table entry for step, with separate tables for the player and AI cars,
     * and clamps at minimum. Example: player step 14 removes 180.
     */
    private void reduceSpeed(final byte step, final short minimum) {
        if (this.index != 0) {
            this.speed -= Car.aiSpeedDrops[step] * 12 / 8;
        } else {
            this.speed -= Car.playerSpeedDrops[step] * 12 / 8;
        }
        if (this.speed < minimum) {
            this.speed = minimum;
        }
    }

    /**
     * Evaluates the trail curve of a segment at the weight row chosen by position: the segment's
     * start point, two control points from trailControls at offset, and the next segment's start
     * point, each weighted by bezierWeights in 14-bit fixed point. 8192 is added with the value's
     * sign before the shift; results are scaled 12/8 into world units and left in projectedX and
     * projectedY.
     */
    private void pointOnTrail(final byte position, final short segment, final short offset) {
        final short weightBase = (short) (position * 4);
        final short pointBase = (short) (segment * 4);
        final short controlBase = (short) (offset * 2);
        this.projectedX = RaceCanvas.trailData[pointBase] * RaceCanvas.bezierWeights[weightBase] + RaceCanvas.trailControls[controlBase] * RaceCanvas.bezierWeights[weightBase + 1] + RaceCanvas.trailControls[controlBase + 2] * RaceCanvas.bezierWeights[weightBase + 2] + RaceCanvas.trailData[pointBase + 4] * RaceCanvas.bezierWeights[weightBase + 3];
        this.projectedX = ((this.projectedX > 0) ? (this.projectedX + 8192) : (this.projectedX - 8192));
        this.projectedX >>= 14;
        this.projectedY = RaceCanvas.trailData[pointBase + 1] * RaceCanvas.bezierWeights[weightBase] + RaceCanvas.trailControls[controlBase + 1] * RaceCanvas.bezierWeights[weightBase + 1] + RaceCanvas.trailControls[controlBase + 2 + 1] * RaceCanvas.bezierWeights[weightBase + 2] + RaceCanvas.trailData[pointBase + 4 + 1] * RaceCanvas.bezierWeights[weightBase + 3];
        this.projectedY = ((this.projectedY > 0) ? (this.projectedY + 8192) : (this.projectedY - 8192));
        this.projectedY >>= 14;
        this.projectedX = this.projectedX * 12 / 8;
        this.projectedY = this.projectedY * 12 / 8;
    }

    /**
     * Looks up the tile type (low 5 bits) under a map point: the map is made of 96-unit blocks, 16
     * to a row in trackBytes (read unsigned), each an 8 by 8 grid of 12-unit tiles in tileMap.
     * Example: (200, 30) is block 2, row 2, column 0.
     */
    private static byte tileAt(final short x, final short y) {
        final int column = x % 96 / 12;
        final int row = y % 96 / 12 * 8;
        int block = RaceCanvas.trackBytes[y / 96 * 16 + x / 96];
        if (block < 0) {
            block += 256;
        }
        final short tile = RaceCanvas.tileMap[block * 8 * 8 + row + column];
        return (byte) (tile & 0x1F);
    }

    /**
     * Picks a lane for carIndex away from otherIndex. From the preferred lane it steps toward the
     * current curve direction, or the next curve's direction on a straight, skipping lanes the
     * other car is within 16 units of. Stepping past the edge undoes the step in a curve, or
     * restarts from lane 1 in the opposite direction on a straight. After two tries it falls back
     * to the preferred lane.
     */
    private static byte findClearLane(final int carIndex, final int otherIndex) {
        byte lane = RaceCanvas.cars[carIndex].preferredLane;
        byte step = RaceCanvas.cars[carIndex].steerDirection;
        if (step == 0) {
            int segment = RaceCanvas.cars[carIndex].segment;
            // Searches forward for the next curved segment, wrapping before the last index as
            // advanceTrack does.
            do {
                ++segment;
                if (segment == RaceCanvas.trailCount - 1) {
                    segment = 0;
                }
            } while ((step = (byte) (RaceCanvas.trailData[segment * 4 + 3] >> 12 & 0x3)) == 0);
        }
        // Direction 1 moves to higher lane numbers, direction 2 to lower ones.
        if (step == 2) {
            step = -1;
        }
        int distance = RaceCanvas.cars[otherIndex].laneDistance[lane];
        if (distance < 0) {
            distance = -distance;
        }
        if (distance < 16) {
            lane += step;
            if (lane > 2 || lane < 0) {
                if (RaceCanvas.cars[carIndex].steerDirection != 0) {
                    lane -= step;
                } else {
                    lane = 1;
                    step = (byte) (-step);
                }
            }
            int nextDistance = RaceCanvas.cars[otherIndex].laneDistance[lane];
            if (nextDistance < 0) {
                nextDistance = -nextDistance;
            }
            if (nextDistance < 16) {
                lane += step;
                if (lane > 2 || lane < 0) {
                    if (RaceCanvas.cars[carIndex].steerDirection != 0) {
                        lane -= step;
                    } else {
                        lane = 1;
                    }
                }
                int lastDistance = RaceCanvas.cars[otherIndex].laneDistance[lane];
                if (lastDistance < 0) {
                    lastDistance = -lastDistance;
                }
                if (lastDistance < 16) {
                    lane = RaceCanvas.cars[carIndex].preferredLane;
                }
            }
        }
        return lane;
    }

    /**
     * Works out the wanted heading and lets updateTyreGrip choose steerStep. The wanted heading is
     * the trail tangent bent back toward the lane by 1 + offset*5/108 steps, e.g. 24 units off
     * gives 2; facingFlag decides the way to bend and whether row 4 or row 3 is the default.
     */
    private void updateSteering() {
        if (this.index == 0 && Car.finishTimer == 0 && this.penaltyTimer < 26) {
            this.steerKey = (byte) RaceCanvas.pendingKey;
        }
        byte direction = this.computeAngle(this.deltaX, this.deltaY);
        // First step after a fall: the trail direction here becomes the respawn heading.
        if (this.resetFlag == 1) {
            this.startHeading = direction;
            this.resetFlag = 0;
        }
        int offset = this.laneDistance[this.lane];
        if (offset < 0) {
            offset = -offset;
        }
        final byte correction = (byte) (1 + offset * 5 / 108);
        if (this.facingFlag == 0) {
            if (this.steerDirection == 1) {
                direction = diffHeading(direction, correction);
                this.updateTyreGrip(backwardDistance(this.heading, direction), RaceCanvas.KEY_NUM6, RaceCanvas.KEY_NUM9, (byte) 4, offset);
            } else {
                direction = addHeading(direction, correction);
                this.updateTyreGrip(forwardDistance(this.heading, direction), RaceCanvas.KEY_NUM4, RaceCanvas.KEY_NUM7, (byte) 4, offset);
            }
        } else if (this.steerDirection == 1) {
            direction = addHeading(direction, correction);
            this.updateTyreGrip(backwardDistance(this.heading, direction), RaceCanvas.KEY_NUM6, RaceCanvas.KEY_NUM9, (byte) 3, offset);
        } else {
            direction = diffHeading(direction, correction);
            this.updateTyreGrip(forwardDistance(this.heading, direction), RaceCanvas.KEY_NUM4, RaceCanvas.KEY_NUM7, (byte) 3, offset);
        }
        // averageSteer is the mean of the last four steerStep values, shifted through
        // steerHistory.
        this.averageSteer = 0;
        int i;
        for (i = 0; i < 3; ++i) {
            this.steerHistory[i] = this.steerHistory[i + 1];
            this.averageSteer += this.steerHistory[i];
        }
        this.steerHistory[i] = this.steerStep;
        this.averageSteer += this.steerStep;
        this.averageSteer /= 4;
    }

    /**
     * Applies steerStep to fineHeading: key 6 (or the player's 9) turns down, key 4 (or 7) turns
     * up, and updateHeading then rebuilds heading and velocity. The player's steps above 3 are
     * scaled by difficulty/31. Nothing turns while stopped or fallen.
     */
    private void applyThrottle() {
        if (this.index == 0 && this.steerStep > 3) {
            this.steerStep = (byte) (this.steerStep * Car.difficulty / 31);
        }
        if (this.speed != 0 && this.phase == 0) {
            if (this.steerKey == RaceCanvas.KEY_NUM6 || (this.index == 0 && RaceCanvas.pendingKey == RaceCanvas.KEY_NUM9)) {
                this.reduceSteer(this.steerStep);
            } else if (this.steerKey == RaceCanvas.KEY_NUM4 || (this.index == 0 && RaceCanvas.pendingKey == RaceCanvas.KEY_NUM7)) {
                this.advanceSteer(this.steerStep);
            }
            this.updateHeading();
        }
    }

    /**
     * Scales a car's speed by a ratio, caps it at its speedCap and refreshes velocity; hard
     * contacts use it to speed up the front car.
     */
    private static void scaleSpeedMax(final byte carIndex, final byte numerator, final byte denominator) {
        RaceCanvas.cars[carIndex].speed = RaceCanvas.cars[carIndex].speed * numerator / denominator;
        if (RaceCanvas.cars[carIndex].speed > RaceCanvas.cars[carIndex].speedCap) {
            RaceCanvas.cars[carIndex].speed = RaceCanvas.cars[carIndex].speedCap;
        }
        RaceCanvas.cars[carIndex].updateVelocity();
    }

    /**
     * Places a car on the grid and resets its race state. Speed gets a random head start that
     * shrinks toward the back of the grid, e.g. slot 0 with randomBelow giving 3 starts at 1536 +
     * 5*3*20 = 1836; odd slots take lane 2, even slots lane 0. The car starts on the segment
     * before the wrap, so its first crossing counts lap 1 without recording a time.
     */
    public final void initCar(final short startX, final short startY, final byte index, final byte initialHeading, final byte gridSlot) {
        this.index = index;
        this.worldX = startX << 16;
        this.worldY = startY << 16;
        this.proximity = 2;
        // Sectors are 1536 by 3072 units, four to a row.
        this.trackSector = (byte) ((this.worldX >> 16) / 1536 + (this.worldY >> 16) / 3072 * 4);
        this.quantHeading = initialHeading;
        this.previousHeading = this.quantHeading;
        this.heading = initialHeading;
        this.skidFlag = 0;
        this.stallTimer = 0;
        this.lastStall = 0;
        this.timestamp = 0;
        this.fineHeading = (short) (this.heading * 10);
        this.displayHeading = this.fineHeading;
        this.speed = 1536 + (5 - gridSlot) * RaceCanvas.randomBelow(5) * 20;
        this.speedCap = Car.speedLimits[index];
        // Over-steer threshold compared with averageSteer.
        this.raceFlag = 13;
        this.wins = 0;
        this.updateVelocity();
        this.lapCount = 0;
        this.segmentOffset = (short) ((RaceCanvas.trailCount - 2) * 2);
        this.segment = (short) (RaceCanvas.trailCount - 2);
        this.segmentStep = 0;
        this.lane = 0;
        if (gridSlot % 2 != 0) {
            this.lane = 2;
        }
        this.lastLane = this.lane;
        this.targetLane = 0;
        this.preferredLane = 0;
        this.loadSegmentData();
        this.loadSegmentVectors((short) (this.segment + 1));
        this.lapTime = 0;
        this.totalTime = 0;
        this.bestLap = Integer.MAX_VALUE;
        this.finished = 0;
        this.finishFlag = 0;
        this.overtakeRole = 0;
        for (int i = 0; i < 4; ++i) {
            this.skidMarks[i][0] = 0;
        }
        // Warm-up lasts until segment 1 and suppresses lane changes and AI lane steering.
        this.warmupFlag = 1;
        this.phase = 0;
        this.terrainType = 0;
        this.penaltyTimer = 0;
        this.shownPose = 0;
        this.poseHold = 0;
        this.steerKey = 0;
    }

    /**
     * Reads the tile types under the car and one tile (12 units) ahead and behind along its
     * heading rounded to eight directions, and keeps the one with the highest terrainPriority;
     * ties keep the earlier sensor, centre first. Example: heading 12 gives (12 + 2) >> 2 = 3, the
     * step (1, 0).
     */
    private void updateSensors() {
        short x = (short) RaceCanvas.wrapTrackDiff(this.worldX >> 16, 6);
        short y = (short) RaceCanvas.wrapSubY(this.worldY >> 16, 6);
        // Folds the position into one 1536 by 3072 sector.
        if (x >= 1536) {
            x = (short) (x - 1536 * (x / 1536));
        } else if (x < 0) {
            x += 1536;
        }
        if (y >= 3072) {
            y = (short) (y - 3072 * (y / 3072));
        } else if (y < 0) {
            y += 3072;
        }
        this.segmentTypes[0] = tileAt(x, y);
        int direction = this.heading + 2;
        if (direction >= 32) {
            direction -= 32;
        }
        // Probe one tile ahead of and one tile behind the car.
        final short probeX = (short) (12 * Car.headingDeltas[(direction >> 2) * 2]);
        final short probeY = (short) (12 * Car.headingDeltas[(direction >> 2) * 2 + 1]);
        final short frontX = (short) ((probeX >= 0) ? RaceCanvas.wrapTrackSum(x, probeX) : RaceCanvas.wrapTrackDiff(x, -probeX));
        final int frontY = (probeY >= 0) ? RaceCanvas.wrapAddY(y, probeY) : RaceCanvas.wrapSubY(y, -probeY);
        this.segmentTypes[1] = tileAt(frontX, (short) frontY);
        final short backProbeX = (short) (-probeX);
        final short backProbeY = (short) (-probeY);
        final short backX = (short) ((backProbeX >= 0) ? RaceCanvas.wrapTrackSum(x, backProbeX) : RaceCanvas.wrapTrackDiff(x, -backProbeX));
        final int backY = (backProbeY >= 0) ? RaceCanvas.wrapAddY(y, backProbeY) : RaceCanvas.wrapSubY(y, -backProbeY);
        this.segmentTypes[2] = tileAt(backX, (short) backY);
        this.terrainType = 0;
        for (int i = 0; i < 3; ++i) {
            if (Car.terrainPriority[this.segmentTypes[i]] > Car.terrainPriority[this.terrainType]) {
                this.terrainType = this.segmentTypes[i];
            }
        }
        // Consecutive steps on terrain 1 or 2 feed the terrain 2 rule in updateTurnDecision.
        if (this.terrainType == 1 || this.terrainType == 2) {
            this.cornerCount = (byte) (this.cornerCount + 1);
        } else {
            this.cornerCount = 0;
        }
    }

    /**
     * Pushes a car one velocity step along its reversed heading, with a push that grows as the
     * cars get closer: a distance argument of 54 gives (150 - 54)/10*128 = 1152. Speed and heading
     * are put back afterwards.
     */
    private static void bounceCar(final byte carIndex, final int distance) {
        final int speed = RaceCanvas.cars[carIndex].speed;
        final byte heading = RaceCanvas.cars[carIndex].heading;
        RaceCanvas.cars[carIndex].speed = (150 - distance) / 10 * 128;
        RaceCanvas.cars[carIndex].heading -= 16;
        if (RaceCanvas.cars[carIndex].heading < 0) {
            RaceCanvas.cars[carIndex].heading += 32;
        }
        RaceCanvas.cars[carIndex].updateVelocity();
        RaceCanvas.cars[carIndex].worldX += RaceCanvas.cars[carIndex].velocityX;
        RaceCanvas.cars[carIndex].worldY += RaceCanvas.cars[carIndex].velocityY;
        RaceCanvas.cars[carIndex].speed = speed;
        RaceCanvas.cars[carIndex].heading = heading;
    }

    /**
     * One simulation step in a fixed order: sensing comes before the tile reactions that read
     * terrainType, stepX and stepY are taken before moving so particles follow the motion that
     * made them, and the trail position is found before the lane, steering and speed rules that
     * read it.
     */
    public final void stepCar() {
        this.updateSensors();
        this.updateTimers();
        this.updateTurnDecision();
        this.stepX = (short) (this.velocityX >> 16);
        this.stepY = (short) (this.velocityY >> 16);
        this.updateRacePosition();
        this.updateSkidSprites();
        this.spawnSkidMark();
        this.tickLapTimer();
        this.advanceTrack();
        this.updateTrackPosition();
        this.updateLane();
        this.updateSteering();
        this.applyThrottle();
        this.adjustSpeed();
    }

    /**
     * Advances each live particle by its drift and frame; the slot is freed when the frame bits
     * reach 2 or 4.
     */
    private void updateSkidSprites() {
        for (int i = 0; i < 4; ++i) {
            if ((this.skidMarks[i][0] & 0x8000) != 0x0) {
                ++this.skidMarks[i][0];
                this.skidMarks[i][1] += this.skidMarks[i][3];
                this.skidMarks[i][2] += this.skidMarks[i][4];
                if ((this.skidMarks[i][0] & 0x7) == 0x2 || (this.skidMarks[i][0] & 0x7) == 0x4) {
                    this.skidMarks[i][0] = 0;
                }
            }
        }
    }

    /**
     * Chooses and draws the car's sprite. On terrain 2 a moving car bobs one unit on alternate
     * frames. The 32 headings map to 16 sprite directions, each with four frame and transform
     * pairs for poses 0 (straight), 2 and 4 (steering or fallen) and 6 (shown while stallTimer
     * runs).
     */
    public final void drawCar() {
        if (this.terrainType == 2 && this.speed != 0) {
            this.blinkState = (byte) (this.lastBlink ^ 0x1);
            if (this.blinkState == 1 && this.speed != 0 && this.index == 0) {
                RaceCanvas.vibrate(10);
            }
        } else {
            this.blinkState = 0;
        }
        this.lastBlink = this.blinkState;
        byte direction = (byte) (this.quantHeading >> 1);
        // In a curve an odd heading rounds up when it moved down by the shorter way or did not
        // change, and rounds down otherwise.
        if (this.steerDirection != 0 && (this.quantHeading & 0x1) != 0x0) {
            if ((byte) (this.previousHeading - this.quantHeading + ((this.quantHeading > this.previousHeading) ? 32 : 0)) < (byte) (this.quantHeading - this.previousHeading + ((this.quantHeading > this.previousHeading) ? 0 : 32))) {
                ++direction;
            }
            if (direction >= 16) {
                direction = 0;
            }
        }
        byte pose = 0;
        // In a curve the pose follows its direction, but the player shows it only while holding a
        // key of that direction; on a straight only the player leans, by key.
        if (this.penaltyTimer < 26) {
            if (this.steerDirection != 0) {
                pose = (byte) (this.steerDirection * 2);
                if (this.index == 0 && Car.finishTimer == 0 && ((this.steerDirection == 1 && this.steerKey != RaceCanvas.KEY_NUM6 && this.steerKey != RaceCanvas.KEY_NUM9) || (this.steerDirection == 2 && this.steerKey != RaceCanvas.KEY_NUM4 && this.steerKey != RaceCanvas.KEY_NUM7))) {
                    pose = 0;
                }
            } else if (this.index == 0 && Car.finishTimer == 0) {
                if (this.steerKey == RaceCanvas.KEY_NUM6 || this.steerKey == RaceCanvas.KEY_NUM9) {
                    pose = 2;
                } else if (this.steerKey == RaceCanvas.KEY_NUM4 || this.steerKey == RaceCanvas.KEY_NUM7) {
                    pose = 4;
                }
            }
        }
        // idleCount counts consecutive frames with the straight pose shown.
        this.idleCount = ((pose == this.shownPose && pose == 0) ? ((byte) (this.idleCount + 1)) : 0);
        // Hold a steering pose for a few frames before switching.
        if (pose == 0 && this.shownPose != 0) {
            // Returning to straight keeps the steering pose for two more frames; switching between
            // the two steering poses shows one straight frame.
            if (this.poseHold < 2) {
                pose = this.shownPose;
                ++this.poseHold;
            } else {
                this.poseHold = 0;
                this.shownPose = pose;
            }
        } else if (pose != 0 && this.shownPose != 0 && pose != this.shownPose) {
            if (this.poseHold < 1) {
                pose = 0;
                ++this.poseHold;
            } else {
                this.poseHold = 0;
                this.shownPose = pose;
            }
        } else {
            this.shownPose = pose;
        }
        // A fallen car shows the pose of its fall side.
        if (this.phase != 0) {
            pose = (byte) (this.fallSide << 1);
        }
        if (pose == 0) {
            // Pose 6 shows only on even sprite directions after two straight frames, counting
            // stallTimer down; any other pose cancels it.
            if (this.stallTimer != 0 && direction % 2 == 0 && this.idleCount >= 2) {
                --this.stallTimer;
                pose = 6;
            }
        } else {
            this.stallTimer = 0;
            this.lastStall = 0;
        }
        // During a penalty the car is drawn on two frames out of every four.
        if (this.penaltyTimer % 4 < 2) {
            byte frame = (byte) Car.poseFrames[direction * 8 + pose];
            short transform = Car.poseFrames[direction * 8 + pose + 1];
            // Keys 7 and 9 turn the player's sprite one direction further, keeping the pose.
            if (this.index == 0) {
                if (RaceCanvas.pendingKey == RaceCanvas.KEY_NUM7) {
                    ++direction;
                } else if (RaceCanvas.pendingKey == RaceCanvas.KEY_NUM9) {
                    --direction;
                }
                if (direction >= 16) {
                    direction = 0;
                } else if (direction < 0) {
                    direction = 15;
                }
                frame = (byte) Car.poseFrames[direction * 8 + pose];
                transform = Car.poseFrames[direction * 8 + pose + 1];
            }
            if (this.index == 0) {
                // The sprite is centred on the screen position using the frame sizes in
                // motoFrames, with fixed offsets of 4 and 44, and raised by blinkState.
                RaceCanvas.instance.drawSprite(RaceCanvas.screenGfx, RaceCanvas.motoSprite, frame, this.screenX - (GameConstants.motoFrames[frame << 1] >> 1) + 4, this.screenY - (GameConstants.motoFrames[(frame << 1) + 1] >> 1) + 44 - this.blinkState, 20, transform);
            } else if (RaceCanvas.gameMode != 2 || RaceCanvas.raceStartFlag == 0) {
                RaceCanvas.instance.drawSprite(RaceCanvas.screenGfx, RaceCanvas.riderSprite, frame, this.screenX - (GameConstants.motoFrames[frame << 1] >> 1) + 4, this.screenY - (GameConstants.motoFrames[(frame << 1) + 1] >> 1) + 44 - this.blinkState, 20, transform);
            }
        }
        this.previousHeading = this.quantHeading;
    }

    /**
     * Draws one brake mark onto the given Graphics for each car whose pendingAction a braking skid
     * set, clearing the request so each skid is drawn once. The mark uses the heading's frame from
     * headingFrames and the same pose offset tables as spawnSkidMark, but indexed by heading
     * rather than quantHeading.
     */
    public static void drawTrackMarks(final Graphics graphics) {
        for (byte car = 0; car < Car.carCount; ++car) {
            if (RaceCanvas.cars[car].pendingAction == 1) {
                RaceCanvas.cars[car].pendingAction = 0;
                graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                int offsetX = Car.offsetTableA[RaceCanvas.cars[car].heading * 2] * 12 / 8;
                int offsetY = Car.offsetTableA[RaceCanvas.cars[car].heading * 2 + 1] * 12 / 8;
                if (RaceCanvas.cars[car].shownPose == 2) {
                    offsetX = Car.offsetTableB[RaceCanvas.cars[car].heading * 2] * 12 / 8;
                    offsetY = Car.offsetTableB[RaceCanvas.cars[car].heading * 2 + 1] * 12 / 8;
                } else if (RaceCanvas.cars[car].shownPose == 4) {
                    offsetX = Car.offsetTableC[RaceCanvas.cars[car].heading * 2] * 12 / 8;
                    offsetY = Car.offsetTableC[RaceCanvas.cars[car].heading * 2 + 1] * 12 / 8;
                }
                RaceCanvas.instance.drawSprite(graphics, RaceCanvas.brakeSprite, RaceCanvas.headingFrames[RaceCanvas.cars[car].heading * 2], RaceCanvas.cars[car].screenX - GameConstants.carSize[0] / 2 + offsetX, RaceCanvas.cars[car].screenY - GameConstants.carSize[1] / 2 + offsetY, 20, RaceCanvas.headingFrames[RaceCanvas.cars[car].heading * 2 + 1]);
                graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            }
        }
    }

    /**
     * Draws live particles relative to the camera: dirt for kind 2, smoke for kind 1 (0x4000 set);
     * the 0x3FFF mask leaves the animation frame.
     */
    public final void drawSkidMarks() {
        for (int i = 0; i < 4; ++i) {
            if ((this.skidMarks[i][0] & 0x8000) != 0x0) {
                if ((this.skidMarks[i][0] & 0x4000) == 0x0) {
                    RaceCanvas.instance.drawSprite(RaceCanvas.screenGfx, RaceCanvas.dirtSprite, this.skidMarks[i][0] & 0x3FFF, this.skidMarks[i][1] - RaceCanvas.cameraX + 4, this.skidMarks[i][2] - RaceCanvas.cameraY + 44, 20, 0);
                } else {
                    RaceCanvas.instance.drawSprite(RaceCanvas.screenGfx, RaceCanvas.smokeSprite, this.skidMarks[i][0] & 0x3FFF, this.skidMarks[i][1] - RaceCanvas.cameraX + 4, this.skidMarks[i][2] - RaceCanvas.cameraY + 44, 20, 0);
                }
            }
        }
    }

    /**
     * Moves the car by its velocity and tests the exit line from loadSegmentVectors. Crossing it
     * enters the next segment; reaching the last index wraps to segment 0 and shifts the car by
     * whole sectors taken from trackPairs for the level (1536 << 16 and 3072 << 16 in fixed
     * point), and car 0 shifts the previous camera position the same way.
     */
    private void advanceTrack() {
        this.worldX += this.velocityX;
        this.worldY += this.velocityY;
        // Passed the boundary line of the next segment.
        if (this.trackCos * (this.worldX >> 16) + this.trackSin * (6144 - (this.worldY >> 16)) + this.trackOffset >> 14 >= 0) {
            ++this.segment;
            this.segmentOffset += 2;
            if (this.segment == RaceCanvas.trailCount - 1) {
                this.segment = 0;
                this.segmentOffset = 0;
                if (this.index == 0) {
                    RaceCanvas.prevCameraX += 1536 * GameConstants.trackPairs[RaceCanvas.currentLevel * 4];
                    RaceCanvas.prevCameraY += 3072 * GameConstants.trackPairs[RaceCanvas.currentLevel * 4 + 1];
                }
                this.worldX += 100663296 * GameConstants.trackPairs[RaceCanvas.currentLevel * 4];
                this.worldY += 201326592 * GameConstants.trackPairs[RaceCanvas.currentLevel * 4 + 1];
                // finishFlag blocks a second count until segment 1 clears it. The first crossing
                // from the grid only sets lapCount to 1; each later one adds the lap to totalTime
                // and the best lap, and reaching totalLaps + 1 marks the car finished.
                if (this.finished == 0 && this.finishFlag == 0) {
                    this.finishFlag = 1;
                    ++this.lapCount;
                    if (this.lapCount != 1) {
                        this.totalTime += this.lapTime;
                        if (this.lapTime < this.bestLap) {
                            this.bestLap = this.lapTime;
                        }
                        if (this.index == 0) {
                            this.lastLapTime = this.lapTime;
                            RaceCanvas.bonusCountdown = 12;
                            RaceCanvas.gapMode = 0;
                        }
                        if (this.lapCount == RaceCanvas.totalLaps + 1) {
                            this.finished = 1;
                            if (this.index == 0) {
                                Car.finishTimer = 60;
                            }
                        }
                        this.lapTime = 0;
                    }
                }
            } else if (this.segment == 1) {
                this.warmupFlag = 0;
                this.finishFlag = 0;
            }
            // New segment: its record and the next exit line are reloaded.
            this.loadSegmentData();
            this.loadSegmentVectors((short) (this.segment + 1));
        }
        // Sector from the whole-unit position, as in initCar.
        this.trackSector = (byte) ((this.worldX >> 16) / 1536 + (this.worldY >> 16) / 3072 * 4);
    }

    /**
     * Runs for cars in the overtaking zone, chaser behind leader. Within 1837 (about 43 units) a
     * free chaser that is faster, or as fast and within 384, becomes role 2 and a free leader role
     * 1, linked through passingIndex and defenderIndex. The car that must move picks a clear lane
     * with findClearLane, and the chaser may be blocked at level 8.
     */
    private static void resolveOvertake(final int chaser, final int leader, final int distance) {
        if (distance < 1837) {
            int role = 0;
            if (RaceCanvas.cars[chaser].overtakeRole == 0) {
                if ((RaceCanvas.cars[chaser].speed > RaceCanvas.cars[leader].speed || (RaceCanvas.cars[chaser].speed == RaceCanvas.cars[leader].speed && distance < 384)) && RaceCanvas.cars[leader].overtakeRole == 0) {
                    role = 1;
                    RaceCanvas.cars[chaser].overtakeRole = 2;
                    RaceCanvas.cars[chaser].passingIndex = (byte) leader;
                    RaceCanvas.cars[leader].overtakeRole = 1;
                    RaceCanvas.cars[leader].defenderIndex = (byte) chaser;
                }
            } else if (RaceCanvas.cars[chaser].overtakeRole == 2 && RaceCanvas.cars[leader].overtakeRole == 1 && RaceCanvas.cars[leader].defenderIndex == chaser) {
                role = 1;
            }
            // A leader that is itself chasing: if its target is this chaser, that pairing lasts
            // until they are more than 1296 (36 squared) apart, when both return to their
            // preferred lanes; otherwise the leader picks a lane clear of the chaser.
            if (RaceCanvas.cars[leader].overtakeRole == 2) {
                if (RaceCanvas.cars[chaser].overtakeRole == 1 && RaceCanvas.cars[chaser].defenderIndex == leader) {
                    if (distance > 1296) {
                        RaceCanvas.cars[leader].overtakeRole = 0;
                        RaceCanvas.cars[chaser].overtakeRole = 0;
                        RaceCanvas.cars[leader].targetLane = RaceCanvas.cars[leader].preferredLane;
                        RaceCanvas.cars[chaser].targetLane = RaceCanvas.cars[chaser].preferredLane;
                    }
                } else {
                    role = 2;
                }
            }
            if (role != 0) {
                if (role == 1) {
                    RaceCanvas.cars[chaser].targetLane = findClearLane(chaser, leader);
                } else {
                    RaceCanvas.cars[leader].targetLane = findClearLane(leader, chaser);
                }
            }
            markBlocked(chaser, leader, (byte) 8);
        } else {
            // Farther out, a free leader that is braking or above two thirds of speedLimits[0]
            // does not block; otherwise the chaser is blocked at level 6.
            if (RaceCanvas.cars[leader].overtakeRole == 0 && (RaceCanvas.cars[leader].brakeZone != 0 || RaceCanvas.cars[leader].speed > Car.speedLimits[0] * 2 / 3)) {
                return;
            }
            markBlocked(chaser, leader, (byte) 6);
        }
    }

    /**
     * Releases a pairing only when chaser and leader are linked to each other; the chaser returns
     * to its preferred lane, and the leader's target lane is left as it is.
     */
    private static void clearOvertake(final int chaser, final int leader) {
        if (RaceCanvas.cars[chaser].overtakeRole == 2 && RaceCanvas.cars[leader].overtakeRole == 1 && RaceCanvas.cars[leader].defenderIndex == chaser) {
            RaceCanvas.cars[chaser].overtakeRole = 0;
            RaceCanvas.cars[leader].overtakeRole = 0;
            RaceCanvas.cars[chaser].targetLane = RaceCanvas.cars[chaser].preferredLane;
        }
    }

    /**
     * Scans the sensors from start for an obstacle type (3-18) other than the current terrainType.
     * On success it adopts that type and points lookahead at the next sensor; otherwise lookahead
     * becomes 3 and it returns false, which ends the search in updateTurnDecision.
     */
    private boolean findNextType(final byte start) {
        int i;
        byte segmentType;
        for (i = start; i < 3; ++i) {
            segmentType = this.segmentTypes[i];
            if (segmentType != this.terrainType && segmentType >= 3 && segmentType < 19) {
                this.terrainType = segmentType;
                this.lookahead = (byte) (i + 1);
                return true;
            }
        }
        this.lookahead = (byte) i;
        return false;
    }

    /**
     * Velocity from speed and heading: heading 12 is table angle 0, each heading step is 8 of the
     * table's 256 angles, and the y component is negated.
     */
    private void updateVelocity() {
        final short angle = (short) ((this.heading - 12 & 0x1F) << 3);
        this.velocityX = this.speed * RaceCanvas.cosSinTable[angle << 1] >> 5;
        this.velocityY = -(this.speed * RaceCanvas.cosSinTable[(angle << 1) + 1]) >> 5;
    }

    /**
     * Scales a car's speed by a ratio with a floor of 1536 and refreshes velocity; contacts use it
     * for the car behind.
     */
    private static void scaleSpeedMin(final byte carIndex, final byte numerator, final byte denominator) {
        RaceCanvas.cars[carIndex].speed = RaceCanvas.cars[carIndex].speed * numerator / denominator;
        if (RaceCanvas.cars[carIndex].speed < 1536) {
            RaceCanvas.cars[carIndex].speed = 1536;
        }
        RaceCanvas.cars[carIndex].updateVelocity();
    }

    /**
     * Sets targetHeading from the obstacle tables (A for headings 4-20, B otherwise) and reports
     * whether the heading lies 0-15 steps above it modulo 32. Example: heading 2 and target 28
     * give 34 - 28 = 6, true.
     */
    private boolean isInTurnWindow() {
        byte current = this.heading;
        if (this.heading >= 4 && this.heading < 21) {
            this.targetHeading = Car.targetTableA[this.terrainType - 3];
        } else {
            this.targetHeading = Car.targetTableB[this.terrainType - 3];
        }
        if (current < this.targetHeading) {
            current += 32;
        }
        final byte difference = (byte) (current - this.targetHeading);
        if (difference < 16) {
            return true;
        }
        return false;
    }

    /**
     * Bubble-sorts carOrder so cars further ahead come first, then writes each car's place into
     * rank, 0 being the front.
     */
    public static void sortByLap(final byte mode) {
        final byte last = (byte) (Car.carCount - 1);
        for (byte pass = 0; pass < last; ++pass) {
            for (byte slot = 0; slot < last - pass; ++slot) {
                if (isBehind(slot, slot + 1, mode)) {
                    final byte swap = Car.carOrder[slot];
                    Car.carOrder[slot] = Car.carOrder[slot + 1];
                    Car.carOrder[slot + 1] = swap;
                }
            }
        }
        for (byte place = 0; place < Car.carCount; ++place) {
            RaceCanvas.cars[Car.carOrder[place]].rank = place;
        }
    }

    /**
     * Bubble-sorts sortOrder by score, highest first, with more wins first on equal scores; rank
     * is left untouched.
     */
    public static void sortByScore() {
        final byte last = (byte) (Car.carCount - 1);
        for (byte pass = 0; pass < last; ++pass) {
            for (byte slot = 0; slot < last - pass; ++slot) {
                if (RaceCanvas.cars[Car.sortOrder[slot]].score < RaceCanvas.cars[Car.sortOrder[slot + 1]].score || (RaceCanvas.cars[Car.sortOrder[slot]].score == RaceCanvas.cars[Car.sortOrder[slot + 1]].score && RaceCanvas.cars[Car.sortOrder[slot]].wins < RaceCanvas.cars[Car.sortOrder[slot + 1]].wins)) {
                    final byte swap = Car.sortOrder[slot];
                    Car.sortOrder[slot] = Car.sortOrder[slot + 1];
                    Car.sortOrder[slot + 1] = swap;
                }
            }
        }
    }

    // Integer square root by Newton iteration from a table estimate.
    private static int isqrt(int value) {
        if (value == 0) {
            return 0;
        }
        final int original = value;
        int steps = 0;
        // Counts base-4 digits of the value (100 has four) to choose a starting guess from
        // sqrtSeeds.
        for (; value > 0; value >>= 2) {
            steps++;
        }
        int root = RaceCanvas.sqrtSeeds[steps];
        int previous;
        int change;
        // Newton steps stop once the guess moves by at most 1, so the result can be one away from
        // the exact root.
        do {
            previous = root;
            root = original / previous + previous >> 1;
            change = root - previous;
        } while (change > 1 || change < -1);
        return root;
    }

    /**
     * Turns fineHeading down, wrapping below 0 back into 0-319.
     */
    private void reduceSteer(final short amount) {
        this.fineHeading -= amount;
        if (this.fineHeading < 0) {
            this.fineHeading += 320;
        }
    }

    /**
     * Rounds fineHeading to the nearest heading step (317 gives 32, wrapped to 0) and, on
     * straights while riding, eases the heading toward trackHeading.
     */
    private void updateHeading() {
        this.heading = (byte) ((this.fineHeading + 5) / 10);
        this.heading &= 0x1F;
        this.quantHeading = this.heading;
        // A quantHeading at least four steps from trackHeading is shown two steps closer to it,
        // and nearer ones are shown on trackHeading; the player's real heading follows, and
        // without a turn key the player snaps onto trackHeading. Example: heading 10, track 5:
        // forward gap 5, shown 8.
        if (this.steerDirection == 0 && this.phase == 0) {
            byte shownHeading = this.trackHeading;
            final byte forward = (byte) (this.quantHeading - this.trackHeading + ((this.trackHeading > this.quantHeading) ? 32 : 0));
            final byte backward = (byte) (this.trackHeading - this.quantHeading + ((this.trackHeading <= this.quantHeading) ? 32 : 0));
            int step = -2;
            byte gap = backward;
            if (forward < backward) {
                step = 2;
                gap = forward;
            }
            if (gap >> 1 > 1) {
                if ((shownHeading = (byte) (this.quantHeading - step)) >= 32) {
                    shownHeading = 0;
                } else if (shownHeading < 0) {
                    shownHeading = 30;
                }
                if (this.index == 0) {
                    this.heading = shownHeading;
                    this.steerStep = 0;
                    this.fineHeading = (short) (this.heading * 10);
                }
            }
            if (this.index == 0 && this.steerKey != RaceCanvas.KEY_NUM6 && this.steerKey != RaceCanvas.KEY_NUM9 && this.steerKey != RaceCanvas.KEY_NUM4 && this.steerKey != RaceCanvas.KEY_NUM7) {
                this.heading = this.trackHeading;
                this.steerStep = 0;
                this.fineHeading = (short) (this.heading * 10);
            }
            this.quantHeading = shownHeading;
        }
        this.updateVelocity();
    }
}
