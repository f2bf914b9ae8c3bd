#!/bin/sh
# Stand-in for the NC home's start script: runs the NC server stand-in named by the argument,
# with the records of this home's conf/ncprop.xml, from the project's compiled classes.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
ROOT=$(cd "$HOME_DIR/../.." && pwd)
exec java -cp "$ROOT/target/classes" ncstandin.NCServer "$HOME_DIR/conf/ncprop.xml" "$1"
