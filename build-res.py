#!/usr/bin/env python3
"""Build helper that Maven runs at generate-sources (see pom.xml).

It unpacks the androidx AARs that maven-dependency-plugin copied to target/aar (their classes go to
target/classes, or target/test-classes for test-only AARs), compiles src/main/res with the AARs'
resources through Debian's aapt into target/resources.ap_ and the R classes of the AAR packages,
checks that the resources pin the ids of the committed R.java, and writes Robolectric's
test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = "target"
GEN = f"{TARGET}/generated-sources/r"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = 0x01010647  # android:lStar, newer than Debian's framework-res


def unpack_aars():
    main = {os.path.basename(p) for p in glob.glob(f"{TARGET}/aar/main/*.aar")}
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(f"{TARGET}/aar/all/*.aar")):
        name = os.path.basename(aar)
        out = f"{TARGET}/aars/{name[:-4]}"
        shutil.rmtree(out, ignore_errors=True)
        zipfile.ZipFile(aar).extractall(out)
        classes = f"{TARGET}/classes" if name in main else f"{TARGET}/test-classes"
        for jar in glob.glob(f"{out}/classes.jar") + glob.glob(f"{out}/libs/*.jar"):
            zipfile.ZipFile(jar).extractall(classes)
        r_txt = f"{out}/R.txt"
        if name not in main or not os.path.isfile(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        for values in glob.glob(f"{out}/res/values*/*.xml"):
            with open(values, encoding="utf-8") as f:
                text = f.read()
            text = re.sub(r"<id name=", '<item type="id" name=', text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            with open(values, "w", encoding="utf-8") as f:
                f.write(text)
        with open(f"{out}/AndroidManifest.xml", encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        if os.path.isdir(f"{out}/res"):
            res_dirs.append(f"{out}/res")
    return res_dirs, sorted(set(packages))


def restore_lstar(path):
    """Puts android:lStar back into the ColorStateListItem styleable of one generated R.java."""
    with open(path, encoding="utf-8") as f:
        text = f.read()
    m = re.search(r"(public static (?:final )?int\[\] ColorStateListItem = \{)([^}]*)(\};)", text)
    if not m:
        return
    old = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", m.group(2))]
    new = sorted(old + [LSTAR])
    body = ",\n            ".join(f"0x{v:08x}" for v in new)
    text = text[:m.start(2)] + "\n            " + body + "\n        " + text[m.end(2):]

    def renumber(field):
        return f"{field.group(1)}{new.index(old[int(field.group(2))])};"

    text = re.sub(r"(public static (?:final )?int ColorStateListItem_\w+ = )(\d+);", renumber, text)
    anchor = re.search(r"( *)public static (?:final )?int ColorStateListItem_android_color = \d+;\n", text)
    line = f"{anchor.group(1)}public static final int ColorStateListItem_android_lStar = {new.index(LSTAR)};\n"
    text = text[:anchor.end()] + line + text[anchor.end():]
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def ids(path):
    """type.name -> id of every plain int resource field of an R.java."""
    found, kind = {}, None
    with open(path, encoding="utf-8") as f:
        for line in f:
            cls = re.search(r"static final class (\w+)", line)
            if cls:
                kind = cls.group(1)
            field = re.search(r"public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
            if field and kind != "styleable":
                found[f"{kind}.{field.group(1)}"] = int(field.group(2), 16)
    return found


def main():
    res_dirs, packages = unpack_aars()
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-S", "src/main/res"]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "-F", f"{TARGET}/resources.ap_", "-J", GEN, "--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)
    for r_java in glob.glob(f"{GEN}/**/R.java", recursive=True):
        restore_lstar(r_java)

    own = f"{GEN}/selvenia/tool/com/R.java"
    committed = ids("src/main/java/selvenia/tool/com/R.java")
    wrong = {k: hex(v) for k, v in ids(own).items() if k in committed and committed[k] != v}
    os.remove(own)
    if wrong:
        sys.exit(f"build-res.py: resources differ from R.java's ids (add them to res/values/public.xml): {wrong}")

    config = f"{TARGET}/test-classes/com/android/tools"
    os.makedirs(config, exist_ok=True)
    with open(f"{config}/test_config.properties", "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                f"android_resource_apk={os.path.abspath(TARGET + '/resources.ap_')}\n"
                "android_custom_package=selvenia.tool.com\n")


if __name__ == "__main__":
    main()
