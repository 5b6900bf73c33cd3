/*
 * Moves and animates every entity of a level on a grid of 50-pixel tiles, keeping positions in
 * fixed point with 1024 units per pixel so per-frame steps of elapsed milliseconds times a speed
 * keep their fractions. updateAll is the per-frame entry: it orders actors from sortEpoch on by
 * posY, skips actors according to GameScreen.state, advances animation clocks and images, then
 * runs logic by kind: keys, pickups, tile triggers and contact events for the hero, tile-by-tile
 * direction choice for chasers, range checks for traps, and node-graph following or wandering for
 * the sidekick, before filling radarInfo. The tile grid, node graph, search buffers, timers and
 * the player, sidekick and camera references are static and shared by all instances, so setState
 * or handleEvent called on one actor can change another's state. camera, actors, player, tiles
 * and, for the sidekick, nodes with allocatePathBuffers must be set before updateAll runs, and
 * reset puts each actor on its tile centre with its sprite.
 */
package src;

// All entities of a level: the hero (kind 0), chasers (kinds 1 and 9),
// the sidekick (kind 2), traps (kinds 3 to 10) and effects (kind 20).
//
// The sidekick moves on a node graph. Each node sits on a tile and links to
// the nearest node in each of the four directions.

public final class Actor {
    /**
     * Supplies offsetX and offsetY, the view origin in pixels; updateVisibility and the pickup
     * paths in updateAll read it, so setCamera has to run before the first update.
     */
    public static GameScreen camera;
    public static final void setCamera(GameScreen s) {
        camera = s;
    }

    // animation
    public int tickCount;
    /**
     * Recomputed each update by anim.frameAt from imageId and tickCount; tickCount counts
     * milliseconds and is zeroed by setImage and by most setState cases.
     */
    public int frameIndex;
    /**
     * Index into the per-animation arrays of anim (looping, durations); canAct reads both at this
     * index, so it has to stay within the animation count of whichever sprite anim holds.
     */
    public int imageId;
    /**
     * Swapped at run time: setState(31) switches to the effect sprite, setState(32) switches back,
     * pickup 66 gives the hero the alternate sprite, and reset assigns the sprite for the kind
     * again.
     */
    public ImageFont anim; // sprite asset

    // position
    public int posX; // fixed-point (10-bit shift)
    /**
     * posX and posY hold pixel coordinates shifted left by 10, so pixel 175 is 179200 and a step
     * of a few hundred units moves less than one pixel.
     */
    public int posY; // fixed-point
    /**
     * Kept equal to posX >> 10 and posY >> 10 by stepMove, syncFromFixed, snapToTile and the hero
     * update in updateAll.
     */
    public int pixelX;
    public int pixelY;
    /**
     * Tile column, pixelX / 50 since each tile is 50 pixels wide; pixelX 175 gives column 3.
     */
    public int tileX; // grid coords
    public int tileY;

    // flags
    public boolean visible;
    /**
     * active and enabled are cleared together by handleEvent for a touched chaser or sidekick and
     * set again from pushed in hero state 15; findActorNear matches only actors with both set, and
     * inactive actors skip all movement logic.
     */
    public boolean active;
    public boolean enabled;

    // type and direction
    public byte kind;
    /**
     * Also an offset into image numbers (for example 16 + dir for the idle hero) and, through (dir
     * & 1) * (2 - dir) and (~dir & 1) * (dir - 1), the tile step: up is y - 1, right x + 1, down y
     * + 1, left x - 1.
     */
    private byte dir; // current facing direction (0=up, 1=right, 2=down, 3=left, -1=none)
    /**
     * Filled from the keys for the hero and by the direction choice for chasers; the hero applies
     * it when it can turn or reaches a tile centre, and setState(0) and setState(8) clear it.
     */
    private byte nextDir = -1; // queued direction (-1 = none)

    // movement internals
    // stepSize = fixed-point distance for this frame, from elapsed time and speed
    private int stepSize;
    /**
     * Meaning depends on kind: for the hero 0 idle, 1 walking, 3 running on to a centre, 12
     * running on along an open row, 15 and 16 after handleEvent; for chasers and the sidekick 0
     * and 1 per segment, 20 wandering, 21 following, 31 to 33 effect, restore and wait; for traps
     * 35 and 36.
     */
    public int state;
    /**
     * Read only when isBlocked gets useMask true, as chasers call it: a tile counts as open when
     * any of its bits matches this mask.
     */
    public int blockMask; // collision mask for tile checks
    /**
     * Fixed-point distance still to travel, with 51200 (50 << 10) being one tile. At zero the hero
     * keeps walking without a bound, while chasers and the sidekick choose a new segment.
     */
    private int moveRemaining; // fixed-point pixels left in current segment

    // radar indicator position relative to the hero
    private int offsetX;
    /**
     * offsetX and offsetY are the radar position from computeScreenOffset, copied into radarInfo;
     * offsetX is set to -100 for an actor that is on screen.
     */
    private int offsetY;

    // -- static game state --
    public static int counter;
    /**
     * Multiplied by elapsed milliseconds to give the hero's fixed-point step. Pickup 66 raises it,
     * event 10 lowers it until slowTimer runs out, and setState(15) and reset of the hero put it
     * back to 120.
     */
    public static int speedFactor = 120; // speed multiplier: 120 = normal, 167 = boosted, 26 = slowed
    /**
     * setState(10) and setState(12) set it to 2000 ms, but only hero state 12 counts it down,
     * returning to state 1 once it falls below zero.
     */
    private static int hideTimer;
    /**
     * First index of the range updateAll sorts by posY; actors before it keep their places.
     */
    public static int sortEpoch;
    /**
     * Indexed [x][y]. The low byte is the tile or pickup code, bit 14 triggers the neighbour
     * replacement in updateAll, and bit 15 (32768) is set under the hero every frame.
     */
    public static int[][] tiles;

    /**
     * searchPath and the sidekick branch read this actor's tile directly rather than the actor
     * being updated.
     */
    public static Actor sidekick;

    /**
     * Counted down in milliseconds by the hero update; while above 1, contact events are skipped
     * and the second collision branch runs instead.
     */
    public static int stunTimer;
    /**
     * Set to 2000 by event 10; while positive, findActorNear ignores kind 10 actors, and when it
     * runs out speedFactor goes back to 120.
     */
    private static int slowTimer;
    /**
     * Set to 750 ms when the action key is pressed with an actor in the box ahead; while positive,
     * contact events are skipped and the second collision branch can stop the hero in state 5 or
     * 10.
     */
    private static long delayTimer;

    /**
     * While true the hero's contact events are replaced by the second collision branch, as with
     * delayTimer; every constructor call clears it.
     */
    public static boolean prizeActivated;
    /**
     * One row per node: [0] heuristic scratch, [1] tile x, [2] tile y, [3] to [6] the linked node
     * up, right, down and left, -1 for none. The last two rows are spares that moveNode moves onto
     * the hero and sidekick tiles.
     */
    public static byte[][] nodes;
    /**
     * costs, parents and visitState get one byte per node from allocatePathBuffers; searchPath
     * fills them, visitState being 0 unseen, 1 open and 2 closed, and parents naming the node each
     * reached node was opened from.
     */
    public static byte[] costs;
    public static byte[] parents;
    public static byte[] visitState;
    /**
     * endNode is the sidekick's node and startNode the hero's node for the current search.
     */
    private static byte endNode;
    private static byte startNode;
    /**
     * Node the sidekick is walking from: set to endNode by a successful search, then moved one
     * parent per segment until it equals startNode, which starts a new search; -1 with the other
     * two while wandering.
     */
    private static byte lastEndNode;

    // -- hero-specific --
    public static int lastEvent; // type of the last collision event
    /**
     * targetX and targetY are set 12 pixels in front of the hero when it faces left or right;
     * facing up or down leaves the last values.
     */
    public static int targetX;
    public static int targetY;
    /**
     * updateAll reorders this array in place from sortEpoch on, so an actor's index can change
     * between frames.
     */
    public static Actor[] actors;
    public static Actor player;
    /**
     * Chaser or sidekick disabled by handleEvent events 1 and 2; hero state 15 gives it back its
     * flags once the effect sprite reaches frame 4.
     */
    public static Actor pushed = null;
    /**
     * One timer for all actors: each setState(33) restarts it at 10000 ms, and every chaser or
     * sidekick in state 33 waits for it to reach zero.
     */
    private static int dazeTimer;
    /**
     * Rows of [x, y, band] for kinds 1 and 2 in the order updateAll reaches them; x of -100 hides
     * the entry and band 0, 1 or 2 grades the distance from the hero.
     */
    public static int[][] radarInfo;

    // -- constructor --

    public Actor() {
        // kind is still 0 here, so setState(0) takes the hero branch and sets imageId to 16, since
        // dir is also still 0.
        setState(0);
        active = true;
        enabled = true;
        dir = 1; // default facing direction
        tickCount = 0;
        frameIndex = 0;
        // Each new actor clears these static hero fields, so building the actors of a level resets
        // them.
        lastEvent = 0;
        targetX = 0;
        targetY = 0;
        prizeActivated = false;
        stunTimer = 0;
    }

