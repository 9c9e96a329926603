#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin in generate-sources).

1. Installs Debian's aapt and framework-res when missing.
2. Unpacks every AAR that Maven resolved (target/aars-main.txt, target/aars-test.txt):
   classes.jar and libs/*.jar go to target/classes (main) or target/test-classes (test only).
3. Rewrites the AARs' resources (written for aapt2) into a form aapt 1 reads, and links
   them with the app's resources: tv.vhx.R, the resource apk target/resources.ap_.
4. Writes each library's R class from its R.txt with the ids of the app's R.txt, and
   compiles all R classes into target/classes.
5. Copies the sources (src/main/java) to target/src-main.
6. Writes com/android/tools/test_config.properties for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def run(*cmd, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    if r.returncode:
        sys.exit(f"{' '.join(cmd[:3])} failed:\n{r.stdout}\n{r.stderr}")
    return r.stdout


def install_tools():
    if shutil.which("aapt") and os.path.exists(FRAMEWORK):
        return
    subprocess.run(["apt-get", "update", "-qq"], check=True)
    subprocess.run(["apt-get", "install", "-y", "-qq", "aapt", "android-framework-res"], check=True)


def framework_attrs():
    out = run("aapt", "dump", "resources", FRAMEWORK)
    return set(re.findall(r"android:attr/(\w+)", out))


def read_list(name):
    path = os.path.join(T, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p]


def unpack(aar, classes_dir):
    parts = aar.split(os.sep)
    version, artifact, group = parts[-2], parts[-3], ".".join(parts[parts.index("repository") + 1:-3])
    dest = os.path.join(T, "aars", f"{group}_{artifact}_{version}")
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir)
    return dest


# ---- aapt2 -> aapt 1 rewrites of library resources ----

QUAL_API = re.compile(r"-v(\d+)$")


def fix_values(text, known_attrs):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    fractions = re.findall(r'<dimen name="([^"]+)">[\d.]+%</dimen>', text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="fraction" name="\1">\2</item>', text)
    for name in fractions:
        text = text.replace(f"@dimen/{name}<", f"@fraction/{name}<")

    def styleable(m):
        def android_attr(a):
            name = re.search(r'name="android:(\w+)"', a.group(0)).group(1)
            if name in known_attrs:
                return f'<attr name="android:{name}"/>'
            return f'<attr name="android_{name}" format="reference|color|dimension|float|integer|string|boolean"/>'
        return re.sub(r'<attr\s[^>]*name="android:\w+"[^>]*/>', android_attr, m.group(0))
    text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)

    def item(m):
        return "" if m.group(1) not in known_attrs else m.group(0)
    text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>', item, text)
    return text, macros


def fix_xml(text, known_attrs):
    text = re.sub(r'android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known_attrs else "", text)
    text = re.sub(r'"@id/', '"@+id/', text)
    return text


def fix_res(res_dir, known_attrs):
    macros = {}
    for folder in sorted(os.listdir(res_dir)):
        path = os.path.join(res_dir, folder)
        api = [int(q[1:]) for q in folder.split("-") if re.fullmatch(r"v\d+", q)]
        if api and api[0] >= 30:
            shutil.rmtree(path)
            continue
        for name in os.listdir(path):
            f = os.path.join(path, name)
            if not name.endswith(".xml"):
                continue
            text = open(f, encoding="utf-8").read()
            if folder.startswith("values"):
                text, found = fix_values(text, known_attrs)
                macros.update(found)
            else:
                text = fix_xml(text, known_attrs)
            open(f, "w", encoding="utf-8").write(text)
    return macros


def apply_macros(res_dir, macros):
    if not macros:
        return
    pattern = re.compile(r"@macro/([\w.]+)")
    for folder in os.listdir(res_dir):
        for name in os.listdir(os.path.join(res_dir, folder)):
            f = os.path.join(res_dir, folder, name)
            if name.endswith(".xml"):
                text = open(f, encoding="utf-8").read()
                if "@macro/" in text:
                    for _ in range(3):
                        text = pattern.sub(lambda m: macros.get(m.group(1), m.group(0)).strip(), text)
                    open(f, "w", encoding="utf-8").write(text)


# ---- R classes ----

def parse_r_txt(path):
    symbols = {}
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r_java(package, lib_symbols, app_symbols, gen_dir):
    classes = {}
    for (kind, name), (jtype, _) in lib_symbols.items():
        value = app_symbols.get((kind, name))
        if value is None:
            continue
        classes.setdefault(kind, []).append(f"    public static {value[0]} {name} = {value[1]};")
    out = [f"package {package};", "public final class R {"]
    for kind, fields in sorted(classes.items()):
        out.append(f"  public static final class {kind} {{")
        out += sorted(fields)
        out.append("  }")
    out.append("}")
    d = os.path.join(gen_dir, *package.split("."))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.java"), "w").write("\n".join(out) + "\n")


def manifest_package(aar_dir):
    text = open(os.path.join(aar_dir, "AndroidManifest.xml"), encoding="utf-8").read()
    return re.search(r'package="([^"]+)"', text).group(1)


def copy_sources():
    src = os.path.join(BASE, "src", "main", "java")
    dest = os.path.join(T, "src-main")
    shutil.rmtree(dest, ignore_errors=True)
    for root, _, files in os.walk(src):
        for name in files:
            f = os.path.join(root, name)
            target = os.path.join(dest, os.path.relpath(f, src))
            os.makedirs(os.path.dirname(target), exist_ok=True)
            shutil.copy2(f, target)


def main():
    install_tools()
    known = framework_attrs()
    classes, test_classes = os.path.join(T, "classes"), os.path.join(T, "test-classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    main_aars = read_list("aars-main.txt")
    test_aars = [a for a in read_list("aars-test.txt") if a not in main_aars]
    for a in test_aars:
        unpack(a, test_classes)
    libs = []
    for a in main_aars:
        d = unpack(a, classes)
        res = os.path.join(d, "res")
        if os.path.isdir(res) and os.listdir(res):
            apply_macros(res, fix_res(res, known))
        libs.append(d)

    gen = os.path.join(T, "generated-sources", "r")
    symbols_dir = os.path.join(T, "r-symbols")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(symbols_dir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(BASE, "src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(BASE, "src", "main", "res")]
    for d in libs:
        if os.path.isdir(os.path.join(d, "res")):
            cmd += ["-S", os.path.join(d, "res")]
    for d in libs:
        if os.path.isdir(os.path.join(d, "assets")):
            cmd += ["-A", os.path.join(d, "assets")]
    assets = os.path.join(BASE, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-J", gen, "--output-text-symbols", symbols_dir, "-F", os.path.join(T, "resources.ap_")]
    run(*cmd)

    app_symbols = parse_r_txt(os.path.join(symbols_dir, "R.txt"))
    packages = {}
    for d in libs:
        r_txt = os.path.join(d, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt):
            packages.setdefault(manifest_package(d), {}).update(parse_r_txt(r_txt))
    for package, symbols in packages.items():
        if package != "tv.vhx":
            write_r_java(package, symbols, app_symbols, gen)
    java_files = [os.path.join(r, f) for r, _, fs in os.walk(gen) for f in fs if f.endswith(".java")]
    run("javac", "-nowarn", "-d", classes, *java_files)

    copy_sources()
    props = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')}\n")
        f.write(f"android_resource_apk={os.path.join(T, 'resources.ap_')}\n")
        f.write("android_custom_package=tv.vhx\n")


if __name__ == "__main__":
    main()
