#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource under src/main/res pinned to the id that the
tracked R classes give it, and an <item type="id"> for each id the layouts declare with @+id."""
import os, re, sys

top = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), '..')
res = os.path.join(top, 'src/main/res')
ids = {}
for r in ['src/main/java/com/selmedex/mrhelper/R.java', 'src/main/java/com/rennoren/im/R.java',
          'stubs/com/photoselector/R.java']:
    path = os.path.join(top, r)
    if not os.path.exists(path):
        continue
    kind = None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+)', line)
        if m and m.group(1) != 'R':
            kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
        if m and kind != 'styleable':
            ids.setdefault((kind, m.group(1)), m.group(2).lower())

found, declared_ids = set(), set()
for d in sorted(os.listdir(res)):
    kind = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, d))):
        text = open(os.path.join(res, d, f), encoding='utf-8', errors='ignore').read()
        declared_ids.update(re.findall(r'@\+id/(\w+)', text))
        if kind != 'values':
            found.add((kind, f.split('.')[0]))
        elif f != 'public.xml':
            for tag, attrs in re.findall(r'<(string|color|dimen|style|string-array|integer-array|array|integer|bool|attr|item|plurals)\b([^>]*)>', text):
                name = re.search(r'name="([^"]+)"', attrs)
                typ = re.search(r'type="(\w+)"', attrs)
                if not name or (tag == 'item' and not typ):
                    continue
                if tag == 'item' and typ:
                    tag = typ.group(1)
                found.add(({'string-array': 'array', 'integer-array': 'array'}.get(tag, tag), name.group(1)))
found.update(('id', i) for i in declared_ids)

lines, missing = [], []
for kind, name in sorted(found):
    key = (kind, name.replace('.', '_'))
    if key in ids:
        lines.append('    <public type="%s" name="%s" id="%s"/>' % (kind, name, ids[key]))
    elif not name.startswith('android:'):
        missing.append('%s/%s' % key)
if missing:
    sys.exit('public.py: resources with no id in R.java: ' + ', '.join(missing))
out = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Written by tools/public.py: pins each resource to its id in R.java. -->', '<resources>']
out += ['    <item type="id" name="%s"/>' % i for i in sorted(declared_ids)]
out += lines + ['</resources>', '']
os.makedirs(os.path.join(res, 'values'), exist_ok=True)
with open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8') as fh:
    fh.write('\n'.join(out))
