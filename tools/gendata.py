#!/usr/bin/env python3
"""Makes the game's data files in src/main/resources from the plain text in tools/data.

Run from the project root:  python3 tools/gendata.py
"""
import os
import re
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, 'data')
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
CELL = 12          # font cell size in pixels
GLYPH_TOP = 2      # first cell row of a glyph
TILE = 20


def lines(name):
    """The lines of a data file without comments ("# ...") and blank lines."""
    for line in open(os.path.join(DATA, name), encoding='utf-8'):
        line = line.rstrip('\n')
        if line.strip() and not line.startswith('# ') and line != '#':
            yield line


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def pack(entries):
    """An unsigned short count, the int sizes, then the entries, big-endian."""
    return struct.pack('>H', len(entries)) + b''.join(struct.pack('>i', len(e)) for e in entries) + b''.join(entries)


# ---- font -----------------------------------------------------------------------------------

def read_font():
    glyphs = []
    for line in lines('font.txt'):
        parts = line.split(' ')
        char = {'space': ' ', 'hash': '#'}.get(parts[0], parts[0])
        glyphs.append((char, [int(h, 16) for h in parts[1:]]))
    return glyphs


def font_file(glyphs):
    """/FL12: cell size, glyph count, the codes, then one 16-bit row mask a row, leftmost in bit 15."""
    out = struct.pack('>HH', CELL, len(glyphs))
    out += b''.join(struct.pack('>BB', ord(c) >> 8, ord(c) & 0xFF) for c, _ in glyphs)
    for _, rows in glyphs:
        cell = [0] * CELL
        for r, bits in enumerate(rows):
            cell[GLYPH_TOP + r] = bits << 11
        out += b''.join(struct.pack('>H', m) for m in cell)
    return out


def char_map(glyphs):
    codes = [-1] * 128
    for i, (c, _) in enumerate(glyphs):
        codes[ord(c)] = i
    return b''.join(struct.pack('>h', v) for v in codes)


def text_pixels(glyphs, text, scale):
    """The pixels (x, y) of a line of text drawn with the font, and its width."""
    index = {c: rows for c, rows in glyphs}
    pixels, x = [], 0
    for c in text:
        rows = index[c]
        width = max([5 - (bits & -bits).bit_length() + 1 for bits in rows if bits] or [2])
        for r, bits in enumerate(rows):
            for col in range(5):
                if bits & (16 >> col):
                    pixels.append((x + col * scale, r * scale))
        x += (width + 1) * scale
    return pixels, x - scale


# ---- images ---------------------------------------------------------------------------------

