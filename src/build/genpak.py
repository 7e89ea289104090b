#!/usr/bin/env python3
"""Generator of placeholder resources for the game's resource pack.

Usage: python3 src/build/genpak.py <outdir>

Writes into <outdir> the files ResourcePack and SplashCanvas read from the class path:
pak.idx, FILE, FILE_OFF, the part files pak0, pak1, ... and logo0.png, logo1.png.
Everything is a stand-in: flat-colour art (one colour per image, or flat blocks),
generated level data (ground, flags, boxes, objects from fixed random seeds) and
silent sounds. Only the Python 3 standard library is used; the output is deterministic.

Pack format (ResourcePack): pak.idx = 236 big-endian ints; resource i spans
offsets[i]..offsets[i+1] of one buffer of offsets[235] bytes.
FILE = short count + one writeUTF part name each; FILE_OFF = short count + int start each.
"""
import os
import random
import re
import struct
import sys
import zlib

PART_SIZE = 64 * 1024
SLOT_COUNT = 235            # resources 0..234
HERE = os.path.dirname(os.path.abspath(__file__))
TEXTS = os.path.join(HERE, "..", "main", "java", "TextResources.java")

# ---------------------------------------------------------------- PNG

def _chunk(kind, data):
    return (struct.pack(">I", len(data)) + kind + data
            + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))


def png(w, h, colour, blocks=()):
    """RGBA PNG of one colour, with optional flat blocks (x, y, w, h, colour) on top."""
    rows = [[colour] * w for _ in range(h)]
    for bx, by, bw, bh, c in blocks:
        for y in range(by, by + bh):
            rows[y][bx:bx + bw] = [c] * bw
    raw = b"".join(b"\0" + b"".join(bytes(p) for p in row) for row in rows)
    return (b"\x89PNG\r\n\x1a\n" + _chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + _chunk(b"IDAT", zlib.compress(raw, 9)) + _chunk(b"IEND", b""))


def indexed_png(w, h, body_rgb):
    """Palette PNG (PLTE right after IHDR, at byte 33): index 0 transparent, index 1 the body.
    Every pixel is index 1. The palettes 77-79 overwrite the 6 PLTE data bytes."""
    raw = (b"\0" + b"\1" * w) * h
    return (b"\x89PNG\r\n\x1a\n" + _chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + _chunk(b"PLTE", bytes((0, 0, 0) + body_rgb)) + _chunk(b"tRNS", b"\0")
            + _chunk(b"IDAT", zlib.compress(raw, 9)) + _chunk(b"IEND", b""))


def rgba(hexrgb, a=255):
    return ((hexrgb >> 16) & 255, (hexrgb >> 8) & 255, hexrgb & 255, a)


def flat(w, h, hexrgb, a=255):
    return png(w, h, rgba(hexrgb, a))


def strip(fw, h, colours):
    """Horizontal strip of frames fw x h, frame i in colours[i]."""
    return png(fw * len(colours), h, rgba(colours[0]),
               [(i * fw, 0, fw, h, rgba(c)) for i, c in enumerate(colours)])


def framed_strip(fw, h, colours):
    """Like strip, but each frame keeps a 1 px transparent margin, so frames side by side
    (the lives, the power-ups) stay apart."""
    return png(fw * len(colours), h, (0, 0, 0, 0),
               [(i * fw + 1, 1, fw - 2, h - 2, rgba(c)) for i, c in enumerate(colours)])


# 0-9, then the two separators the HUD draws after them (':' between time parts, '/' in n/m).
DIGIT_GLYPHS = ["###|#.#|#.#|#.#|###", ".#.|##.|.#.|.#.|###", "###|..#|###|#..|###",
                "###|..#|###|..#|###", "#.#|#.#|###|..#|..#", "###|#..|###|..#|###",
                "###|#..|###|#.#|###", "###|..#|.#.|.#.|.#.", "###|#.#|###|#.#|###",
                "###|#.#|###|..#|###", "...|.#.|...|.#.|...", "..#|..#|.#.|#..|#.."]


def digit_strip(fw, h, scale):
    """12 white glyphs of 3 x 5 cells of scale px on transparent, one per fw x h frame."""
    blocks = []
    for i, glyph in enumerate(DIGIT_GLYPHS):
        for y, row in enumerate(glyph.split("|")):
            for x, cell in enumerate(row):
                if cell == "#":
                    blocks.append((i * fw + 1 + x * scale, 1 + y * scale, scale, scale, rgba(0xFFFFFF)))
    return png(fw * 12, h, (0, 0, 0, 0), blocks)


