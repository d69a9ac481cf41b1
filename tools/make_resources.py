#!/usr/bin/env python3
# Writes every file the game opens under src/main/resources (run from anywhere: python3 tools/make_resources.py).
# Images are blank placeholders: each is one plain single-colour PNG of a size the drawing code can use,
# packed as the loaders read them (.ida archive, .idb image with empty patch header, .idc clip rectangles).
# Data files hold a small world: map 84 (start), map 5 and the maps the code links them to, joined by transfer tiles,
# walls, a gate, a sign, a scenario tile, one enemy kind plus a scripted boss, a quest NPC and shop/gem NPCs, items with prices,
# quests 1/4/13 (16 ends the game, 32 starts the second round), talk records and faces, scenarios 3 (intro), 5 (tile) and 30 (boss kill), four help pages,
# and a short MIDI tune. Texts are Chinese, stored as length-prefixed UTF-8. All integers are big-endian.
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def i32(*v): return b''.join(struct.pack('>i', x) for x in v)
def i16(*v): return b''.join(struct.pack('>h', x) for x in v)
def bs(*v): return bytes(x & 0xFF for x in v)

def s(text):  # length byte (signed, so at most 127 bytes) + UTF-8
    b = text.encode('utf-8')
    assert len(b) < 128, text
    return bytes([len(b)]) + b

def png(w, h, rgb):
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def ida(sizes, rgb, colours={}):  # int N, N sizes, N images; sizes: list of (w, h); colours: {index: rgb} of other colour
    imgs = [png(w, h, colours.get(i, rgb)) for i, (w, h) in enumerate(sizes)]
    return i32(len(imgs), *map(len, imgs)) + b''.join(imgs)

def sheet(n, sizes, rgb, default=(16, 16), colours={}):  # n images, some with their own size or colour
    return ida([sizes.get(i, default) for i in range(n)], rgb, colours)

def idb(w, h, rgb):  # int L, image, then patch offset 0 and patch size 0 (no change for any frame z)
    p = png(w, h, rgb)
    return i32(len(p)) + p + i32(0, 0)

def idc(rects):  # byte N, then N x, N y, N w, N h
    return bytes([len(rects)]) + b''.join(bs(*[r[k] for r in rects]) for k in range(4))

def rel(k, default, special):  # table of k offsets, each measured from the end of its own entry
    body, pos = default, {}
    for key, rec in special.items():
        pos[key] = len(body)
        body += rec
    return i32(*[4 * k + pos.get(i, 0) - 4 * (i + 1) for i in range(k)]) + body

def anim(frames, x=8, y=20):  # one direction block, one part: x[F] y[F] frameId[F], then slot table [F][1]
    f = len(frames)
    return bs(1, 1, f) + bs(*[x] * f) + bs(*[y] * f) + bs(*frames) + bs(*[0] * f)

def sizelist(entries): return i32(len(entries), *map(len, entries)) + b''.join(entries)

def midi():
    ev = bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xC0, 0])
    for n in (60, 64, 67, 72):
        ev += bytes([0, 0x90, n, 90, 0x60, 0x80, n, 0])
    ev += bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

files = {}
def put(path, data): files[path] = data

GREY, DARK, GREEN, RED, BLUE, GOLD, WHITE, BLACK = (128,) * 3, (48,) * 3, (40, 160, 60), (190, 40, 40), (50, 80, 200), (210, 170, 40), (255,) * 3, (0,) * 3

# ---- 1) start-up to main menu ----
put('snd/B0.mid', midi())
put('dat/tip.str', i32(2) + s('按5键与人交谈。') + s('按#键跳过剧情。'))
put('img/u/li.ida', sheet(21, {0: (120, 8), 1: (55, 7), 8: (144, 12), 20: (120, 8)}, GOLD))
for n, (w, h) in {'0': (120, 60), '1': (120, 60), '2': (120, 60), 'next': (8, 8), 'skip': (16, 8), 'update': (16, 8)}.items():
    put('img/%s.png' % n, png(w, h, WHITE))
