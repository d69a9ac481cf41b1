/**
 * Plays a scripted scene on the owning GameScreen one entry at a time, where each entry is the
 * same slot of five parallel arrays: ops picks the action, and counts, modes, flags and values
 * give its distance or amount, direction, wait and target. begin() clears the skip flags and calls
 * step(), which advances index, with fixed jumps for some script ids, and sets up the entry.
 * tick() then drives the entry each frame and calls step() again once its wait, walk, attack, pan
 * or talk is done. When index reaches length, finish() clears the arrays and runs tail work that
 * depends on scriptId, which may chain into script 0. The fields current, position, target,
 * waitCount and waitLimit carry the active entry's progress from step() into tick(), and a pound
 * key press sets skipPending so the next tick jumps the entry to its end.
 */
public class CommandRunner {
    GameScreen owner;
    Actor current;
    /**
     * ops, counts, modes, flags and values are read only at the same index, so they must all hold
     * at least length entries.
     */
    byte[] ops;
    byte[] counts;
    byte[] modes;
    byte[] flags;
    // each value encodes the target unit id (value % 1000) and how linked units are gathered (value / 1000)
    int[] values;
    /**
     * Holds -1 before the first entry starts, and tick() does nothing while index is negative.
     */
    int index;
    int length;
    /**
     * waitCount climbs by one per tick until it equals waitLimit, and most entries end only on
     * that equality.
     */
    int waitCount;
    int waitLimit;
    /**
     * Selects the fixed entry jumps in step() and the tail actions in finish(); 0 is also the
     * script that script 97 chains into.
     */
    int scriptId = 0;
    /**
     * The OP_ constants are the action codes stored in ops and dispatched by both step() and
     * tick().
     */
    static final byte OP_PLACE = 0;
    static final byte OP_REMOVE = 1;
    static final byte OP_WALK = 2;
    static final byte OP_ATTACK = 3;
    static final byte OP_PAN = 4;
    static final byte OP_CHANGE_MAP = 5;
    static final byte OP_TALK = 6;
    static final byte OP_EFFECT = 7;
    static final byte OP_GIVE_ITEM = 8;
    /**
     * panDir and panTick drive OP_PAN camera pans. position and target are the current and
     * final cell, or step, of a move.
     */
    byte panDir;
    int panTick;
    int position;
    int target;
    /**
     * Set by the pound key and cleared by begin(), OP_CHANGE_MAP, tick() and finish(), so a skip
     * affects at most the entry running when it is set.
     */
    boolean skipPending;
    /**
     * Only applyPending() acts on this flag, and it clears the flag before acting.
     */
    boolean recenterPending;

    CommandRunner(GameScreen owner) {
        this.owner = owner;
    }

    /**
     * With index -1 and length 0, tick() returns at once until a new script is loaded and begun;
     * scriptId and current keep their values.
     */
    public void reset() {
        values = null;
        ops = null;
        counts = null;
        modes = null;
        flags = null;
        index = -1;
        length = 0;
    }

    /**
     * A pound press is ignored only when the owner is idle and owner.tick is a multiple of 10, so
     * tick 30 ignores it and tick 31 sets skipPending.
     */
    public void keyPressed(int code) {
        switch (code) {
            case GameCanvas.KEY_POUND:
                if (owner.idle && owner.tick % 10 == 0) {
                    break;
                }
                skipPending = true;
                break;
            default:
                break;
        }
    }

    public void onKeyReleased(int code) {
    }

    public void onKeyTyped(int code) {
    }

    /**
     * Script 39 ends at once without running any entry.
     */
    public void begin() {
        // Clearing both flags keeps a skip from a previous run from cutting the first entry of
        // this one.
        skipPending = false;
        recenterPending = false;
        // step() increments index before reading, so -1 makes the first entry read slot 0.
        index = -1;
        if (scriptId == 39) {
            finish();
            owner.enterSpecial = true;
            owner.setMode((byte) 1);
            owner.canvas.showMessage(0, 60);
            return;
        }
        step();
    }

