#!/bin/sh
# Stand-in for the NC home's stop script: stops the NC server stand-ins that startup.sh started
# (pids in logs/<server>.pid) and waits until each has ended.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
exec 2>&1
for f in "$HOME_DIR"/logs/*.pid; do
	[ -f "$f" ] || continue
	pid=$(cat "$f")
	echo "stop $(basename "$f" .pid) (pid $pid)"
	kill "$pid" && while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
	rm -f "$f"
done
