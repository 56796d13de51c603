#!/usr/bin/env python3
"""Builds the resource APK that Robolectric reads, with the resource ids of the project's R.java.

Run from the project folder (Maven does, at generate-resources). Debian's aapt (aapt1) keeps type
id 0x01 for attr, while R.java starts with color at 0x7f01 and has no attr. So this script
writes a public.xml from R.java that pins every resource one type id higher, and after aapt it lowers each 0x7fTTxxxx (TT >= 2) by 0x10000: the typeSpec/type chunk ids and references in
resources.arsc (dropping the empty attr type), and references in the APK's compiled XML files.
It fails when aapt's R.java, lowered the same way, lacks a name of the project's R.java or gives
it another id.
"""
import glob
import os
import re
import struct
import subprocess
import sys
import zipfile

APK, AAPT_R_DIR, PUBLIC_RES = 'target/hmx-resources.apk', 'target/aapt-r', 'target/aapt-public'
PROJECT_R = 'src/main/java/org/galvono/hmx/android/R.java'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
RES_STRING_POOL, RES_XML_START_ELEMENT, RES_XML_CDATA, RES_XML_RESOURCE_MAP = 0x0001, 0x0102, 0x0104, 0x0180
RES_TABLE_PACKAGE, RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC = 0x0200, 0x0201, 0x0202
REFERENCE, ATTRIBUTE = 0x01, 0x02  # Res_value data types that hold a resource id


def shift(ref):
    return ref - 0x10000 if ref >> 24 == 0x7f and (ref >> 16) & 0xff >= 2 else ref


def shift_u32(buf, pos):
    struct.pack_into('<I', buf, pos, shift(struct.unpack_from('<I', buf, pos)[0]))


def shift_value(buf, pos):
    # Res_value: size u16, res0 u8, dataType u8, data u32
    if buf[pos + 3] in (REFERENCE, ATTRIBUTE):
        shift_u32(buf, pos + 4)


def read_pool(buf, pos):
    count, _, flags, strings_start = struct.unpack_from('<IIII', buf, pos + 8)
    names = []
    for i in range(count):
        at = pos + strings_start + struct.unpack_from('<I', buf, pos + 28 + 4 * i)[0]
        if flags & 0x100:  # UTF-8: char count, byte count (short names: one byte each)
            names.append(buf[at + 2:at + 2 + buf[at + 1]].decode())
        else:
            length = struct.unpack_from('<H', buf, at)[0]
            names.append(buf[at + 2:at + 2 + 2 * length].decode('utf-16-le'))
    return names


def write_pool(names):
    data = b''.join(struct.pack('<H', len(n)) + n.encode('utf-16-le') + b'\0\0' for n in names)
    data += b'\0' * (-len(data) % 4)
    offsets, at = b'', 0
    for n in names:
        offsets += struct.pack('<I', at)
        at += 4 + 2 * len(n)
    start = 28 + len(offsets)
    return struct.pack('<HHIIIIII', RES_STRING_POOL, 28, start + len(data), len(names), 0, 0, start, 0) + offsets + data


def shift_type(chunk):
    header_size, = struct.unpack_from('<H', chunk, 2)
    count, entries_start = struct.unpack_from('<II', chunk, 12)
    for i in range(count):
        offset, = struct.unpack_from('<I', chunk, header_size + 4 * i)
        if offset == 0xFFFFFFFF:
            continue
        entry = entries_start + offset
        size, flags = struct.unpack_from('<HH', chunk, entry)
        if flags & 0x0001:  # bag: parent, count, then (name, Res_value) maps
            shift_u32(chunk, entry + 8)
            for m in range(struct.unpack_from('<I', chunk, entry + 12)[0]):
                shift_u32(chunk, entry + size + 12 * m)
                shift_value(chunk, entry + size + 12 * m + 4)
        else:
            shift_value(chunk, entry + size)


