# Example module, zipped by the pythonpath target of build.xml.
def greet(name):
	return 'Hello, %s, from the zipped module' % name
