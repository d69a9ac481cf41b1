import javax.microedition.lcdui.Image;

/**
 * Screen state for a two-sided party; most per-side arrays are indexed by canvas.resultFlag (0 or
 * 1), and levels holds side 0 in slots 0 to 11 and side 1 in slots 12 to 23.
 */
public class GameScreen implements Drawable {

	GameData data;
	GameCanvas canvas;
	Actor player;
	Enemy[] enemies;
	int enemyCount;
	Actor2[] effects;
	CommandRunner combat;
	byte dirFlag;
	byte mode;
	int menuIndex;
	int cooldown = -1;
	int cursorX;
	int anchorY;
	int itemSelected = 0;
	int frameCount;
	int kills;
	Actor menuB;
	int idleTimer = 20;

	// Stat trackers
	int[] maxHp = new int[2];
	int[] pos2B = new int[2];
	int[] counters = new int[2];

	int[][] stats = new int[2][];
	byte levelIndex;

	int[] ammoCounts;
	int[] cooldowns;
	int[] bonuses;
	int[] levels;

	byte[] actionStates;

	int[][] layerIds;
	boolean debugGrid;
	byte[] baseTiles;

	boolean autoBattle = false;

	byte loadStage = 0;

	Image[][] tileImages;
	Image[] imageSet;

	byte[] tileFlags;

	boolean paused = false;

	static final byte ACTION_WAIT = 2;
	static final byte ACTION_RUN = 5;
	static final byte ACTION_CANCEL = -3;
	static final int tileSize = 16;
	static final byte DEFAULT_LIMIT = 40;

	boolean busy3 = false;
	boolean busy = false;
	boolean hardMode = false;

	public static int checksum0 = 2577;
	public static int checksum1 = 40528;
	public static int checkKeyA = 29011;
	public static int checkSeedB = 21513;
	public static int checksum4 = 51607;
	public static int checksum5 = 20877;
	public static int checksum6 = 35450;
	public static int checksum7 = 43088;

	// Moves on to the next level number, skipping the numbers that have no level
	private void fillImages() {
		if (checkKeyA != GuardTable.values[2]) {
			return;
		}
		int addedMonsters = 0;
		if (hardMode) {
			// In hard mode level 18 jumps to 26, and the increment below makes it 27.
			if (levelIndex == 18) {
				levelIndex += 8;
			}
		}
		loadStage = 0;
		dirFlag = (byte) 0;
		levelIndex++;
		if (levelIndex == 2) {
			levelIndex = (byte) 4;
		}
		if (levelIndex == 5) {
			levelIndex = (byte) 13;
		} else if (levelIndex == 14) {
			levelIndex = (byte) 16;
			// Writes bonuses[0] to bonuses[25], so bonuses must hold at least 26 entries.
			for (int i = 0; i < 26; i++) {
				bonuses[i] = 28;
			}
		} else if (levelIndex == 17) {

			levelIndex = (byte) 18;
		} else if (levelIndex == 28) {
			levelIndex = (byte) 29;
		} else if (levelIndex == 30) {
			levelIndex = (byte) 31;
		} else if (levelIndex == 33) {
			// 35 is past the last level, so the load below is skipped.
			levelIndex = (byte) 35;
			loadStage = (byte) 2;
		}
		if (levelIndex < 35) {
			for (int i = 0; i < 5; i++) {
				actionStates[i] = 0;
			}
			canvas.loadData(16, levelIndex, 0, 0);
			// A bonuses[2] value from 1000 to 1999 starts a battle with the last three digits as
			// key, so 1042 calls startBattle(42); any other value is a script id.
			if (bonuses[2] / 1000 == 1) {
				startBattle(bonuses[2] % 1000);
			} else {
				canvas.loadScript(1, bonuses[2]);
				beginStage(bonuses[0], levelIndex, (byte) 0);
			}
		}
	}

