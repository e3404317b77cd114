#!/usr/bin/env python3
# git merge driver for build/waiting.txt: a 3-way merge of sets, written sorted.
import sys
def rd(p):
    ls = open(p).read().splitlines()
    return [l for l in ls if l.startswith('#')], {l for l in ls if l and not l.startswith('#')}
_, base = rd(sys.argv[1]); head, ours = rd(sys.argv[2]); _, theirs = rd(sys.argv[3])
res = (ours & theirs) | (ours - base) | (theirs - base)
open(sys.argv[2], 'w').write('\n'.join(head + sorted(res)) + '\n')