put('img/e/101.idc', idc([(0, 0, 5, 7)] * 10))
put('img/title.ida', sheet(16, {13: (176, 220), 11: (80, 12), 14: (60, 16), 15: (60, 16)}, BLUE, colours={11: WHITE}))  # 11: the blinking prompt
put('img/u/ic.ida', sheet(5, {}, GOLD, (12, 12)))

# ---- 2) help and settings pages ----
HELP = [('操作说明', ['2/8/4/6 移动', '5键 攻击与交谈', '左软键 打开菜单', '#键 跳过剧情']),
        ('游戏规则', ['完成任务得到奖励', '打倒敌人获得经验', '商人处可买卖物品', '升级后能力提升', '菜单中可以存档', '祝你游戏愉快']),
        ('更多游戏', ['按1键访问网站', '下载更多游戏']),
        ('关于', ['版本 1.0', '画面为占位图'])]
put('dat/help.giu', rel(4, b'', {i: s(t) + bytes([len(ls)]) + b''.join(map(s, ls)) for i, (t, ls) in enumerate(HELP)}))
put('dat/cskill.giu', rel(12, b'', {i: s('技能 %d' % i) + bs(1) + s('攻击前方的敌人') for i in range(12)}))  # skill page text (loadData 12)
put('img/u/i_7.ida', sheet(7, {2: (6, 6), 4: (5, 16), 5: (10, 16)}, GREEN))  # off is small, speed 0-2 widens

# ---- 3) the world ----
for i, n in {0: 21, 1: 8, 2: 11, 3: 14, 4: 1, 5: 1, 6: 1}.items():
    put('img/u/i_%d.ida' % i, sheet(n, {0: (70, 6)} if i == 6 else {}, GREEN))
put('img/u/mi.ida', sheet(23, {0: (80, 8), 1: (120, 12)}, DARK))   # #3 is drawn where a cell has no tile (walls)
put('img/u/pi.ida', sheet(23, {0: (40, 37), 7: (40, 37), 2: (20, 30), 9: (20, 30), 15: (35, 5)}, GREY))  # HUD: centre frame, bar row height, glyphs
for n, (w, h) in {'exch_0': (24, 12), 'exch_1': (24, 12), 'sky': (176, 60), 'mn': (8, 2), 'u/s0': (36, 12),
                  'u/m0': (36, 12), 'u/s1': (36, 12), 'u/m1': (36, 12), 'is': (16, 16), 'gate': (16, 16),
                  'ce_1': (16, 16), 'ce_1_0': (16, 16), 'b0': (88, 23), 'b1': (88, 23), 'c0': (86, 17),
                  'u/ics': (12, 12), 'u/icm': (12, 12)}.items():
    put('img/%s.png' % n, png(w, h, WHITE))
put('img/Ee.ida', sheet(9, {}, WHITE))
put('img/e/ce_0.idb', idb(16, 16, WHITE))
put('img/e/ce_2.idb', idb(16, 16, WHITE))
put('img/tile.ida', sheet(1, {}, GREY))
put('img/e/0.ida', sheet(1, {}, WHITE))
# effects: 102 entries, all on sheet 0; ef.ada entry: header [0, 1 part, 4 frames], sprite 0
put('dat/anief.gaf', bs(102, 1) + bytes(102))
put('dat/c/ef.ada', sizelist([bs(0, 1, 4) + bytes(4) + bytes(4) + bytes(4) + bytes(4)] * 41))
# hero: 4 sheets of four 16x24 frames; animations 0..19, six frames each, four for the swings 2..5 (combo hits 1-4)
for k in range(4):
    put('img/h/%d_0.idc' % k, idc([(16 * j, 0, 16, 24) for j in range(4)]))
for n in ('0_0', '0_1', '0_2', '1_0', '2_0', '2_10', '3_0', '3_1', '2', '3'):
    put('img/h/%s.idb' % n, idb(64, 24, GREEN))