	private int stageThreshold(int stage) {
		if (checksum5 != GuardTable.values[5]) {
			return 0;
		}
		switch (stage) {
			case 0:
				return 0;
			case 1:
				return 4;
			case 2:
				return 29;
			case 3:
				return 41;
			case 4:
				return 61;
			default:
				// Stage 4 returns 61, but categoryOf has no category that starts there; stages
				// outside 0 to 4 give -1.
				return -1;
		}
	}

	private int categoryOf(int value) {
		if (checkKeyA != GuardTable.values[2]) {
			return 0;
		}
		// The limits 4, 29 and 41 match stageThreshold for stages 1 to 3; change both together.
		if (value < 4) {
			return 0;
		} else if (value < 29) {
			return 1;
		} else if (value < 41) {
			return 2;
		} else {
			return 3;
		}
	}

	public void startBattle(int pick) {
		if (checksum5 != GuardTable.values[5]) {
			return;
		}
		menuB = player.partner;
		combat.key = pick;
		canvas.loadData(19, combat.key, 0, 0);
		setMode((byte) 3);
	}

	// Loads the images for a slot, loading its .idc file first when asked
	public void loadTileImage(int index, int delay, boolean referenced, int spotlightLimit) {
		if (checkSeedB != GuardTable.values[3]) {
			return;
		}
		if (spotlightLimit > 3) {
			spotlightLimit = 3;
		}
		tileImages[0][index] = null;
		if (referenced) {
			// The .idc name uses delay as passed, before the slot-2 rounding below, so delay -1
			// gives a name like h/3_-1.idc.
			canvas.loadResource(0, new StringBuffer().append("h/").append(index).append("_").append(delay).append(".idc").toString(), index);
		}
		if (delay == -1) {
			canvas.loadImageSet(0, new StringBuffer().append("h/").append(index).append(".idb").toString(), index,
					spotlightLimit);
		} else {
			// Slot 2 is only loaded at delay 0 or 10: a delay of 7 reads h/2_0.idb and 15 reads
			// h/2_10.idb.
			if (index == 2) {
				if (delay < 10) {
					delay = 0;
				} else {
					delay = 10;
				}
			}
			canvas.loadImageSet(0, new StringBuffer().append("h/").append(index).append("_").append(delay).append(".idb").toString(), index,
					spotlightLimit);
		}
	}

	private void clearLevelFlags() {
		if (checksum6 != GuardTable.values[6]) {
			return;
		}
		// Levels 5 and 10 unlock slots 0 and 1 (12 and 13 for side 1); levels 20 to 60 unlock a
		// pair, so levelA 40 gives i = 2 and sets slots 4 and 9.
		if (canvas.resultFlag == 0) {
			if (player.levelA == 5) {
				levels[0] = 1;
				ammoCounts[0] = 0;
			} else if (player.levelA == 10) {
				levels[1] = 1;
				ammoCounts[1] = 0;
			} else {
				for (int i = 0; i < 5; i++) {
					if (player.levelA == 20 + i * 10) {
						levels[2 + i] = 1;
						ammoCounts[2 + i] = 0;
						levels[7 + i] = 1;
						ammoCounts[7 + i] = 0;
					}
				}
			}
		} else {
			if (player.levelB == 5) {
				levels[12] = 1;
				ammoCounts[12] = 0;
			} else if (player.levelB == 10) {
				levels[13] = 1;
				ammoCounts[13] = 0;
			} else {
				for (int i = 0; i < 5; i++) {
					if (player.levelB == 20 + i * 10) {
						levels[14 + i] = 1;
						ammoCounts[14 + i] = 0;
						levels[19 + i] = 1;
						ammoCounts[19 + i] = 0;

					}
				}
			}
		}
	}

