#!/usr/bin/env python3
"""Writes the game's placeholder art and data under assets/: the sprite banks (data/NAME.txt and
data/NAME.png, the format of AnimationFrames.load; one solid rectangle per frame), the creature
animation sets (data/N.bin, read by Animation.buildTree) and the one sound (sound/beep.wav).
Run from the project root: python3 tools/make_assets.py"""
import struct, zlib, os

OUT = "assets"
FRAMES = 12

def png(path, w, h, rects):
    px = [[(0, 0, 0, 0)] * w for _ in range(h)]
    for x0, y0, rw, rh, rgb in rects:
        for y in range(y0, y0 + rh):
            for x in range(x0, x0 + rw):
                edge = x in (x0, x0 + rw - 1) or y in (y0, y0 + rh - 1)
                c = tuple(v // 2 for v in rgb) if edge else rgb
                px[y][x] = c + (255,)
    raw = b"".join(b"\0" + bytes(v for p in row for v in p) for row in px)
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

def bank(name, w, h, colours, points, anims=40, palettes=("FFFFFF", "FFE060", "FF6060"), levels=None):
    """One module per colour; FRAMES frames, frame f showing module f % colours centred on x with
    its bottom 8 px below the anchor; anims animations, animation a showing frame a % FRAMES
    twice, the second 2 px higher. levels (one per frame; None, or a frame past its end, keeps it
    on the anchor) gives the footprint of the map objects drawing the frame at their anchor: a
    footprint L tiles wide spans x 0..L*96 and y -L*24..L*24 from the anchor, so frame and points
    move L*48 right, to its middle, and L*24-24 down, the image's bottom L*24-16: 16 px above the
    footprint's bottom corner (level 1: as unmoved, 8 px below the anchor)."""
    lines = ["# %s: placeholder bank written by tools/make_assets.py" % name]
    lines += ["module %d 0 %d %d" % (i * w, w, h) for i in range(len(colours))]
    lines += ["palette " + p for p in palettes]
    for i in range(FRAMES):
        level = levels[i] if levels and i < len(levels) else 0
        dx, dy = level * 48, max(level * 24 - 24, 0)
        lines.append("frame")
        lines.append("fm %d %d %d" % (i % len(colours), dx - w // 2, dy + 8 - h))
        lines += ["point %d %d" % (x + dx, y + dy) for x, y in points]
    for a in range(anims):
        f = a % FRAMES
        lines += ["anim", "af %d 2" % f, "af %d 2 0 -2" % f]
    with open("%s/data/%s.txt" % (OUT, name), "w") as out:
        out.write("\n".join(lines) + "\n")
    png("%s/data/%s.png" % (OUT, name), w * len(colours), h,
        [(i * w, 0, w, h, c) for i, c in enumerate(colours)])

# Marker points of a building frame: for each of 3 housed creatures its walk start and end.
SLOTS = [(-30, -8), (30, -8), (-30, 8), (30, 8), (-20, -22), (20, -22)]
CORNERS = [(-30, -30), (30, -30), (-30, 0), (30, 0)]
# Footprints of the frames' users (tables.txt column 2 first frame, 15/16/7 footprint): building
# frames 1-3 habitat stages, 4-6 nursery stages, 7 breeding, 8 workshop, 10 daily bonus: 2 tiles;
# 9 main building: 3; 11 gate: 1 (frame 0 unused); every obstacle and decoration: 1.
bank("building", 96, 64, [(150, 110, 80), (90, 160, 90), (110, 180, 110), (130, 200, 130),
     (220, 190, 140), (230, 200, 150), (240, 210, 160), (200, 120, 200), (120, 140, 220),
     (230, 220, 120), (240, 170, 60), (160, 160, 160)], SLOTS, levels=[0, 2, 2, 2, 2, 2, 2, 2, 2, 3, 2, 1])
bank("obstacle", 72, 48, [(70, 110, 60), (120, 120, 120)], CORNERS, levels=[1] * FRAMES)
bank("decoration", 48, 48, [(220, 120, 160)], CORNERS, levels=[1] * FRAMES)
bank("egg", 28, 36, [(250, 240, 200), (200, 240, 200), (250, 200, 170)], CORNERS)
bank("body", 40, 30, [(235, 235, 235)], CORNERS, palettes=("A0D0FF", "90E090", "FFB080"))
bank("head", 24, 24, [(250, 250, 250)], CORNERS, palettes=("A0D0FF", "90E090", "FFB080"))
bank("icons", 32, 32, [(250, 210, 40), (80, 150, 250), (60, 200, 90), (190, 80, 230)], CORNERS)
bank("bar", 64, 8, [(60, 200, 60), (90, 90, 90)], CORNERS)
bank("marks", 24, 24, [(250, 250, 250), (250, 200, 0), (0, 200, 250), (250, 80, 80)], CORNERS)
bank("particles", 8, 8, [(255, 255, 200), (255, 240, 120)], CORNERS)
bank("sparkle", 12, 12, [(255, 250, 150)], CORNERS)
bank("shadow", 40, 12, [(40, 40, 40)], CORNERS)
bank("lock", 16, 16, [(200, 40, 40)], CORNERS)
# Scaffold: a building of footprint L under construction shows animation L + 1, so frame L + 1;
# its points place 4 helpers showing frame 0 (animation 0) on their own anchors.
bank("scaffold", 96, 64, [(170, 130, 70)], CORNERS, levels=[0, 0, 1, 2, 3])
# Visitors: walkers from the gate (one colour per walking direction), flyers, tappable critters.
bank("walker", 20, 36, [(240, 120, 40), (220, 90, 30), (200, 140, 60), (250, 160, 80)], CORNERS)
bank("flyer", 40, 24, [(250, 250, 120)], CORNERS)
bank("critter", 24, 16, [(140, 90, 50), (160, 110, 60), (120, 80, 40), (180, 120, 70)], CORNERS)

def anim_set(n, scale):
    """10 animations (up to 9, played after a meal) of two layers: body (slot 0) and head (slot 1),
    bobbing by a + 1 px."""
    b = bytearray([10])
    for a in range(10):
        b += struct.pack(">hBh", a, 2, 0)
        for slot, hx, hy in ((0, 0, 0), (1, 6 * scale, -26 * scale)):
            b += struct.pack(">BBhh", 3, 0, 0, 3)
            for t, dy in ((0, 0), (4, -(a + 1)), (8, 0)):
                cmds = [struct.pack(">Bhh", 41, hx, hy + dy)]
                if t == 0:
                    cmds = [struct.pack(">BB", 105, slot), struct.pack(">Bh", 42, 0)] + cmds
                b += struct.pack(">hB", t, len(cmds)) + b"".join(cmds)
    with open("%s/data/%d.bin" % (OUT, n), "wb") as f:
        f.write(bytes(b))

anim_set(0, 1)
anim_set(1, 1)

def wav(path, ms=120, rate=8000):
    data = bytes(200 if (i // 10) % 2 else 56 for i in range(rate * ms // 1000))
    with open(path, "wb") as f:
        f.write(b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
                + b"data" + struct.pack("<I", len(data)) + data)

os.makedirs(OUT + "/sound", exist_ok=True)
wav(OUT + "/sound/beep.wav")
