#!/usr/bin/env bash
# Starts every stand-in on this machine for a run of the app: a private system bus, the relay on
# port 8787, the Starlink dish on 9201, GeoClue2, a USB GPS on /dev/ttyUSB6, a Meshtastic radio on
# /dev/ttyUSB7 and the same kind of radio over Bluetooth (PIN 123456). All report the position
# given as LAT LON (default on Mount Rainier). Ctrl-C stops them all.
#   stubs/start.sh [LAT LON]
set -euo pipefail
cd "$(dirname "$0")"
lat=${1:-46.8529} lon=${2:--121.7604}
run=/tmp/topokin-stubs; mkdir -p "$run"
# An address left by an earlier run must not be taken for the new bus's.
rm -f "$run/system-bus"
[ -d node_modules ] || npm ci --no-audit --no-fund
trap 'kill $(jobs -p) 2>/dev/null' EXIT
dbus-daemon --config-file=system-bus.conf --print-address=3 --nofork 3>"$run/system-bus" &
until [ -s "$run/system-bus" ]; do sleep 0.1; done
export DBUS_SYSTEM_BUS_ADDRESS=$(head -1 "$run/system-bus")
PORT=8787 RELAY_DIR="$run/relay" node relay.js &
node starlink.js "$lat" "$lon" &
node geoclue.js "$lat" "$lon" 50 &
GPS_LINK=/dev/ttyUSB6 node gps.js "$lat" "$lon" &
socat pty,raw,echo=0,link=/dev/ttyUSB7 EXEC:"node mesh-node.mjs --serial --lat=$lat --lon=$lon" &
node mesh-node.mjs --ble --lat="$lat" --lon="$lon" --pin=123456 --node=5e5e0001 &
echo "stand-ins up; for the app: export DBUS_SYSTEM_BUS_ADDRESS=$DBUS_SYSTEM_BUS_ADDRESS"
wait
