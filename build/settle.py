#!/usr/bin/env python3
"""Moves files that fail to compile onto build/waiting.txt until the build compiles.
usage: python3 build/settle.py [--only PREFIX ...] [--add PREFIX ...]
  --add PREFIX: first take every waiting file under PREFIX (path relative to src/main/java) into the build.
  --only PREFIX: only files under PREFIX may be moved to waiting (others failing -> stop and report).
Run from the worktree root. MAVEN_OPTS defaults to -Xmx6g."""
import os, re, shutil, subprocess, sys
args = sys.argv[1:]
add = []; only = []
while args:
    a = args.pop(0)
    if a == '--add': add.append(args.pop(0))
    elif a == '--only': only.append(args.pop(0))
W = 'build/waiting.txt'
def read():
    return [l.strip() for l in open(W) if l.strip() and not l.startswith('#')]
def write(lines):
    head = [l for l in open(W) if l.startswith('#')]
    with open(W, 'w') as f:
        f.writelines(head); f.writelines(x + '\n' for x in sorted(set(lines)))
waiting = read()
if add:
    waiting = [w for w in waiting if not any(w.startswith(p) for p in add)]
    write(waiting)
env = dict(os.environ); env.setdefault('MAVEN_OPTS', '-Xmx6g')
# Classes left from an earlier build would let callers of a file that now waits still compile.
shutil.rmtree('target/classes', ignore_errors=True)
rx = re.compile(r'^\[ERROR\] file://.*?/target/build-src/(\S+?\.kt):\d+:\d+')
for it in range(40):
    r = subprocess.run(['mvn', '-q', '-B', '-o', 'compile'], capture_output=True, text=True, env=env)
    out = r.stdout + r.stderr
    bad = sorted({m.group(1) for l in out.splitlines() for m in [rx.match(l)] if m})
    print(f'round {it}: {len(bad)} failing files', flush=True)
    if r.returncode == 0 and not bad:
        print('build compiles'); break
    if not bad:
        print(out[-3000:]); sys.exit(1)
    if only:
        outside = [b for b in bad if not any(b.startswith(p) for p in only)]
        if outside:
            print('failing outside --only:', *outside[:50], sep='\n  ')
            bad = [b for b in bad if b not in outside]
            if not bad: sys.exit(1)
    waiting = read() + bad
    write(waiting)