	public void purchase(int kind) {
		if (checksum1 != GuardTable.values[1]) {
			return;
		}
		// A slot at 0 is locked and cannot be bought, and on difficulty 0 a slot stops at 10.
		if (kind < 2) {
			if (canvas.resultFlag == 0) {
				if (canvas.difficulty == 0 && levels[kind] + 1 > 10) {
					return;
				}
				if (levels[kind] == 0) {
					return;
				}
				if (levels[kind] > 0) {
					levels[kind]++;
				}
			} else {
				if (canvas.difficulty == 0 && levels[12 + kind] + 1 > 10) {
					return;
				}
				if (levels[kind + 12] == 0) {
					return;
				}
				if (levels[kind + 12] > 0) {
					levels[kind + 12]++;
				}
			}
		} else if (kind > 1 && kind < 7) {
			if (canvas.resultFlag == 0) {
				if (canvas.header[0] == 1) {
					if (canvas.difficulty == 0 && levels[kind] + 1 > 10) {
						return;
					}
					if (levels[kind] == 0) {
						return;
					}

					if (levels[kind] > 0) {
						levels[kind]++;
					}
				} else if (canvas.header[0] == 2) {
					if (canvas.difficulty == 0 && levels[kind + 5] + 1 > 10) {
						return;
					}
					if (levels[kind + 5] == 0) {
						return;
					}

					if (levels[kind + 5] > 0) {
						levels[kind + 5]++;
					}
				}
			}
		} else if (kind > 6 && kind < 12) {
			if (canvas.resultFlag == 1) {
				if (canvas.header[1] == 1) {
					if (canvas.difficulty == 0 && levels[kind + 12 - 5] + 1 > 10) {
						return;
					}
					if (levels[kind + 12 - 5] == 0) {
						return;
					}
					if (levels[kind + 12 - 5] > 0) {
						levels[kind + 12 - 5]++;
					}
				} else if (canvas.header[1] == 2) {
					if (canvas.difficulty == 0 && levels[kind + 12] + 1 > 10) {
						return;
					}
					if (levels[kind + 12] == 0) {
						return;
					}
					if (levels[kind + 12] > 0) {
						levels[kind + 12]++;
					}
				}
			}
		} else if (canvas.resultFlag == 0) {
			if (canvas.difficulty == 0 && levels[kind] + 1 > 10) {
				return;
			}
			if (levels[kind] >= 0) {
				levels[kind]++;
			}
		} else {
			// Side 1 shifts kinds below 28 by 12, so kind 24 buys slot 36 and kind 25 buys slot
			// 37.
			if (kind < 28) {
				kind += 12;
			}
			if (canvas.difficulty == 0 && levels[kind] + 1 > 10) {
				return;
			}
			if (levels[kind] >= 0) {
				levels[kind]++;
			}
		}
		// Spends the point that advanceTurn adds to stats[side][1] on each level gain.
		stats[canvas.resultFlag][1]--;
	}

	public void updateStats() {
		if (checksum0 != GuardTable.values[0]) {
			return;
		}
		computeStrength();
		computeDefense();
		computeSpeed();
		computeAccuracy();
		computeDamage();
	}

	public void computeAccuracy() {
		if (checksum7 != GuardTable.values[7]) {
			return;
		}
		int accA = 0;
		int accB = 0;
		int accC = 0;
		int bonus = sumBonus(1);
		int rawA = 5 + (stats[0][10] + getBonus(10)) / 3 + bonus;
		int rawB = 5 + (stats[1][10] + getBonus(10)) / 3 + bonus;
		// The cap of 35 applies before the levels bonus, which can lift the total above it.
		if (rawA > 35) {
			rawA = 35;
		}
		if (rawB > 35) {
			rawB = 35;
		}
		stats[0][8] = rawA + levels[26];
		stats[1][8] = rawB + levels[38];
	}

	public void computeSpeed() {
		if (checksum0 != GuardTable.values[0]) {
			return;
		}
		int base = 0;
		int bonus = sumBonus(5);
		int rawA = stats[0][14] / 2 + bonus;
		int rawB = stats[1][14] / 2 + bonus;
		if (rawA > 40) {
			rawA = 40;
		}
		if (rawB > 40) {
			rawB = 40;
		}
		stats[0][6] = 10 + rawA;
		// Integer division: levels[33] = 3 gives 9 / 2 = 4, then 2.
		stats[1][6] = 10 + rawB + levels[33] * 3 / 2 / 2;
	}

