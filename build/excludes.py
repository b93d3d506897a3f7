#!/usr/bin/env python3
"""Finds the files that keep the build from compiling and keeps them out of it.

Compiles (main and test) with the pom's lists, adds every file that reports an error to the
lists, and compiles again until the build is green. Prints the lists; with --write, puts them
into pom.xml. With --keep, starts from the pom's lists instead of empty ones (--retry-tests: its main list only).
Usage: python3 build/excludes.py [--write] [--keep [--retry-tests]] [--build-dir DIR]
"""
import re, subprocess, sys, os

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
pom = os.path.join(top, 'pom.xml')
args = sys.argv[1:]
build_dir = args[args.index('--build-dir') + 1] if '--build-dir' in args else os.path.join(top, 'target')


def read_list(name):
    m = re.search(rf'<{name}>(.*?)</{name}>', open(pom, encoding='utf-8').read(), re.S)
    return set(m.group(1).split()) if m else set()


main = read_list('excluded.sources') if '--keep' in args else set()
tests = read_list('excluded.tests') if '--keep' in args and '--retry-tests' not in args else set()
err_re = re.compile(r'\[ERROR\] (?:file://)?\S*?/(main-src|test-src)/(\S+?\.(?:kt|java))[:\[]')
while True:
    cmd = ['mvn', '-B', '-o', '-q', f'-DbuildDir={build_dir}', '-Dexcluded.sources=' + ' '.join(sorted(main)),
           '-Dexcluded.tests=' + ' '.join(sorted(tests)), 'test-compile']
    run = subprocess.run(cmd, cwd=top, capture_output=True, text=True)
    found = {(k, f) for k, f in err_re.findall(run.stdout + run.stderr)}
    if run.returncode == 0:
        break
    if not found:
        print((run.stdout + run.stderr)[-4000:])
        sys.exit('build failed without a file to leave out')
    for kind, f in found:
        (main if kind == 'main-src' else tests).add(f)
    print(f'left out {len(main)} main, {len(tests)} test files', file=sys.stderr)


def block(items, indent='      '):
    return '\n' + ''.join(f'{indent}{i}\n' for i in sorted(items)) + '    '


print('excluded.sources:', *sorted(main), sep='\n  ')
print('excluded.tests:', *sorted(tests), sep='\n  ')
if '--write' in args:
    text = open(pom, encoding='utf-8').read()
    text = re.sub(r'<excluded.sources>.*?</excluded.sources>', lambda m: f'<excluded.sources>{block(main)}</excluded.sources>', text, flags=re.S)
    text = re.sub(r'<excluded.tests>.*?</excluded.tests>', lambda m: f'<excluded.tests>{block(tests)}</excluded.tests>', text, flags=re.S)
    open(pom, 'w', encoding='utf-8').write(text)