    /**
     * Resolves values[index] into current: a unit id of 0 is the player, any other id is looked up
     * with findUnitById. For example, 2005 gives unit 5 linked by class, and 1000 gives the player
     * with linkTargets. Any quotient other than 1 or 2 clears current.linked, so the chain walked
     * by the ops ends at current.
     */
    private void loadTarget() {
        current = null;
        if (values[index] % 1000 == 0) {
            current = owner.player;
        } else {
            current = owner.findUnitById(values[index] % 1000);
        }
        if (values[index] / 1000 == 1) {
            owner.linkTargets(current);
        } else if (values[index] / 1000 == 2) {
            owner.linkByClass(current);
        } else {
            current.linked = null;
        }
    }

    /**
     * flags[index] is the number of ticks tick() counts before this entry may end.
     */
    private void loadWaitState() {
        waitLimit = flags[index];
        waitCount = 0;
    }

    /**
     * Puts the unit back on the cell held in oldCol and oldRow.
     */
    private void restoreCell(Unit unit) {
        unit.col = unit.oldCol;
        unit.row = unit.oldRow;
    }

    /**
     * Moves to the next script entry and starts it. Scripts 3, 19 and 20 skip fixed runs of
     * entries: script 3 starts at entry 3, script 20 goes from entry 0 straight to entry 8, and
     * script 19 goes from entry 0 straight to entry 7.
     */
    public void step() {
        // Trace: script 3 moves from -1 to 2 and then increments to 3, while script 20 moves from
        // 0 to 7 and then to 8. Script 19 jumps after the increment, so 1 becomes 7.
        if (scriptId == 3 && index == -1) {
            index = 2;
        } else if (scriptId == 20 && index == 0) {
            index = 7;
        }
        index++;
        if (scriptId == 19 && index == 1) {
            index = 7;
        }
        // Once index reaches length, every entry has run, and finish() resets the arrays so tick()
        // stops.
        if (index >= length) {
            finish();
        } else {
            // Both counters start at 100 so an entry that never loads its own wait already counts
            // as finished. OP_PAN relies on this.
            waitCount = 100;
            waitLimit = 100;
            switch (ops[index]) {
                case OP_PLACE:
                    loadTarget();
                    loadWaitState();
                    // kind 120 marks the camera/scene pseudo-unit
                    if (current.kind == 120) {
                        // The pseudo-unit is not placed on the map; only its state and timer
                        // restart.
                        current.state = 0;
                        current.timer = 0;
                        break;
                    }
                    // The unit and up to three linked units are each placed, put back on their old
                    // cell, and turned to face modes[index].
                    owner.placeUnit(current);
                    restoreCell((Unit) current);
                    current.dir = modes[index];
                    if (current.linked != null) {
                        owner.placeUnit(current.linked);
                        restoreCell((Unit) current.linked);
                        current.linked.dir = modes[index];
                        if (current.linked.linked != null) {
                            owner.placeUnit(current.linked.linked);
                            restoreCell((Unit) current.linked.linked);
                            current.linked.linked.dir = modes[index];
                            if (current.linked.linked.linked != null) {
                                owner.placeUnit(current.linked.linked.linked);
                                restoreCell((Unit) current.linked.linked.linked);
                                current.linked.linked.linked.dir = modes[index];
                            }
                        }
                    }
                    break;
                case OP_REMOVE:
                    loadTarget();
                    loadWaitState();
                    // For the pseudo-unit only playerRemoved is set; no unit is unplaced.
                    if (current.kind == 120) {
                        owner.playerRemoved = true;
                        break;
                    }
                    // Each unit in the chain of at most four is unplaced and then has commitMove
                    // called on it.
                    owner.unplaceUnit(current, false);
                    current.commitMove();
                    if (current.linked != null) {
                        owner.unplaceUnit(current.linked, false);
                        current.linked.commitMove();
                        if (current.linked.linked != null) {
                            owner.unplaceUnit(current.linked.linked, false);
                            current.linked.linked.commitMove();
                            if (current.linked.linked.linked != null) {
                                owner.unplaceUnit(current.linked.linked.linked, false);
                                current.linked.linked.linked.commitMove();
                            }
                        }
                    }
                    break;
                case OP_WALK:
                    loadTarget();
                    loadWaitState();
                    // Every linked actor, up to four beyond current, faces current's direction so
                    // that walkStep moves the group the same way.
                    current.dir = modes[index];
                    if (current.linked != null) {
                        current.linked.dir = current.dir;
                        if (current.linked.linked != null) {
                            current.linked.linked.dir = current.dir;
                            if (current.linked.linked.linked != null) {
                                current.linked.linked.linked.dir = current.dir;
                                if (current.linked.linked.linked.linked != null) {
                                    current.linked.linked.linked.linked.dir = current.dir;
                                }
                            }
                        }
                    }
                    // The camera pseudo-unit signals its pan direction through a negative
                    // lastKey. tick() sets it back to 0 when the move ends.
                    if (current.kind == 120) {
                        switch (modes[index]) {
                            case 0:
                                GameScreen.lastKey = GameScreen.KEY_UP;
                                break;
                            case 1:
                                GameScreen.lastKey = GameScreen.KEY_RIGHT;
                                break;
                            case 2:
                                GameScreen.lastKey = GameScreen.KEY_DOWN;
                                break;
                            case 3:
                                GameScreen.lastKey = GameScreen.KEY_LEFT;
                                break;
                            default:
                                break;
                        }
                    }
                    // position is current's row or column on the move axis, and target lies
                    // counts[index] cells away: mode 0 uses row minus n, mode 1 col plus n, mode 2
                    // row plus n, and mode 3 col minus n. For example, row 10 with mode 0 and a
                    // count of 3 gives target 7.
                    switch (modes[index]) {
                        case 0:
                            position = current.row;
                            target = current.row - counts[index];
                            // When owner.flags[0] is 0, each enemy index found in baseTiles on the
                            // cells along the path is unplaced before the walk starts. For
                            // example, with mapWidth 20, row 10, col 4 and dist 1 going up, the
                            // cell checked is 9*20+4 = 184.
                            if (owner.flags[0] == 0) {
                                for (int dist = 1; dist <= counts[index]; dist++) {
                                    if (owner.baseTiles[(current.row - dist) * owner.mapWidth + current.col] > -1) {
                                        owner.unplaceUnit(owner.enemies[owner.baseTiles[(current.row - dist) * owner.mapWidth + current.col]], false);
                                    }
                                }
                                break;
                            } else {
                                break;
                            }
                        case 1:
                            position = current.col;
                            target = current.col + counts[index];
                            if (owner.flags[0] == 0) {
                                for (int dist = 1; dist <= counts[index]; dist++) {
                                    if (owner.baseTiles[current.row * owner.mapWidth + current.col + dist] > -1) {
                                        owner.unplaceUnit(owner.enemies[owner.baseTiles[current.row * owner.mapWidth + current.col + dist]], false);
                                    }
                                }
                                break;
                            } else {
                                break;
                            }
                        case 2:
                            position = current.row;
                            target = current.row + counts[index];
                            if (owner.flags[0] == 0) {
                                for (int dist = 1; dist <= counts[index]; dist++) {
                                    if (owner.baseTiles[(current.row + dist) * owner.mapWidth + current.col] > -1) {
                                        owner.unplaceUnit(owner.enemies[owner.baseTiles[(current.row + dist) * owner.mapWidth + current.col]], false);
                                    }
                                }
                                break;
                            } else {
                                break;
                            }
                        case 3:
                            position = current.col;
                            target = current.col - counts[index];
                            if (owner.flags[0] == 0) {
                                for (int dist = 1; dist <= counts[index]; dist++) {
                                    if (owner.baseTiles[current.row * owner.mapWidth + current.col - dist] > -1) {
                                        owner.unplaceUnit(owner.enemies[owner.baseTiles[current.row * owner.mapWidth + current.col - dist]], false);
                                    }
                                }
                                break;
                            } else {
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case OP_ATTACK:
                    loadTarget();
                    loadWaitState();
                    if (current.kind == 120) {
                        GameScreen.lastKey = GameScreen.KEY_FIRE;
                    }
                    current.dir = modes[index];
                    // position counts the swings made so far, and target is how many are needed; a
                    // count of -1 means one swing.
                    position = 0;
                    if (counts[index] == -1) {
                        target = 1;
                        break;
                    } else {
                        target = counts[index];
                        break;
                    }
                case OP_PAN:
                    // Panning starts from the player's row or column, and panTick 2 makes the
                    // first tick move one cell at once. No wait is loaded here, so the preset
                    // 100/100 counts as done.
                    panDir = modes[index];
                    panTick = 2;
                    switch (panDir) {
                        case 0:
                            position = owner.player.row;
                            target = owner.player.row - counts[index];
                            break;
                        case 1:
                            position = owner.player.col;
                            target = owner.player.col + counts[index];
                            break;
                        case 2:
                            position = owner.player.row;
                            target = owner.player.row + counts[index];
                            break;
                        case 3:
                            position = owner.player.col;
                            target = owner.player.col - counts[index];
                            break;
                        default:
                            break;
                    }
                    break;
                case OP_CHANGE_MAP:
                    // The skip flag is cleared before dispatching, so this entry always waits its
                    // 100 ticks unless a new skip arrives.
                    skipPending = false;
                    owner.dispatchFlaggedEvent(values[index], counts[index], modes[index], flags[index]);
                    waitLimit = 100;
                    waitCount = 0;
                    break;
                case OP_TALK:
                    // Holds at least 2 ticks, then waits until canvas.scriptShowing is false.
                    waitLimit = 2;
                    waitCount = 0;
                    current = owner.player;
                    // A count of 1 first has the owner assign the player a target in the direction
                    // the player faces.
                    if (counts[index] == 1) {
                        owner.assignTarget(current, current.dir);
                    }
                    // Modes 1 and 2 set the NPC state of bonuses[0] or bonuses[1] and load script
                    // slot 1 or 2. Any other mode loads slot 0.
                    if (modes[index] == 1) {
                        if (owner.talkTarget != null) {
                            owner.player.linked = owner.talkTarget;
                        }
                        owner.setNpcState(owner.bonuses[0], owner.levelIndex, (byte) 0);
                        owner.canvas.loadScript(1, values[index]);
                        break;
                    } else if (modes[index] == 2) {
                        if (owner.talkTarget != null) {
                            owner.player.linked = owner.talkTarget;
                        }
                        owner.setNpcState(owner.bonuses[1], owner.levelIndex, (byte) 0);
                        owner.canvas.loadScript(2, values[index]);
                        break;
                    } else {
                        owner.canvas.loadScript(0, values[index]);
                        break;
                    }
                case OP_EFFECT:
                    // The wait is loaded even under a pending skip. That case starts nothing, and
                    // the next tick moves on.
                    loadWaitState();
                    if (!skipPending) {
                        // A negative count starts a phase from values and modes, while any other
                        // count adds an object with that count.
                        if (counts[index] < 0) {
                            owner.startPhase(values[index], modes[index]);
                            break;
                        } else {
                            owner.addObject(values[index], counts[index], modes[index], 0, 0, (byte) -1, 0);
                            break;
                        }
                    } else {
                        break;
                    }
                case OP_GIVE_ITEM:
                    // An item id not found in owner.data adds nothing, but the one-tick wait below
                    // still runs.
                    int found = owner.data.indexOf(values[index]);
                    if (found > -1) {
                        // A result of 1 reports the found item and its count. A result of 0 clears
                        // a slot and posts message -1. Any other result posts nothing.
                        int result = owner.canvas.addItem(found, counts[index], 0, false, 0);
                        if (result == 1) {
                            owner.addMessage(found, counts[index]);
                        } else if (result == 0) {
                            // The slot id depends on the script id. For example, script 3 clears
                            // slot -30.
                            owner.clearSlot((byte) (-27 - scriptId));
                            owner.addMessage(-1, 0);
                        }
                    }
                    // waitLimit 1 makes the very next tick end this entry.
                    waitLimit = 1;
                    waitCount = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Consumes recenterPending once: it clears lastKey, recomputes the player's draw position,
     * sets fxState to -1, centres the camera on the player and sets pending scene 0.
     */
    private void applyPending() {
        if (recenterPending) {
            recenterPending = false;
            GameScreen.lastKey = 0;
            owner.computeDrawPos(owner.player);
            owner.fxState = -1;
            owner.centerCamera(owner.player.col, owner.player.row);
            owner.setPendingScene(0);
        }
    }

    public void finish() {
        // The reset runs first, so tick() stops even if the tail actions below begin another
        // script.
        reset();
        if (scriptId == 3) {
            owner.dirFlag = 1;
        }
        // Script 97 skips the mode change because it chains straight into script 0
        // below.
        if (scriptId != 97) {
            owner.setMode((byte) 1);
        }
        if (scriptId == 1) {
            owner.canvas.resultFlag = 0;
            owner.loadHeroImages(false);
            owner.canvas.keyState = 0;
            owner.updateAffordable();
        }
        // A skip still pending at the end sets recenterPending. applyPending() then recentres the
        // camera on the player.
        if (skipPending) {
            recenterPending = true;
            skipPending = false;
            // Phase 5 is advanced to phase 6 only when the script ended with a skip still pending.
            if (owner.phase == 5) {
                owner.startPhase(6, 0);
            }
        }
        applyPending();
        // begin() can run and finish script 0 before this call returns.
        if (scriptId == 97) {
            // Script 97 loads data and then restarts this runner as script 0 through begin().
            owner.canvas.loadData(19, 0, 0, 0);
            scriptId = 0;
            begin();
        } else if (scriptId == 0) {
            // Script 0 links the player to NPC 7 and loads slot 1 with the script in bonuses[2],
            // then picks either the default image or the alternate pose from resultFlag.
            owner.player.linked = owner.findNpcById(7);
            owner.canvas.loadScript(1, owner.bonuses[2]);
            if (owner.canvas.resultFlag == 0) {
                owner.player.image = owner.player.defaultImage;
            } else {
                owner.player.pose = owner.player.altPose;
            }
            if (owner.canvas.restarting) {
                owner.canvas.restarting = false;
            }
        } else if (scriptId == 33 || scriptId == 42) {
            // Scripts 33 and 42 end by showing message 0 with 60.
            owner.canvas.showMessage(0, 60);
        }
    }

    public void tick() {
        // Returns while no script is loaded or before begin() has run the first step.
        if (length < 1 || index < 0) {
            return;
        }
        // A skip request cuts the current entry short. A talk entry shown while canvas mode is
        // 1 or 2 frees the canvas and recentres on the player. A move is snapped to its end cell.
        // Either way the script then continues.
        if (skipPending) {
            if (ops[index] == OP_TALK && owner.canvas.mode > 0 && owner.canvas.mode < 3) {
                owner.canvas.releaseResources();
                recenterPending = true;
                applyPending();
                skipPending = false;
                return;
            }
            if (ops[index] == OP_WALK) {
                // skip the movement: snap the unit straight to its destination
                int newCol;
                int newRow;
                // Directions 0 and 2 move along rows, so target is a row; any other direction
                // treats target as a column. For example, col 4, row 10, dir 0 and target 7 move
                // the cell code from 10*w+4 to 7*w+4.
                if (current.dir == 0 || current.dir == 2) {
                    newCol = current.col;
                    newRow = target;
                } else {
                    newCol = target;
                    newRow = current.row;
                }
                owner.swapCellCode(current, (current.row * owner.mapWidth) + current.col, (newRow * owner.mapWidth) + newCol);
                current.col = newCol;
                current.row = newRow;
                // The pseudo-unit gets no draw position of its own.
                if (current.kind != 120) {
                    owner.computeDrawPos(current);
                }
                // Ends any partial slide so walkStep sees the actor as arrived.
                current.stepPos = current.stepGoal;
            }
            // After a skip, every op other than the talk case above moves on at once, ignoring its
            // remaining wait.
            step();
            return;
        }
        // The cap keeps waitCount equal to waitLimit once it gets there, so the checks below stay
        // true until step() runs.
        if (waitCount < waitLimit) {
            waitCount++;
        }
        switch (ops[index]) {
            case OP_PLACE:
            case OP_REMOVE:
            case OP_CHANGE_MAP:
            case OP_EFFECT:
            case OP_GIVE_ITEM:
                // These ops end only on their wait; for example, flags[index] of 5 means five
                // ticks.
                if (waitCount == waitLimit) {
                    step();
                    break;
                } else {
                    break;
                }
            case OP_WALK:
                if (current == null) {
                    step();
                    break;
                } else if (position == target && current.stepPos == current.stepGoal) {
                    if (waitCount == waitLimit) {
                        if (current.kind == 120) {
                            GameScreen.lastKey = 0;
                        }
                        step();
                        break;
                    }
                } else {
                    // For the pseudo-unit, current itself never goes through walkStep, only its
                    // linked actors do, and updateStats runs each tick.
                    if (current.kind == 120) {
                        owner.updateStats();
                        if (current.linked != null) {
                            walkStep(current.linked);
                            if (current.linked.linked != null) {
                                walkStep(current.linked.linked);
                                if (current.linked.linked.linked != null) {
                                    walkStep(current.linked.linked.linked);
                                }
                            }
                        }
                    } else {
                        walkStep(current);
                        if (current.linked != null) {
                            walkStep(current.linked);
                            if (current.linked.linked != null) {
                                walkStep(current.linked.linked);
                                if (current.linked.linked.linked != null) {
                                    walkStep(current.linked.linked.linked);
                                }
                            }
                        }
                    }
                    // position is re-read from the actor's row for vertical directions and from
                    // its column for 1 and 3, so the check above sees the progress made.
                    if (current.dir != 1 && current.dir != 3) {
                        position = current.row;
                        break;
                    } else {
                        position = current.col;
                        break;
                    }
                }
                break;
            case OP_ATTACK:
                if (current == null) {
                    step();
                    break;
                } else if (position == target) {
                    if (waitCount == waitLimit) {
                        if (current.kind == 120) {
                            GameScreen.lastKey = 0;
                        }
                        step();
                        break;
                    }
                } else {
                    // A swing is counted whenever current.state is not 2. A normal actor is put
                    // into state 2 with its timer at 0, while the pseudo-unit sets lastKey to fire
                    // and keeps counting every tick.
                    if (current.state != 2) {
                        if (current.kind == 120) {
                            GameScreen.lastKey = GameScreen.KEY_FIRE;
                        } else {
                            current.state = 2;
                            current.timer = 0;
                        }
                        position++;
                    }
                    if (current.kind == 120) {
                        owner.updateStats();
                    }
                }
                break;
            // Each cell of a pan takes two ticks. panTick 2 moves position one cell and resets to
            // 0, then each tick dispatches once until panTick is back at 2. A count of 0 finishes
            // on the first tick.
            case OP_PAN:
                if (position != target) {
                    if (panTick >= 2) {
                        // Directions 1 and 2 count up and 0 and 3 count down, matching the sign of
                        // target set in step().
                        if (panDir == 1 || panDir == 2) {
                            position++;
                        } else {
                            position--;
                        }
                        panTick = 0;
                    }
                } else if (panTick == 2) {
                    step();
                }
                if (panTick < 2) {
                    panCamera();
                    panTick++;
                    break;
                } else {
                    break;
                }
            case OP_TALK:
                if (!owner.canvas.scriptShowing && waitCount == waitLimit) {
                    step();
                    break;
                }
                break;
        }
    }

    /**
     * Starts a one-cell move in the actor's direction only once the previous slide has ended
     * (stepPos equals stepGoal), marks the actor with state 1, and then advances the slide on
     * every call.
     */
    private void walkStep(Actor actor) {
        if (actor.stepPos == actor.stepGoal) {
            switch (actor.dir) {
                case 0:
                    owner.moveUnitUp(actor);
                    break;
                case 1:
                    owner.moveUnitRight(actor);
                    break;
                case 2:
                    owner.moveUnitDown(actor);
                    break;
                case 3:
                    owner.moveUnitLeft(actor);
                    break;
                default:
                    break;
            }
            actor.state = 1;
        }
        owner.stepSlide(actor);
    }

    /**
     * Passes the pan position to the owner's pan method for panDir; any other direction pans
     * nothing.
     */
    private void panCamera() {
        switch (panDir) {
            case 0:
                owner.panUpTo(position);
                return;
            case 1:
                owner.panRightTo(position);
                return;
            case 2:
                owner.panDownTo(position);
                return;
            case 3:
                owner.panLeftTo(position);
                return;
            default:
                return;
        }
    }
}