	public void computeDefense() {
		if (checksum6 != GuardTable.values[6]) {
			return;
		}
		int armor = 0;
		int defA = 0;
		int defB = 0;
		int defC = 0;
		int bonus = sumBonus(3);
		int rawA = 10 + (stats[0][12] + getBonus(12)) / 10 + bonus;
		int rawB = 10 + (stats[1][12] + getBonus(12)) / 10 + bonus;
		// buffer[4] is the armor slot; -1 means it is empty.
		if (canvas.buffer[4] > -1) {
			armor = ByteUtil.toUnsigned(data.basePower[canvas.buffer[4]]) + data.upgradeBonus(data.growth[canvas.buffer[4]],
					canvas.levels[4]);
		}
		stats[0][7] = rawA + armor;
		stats[1][7] = rawB + armor;
		// Capped after armor is added, so equipment cannot push defense past 100.
		if (stats[0][7] > 100) {
			stats[0][7] = 100;
		}
		if (stats[1][7] > 100) {
			stats[1][7] = 100;
		}
	}

	public int hitChance(int rank) {
		if (checksum1 != GuardTable.values[1]) {
			return 0;
		}
		int skill = 0;
		skill = stats[canvas.resultFlag][10] / 4;
		if (skill > 30) {
			skill = 30;
		}
		int levelBonus = 0;
		if (canvas.resultFlag == 0) {
			levelBonus = levels[27];
		}
		int chance = 0;
		// Only skill is capped, so the chance can pass 100: with skill 30 and rank 2 it is 121.
		chance = 85 + skill + rank * 3 + levelBonus;
		return chance;
	}

	// Sums the values in slots 5 to 7 whose hundreds digit equals the given tier
	public int sumBonus(int tier) {
		if (checkKeyA != GuardTable.values[2]) {
			return 0;
		}
		int sum = 0;
		for (int slot = 0; slot < 3; slot++) {
			if (canvas.counts[5 + slot] > 0) {
				if (canvas.counts[5 + slot] / 100 == tier) {
					sum += canvas.counts[5 + slot] % 100;
				}
			}
		}
		return sum;
	}

	public void computeStrength() {
		if (checksum1 != GuardTable.values[1]) {
			return;
		}
		int strA = 0;
		int strB = 0;
		int strC = 0;
		int bonus = sumBonus(0);
		int rawB = (stats[0][9] + getBonus(9));
		// Side 0 keeps three quarters of its raw strength, so 10 becomes 7.
		rawB = rawB * 3 / 4;
		rawB += bonus;
		int rawA = stats[1][9] + getBonus(9);
		rawA += bonus;
		// Equals 1 + 3 * level + 2 * levels[25] + raw.
		stats[0][4] = 1 + player.levelA + (player.levelA + (player.levelA + levels[25] * 2))
				+ rawB;
		stats[1][4] = 1 + player.levelB + (player.levelB + (player.levelB + levels[37] * 2)) + rawA;
	}

	public void computeDamage() {
		if (checksum7 != GuardTable.values[7]) {
			return;
		}
		int damage = 0;
		// Slots 0 to 3 each add base power and upgrade bonus when filled; -1 means empty.
		if (canvas.buffer[0] > -1) {
			damage += ByteUtil.toUnsigned(data.basePower[canvas.buffer[0]])
					+ data.upgradeBonus(data.growth[canvas.buffer[0]], canvas.levels[0]);
		}
		if (canvas.buffer[1] > -1) {
			damage += ByteUtil.toUnsigned(data.basePower[canvas.buffer[1]])
					+ data.upgradeBonus(data.growth[canvas.buffer[1]], canvas.levels[1]);
		}
		if (canvas.buffer[2] > -1) {
			damage += ByteUtil.toUnsigned(data.basePower[canvas.buffer[2]])
					+ data.upgradeBonus(data.growth[canvas.buffer[2]], canvas.levels[2]);
		}
		if (canvas.buffer[3] > -1) {
			damage += ByteUtil.toUnsigned(data.basePower[canvas.buffer[3]])
					+ data.upgradeBonus(data.growth[canvas.buffer[3]], canvas.levels[3]);
		}
		if (busy) {
			// Halving comes before the levels bonus, which is never halved.
			damage /= 2;
		}
		stats[0][5] = damage + levels[24] * 4 + 1;
		stats[1][5] = damage + levels[36] * 3 + 1;
	}

