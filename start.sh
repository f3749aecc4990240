#!/usr/bin/env bash
# Starts the portal stand-in (serving the example family) and the engine in Jetty, both on
# 127.0.0.1. Build first with `mvn install`. Extra arguments go to the engine's JVM, for example
# -Dworkdir=/some/folder or -Dgameengine.longpolltimeout=5.
set -e
cd "$(dirname "$0")"
PORTAL_PORT=${PORTAL_PORT:-8081}
ENGINE_PORT=${ENGINE_PORT:-8080}
java -jar stubs/portal/target/portal-stub.jar stubs/example-family/target/portal "$PORTAL_PORT" &
PORTAL_PID=$!
trap 'kill $PORTAL_PID' EXIT
java --add-opens java.base/java.lang=ALL-UNNAMED -Dportal.baseurl="http://127.0.0.1:$PORTAL_PORT/portal" "$@" \
  -jar 002_gameengine/target/jetty-runner.jar --host 127.0.0.1 --port "$ENGINE_PORT" \
  --path /gameengine 002_gameengine/target/gameengine.war
