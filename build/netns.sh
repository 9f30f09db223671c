#!/usr/bin/env bash
# The network the printing runs use (see README): a namespace holding veth pairs, wifi0 the simulated Wi-Fi
# (the app's address) with printer0 the stand-in inkjet printer's, and printer1 the large-format one's, on a /24 with its own broadcast address. Made once
# per checkout (so that runs in two checkouts don't share the printer's port), as root (iproute2); nothing in
# it reaches any other network. With a command, runs it inside the namespace with the addresses in
# EPP_WIFI_ADDRESS, EPP_PRINTER_ADDRESS and EPP_LF_PRINTER_ADDRESS, e.g.
#   build/netns.sh mvn -q -o exec:java
set -euo pipefail
NS=epp-print-$(cd "$(dirname "$0")/.." && pwd | cksum | cut -d' ' -f1)
export EPP_WIFI_ADDRESS=10.86.11.1 EPP_PRINTER_ADDRESS=10.86.11.2 EPP_LF_PRINTER_ADDRESS=10.86.11.3
BROADCAST=10.86.11.255
exec 9> "/tmp/$NS.lock"
flock 9
if [ ! -e "/run/netns/$NS" ]; then
  ip netns add "$NS"
  ip -n "$NS" link add wifi0 type veth peer name printer0
  ip -n "$NS" addr add "$EPP_WIFI_ADDRESS/24" broadcast "$BROADCAST" dev wifi0
  ip -n "$NS" addr add "$EPP_PRINTER_ADDRESS/24" broadcast "$BROADCAST" dev printer0
fi
if ! ip -n "$NS" link show printer1 > /dev/null 2>&1; then
  ip -n "$NS" link add wifi1 type veth peer name printer1
  ip -n "$NS" addr add "$EPP_LF_PRINTER_ADDRESS/24" broadcast "$BROADCAST" dev printer1
fi
for link in lo wifi0 printer0 wifi1 printer1; do ip -n "$NS" link set "$link" up; done
flock -u 9
exec 9>&-
if [ $# -gt 0 ]; then
  exec ip netns exec "$NS" "$@"
fi
