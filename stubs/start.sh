#!/usr/bin/env bash
# Starts the launcher with its stand-ins (see README): builds the launcher if needed, the Java 8
# agent and the stand-in game (served in launcherupdate/minecraft_base/cylaria.jar), starts the
# stand-in HTTPS server on 127.0.0.1:443 (needs root for the port) and runs the launcher's jar.
# -Djdk.gtk.version=3: Swing and JavaFX must load the same GTK (JavaFX 21 has GTK 3 only).
# STANDIN_DATA: the stand-in server's data folder (default stubs/data).
# STANDIN_JAVA_VERSION: the Java 8 release that the agent reports (default 1.8.0_241).
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
out=$root/target/standins
data=$(cd "${STANDIN_DATA:-stubs/data}" && pwd)
mkdir -p "$out/agent" "$out/game" "$data/launcherupdate/minecraft_base"

[ -f target/cylaria-launcher.jar ] || mvn -B -q -DskipTests package
javac -d "$out/agent" stubs/agent/Java8Agent.java
jar cfm "$out/java8-agent.jar" stubs/agent/MANIFEST.MF -C "$out/agent" .
javac --release 8 -d "$out/game" stubs/game/net/minecraft/launchwrapper/Launch.java 2>/dev/null
jar cf "$data/launcherupdate/minecraft_base/cylaria.jar" -C "$out/game" .

java stubs/server/standin/StandInServer.java "$data" target/standin.p12 443 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 1 100); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    sleep 0.2
done

export JAVA_TOOL_OPTIONS="-javaagent:$out/java8-agent.jar=${STANDIN_JAVA_VERSION:-1.8.0_241} -XX:+IgnoreUnrecognizedVMOptions -Djdk.gtk.version=3 -Djdk.net.hosts.file=$root/stubs/hosts -Djavax.net.ssl.trustStore=$root/target/standin.p12 -Djavax.net.ssl.trustStorePassword=changeit"
java -jar target/cylaria-launcher.jar "$@" || true
# A launcher that updated itself runs on from the process it started (java -jar <absolute path of the jar>):
# keep serving while one runs.
while pgrep -f -- "-jar $root/target/cylaria-launcher.jar" >/dev/null; do sleep 1; done