for n in range(20):
    put('dat/h/%d.ani' % n, anim([0] * (4 if 2 <= n <= 5 else 6)))
for n in (0, 1):   # standing and walking use a frame of each sheet (sheet k holds frames 4k..4k+3)
    put('dat/h/%d.ani' % n, anim([0, 4, 8, 12, 8, 4]))
# actors: file id -> colour (1 enemy, 5 boss, 2 quest NPC, 3 shop, 4 gem, 6 equipment); 4 animations each
for a, col in {1: RED, 5: RED, 2: BLUE, 3: BLUE, 4: BLUE, 6: BLUE}.items():
    put('img/c/%d.idc' % a, idc([(0, 0, 16, 24)]))
    put('img/c/%d.idb' % a, idb(16, 24, col))
    put('dat/c/%d.ada' % a, sizelist([anim([0] * 6)] * 4))
# cha.gcr: name, [actor, shadow, hp-bar y, hp, sheet type, attack kind, status, sprite, -, type], attack, defense, level
GCR = [('山贼', [1, 1, 24, 2, 0, 0, 0, 0, 0, 0], 5, 2, 1),
       ('山贼头目', [5, 2, 28, 1, 0, 1, 5, 0, 0, 16], 10, 5, 3)]   # type 16: its death runs scenario 30; attack kind 1: hits from range; status 5: a hit may stun the hero
put('dat/cha.gcr', rel(len(GCR), b'', {i: s(n) + bs(*r) + i32(a, d, l) for i, (n, r, a, d, l) in enumerate(GCR)}))
# cha.gnr: [actor, shadow, marker height, npc type, sheet type, category] + talk script
GNR = [([2, 1, 28, 0, 0, 0], 10),   # 0 村长: talk, quest giver (quest NPC id 0)
       ([3, 1, 28, 1, 0, 0], 11),   # 1 杂货商: buy consumables, sell, steal
       ([4, 1, 28, 10, 0, 0], 12),  # 2 宝石匠: attribute gems
       ([6, 1, 28, 2, 0, 0], 13)]   # 3 铁匠: buy equipment, sell, steal
put('dat/cha.gnr', b''.join(bs(*r) + i32(t) for r, t in GNR))

FLOOR, WALL = -6, -1
def level(w, h, walls, cells, triggers):
    """Map record of m.tmb: cells = {(col,row): code}; triggers = [(col, row, startPos, mapId, condition, script)]."""
    code = [[WALL if c in (0, w - 1) or r in (0, h - 1) or (c, r) in walls else FLOOR for c in range(w)] for r in range(h)]
    for (c, r), v in cells.items():
        code[r][c] = v
    layer = bytes(0 if v == FLOOR else 0xFF for row in code for v in row)  # -1: no tile drawn on walls
    t = triggers
    return (s('') + bs(0, 2, 0) + bs(w, h, 1, len(t)) + bs(1, 1, 0, 0) + layer + bs(*[v for row in code for v in row])
            + bs(*[x for tr in t for x in tr[:3]]) + i32(*[tr[3] for tr in t]) + i32(*[tr[4] for tr in t])
            + i32(*[tr[5] for tr in t]) + bs(0, 0))
# Trigger k fires from cells of code -7-k; its own cell, beside its tile, is where a hero coming through entry k arrives.
# map 84, 36x12 (wide enough for its respawn point (20, 1)): hero starts at (3,3); transfer (15,5)
# -> map 5; sign (8,2) runs talk 20; gate (7,9) says 禁止进入; scenario tile (6,3) runs scenario 5; inner wall row 7,
# cols 3..8; rows 10 and 11 (under the HUD) are wall
M84 = level(36, 12, {(c, 7) for c in range(3, 9)} | {(c, 10) for c in range(36)}, {(15, 5): -7, (8, 2): -8, (7, 9): -9, (6, 3): -32},
            [(14, 5, 1, 5, -1, -1), (8, 2, -1, -1, -1, 20), (7, 9, 0, 5, -1, 1000)])