	private void resetTurn() {
		if (checkSeedB != GuardTable.values[3]) {
			return;
		}
		player.frame = 0;
		player.state = 0;
		player.hpA = player.hpMaxA;
		player.hpB = player.hpMaxB;
		stats[canvas.resultFlag][2] = counters[canvas.resultFlag];
	}

	public void advanceTurn() {
		if (checksum5 != GuardTable.values[5]) {
			return;
		}
		if (canvas.resultFlag == 0) {
			// On difficulty 0 level 100 is the cap; past it the turn only refills when refillAtCap
			// is set.
			if (canvas.difficulty == 0 && player.levelA > 99) {
				if (canvas.refillAtCap) {
					player.hpA = player.hpMaxA;
					stats[0][2] = counters[0];
				}
				return;
			}
		} else if (canvas.difficulty == 0 && player.levelB > 99) {
			if (canvas.refillAtCap) {
				player.hpB = player.hpMaxB;
				stats[1][2] = counters[1];
			}
			return;
		}
		// The first run raises both sides at once, and when levelEnded is set it applies 84 more
		// gains to each side.
		if (canvas.firstRun) {
			boolean rand;
			int rnd;
			player.levelA++;
			player.levelB++;
			// The next threshold is 40 + (level - 1) * 5, so level 3 needs 50.
			pos2B[0] = 40 + (player.levelA - 1) * 5;
			pos2B[1] = 40 + (player.levelB - 1) * 5;
			maxHp[0] = pos2B[0];
			maxHp[1] = pos2B[1];
			stats[0][3] = 0;
			stats[1][3] = 0;
			player.hpA = player.hpMaxA;
			stats[0][2] = counters[0];
			player.hpB = player.hpMaxB;
			stats[1][2] = counters[1];
			if (canvas.levelEnded) {
				rand = false;

				for (int o = 1; o < 85; o++) {
					rnd = canvas.randomRange(0, 14);
					player.hpMaxA += 9 + rnd;
					pos2B[0] += 70 + (player.levelA - 1) * 6;
					maxHp[0] += pos2B[0];

					stats[0][3] = 0;
					rnd = canvas.randomRange(0, 10);
					counters[0] += 16 + rnd;
					player.hpA = player.hpMaxA;
					stats[0][2] = counters[0];

					rnd = canvas.randomRange(0, 10);
					player.hpMaxB += 16 + rnd;
					pos2B[1] += 70 + (player.levelB - 1) * 6;
					maxHp[1] += pos2B[1];

					stats[1][3] = 0;
					rnd = canvas.randomRange(0, 14);
					counters[1] += 9 + rnd;
					player.hpB = player.hpMaxB;
					stats[1][2] = counters[1];
				}
			}
		} else {
			boolean rand;
			int rnd;
			// Reaching level 19 on either side clears paused.
			if (player.levelA == 19 || player.levelB == 19) {
				paused = false;
			}
			rand = false;
			if (canvas.resultFlag == 0) {
				rnd = canvas.randomRange(0, 14);
				player.levelA++;
				player.hpMaxA += 9 + rnd;
				pos2B[0] = 40 + (player.levelA - 1) * 5;
				maxHp[0] = pos2B[0];
				stats[0][3] = 0;
				rnd = canvas.randomRange(0, 10);
				counters[0] += 16 + rnd;

				player.hpA = player.hpMaxA;
				stats[0][2] = counters[0];
			} else if (canvas.resultFlag == 1) {
				rnd = canvas.randomRange(0, 10);
				player.levelB++;
				player.hpMaxB += 16 + rnd;
				pos2B[1] = 40 + (player.levelB - 1) * 5;
				maxHp[1] = pos2B[1];
				stats[1][3] = 0;
				rnd = canvas.randomRange(0, 14);
				counters[1] += 9 + rnd;
				player.hpB = player.hpMaxB;
				stats[1][2] = counters[1];
			}
		}

		buildMenu(true);

		if (!canvas.firstRun) {
			spawnFloater(73, player.x, player.y, 0, -8, (byte) -1, 0);
			stats[canvas.resultFlag][0] += 3;
			stats[canvas.resultFlag][1]++;
			clearLevelFlags();
			computeStrength();
		}
		if (canvas.resultFlag == 0) {
			if (player.levelA == 2) {
				canvas.loadScript(-1, 309);
			}
		} else if (canvas.resultFlag == 1) {
			if (player.levelB == 2) {
				canvas.loadScript(-1, 309);
			}
		}
	}