    // -- static update (runs all actors each frame) --
    public static final void updateAll(int elapsed) {
        // Bubble sort of actors from sortEpoch on by ascending posY; each pass swaps neighbours
        // that are out of order, and length - sortEpoch - 1 passes order the range. j counts the
        // kind 1 and 2 actors that reach the radar step and is their row in radarInfo.
        int j = 0;
        for (int i = sortEpoch + 1; i < actors.length; i++) {
            for (int k = sortEpoch; k < actors.length - 1; k++) {
                if (actors[k].posY > actors[k + 1].posY) {
                    Actor temp = actors[k];
                    actors[k] = actors[k + 1];
                    actors[k + 1] = temp;
                }
            }
        }
        // dazeTimer is shared, so it is counted down once per frame here rather than once per
        // dazed actor.
        if (dazeTimer > 0) {
            dazeTimer -= elapsed;
        }
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            if (actor.kind == 20) {
                continue;
            }

            // Visibility is refreshed before the state checks, so actors those checks skip still
            // get a current flag.
            actor.updateVisibility();

            // Game states 26, 11 and 13 freeze every actor, 25 all but kind 1, and 10 all but the
            // hero; a skipped kind 1 or 2 actor gets no radar row this frame.
            if (GameScreen.state == 26) {
                continue;
            }
            if (GameScreen.state == 25 && actor.kind != 1) {
                continue;
            }
            if (GameScreen.state == 11) {
                continue;
            }
            if (actor.kind != 0 && GameScreen.state == 10) {
                continue;
            }

                // skip update if nothing matches
                if (GameScreen.state == 13) {
                    continue;
                }
                // Outside state 20, any game state from 9 up other than 25 also stops kinds 1 and
                // 9.
                if (GameScreen.state != 20) {
                    if (actor.kind != 0 && GameScreen.state >= 9 && GameScreen.state != 25) {
                        if (actor.kind == 1 || actor.kind == 9) {
                            continue;
                        }
                    }
                }

                // Kinds 0, 1, 2, 7, 9 and 10 advance their animation clock here; visible active
                // traps add elapsed again in their branch, so kinds 7 and 10 gain it twice per
                // frame.
                if ((actor.kind <= 2) || (actor.kind == 9) || (actor.kind == 7) || (actor.kind == 10)) {
                    actor.tickCount += elapsed;
                }

                // While the power-up timer runs, the hero's clock gains another half of elapsed,
                // so 50 ms adds 75 and its animation plays 1.5 times as fast.
                if (GameScreen.stateTimer > 0 && actor.kind == 0) {
                    actor.tickCount += elapsed >> 1;
                }

                if (actor.kind == 0) {
                    if (stunTimer > 0) {
                        stunTimer -= elapsed;
                    }

                    if (slowTimer > 0) {
                        slowTimer -= elapsed;
                        if (slowTimer <= 0) {
                            speedFactor = 120;
                        }
                    }

                    // Picks the hero's image and moves it on from timed states; most of these wait
                    // for canAct, that is for a one-shot animation to end.
                    switch (actor.state) {
                    case 0:
                        actor.imageId = (16 + ((actor.dir != -1) ? actor.dir : 2));
                        break;
                    case 6:
                    case 2:
                    case 5:
                    case 10:
                        // States 2, 5, 6 and 10 are one-shot animations; when they end the hero
                        // walks again and any pending action delay is dropped.
                        if (actor.canAct()) {
                            delayTimer = 0L;
                            actor.setState(1);
                        }
                        break;
                    case 15:
                        // Without a pushed actor the hero waits for its own animation; with one it
                        // waits for the effect sprite to reach frame 4, then returns the actor's
                        // flags. Both paths lead to state 16, which asks GameScreen for state 10.
                        if (pushed == null) {
                            if (actor.canAct()) {
                                player.setImage(26);
                                actor.setState(16);
                                GameScreen.showEffect = false;
                            }
                        } else if (GameScreen.isSpriteReady(GameScreen.effectSprite, 4, player.tickCount)) {
                            pushed.active = true;
                            pushed.enabled = true;
                            pushed = null;
                            player.setImage(26);
                            actor.setState(16);
                        }
                        break;
                    case 3:
                        // While running on to a centre, a queued turn to up from right or left
                        // shows image 12, the same as facing up; otherwise the image is 12 + dir.
                        if ((actor.nextDir == 0) && (actor.dir == 1)) {
                            actor.imageId = 12;
                            break;
                        }
                        if ((actor.nextDir == 0) && (actor.dir == 3)) {
                            actor.imageId = 12;
                            break;
                        }
                        actor.imageId = (12 + actor.dir);
                        break;
                    case 8:
                        // setState(9) stores state 1 with moveRemaining 0, so the hero walks on
                        // when this animation ends.
                        if (actor.canAct()) {
                            actor.setState(9);
                        }
                        break;
                    case 7:
                        // GameScreen switches to state 26 once the hero's state 7 animation has
                        // ended.
                        if (actor.canAct()) {
                            GameScreen.setState((byte) 26);
                        }
                        break;
                    case 16:
                        if ((GameScreen.state != 20) && (GameScreen.state != 10)) {
                            GameScreen.setState((byte) 10);
                        }
                        break;
                    case 12:
                        // When hideTimer goes negative the hero is set walking again.
                        if (hideTimer >= 0) {
                            hideTimer -= elapsed;
                        }
                        if (hideTimer < 0) {
                            actor.setState(1);
                        }
                        break;
                    default:
                        if (actor.dir == -1) {
                            actor.imageId = 16;
                            break;
                        }
                        actor.imageId = actor.dir;
                        break;
                    }
                } else if (actor.kind == 1) {
                    // State 31 plays the effect animation; when it ends, 32 restores the chaser
                    // sprite and 33 shows image 15 and restarts the shared dazeTimer.
                    if (actor.state == 31) {
                        if (actor.canAct()) {
                            actor.setState(32);
                            actor.setState(33);
                        }
                    } else if (actor.state != 33) {
                        if (actor.state == 30) {
                            // Walking chasers use image 8 + dir, and 22 + dir in state 30.
                            actor.imageId = (8 + actor.dir + 14);
                        } else {
                            actor.imageId = (8 + actor.dir);
                        }
                    }
                } else if (actor.kind == 9) {
                    // Kind 9 uses image 1 when facing left and image 2 for any other direction.
                    if (actor.dir == 3) {
                        actor.imageId = 1;
                    } else {
                        actor.imageId = 2;
                    }
                } else if (actor.kind == 2) {
                    if (actor.state == 31) {
                        if (actor.canAct()) {
                            actor.setState(32);
                            actor.setState(33);
                        }
                    } else if (actor.dir == -1) {
                        actor.imageId = 12;
                    } else {
                        // For the hero, which is matched against the distance + 1 box, distance 3
                        // reaches 162 pixels ahead; a hero found there selects images 4 + dir.
                        Actor neighbor = actor.findActorNear(actor.dir, 3);
                        if (actor.state != 33) {
                            if (actor.state == 30) {
                                actor.imageId = (0 + actor.dir + 12);
                            } else if ((neighbor != null) && (neighbor.kind == 0)) {
                                actor.imageId = (0 + actor.dir + 4);
                            } else {
                                actor.imageId = (0 + actor.dir);
                            }
                        }
                    }
                }

                actor.updateVisibility();

                // advance the animation frame of active actors, and of the hero
                // while it waits in states 15 and 16
                if (actor.active || (actor.kind == 0) && ((actor.state == 16) || (actor.state == 15))) {
                    // Inactive actors keep their frame, except the hero in states 15 and 16, whose
                    // animation has to advance for canAct and the effect checks there.
                    actor.frameIndex = actor.anim.frameAt(actor.imageId, actor.tickCount);
                }
                if (!actor.active) {
                    // inactive actors only update their radar entry
                } else if (actor.kind == 0) {
                    if (GameScreen.state == 20) {
                        continue;
                    }
                    // input + movement for hero
                    if ((actor.state == 7) || (actor.state == 8) || (actor.state == 16) || (actor.state == 15)) {
                        // In states 7, 8, 15 and 16 the hero neither reads keys nor moves.
                        continue;
                    }

                    // Direction keys only queue nextDir and keyState stays set, so a held key
                    // queues again each frame. Key 8 is consumed: outside states 0, 2 and 12 and
                    // with no delay running, it starts state 2, or sets delayTimer if an actor is
                    // in the box ahead.
                    if (1 == GameScreen.keyState) {
                        actor.nextDir = 0; // up
                    } else if (6 == GameScreen.keyState) {
                        actor.nextDir = 2; // down
                    } else if (5 == GameScreen.keyState) {
                        actor.nextDir = 1; // right
                    } else if (2 == GameScreen.keyState) {
                        actor.nextDir = 3; // left
                    } else if ((8 == GameScreen.keyState) && (actor.state != 0) && (actor.state != 2)
                            && (delayTimer == 0L) && (actor.state != 12)) {
                        if (actor.findActorNear(actor.dir, 2) == null) {
                            actor.setState(2);
                        } else {
                            delayTimer = 750L; // delay if an actor is near
                        }
                        GameScreen.keyState = 0;
                    }

                    // delayTimer can go below zero by part of a frame; the else branch pins it
                    // back to 0 a frame later, which the test with 0L above needs.
                    if (delayTimer > 0L) {
                        delayTimer -= elapsed;
                    } else {
                        delayTimer = 0L;
                    }

                    // At the normal factor 120, 50 ms gives 6000 units, about 5.9 pixels.
                    actor.stepSize = elapsed * speedFactor;

                    // if hero waiting to start, begin movement
                    if ((actor.nextDir != -1) && (actor.state == 0)) {
                        // From idle the hero starts only if the next tile in the queued direction
                        // is open; a blocked queue stays set and is tried again each frame.
                        actor.moveRemaining = 0;
                        if (!actor.isBlocked(-1, 0, actor.nextDir, 1, false)) {
                            actor.state = 1;
                            actor.dir = actor.nextDir;
                            actor.nextDir = -1;
                        }
                    } else if ((actor.state == 1) || (actor.state == 2) || (actor.state == 5) || (actor.state == 10)) {
                        // The two perpendicular directions are dir + 1 and dir + 3 modulo 4;
                        // facing right (1) they are 2 and 0.
                        int nextLeft = (actor.dir + 1) & 3;
                        int nextRight = (actor.dir + 3) & 3;

                        if (actor.nextDir == actor.dir) {
                            actor.nextDir = -1; // same direction -> no queue
                        }
                        // isBlocked(dir, 0, nextDir, 1) tests the tile beside the current one in
                        // the queued direction. A perpendicular turn first runs on to the current
                        // centre, entering state 3 when that centre is not behind; the opposite
                        // direction is taken at once.
                        if ((actor.nextDir != -1) && !actor.isBlocked(actor.dir, 0, actor.nextDir, 1, false)) {
                            if ((actor.nextDir == nextLeft) || (actor.nextDir == nextRight)) {
                                actor.computeStopDistance();
                                if (actor.moveRemaining >= 0) {
                                    actor.setState(3); // corner turn
                                }
                            } else {
                                actor.dir = actor.nextDir;
                                actor.nextDir = -1;
                                actor.moveRemaining = 0; // reverse at once
                            }
                        } else if (actor.isBlocked(actor.dir, 1, -1, 0, false)) {
                            // With no usable turn, a blocked tile one ahead stops the hero at this
                            // tile's centre, and one two ahead at the next tile's centre, 51200
                            // further.
                            actor.computeStopDistance();
                        } else if (actor.isBlocked(actor.dir, 2, -1, 0, false)) {
                            actor.computeStopDistance();
                            actor.moveRemaining += 51200; // one more tile
                        }
                        // A bounded distance below 38400 (37.5 pixels) enters state 3. Moving
                        // right at pixelX 110 in column 2 with a blocked tile two ahead gives
                        // 15360 + 51200 = 66560, so the hero walks on and is measured again next
                        // frame.
                        if (actor.moveRemaining == 0) {
                            // continue moving
                        } else if (actor.moveRemaining < (38400)) {
                            actor.setState(3);
                        }
                    }
                    // when the stop distance is used up, apply the queued direction
                    if (((actor.state == 3) || (actor.state == 12)) && (actor.moveRemaining <= 0)) {
                        // States 3 and 12 end once moveRemaining is zero or less; at exactly zero
                        // a queued turn into a blocked tile is dropped, then the hero either goes
                        // idle or walks on in the queued direction.
                        if ((actor.moveRemaining == 0) && (actor.nextDir != -1)
                                && actor.isBlocked(actor.dir, 0, actor.nextDir, 1, false)) {
                            actor.nextDir = -1;
                        }
                        if (actor.nextDir == -1) {
                            actor.setState(0);
                        } else {
                            actor.moveRemaining = 0;
                            actor.state = 1;
                            actor.dir = actor.nextDir;
                            actor.nextDir = -1;
                        }
                    }

                    // updated position
                    int newPosX = actor.posX;
                    int newPosY = actor.posY;

                    // apply movement direction
                    if ((actor.state != 0) && (actor.dir != -1)) {
                        // The step is cut to what is left of a bounded segment so the hero stops
                        // on the centre; with moveRemaining at 0 or below the full step is taken.
                        if (actor.moveRemaining > 0) {
                            if (actor.moveRemaining < actor.stepSize) {
                                actor.stepSize = actor.moveRemaining;
                            }
                            actor.moveRemaining -= actor.stepSize;
                        }

                        // pull the other axis back toward the tile centre
                        int deltaCorr = 0;
                        // deltaCorr is the off-axis distance from the tile centre in fixed point
                        // and is removed by at most one step per frame: 3 pixels off (3072) with a
                        // step of 6000 is centred in one frame.
                        if ((actor.dir & 1) != 0) {
                            // moving horizontally: correct pixelY
                            deltaCorr = (actor.pixelY - (actor.tileY * 50 + 25)) << 10;
                            newPosY -= (deltaCorr >= actor.stepSize) ? actor.stepSize
                                    : (deltaCorr + actor.stepSize < 0) ? -actor.stepSize : deltaCorr;
                        } else {
                            // moving vertically: correct pixelX
                            deltaCorr = (actor.pixelX - (actor.tileX * 50 + 25)) << 10;
                            newPosX -= (deltaCorr >= actor.stepSize) ? actor.stepSize
                                    : (deltaCorr + actor.stepSize < 0) ? -actor.stepSize : deltaCorr;
                        }

                        // apply movement direction
                        if (actor.dir == 0) {
                            newPosY -= actor.stepSize;
                        } else if (actor.dir == 2) {
                            newPosY += actor.stepSize;
                        } else if (actor.dir == 3) {
                            newPosX -= actor.stepSize;
                        } else if (actor.dir == 1) {
                            newPosX += actor.stepSize;
                        }
                    }

                    // update position
                    if (actor.state != 0) {
                        // Only a hero outside state 0 has its position written and its pixel and
                        // tile coordinates rederived.
                        actor.posX = newPosX;
                        actor.posY = newPosY;
                        actor.pixelX = (actor.posX >> 10);
                        actor.pixelY = (actor.posY >> 10);

                        actor.tileX = (actor.pixelX / 50);
                        actor.tileY = (actor.pixelY / 50);

                        // clamp to the map
                        if ((actor.tileX < 0) || (actor.tileX > GameScreen.mapWidth - 1)) {
                            // A tile outside the map is pulled back to the edge column or row and
                            // the hero is snapped to that tile's centre.
                            actor.tileX = (actor.tileX <= 0) ? 0 : GameScreen.mapWidth - 1;
                            actor.snapToTile();
                        }
                        if ((actor.tileY < 0) || (actor.tileY > GameScreen.mapHeight - 1)) {
                            actor.tileY = (actor.tileY <= 0) ? 0 : GameScreen.mapHeight - 1;
                            actor.snapToTile();
                        }

                    }

                    Actor target = null;

                    // collision check
                    if ((delayTimer <= 0L) && (!prizeActivated) && (stunTimer <= 1)) {
                        // Contact needs no delay, no prize and a stunTimer of at most 1.
                        // findActorNear with distance 0 tests traps against the hero's point and
                        // kinds 0 to 2 and 9 against a 24-pixel box, so contact means the boxes
                        // overlap.
                        if ((actor.state != 10) && (actor.state != 5) && (actor.state != 2)) {

                            target = actor.findActorNear(actor.dir, 0);
                            if (target != null) {
                                if (GameScreen.shieldTimer <= 0) {
                                    // Without a shield, a chaser only counts while in state 1, and
                                    // any other kind, the sidekick in any state included, goes to
                                    // handleEvent with its kind as the event; with a shield, a
                                    // touching chaser or sidekick not in state 31 is dazed
                                    // instead.
                                    if ((target.kind != 1) || (target.state == 1)
                                            || ((target.kind == 2) && (target.state >= 30) && (target.state <= 33))) {
                                        actor.handleEvent(target.kind, target);
                                    }
                                } else if (((target.kind == 1) || (target.kind == 2)) && (target.state != 31)) {
                                    target.setState(33);
                                }
                            }
                        }
                    } else if ((actor.state != 0) && (actor.state != 3) && (actor.state != 10) && (actor.state != 5)
                            && (actor.state != 7) && (actor.state != 8) && (actor.state != 9)) {
                        // Reached while a delay, prize or stun is active: an actor in the
                        // distance-1 box (50 pixels further for kinds 0 to 2 and 9) stops the hero
                        // in state 5, or 10 for kind 4, and a tile of code 11 one step ahead sets
                        // state 5.
                        if ((target = actor.findActorNear(actor.dir, 1)) != null) {
                            actor.setState(5);
                            delayTimer = 0L;
                            switch (target.kind) {
                            case 10:
                            case 8:
                            case 7:
                            case 6:
                            case 5:
                            case 3:
                            case 2:
                                actor.setState(5);
                                break;
                            case 4:
                                actor.setState(10);
                                break;
                            default:
                                break;
                            }
                        }

                        // The tile ahead is found with the same direction arithmetic as isBlocked;
                        // the column guard keeps tileX - 1 and tileX + 1 inside the grid.
                        if ((actor.dir != -1) && (actor.tileX > 0) && (actor.tileX + 1 < GameScreen.mapWidth)
                                && ((tiles[actor.tileX + ((actor.dir & 1) * (2 - actor.dir))][actor.tileY
                                        + ((~actor.dir & 1) * (actor.dir - 1))] & 0xff) == 11)) {
                            actor.setState(5);
                        }
                    }
                    // With the exit open, queuing up while standing directly below the start tile
                    // moves the game to state 12.
                    if (GameScreen.exitOpen && (actor.nextDir == 0) && (actor.tileY - 1 == GameScreen.startTileY)
                            && (actor.tileX == GameScreen.startTileX)) {
                        GameScreen.setState((byte) 12);
                    }

                    // items on the hero's tile
                    int pTileX = player.pixelX / 50;
                    int pTileY = player.pixelY / 50;
                    int rawTile;
                    switch (rawTile = tiles[pTileX][pTileY] & 0xff) {
                    case 65:
                        GameScreen.tiles[pTileX][pTileY] &= ~0xff;
                        GameScreen.coinsCollected++;
                        GameScreen.coinsRemaining--;
                        // When coinsRemaining reaches zero the view focuses on the hero's tile and
                        // the hint flag is reset.
                        if (GameScreen.coinsRemaining == 0) {
                            GameScreen.setFocus(player.tileX, player.tileY);
                            GameScreen.hintAcknowledged = false;
                        }
                        break;
                    case 66:
                        GameScreen.tiles[pTileX][pTileY] &= ~0xff;
                        // Power-up: stateTimer runs 10000 ms and speed rises to 167, which is 8350
                        // units per 50 ms.
                        GameScreen.stateTimer = 10000;
                        speedFactor = 167;
                        player.anim = GameScreen.heroSpriteAlt;
                        break;
                    case 67:
                        GameScreen.tiles[pTileX][pTileY] &= ~0xff;
                        GameScreen.startPathTo(player.pixelX - camera.offsetX << 10,
                                player.pixelY - camera.offsetY << 10, 20480L, 20480L, 1000L, false);
                        GameScreen.pendingAction = 3;
                        break;
                    case 68:
                        GameScreen.tiles[pTileX][pTileY] &= ~0xff;
                        GameScreen.startPathTo(player.pixelX - camera.offsetX << 10,
                                player.pixelY - camera.offsetY << 10, 20480L, 20480L, 1000L, false);
                        GameScreen.pendingAction = 4;
                        break;
                    case 69:
                        GameScreen.tiles[pTileX][pTileY] &= ~0xff;
                        GameScreen.startPathTo(player.pixelX - camera.offsetX << 10,
                                player.pixelY - camera.offsetY << 10,
                                (Engine.screenWidth - 20 - Engine.stringWidth(" x 99 ")) << 10,
                                20480L, 1000L, false);
                        GameScreen.pendingAction = 5;
                        // Pickup 69 takes ten from coinsRemaining; the focus below follows only
                        // when the count lands exactly on zero.
                        GameScreen.coinsRemaining -= 10;
                        if (GameScreen.coinsRemaining == 0) {
                            GameScreen.setFocus(player.tileX, player.tileY);
                            GameScreen.hintAcknowledged = false;
                        }
                        break;
                    case 70:
                        GameScreen.tiles[pTileX][pTileY] &= ~0xff;
                        GameScreen.setState((byte) 25);
                        break;
                    case 71:
                        GameScreen.tiles[pTileX][pTileY] &= ~0xff;
                        GameScreen.shieldTimer = 15000;
                        GameScreen.messageRow = actor.tileY;
                        GameScreen.elapsedMsClock = 0;
                        GameScreen.hideHints();
                        GameScreen.actionHintDone = false;
                        break;
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                        GameScreen.tiles[pTileX][pTileY] &= ~0xff;
                        GameScreen.startPathTo(player.pixelX - camera.offsetX << 10,
                                player.pixelY - camera.offsetY << 10, Engine.screenWidth
                                        - (GameScreen.chestSprites[4].offsets[0] << 1) << 10, Engine.screenHeight
                                        - Clock.softkeyHeight << 10, 1000L, false);
                        // Codes 72 to 75 map to pending actions 10 to 13 and also make this tile
                        // the goal.
                        GameScreen.pendingAction = rawTile - 72 + 10;
                        actor.updateTarget();
                        break;
                    default:
                        break;
                    }

                    // Codes 76 and 77 act only when entered in one direction: 76 while facing
                    // right and 77 while facing left start state 7 at the tile centre.
                    switch (rawTile = tiles[actor.tileX][actor.tileY] & 0xff) {
                    case 76:
                    case 77:
                        if (((rawTile == 77) && (actor.dir == 3))
                                || ((rawTile == 76) && (actor.dir == 1))) {
                            actor.setState(7);
                        }
                        break;
                    case 78:
                        actor.updateTarget();
                        break;
                    default:
                        break;
                    }

                    // Outside level 0 a tile with bit 14 fires once: the bit and low byte are
                    // cleared and the old code picks the change. Codes outside 1 to 16 set the
                    // left and right tiles to 22 and 23, or 17 and 18 for codes 19, 24 and 27;
                    // codes 1 to 16 turn a tile of code 1 to 3 below into 28 with 8 under it, and
                    // one above into 28.
                    if ((Engine.level != 0) && (((tiles[actor.tileX][actor.tileY] >> 14) & 1) > 0)) {
                        GameScreen.tiles[actor.tileX][actor.tileY] &= ~(1 << 14);
                        GameScreen.elapsedMsClock = 0;
                        GameScreen.hideHints();
                        GameScreen.moveHintDone = false;
                        GameScreen.messageRow = actor.tileY;
                        int identifier = tiles[actor.tileX][actor.tileY] & 0xff;
                        GameScreen.tiles[actor.tileX][actor.tileY] &= ~0xff;
                        // replace the neighbouring tiles of the lock
                        if ((identifier < 1) || (identifier > 16)) {
                            GameScreen.tiles[actor.tileX - 1][actor.tileY] &= ~0xff;
                            GameScreen.tiles[actor.tileX + 1][actor.tileY] &= ~0xff;
                            int lockTypeL = 22;
                            if ((identifier == 24) || (identifier == 19) || (identifier == 27)) {
                                lockTypeL = 17;
                            }
                            GameScreen.tiles[actor.tileX - 1][actor.tileY] |= lockTypeL;
                            GameScreen.tiles[actor.tileX + 1][actor.tileY] |= (lockTypeL + 1);
                        } else {
                            int ti;
                            if (((ti = GameScreen.tiles[actor.tileX][actor.tileY + 1] & 0xff) >= 1)
                                    && (ti <= 3)) {
                                GameScreen.tiles[actor.tileX][actor.tileY + 1] &= ~0xff;
                                GameScreen.tiles[actor.tileX][actor.tileY + 1] |= 28;
                                GameScreen.tiles[actor.tileX][actor.tileY + 2] &= ~0xff;
                                GameScreen.tiles[actor.tileX][actor.tileY + 2] |= 8;
                            }
                            if (((ti = GameScreen.tiles[actor.tileX][actor.tileY - 1] & 0xff) >= 1)
                                    && (ti <= 3)) {
                                GameScreen.tiles[actor.tileX][actor.tileY - 1] &= ~0xff;
                                GameScreen.tiles[actor.tileX][actor.tileY - 1] |= 28;
                            }
                        }
                    }

                    if (actor.dir == 3) {
                        targetX = actor.pixelX - 12;
                        targetY = actor.pixelY;
                    } else if (actor.dir == 1) {
                        targetX = actor.pixelX + 12;
                        targetY = actor.pixelY;
                    }
                    // Bit 15 is set under the hero every frame and nothing in this class clears
                    // it.
                    GameScreen.tiles[actor.tileX][actor.tileY] |= 32768;
                    // The hero has no radar row, so continue skips that step.
                    continue;

                } else if (((actor.kind == 1) || (actor.kind == 9)) && (GameScreen.state != 20)) {
                    // chase while within one screen height of the hero
                    actor.computeScreenOffset();
                    // Chasers act only within a screen height, in pixels, of the hero; farther
                    // away they stand still but still get a radar offset.
                    if ((actor.distanceTo(player) <= Engine.screenHeight) && (actor.state != 31)) {
                        if (actor.state == 33) {
                            if (dazeTimer <= 0) {
                                actor.state = 0;
                            }
                        } else if (actor.state == 0) {
                            // At each tile a chaser tests tiles with blockMask: with both sides
                            // open it goes straight if it can, else clockwise; with one side open
                            // it takes that side; with neither it goes straight, and reverses only
                            // when straight is blocked too.
                            byte clockwise = (byte) ((actor.dir + 1) & 3);
                            byte anticlockwise = (byte) ((actor.dir + 3) & 3);
                            boolean clockwiseOpen = !actor.isBlocked(clockwise, 1, 0, 0, true);
                            boolean anticlockwiseOpen = !actor.isBlocked(anticlockwise, 1, 0, 0, true);
                            if (clockwiseOpen && anticlockwiseOpen) {
                                if (!actor.isBlocked(actor.dir, 1, 0, 0, true)) {
                                    actor.nextDir = actor.dir;
                                } else {
                                    actor.nextDir = clockwise;
                                }
                            } else if (clockwiseOpen) {
                                actor.nextDir = clockwise;
                            } else if (anticlockwiseOpen) {
                                actor.nextDir = anticlockwise;
                            } else if (!actor.isBlocked(actor.dir, 1, 0, 0, true)) {
                                actor.nextDir = actor.dir;
                            } else {
                                actor.nextDir = (byte) ((actor.dir + 2) & 3);
                            }
                            // distance to the centre of the next tile
                            if (actor.dir == 1) {
                                // Measured with the direction before the turn on the lines below:
                                // right and down measure to the next tile's centre, up and left to
                                // the current one, and exactly 0 becomes a full tile of 51200.
                                actor.moveRemaining = ((actor.tileX + 1) * 50 + 25 << 10) - actor.posX;
                            } else if (actor.dir == 2) {
                                actor.moveRemaining = ((actor.tileY + 1) * 50 + 25 << 10) - actor.posY;
                            } else {
                                actor.moveRemaining = actor.posX - (actor.tileX * 50 + 25 << 10)
                                        + (actor.posY - (actor.tileY * 50 + 25 << 10));
                            }
                            if (actor.moveRemaining == 0) {
                                actor.moveRemaining = 51200;
                            }
                            actor.state = 1;
                            actor.dir = actor.nextDir;
                        } else if (actor.state == 1) {
                            // Chasers and the sidekick use a fixed 97 units per millisecond
                            // whatever speedFactor is: 4850 units, about 4.7 pixels, per 50 ms.
                            actor.stepSize = elapsed * 97;
                            actor.stepMove();
                            if (actor.moveRemaining == 0) {
                                actor.state = 0;
                            }
                        }
                    }
                } else if ((actor.kind >= 3) && (actor.kind <= 10) && (actor.kind != 9) && actor.visible) {
                    actor.tickCount += elapsed;

                    // The body reads only actor and player, not actors[j2], so the same checks run
                    // once for each actor whose kind is not 0, 1, 2 or 20.
                    for (int j2 = 0; j2 < actors.length; j2++) {
                        if ((actors[j2].kind != 0) && (actors[j2].kind != 2) && (actors[j2].kind != 20)
                                && (actors[j2].kind != 1)) {
                            if ((actor.state == 0) || actor.canAct()) {
                                // An idle or finished trap switches to state 35 when the hero is
                                // fewer than 4 columns away on the same row; otherwise a finished
                                // animation returns it to state 0.
                                if ((Math.abs(actor.tileX - player.tileX) < 4)
                                        && (actor.tileY == player.tileY)) {
                                    actor.setState(35);
                                } else if (actor.canAct()) {
                                    actor.setState(0);
                                }
                            }
                            // Overlapping 24-pixel boxes set state 36; a trap already in 36
                            // restarts it only after that animation has ended.
                            if ((player.pixelX + 12 >= actor.pixelX - 12) && (player.pixelX - 12 <= actor.pixelX + 12)
                                    && (player.pixelY + 12 >= actor.pixelY - 12) && (player.pixelY - 12 <= actor.pixelY + 12)
                                    && ((actor.state != 36) || (actor.state == 36) && actor.canAct())) {
                                actor.setState(36);
                            }
                        }
                    }

                } else if (actor.kind == 2) {
                    // On level 0 before the tutorial is done, with dialog 87 shown and the
                    // sidekick on screen, one marker goes on the sidekick's tile index (y *
                    // mapWidth + x) and intro 4 starts.
                    if ((Engine.level == 0) && (!Engine.tutorialDone) && (GameScreen.dialogTextId == 87)
                            && sidekick.visible) {
                        GameScreen.markerCount = 1;
                        GameScreen.markerIndexes[0] = sidekick.tileY * GameScreen.mapWidth + sidekick.tileX;
                        GameScreen.startIntro((byte) 4);
                        GameScreen.startMoveToFirst();
                    }
                    actor.computeScreenOffset();

                    if (actor.state != 31) {
                        if (actor.state == 33) {
                            if (dazeTimer <= 0) {
                                actor.state = 0;
                            }
                        } else {
                            // A new segment is chosen only when the last one is used up; otherwise
                            // the sidekick keeps walking toward its current target.
                            if (actor.moveRemaining == 0) {
                                byte targetNode = -1;

                                // choose between following a path (21) and wandering (20)
                                if (((GameScreen.state == 1) && (actor.visible)) || (GameScreen.state == 7)) {
                                    // lastEndNode differing from startNode means a path from an
                                    // earlier search is still being walked, so no new search runs.
                                    if (lastEndNode != startNode) {
                                        actor.state = 21;
                                    } else if ((player.state == 7) || (player.state == 8) || (player.state == 16)
                                            || (player.state == 15)) {
                                        actor.state = 20;
                                        lastEndNode = (startNode = endNode = -1);
                                    } else {
                                        // The spares move onto the hero's tile first and the
                                        // sidekick's second, so the sidekick node's scans can link
                                        // to the hero node; moveNode returns an existing node if
                                        // one sits there. Searching from hero to sidekick leaves
                                        // parents leading from the sidekick toward the hero.
                                        int hx1 = sidekick.tileX;
                                        int hy1 = sidekick.tileY;
                                        int hx2 = player.tileX;
                                        int hy2 = player.tileY;
                                        byte idxHero = actor.moveNode(
                                                (byte) (nodes.length - 2), hx2, hy2);
                                        byte idxSide = actor.moveNode((byte) (nodes.length - 1), hx1, hy1);
                                        startNode = idxHero;
                                        endNode = idxSide;
                                        // If both tiles map to the same node, or the search fails,
                                        // the sidekick wanders instead.
                                        if ((idxHero == endNode) || !actor.searchPath()) {
                                            actor.state = 20;
                                            lastEndNode = (startNode = endNode = -1);
                                        } else {
                                            actor.state = 21;
                                        }
                                    }
                                } else {
                                    actor.state = 20;
                                    lastEndNode = (startNode = endNode = -1);
                                }

                                // -- evaluate path result --
                                if ((actor.state == 21) && (lastEndNode >= 0)) {
                                    // Each segment moves lastEndNode one parent closer to the
                                    // hero's node.
                                    targetNode = (lastEndNode = parents[lastEndNode]);
                                } else if (actor.state == 20) {
                                    int availableDirs = 0;
                                    for (int d = 0; d < 4; d++) {
                                        if (!actor.isBlocked(d, 1, -1, 0, false)) {
                                            availableDirs++;
                                        }
                                    }

                                    // pick selects the (pick + 1)-th open direction: with only
                                    // right and left open and the time modulo 2 being 1, the loop
                                    // counts right, stops after left with newDir at 4, and newDir
                                    // - 1 gives 3.
                                    int pick = (byte) (System.currentTimeMillis() % availableDirs);

                                    int newDir;
                                    for (newDir = 0; newDir <= 4 && pick >= 0; newDir++) {
                                        if (!actor.isBlocked(newDir, 1, -1, 0, false)) {
                                            pick--;
                                        }
                                    }
                                    actor.dir = ((byte) (newDir - 1));

                                    // put the spare node on the current tile
                                    byte nodeIdx = actor.moveNode((byte) (nodes.length - 2),
                                            actor.tileX, actor.tileY);

                                    // The spare node on the current tile lets scanForNode walk
                                    // from it to the first node in the chosen direction before a
                                    // blocking tile; -1 leaves the sidekick without a segment.
                                    if (actor.dir == 0) {
                                        targetNode = scanForNode(nodeIdx, 2, GameScreen.mapHeight, -1);
                                    } else if (actor.dir == 1) {
                                        targetNode = scanForNode(nodeIdx, 1, GameScreen.mapWidth, 1);
                                    } else if (actor.dir == 2) {
                                        targetNode = scanForNode(nodeIdx, 2, GameScreen.mapHeight, 1);
                                    } else {
                                        targetNode = scanForNode(nodeIdx, 1, GameScreen.mapWidth, -1);
                                    }
                                }

                                // set direction and distance to the target node
                                if (targetNode >= 0) {
                                    // The target shares a column or row with the sidekick; the
                                    // distance is the whole tiles between them, 51200 each, plus
                                    // the current tile's centre minus the fixed-point position.
                                    if (actor.tileX == nodes[targetNode][1]) {
                                        // vertical
                                        if (actor.tileY > nodes[targetNode][2]) {
                                            actor.dir = 0;
                                            actor.moveRemaining = (actor.tileY - nodes[targetNode][2]) * 51200;
                                        } else {
                                            actor.dir = 2;
                                            actor.moveRemaining = (nodes[targetNode][2] - actor.tileY) * 51200;
                                        }
                                        actor.moveRemaining += actor.tileY * 51200 + 25600 - actor.posY;
                                    } else if (actor.tileY == nodes[targetNode][2]) {
                                        // horizontal
                                        if (actor.tileX < nodes[targetNode][1]) {
                                            actor.dir = 1;
                                            actor.moveRemaining = (nodes[targetNode][1] - actor.tileX) * 51200;
                                        } else {
                                            actor.dir = 3;
                                            actor.moveRemaining = (actor.tileX - nodes[targetNode][1]) * 51200;
                                        }
                                        actor.moveRemaining += actor.tileX * 51200 + 25600 - actor.posX;
                                    }
                                } else {
                                    // No target means no segment, so the next frame chooses again.
                                    actor.moveRemaining = 0;
                                }
                            }
                            // A sidekick that reaches its node goes to state 0, and the next frame
                            // picks the next segment.
                            if (actor.dir != -1) {
                                actor.stepSize = elapsed * 97;
                                actor.stepMove();

                                // arrived at node
                                if (actor.moveRemaining == 0) {
                                    actor.state = 0;
                                }
                            }
                        }
                    }
                }

                // radar indicator for kinds 1 and 2
                if ((actor.kind == 1) || (actor.kind == 2)) {
                    // Within 400 pixels of an active actor the band is 0 below 250, 1 below 350
                    // and 2 otherwise, so 300 pixels gives band 1; radarInfo needs a row for each
                    // kind 1 and 2 actor reaching this step.
                    radarInfo[j][0] = actor.offsetX;
                    radarInfo[j][1] = actor.offsetY;

                    int dist = player.distanceTo(actor);
                    if ((dist <= 400) && actor.active) {
                        if (dist < 250) {
                            radarInfo[j][2] = 0;
                        } else if (dist < 350) {
                            radarInfo[j][2] = 1;
                        } else {
                            radarInfo[j][2] = 2;
                        }
                    } else {
                        radarInfo[j][0] = -100;
                    }

                    j++;
                }

            }
        }


    /**
     * Pixel distance from Engine.distance; chasers compare it with screenHeight and the radar with
     * 250, 350 and 400.
     */
    public final int distanceTo(Actor other) {
        return Engine.distance(this.pixelX, this.pixelY, other.pixelX, other.pixelY);
    }

    // -- node pathfinding helpers --

    // walk from a node along one axis until a blocking tile or another node
    static byte scanForNode(int nodeIdx, int axis, int limit, int step) {
        // Walks tiles from the node along axis 1 (x) or 2 (y) by step, stopping at the map edge, a
        // blocking tile or a tile with a node. It returns that node even on a blocking tile, -1
        // when the edge or a blocking tile without a node comes first, and never tests the start
        // tile.
        byte result = -1;
        byte fixed = nodes[nodeIdx][axis == 1 ? 2 : 1];
        for (int pos = nodes[nodeIdx][axis] + step; pos >= 0 && pos < limit; pos += step) {
            int x = axis == 1 ? pos : fixed;
            int y = axis == 1 ? fixed : pos;
            result = findNode(x, y);
            if (GameScreen.isBlocking(tiles[x][y], false) || result >= 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Linear search over all nodes for the one on the given tile; -1 when none matches.
     */
    private static byte findNode(int tileX, int tileY) {
        byte index;
        for (index = 0; index < nodes.length; index++) {
            if ((nodes[index][1] == tileX) && (nodes[index][2] == tileY)) {
                break;
            }
        }

        if (index >= nodes.length) {
            return -1;
        }
        return index;
    }

    // move a node to new tile position (recalculate neighbors)
    private byte moveNode(byte node, int tileX, int tileY) {
        // First splices the node out: its up and down neighbours are linked to each other, as are
        // its left and right ones, then all seven fields become -1 so scans no longer find it at
        // the old tile.
        byte oldNode = node;
        if (nodes[oldNode][3] != -1) {
            nodes[nodes[oldNode][3]][5] = nodes[oldNode][5];
        }
        if (nodes[oldNode][4] != -1) {
            nodes[nodes[oldNode][4]][6] = nodes[oldNode][6];
        }
        if (nodes[oldNode][5] != -1) {
            nodes[nodes[oldNode][5]][3] = nodes[oldNode][3];
        }
        if (nodes[oldNode][6] != -1) {
            nodes[nodes[oldNode][6]][4] = nodes[oldNode][4];
        }
        for (int field = 0; field < 7; field++) {
            nodes[oldNode][field] = -1;
        }
        byte placed;
        // When another node already sits on the target tile that node is reused, getting fresh
        // links and a cleared heuristic while the spare stays cleared. Only a placed spare is
        // spliced in by pointing its neighbours' opposite links back at it.
        if ((placed = findNode(tileX, tileY)) == -1) {
            placed = node;
        }
        nodes[placed][0] = -1;
        nodes[placed][1] = (byte) tileX;
        nodes[placed][2] = (byte) tileY;
        nodes[placed][3] = scanForNode(placed, 2, GameScreen.mapHeight, -1);
        nodes[placed][4] = scanForNode(placed, 1, GameScreen.mapWidth, 1);
        nodes[placed][5] = scanForNode(placed, 2, GameScreen.mapHeight, 1);
        nodes[placed][6] = scanForNode(placed, 1, GameScreen.mapWidth, -1);
        if (placed == node) {
            if (nodes[node][3] != -1) {
                nodes[nodes[node][3]][5] = node;
            }
            if (nodes[node][4] != -1) {
                nodes[nodes[node][4]][6] = node;
            }
            if (nodes[node][5] != -1) {
                nodes[nodes[node][5]][3] = node;
            }
            if (nodes[node][6] != -1) {
                nodes[nodes[node][6]][4] = node;
            }
        }

        return placed;
    }

    // allocate the pathfinding buffers for the current node graph
    public static final void allocatePathBuffers() {
        // Call this after nodes is replaced and before the sidekick searches, since searchPath
        // indexes these buffers by node.
        costs = new byte[nodes.length];
        parents = new byte[nodes.length];
        visitState = new byte[nodes.length];
    }

    // advance along dir by stepSize, limited to moveRemaining
    private void stepMove() {
        // Moves straight along dir without the off-axis centring the hero gets, never past
        // moveRemaining; with moveRemaining 0 the step becomes 0.
        if (moveRemaining < stepSize) {
            stepSize = moveRemaining;
        }
        moveRemaining -= stepSize;
        if (dir == 0) {
            posY -= stepSize;
        } else if (dir == 2) {
            posY += stepSize;
        } else if (dir == 3) {
            posX -= stepSize;
        } else if (dir == 1) {
            posX += stepSize;
        }
        pixelX = (posX >> 10);
        pixelY = (posY >> 10);
        tileX = pixelX / 50;
        tileY = pixelY / 50;
    }

    /**
     * Builds the radar offset of an off-screen actor from its fixed-point vector to the hero.
     */
    private final void computeScreenOffset() {
        int dx = posX - player.posX;
        int dy = posY - player.posY;
        boolean useVertical = false;

        // visible: hide
        if (visible) {
            offsetX = -100;
            return;
        }

        long rawX;
        long rawY;

        // The larger axis is set to the edge distance and the other scaled by the same ratio,
        // times 1000 to keep three digits through integer division. For dx 102400 and dy 307200
        // with centerY 160, rawY is 158720 and rawX 102400 * 516 / 1000 = 52838, about 51 pixels.
        if (Math.abs(dy) > Math.abs(dx)) {
            rawY = Engine.centerY - 5 << 10;
            rawX = dx * (1000L * rawY / Math.abs(dy)) / 1000L;
        } else {
            useVertical = true;
            rawX = Engine.centerX - 1 << 10;
            rawY = dy * (1000L * rawX / Math.abs(dx)) / 1000L;
        }

        // Each scaled value is used only while below its edge constant; otherwise the raw pixel
        // difference, dx >> 10 or dy >> 10, is used.
        if (((Engine.centerX - 1) << 10) > rawX) {
            offsetX = ((int) rawX) >> 10;
        } else {
            offsetX = dx >> 10;
        }

        if (((Engine.centerY - 5) << 10) > rawY) {
            offsetY = ((int) rawY) >> 10;
        } else {
            offsetY = dy >> 10;
        }

        // In the case where the horizontal difference dominates, offsetY is rescaled by
        // screenHeight / screenWidth on a non-square screen.
        if (useVertical && (Engine.screenHeight != Engine.screenWidth)) {
            offsetY = (offsetY * Engine.screenHeight) / Engine.screenWidth;
        }

    }

    // hero touched another actor - handle the event by the actor's kind
    public final void handleEvent(int event, Actor other) {
        // The anchor is parked at -100, and only the cases below that set it give it a real
        // position.
        GameScreen.anchorX = -100;
        GameScreen.anchorY = -100;

        // Event 7 puts the hero in state 12 with a stop distance covering every open tile ahead in
        // the row, and event 10 slows it to 26 for 2000 ms; neither costs a life nor enters state
        // 15.
        if (event == 7) {
            player.setState(12);
            computeStopDistance();
            return;
        }

        if (event == 10) {
            slowTimer = 2000;
            speedFactor = 26;
            return;
        }

        // Other events cost a life outside game mode 0, except event -3; with no lives left the
        // event becomes -2.
        if ((Engine.gameMode != 0) && (event != -3)) {
            if (GameScreen.lives > 0) {
                GameScreen.lives--;
            } else {
                event = -2;
            }
        }

        switch (event) {
        case -3:
        case -2:
        case -1:
        case 3:
        case 5:
        case 9:
            player.setImage(28);
            GameScreen.anchorX = player.pixelX;
            GameScreen.anchorY = player.pixelY;
            break;
        // Events 1 and 2 restart this actor's animation and disable the touched actor, keeping it
        // in pushed until hero state 15 gives it back.
        case 1:
        case 2:
            frameIndex = 0;
            tickCount = 0;
            GameScreen.anchorX = player.pixelX;
            GameScreen.anchorY = player.pixelY;
            other.enabled = false;
            other.active = false;
            pushed = other;
            break;
        case 4:
        case 8:
            // Events 4, 8 and 6 take the first image when the hero faces right and the second for
            // any other direction; event 6 also centres it on its tile.
            if (player.dir == 1) {
                player.setImage(29);
            } else {
                player.setImage(30);
            }
            GameScreen.showEffect = true;
            break;
        case 6:
            if (player.dir == 1) {
                player.setImage(31);
            } else {
                player.setImage(32);
            }
            snapToTile();
            break;
        default:
            break;
        }

        if (Engine.vibrationOn) {
            Clock.vibrate(1000);
        }

        if (GameScreen.countdownActive && (event != -3)) {
            GameScreen.countdown = GameScreen.countdownStart;
        }
        // Applied after the switch, so the images chosen above stay, though their clock restarts;
        // it also ends any power-up, resets speed and switches the game to state 9 unless it is in
        // 20.
        player.setState(15);

        // GameScreen.collectItem is called while a pickup's pendingAction is still set.
        if (GameScreen.pendingAction != -1) {
            GameScreen.collectItem(0, true);
        }
        lastEvent = event;
    }

    // check whether the tile at the given offset (two direction/distance pairs) is blocked
    private final boolean isBlocked(int dir1, int dist1, int dir2, int dist2, boolean useMask) {
        // The tested tile is the current one plus dist1 steps in dir1 and dist2 in dir2, with -1
        // skipping a pair: dir1 1, dist1 2 from column 4 gives column 6. Tiles off the grid and
        // row 0 count as blocked; with useMask a tile is open only if it shares a bit with
        // blockMask.
        int deltaX = 0;
        int deltaY = 0;
        deltaX += ((dir1 != -1) ? (((dir1 & 1) * (2 - dir1)) * dist1) : 0);
        deltaX += ((dir2 != -1) ? (((dir2 & 1) * (2 - dir2)) * dist2) : 0);
        deltaY += ((dir1 != -1) ? (((~dir1 & 1) * (dir1 - 1)) * dist1) : 0);
        deltaY += ((dir2 != -1) ? (((~dir2 & 1) * (dir2 - 1)) * dist2) : 0);
        int tX = (deltaX + (pixelX / 50));
        int tY = (deltaY + (pixelY / 50));
        if ((tX < 0) || (tX >= tiles.length)) {
            return true;
        }
        if ((tY <= 0) || (tY >= tiles[tX].length)) {
            return true;
        }
        if (useMask) {
            if ((tiles[tX][tY] & blockMask) != 0) {
                return false;
            }
            return true;
        }
        return GameScreen.isBlocking(tiles[tX][tY], kind == 0);
    }

    /**
     * Only a change of goal tile refocuses the view, so standing on a goal tile does not refocus
     * every frame.
     */
    private void updateTarget() {
        if (GameScreen.goalX != tileX || GameScreen.goalY != tileY) {
            GameScreen.goalX = tileX;
            GameScreen.goalY = tileY;
            GameScreen.setFocus(tileX, tileY);
            GameScreen.goalRevealed = false;
        }
    }

    /**
     * Signed fixed-point distance to the current tile's centre along dir, negative once the centre
     * is behind: facing right at pixelX 110 in column 2, centre 125, gives 15 << 10 = 15360.
     */
    private void computeStopDistance() {
        if (dir == 1) {
            moveRemaining = (25 - pixelX + tileX * 50 << 10);
        } else if (dir == 2) {
            moveRemaining = (25 - pixelY + tileY * 50 << 10);
        } else if (dir == 0) {
            moveRemaining = (25 - (tileY + 1) * 50 + pixelY << 10);
        } else if (dir == 3) {
            moveRemaining = (25 - (tileX + 1) * 50 + pixelX << 10);
        }
        // In hero state 12, facing right or left only, one tile is added per open tile ahead in
        // the row: from column 4 with 5 and 6 open and 7 blocking, 2 * 51200 is added.
        if ((kind == 0) && (state == 12)) {
            if (dir == 1) {
                for (int index = player.tileX + 1; (index < tiles.length - 1)
                        && !GameScreen.isBlocking(tiles[index][player.tileY], false); index++) {
                    moveRemaining += 51200;
                }
            } else if (dir == 3) {
                for (int index = player.tileX - 1; (index > 0) && !GameScreen.isBlocking(tiles[index][player.tileY],
                        false); index--) {
                    moveRemaining += 51200;
                }
            }
        }
    }

    /**
     * Returns the first actor in current array order whose 24-pixel box overlaps this actor's box
     * for the distance; kinds 0 to 2 and 9 use the box for distance + 1. Kind 20, inactive,
     * disabled, off-screen actors and this one are skipped, and kind 10 too while slowTimer runs.
     */
    private Actor findActorNear(byte dir, int distance) {
        int[][] bounds = {{0, 0, 0, 0}, {0, 0, 0, 0}};
        
        Actor result = null;
        int boundsIdx = 0;
        fillBounds(dir, distance, bounds[0]);
        fillBounds(dir, distance + 1, bounds[1]);
        
        for (int j = 0; j < actors.length; j++) {
            Actor other;

            if ((other = actors[j]).kind != 20 
                    && other.active) {
                if ((other.enabled) && other.visible 
                        && (this != other)) {
                    boundsIdx = 0;
                    if ((other.kind <= 2) || (other.kind == 9)) {
                        boundsIdx = 1;
                    }
                    if ((slowTimer <= 0) || (other.kind != 10)) {
                        if (((other.pixelX + 12) >= (pixelX + bounds[boundsIdx][0]))
                                && ((other.pixelX - 12) <= (pixelX + bounds[boundsIdx][1]))
                                && ((other.pixelY + 12) >= (pixelY + bounds[boundsIdx][2]))
                                && ((other.pixelY - 12) <= (pixelY + bounds[boundsIdx][3]))) {
                            result = other;
                            break;
                        }

                    }
                }
            }
        }

        return result;
    }

    /**
     * Distance 0 gives a single point, 1 a box of 12 pixels each way, and each step above 1
     * extends the front edge in dir by 50 pixels: dir 1 and distance 3 give x from -12 to 112.
     */
    private static void fillBounds(byte dir, int distance, int[] bounds) {
        bounds[0] = (distance > 0) ? -12 : 0;
        bounds[1] = (distance > 0) ? 12 : 0;
        bounds[2] = (distance > 0) ? -12 : 0;
        bounds[3] = (distance > 0) ? 12 : 0;
        if (distance > 1) {
            if (dir == 0) {
                bounds[2] -= (distance - 1) * 50;
            } else if (dir == 2) {
                bounds[3] += (distance - 1) * 50;
            } else if (dir == 3) {
                bounds[0] -= (distance - 1) * 50;
            } else if (dir == 1) {
                bounds[1] += (distance - 1) * 50;
            }
        }
    }

    /**
     * Places the actor on its tile centre and picks sprite and first image by kind, returning
     * true. The sidekick also drops its path and starts wandering with no direction.
     */
    public final boolean reset() {
        snapToTile();
        dir = 1;

        if (kind == 2) {
            moveRemaining = 0;
            startNode = (endNode = lastEndNode = -1);
            dir = -1;
            nextDir = -1;
            setState(20);
            enabled = true;
            imageId = 0;
        }

        switch (kind) {
        case 0:
            speedFactor = 120;
            anim = GameScreen.heroSprite;
            dir = -1;
            break;
        case 1:
            imageId = 0;
            state = 0;
            anim = GameScreen.tombSpriteAlt;
            break;
        case 2:
            imageId = 0;
            anim = GameScreen.tombSprite;
            // A sidekick without a sprite is left inactive, which keeps it out of movement and
            // findActorNear.
            if (anim == null) {
                active = false;
            }
            break;
        case 3:
            imageId = 0;
            anim = GameScreen.trapSprite;
            break;
        // Kind 9 falls through to the kind 4 and 8 case after resetting its state, so it uses
        // image 3 of the trap sprite.
        case 9:
            state = 0;
        case 4:
        case 8:
            imageId = 3;
            anim = GameScreen.trapSprite;
            break;
        case 5:
            imageId = 3;
            anim = GameScreen.trapCSprite;
            break;
        case 6:
            imageId = 0;
            anim = GameScreen.trapCSprite;
            break;
        case 7:
            imageId = 0;
            state = 0;
            anim = GameScreen.trapSprite;
            break;
        case 10:
            imageId = 3;
            state = 0;
            anim = GameScreen.trapSprite;
            break;
        case 20:
            imageId = 2;
            frameIndex = 0;
            anim = GameScreen.effectSprite;
            break;
        default:
            break;
        }

        return true;
    }

    // -- visibility --
    private void updateVisibility() {
        // The window around the camera is uneven: 100 pixels beyond the left edge, 25 beyond the
        // right, 50 above and 150 below.
        visible = (pixelX > camera.offsetX - 100)
                && (pixelX < camera.offsetX + Engine.screenWidth + 25)
                && (pixelY > camera.offsetY - 50)
                && (pixelY < camera.offsetY + Engine.screenHeight + 150);
    }

    // sync pixel position to center of current tile
    public final void snapToTile() {
        // For tileX 3, pixelX becomes 175 and posX 179200.
        pixelX = tileX * 50 + 25;
        pixelY = tileY * 50 + 25;
        posX = (pixelX << 10);
        posY = (pixelY << 10);
    }

    /**
     * Derives pixel and tile coordinates for code that sets posX and posY directly, as
     * checkTeleport does.
     */
    public final void syncFromFixed() {
        pixelX = (posX >> 10);
        pixelY = (posY >> 10);
        tileX = (pixelX / 50);
        tileY = (pixelY / 50);
    }

    // change actor state and reset timers/animations
    public final void setState(int newState) {
        // Most cases choose the image for the new state and restart its clock; the state itself is
        // stored after the switch.
        switch (newState) {
        case 0:
            nextDir = -1;
            if (kind == 0) {
                lastEvent = 0;
                imageId = (16 + ((dir != -1) ? dir : 2));
                frameIndex = 0;
                tickCount = 0;
            }
            break;
        case 2:
        case 5:
            imageId = (4 + dir);
            tickCount = 0;
            frameIndex = 0;
            break;
        case 6:
            imageId = (21 + dir);
            tickCount = 0;
            frameIndex = 0;
            break;
        case 7:
            if (dir == 1) {
                imageId = 22;
            } else {
                imageId = 23;
            }
            snapToTile();
            tickCount = 0;
            frameIndex = 0;
            break;
        case 8:
            // The hero faces left with image 25 when standing on tile code 76, otherwise right
            // with image 24.
            if ((GameScreen.tiles[tileX][tileY] & 0xff) == 76) {
                dir = 3;
                imageId = 25;
            } else {
                dir = 1;
                imageId = 24;
            }
            nextDir = -1;
            tickCount = 0;
            frameIndex = 0;
            break;
        case 9:
            // setState never stores state 9: it becomes state 1 with no bounded distance, so the
            // hero walks on.
            newState = 1;
            moveRemaining = 0;
            break;
        case 10:
        case 12:
            hideTimer = 2000;
            // State 10 uses image 8 + dir; state 12 uses 21 when facing right and 20 otherwise.
            imageId = (((newState == 10) ? 8 : 20)
                    + ((newState == 10) ? dir : (dir == 1) ? 1 : 0));
            tickCount = 0;
            frameIndex = 0;
            break;
        case 15:
            if (GameScreen.state != 20) {
                GameScreen.letterboxHeight = 0;
                GameScreen.setState((byte) 9);
            }
            tickCount = 0;
            player.nextDir = -1;
            speedFactor = 120;
            if (GameScreen.stateTimer > 0) {
                GameScreen.endPowerUp();
            }
            break;
        case 16:
            player.dir = -1;
            break;
        case 31:
            anim = GameScreen.effectSprite;
            setImage(4);
            break;
        case 32:
            if (kind == 2) {
                anim = GameScreen.tombSprite;
            } else {
                anim = GameScreen.tombSpriteAlt;

            }
            break;
        case 33:
            if (kind == 2) {
                setImage(13);
            } else {
                setImage(15);
            }
            dazeTimer = 10000;
            break;
        case 35:
            if ((kind == 6) || (kind == 3) || (kind == 7)) {
                setImage(1);
            } else {
                setImage(4);
            }
            break;
        case 36:
            if ((kind == 6) || (kind == 3) || (kind == 7)) {
                setImage(2);
            } else {
                setImage(5);
            }
            break;
        default:
            break;
        }
        // State 15 is written to player whatever actor this is called on; every other state goes
        // to this actor.
        if (newState == 15) {
            player.state = newState;
        } else {
            this.state = newState;
        }
    }

    /**
     * True once a non-looping animation has run past its duration; a looping one never ends, so
     * states waiting on canAct stay until other code changes them.
     */
    public final boolean canAct() {
        return !anim.looping[imageId] && (tickCount > anim.durations[imageId]);
    }

    /**
     * Each portals row holds x, y and the index of its linked row; on a match the actor moves to
     * the linked portal's tile centre and enters state 8, and only the first matching row is used.
     */
    public final void checkTeleport() {
        int index;
        for (index = 0; index < GameScreen.portals.length; ++index) {
            if ((tileX == GameScreen.portals[index][0]) && (tileY == GameScreen.portals[index][1])) {
                byte linkedIndex = GameScreen.portals[index][2];
                posX = ((GameScreen.portals[linkedIndex][0] * 50 + 25) << 10);
                posY = ((GameScreen.portals[linkedIndex][1] * 50 + 25) << 10);
                syncFromFixed();
                setState(8);
                return;
            }
        }

    }

    /**
     * Restarts the animation from its first frame with the given image.
     */
    private final void setImage(int image) {
        tickCount = 0;
        frameIndex = 0;
        imageId = image;
    }

    // best-first search over the node graph from startNode to endNode
    private boolean searchPath() {
        // heuristic: distance of each node to the sidekick plus distance to the hero
        for (int index = 0; index < nodes.length; index++) {
            // Best-first search: field 0 holds the Manhattan tile distance to the sidekick plus
            // that to the hero, so nodes between them score low. A node at (5,3) with the sidekick
            // at (2,3) and the hero at (9,7) scores 3 + 0 + 4 + 4 = 11.
            int dx = nodes[index][1] - sidekick.tileX;
            nodes[index][0] = (byte) ((dx >= 0) ? dx : -dx);
            int dy = nodes[index][2] - sidekick.tileY;
            nodes[index][0] += ((dy >= 0) ? dy : -dy);
            dx = nodes[index][1] - player.tileX;
            nodes[index][0] += ((dx >= 0) ? dx : -dx);
            dy = nodes[index][2] - player.tileY;
            nodes[index][0] += ((dy >= 0) ? dy : -dy);
        }
        // Only startNode starts open; every cost is reset at the same time.
        for (int index = 0; index < nodes.length; index++) {
            costs[index] = 0;
            visitState[index] = ((byte) ((index == startNode) ? 1 : 0));
        }
        boolean found = false;
        do {
            byte bestNode = -1;
            // A byte holds at most 127, so any open node beats 255; when none is open the search
            // fails.
            int bestDistance = 255;
            // select the open node with the lowest heuristic
            for (byte index = 0; index < nodes.length; index++) {
                if ((visitState[index] == 1) && (nodes[index][0] < bestDistance)) {
                    bestDistance = nodes[index][0];
                    bestNode = index;
                }
            }
            if ((bestNode < 0) || (visitState[bestNode] != 1)) {
                return false;
            }
            // expand neighbours (directions 3-6 are valid links)
            for (int direction = 3; direction < 7; ++direction) {
                byte neighbor;
                // Each unseen linked node is opened with this node as parent and a cost of the
                // parent's cost plus the tile distance; reaching endNode ends the loop once this
                // node is closed.
                if (((neighbor = nodes[bestNode][direction]) == -1) || (visitState[neighbor] != 0)) {
                    continue;
                }
                costs[neighbor] = costs[bestNode];
                int dx = nodes[neighbor][1] - nodes[bestNode][1];
                costs[neighbor] += ((dx > 0) ? dx : -dx);
                dx = nodes[neighbor][2] - nodes[bestNode][2];
                costs[neighbor] += ((dx > 0) ? dx : -dx);
                visitState[neighbor] = 1;
                parents[neighbor] = bestNode;
                if (neighbor == endNode) {
                    found = true;
                }
            }
            visitState[bestNode] = 2;
        } while (!found);

        // The walk in updateAll starts from the sidekick's node and follows parents toward the
        // hero.
        lastEndNode = endNode;
        return found;
    }
}
