# Example profile script and prescript: runs before hello.py.
print 'prepare.py ran'
