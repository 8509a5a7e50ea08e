import sys
sys.stdout.write('.\n' * 100000 + 'Traceback (most recent call last):\nValueError: printed last\n')
