# Reverses WSAdmin.encodeArgs: runs after the args dict is defined and URL-decodes each of its
# string values in place ('+' back to a space, %XX back to its character). Numbers stay as they are.
import urllib
for _name in args.keys():
	if isinstance(args[_name], basestring):
		args[_name] = urllib.unquote_plus(args[_name])
