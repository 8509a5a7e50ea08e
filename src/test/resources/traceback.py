import traceback
try:
	raise ValueError('caught on purpose')
except ValueError:
	traceback.print_exc()