def tile_sheet(surface, fill):
    """8 x 8 tiles of 16 px: row 0 (ids 1-8) surface colour, rows 1-7 fill colour."""
    return png(128, 128, rgba(fill), [(0, 0, 128, 16, rgba(surface))])


def frame_table(frames):
    """Frame table read by getShortArray: 4-byte big-endian int per entry, 6 per frame."""
    return b"".join(struct.pack(">6i", *f) for f in frames)

# ---------------------------------------------------------------- sounds

def silent_midi():
    """SMF format 0, 96 ticks per quarter, tempo 0.5 s per quarter, end of track after 192
    ticks (1 s)."""
    track = (b"\x00\xff\x51\x03" + struct.pack(">I", 500000)[1:]
             + b"\x81\x40\xff\x2f\x00")
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def silent_wav(seconds=0.2, rate=8000):
    data = b"\x80" * int(rate * seconds)
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    return (b"RIFF" + struct.pack("<I", 4 + 8 + len(fmt) + 8 + len(data)) + b"WAVE"
            + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"data" + struct.pack("<I", len(data)) + data)

# ---------------------------------------------------------------- fonts

def text_literals(path):
    """Java string literals of the `translations` array in TextResources.java (comments skipped,
    escapes decoded)."""
    src = open(path, encoding="utf-8").read()
    start = src.index("translations")
    src = src[start:src.index("};", start)]
    out, i = [], 0
    escapes = {"n": "\n", "t": "\t", "r": "\r", "b": "\b", "f": "\f",
               '"': '"', "'": "'", "\\": "\\"}
    while i < len(src):
        if src.startswith("/*", i):
            i = src.index("*/", i) + 2
        elif src.startswith("//", i):
            i = src.index("\n", i)
        elif src[i] == '"':
            i += 1
            s = []
            while src[i] != '"':
                if src[i] == "\\":
                    if src[i + 1] == "u":
                        j = i + 1
                        while src[j] == "u":
                            j += 1
                        s.append(chr(int(src[j:j + 4], 16)))
                        i = j + 4
                        continue
                    s.append(escapes.get(src[i + 1], src[i + 1]))
                    i += 2
                else:
                    s.append(src[i])
                    i += 1
            out.append("".join(s))
            i += 1
        else:
            i += 1
    return out


NARROW = set("il.,:;'!|1")
WIDE = set("MWmw@%ШЩЖФЮЫшщжфюы")


def font():
    """BitmapFont data: int 0, int count, widths, space 4, spacing 1, byte 0, int pngLength, png,
    cellWidth 8, cellHeight 16, then the glyph chars (UTF-16BE)."""
    chars = set(chr(c) for c in range(0x21, 0x7F))
    for s in text_literals(TEXTS):
        chars.update(s)
    chars = sorted(c for c in chars if c > " " and ord(c) < 0x10000)
    widths = bytes(3 if c in NARROW else 7 if c in WIDE else 6 for c in chars)
    image = flat(8, 8, 0xFFFFFF)
    return (struct.pack(">ii", 0, len(chars)) + widths + bytes((4, 1, 0))
            + struct.pack(">i", len(image)) + image + bytes((8, 16))
            + "".join(chars).encode("utf-16-be"))

# ---------------------------------------------------------------- levels

MAP_W, MAP_H, TILE = 100, 20, 16
COLS = 2 * MAP_W + 1                 # half-tile edges, x = 8 * i
BASE = 240                           # start / end height of every segment
FLAG_HAZARD, FLAG_JUMP, FLAG_TARGET = 1, 2, 3
FLAG_LESSON = 16                     # 16..22: tutorial lesson triggers, in order
CRASH_SEGMENTS = (18, 19, 20)
TUTORIAL_SEGMENTS = (21, 22, 23)
RACE_SEGMENTS = [s for s in range(27) if s not in CRASH_SEGMENTS + TUTORIAL_SEGMENTS]
SPRITES = [i for i in range(41) if i != 37]   # 37 is the moving image (slot 4)


