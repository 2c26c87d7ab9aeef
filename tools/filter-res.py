"""Drops from an AAR's res/ what Debian's aapt (framework API 29) can't read: folders for newer API levels,
attributes newer than API 29, <id> tags (written as items), ids used before they are declared, fraction dimens, and <macro> tags (their uses take the value)."""
import os, re, shutil, subprocess, sys

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
known = set(re.findall(r"android:attr/(\w+)", dump))

res = sys.argv[1]
files = []
for d in os.listdir(res):
    m = re.search(r"-v(\d+)$", d)
    if m and int(m.group(1)) > 29:
        shutil.rmtree(os.path.join(res, d))
    else:
        files += [os.path.join(res, d, f) for f in os.listdir(os.path.join(res, d)) if f.endswith(".xml")]

macros = {}
for path in files:
    for name, value in re.findall(r'<macro name="(\w+)">(.*?)</macro>', open(path, encoding="utf-8").read(), re.S):
        macros[name] = value.strip()


def macro(m):
    value = macros[m.group(1)]
    return re.sub(r"@macro/(\w+)", macro, value)


def framework_only(m):
    return m.group(0) if m.group(1) in known else ""


def unique_attrs(m):
    seen = set()

    def once(a):
        if a.group(1) in seen:
            return ""
        seen.add(a.group(1))
        return a.group(0)
    return re.sub(r'<attr name="([\w:]+)"[^>]*?(/>|>.*?</attr>)', once, m.group(0), flags=re.S)


for path in files:
    text = open(path, encoding="utf-8").read()
    new = re.sub(r"<macro\b.*?</macro>", "", text, flags=re.S)
    new = re.sub(r"@macro/(\w+)", macro, new)
    new = re.sub(r'<dimen name="(\w+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
    new = re.sub(r"<id name=", '<item type="id" name=', new)
    new = re.sub(r'<attr format="\w+" name="android:', '<attr name="android:', new)
    new = re.sub(r'<item name="android:(\w+)"[^>]*?(/>|>.*?</item>)', framework_only, new, flags=re.S)
    new = re.sub(r'<attr name="android:(\w+)"[^>]*?(/>|>.*?</attr>)', framework_only, new, flags=re.S)
    new = re.sub(r'\s+android:(\w+)="[^"]*"', framework_only, new)
    new = re.sub(r"<declare-styleable\b.*?</declare-styleable>", unique_attrs, new, flags=re.S)
    if new != text:
        open(path, "w", encoding="utf-8").write(new)

ids = set()
for path in files:
    ids.update(re.findall(r'"@id/(\w+)"', open(path, encoding="utf-8").read()))
os.makedirs(os.path.join(res, "values"), exist_ok=True)
with open(os.path.join(res, "values", "filter-ids.xml"), "w") as out:
    out.write("<resources>%s</resources>\n" % "".join('<item type="id" name="%s"/>' % i for i in sorted(ids)))