def shift_package(pkg):
    header_size, = struct.unpack_from('<H', pkg, 2)
    type_strings, _, key_strings = struct.unpack_from('<III', pkg, 268)
    types = read_pool(pkg, type_strings)
    key_size, = struct.unpack_from('<I', pkg, key_strings + 4)
    assert type_strings == header_size and types[0] == 'attr', 'unexpected package layout'
    new_types = write_pool(types[1:])
    out = bytearray(pkg[:header_size]) + new_types + pkg[key_strings:key_strings + key_size]
    pos = key_strings + key_size
    while pos < len(pkg):
        size, = struct.unpack_from('<I', pkg, pos + 4)
        chunk = bytearray(pkg[pos:pos + size])
        pos += size
        kind, = struct.unpack_from('<H', chunk, 0)
        if kind not in (RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC):
            out += chunk
            continue
        if chunk[8] == 1:  # attr: there are no attrs, so only an empty spec can be here
            assert struct.unpack_from('<I', chunk, 12)[0] == 0, 'attr resources are not supported'
            continue
        chunk[8] -= 1
        if kind == RES_TABLE_TYPE:
            shift_type(chunk)
        out += chunk
    struct.pack_into('<I', out, 4, len(out))
    struct.pack_into('<III', out, 268, header_size, len(types) - 1, header_size + len(new_types))
    return out


def shift_arsc(data):
    header_size, = struct.unpack_from('<H', data, 2)
    out, pos = bytearray(data[:header_size]), header_size
    while pos < len(data):
        kind, _, size = struct.unpack_from('<HHI', data, pos)
        chunk = data[pos:pos + size]
        out += shift_package(chunk) if kind == RES_TABLE_PACKAGE else chunk
        pos += size
    struct.pack_into('<I', out, 4, len(out))
    return bytes(out)


def shift_xml(data):
    buf = bytearray(data)
    pos, = struct.unpack_from('<H', buf, 2)
    while pos < len(buf):
        kind, header_size, size = struct.unpack_from('<HHI', buf, pos)
        body = pos + header_size
        if kind == RES_XML_RESOURCE_MAP:
            for at in range(body, pos + size, 4):
                shift_u32(buf, at)
        elif kind == RES_XML_START_ELEMENT:
            start, attr_size, count = struct.unpack_from('<HHH', buf, body + 8)
            for i in range(count):
                shift_value(buf, body + start + attr_size * i + 12)
        elif kind == RES_XML_CDATA:
            shift_value(buf, body + 4)
        pos += size
    return bytes(buf)


def r_ids(path):
    ids, cls = {}, None
    for m in re.finditer(r'class (\w+)|int (\w+) ?= ?0x([0-9a-fA-F]+);', open(path, encoding='utf-8').read()):
        if m.group(1):
            cls = m.group(1)
        else:
            ids[cls + '.' + m.group(2)] = int(m.group(3), 16)
    return ids


def write_public(wanted):
    # aapt1 checks public ids before it reads the layouts' @+id, so ids are declared as items too.
    lines = ['<item type="id" name="%s" />' % name[3:] for name in wanted if name.startswith('id.')]
    for name, value in wanted.items():
        kind, entry = name.split('.')
        lines.append('<public type="%s" name="%s" id="0x%08x" />'
                     % (kind, entry.replace('_', '.') if kind == 'style' else entry, value + 0x10000))
    os.makedirs(PUBLIC_RES + '/values', exist_ok=True)
    with open(PUBLIC_RES + '/values/public.xml', 'w', encoding='utf-8') as out:
        out.write('<resources>\n%s\n</resources>\n' % '\n'.join(lines))


def main():
    wanted = r_ids(PROJECT_R)
    write_public(wanted)
    os.makedirs(AAPT_R_DIR, exist_ok=True)
    subprocess.run(['aapt', 'package', '-f', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
                    '-S', 'src/main/res', '-S', PUBLIC_RES, '-I', FRAMEWORK, '-J', AAPT_R_DIR, '-F', APK], check=True)
    with zipfile.ZipFile(APK) as source, zipfile.ZipFile(APK + '.tmp', 'w') as target:
        for info in source.infolist():
            data = source.read(info.filename)
            if info.filename == 'resources.arsc':
                data = shift_arsc(data)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                data = shift_xml(data)
            target.writestr(info, data)
    os.replace(APK + '.tmp', APK)

    built = {name: shift(value) for name, value in r_ids(glob.glob(AAPT_R_DIR + '/**/R.java', recursive=True)[0]).items()}
    wrong = ['%s: R.java 0x%08x, APK %s' % (name, value, '0x%08x' % built[name] if name in built else 'missing')
             for name, value in sorted(wanted.items()) if built.get(name) != value]
    if wrong:
        sys.exit('Resource ids differ from %s:\n  %s' % (PROJECT_R, '\n  '.join(wrong)))


if __name__ == '__main__':
    main()