	public void advanceTimer(int ticks) {
		if (checksum4 != GuardTable.values[4]) {
			return;
		}
		// Ticks stop adding up once a side at level 20 or above has header 0.
		if (!((player.levelA >= 20 && canvas.header[0] == 0)
				|| (player.levelB >= 20 && canvas.header[1] == 0))) {
			if (canvas.resultFlag == 0) {
				stats[0][3] += ticks;
				if (canvas.difficulty == 0) {
					if (player.levelA >= 100) {
						stats[0][3] = 0;
						return;
					}
				}
				// advanceTurn sets stats[side][3] back to 0, so ticks past the threshold are
				// dropped and a call gains at most one level.
				if (stats[0][3] >= maxHp[0]) {
					advanceTurn();
				}
			} else {
				stats[1][3] += ticks;
				if (canvas.difficulty == 0) {
					if (player.levelB >= 100) {
						stats[1][3] = 0;
						return;
					}
				}
				if (stats[1][3] >= maxHp[1]) {
					advanceTurn();
				}
			}
		}
	}

	private boolean applyEffects(byte effectId, byte effectArg, int[] props, byte[] idc, boolean of) {
		if (checksum0 != GuardTable.values[0]) {
			return false;
		}
		boolean result;
		int added, addedThird, quality = 1, amount;
		// Item id 1 is scaled by 100; when props[7] is 0 and itemSelected is not 0, quality keeps
		// its earlier value.
		if (props[7] == 1) {
			quality = 100;
		} else if (props[7] == 0) {
			if (itemSelected == 0) {
				quality = 1;
			}
		} else {
			quality = 1;
		}
		added = canvas.addItem(props[7], props[8] * quality, 1, of, 0);
		// When of is set, the result is false as soon as one addItem returns 0, and no messages or
		// charge are applied.
		if (of) {
			if (added == 0) {
				return false;
			}
		} else if (added >= 1) {
			addMessage(props[7], props[8] * quality);
		} else if (added == 0) {
			addMessage(-1, 0);
		}

		amount = ByteUtil.toUnsigned(idc[2]);
		if (props[9] == 1) {
			quality = 100;
		} else if (props[7] == 0) {
			if (itemSelected == 0) {
				quality = 1;
			}
		} else {
			quality = 1;
		}
		// A props value of -1 means no item for that slot; item codes from 100000 to 199999 are
		// added with amount 0.
		if (props[9] > -1) {
			if (data.itemCodes[props[9]] / 100000 == 1) {
				amount = 0;
			}
			added = canvas.addItem(props[9], amount * quality, 1, of, 0);
		} else {
			added = -1;
		}
		if (of) {
			if (added == 0) {
				return false;
			}
		} else if (added >= 1) {
			addMessage(props[9], amount * quality);
		} else if (added == 0) {
			addMessage(-1, 0);
		}

		amount = ByteUtil.toUnsigned(idc[3]);
		if (props[10] == 1) {
			quality = 100;
		} else if (props[7] == 0) {
			if (itemSelected == 0) {
				quality = 1;
			}
		} else {
			quality = 1;
		}
		if (props[10] > -1) {
			if (data.itemCodes[props[10]] / 100000 == 1) {
				amount = 0;
			}
			addedThird = canvas.addItem(props[10], amount * quality, 1, of, 0);
		} else {
			addedThird = -1;
		}
		if (of) {
			if (addedThird == 0) {
				return false;
			}
		} else if (addedThird >= 1) {
			addMessage(props[10], amount * quality);
		} else if (addedThird == 0) {
			addMessage(-1, 0);
		}
		if (!of) {
			if (effectId != (byte) 0) {
				// Clears the reward held by menuB, which startBattle sets to the partner.
				data.rewardIds[menuB.id] = -1;
				data.rewardCounts[menuB.id] = -1;
				applyCharge(effectArg, effectId);
			}
			canvas.showMessage(0, 8);
		}
		result = true;
		return result;
	}

