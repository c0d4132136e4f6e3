#!/usr/bin/env bash
# Runs the example (ExampleRun) under Robolectric: starts mosquitto if it is not running; the
# stand-in server (stubs/server) is started by ExampleRun when nothing listens on 443.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  /usr/sbin/mosquitto -d -p 1883
  sleep 1
fi
mvn -q -B test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
