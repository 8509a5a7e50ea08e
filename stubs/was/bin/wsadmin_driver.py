# Part of the stand-in wsadmin (wsadmin.sh): in one interpreter, runs the -profile script, each -c
# command in order, and last the -f script with sys.argv holding the values after it. Connection,
# user and password options are taken and not used; no server is contacted.
import sys

valued = ['-profileName', '-profile', '-lang', '-conntype', '-host', '-port', '-user', '-password', '-c', '-f']
options = {}
commands = []
values = []
words = sys.argv[1:]
while words:
	word = words.pop(0)
	if word == '-c':
		commands.append(words.pop(0))
	elif word in valued:
		options[word] = words.pop(0)
	elif '-f' in options:
		values.append(word)

namespace = {'__name__': '__main__'}
if '-profile' in options:
	execfile(options['-profile'], namespace)
for command in commands:
	exec command in namespace
if '-f' in options:
	sys.argv = values
	execfile(options['-f'], namespace)