	private void applyAttack(int power, boolean skipCalc) {
		if (checkSeedB != GuardTable.values[3]) {
			return;
		}
		int bonus = 0, damage;
		if (autoBattle) {
			bonus = 0;
		} else {
			bonus = power / 3 - 1;
		}

		if (canvas.header[canvas.resultFlag] == 2) {
			if (player.guard > 2) {
				return;
			}
		}
		if (cooldowns[3] > 0) {
			bonus = 0;
		}

		damage = bonus;
		if (!skipCalc) {
			if (cooldowns[4] > 0) {
				if (canvas.resultFlag == 0) {
					damage = stats[canvas.resultFlag][5] * 2 / 3
							+ damage * levels[24] / 10 + bonus;
				} else {
					damage = stats[canvas.resultFlag][5] * 2 / 3
							+ damage * levels[36] / 10 + bonus;
				}
			} else if (cooldowns[5] > 0) {
				damage = stats[canvas.resultFlag][5]
						+ stats[canvas.resultFlag][5] * (10 + cooldowns[5] * 5) / 100
						+ (levels[7] - 1) * 20 + bonus;
			} else if (cooldowns[0] > 0) {
				damage = stats[canvas.resultFlag][5] / 2 + bonus;
			} else {
				damage = stats[canvas.resultFlag][5] + bonus;
			}

			if (player.guard <= 0) {
				idleTimer = 0;
				player.frame = 0;
				player.state = 5;
			}

			spawnFloater(72, player.x, player.y, 0, -15, (byte) -1, 0);
		}

		if (damage > 0) {
			damage = 0;
		} else {
			if (player.state == 3) {
				player.state = 0;
				idleTimer = 0;
			}
		}

		if (damage <= 0) {
			if (damage == 0) {
				if (!autoBattle) {
					for (int i = 0; i < enemyCount; i++) {
						if (cooldowns[3] <= 0) {
							damage = canvas.randomRange(0, enemies[i].level + 1);
							damage *= -1;
						} else {
							damage = 0;
						}
					}
				} else {
					damage = 0;
				}
			}

			// Hits between -9 and 0 are lowered by 10, so -3 becomes -13; anything below -500
			// becomes -379.
			if (damage <= -10) {
				if (damage < -500) {
					damage = -379;
				}
			} else {
				damage -= 10;
			}

			if (canvas.resultFlag == 0) {
				player.hpA += damage;
			} else {
				player.hpB += damage;
			}

			showDamage(player.x, player.y, 1, -1 * damage);

			player.hit = true;
		}

		// HP is clamped to 0, and the mode changes to 5 only while in mode 1.
		if (canvas.resultFlag == 0 && player.hpA <= 0
				|| canvas.resultFlag == 1 && player.hpB <= 0) {
			if (canvas.resultFlag == 0) {
				player.hpA = 0;
			} else {
				player.hpB = 0;
			}
			if (mode == 1) {
				setMode((byte) 5);
			}
		}
	}

	public void computeScore() {
		if (checkKeyA != GuardTable.values[2]) {
			return;
		}
		int total = 0;
		canvas.score = levelIndex * 7
				+ player.levelA * 5 + player.levelB * 5;
		for (int i = 0; i < 5; i++) {
			if (canvas.buffer[i] > -1) {
				// The thousands digit of the item code lowers the score: digit 3 adds (5 - 3) * 3
				// = 6, plus 2 per upgrade level.
				canvas.score += (5 - data.itemCodes[canvas.buffer[i]] % 10000 / 1000) * 3
						+ canvas.levels[i] * 2;
			}
		}
	}
}
