#!/bin/sh
# Starts the NC server stand-ins srv1 (master) and srv2 in the background (srv3 stays down), then
# the monitor service center in the foreground. Run from anywhere; stops with Ctrl-C (the
# stand-ins go on until processmonitor.shutdown or kill).
cd "$(dirname "$0")/.." || exit 1
mvn -q compile || exit 1
mkdir -p logs/nc
for s in srv1 srv2; do
	(sh stubs/nchome/bin/startup.sh $s >> logs/nc/$s.out 2>&1 &)
done
exec mvn -q exec:java -Dexec.mainClass=nc.monitor.service.center.ServerEnv
