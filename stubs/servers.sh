#!/bin/bash
# Starts, stops or checks the local stand-ins for the app's servers (servers/StandIns.java) on
# 127.0.0.1 ports 80 and 443. Keys, pid, and logs go to .run/ beside this script.
# Usage: bash stubs/servers.sh start|stop|status
set -e
cd "$(dirname "$0")"
RUN=.run
PID=$RUN/servers.pid

running() { [ -f $PID ] && kill -0 "$(cat $PID)" 2>/dev/null; }
listening() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }

stop() {
    if [ -f $PID ]; then
        kill "$(cat $PID)" 2>/dev/null || true
        for i in $(seq 20); do running || break; sleep 0.25; done
        rm -f $PID
    fi
}

case "$1" in
start)
    if running; then echo "stand-ins already running (pid $(cat $PID))"; exit 0; fi
    if listening 80 || listening 443; then
        echo "port 80 or 443 is taken by another process" >&2; exit 1
    fi
    mkdir -p $RUN
    if [ ! -f $RUN/server.p12 ]; then
        rm -f $RUN/truststore.p12
        keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 10000 \
            -dname CN=suggests.go.pelraro.ru -ext SAN=dns:suggests.go.pelraro.ru,dns:push.example \
            -storetype PKCS12 -keystore $RUN/server.p12 -storepass changeit -keypass changeit
    fi
    if [ ! -f $RUN/truststore.p12 ]; then
        keytool -exportcert -rfc -alias server -keystore $RUN/server.p12 -storepass changeit -file $RUN/server.pem
        keytool -importcert -noprompt -alias server -file $RUN/server.pem \
            -storetype PKCS12 -keystore $RUN/truststore.p12 -storepass changeit
    fi
    nohup java -Djava.awt.headless=true servers/StandIns.java servers $RUN > $RUN/servers.log 2>&1 &
    echo $! > $PID
    for i in $(seq 60); do
        if running && listening 80 && listening 443; then
            echo "stand-ins up (pid $(cat $PID))"; exit 0
        fi
        running || break
        sleep 0.5
    done
    echo "stand-ins did not come up; servers.log:" >&2
    cat $RUN/servers.log >&2
    stop
    exit 1
    ;;
stop)
    stop
    echo "stand-ins stopped"
    ;;
status)
    if running; then echo "running (pid $(cat $PID))"; else echo "not running"; exit 1; fi
    ;;
*)
    echo "usage: $0 start|stop|status" >&2; exit 2
    ;;
esac
