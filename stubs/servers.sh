#!/usr/bin/env bash
# Starts and stops the stand-ins for the app's servers, all on this machine:
#   ElasticMQ (SQS, stubs/elasticmq.conf) on 127.0.0.1:9324,
#   S3Mock (S3, with the app's bucket) on 127.0.0.1:9090,
#   the sign-in stand-in (stubs/CredentialServer.java, stubs/passcodes.txt) on 127.0.0.1:9080.
# Usage: stubs/servers.sh start | stop | run COMMAND...   (run starts them, runs COMMAND, stops them)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
state=$here/servers/target

wait_for_port() {
    for _ in $(seq 1 120); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; then return 0; fi
        sleep 0.5
    done
    echo "$2 did not start; see $state/$2.log" >&2
    return 1
}

start() {
    [ -f "$state/s3mock.jar" ] && [ -f "$state/elasticmq.classpath" ] || mvn -B -q -f "$here/servers/pom.xml" package
    local bucket
    bucket=$(sed -n 's:.*<string name="bucket">\(.*\)</string>.*:\1:p' "$here/../src/main/res/values/strings.xml")
    java -Dconfig.file="$here/elasticmq.conf" -cp "$(cat "$state/elasticmq.classpath")" org.elasticmq.server.Main \
        > "$state/elasticmq.log" 2>&1 &
    echo $! > "$state/elasticmq.pid"
    java -jar "$state/s3mock.jar" --com.adobe.testing.s3mock.store.initialBuckets="$bucket" \
        > "$state/s3mock.log" 2>&1 &
    echo $! > "$state/s3mock.pid"
    java "$here/CredentialServer.java" 9080 "$here/passcodes.txt" > "$state/credentials.log" 2>&1 &
    echo $! > "$state/credentials.pid"
    wait_for_port 9324 elasticmq && wait_for_port 9090 s3mock && wait_for_port 9080 credentials
}

stop() {
    for pidfile in "$state"/*.pid; do
        [ -f "$pidfile" ] || continue
        local pid
        pid=$(cat "$pidfile")
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
        rm -f "$pidfile"
    done
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    run)
        shift
        trap stop EXIT
        start
        "$@"
        ;;
    *) echo "usage: $0 start | stop | run COMMAND..." >&2; exit 2 ;;
esac
