#!/bin/sh
# Stand-in for the NC home's start script: runs the NC server stand-in named by the argument,
# with the records of this home's conf/ncprop.xml, from the project's compiled classes; its pid
# goes to logs/<server>.pid for stop.sh. With no argument it starts every server of
# conf/ncprop.xml in the background (output in logs/<server>.out).
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
ROOT=$(cd "$HOME_DIR/../.." && pwd)
mkdir -p "$HOME_DIR/logs"
if [ -z "$1" ]; then
	for s in $(sed -n 's:.*<name>\(.*\)</name>.*:\1:p' "$HOME_DIR/conf/ncprop.xml"); do
		echo "start $s"
		sh "$0" "$s" > "$HOME_DIR/logs/$s.out" 2>&1 &
	done
	exit 0
fi
echo $$ > "$HOME_DIR/logs/$1.pid"
# the NC database stand-in's JDBC driver (H2, the version in pom.xml) from the local Maven repository
H2="$HOME/.m2/repository/com/h2database/h2/2.2.224/h2-2.2.224.jar"
exec java -cp "$ROOT/target/classes:$H2" ncstandin.NCServer "$HOME_DIR/conf/ncprop.xml" "$1"
