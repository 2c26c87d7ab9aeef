"""Adds to the generated R classes the platform attributes newer than Debian's framework-res (API 29) that the
libraries read through R.styleable (filter-res.py drops them from the resources aapt sees)."""
import pathlib, re, sys

NEWER = {"ColorStateListItem": [("lStar", 0x0101054C)]}  # android:lStar, API 31

for path in pathlib.Path(sys.argv[1]).rglob("R.java"):
    text = path.read_text()
    for styleable, attrs in NEWER.items():
        m = re.search(r"public static final int\[\] %s = \{([^}]*)\};" % styleable, text)
        if not m:
            continue
        for name, attr_id in attrs:
            ids = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", m.group(1))]
            pos = sum(1 for v in ids if v < attr_id)
            ids.insert(pos, attr_id)
            body = "\n            %s\n        " % ", ".join("0x%08x" % v for v in ids)
            text = text[:m.start(1)] + body + text[m.end(1):]

            def shift(f):
                index = int(f.group(2))
                return f.group(1) + str(index + 1 if index >= pos else index) + ";"
            text = re.sub(r"(public static final int %s_\w+ = )(\d+);" % styleable, shift, text)
            text = text.replace("public static final int[] %s = {" % styleable,
                                "public static final int %s_android_%s = %d;\n        public static final int[] %s = {"
                                % (styleable, name, pos, styleable), 1)
            m = re.search(r"public static final int\[\] %s = \{([^}]*)\};" % styleable, text)
    path.write_text(text)
