"""Rewrites a copy of a library's res/ folder so that Debian's aapt 1 links it (build-notes.md,
"Resources with aapt 1", rules 1-7)."""
import os, re, shutil

MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>\s*')


def rewrite(src, dst):
    shutil.rmtree(dst, ignore_errors=True)
    files = {}
    for d in sorted(os.listdir(src)):
        m = re.search(r'-v(\d+)$', d)
        if m and int(m.group(1)) >= 30:  # rule 1
            continue
        for f in sorted(os.listdir(os.path.join(src, d))):
            p = os.path.join(d, f)
            files[p] = open(os.path.join(src, p), 'rb').read()
    text = {p: b.decode('utf-8') for p, b in files.items() if p.endswith('.xml')}
    macros = {}
    for p, s in text.items():
        if p.startswith('values'):
            s = re.sub(r'<!--.*?-->', '', s, flags=re.S)  # rule 4
            macros.update(MACRO.findall(s))
            s = MACRO.sub('', s)  # rule 3
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)  # rule 2
            s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                       r'<item type="dimen" name="\1" format="fraction">\2</item>', s)  # rule 5
            s = re.sub(r'<declare-styleable name="[^"]+">.*?</declare-styleable>', styleable, s, flags=re.S)
            s = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', s)  # rule 7
        s = re.sub(r'\s+android:lStar="[^"]*"', '', s)  # rule 7
        text[p] = s
    while any('@macro/' in v for v in macros.values()):
        macros = {k: re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], v) for k, v in macros.items()}
    for p in text:
        text[p] = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text[p])  # rule 3
    # rule 6: every @id/x used in the files gets declared in a values file
    declared = {n for p, s in text.items() if p.startswith('values') for n in re.findall(r'<item type="id" name="([^"]+)"', s)}
    used = {n for s in text.values() for n in re.findall(r'"@id/(\w+)"', s)} - declared
    if used:
        text['values/prepare_ids.xml'] = '<resources>\n%s</resources>\n' % ''.join(
            f'<item type="id" name="{n}"/>\n' for n in sorted(used))
    for p in set(files) | set(text):
        os.makedirs(os.path.join(dst, os.path.dirname(p)), exist_ok=True)
        with open(os.path.join(dst, p), 'wb') as f:
            f.write(text[p].encode('utf-8') if p in text else files[p])


def styleable(m):
    """rule 4 (duplicate attrs, format= of android: attrs) and rule 7 (android:lStar)"""
    seen, out = set(), []
    for line in m.group(0).split('\n'):
        a = re.search(r'<attr\b[^>]*\bname="([^"]+)"', line)
        if a and (a.group(1) in seen or a.group(1) == 'android:lStar'):
            continue
        if a:
            seen.add(a.group(1))
            if a.group(1).startswith('android:'):
                line = re.sub(r'\s+format="[^"]*"', '', line)
        out.append(line)
    return '\n'.join(out)
