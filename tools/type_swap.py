"""Swaps resource types 0x01 and 0x03 of package 0x7f in an aapt 1 resources.ap_ (build-notes.md,
"Numeric ids fixed in the code"): aapt 1 keeps attr at type 0x01, src/main/java/androidx/recyclerview/
R.java names attrs as 0x7f03xxxx (aapt2's type order). Rewrites resources.arsc and every compiled XML."""
import re, struct, zipfile

REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def swap_id(x):
    return {0x7f01: 0x7f030000, 0x7f03: 0x7f010000}.get(x >> 16, x & 0xffff0000) | (x & 0xffff)


def swap_literals(java):
    return re.sub(r'0x7f0([13])([0-9a-f]{4})', lambda m: '0x7f0%s%s' % ('3' if m.group(1) == '1' else '1', m.group(2)), java)


def _u32(b, o, f=swap_id):
    b[o:o + 4] = struct.pack('<I', f(struct.unpack_from('<I', b, o)[0]))


def _value(b, o):  # Res_value at o: size(2) res0(1) dataType(1) data(4)
    if b[o + 3] in REF_TYPES:
        _u32(b, o + 4)


def _type_id(t):
    return {1: 3, 3: 1}.get(t, t)


def swap_arsc(data):
    b = bytearray(data)
    pos = struct.unpack_from('<H', b, 2)[0]
    while pos < len(b):
        ctype, hsize, size = struct.unpack_from('<HHI', b, pos)
        if ctype == 0x0200 and struct.unpack_from('<I', b, pos + 8)[0] == 0x7f:
            b[pos:pos + size] = _package(b[pos:pos + size], hsize)
        pos += size
    return bytes(b)


def _package(p, hsize):
    type_strings = struct.unpack_from('<I', p, 8 + 4 + 256)[0]
    head, groups, pos = p[:hsize], [], hsize
    while pos < len(p):
        ctype, chsize, size = struct.unpack_from('<HHI', p, pos)
        c = bytearray(p[pos:pos + size])
        if ctype == 0x0001 and pos == type_strings:  # type name pool: swap the offsets of slots 0 and 2
            o = chsize
            c[o:o + 4], c[o + 8:o + 12] = c[o + 8:o + 12], c[o:o + 4]
        elif ctype in (0x0202, 0x0201):
            c[8] = _type_id(c[8])
            if ctype == 0x0201:
                _entries(c, chsize)
        if ctype == 0x0202:
            groups.append([c[8], c])
        elif ctype == 0x0201:
            groups[-1][1] += c
        else:
            head += c
        pos += size
    for _, c in sorted(groups, key=lambda g: g[0]):
        head += c
    return head


def _entries(c, chsize):
    count, start = struct.unpack_from('<II', c, 12)
    for i in range(count):
        off = struct.unpack_from('<I', c, chsize + 4 * i)[0]
        if off == 0xffffffff:
            continue
        e = start + off
        esize, flags = struct.unpack_from('<HH', c, e)
        if flags & 1:  # map entry: parent, count, then (name, Res_value) pairs
            _u32(c, e + 8)
            n = struct.unpack_from('<I', c, e + 12)[0]
            for k in range(n):
                m = e + esize + 12 * k
                _u32(c, m)
                _value(c, m + 4)
        else:
            _value(c, e + esize)


def swap_xml(data):
    b = bytearray(data)
    if len(b) < 8 or struct.unpack_from('<H', b, 0)[0] != 0x0003:
        return data
    pos = struct.unpack_from('<H', b, 2)[0]
    while pos < len(b):
        ctype, hsize, size = struct.unpack_from('<HHI', b, pos)
        if ctype == 0x0180:  # resource map
            for o in range(pos + hsize, pos + size, 4):
                _u32(b, o)
        elif ctype == 0x0102:  # start element: attributes
            ext = pos + hsize
            astart, asize, acount = struct.unpack_from('<HHH', b, ext + 8)
            for k in range(acount):
                _value(b, ext + astart + k * asize + 12)
        elif ctype == 0x0104:  # CDATA
            _value(b, pos + hsize + 4)
        pos += size
    return bytes(b)


def swap_apk(src, dst):
    with zipfile.ZipFile(src) as zin, zipfile.ZipFile(dst, 'w') as zout:
        for info in zin.infolist():
            data = zin.read(info)
            if info.filename == 'resources.arsc':
                data = swap_arsc(data)
            elif info.filename.endswith('.xml'):
                data = swap_xml(data)
            zout.writestr(info, data)
