import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	Image image;
	byte showVirtual = 0;
	int time = 0;
	int[] fps = null;
	String[] tips;// 提示信息tips
	GameMap map;
	ItemTable itemTable;
	public static int checkB = 32022;

	/**
	 * wance selects the data file and how it is parsed. quest_id picks the record, and index2 and
	 * jilu are used per mode as noted below.
	 */
	public void loadData(int wance, int quest_id, int index2, int jilu) {

		// 校验值不符时不加载
		if (!(checkB != GuardTable.values[12]))
		{
			InputStream selectedMap = null;
			try {
				byte[] loadData_buf = new byte[4];
				byte buf[] = null;

				if (wance == 0)// 装载人物数据
				{
					selectedMap = getClass().getResourceAsStream(
							"/dat/cha.gcr");
					// The header is a table of 4-byte offsets. For example, quest_id 3 skips 12
					// bytes and reads entry 3. The offset is then skipped from the byte after that
					// entry.
					selectedMap.skip(quest_id * 4);
					selectedMap.read(loadData_buf, 0, 4);
					selectedMap.skip(ByteUtil.readInt(loadData_buf, 0));

					selectedMap.read(loadData_buf, 0, 1);
					// Text lengths are one signed byte, so a record's text holds at most 127
					// bytes.
					buf = new byte[loadData_buf[0]];
					selectedMap.read(buf, 0, loadData_buf[0]);

					itemTable.names[index2] = decodeUtf(buf, loadData_buf[0]);

					// Ten raw bytes follow the name, then attack, defense and level as 4-byte ints
					// at offsets 0, 4 and 8.
					selectedMap.read(itemTable.rawData[index2], 0, 10);
					buf = null;

					buf = new byte[12];
					selectedMap.read(buf, 0, 12);

					itemTable.attacks[index2] = ByteUtil.readInt(buf, 0);
					itemTable.defenses[index2] = ByteUtil.readInt(buf, 4);
					itemTable.levels[index2] = ByteUtil.readInt(buf, 8);
				} else if (wance == 1)// 人物资料
				{
					selectedMap = getClass().getResourceAsStream("/dat/cha.gnr");

					// Each record is 10 bytes: 6 stat bytes followed by a 4-byte total.
					selectedMap.skip(quest_id * 10);
					selectedMap.read(itemTable.stats[index2], 0, 6);
					selectedMap.read(loadData_buf, 0, 4);
					itemTable.statSum[index2] = ByteUtil.readInt(loadData_buf,
							0);
				} else if (wance == 3) // 读场景map 的场景 aniphoto数
				{
					selectedMap = getClass().getResourceAsStream(
							"/dat/anief.gaf");

					// Byte 0 is the entry count and byte 1 sizes gateImages. The count's image
					// indices follow.
					selectedMap.read(loadData_buf, 0, 2);
					map.gateImages = new Image[loadData_buf[1]][];
					map.entryTotal = loadData_buf[0];
					map.imageIndex = new byte[loadData_buf[0]];
					selectedMap.read(map.imageIndex, 0, loadData_buf[0]);
				} else if (wance == 5)// 物品资料
				{
					selectedMap = getClass().getResourceAsStream("/dat/item.git");

					selectedMap.read(loadData_buf, 0, 4);
					int sum = ByteUtil.readInt(loadData_buf, 0);
					itemTable.itemCount = sum;
					itemTable.values = new int[sum];
					itemTable.costs = new int[sum];
					itemTable.armor = new byte[sum];
					itemTable.slots = new byte[sum];
					itemTable.types = new byte[sum];
					itemTable.grades = new short[sum];

					buf = null;
					// Layout after the count: sum ints of values, then sum ints of costs, then sum
					// bytes each of armor, slots and types, then sum shorts of grades. With sum 50
					// that is 4+200+200+150+100 = 654 bytes. The same buffer is reused for costs.
					buf = new byte[sum * 4];
					selectedMap.read(buf, 0, sum * 4);
					for (int num = 0, num2 = 0; num < sum; num++, num2 += 4)
						itemTable.values[num] = ByteUtil.readInt(buf, num2);

					selectedMap.read(buf, 0, sum * 4);

					for (int num = 0, num2 = 0; num < sum; num++, num2 += 4) {
						itemTable.costs[num] = ByteUtil.readInt(buf, num2);
						// Negative costs are clamped to 1, so every displayed price is at least 1.
						if (itemTable.costs[num] < 0)
							itemTable.costs[num] = 1;
					}

					selectedMap.read(itemTable.armor, 0, sum);

					selectedMap.read(itemTable.slots, 0, sum);

					selectedMap.read(itemTable.types, 0, sum);

					buf = null;
					buf = new byte[sum * 2];
					selectedMap.read(buf, 0, sum * 2);
					for (int num = 0; num < sum; num++) {
						itemTable.grades[num] = ByteUtil.readShort(buf, num * 2);
					}

				} else if (wance == 17)// 任务表 quest1
				{
					selectedMap = getClass().getResourceAsStream("/dat/quest1.gqt");
					selectedMap.read(loadData_buf, 0, 1);

					// startHp holds the row count here. All 4-byte rows come first, and only then
					// all 44-byte rows of 11 ints, so the two loops cannot be merged.
					map.startHp = loadData_buf[0];
					map.flagTable = new byte[loadData_buf[0]];
					map.cellRows = new byte[loadData_buf[0]][4];

					map.layerIds = new int[loadData_buf[0]][11];

					for (int i = 0; i < map.startHp; i++) {
						map.flagTable[i] = 0;
						selectedMap.read(map.cellRows[i], 0, 4);
					}

					for (int i = 0; i < map.startHp; i++) {

						buf = null;
						buf = new byte[44];
						selectedMap.read(buf, 0, 44);
						for (int num = 0, num2 = 0; num < 11; num++, num2 += 4)
							map.layerIds[i][num] = ByteUtil
									.readInt(buf, num2);

					}

				} else if (wance == 16)// 单个任务 quest0
				{
					selectedMap = getClass().getResourceAsStream("/dat/quest0.gqt");
					// Each record is 48 bytes: 4 flag bytes plus 11 ints.
					selectedMap.skip(quest_id * 48);

					selectedMap.read(map.actionFlags, 0, 4);

					buf = null;
					buf = new byte[11 * 4];
					selectedMap.read(buf, 0, 11 * 4);
					for (int num = 0, num2 = 0; num < 11; num++, num2 += 4)
						map.bonuses[num] = ByteUtil.readInt(buf, num2);

				} else if (wance == 19) {
					selectedMap = getClass().getResourceAsStream(
							"/dat/scenario.gsn");

					selectedMap.skip(quest_id * 4);
					selectedMap.read(loadData_buf, 0, 4);
					selectedMap.skip(ByteUtil.readInt(loadData_buf, 0));
					// Header byte 0 is matched against inputBufferA (0 means no deck match is
					// needed), byte 1 is a level index or negative, and byte 2 is the entry count.
					selectedMap.read(loadData_buf, 0, 3);

					if ((loadData_buf[1] < 0) && (quest_id != 0)) {
						map.battle.count = 0;
					} else scenario: {
						if (loadData_buf[0] == 0) {
							if (loadData_buf[1] > -1) {
								if (map.levelIndex != loadData_buf[1]) {
									map.battle.count = 0;
									break scenario;
								}

							}

							// The marker goes into the first empty one of five slots. If all five
							// are taken, or jilu is 1, nothing is recorded but the entries still
							// load.
							for (int i = 0; i < 5; i++) {
								if ((map.actionStates[i] == 0)
										&& (jilu != 1)) {
									// For example, quest 3 stores -30. The byte cast wraps once
									// quest_id passes 101, so 102 stores 127.
									map.actionStates[i] = (byte) (-27 - quest_id);
									break;
								}
							}

						} else {
							boolean die = false;
							// The scenario loads only if some deck slot matches both header bytes.
							// A negative level byte never matches, so battle.count stays 0.
							for (int i = 0; i < map.deckSize; i++) {
								if ((map.inputBufferA[i] == loadData_buf[0])
										&& (loadData_buf[1] > -1)) {

									if (map.inputBufferB[i] == loadData_buf[1]) {
										die = true;
										map.deckSlots[i] = (byte) (-27 - quest_id);
										break;
									}
								}

							}

							if (die == false) {
								map.battle.count = 0;
								break scenario;
							}

						}

						map.battle.count = loadData_buf[2];
						map.battle.kinds = new byte[loadData_buf[2]];
						map.battle.values = new int[loadData_buf[2]];
						map.battle.levels = new byte[loadData_buf[2]];

						map.battle.ranks = new byte[loadData_buf[2]];
						map.battle.flags = new byte[loadData_buf[2]];

						for (int i = 0; i < map.battle.count; i++) {
							buf = null;
							buf = new byte[8];
							// Each entry is 8 bytes: kind, a 4-byte value at offset 1, then level,
							// rank and flag.
							selectedMap.read(buf, 0, 8);

							map.battle.kinds[i] = buf[0];

							map.battle.values[i] = ByteUtil.readInt(
									buf, 1);

							map.battle.levels[i] = buf[5];
							map.battle.ranks[i] = buf[6];
							map.battle.flags[i] = buf[7];

						}
					}

				} else if (wance == 10 || wance == 11 || wance == 20
						|| wance == 21) {
					selectedMap = getClass().getResourceAsStream("/dat/item.giu");
					selectedMap.skip(quest_id * 4);
					selectedMap.read(loadData_buf, 0, 4);
					selectedMap.skip(ByteUtil.readInt(loadData_buf, 0));

					selectedMap.read(loadData_buf, 0, 1);
					buf = new byte[loadData_buf[0]];

					// buf holds the title bytes until decodeUtf below turns them into the title,
					// so it must not be reused before then; the label loop only reuses it
					// afterwards.
					selectedMap.read(buf, 0, loadData_buf[0]);
					byte itemLenght = loadData_buf[0];

					itemTable.labels = null;
					selectedMap.read(loadData_buf, 0, 1);

					byte bb = loadData_buf[0];
					int _cc = 0;

					if ((wance == 11) || (wance == 20) || (wance == 21)
							|| (wance == 10)) {
						itemTable.loadTraits(quest_id);

						// kong is 1 only for 20 and 21. It keeps labels[0] free for the price line
						// set below and shifts every generated line down by one.
						byte kong = (wance >= 20) ? (byte) 1 : 0;

						if (itemTable.traits[0] == 1) {
							if (itemTable.traits[2] == 6) {
								_cc = 3 + kong;
								// The first _cc labels are built here. The remaining bb lines are
								// read from the file by the loop after the title.
								itemTable.labelCount = bb + _cc;
								itemTable.labels = new String[itemTable.labelCount];
								itemTable.labels[kong] = "";
								itemTable.labels[1 + kong] = "一般";
								itemTable.labels[2 + kong] = "游戏设定:";

								if (jilu > 0) {
									// jilu packs the stat in the hundreds and the amount in the
									// rest. For example, 305 adds the WIS bonus for amount 5. A
									// hundreds digit above 5 leaves the line with no value.
									switch (jilu / 100) {
									case 0:
										itemTable.labels[2 + kong] += "STR +"
												+ itemTable.bonusValue(
														itemTable.types[quest_id],
														jilu % 100);
										break;
									case 1:
										itemTable.labels[2 + kong] += "DEX +"
												+ itemTable.bonusValue(
														itemTable.types[quest_id],
														jilu % 100);
										break;
									case 2:
										itemTable.labels[2 + kong] += "CON +"
												+ itemTable.bonusValue(
														itemTable.types[quest_id],
														jilu % 100);
										break;
									case 3:
										itemTable.labels[2 + kong] += "WIS +"
												+ itemTable.bonusValue(
														itemTable.types[quest_id],
														jilu % 100);
										break;
									case 4:
										itemTable.labels[2 + kong] += "INT +"
												+ itemTable.bonusValue(
														itemTable.types[quest_id],
														jilu % 100);
										break;
									case 5:
										itemTable.labels[2 + kong] += "LUC +"
												+ itemTable.bonusValue(
														itemTable.types[quest_id],
														jilu % 100);
										break;
									}
								} else {
									itemTable.labels[2 + kong] += "0";
								}
							} else {
								_cc = 4 + kong;
								itemTable.labelCount = bb + _cc;
								itemTable.labels = new String[itemTable.labelCount];
								if (itemTable.traits[2] == 8) {
									itemTable.labels[0 + kong] = itemTable.typeNames[itemTable.traits[2]];
									itemTable.labels[1 + kong] = "抵抗: ";
									itemTable.labels[1 + kong] += (ByteUtil
											.toUnsigned(itemTable.armor[quest_id])
											+ "");
									itemTable.labels[1 + kong] += " +"
											+ itemTable.rollValue(
													itemTable.types[quest_id],
													index2);
									itemTable.labels[0 + kong] += "  级 "
											+ itemTable.grades[quest_id];
								} else {
									itemTable.labels[0 + kong] = itemTable.typeNames[itemTable.traits[2]];
									itemTable.labels[1 + kong] = "防御: ";
									itemTable.labels[1 + kong] += (ByteUtil
											.toUnsigned(itemTable.armor[quest_id])
											+ "");
									itemTable.labels[1 + kong] += " +"
											+ itemTable.rollValue(
													itemTable.types[quest_id],
													index2);
									itemTable.labels[0 + kong] += "  级 "
											+ itemTable.grades[quest_id];
								}
								itemTable.labels[2 + kong] = "合成: "
										+ index2;
								itemTable.labels[3 + kong] = "";

								switch (itemTable.types[quest_id]) {
								case 0:
									itemTable.labels[3 + kong] += "一般 ";
									break;
								case 1:
									itemTable.labels[3 + kong] += "简单 ";
									break;
								case 2:
									itemTable.labels[3 + kong] += "现金 ";
									break;
								case 3:
									itemTable.labels[3 + kong] += "超级 ";
									break;
								case 4:
									itemTable.labels[3 + kong] += "网络 ";
									break;
								default:
									break;
								}

							}
						} else if (itemTable.traits[0] == 2) {
							_cc = 1 + kong;
							itemTable.labelCount = bb + _cc;
							itemTable.labels = new String[itemTable.labelCount];

							itemTable.labels[0 + kong] = (itemTable.traits[1] + 1)
									+ " 等级";
						} else {
							_cc = 0 + kong;
							itemTable.labelCount = bb + _cc;
							itemTable.labels = new String[itemTable.labelCount];
						}
						if (wance == 20) {
							itemTable.labels[0] = "价格: "
									+ (itemTable.costs[quest_id]*4);
						} else if (wance == 21) {
							itemTable.labels[0] = "价格: "
									+ itemTable.costs[quest_id];
						}
					}

					itemTable.textIndex = 0;

					itemTable.title = null;

					itemTable.title = decodeUtf(buf, itemLenght);
					for (int i = _cc; i < itemTable.labelCount; i++) {
						selectedMap.read(loadData_buf, 0, 1);
						buf = null;
						buf = new byte[loadData_buf[0]];
						selectedMap
								.read(buf, 0, loadData_buf[0]);
						itemTable.labels[i] = decodeUtf(
								buf, loadData_buf[0]);

					}

				} else if (wance == 12 || wance == 13 || wance == 14
						|| wance == 15 || wance == 22 || wance == 23
						|| wance == 24 || wance == 25 || wance == 27)// 文本出处
				{
					if (wance == 12)
						selectedMap = getClass().getResourceAsStream("/dat/cskill.giu");
					else if (wance == 15)
						selectedMap = getClass().getResourceAsStream("/dat/point.giu");
					else if (wance == 24)
						selectedMap = getClass().getResourceAsStream("/dat/hskill.giu");
					else if (wance == 23)
						selectedMap = getClass().getResourceAsStream("/dat/info.giu");
					else if (wance == 22)
						selectedMap = getClass().getResourceAsStream("/dat/help.giu");
					else
						selectedMap = getClass().getResourceAsStream("/dat/quest0.giu");
					selectedMap.skip(quest_id * 4);

					selectedMap.read(loadData_buf, 0, 4);
					selectedMap.skip(ByteUtil.readInt(loadData_buf, 0));

					selectedMap.read(loadData_buf, 0, 1);

					buf = null;
					buf = new byte[loadData_buf[0]];
					selectedMap.read(buf, 0, loadData_buf[0]);
					byte itemLenght = loadData_buf[0];

					if (wance == 14)
					{
						// Mode 14 keeps only the title, stored into cursor.names[jilu]. No label
						// lines are read.
						map.cursor.names[jilu] = null;
						map.cursor.names[jilu] = decodeUtf(buf,
								itemLenght);

					} else {
						itemTable.labels = null;
						selectedMap.read(loadData_buf, 0, 1);

						byte bb = loadData_buf[0];

						itemTable.labelCount = bb;
						int _cc = 0;
						// 第一行留空
						if (wance == 13) {
							itemTable.labelCount = bb + 1;
							_cc = 1;
						}
						itemTable.labels = new String[itemTable.labelCount];

						itemTable.textIndex = 0;

						itemTable.title = null;

						itemTable.title = decodeUtf(buf, itemLenght);
						for (int i = _cc; i < itemTable.labelCount; i++) {
							selectedMap.read(loadData_buf, 0, 1);
							buf = null;
							buf = new byte[loadData_buf[0]];
							selectedMap
									.read(buf, 0, loadData_buf[0]);
							itemTable.labels[i] = decodeUtf(
									buf, loadData_buf[0]);

						}

						if (!((wance == 22) && (quest_id == 2))) {
							if (wance == 13) {
								itemTable.labels[0] = "";
							}
						}
						if (wance == 26) {

							map.hintTexts = new String[itemTable.labelCount];

							map.hintIndex = itemTable.labelCount - _cc;

							map.hintTexts = itemTable.labels;
							for (int i = 0; i < map.hintIndex; i++) {
								if (map.hintIndex - 1 == i) {
									break;
								}
							}

						}

					}

				} else if (wance == 50)// 提示信息
				{
					selectedMap = getClass().getResourceAsStream("/dat/tip.str");

					// A 4-byte count is followed by that many length-prefixed strings.
					selectedMap.read(loadData_buf, 0, 4);
					int len = ByteUtil.readInt(loadData_buf,
							0);

					tips = new String[len];
					for (int i = 0; i < len; i++) {
						selectedMap.read(loadData_buf, 0, 1);
						buf = null;
						buf = new byte[loadData_buf[0]];
						selectedMap.read(buf, 0, loadData_buf[0]);
						tips[i] = decodeUtf(buf,
								loadData_buf[0]);
					}
				}
				selectedMap.close();
				buf = null;

			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
			finally {
				try {
					if (null != selectedMap)
						selectedMap.close();
				} catch (Exception e) {
				}
			}
			// The stream reference is dropped before collection is requested, so its buffers can
			// be reclaimed.
			selectedMap = null;
			System.gc();
		}
	}

}
