#!/usr/bin/env bash
# The LAN that the DLNA runs need (LanHttp refuses loopback peers): a network namespace of the
# project's own, "evening-lan", with 192.168.77.1 (the stand-ins and the app) and 192.168.77.2
# (an address a stand-in may name but that nobody serves). Nothing leaves it. Needs root; idempotent.
set -euo pipefail
if ip netns list | grep -qw evening-lan; then exit 0; fi
ip netns add evening-lan
ip -n evening-lan link add ev0 type veth peer name ev1
ip -n evening-lan addr add 192.168.77.1/24 dev ev0
ip -n evening-lan addr add 192.168.77.2/24 dev ev1
ip -n evening-lan link set lo up
ip -n evening-lan link set ev0 up
ip -n evening-lan link set ev1 up
ip -n evening-lan route add 224.0.0.0/4 dev ev0