# map 5, 14x10: transfer (0,4) -> map 84, transfer (13,4) -> map 85
M5 = level(14, 10, {(c, 7) for c in range(8, 13)}, {(0, 4): -8, (13, 4): -7},
           [(12, 4, 1, 85, -1, -1), (1, 4, 0, 84, -1, -1)])
def road(w, h, n, *tiles):
    """A map of n triggers whose transfer tiles (trigger, column, map, entry) lie in a side column of row h/2-1; the other
    triggers stand for the code's signs (no tile). Maps of 12 rows are wall on row 10, under the HUD."""
    r, t = h // 2 - 1, [(1, 1, -1, -1, -1, -1)] * n
    for k, c, m, e in tiles:
        t[k] = (c + 1 if c == 0 else c - 1, r, e, m, -1, -1)
    return level(w, h, {(c, 10) for c in range(w)} if h == 12 else set(), {(c, r): -7 - k for k, c, m, e in tiles}, t)
# The maps the code's overrides in loadLevel lead to, each with the triggers its override writes; the small ones are
# 14x10 like map 5, whose population they share, the others 12 rows high and as wide as their respawn point (col, 1)
# needs. Round one: 84 - 5 - 85 - 8 - 86 - 21 - 89 - 30; round two starts on 95 (at (3,3)): 95 - 93 - 39 - 35 - 92.
# Map 98 (every map from 96 on) is the respawn once quest 32 is done, at (1,24).
MAPS = {8: road(14, 10, 3, (1, 0, 85, 0), (2, 13, 86, 2)), 21: road(14, 10, 2, (0, 0, 86, 3), (1, 13, 89, 0)),
        30: road(14, 10, 1, (0, 0, 89, 2)), 35: road(14, 10, 2, (1, 0, 92, 0), (0, 13, 39, 0)),
        39: road(14, 10, 2, (0, 0, 35, 0), (1, 13, 93, 0)), 84: M84, 85: road(23, 12, 2, (1, 0, 5, 0), (0, 22, 8, 1)),
        86: road(32, 12, 4, (2, 0, 8, 2), (3, 31, 21, 0)), 89: road(36, 12, 3, (0, 0, 21, 1), (2, 35, 30, 0)),
        92: road(34, 12, 1, (0, 33, 35, 1)), 93: road(20, 12, 2, (0, 0, 39, 1), (1, 19, 95, 0)),
        95: road(14, 12, 1, (0, 0, 93, 1)), 98: road(14, 28, 1, (0, 13, 93, 1))}
# records: 0 map 5, 1-6 maps 8, 21, 30, 31, 35, 39, 7-18 maps 84-95, 19 maps 96 and on; the others take map 5's or 84's
order = [5, 8, 21, 30, 5, 35, 39] + [m if m in MAPS else 84 for m in range(84, 96)] + [98]
body, at = M5, {5: 0}
for m in order[1:]:
    if m not in at:
        at[m] = len(body)
        body += MAPS[m]
assert max(at.values()) < 8192   # loadLevel skips to a record with one InputStream.skip, which stops short past 8 KB in the emulator
put('dat/m/m.tmb', i32(0, 19, *[at[m] for m in order[1:]]) + body)

def population(objs, enemies, recs, npcs):
    return (bs(len(objs)) + b''.join(struct.pack('>H', o) for o in objs) + bs(len(enemies)) + bs(*sum(enemies, ()))
            + bs(len(recs)) + b''.join(struct.pack('>H', o) for o in recs) + bs(len(npcs)) + bs(*sum(npcs, ())))
P5 = population([0, 1], [(0, 6, 5), (1, 10, 3)], [3], [(0, 4, 2)])
P84 = population([0], [(0, 11, 9)], [0, 1, 2], [(0, 5, 5), (1, 10, 4), (2, 12, 2)])
put('dat/m/m0.tmn', i32(83, 15, *[len(P5)] * 15) + P5 + P84)   # maps below 84 read the first record, maps 84-98 the second
# (map 95 is where a game started after the ending begins: the second round, quest 32 in hard mode)

