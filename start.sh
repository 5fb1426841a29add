#!/bin/sh
# Starts the billboard in its host, IcedTea-Web: builds the jar where needed, puts it beside the
# page (sample/, or the folder given), serves that folder on 127.0.0.1 (port $PORT, else a free
# one), runs javaws on its billboard.jnlp and stops the server when the applet's window closes.
set -e
PAGE=$(cd "${1:-$(dirname "$0")/sample}" && pwd)
cd "$(dirname "$0")"
if [ ! -f target/riada-billboard.jar ] || [ -n "$(find src/main pom.xml -newer target/riada-billboard.jar)" ]; then
    mvn -q package -DskipTests
fi
cp target/riada-billboard.jar "$PAGE/"
PORT=${PORT:-$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')}
python3 -m http.server --bind 127.0.0.1 --directory "$PAGE" "$PORT" >/dev/null 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
echo "Serving http://127.0.0.1:$PORT/billboard.jnlp"
RUN=
[ -n "$DISPLAY" ] || RUN="xvfb-run -a"
$RUN javaws -Xnofork -headless "http://127.0.0.1:$PORT/billboard.jnlp"