class Ground:
    """Pen that writes the ground height (y, pixels) of consecutive half-tile edges."""

    def __init__(self):
        self.h = [BASE] * (2 * COLS)    # room for a feature that overruns (then undone)
        self.flags = [0] * (2 * COLS)
        self.i = 0                   # next edge to write
        self.y = BASE                # current height

    def flat(self, px):
        for _ in range(px // 8):
            self.put(self.y)

    def put(self, y):
        self.h[self.i] = self.y = y
        self.i += 1

    def smooth(self, target, px=8):
        """Smoothstep to target over at least px; 3.2 px across per px of rise keeps the
        steepest step under 1/2."""
        n = max(1, -(-px // 8), -(-16 * abs(target - self.y) // 40))
        y0 = self.y
        for k in range(1, n + 1):
            t = k / n
            self.put(round(y0 + (target - y0) * t * t * (3 - 2 * t)))

    def ramp(self, rise, px=120):
        """Straight ramp up by `rise` over px, then a sharp drop back to where it started."""
        y0, n = self.y, px // 8
        for k in range(1, n + 1):
            self.put(round(y0 - rise * k / n))
        self.put(y0)

    def hazard(self):
        """Spiked dip (flag 1 on 4 half-columns) at the foot of a ramp's drop, short enough for a
        car at full speed to fly over from a ramp of 56 px or more, then a climbable edge."""
        y0 = self.y
        for _ in range(4):
            self.flags[self.i] = FLAG_HAZARD
            self.put(y0 + 12)
        self.smooth(y0, 24)

    def mark(self, x, flag):
        """Flag the 4 half-columns around pixel x (flagAt needs 2 equal neighbours)."""
        c = round(x / 8) - 2
        for k in range(c, c + 4):
            self.flags[k] = flag

    def at(self, x):
        return self.h[min(COLS - 1, max(0, x // 8))]


def race_ground(g, rng, d):
    """Hills, dips and ramps between x = 320 and 1360; d in 0..1 is the difficulty. A feature
    that would leave no room to get back to 240 by x = 1360 is undone."""
    g.flat(320 + 8)
    hazards = 0 if d < 0.15 else 1 if d < 0.5 else 2
    misses, ramps = 0, 0
    while misses < 3:
        saved = (g.i, g.y, g.h[:], g.flags[:], hazards, ramps)
        kind = rng.choices(("hill", "dip", "ramp", "flat"), (3, 2, 1 + 4 * d, 1))[0]
        if not ramps and g.i * 8 > 640:
            kind = "ramp"                       # every race segment has at least one jump
        if kind == "hill":
            g.smooth(max(160, min(g.y, BASE) - rng.randint(16, 24 + int(40 * d))))
            g.flat(rng.randrange(0, 80, 8))
            g.smooth(rng.randint(210, 265))
        elif kind == "dip":
            g.smooth(min(285, g.y + rng.randint(12, 20 + int(20 * d))))
            g.flat(rng.randrange(0, 48, 8))
            g.smooth(rng.randint(215, 260))
        elif kind == "ramp":
            ramps += 1
            g.flat(32)
            trap = hazards and rng.random() < 0.4 + 0.6 * d
            g.ramp(rng.randint(56, 60) if trap else rng.randint(40, 48 + int(12 * d)))
            if trap:
                g.hazard()
                hazards -= 1
            g.flat(rng.randrange(64, 112, 8))
        else:
            g.flat(rng.randrange(32, 96, 8))
        if g.i * 8 + 16 * abs(g.y - BASE) // 5 + 8 > 1360:
            g.i, g.y, g.h, g.flags, hazards, ramps = saved
            misses += 1
    g.smooth(BASE, 1360 - g.i * 8)           # back to 240 by x = 1360, flat to the end


def crash_ground(g, top, target):
    """A climb to a plateau at height `top` whose edge at x = 880 is the jump point (flag 2 on
    its last 4 half-columns, so flagToX gives 880), a drop to a plain at 290 with the target
    (flag 3, flagToX gives target), then back to 240. At about 90 px/s the car flies 80-130 px."""
    g.flat(320 + 8)
    g.smooth(top)
    g.flat(880 + 8 - g.i * 8)
    for k in range(g.i - 4, g.i):
        g.flags[k] = FLAG_JUMP
    g.put(290)
    g.flat(1440 - g.i * 8)
    g.mark(target - 8, FLAG_TARGET)
    g.smooth(BASE, 1560 - g.i * 8)


def tutorial_ground(g, s):
    """Lesson triggers 16..22 on flat ground, in order over segments 21, 22, 23."""
    if s == 21:
        g.mark(500, FLAG_LESSON + 0)
        g.flat(640)
        g.smooth(220, 96); g.flat(64); g.smooth(BASE, 96)
        g.mark(1000, FLAG_LESSON + 1)
        g.flat(1104 - g.i * 8)
        g.ramp(48)
    elif s == 22:
        g.mark(400, FLAG_LESSON + 2)
        g.mark(1100, FLAG_LESSON + 3)
        g.flat(1168)
        g.ramp(48)
    else:
        g.mark(400, FLAG_LESSON + 4)
        g.flat(600)
        g.ramp(60)
        g.hazard()
        g.mark(1000, FLAG_LESSON + 5)
        g.mark(1250, FLAG_LESSON + 6)


def segment(s):
    """One level segment in ScrollingLevel.loadLevel's layout."""
    rng = random.Random(7919 * (s + 1))
    g = Ground()
    boxes = []
    if s in CRASH_SEGMENTS:
        crash_ground(g, *((190, 944), (140, 968), (90, 984))[s - 18])
    elif s in TUTORIAL_SEGMENTS:
        tutorial_ground(g, s)
        if s == 22:
            boxes = [(t, x, g.at(x) - 8 * (t - 1)) for t, x in ((1, 600), (2, 700), (3, 800))]
    else:
        race_ground(g, rng, RACE_SEGMENTS.index(s) / (len(RACE_SEGMENTS) - 1))
        xs = sorted(rng.sample(range(352, 1300, 48), rng.randint(2, 4)))
        types = rng.sample(range(9), len(xs))
        for t, x in zip(types, xs):
            top = min(g.h[x // 8:x // 8 + 3])
            boxes.append((t, x, top - rng.choice((0, 0, 16, 24, 40))))
    g.flat(1600 - g.i * 8 + 8)                  # fill any rest with the current height
    assert g.i == COLS, (s, g.i)
    h, flags = g.h[:COLS], g.flags[:COLS]
    check_ground(s, h, flags)

    # Tiles: a cell is solid when its top is at/below the ground height at the column's
    # centre (rounded to the nearer tile); id 1 on the surface, id 9 below, 0 above.
    tiles = bytearray(MAP_W * MAP_H)
    for c in range(MAP_W):
        ground = h[2 * c + 1]
        first = max(0, min(MAP_H, (ground - TILE // 2 + TILE - 1) // TILE))
        for r in range(first, MAP_H):
            tiles[c + r * MAP_W] = 1 if r == first else 9

    def layer(n, lo=0, hi=1560):
        xs = sorted(rng.sample(range(lo, hi, 24), n))
        return [(rng.choice(SPRITES), x, h[(x + 12) // 8]) for x in xs]
    layers = [layer(rng.randint(3, 6)), layer(rng.randint(2, 4)), layer(rng.randint(0, 2), 240)]

    out = bytearray(32) + struct.pack(">ii", MAP_W, MAP_H) + tiles
    out += struct.pack(">%dh" % COLS, *h) + bytes(flags)
    out += bytes((len(boxes),)) + b"".join(struct.pack(">3h", *b) for b in boxes)
    for objs in layers:
        out += bytes((len(objs),)) + b"".join(struct.pack(">3h", *o) for o in objs)
    return bytes(out)


def check_ground(s, h, flags):
    assert len(h) == COLS and h[0] == h[-1] == BASE, s
    assert all((80 if s in CRASH_SEGMENTS else 150) <= y <= 290 for y in h), s
    assert all(y == BASE for y in h[:41]), s                      # flat start 0..320
    if s not in CRASH_SEGMENTS:
        assert all(y == BASE for y in h[170:]), s                 # flat last 240 px
        assert not any(flags[:41]) and not any(flags[170:]), s
    assert all(h[i] - h[i + 1] <= 4 for i in range(COLS - 1)), s  # climbable (<= 1/2)


def track(segments):
    return bytes([0, len(segments)] + list(segments))


# Race tracks 0..8: countryside 0-2, desert 3-5, winter 6-8; easier segments first.
TRACK_LENGTHS = (3, 3, 4, 3, 4, 4, 4, 4, 5)
RACE_TRACKS = [RACE_SEGMENTS[2 * t:2 * t + n] for t, n in enumerate(TRACK_LENGTHS)]

# ---------------------------------------------------------------- slot table

ENV_SPRITE = (0x5C7A3A, 0xC08A40, 0x9FB8D0)   # level objects per environment


def sprite_colour(e, i):
    r, g, b = rgba(ENV_SPRITE[e])[:3]
    k = (i % 5) * 10 - 20
    return (max(0, min(255, r + k)) << 16) | (max(0, min(255, g + k)) << 8) | max(0, min(255, b + k))


PICKUP_COLOURS = (0xFF6A00, 0xC00000, 0x40C0FF, 0xFFE000, 0x8040FF, 0x00C040,
                  0xC0C0C0, 0xE0A000, 0xFFFFFF)          # box types 0..8 (5 = extra life)

SLOTS = {
    0: ("publisher logo", lambda: flat(200, 100, 0x203060)),
    1: ("developer logo", lambda: flat(200, 100, 0x602030)),
    2: ("game logo", lambda: flat(200, 60, 0xE06010)),
    3: ("menu background / status bar", lambda: flat(240, 320, 0x87C5EE)),
    4: ("moving image: cloud (also level sprite 37)", lambda: flat(48, 24, 0xF4F8FF)),
    5: ("arrow right", lambda: flat(8, 8, 0xFFC000)),
    6: ("arrow left", lambda: flat(8, 8, 0xFFC000)),
    7: ("arrow up", lambda: flat(8, 8, 0xFFC000)),
    8: ("arrow down", lambda: flat(8, 8, 0xFFC000)),
    9: ("phone picture (controls screen)", lambda: flat(60, 70, 0x404850)),
    10: ("key picture, key config 0", lambda: flat(30, 30, 0xA0A8B0)),
    11: ("key picture, key config 1", lambda: flat(30, 30, 0xB0A8A0)),
    12: ("key picture, key config 2", lambda: flat(30, 30, 0xA8B0A0)),
    13: ("menu marker", lambda: flat(8, 8, 0xFF4000)),
    14: ("tile sheet, countryside", lambda: tile_sheet(0x4CA03C, 0x7A5230)),
    15: ("tile sheet, desert", lambda: tile_sheet(0xE8C878, 0xB08848)),
    16: ("tile sheet, winter", lambda: tile_sheet(0xF4F8FF, 0xA8C8E0)),
    18: ("music: title (MIDI, silent)", silent_midi),
    19: ("sound 1 (WAV, silent)", silent_wav),
    20: ("sound 2 (WAV, silent)", silent_wav),
    21: ("sound 3 (WAV, silent)", silent_wav),
    22: ("particle: dust", lambda: flat(4, 4, 0xB09870)),
    23: ("particle: nitro flame", lambda: flat(6, 6, 0xFF8020)),
    24: ("music: in game (MIDI, silent)", silent_midi),
    52: ("particle: debris", lambda: flat(6, 6, 0x505050)),
    53: ("particle: sparkle", lambda: flat(8, 8, 0xFFFF80)),
    57: ("dark overlay tile, as wide as the screen (drawTiledBar stacks it in one column)", lambda: flat(240, 16, 0x000000, 0xAA)),
    59: ("coins, 9 frames 12x12", lambda: strip(12, 12, [0xFFD020] * 9)),
    60: ("shadow tile sheet", lambda: flat(128, 128, 0x303030)),
    61: ("shadow strip, 5 frames 40x20", lambda: strip(40, 20, [0x282828] * 5)),
    62: ("spin sheet, 8 frames 40x40 (indexed)", lambda: indexed_png(320, 40, (0xD0, 0x20, 0x20))),
    63: ("spin sheet frame table", lambda: frame_table([(40 * i, 0, 40, 40, 20, 26) for i in range(8)])),
    75: ("car body sheet, 21 frames 40x20 (indexed)", lambda: indexed_png(840, 20, (0xD0, 0x20, 0x20))),
    76: ("car body frame table", lambda: frame_table([(40 * i, 0, 40, 20, 5, 20) for i in range(21)])),
    77: ("car palette 1 (PLTE data): blue", lambda: bytes((0, 0, 0, 0x20, 0x50, 0xE0))),
    78: ("car palette 2 (PLTE data): yellow", lambda: bytes((0, 0, 0, 0xF0, 0xD0, 0x20))),
    79: ("car palette 3 (PLTE data): purple", lambda: bytes((0, 0, 0, 0x90, 0x30, 0xC0))),
    80: ("ghost car", lambda: flat(40, 20, 0xC8C8D0)),
    81: ("explosion strip, 8 frames 48x48", lambda: strip(48, 48, [0xFF8000] * 8)),
    82: ("wheel", lambda: flat(10, 10, 0x202020)),
    83: ("pick-up icons, 9 frames 16x16 (5 = life)", lambda: framed_strip(16, 16, PICKUP_COLOURS)),
    84: ("countdown back", lambda: flat(48, 48, 0x303030)),
    85: ("small digits, 12 glyphs 6x8", lambda: digit_strip(6, 8, 1)),
    86: ("large digits, 12 glyphs 8x12", lambda: digit_strip(8, 12, 2)),
    87: ("GO", lambda: flat(48, 32, 0x20E020)),
    88: ("HUD strip", lambda: flat(240, 28, 0x3A2A1A)),
    89: ("clock", lambda: flat(12, 12, 0xE0E0E0)),
    90: ("flag", lambda: flat(10, 12, 0xE02020)),
    92: ("player icons, 4 rows of 16", lambda: png(16, 64, rgba(0xD02020), [
        (0, 16 * i, 16, 16, rgba(c)) for i, c in enumerate((0xD02020, 0x2050E0, 0xF0D020, 0x9030C0))])),
    93: ("checkpoint sign", lambda: flat(16, 32, 0x2080FF)),
    94: ("finish post (right of line)", lambda: flat(16, 48, 0xF0F0F0)),
    95: ("finish post (left of line)", lambda: flat(16, 48, 0x202020)),
    96: ("crash mode: jump here", lambda: flat(16, 24, 0x20C020)),
    97: ("crash mode: crash here", lambda: flat(16, 24, 0xE02020)),
    98: ("crash mode: flags", lambda: flat(16, 24, 0xF0E020)),
    99: ("landscape, countryside", lambda: flat(240, 80, 0x73A65D)),
    100: ("landscape, desert", lambda: flat(240, 80, 0xCBBB57)),
    101: ("landscape, winter", lambda: flat(240, 80, 0xE8F0F8)),
    225: ("font 1", font),
    226: ("font 2", font),
    227: ("font 0", font),
    228: ("font 3", font),
    229: ("crash track 0", lambda: track([18])),
    230: ("crash track 1", lambda: track([19])),
    231: ("crash track 2", lambda: track([20])),
    232: ("tutorial track", lambda: track(TUTORIAL_SEGMENTS)),
}
for _s in range(27):
    SLOTS[25 + _s] = ("level segment %d%s" % (_s, " (crash)" if _s in CRASH_SEGMENTS else
                      " (tutorial)" if _s in TUTORIAL_SEGMENTS else ""),
                      lambda s=_s: segment(s))
for _t, _segs in enumerate(RACE_TRACKS):
    SLOTS[64 + _t] = ("race track %d: segments %s" % (_t, _segs), lambda v=_segs: track(v))
for _e, _env in enumerate(("countryside", "desert", "winter")):
    for _i in range(41):
        SLOTS[102 + 41 * _e + _i] = ("level sprite %d, %s" % (_i, _env),
                                     lambda e=_e, i=_i: flat(24, 32, sprite_colour(e, i)))
# Every other slot (17, 54-56, 58, 73, 74, 91, 233, 234) is left empty.

# ---------------------------------------------------------------- output

def write(outdir):
    os.makedirs(outdir, exist_ok=True)
    assert max(SLOTS) < SLOT_COUNT
    resources = [SLOTS[i][1]() if i in SLOTS else b"" for i in range(SLOT_COUNT)]
    offsets = [0]
    for r in resources:
        offsets.append(offsets[-1] + len(r))
    buf = b"".join(resources)
    assert len(offsets) == 236 and offsets[235] == len(buf)

    def save(name, data):
        with open(os.path.join(outdir, name), "wb") as f:
            f.write(data)

    starts = list(range(0, len(buf), PART_SIZE))
    names = ["pak%d" % k for k in range(len(starts))]
    for name, start in zip(names, starts):
        save(name, buf[start:start + PART_SIZE])
    save("pak.idx", struct.pack(">236i", *offsets))
    save("FILE", struct.pack(">h", len(names)) + b"".join(
        struct.pack(">H", len(n) + 1) + b"/" + n.encode() for n in names))
    save("FILE_OFF", struct.pack(">h", len(starts)) + b"".join(struct.pack(">i", s) for s in starts))
    save("logo0.png", flat(240, 320, 0x102040))
    save("logo1.png", flat(240, 320, 0x401020))
    return len(buf), len(names)


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: genpak.py <outdir>")
    size, parts = write(sys.argv[1])
    print("genpak: %d bytes in %d part(s), %d slots filled" % (size, parts, len(SLOTS)))
