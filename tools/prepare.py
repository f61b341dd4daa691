#!/usr/bin/env python3
"""Prepares what Maven cannot do by itself (see README): fetches the AAR library set of
tools/libs.txt, puts the AARs' classes into target/libs/*.jar (system-scope dependencies of
pom.xml), rewrites copies of the libraries' res/ for Debian's aapt 1, links them with
src/main/res into target/resources.ap_ and generates R.java under target/gen.
Each step is skipped when its output is already up to date."""
import fcntl, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
DEPS, AAR, LIBRES, GEN = (os.path.join(T, d) for d in ('deps', 'aar', 'libres', 'gen'))
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))


def libs():
    for line in open(os.path.join(ROOT, 'tools', 'libs.txt')):
        if line.strip():
            g, a, v, t, *scope = line.strip().split(':')
            yield g, a, v, t, scope[0] if scope else 'main'


def fetch():
    if newest(os.path.join(DEPS, '.done')) > newest(os.path.join(ROOT, 'tools', 'libs.txt')):
        return
    items = ''.join(f'<artifactItem><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                    f'<type>{t}</type><destFileName>{g}_{a}.{t}</destFileName></artifactItem>'
                    for g, a, v, t, _ in libs())
    os.makedirs(os.path.join(T, 'fetch'), exist_ok=True)
    with open(os.path.join(T, 'fetch', 'pom.xml'), 'w') as f:
        f.write(f'''<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>fetch</artifactId>
<version>1</version><packaging>pom</packaging><build><plugins><plugin>
<artifactId>maven-dependency-plugin</artifactId><version>3.6.1</version><configuration>
<outputDirectory>{DEPS}</outputDirectory><artifactItems>{items}</artifactItems></configuration>
</plugin></plugins></build></project>''')
    subprocess.check_call(['mvn', '-q', '-B', '-f', os.path.join(T, 'fetch', 'pom.xml'), 'dependency:copy'])
    open(os.path.join(DEPS, '.done'), 'w').close()


def unpack():
    """Unzips every AAR to target/aar/<name>/ and merges classes.jar + libs/*.jar (and the plain
    jars of the set) into target/libs/main.jar and target/libs/test.jar."""
    if newest(os.path.join(T, 'libs', 'test.jar')) > newest(os.path.join(DEPS, '.done')):
        return
    shutil.rmtree(AAR, ignore_errors=True)
    os.makedirs(os.path.join(T, 'libs'), exist_ok=True)
    jars = {'main': [], 'test': []}
    for g, a, v, t, scope in libs():
        src = os.path.join(DEPS, f'{g}_{a}.{t}')
        if t == 'jar':
            jars[scope].append(src)
            continue
        d = os.path.join(AAR, f'{g}_{a}')
        with zipfile.ZipFile(src) as z:
            z.extractall(d)
        libdir = os.path.join(d, 'libs')
        jars[scope] += [os.path.join(d, 'classes.jar')] + sorted(
            os.path.join(libdir, j) for j in (os.listdir(libdir) if os.path.isdir(libdir) else []))
    for scope, paths in jars.items():
        seen = set()
        with zipfile.ZipFile(os.path.join(T, 'libs', scope + '.jar.tmp'), 'w', zipfile.ZIP_DEFLATED) as out:
            for p in paths:
                with zipfile.ZipFile(p) as z:
                    for info in z.infolist():
                        if info.filename not in seen and not info.filename.startswith('META-INF/MANIFEST'):
                            seen.add(info.filename)
                            out.writestr(info, z.read(info))
        os.replace(os.path.join(T, 'libs', scope + '.jar.tmp'), os.path.join(T, 'libs', scope + '.jar'))


def newest(*paths):
    t = 0
    for p in paths:
        if os.path.isdir(p):
            for d, _, fs in os.walk(p):
                t = max([t, os.path.getmtime(d)] + [os.path.getmtime(os.path.join(d, x)) for x in fs])
        elif os.path.exists(p):
            t = max(t, os.path.getmtime(p))
    return t


def aars():
    """(package, aar dir) of each main-scope AAR with resources, in libs.txt order"""
    for g, a, v, t, scope in libs():
        d = os.path.join(AAR, f'{g}_{a}')
        if t == 'aar' and scope == 'main':
            yield re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml')).read()).group(1), d


def rewrite_libs():
    import res_rewrite
    done = os.path.join(LIBRES, '.done')
    if newest(done) > newest(os.path.join(ROOT, 'tools', 'res_rewrite.py'), os.path.join(T, 'libs', 'test.jar')):
        return
    for pkg, d in aars():
        if os.path.isdir(os.path.join(d, 'res')):
            res_rewrite.rewrite(os.path.join(d, 'res'), os.path.join(LIBRES, pkg))
    open(done, 'w').close()


