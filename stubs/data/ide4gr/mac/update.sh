#!/bin/sh
# Stand-in for the update script: waits for the program (PID $1) to end, then writes down what it installed.
while kill -0 "$1" 2>/dev/null; do sleep 1; done
cd "$(dirname "$0")" && find IDE4GR.app > installed.txt
