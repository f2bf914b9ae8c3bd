#!/bin/sh
# Stand-in for the NC home's deploy tool: packs the server classes of each module
# (modules/<module>/classes) into webapps/ejb/<module>.jar.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
exec 2>&1
mkdir -p "$HOME_DIR/webapps/ejb"
for d in "$HOME_DIR"/modules/*/classes; do
	[ -d "$d" ] || continue
	m=$(basename "$(dirname "$d")")
	echo "deploy $m"
	jar cvf "$HOME_DIR/webapps/ejb/$m.jar" -C "$d" .
done
echo "deploy finished"
