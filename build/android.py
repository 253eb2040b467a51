#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for here (run at generate-sources):
1. unpack every .aar copied to target/aars: its classes go into target/classes, its res/,
   manifest and R.txt are kept for the next steps;
2. merge the library manifests into the app's manifest (target/AndroidManifest.xml);
3. one aapt call: R of the app and of every library package, and the resource apk;
4. tell Robolectric where the merged manifest and the resource apk are."""
import os
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
AARS = os.path.join(TARGET, 'aars')
UNPACKED = os.path.join(TARGET, 'aar')
CLASSES = os.path.join(TARGET, 'classes')
ANDROID = 'http://schemas.android.com/apk/res/android'
NAME = '{%s}name' % ANDROID
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'

ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', 'http://schemas.android.com/tools')


def unpack(aar):
    """unzips the aar and its jars' classes; returns the folder it was unpacked in"""
    out = os.path.join(UNPACKED, os.path.basename(aar)[:-4])
    stamp = os.path.join(out, '.done')
    if not os.path.exists(stamp):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jars = [os.path.join(out, 'classes.jar')]
        libs = os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry.endswith('.class') or (not entry.endswith('/') and not entry.startswith('META-INF/')):
                            z.extract(entry, CLASSES)
        open(stamp, 'w').close()
    return out


def merge_manifests(app_manifest, libraries, package):
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    application = root.find('application')
    permissions = {p.get(NAME) for p in root.findall('uses-permission')}
    components = {c.get(NAME): c for c in application if c.get(NAME)}
    for lib in libraries:
        path = os.path.join(lib, 'AndroidManifest.xml')
        if not os.path.exists(path):
            continue
        text = open(path, encoding='utf-8').read().replace('${applicationId}', package)
        lib_root = ET.fromstring(text)
        lib_package = lib_root.get('package')
        for perm in lib_root.findall('uses-permission'):
            if perm.get(NAME) not in permissions:
                permissions.add(perm.get(NAME))
                root.insert(list(root).index(application), perm)
        lib_app = lib_root.find('application')
        if lib_app is None:
            continue
        for child in lib_app:
            name = child.get(NAME)
            if name and name.startswith('.'):
                child.set(NAME, lib_package + name)
                name = child.get(NAME)
            for attr in [a for a in child.attrib if a.startswith('{http://schemas.android.com/tools}')]:
                del child.attrib[attr]
            if name in components:
                known = components[name]
                have = {m.get(NAME) for m in known.findall('meta-data')}
                for meta in child.findall('meta-data'):
                    if meta.get(NAME) not in have:
                        known.append(meta)
            else:
                components[name] = child
                application.append(child)
    out = os.path.join(TARGET, 'AndroidManifest.xml')
    tree.write(out, encoding='utf-8', xml_declaration=True)
    return out


def main():
    os.makedirs(CLASSES, exist_ok=True)
    aars = sorted(os.path.join(AARS, a) for a in os.listdir(AARS) if a.endswith('.aar'))
    libraries = [unpack(a) for a in aars]
    app_manifest = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
    package = ET.parse(app_manifest).getroot().get('package')
    manifest = merge_manifests(app_manifest, libraries, package)

    res_dirs = [os.path.join(ROOT, 'src/main/res')]
    extra_packages = []
    for lib in libraries:
        res = os.path.join(lib, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        r_txt = os.path.join(lib, 'R.txt')
        lib_manifest = os.path.join(lib, 'AndroidManifest.xml')
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0 and os.path.exists(lib_manifest):
            lib_package = ET.parse(lib_manifest).getroot().get('package')
            if lib_package != package and lib_package not in extra_packages:
                extra_packages.append(lib_package)
    gen = os.path.join(TARGET, 'generated-sources/r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen, '-M', manifest]
    for res in res_dirs:
        cmd += ['-S', res]
    cmd += ['--extra-packages', ':'.join(extra_packages)]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK, '-F', apk]
    result = subprocess.run(cmd)
    if result.returncode != 0:
        sys.exit(result.returncode)

    config = os.path.join(CLASSES, 'com/android/tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\n' % (manifest, apk))


if __name__ == '__main__':
    main()
