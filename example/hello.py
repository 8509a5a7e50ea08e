# Example script: prints the named args and the ordered values it was given.
import sys
if 'args' in globals():
	for name in sorted(args.keys()):
		print '%s = %r' % (name, args[name])
print 'argv:', sys.argv
