#!/usr/bin/env bash
# Starts the stand-in web service, then the app from its launcher activity in Robolectric, and
# prints the screen that the app reaches.
set -u
cd "$(dirname "$0")"
java stubs/WebServiceStub.java 8765 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 100); do
	(echo > /dev/tcp/127.0.0.1/8765) 2>/dev/null && break
	sleep 0.2
done
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