# ---- 4) items, quests, talks, scripts, shops ----
# id: (name, code, cost, armor/amount, slots/count, grade, description); buy price is 4 x cost
ITEMS = {0: ('经验', 0, 0, 0, 0, 0, '经验值。'), 1: ('金币', 1, 0, 0, 0, 0, '钱。'),   # addItem: id 0 is experience, 1 gold
         2: ('小还丹', 2, 5, 50, 1, 0, '恢复50点生命。'), 3: ('回气丹', 1003, 5, 50, 1, 0, '恢复50点内力。'),
         5: ('金创药', 5, 3, 30, 1, 0, '恢复30点生命。'), 11: ('大力丸', 2011, 10, 10, 1, 0, '恢复气力。'),
         18: ('解毒丹', 4000, 8, 20, 1, 0, '解除中毒。'), 19: ('清心丹', 4001, 8, 20, 1, 0, '解除异常。'),
         20: ('属性宝石', 100600, 250, 0, 0, 1, '可赋予属性。'), 21: ('防御强化咒书', 6021, 50, 0, 0, 0, '强化装备。'),
         22: ('铁剑', 100100, 40, 5, 0, 1, '普通的剑。'), 54: ('布衣', 100200, 30, 4, 0, 1, '普通的衣服。'),
         86: ('头巾', 100300, 20, 2, 0, 1, '普通的头巾。'), 118: ('草鞋', 100500, 15, 1, 0, 1, '普通的鞋。'),
         150: ('护身符', 100800, 60, 3, 0, 1, '普通的护身符。'), 209: ('还魂丹', 6209, 100, 0, 0, 0, '倒下时复活。'),
         210: ('强化石', 6210, 80, 0, 0, 0, '强化装备。'),
         190: ('药草', 200190, 0, 0, 0, 0, '村长要的药草。')}   # code 2xxxxx: a quest item (the list quest goals count)
ITEMS[4] = ('洗点丹', 5004, 50, 0, 0, 0, '返还已分配的属性点。')   # category 5, effect 4: spent stat points back to the pool
N = 211
it = [ITEMS.get(i, ('无', 0, 0, 0, 0, 0, '')) for i in range(N)]
put('dat/item.git', i32(N) + i32(*[x[1] for x in it]) + i32(*[x[2] for x in it]) + bs(*[x[3] for x in it])
    + bs(*[x[4] for x in it]) + bs(*[0 if i in ITEMS else 1 for i in range(N)]) + i16(*[x[5] for x in it]))
put('dat/item.giu', rel(N, s('无') + bs(0), {i: s(n) + bs(1) + s(d) for i, (n, _, _, _, _, _, d) in ITEMS.items()}))

# quest0.gqt, 35 records of [condition, count, amount2, amount3] + 11 ints:
# giver npc, report npc, start script, accept item, done script, not-done script, target, reward item, amount, item2, item3
EMPTY = bs(0, 0, 0, 0) + i32(*[-1] * 11)
QUESTS = {1: (bs(0, 0, 3, 3), [0, 0, 2, -1, 3, 4, -1, 0, 100, 5, 1]),        # talk to the chief (after the intro); item 1 x3: 3000 G
          4: (bs(2, 1, 1, 1), [0, 0, 5, -1, 6, 7, 1, 0, 200, 22, 209]),      # kill one 山贼 (actor 1); the sword and a 还魂丹
          13: (bs(1, 2, 1, 0), [0, 0, 8, -1, 9, 14, 190, 0, 300, 209, -1]),  # bring two 药草 (quest item 190)
          16: (bs(0, 0, 0, 0), [0, 0, 1039, -1, -1, -1, -1, -1, 0, -1, -1]),  # the last quest is done: scenario 39 ends the game
          32: (bs(0, 0, 0, 0), [0, 0, 15, -1, 15, 15, -1, 0, 500, -1, -1])}   # second round: report to the chief
