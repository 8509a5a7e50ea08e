#!/bin/bash
# Stand-in for WebSphere's wsadmin: talks to no server. It runs the Jython of this stand-in
# WebSphere home with wsadmin_driver.py, which runs the scripts and commands. -javaoption values
# starting with -D become system properties, other -javaoption values are dropped, and
# -wsadmin_classpath entries join the classpath.
was=$(cd "$(dirname "$0")/.." && pwd)
classpath=$was/optionalLibraries/jython/jython.jar
properties=()
options=()
while [ $# -gt 0 ]; do
	case $1 in
	-javaoption) case $2 in -D*) properties+=("$2");; esac; shift 2;;
	-wsadmin_classpath) classpath=$classpath:$2; shift 2;;
	*) options+=("$1"); shift;;
	esac
done
exec "$was/java/jre/bin/java" -classpath "$classpath" -Dpython.home="$was/optionalLibraries/jython" \
	"${properties[@]}" org.python.util.jython "$was/bin/wsadmin_driver.py" "${options[@]}"
