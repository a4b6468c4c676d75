#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), from the project root.

1. Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their classes.jar and
   libs/*.jar into target/classes (test-only AARs into target/test-classes), their res/ into the link.
2. Lays out target/src-main: src/main/java less the files that stay out of the build (OUT, see README).
3. Links src/main/res, the AARs' res and src/main/assets with Debian's aapt: R classes for com.talvolio,
   ke.core and every library package, and target/talvolio.apk, which Robolectric reads.
4. Generates the kotlinx.android.synthetic.main.<layout> accessors from res/layout/*.xml.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

T = "target"
ANDROID = "{http://schemas.android.com/apk/res/android}"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

# The older copies of screens that the ui/** version replaces, and helpers nothing in the app calls.
OUT = [
    re.compile(r"com/talvolio/[A-Z][A-Za-z]*\.kt$"),            # flat older screens and listeners
    re.compile(r"com/talvolio/fragment/"),                       # older copies of ui/drawer fragments
    re.compile(r"com/ke/enterprise/"),                           # chart helpers: nothing calls them
    re.compile(r"ke/core/charts/"),                              # chart helpers (MPAndroidChart not served)
    re.compile(r"ke/core/loadingView/indicators/BallClipRotateIndicator\.java$"),  # nothing calls it
]


def unpack_aars():
    main = sorted(os.listdir(f"{T}/aar/main")) if os.path.isdir(f"{T}/aar/main") else []
    test = sorted(os.listdir(f"{T}/aar/test")) if os.path.isdir(f"{T}/aar/test") else []
    res, packages = [], []
    for name in test:
        scope = "main" if name in main else "test"
        aar = f"{T}/aar/{scope}/{name}" if scope == "main" else f"{T}/aar/test/{name}"
        out = f"{T}/aar-x/{name[:-4]}"
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            dest = f"{T}/classes" if scope == "main" else f"{T}/test-classes"
            jars = [f"{out}/classes.jar"] if os.path.exists(f"{out}/classes.jar") else []
            if os.path.isdir(f"{out}/libs"):
                jars += [f"{out}/libs/{j}" for j in os.listdir(f"{out}/libs") if j.endswith(".jar")]
            for jar in jars:
                with zipfile.ZipFile(jar) as z:
                    for member in z.namelist():
                        if not member.startswith("META-INF/") or member.endswith(".kotlin_module"):
                            z.extract(member, dest)
        if scope == "main":
            if os.path.isdir(f"{out}/res") and os.listdir(f"{out}/res"):
                res.append(f"{out}/res")
            manifest = ET.parse(f"{out}/AndroidManifest.xml").getroot()
            packages.append(manifest.get("package"))
    return res, packages


def source_tree():
    dest = f"{T}/src-main"
    shutil.rmtree(dest, ignore_errors=True)
    root = "src/main/java"
    for d, _, files in os.walk(root):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), root)
            if any(p.search(rel) for p in OUT):
                continue
            os.makedirs(os.path.join(dest, os.path.dirname(rel)), exist_ok=True)
            os.symlink(os.path.abspath(os.path.join(root, rel)), os.path.join(dest, rel))


def link(res, packages):
    gen = f"{T}/generated-sources/r"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-S", "src/main/res"]
    for r in res:
        cmd += ["-S", r]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    extra = [p for p in dict.fromkeys(packages + ["ke.core"]) if p != "com.talvolio"]
    cmd += ["-I", FRAMEWORK, "-J", gen, "--extra-packages", ":".join(extra), "-F", f"{T}/talvolio.apk"]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.stderr.write(r.stderr)
        sys.exit("ERROR: aapt failed")
    # The project holds com/talvolio/Manifest.java (the custom permission) itself; aapt's copies go.
    for d, _, files in os.walk(gen):
        if "Manifest.java" in files:
            os.remove(os.path.join(d, "Manifest.java"))
    props = f"{T}/test-classes/com/android/tools"
    os.makedirs(props, exist_ok=True)
    with open(f"{props}/test_config.properties", "w") as f:
        f.write(f"android_resource_apk={os.path.abspath(T)}/talvolio.apk\n")


def view_class(tag, el):
    if tag == "view":
        return el.get("class")
    if "." in tag:
        return tag
    if tag in ("View", "ViewStub", "SurfaceView", "TextureView", "ViewGroup"):
        return "android.view." + tag
    if tag == "WebView":
        return "android.webkit.WebView"
    return "android.widget." + tag


def layout_ids(name, seen=None):
    """(id, class) of every view with an id in the layout, those of included layouts too."""
    seen = seen or set()
    path = f"src/main/res/layout/{name}.xml"
    if name in seen or not os.path.exists(path):
        return []
    seen.add(name)
    out = []
    for el in ET.parse(path).getroot().iter():
        tag = el.tag
        vid = el.get(ANDROID + "id", "")
        if tag == "include":
            inc = el.get("layout", "").split("/")[-1]
            inc_root = f"src/main/res/layout/{inc}.xml"
            if vid.startswith("@+id/") and os.path.exists(inc_root):
                root = ET.parse(inc_root).getroot()
                out.append((vid[5:], view_class(root.tag, root)))
            out += layout_ids(inc, seen)
        elif vid.startswith("@+id/") and tag not in ("fragment", "merge", "requestFocus"):
            out.append((vid[5:], view_class(tag, el)))
    return out


def synthetic():
    gen = f"{T}/generated-sources/synthetic"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    layouts = sorted(f[:-4] for f in os.listdir("src/main/res/layout") if f.endswith(".xml")) \
        if os.path.isdir("src/main/res/layout") else []
    for name in layouts:
        lines = ["@file:Suppress(\"unused\")", f"package kotlinx.android.synthetic.main.{name}", "",
                 "import com.talvolio.R", ""]
        done = set()
        for vid, cls in layout_ids(name):
            if vid in done:
                continue
            done.add(vid)
            for receiver, call in (("android.app.Activity", "findViewById"),
                                   ("android.app.Dialog", "findViewById"),
                                   ("androidx.fragment.app.Fragment", "requireView().findViewById")):
                lines.append(f"val {receiver}.`{vid}` get() = {call}<{cls}>(R.id.{vid})")
        with open(f"{gen}/{name}.kt", "w") as f:
            f.write("\n".join(lines) + "\n")


if __name__ == "__main__":
    res, packages = unpack_aars()
    source_tree()
    link(res, packages)
    synthetic()
