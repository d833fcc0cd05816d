#!/bin/sh
# Starts the database stand-in (H2 TCP server holding the sample network) on port $1, $STANDIN_PORT or 11010.
cd "$(dirname "$0")"
[ -d target/classes/standin ] || mvn -B -q compile || exit 1
H2="${M2_REPO:-$HOME/.m2/repository}/com/h2database/h2/2.3.232/h2-2.3.232.jar"
exec java -cp "target/classes:$H2" standin.StandInServer "${1:-${STANDIN_PORT:-11010}}"
