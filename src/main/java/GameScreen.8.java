public class GameScreen implements Drawable {
	static final byte ACTION_RUN = 5;
	static final byte ACTION_WAIT = 2;
	static final byte DL_DEFAULT = 40;
	static final byte CLASSLESS = 0;
	static final byte KIND_ONE = 1;

	boolean dirty = false;
	boolean autoBattle = false;

	boolean flagUpdating = false;
	int pendingA;
	int frameCount;
	int phase;
	int cameraMode;
	int cameraTimer;

	static int instanceCount;
	byte mode;
	GameCanvas canvas;
	boolean idle;

	int tick;

	byte[] flags = new byte[3];
	byte[] tileFlags;
	int minX;
	int minY;
	int maxX;
	int maxY;
	int gridSize = 8;
	/** Camera pan */
	int cameraX;
	/** Camera pan */
	int cameraY;

	GameData data;

	int enemyCount;
	Unit[] enemies;
	int npcCount;
	int actionDelay;
	int kills;
	boolean busy2;
	boolean isChanneling;
	Effect[] effects;
	Actor player;
	CommandRunner combat;
	InventoryMenu cursor;
	int comboCount = 0;
	int graceFrames;
	int exp;
	int lastBonus;
	int sinceAction = 0;
	int idleTimer = 20;
	int flashCount = 0;
	byte pendingAction;
	byte nextMove;
	byte lastEvent;
	int lastItemIndex = -1;
	int hudLayer = 2;
	int dropX;
	int dropY;
	int direction = -1;
	boolean debugGrid;
	boolean autoplay = false;

	/** Stats per character */
	int[][] stats = new int[2][];

	int[] ammoCounts;
	int[] ammoValues;
	int[] cooldowns;

	int cooldown = -1;
	int[] counters = new int[2];
	byte bonusTimer = 0;
	int[] chestIds;
	int[] amounts;
	int[] bonuses;

	/** Distance within which enemies chase their target */
	byte reach;

	byte lastInputFrame;

	int[][] layerIds;
	int hintIndex;

	boolean busy = false;

	public static int checksum0 = 2577;
	public static int checksum1 = 40528;
	public static int checksum4 = 51607;
	public static int checksum5 = 20877;
	public static int checksum6 = 35450;
	public static int checksum7 = 43088;

// ========================================================

	/**
	 * Changes the current mode of the GameScreen.
	 */
	public void setMode(byte mode) {
		int mainScreen = GuardTable.values[6];
		if(mainScreen!=GameScreen.checksum6)
		{
			return;
		}
		instanceCount = 0;
		// Mode changes are refused until canvas.delay reaches 4, except when entering 3 or 5 or
		// leaving 3.
		if(canvas.delay < 4 && mode != 3 && mode != 5 && this.mode != 3)
		{
			return;
		}

		canvas.delay = 0;

		// Images held by modes 2, 8, 9 and 10 are released before switching, and gc runs on both
		// sides of the change.
		switch (this.mode) {
		case 2:
		case 8:
		case 9:
		case 10:
			canvas.releaseImages();
			cursor.releaseImages();
			break;
		}
		Runtime.getRuntime().gc();

		switch (mode) {
		case 1:
			idleTimer = 0;
			player.state = 0;
			int id = -1;
			// flags[0] of 1 to 4 shows id flags[0] + 1. Value 1 shows 12 and turns autoplay on.
			if (flags[0] > 0 && flags[0] < 5) {
				id = flags[0] + 1;
				if (flags[0] == 1) {
					id += 10;
					autoplay = true;
				} else {
					autoplay = false;
				}
			}
			canvas.screen.show(0, id);
			break;
		case 2:
			if ((player.level >= 20) && (canvas.header[0] == 0)
					|| (player.levelB >= 20) && (canvas.header[1] == 0)) {
				canvas.showMessage(1, 98);
			}
			cursor.open(6, false);
			player.facing = 2;
			player.animStep = 0;
			player.state = 3;
			break;
		case 3:
			combat.begin();
			break;
		case 4:
			dropX = (hintIndex / 5);
			if(((hintIndex) % 5) > 0) dropX = 1;
			// dropY is hintIndex / 5 rounded up: 12 gives 3.
			dropY = (hintIndex / 5);
			if(((hintIndex) % 5) > 0) dropY++;
			break;
		case 5:
			canvas.screen.show(0, 1);
			canvas.screen.select(-1);
			player.state = 4;
			resetLevel(false);
			break;
		case 8:
			cursor.open(1, true);
			break;
		case 9:
			cursor.open(2, true);
			break;
		case 10:
			cursor.open(7, true);
			break;
		case 11:
			cursor.open(8, true);
			break;
		}
		this.mode = mode;
		Runtime.getRuntime().gc();
	}

	/**
	 * Updates the game.
	 */
	public void tick() {
		int canvas_size = GuardTable.values[7];
		if(canvas_size!=GameScreen.checksum7)
		{
			return;
		}

		// The frame that clears flagUpdating still returns without updating.
		if (flagUpdating) {
			if (canvas.delay > 2) {
				flagUpdating = false;
			}
			return;
		}
		if (canvas.paused) {
			return;
		}

		switch (mode) {
		case 1:
			advanceAnim();
			break;
		case 2:
			cursor.refreshInventory();
			break;
		case 3:
			combat.tick();
			break;

		case 5:
			player.skillId = 0; // cancel skill
			idle = false;
			cooldown = 0;
			phase = -1;
			canvas.menuCursor = -1;
			if (canvas.menuCursor < 0 && canvas.delay > 20) {
				if(    hasActiveItem(209)
					)
				{
					canvas.showMessage(1, 80);
				} else {
					canvas.showMessage(0, 85);
				}
			}
			break;
		}
	}

	/**
	 * Advances animation by one frame.
	 */
	public void advanceAnim() {
		int canvas_size = GuardTable.values[4];
		if(canvas_size!=GameScreen.checksum4)
		{
			return;
		}

		int i;
		// Phases 0 and 1 shake the camera by alternating -4/+4 on Y or X for frameCount frames,
		// skipping everything else. An even count ends at offset 0 and an odd count leaves -4.
		switch (phase) {
		case 0:
			if (pendingA < frameCount) {
				if(pendingA%2==0)
				{
					cameraTimer = -4;
					cameraY += cameraTimer;
				} else {
					cameraTimer = 4;
					cameraY += cameraTimer;
				}
				pendingA++;
				if(pendingA == frameCount)
				{
					cameraTimer = 0;
					endShake();
				}
				updateStats();
				return;
			}
			break;
		case 1:
			if (pendingA < frameCount) {
				if(pendingA%2==0)
				{
					cameraMode = -4;
					cameraX += cameraMode;
				} else {
					cameraMode = 4;
					cameraX += cameraMode;
				}
				pendingA++;
				if(pendingA == frameCount)
				{
					cameraMode = 0;
					endShake();
				}
				updateStats();
				return;
			}
			break;
		}
		// The 24 ammo counters count down every frame, or only on even delay frames while busy,
		// and stop at 0.
		for (i = 0; i < 24; i++) {
			if (busy) {
				if (ammoCounts[i] > 0 && canvas.delay % 2 == 0) {
					ammoCounts[i]--;
				}
			} else {
				if (ammoCounts[i] > 0) {
					ammoCounts[i]--;
				}
			}
		}
		updateStats();
		if (busy2) {
			return;
		}
		// While idle, every tenth tick skips AI and units.
		if (idle && tick % 10 == 0) {
			return;
		}
		// Either pending move clears itself and enters combat mode 3.
		if (nextMove == 1) {
			nextMove = 0;
			setMode((byte) 3);
			return;
		} else if (nextMove == 2) {
			nextMove = 0;
			setMode((byte) 3);
			return;
		}
		updateAi();
		updateUnits();
		if (player.pendingMove > -1) {
			stepFacing(player);
		}
	}

	/**
	 * Adds amount to the first of the three chest slots holding itemId, capping each slot at 99.
	 * Returns 0 when everything fits, the leftover when the slot fills, the whole amount when the
	 * slot is already full, and -1 when no slot holds itemId. Also returns 0 when guard entry 0
	 * does not match.
	 */
	public int addCapped(int itemId, int amount) {
		int gas_cru_taxes = GuardTable.values[0];
		if(gas_cru_taxes!=GameScreen.checksum0)
		{
			return 0;
		}

		for (int i = 0; i < 3; i++) {
			if (chestIds[i] == itemId && amounts[i] < 99) {
				if (amounts[i] + amount < 100) {
					amounts[i] += amount;
					return 0;
				}
				// This is the room left in the slot, not the overflow: at 95 with amount 10, room
				// is 4, the slot becomes 99 and 6 is returned.
				int excess = 99 - amounts[i];
				amounts[i] = 99;
				return amount - excess;
			} else if (chestIds[i] == itemId && amounts[i] == 99) {
				return amount;
			}
		}
		return -1;
	}

	public void updateStats() {
		int canvas_size = GuardTable.values[1];
		if(canvas_size!=GameScreen.checksum1)
		{
			return;
		}

		if (player.flagged) {
			player.flagged = false;
		}
		/* Movement speed */
		if (busy) {
			if (player.moveProgress == player.moveLength) {
				if (cooldowns[7] > 0) {
					player.moveLength = 8;
				} else {
					player.moveLength = 4;
				}
				// gridSize * moveLength stays 16: lengths 2, 4 and 8 give 8, 4 and 2.
				gridSize = (1 << 4) / player.moveLength;

				player.moveProgress = player.moveLength;
			}
		} else if (cooldowns[7] > 0) {
			if (player.moveProgress == player.moveLength) {
				player.moveLength = 4;
				gridSize = (1 << 4) / player.moveLength;
				player.moveProgress = player.moveLength;
			}
		} else if (player.moveProgress == player.moveLength) {
			player.moveLength = 2;
			gridSize = (1 << 4) / player.moveLength;
			player.moveProgress = player.moveLength;
		}

		// While cooldown is positive the camera pans toward the facing and all input and walking
		// is skipped for that frame.
		if (cooldown > 0) {
			switch (player.facing) {
			case 0:
				panLeft();
				break;
			case 1:
				panDown();
				break;
			case 2:
				panRight();
				break;
			case 3:
				panUp();
				break;
			}
			cooldown--;
			return;
		}

		/* Process user input */
		if ((player.moveProgress == player.moveLength)
				&& (player.skillId == 0)) {
			if(debugGrid==true)
			{
				instanceCount = -5;
			}
			// Each action is reached by a positive code or a negative code. debugGrid forces the
			// -5 path.
			switch (instanceCount) {
			case 52:
			case -3:
				player.action = 4;
				runAction(player);
				break;
			case 53:
			case -5:
				idleTimer = 0;
				if (!checkItemPickup()) {
					if (player.state != 2) {
						// comboCount cycles 1 to 4. A first hit is dropped (count back to 0) while
						// flashCount is below hudLayer.
						comboCount++;
						if (comboCount > 4) {
							comboCount = 1;
						}
						if (comboCount == 1 && flashCount < hudLayer) {
							comboCount = 0;
						} else {
							player.action = 5;
							player.animStep = 0;
							runAction(player);
							sinceAction = 0;
							lastBonus = graceFrames;
						}
						debugGrid = false;
					} else {
						debugGrid = true;
					}

				}
				instanceCount = 0;
				break;
			case 54:
			case -4:
				player.action = 2;
				runAction(player);
				break;
			case 56:
			case -2:
				player.action = 3;
				runAction(player);
				break;
			case 50:
			case -1:
				player.action = 1;
				runAction(player);
				break;
			}
		}
		// The combo resets once exp + graceFrames frames pass without a hit.
		if (sinceAction >= exp + graceFrames) {
			comboCount = 0;
		}
		sinceAction++;

		/* Walking*/
		if (player.moveProgress < player.moveLength) {
			switch (player.facing) {
			case 0:
				panLeft();
				break;
			case 1:
				panDown();
				break;
			case 2:
				panRight();
				break;
			case 3:
				panUp();
				break;
			}
			player.moveProgress++;
			player.animStep++;
			if (player.moveProgress == player.moveLength) { // done moving
				idleTimer = 0; // reset idle counter
				// Pending actions of -27 or below are discarded only when a step completes.
				if (pendingAction <= -27) {
					discardCard(pendingAction);
				}
			}
		} else if (instanceCount == 0 && player.state == 1) {
			player.state = 0;
		}

		/* Character Idle */
		if (idleTimer < 60) {
			idleTimer++;
			if (idleTimer > 59) { // idle animation
				player.state = 3;
			}
		}

		/* Status Recovery */
		if ((mode == 1) && (player.state == 3)) {
			// Runs every 50 frames. counts[5..7] hold a type in the hundreds and an amount below:
			// 215 adds 15 to mp_bonus and 315 adds 15 to hp_bonus.
			if (canvas.delay % 50 == 0) {
				int hp_bonus = 0;
				int mp_bonus = 0;
				for (int i = 0; i < 3; i++) { // items
					if (canvas.counts[5 + i] > 0) {
						if (canvas.counts[5 + i] / 100 == 2) {
							mp_bonus += canvas.counts[5 + i] % 100;
						} else if (canvas.counts[5 + i] / 100 == 3) {
							hp_bonus += canvas.counts[5 + i] % 100;
						}
					}
				}

				if (stats[canvas.resultFlag][2] < counters[canvas.resultFlag]) {
					stats[canvas.resultFlag][2] += stats[canvas.resultFlag][12]
							+ hp_bonus;
					if (stats[canvas.resultFlag][2] > counters[canvas.resultFlag]) {
						stats[canvas.resultFlag][2] = counters[canvas.resultFlag];
					}
				}

				// Character 0 restores hp with level and character 1 restores mp with levelB. Both
				// clamp to their maximum.
				if ((canvas.resultFlag == 0) && (player.hp < player.maxHp)) {
					player.hp += stats[canvas.resultFlag][11] + mp_bonus
							+ player.level;
					if (player.hp > player.maxHp) {
						player.hp = player.maxHp;
					}
				} else if ((canvas.resultFlag == 1)
						&& (player.mp < player.maxMp)) {
					player.mp += stats[canvas.resultFlag][11] + mp_bonus
							+ player.levelB;
					if (player.mp > player.maxMp) {
						player.mp = player.maxMp;
					}
				}
			}
		}

		if (player.skillId > 0) {
			updateSkillEffects();
		}
	}

	private void updateSkillEffects() {
		int ordeal = GuardTable.values[5];
		if(ordeal!=GameScreen.checksum5)
		{
			return;
		}
		int damage = calcBattleResult(0);
		int dx2 = 0;
		int dy2 = 0;
		int dx3 = 0;
		int dy3 = 0;
		// dx2/dy2 is one tile forward for the facing and dx3/dy3 is one tile sideways. Facing 0 is
		// (0,-1) forward and (1,0) sideways.
		switch (player.facing) {
		case 0:
			dy2 = -1;
			dx3 = 1;
			break;
		case 1:
			dx2 = 1;
			dy3 = 1;
			break;
		case 2:
			dy2 = 1;
			dx3 = 1;
			break;
		case 3:
			dx2 = -1;
			dy3 = 1;
			break;
		}

		// Each effect fires on one exact animStep, so it spawns once per cast.
		switch (player.skillId) {
		case 1:
			if (player.animStep == 4) {
				setPose(player.facing % 2, 4);
				if (canvas.resultFlag == 0) {
					spawnSprite(1, player.x + dx2, player.y + dy2, 0, 0,
							(byte) -1, damage);
				} else {
					spawnSprite(18, player.x + dx2, player.y + dy2, 0, 0,
							(byte) -1, damage);
				}
			}
			break;
		case 2:
			if (player.animStep == 0) {
				if (canvas.resultFlag == 0) {
					spawnSprite(14 + player.facing, player.x, player.y, 0,
							0, (byte) -1, 0);
				} else {
					spawnSprite(41 + player.facing, player.x, player.y, 0,
							0, (byte) -1, 0);
				}
			}
			break;

		}

		// header for the active character selects skill set 1 or 2. Other values run only skills 1
		// and 2 above.
		if (canvas.header[canvas.resultFlag] == 1) {
			switch (player.skillId) {
			case 3:
				if (player.animStep == 0) {
					setPose(2, 2);
				} else if (player.animStep == 1) {
					if (player.facing == 0) {
						spawnSprite(2 + player.facing, player.x,
								player.y - 1, 0, 0, (byte) -1, 0);
					} else {
						spawnSprite(2 + player.facing, player.x, player.y,
								0, 0, (byte) -1, 0);
					}
					// Hits six tiles: three in a line one tile ahead, then three two tiles ahead
					// spread two tiles apart.
					addSprite(player.x + dx2, player.y + dy2, damage,
							(byte) -1, 0);
					addSprite(player.x + dx2 + dx3, player.y + dy2 + dy3,
							damage, (byte) -1, 0);
					addSprite(player.x + dx2 - dx3, player.y + dy2 - dy3,
							damage, (byte) -1, 0);
					addSprite(player.x + dx2 * 2, player.y + dy2 * 2,
							damage, (byte) -1, 0);
					addSprite(player.x + dx2 * 2 + dx3 * 2, player.y + dy2
							* 2 + dy3 * 2, damage, (byte) -1, 0);
					addSprite(player.x + dx2 * 2 - dx3 * 2, player.y + dy2
							* 2 - dy3 * 2, damage, (byte) -1, 0);
				}
				break;
			case 4:
				if (player.animStep == 0) {
					spawnSprite(66, player.x, player.y, 0, 0, (byte) -1, 0);
					spawnSprite(6, player.x, player.y, 0, 0, (byte) -1, 0);
				} else if (player.animStep == 9) {
					setPose(2, 2);
				}
				break;

			case 11:
				if (player.animStep == 4) {
					setPose(2, 2);
					spawnSprite(32, player.x, player.y, 0, 0, (byte) -1,
							damage);
				}
				break;
			case 6:
				if (player.animStep == 0) {
					spawnSprite(8, player.x, player.y, 0, 0, (byte) -1, 0);
					spawnSprite(67, player.x, player.y, 0, 0, (byte) -1, 0);
				}
				break;
			}
		} else if (canvas.header[canvas.resultFlag] == 2) {
			switch (player.skillId) {
			case 3:
				if (player.animStep == 0) {
					spawnSprite(45, player.x, player.y, 0, 0, (byte) -1, 0);
					spawnSprite(67, player.x, player.y, 0, 0, (byte) -1, 0);
				}
				break;
			case 4:
				if (player.animStep == 0) {
					spawnSprite(46, player.x, player.y, 0, 0, (byte) -1, 0);
				}
				break;
			case 5:
				if (player.animStep == 0) {
					if (player.facing == 0) {
						spawnSprite(47 + player.facing, player.x - 1,
								player.y - 2, 0, 0, (byte) -1, 0);
						spawnSprite(47 + player.facing, player.x,
								player.y - 2, 0, 0, (byte) -1, 0);
						spawnSprite(47 + player.facing, player.x + 1,
								player.y - 2, 0, 0, (byte) -1, 0);
					} else if (player.facing == 1) {
						spawnSprite(47 + player.facing, player.x + 2,
								player.y - 1, 0, 0, (byte) -1, 0);
						spawnSprite(47 + player.facing, player.x + 2,
								player.y, 0, 0, (byte) -1, 0);
						spawnSprite(47 + player.facing, player.x + 2,
								player.y + 1, 0, 0, (byte) -1, 0);
					} else if (player.facing == 2) {
						spawnSprite(47 + player.facing, player.x - 1,
								player.y + 2, 0, 0, (byte) -1, 0);
						spawnSprite(47 + player.facing, player.x,
								player.y + 2, 0, 0, (byte) -1, 0);
						spawnSprite(47 + player.facing, player.x + 1,
								player.y + 2, 0, 0, (byte) -1, 0);
					} else if (player.facing == 3) {
						spawnSprite(47 + player.facing, player.x - 2,
								player.y - 1, 0, 0, (byte) -1, 0);
						spawnSprite(47 + player.facing, player.x - 2,
								player.y, 0, 0, (byte) -1, 0);
						spawnSprite(47 + player.facing, player.x - 2,
								player.y + 1, 0, 0, (byte) -1, 0);
					}
				}
				break;
			case 8:
				if (player.animStep == 0) {
					spawnSprite(57 + player.facing, player.x, player.y, 0,
							0, (byte) -1, 0);
				}
				break;
			case 6:
				if (player.animStep == 0) {
					setPose(player.facing % 2, 4);
					spawnSprite(51, player.x, player.y, 0, 0, (byte) -1, 0);
				}
				break;
			}
		}
	}

	public void updateAi() {
		int overflow = GuardTable.values[5];
		if(overflow!=GameScreen.checksum5)
		{
			return;
		}
		int i;
		int stateX = 0;
		int stateY = 0;
		Actor target = null;
		// Enemy AI runs only on every fourth frame.
		if (GameCanvas.frameCounter % 4 != 0) {
			return;
		}
		for (i = 0; i < enemyCount; i++) {
			if (enemies[i].needsTurn) { // allow enemy to randomly move towards any direction
				// Any roll above 4 becomes 0, so standing still is likelier than any one
				// direction. Actions are 1 to 4 and 0 means no move.
				enemies[i].action = (byte)canvas.randomRange(1, 10);
				if (enemies[i].action > 4) {
					enemies[i].action = 0;
				}
			} else if (enemies[i].skipNext) { // skip one turn of moving
				enemies[i].skipNext = false;
			} else if ((enemies[i].x < minX || enemies[i].x > maxX)
					|| (enemies[i].y < minY || enemies[i].y > maxY)
					|| !enemies[i].alive || enemies[i].state != 0
					|| enemies[i].moveProgress < enemies[i].moveLength) {
				// NOP
			} else { // target player
				if (enemies[i].target == null) {
					enemies[i].target = player;
					target = player;
				} else {
					// A dead target is dropped, which leaves target null, so the enemy idles this
					// turn and retargets the player on the next one.
					if (!enemies[i].target.alive) {
						enemies[i].target = null;
					}
					target = enemies[i].target;
				}
				if (target != null) {
					int distance = 0;
					// Action codes: negative dx gives 4, positive gives 2; negative dy gives 1,
					// positive gives 3; 0 means that axis is aligned.
					int deltaX = target.x - enemies[i].x;
					if (deltaX < 0) {
						stateX = 4;
						deltaX *= -1;
					} else if (deltaX == 0) {
						stateX = 0;
					} else {
						stateX = 2;
					}
					int deltaY = target.y - enemies[i].y;
					if (deltaY < 0) {
						stateY = 1;
						deltaY *= -1;
					} else if (deltaY == 0) {
						stateY = 0;
					} else {
						stateY = 3;
					}

					boolean isAggro = false;
					int homeX = enemies[i].homeX - enemies[i].x;
					if (homeX < 0) {
						homeX *= -1;
					}
					int homeY = enemies[i].homeY - enemies[i].y;
					if (homeY < 0) {
						homeY *= -1;
					}
					// Chasing needs the enemy within 6 tiles of home on both axes, or the target
					// within one tile (diagonals count). The Manhattan distance must also be below
					// reach.
					if (homeX < 7 && homeY < 7) { // enemy is near its home position
						isAggro = true;
					} else if (deltaX < 2 && deltaY < 2) { // target is right next to the enemy
						isAggro = true;
					}

					distance = deltaX + deltaY;
					if (isAggro && distance < reach) { // just move directly to target
						// A coin flip decides whether the horizontal or the vertical axis is
						// closed first. An aligned axis falls through to the other one.
						if (canvas.randomRange(0, 100) < 50) {
							if (stateX != 0) {
								enemies[i].action = (byte)stateX;
							} else if (stateY != 0) {
								enemies[i].action = (byte)stateY;
							}
						} else {
							if (stateY != 0) {
								enemies[i].action = (byte)stateY;
							} else if (stateX != 0) {
								enemies[i].action = (byte)stateX;
							}
						}
					} else { // target is too far away
						enemies[i].action = (byte)canvas.randomRange(1, 10);
						if (enemies[i].action > 4) {
							enemies[i].action = 0;
						}
					}
				}
			}
		}
	}

	private void hitEnemy(int index, int damage) {
		int mainScreen = GuardTable.values[6];
		if(mainScreen!=GameScreen.checksum6)
		{
			return;
		}

		if (enemies[index].state == 4) {
			return;
		}
		if (autoBattle) {
			damage += 10000;
		}
		if (cooldowns[0] > 0) {
			// Times 1.5 with integer truncation: 10 becomes 15, 7 becomes 10.
			damage = damage * 3 / (1 << 1);
		}
		enemies[index].hp -= damage;
		showDamage(enemies[index].x, enemies[index].y, 0, damage);
		// While channeling, resultFlag 0 gains 2/5 of the damage as charge and other values gain
		// 1/3 as rage. For example, 15 damage gives 6 charge or 5 rage.
		if (isChanneling) {
			if (canvas.resultFlag == 0) {
				player.addCharge((damage * 2) / 5);
			} else {
				player.addRage(damage / 3);
			}
		}
		if (enemies[index].hp <= 0) {
			// Enemies whose table item is 5 to 9 enter the dying state 4 and return before any
			// reward. Later hits on them return at the top.
			int enemyExpYield = data.table[enemies[index].kind][0];
			int isRanged = data.table[enemies[index].kind][5];
			int itemId = data.table[enemies[index].kind][9];
			if (enemies[index].state != 4) {
				if (itemId >= 5 && itemId < 10) {
					enemies[index].animStep = 0;
					enemies[index].state = 4;
					return;
				}
			}
			unplaceUnit(enemies[index], true);
			enemies[index].clearState();
			actionDelay = 0;
			enemies[index].target = null;
			// Must be set before planUnitActions. Completion 53 to 83 gives 100, anything else
			// gives 250.
			if ((canvas.completion < 53) || (canvas.completion > 83)) {
				enemies[index].expReward = 250;
			} else {
				enemies[index].expReward = 100;
			}
			planUnitActions(enemies[index]);
			if (bonusTimer == 2) {
				if (bonuses[6] / 10000 == 0) {
					if (itemId < 10) {
						if (enemyExpYield == lastItemIndex) {
							kills++;
							lastEvent++;
							grantRewardItem(3);
						}
					}
				}
			}
			// Items 10 to 49 use (8L + 5(L-1)) * 10, so level 3 gives 340. Otherwise melee is 8L +
			// (L-1) (level 3: 26) and ranged is 8L + 3(L-1) (level 3: 30).
			if (itemId >= 10 && itemId < 50) {
				enemyExpYield = (enemies[index].level * 8)
						+ ((enemies[index].level - 1) * 5);
				enemyExpYield *= 10;
			} else {
				if (data.table[enemies[index].kind][5] == 0) {
					enemyExpYield = (enemies[index].level * 8)
							+ ((enemies[index].level - 1) * (1 << 0x0));
				} else {
					enemyExpYield = (enemies[index].level * 8)
							+ ((enemies[index].level - 1) * 3);
				}
				// Item 1 scales by 21/8 (26 becomes 68). Item 2 scales by 5/4 (26 becomes 32).
				// Integer division truncates.
				if (itemId == 1) {
					enemyExpYield *= 21;
					enemyExpYield /= 8;
				} else if (itemId == 2) {
					enemyExpYield *= 5;
					enemyExpYield /= (1 << 2);
				}
			}
			// A level lead is divided by 8 and a deficit by 4, truncating toward zero, then
			// clamped to -3..3. Example: player 20 against enemy 4 gives 2, so 26 becomes 31 and
			// then 62 after doubling.
			int levelDiff = 0;
			if (canvas.resultFlag == 0) {
				levelDiff = player.level - enemies[index].level;
				if (levelDiff < 0) {
					levelDiff /= 4;
				} else {
					levelDiff /= 8;
				}
			} else if (canvas.resultFlag == 1) {
				levelDiff = player.levelB - enemies[index].level;
				if (levelDiff < 0) {
					levelDiff /= 4;
				} else {
					levelDiff /= 8;
				}
			}

			if (levelDiff > 3) {
				levelDiff = 3;
			}
			if (levelDiff < -3) {
				levelDiff = -3;
			}

			// On difficulty 1 or above the level difference is ignored and the yield is only
			// doubled.
			if (canvas.difficulty >= 1) {
				enemyExpYield *= 2;
				addReward(enemyExpYield);
			} else {
				if (levelDiff >= 0) {
					enemyExpYield += (enemyExpYield * levelDiff / 10);
				} else {
					enemyExpYield += (enemyExpYield * levelDiff / 5);
				}
				enemyExpYield *= 2;
				addReward(enemyExpYield);
			}
			if (itemId >= 10 && itemId < 50) {
				if (bonusTimer == 2) {
					if (lastItemIndex == itemId) {
						lastEvent++;
						kills++;
					}
				}
				selectMenuItem(itemId, false);
			}
		}
	}
	
}
