# Example script, zipped with the module it imports; WSAdmin finds it through python.path.
from greeting import greet
print greet('wsadmin')
