#!/usr/bin/env python3
"""The Android part of the Maven build, run by exec-maven-plugin before Kotlin and Java compile.

Maven has already copied every AAR to target/aar/{main,test}/<group>_<artifact>.aar. This step:
  1. unpacks them and puts each AAR's classes.jar (and libs/*.jar) on the class path: main ones into target/classes,
     test ones into target/test-classes;
  2. compiles src/main/res (and src/main/assets) with the libraries' res/ into target/android/resources.ap_ with Debian's
     aapt against Debian's framework-res.apk. Every app resource gets the id that
     src/main/java/com/quaranex/max/R.java gives it (a public.xml written from R.java); aapt writes the
     R classes of the library packages into target/generated-sources/r (the app's own R is
     R.java and is not generated again). Library res lines that use android attributes which
     framework-res does not know (such as android:lStar) are left out;
  3. writes com/android/tools/test_config.properties, which tells Robolectric where the
     manifest and the resource apk are.
Usage: android_build.py <project dir> <build dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"
APP_PACKAGE = "com.quaranex.max"
FILE_TYPES = ("anim", "animator", "color", "drawable", "font", "layout", "menu", "mipmap", "raw", "xml")


def unpack_aars(aar_root):
    """Unpacks each <name>.aar into the folder <name> beside it."""
    for f in sorted(os.listdir(aar_root)) if os.path.isdir(aar_root) else []:
        folder = os.path.join(aar_root, f[:-4])
        if f.endswith(".aar") and not os.path.exists(os.path.join(folder, "AndroidManifest.xml")):
            with zipfile.ZipFile(os.path.join(aar_root, f)) as z:
                z.extractall(folder)


def unpack_classes(aar_root, dest):
    """Extracts every AAR's classes into dest once (a stamp per AAR lists the files it gave).
    Every other file in dest is the project's own output of an earlier build and is removed,
    so that kapt, which sees dest on its class path, starts from the libraries alone."""
    unpack_aars(aar_root)
    stamps = os.path.join(dest, "META-INF", "aar-stamps")
    os.makedirs(stamps, exist_ok=True)
    keep = {os.path.join(stamps, n) for n in os.listdir(stamps)}
    for n in os.listdir(stamps):
        keep.update(os.path.join(dest, e) for e in open(os.path.join(stamps, n)).read().split("\n") if e)
    for folder, _, files in os.walk(dest):
        for f in files:
            if os.path.join(folder, f) not in keep:
                os.remove(os.path.join(folder, f))
    for name in sorted(n for n in os.listdir(aar_root) if not n.endswith(".aar")) if os.path.isdir(aar_root) else []:
        stamp = os.path.join(stamps, name)
        if os.path.exists(stamp):
            continue
        lib = os.path.join(aar_root, name)
        jars = [os.path.join(lib, "classes.jar")]
        libs = os.path.join(lib, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        entries = []
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith("/") or entry.upper() == "META-INF/MANIFEST.MF":
                        continue
                    z.extract(entry, dest)
                    entries.append(entry)
        with open(stamp, "w") as f:
            f.write("\n".join(entries))


def library_packages_and_res(aar_root):
    packages, res_dirs = [], []
    for name in sorted(n for n in os.listdir(aar_root) if not n.endswith(".aar")):
        lib = os.path.join(aar_root, name)
        manifest = os.path.join(lib, "AndroidManifest.xml")
        if os.path.exists(manifest):
            package = ET.parse(manifest).getroot().get("package")
            if package and package not in packages:
                packages.append(package)
        res = os.path.join(lib, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append((name, res))
    return packages, res_dirs


def r_java_ids(r_java):
    """{(type, name): id} from the app's R.java."""
    ids, current = {}, None
    for line in open(r_java, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            current = m.group(1)
            continue
        m = re.match(r"\s*public static int (\w+) = (\d+);", line)
        if m and current and current != "styleable":
            ids[(current, m.group(1))] = int(m.group(2))
    return ids


def defined_resources(res_dir):
    """The (type, name) pairs that src/main/res defines."""
    found = set()
    for folder in os.listdir(res_dir):
        base = folder.split("-")[0]
        path = os.path.join(res_dir, folder)
        for f in os.listdir(path):
            full = os.path.join(path, f)
            if base in FILE_TYPES:
                found.add((base, f.split(".")[0]))
            if f.endswith(".xml"):
                text = open(full, encoding="utf-8").read()
                found.update(("id", i) for i in re.findall(r"@\+id/(\w+)", text))
                if base == "values":
                    root = ET.fromstring(text)
                    for el in root:
                        kind = el.get("type") if el.tag == "item" else el.tag
                        kind = {"declare-styleable": None, "string-array": "array",
                                "integer-array": "array", "public": None}.get(kind, kind)
                        if kind and el.get("name"):
                            found.add((kind, el.get("name").replace(".", "_")))
                        if el.tag == "declare-styleable":
                            for attr in el.findall("attr"):
                                if ":" not in attr.get("name"):
                                    found.add(("attr", attr.get("name")))
    return found


def write_app_res(project, out):
    """A copy of src/main/res plus a public.xml that pins each defined resource to R.java's id."""
    src = os.path.join(project, "src", "main", "res")
    if os.path.exists(out):
        shutil.rmtree(out)
    shutil.copytree(src, out)
    ids = r_java_ids(os.path.join(project, "src", "main", "java", "com", "quaranex", "max", "R.java"))
    defined = defined_resources(src)
    names = {}
    for folder in os.listdir(src):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(src, folder)):
                for el in ET.parse(os.path.join(src, folder, f)).getroot():
                    if el.get("name"):
                        names[el.get("name").replace(".", "_")] = el.get("name")
    lines = []
    for (kind, name), value in sorted(ids.items(), key=lambda kv: kv[1]):
        if (kind, name) in defined:
            lines.append('    <public type="%s" name="%s" id="0x%08x" />' % (kind, names.get(name, name), value))
    os.makedirs(os.path.join(out, "values"), exist_ok=True)
    with open(os.path.join(out, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + "\n".join(lines) + "\n</resources>\n")
    # aapt checks public.xml before it reads the layouts, so the ids that layouts add (@+id) are
    # declared in values as well.
    ids = sorted(name for kind, name in defined if kind == "id" and (kind, name) in ids)
    with open(os.path.join(out, "values", "layout_ids.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
                + "".join('    <item type="id" name="%s" />\n' % name for name in ids) + "</resources>\n")


def copy_library_res(res_dirs, out):
    if os.path.exists(out):
        shutil.rmtree(out)
    copies = []
    for name, res in res_dirs:
        dest = os.path.join(out, name)
        shutil.copytree(res, dest)
        copies.append(dest)
        for folder in os.listdir(dest):
            if folder.startswith("values"):
                for f in os.listdir(os.path.join(dest, folder)):
                    path = os.path.join(dest, folder, f)
                    text = open(path, encoding="utf-8").read()
                    # aapt2's <id name="x"/> is written <item type="id" name="x"/> for aapt.
                    new = re.sub(r"<id\s+name=", '<item type="id" name=', text)
                    if new != text:
                        open(path, "w", encoding="utf-8").write(new)
    return copies


UNKNOWN_ATTR = re.compile(r"No resource identifier found for attribute '(\w+)' in package 'android'"
                          r"|No resource found that matches the given name: attr 'android:(\w+)'"
                          r"|unable to find attribute android:(\w+)")


def leave_out_unknown_attrs(errors, lib_res):
    """Drops, in library res only, the android attributes that framework-res does not know: the
    attribute where a tag sets it, the line where a style item or a styleable names it. Returns
    whether anything changed."""
    attrs = {next(g for g in m.groups() if g) for m in UNKNOWN_ATTR.finditer(errors)}
    changed = False
    for res in lib_res:
        for folder, _, files in os.walk(res):
            for f in files:
                path = os.path.join(folder, f)
                if not f.endswith(".xml"):
                    continue
                text = open(path, encoding="utf-8").read()
                new = text
                for attr in attrs:
                    new = re.sub(r'\s+android:%s="[^"]*"' % attr, "", new)
                    new = "\n".join(l for l in new.split("\n") if 'name="android:%s"' % attr not in l)
                if new != text:
                    open(path, "w", encoding="utf-8").write(new)
                    changed = True
    return changed


def main():
    project, build = sys.argv[1], sys.argv[2]
    aar_main = os.path.join(build, "aar", "main")
    classes = os.path.join(build, "classes")
    unpack_classes(aar_main, classes)
    unpack_classes(os.path.join(build, "aar", "test"), os.path.join(build, "test-classes"))

    android = os.path.join(build, "android")
    os.makedirs(android, exist_ok=True)
    packages, res_dirs = library_packages_and_res(aar_main)
    app_res = os.path.join(android, "app-res")
    write_app_res(project, app_res)
    lib_res = copy_library_res(res_dirs, os.path.join(android, "lib-res"))
    gen = os.path.join(build, "generated-sources", "r")
    if os.path.exists(gen):
        shutil.rmtree(gen)
    os.makedirs(gen)
    assets = os.path.join(project, "src", "main", "assets")
    if not os.path.isdir(assets):
        assets = os.path.join(android, "assets")
        os.makedirs(assets, exist_ok=True)
    apk = os.path.join(android, "resources.ap_")
    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", manifest, "-I", FRAMEWORK, "-A", assets, "-F", apk, "-J", gen,
               "--extra-packages", ":".join(p for p in packages if p != APP_PACKAGE), "-S", app_res]
    for res in lib_res:
        command += ["-S", res]
    for _ in range(20):
        run = subprocess.run(command, capture_output=True, text=True)
        if run.returncode == 0:
            break
        if not leave_out_unknown_attrs(run.stderr, lib_res):
            sys.stderr.write(run.stderr)
            sys.exit("aapt failed")
    else:
        sys.exit("aapt failed")
    # com.quaranex.max.R is src/main/java's R.java: the generated twin is dropped.
    os.remove(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"))

    config_dir = os.path.join(classes, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n"
                "android_custom_package=%s\n" % (manifest, apk, assets, APP_PACKAGE))


if __name__ == "__main__":
    main()