def manifest():
    m = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    if os.path.exists(m):
        return m
    m = os.path.join(T, 'tmp', 'AndroidManifest.xml')  # until src/main/AndroidManifest.xml exists
    os.makedirs(os.path.dirname(m), exist_ok=True)
    with open(m, 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.jalredex.app">'
                '<application/></manifest>\n')
    return m


def link():
    import type_swap
    ap = os.path.join(T, 'resources.ap_')
    res = os.path.join(ROOT, 'src', 'main', 'res')
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if not os.path.isdir(assets):
        assets = os.path.join(T, 'assets')
        os.makedirs(assets, exist_ok=True)
    man = manifest()
    tools = os.path.join(ROOT, 'tools')
    if os.path.exists(ap) and newest(ap) > newest(res, man, assets, tools, os.path.join(LIBRES, '.done')):
        return
    pkgs = [(p, d) for p, d in aars() if os.path.getsize(os.path.join(d, 'R.txt')) > 0 and p != 'androidx.recyclerview']
    raw = os.path.join(T, 'aapt-gen')
    shutil.rmtree(raw, ignore_errors=True)
    os.makedirs(raw)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-I', FRAMEWORK,
           '-M', man, '-A', assets, '-S', res] + \
          [x for p, _ in aars() if os.path.isdir(os.path.join(LIBRES, p)) for x in ('-S', os.path.join(LIBRES, p))] + \
          ['--extra-packages', ':'.join(p for p, _ in pkgs), '-J', raw, '-F', ap + '.tmp']
    if subprocess.call(cmd) != 0:
        if not os.path.exists(os.path.join(GEN, 'com', 'jalredex', 'app', 'R.java')):
            sys.exit('aapt failed (errors above)')
        print('WARNING: aapt failed (errors above); R and resources.ap_ stay those of the last good link')
        return
    type_swap.swap_apk(ap + '.tmp', ap)
    os.remove(ap + '.tmp')
    classes = parse_r(type_swap.swap_literals(open(os.path.join(raw, 'com', 'jalredex', 'app', 'R.java')).read()))
    shutil.rmtree(GEN + '.new', ignore_errors=True)
    write_r(GEN + '.new', 'com.jalredex.app', classes, None)
    for p, d in pkgs:
        write_r(GEN + '.new', p, classes, {tuple(l.split()[1:3]) for l in open(os.path.join(d, 'R.txt'))})
    shutil.rmtree(GEN, ignore_errors=True)
    os.rename(GEN + '.new', GEN)
    cfg = os.path.join(T, 'test-config', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write(f'android_resource_apk={ap}\nandroid_merged_manifest={man}\nandroid_merged_assets={assets}\n'
                'android_custom_package=com.jalredex.app\n')


def parse_r(java):
    """{type: [(name, int or [ints])]} from an aapt R.java; gives ColorStateListItem back its
    android:lStar (0x01010647), which the rewrite took out but core's bytecode reads."""
    java = re.sub(r'/\*.*?\*/|//[^\n]*', '', java, flags=re.S)
    classes = {}
    for name, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', java, flags=re.S):
        classes[name] = list(_fields(body))
    st = classes.get('styleable', [])
    arr = dict(st).get('ColorStateListItem')
    if arr is not None and 0x01010647 not in arr:
        i = sum(1 for x in arr if x < 0x01010647)
        arr.insert(i, 0x01010647)
        classes['styleable'] = [(n, v + 1 if n.startswith('ColorStateListItem_') and v >= i else v) for n, v in st]
        classes['styleable'].append(('ColorStateListItem_android_lStar', i))
    return classes


def _fields(body):
    for m in re.finditer(r'public static final int(\[\])? (\w+)\s*=\s*(\{[^}]*\}|\w+);', body):
        yield m.group(2), ([int(x, 16) for x in re.findall(r'0x\w+', m.group(3))] if m.group(1) else int(m.group(3), 0))


def write_r(gen, pkg, classes, keep):
    d = os.path.join(gen, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    out = [f'package {pkg};\n\npublic final class R {{']
    for t, fields in classes.items():
        out.append(f'  public static final class {t} {{')
        for n, v in fields:
            if keep is None or (t, n) in keep:
                out.append(f'    public static final int[] {n} = {{{", ".join("0x%08x" % x for x in v)}}};' if isinstance(v, list)
                           else f'    public static final int {n} = 0x{v:08x};')
        out.append('  }')
    out.append('}\n')
    with open(os.path.join(d, 'R.java'), 'w') as f:
        f.write('\n'.join(out))


if __name__ == '__main__':
    os.makedirs(T, exist_ok=True)
    lock = open(os.path.join(T, '.prepare.lock'), 'w')
    fcntl.flock(lock, fcntl.LOCK_EX)  # one prepare at a time in this tree
    fetch()
    unpack()
    rewrite_libs()
    link()