def png(width, height, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    raw = b''.join(b'\0' + bytes(rgb[y * width * 3:(y + 1) * width * 3]) for y in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def screen_image(glyphs, spec):
    """A 240 x 320 image: background colour, then "TEXT X Y SCALE COLOUR" lines (X -1 centres)."""
    width, height = 240, 320
    bg, items = spec
    rgb = [bg >> 16, bg >> 8 & 255, bg & 255] * (width * height)
    for text, x, y, scale, color in items:
        pixels, w = text_pixels(glyphs, text, scale)
        x0 = (width - w) // 2 if x < 0 else x
        for px, py in pixels:
            for dy in range(scale):
                for dx in range(scale):
                    i = ((y + py + dy) * width + x0 + px + dx) * 3
                    rgb[i:i + 3] = [color >> 16, color >> 8 & 255, color & 255]
    return png(width, height, rgb)


def read_images():
    images, cur = {}, None
    for line in lines('images.txt'):
        parts = line.split('|')
        if parts[0] == 'image':
            cur = parts[1]
            images[cur] = (int(parts[2], 16), [])
        else:
            images[cur][1].append((parts[0], int(parts[1]), int(parts[2]), int(parts[3]), int(parts[4], 16)))
    return images


# ---- sprite sheets --------------------------------------------------------------------------

def entries_of(spec):
    result = []
    for part in spec.split(','):
        a, _, b = part.partition('-')
        result += range(int(a), int(b or a) + 1)
    return result


def sheet_bytes(sheet):
    out = struct.pack('>B', len(sheet['pal']))
    for colors in sheet['pal']:
        out += struct.pack('>B', len(colors)) + b''.join(struct.pack('>i', c) for c in colors)
    out += struct.pack('>H', len(sheet['mod'])) + b''.join(struct.pack('>BHH', *m) for m in sheet['mod'])
    out += struct.pack('>H', len(sheet['frame']))
    for parts in sheet['frame']:
        out += struct.pack('>B', len(parts) // 3)
        for k in range(0, len(parts), 3):
            out += struct.pack('>Hhh', *parts[k:k + 3])
    out += struct.pack('>H', len(sheet['anim']))
    for steps in sheet['anim']:
        out += struct.pack('>B', len(steps) // 2) + b''.join(struct.pack('>HH', *steps[k:k + 2]) for k in range(0, len(steps), 2))
    return out


def read_sheets():
    """{pack: {entry: bytes}}"""
    packs, sheet = {}, None
    for line in lines('sprites.txt'):
        word, *args = line.split()
        if word == 'sheet':
            sheet = {'pal': [], 'mod': [], 'frame': [], 'anim': []}
            for e in entries_of(args[1]):
                packs.setdefault(int(args[0]), {})[e] = sheet
        elif word == 'pal':
            sheet['pal'].append([int(c, 16) for c in args])
        else:
            sheet[word].append([int(a) for a in args])
    return {p: {e: sheet_bytes(s) for e, s in entries.items()} for p, entries in packs.items()}


# ---- sounds ---------------------------------------------------------------------------------

NOTES = {'C': 0, 'C#': 1, 'D': 2, 'D#': 3, 'E': 4, 'F': 5, 'F#': 6, 'G': 7, 'G#': 8, 'A': 9, 'A#': 10, 'B': 11}


def midi(program, bpm, notes):
    """A format 0 standard MIDI file, 4 ticks a sixteenth."""
    def var(n):
        out = [n & 0x7F]
        while n > 0x7F:
            n >>= 7
            out.insert(0, n & 0x7F | 0x80)
        return bytes(out)
    track = b'\0\xff\x51\x03' + struct.pack('>I', 60000000 // bpm)[1:] + b'\0' + bytes([0xC0, program])
    wait = 0
    for note in notes:
        name, length = note.split(':')
        ticks = int(length) * 4
        if name == 'R':
            wait += ticks
            continue
        key = 12 * (int(name[-1]) + 1) + NOTES[name[:-1]]
        track += var(wait) + bytes([0x90, key, 100]) + var(ticks) + bytes([0x80, key, 0])
        wait = 0
    track += var(wait) + b'\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 16) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---- levels ---------------------------------------------------------------------------------

SOLID, HAZARD = 1, 2
TILES = {'#': (1, SOLID), '=': (3, SOLID), 'L': (4, HAZARD), 'B': (6, SOLID), '-': (7, SOLID)}
THINGS = {'P': 0, 'o': 9, '*': 10, '^': 13, 'E': 14, 'G': 17, 'C': 20, 'T': 6}
SCRIPT = ['actor', 'move', 'wait', 'camera', 'text', 'anim']


def record(*values):
    return struct.pack('<B', len(values)) + b''.join(struct.pack('<h', v) for v in values)


def layer(width, height, tiles, frames):
    return [struct.pack('>HH', width, height), bytes(tiles), bytes(frames)]


def background(width, height):
    """Sky with clouds, a far range and hills, repeated by the wrapping layer."""
    tiles = []
    for y in range(height):
        for x in range(width):
            hill = height - 4 + (1 if x % 8 < 3 else 0) - (1 if x % 8 == 5 else 0)
            if y > hill:
                t = 2
            elif y == hill:
                t = 3
            elif y >= height - 7 and (x * 7 + y * 3) % 11 < 4:
                t = 5
            elif y in (2, 4) and (x + y) % 9 < 2:
                t = 4
            else:
                t = 1
            tiles.append(t)
    return layer(width, height, tiles, [0] * (width * height))


def level_pack(rows, extras, dark):
    width, height = max(len(r) for r in rows), len(rows)
    rows = [r.ljust(width, '.') for r in rows]
    tiles, frames, grid, records = [], [], [], []
    for y, row in enumerate(rows):
        for x, c in enumerate(row):
            tile, solid = TILES.get(c, (0, 0))
            if c == '#' and (y == 0 or rows[y - 1][x] != '#'):
                tile = 2
            tiles.append(tile)
            frames.append(2 if c == 'L' else 0)
            grid.append(solid)
            if c in THINGS:
                kind = THINGS[c]
                extra = [0 if dark else 1] if kind == 0 else [0] if kind == 14 else [1, 10000] if kind == 6 else []
                records.append(record(kind, 1, x * TILE + TILE // 2, (y + 1) * TILE, 0, *extra))
    next_id = 0
    tasks, task = {}, None
    for word, *args in extras:
        if word == 'zone':
            x, y, w, h = (int(a) * TILE for a in args)
            records.append(record(105, 0, x, y, 0, w, h))
        elif word == 'thing':
            kind, x, y = (int(a) for a in args)
            records.append(record(kind, 1, x * TILE + TILE // 2, (y + 1) * TILE, 0))
        elif word == 'slope':
            points = [int(a) for a in args]
            count = len(points) // 2
            head = next_id
            records.append(record(100, head, 0, 0, 1, head + 1))
            for k in range(count):
                link = head + 2 + k if k + 1 < count else -1
                records.append(record(101, head + 1 + k, points[2 * k], points[2 * k + 1], 1, link))
            next_id += count + 1
        elif word == 'task':
            tasks[int(args[0])] = b''
            task = int(args[0])
        elif word in SCRIPT:
            tasks[task] += struct.pack('>B', SCRIPT.index(word) + 1) + b''.join(struct.pack('>h', int(a)) for a in args)
    return [*background(24, height), *layer(width, height, tiles, frames), bytes(grid), b''.join(records), script(tasks)]


def script(tasks):
    """A task count, each task's start and end offset, then the tasks' commands."""
    count = max(tasks) + 1 if tasks else 0
    head, body, start = struct.pack('>B', count), b'', 1 + 4 * count
    for t in range(count):
        code = tasks.get(t, b'')
        head += struct.pack('>HH', start + len(body), start + len(body) + len(code))
        body += code
    return head + body


def read_levels():
    levels, cur = {}, None
    for line in lines('levels.txt'):
        word, *args = line.split()
        if word == 'level':
            cur = levels[int(args[0])] = {'rows': [], 'extras': [], 'dark': args[1:] == ['dark']}
        elif re.fullmatch(r'[.#=BL\-PoE*^GCT]+', line):
            cur['rows'].append(line)
        else:
            cur['extras'].append((word, *args))
    return levels


def main():
    os.makedirs(OUT, exist_ok=True)
    glyphs = read_font()
    write('FL12', font_file(glyphs))
    sheets = read_sheets()
    sheets[2][1] = char_map(glyphs)
    for number, entries in sheets.items():
        write(str(number), pack([entries[e] for e in sorted(entries)]))
    strings = open(os.path.join(DATA, 'strings.txt'), encoding='utf-8').read().encode('utf-8')
    write('EN', pack([strings]))
    write('1', pack([b'', b'']))
    write('3', pack([midi(int(a), int(b), notes) for _, a, b, *notes in (l.split() for l in lines('sounds.txt'))]))
    for name, spec in read_images().items():
        write(name, screen_image(glyphs, spec))
    for number, level in read_levels().items():
        write(str(12 + number), pack(level_pack(level['rows'], level['extras'], level['dark'])))


if __name__ == '__main__':
    main()
