#!/bin/sh
# Stand-in for the NC home's start script: runs the NC server stand-in named by the argument,
# with the records of this home's conf/ncprop.xml, from the project's compiled classes.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
ROOT=$(cd "$HOME_DIR/../.." && pwd)
# the NC database stand-in's JDBC driver (H2, the version in pom.xml) from the local Maven repository
H2="$HOME/.m2/repository/com/h2database/h2/2.2.224/h2-2.2.224.jar"
exec java -cp "$ROOT/target/classes:$H2" ncstandin.NCServer "$HOME_DIR/conf/ncprop.xml" "$1"
