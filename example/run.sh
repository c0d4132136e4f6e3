#!/usr/bin/env bash
# Runs the example (ExampleRun) under Robolectric: starts mosquitto if it is not running (its
# config and TLS key come from the build); the stand-in server (stubs/server) is started by
# ExampleRun when nothing listens on 443.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! (exec 3<>/dev/tcp/127.0.0.1/8883) 2>/dev/null; then
  mvn -q -B generate-sources
  /usr/sbin/mosquitto -d -c target/tls/mosquitto.conf
  sleep 1
fi
mvn -q -B test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