put('dat/quest0.gqt', b''.join(QUESTS[i][0] + i32(*QUESTS[i][1]) if i in QUESTS else EMPTY for i in range(35)))
put('dat/quest1.gqt', bs(21) + bytes(21 * 4) + i32(*[-1] * 11 * 21))   # 21 empty side quests: drops read flagTable[0..20]
QTEXT = {1: ('拜见村长', ['去和村长说话。']), 4: ('讨伐山贼', ['打倒一个山贼，', '再回去找村长。']),
         13: ('收集药材', ['带两株药草给村长。'])}
put('dat/quest0.giu', rel(35, s('无') + bs(0), {i: s(t) + bs(len(l)) + b''.join(map(s, l)) for i, (t, l) in QTEXT.items()}))

# talk.gtr: per script, entries of (face slot, code 65535 = no unit, lines); face.gfr: name + side flag
FACES = {0: ('少侠', 0), 1: ('旁白', 1), 2: ('村长', 1), 3: ('杂货商', 1), 4: ('宝石匠', 1), 5: ('铁匠', 1)}
TALKS = {1: [(1, ['清晨，村子里很安静。', '村长好像在找人。']), (0, ['先去见见村长吧。'])],
         2: [(2, ['你来了，年轻人。'])],
         3: [(2, ['欢迎你来到本村。', '这点心意请收下。'])],
         4: [(2, ['有空再来找我。'])],
         5: [(2, ['村外有山贼作乱，', '请打倒一个山贼。']), (0, ['交给我吧。'])],
         6: [(2, ['干得好！', '这把剑送给你。'])],
         7: [(2, ['山贼还没打倒吗？'])],
         8: [(2, ['村里缺药，', '请带两株药草来。'])],
         9: [(2, ['太感谢了！'])],
         14: [(2, ['药草还不够两株。'])],
         15: [(2, ['又见面了，少侠。', '这次的敌人更强了。'])],
         10: [(2, ['村子最近不太平。'])],
         11: [(3, ['要买点什么？'])],
         12: [(4, ['宝石能赋予属性。'])],
         13: [(5, ['好剑好甲都在这。'])],
         20: [(1, ['路牌：', '东边通往山道。'])],
         21: [(1, ['地上有个小包裹。']), (0, ['是两株药草！'])],
         22: [(0, ['山贼头目倒下了！'])],
         297: [(0, ['现在还不能过去。'])], 298: [(0, ['好像还缺点什么。'])],
         309: [(1, ['等级提升了！'])], 310: [(1, ['按左软键打开菜单。'])]}
def talk(entries): return bs(len(entries)) + b''.join(bs(f) + struct.pack('>H', 65535) + bs(len(l)) + b''.join(map(s, l)) for f, l in entries)
put('dat/talk.gtr', rel(351, talk([(1, ['……'])]), {k: talk(v) for k, v in TALKS.items()}))
put('dat/face.gfr', rel(82, s('路人') + bs(1), {k: s(n) + bs(f) for k, (n, f) in FACES.items()}))

# scenario.gsn: [deck 0, level (must equal the quest number), n] + n steps of (op, int value, count, mode, wait)
def step(op, value, count=0, mode=0, wait=0): return bs(op) + i32(value) + bs(count, mode, wait)
SCENES = {3: [step(6, 1)] * 3 + [step(6, 1), step(2, 0, 1, 2)],   # intro: steps 0-2 are skipped by the runner
          5: [step(6, 21), step(8, 200190, 2)],                    # scenario tile: talk, give two 药草 (code 200190)
          30: [step(6, 22)]}                                       # 山贼头目 killed
LEVEL = {3: 1, 5: 13, 30: 4}   # the quest each scene runs in: intro in 1, the tile in 13 (the items), the boss in 4
put('dat/scenario.gsn', rel(64, bs(0, 0xFF, 0), {k: bs(0, LEVEL[k], len(v)) + b''.join(v) for k, v in SCENES.items()}))

for path, data in files.items():
    full = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)
print('%d files written to %s' % (len(files), os.path.normpath(OUT)))
