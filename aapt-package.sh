#!/bin/bash
# Run by maven-antrun-plugin (generate-sources) after maven-dependency-plugin copied the AARs to target/aar/.
# 0) R.java -> target/pinned-res (public.xml + ids.xml)  1) AAR classes -> target/classes
# 2) aapt 1 -> target/resources.ap_  3) library R classes -> target/classes
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
RJAVA=src/main/java/com/galrivex/salarybook/R.java   # hand-written, the single source of app resource ids
rm -rf $T/r-gen $T/pinned-res; mkdir -p $T/classes $T/r-gen $T/pinned-res/values
# 0) pin every R.java field whose resource src/main/res defines (aapt 1 fails on undefined public symbols);
#    declare every R.id field as an id, since aapt 1 can't pin ids that only a layout's @+id creates.
python3 - $RJAVA src/main/res $T/pinned-res/values <<'PY'
import glob, re, sys, xml.etree.ElementTree as ET
rjava, res, out = sys.argv[1:]
fields, t = [], None                      # (type, R field name, id)
for line in open(rjava, encoding='utf-8'):
    m = re.search(r'\bclass\s+(\w+)', line) or re.search(r'\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', line)
    if m and m.lastindex == 1: t = m.group(1)
    elif m: fields.append((t, m.group(1), int(m.group(2), 0)))
defined = {}                              # (type, name with . -> _) -> resource name
alias = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable'}
for f in glob.glob(res + '/*/*'):
    d, fn = f.split('/')[-2:]
    if d.split('-')[0] != 'values':       # file resource: res/<type>[-qualifiers]/<name>.<ext>
        defined[(d.split('-')[0], fn.split('.')[0])] = fn.split('.')[0]
    elif fn.endswith('.xml'):             # value resource: <type name=..> or <item type=.. name=..>
        for e in ET.parse(f).getroot():
            typ, name = e.get('type') if e.tag == 'item' else alias.get(e.tag, e.tag), e.get('name')
            if typ and name: defined[(typ, name.replace('.', '_'))] = name
pub = ['  <public type="%s" name="%s" id="0x%08x"/>\n' % (t, defined.get((t, n), n), v)
       for t, n, v in fields if (t, n) in defined or t == 'id']
ids = ['  <item type="id" name="%s"/>\n' % n for t, n, v in fields if t == 'id']
for name, lines in (('public.xml', pub), ('ids.xml', ids)):
    with open(out + '/' + name, 'w', encoding='utf-8') as o: o.write('<resources>\n%s</resources>\n' % ''.join(lines))
print('pinned %d of %d R.java fields (%d ids)' % (len(pub), len(fields), len(ids)), file=sys.stderr)
used = set(re.findall(r'(?<![\w.])R\.(\w+)\.(\w+)', ''.join(open(f, encoding='utf-8').read() for f in glob.glob('src/main/java/**/*.kt', recursive=True))))
missing = sorted('R.%s.%s' % k for k in used if k[0] != 'id' and k in {(t, n) for t, n, v in fields} and k not in defined)
if missing: print('not yet in src/main/res (%d): %s' % (len(missing), ' '.join(missing)), file=sys.stderr)
PY
RES=(); PKGS=()
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt2-only syntax -> aapt 1: <id name=../>, format= on android: attrs in declare-styleable, forward @id refs
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +  # forward @id refs
    RES+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# -S order: the first -S wins, later ones are overlays underneath (aapt 1 makes the LAST -S the base).
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $T/pinned-res -S src/main/res "${RES[@]}" \
  -I $FW -F $T/resources.ap_ -J $T/r-gen --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
rm -f $T/r-gen/com/galrivex/salarybook/R.java   # the project keeps its own hand-written R.java
javac -nowarn -d $T/classes $(find $T/r-gen -name R.java)
