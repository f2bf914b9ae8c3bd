#!/bin/sh
# Stand-in for the NC home's ncLogin.jar generation: packs the client classes of every module
# (modules/<module>/client) into webapps/ncLogin.jar.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
exec 2>&1
set --
for d in "$HOME_DIR"/modules/*/client; do
	[ -d "$d" ] && set -- "$@" -C "$d" .
done
mkdir -p "$HOME_DIR/webapps"
jar cvf "$HOME_DIR/webapps/ncLogin.jar" "$@"
echo "ncLogin.jar generated"
