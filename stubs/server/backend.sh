#!/usr/bin/env bash
# Stand-in backend of the app: starts/stops PostgreSQL (a private cluster under $STATE) and the local
# parse-server (server.js) on 127.0.0.1:1337. Runs as root without prompts; installs what is missing.
# usage: backend.sh start|stop        (log: $STATE/parse-server.log, SMS codes and e-mails included)
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
STATE="${STATE:-${TMPDIR:-/tmp}/adviqo-backend}"
PGPORT="${PGPORT:-54329}"
PARSE_PORT="${PARSE_PORT:-1337}"
PGDATA="$STATE/pgdata"

pgbin() { echo "/usr/lib/postgresql/$(ls /usr/lib/postgresql | sort -V | tail -1)/bin"; }
ready() { curl -fsS "http://127.0.0.1:$PARSE_PORT/parse/health" >/dev/null 2>&1 && grep -q "parse-server running" "$STATE/parse-server.log"; }

start() {
  export DEBIAN_FRONTEND=noninteractive
  if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
    apt-get update -qq && apt-get install -y -qq postgresql >/dev/null
  fi
  local BIN; BIN="$(pgbin)"
  mkdir -p "$STATE"; chown postgres:postgres "$STATE"
  if [ ! -f "$PGDATA/PG_VERSION" ]; then
    runuser -u postgres -- "$BIN/initdb" -D "$PGDATA" -U postgres -A trust -E UTF8 >"$STATE/initdb.log"
  fi
  if ! runuser -u postgres -- "$BIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
    runuser -u postgres -- "$BIN/pg_ctl" -D "$PGDATA" -l "$STATE/postgres.log" -w -t 60 \
      -o "-p $PGPORT -k $STATE -c listen_addresses=127.0.0.1" start
  fi
  "$BIN/pg_isready" -h 127.0.0.1 -p "$PGPORT" -t 30

  if [ -f "$STATE/parse-server.pid" ] && kill -0 "$(cat "$STATE/parse-server.pid")" 2>/dev/null && ready; then
    echo "parse-server already running on http://127.0.0.1:$PARSE_PORT/parse/"; return 0
  fi
  # each start begins with an empty database (seeded by server.js), so runs don't see each other's rows
  "$BIN/dropdb" -h 127.0.0.1 -p "$PGPORT" -U postgres --if-exists parse
  "$BIN/createdb" -h 127.0.0.1 -p "$PGPORT" -U postgres parse
  [ -d "$HERE/node_modules/parse-server" ] || (cd "$HERE" && npm ci --no-audit --no-fund)
  cd "$STATE" # uploaded files and parse-server's own log files go to $STATE/files, $STATE/logs
  DATABASE_URI="postgres://postgres@127.0.0.1:$PGPORT/parse" PARSE_PORT="$PARSE_PORT" \
    nohup node "$HERE/server.js" >"$STATE/parse-server.log" 2>&1 &
  echo $! >"$STATE/parse-server.pid"
  for i in $(seq 1 120); do
    if ready; then echo "parse-server ready on http://127.0.0.1:$PARSE_PORT/parse/ after ${i}x0.5s"; return 0; fi
    if ! kill -0 "$(cat "$STATE/parse-server.pid")" 2>/dev/null; then
      echo "parse-server died:"; cat "$STATE/parse-server.log"; return 1
    fi
    sleep 0.5
  done
  echo "parse-server not ready:"; cat "$STATE/parse-server.log"; return 1
}

stop() {
  if [ -f "$STATE/parse-server.pid" ]; then
    kill "$(cat "$STATE/parse-server.pid")" 2>/dev/null || true; rm -f "$STATE/parse-server.pid"
  fi
  if [ -f "$PGDATA/PG_VERSION" ]; then
    runuser -u postgres -- "$(pgbin)/pg_ctl" -D "$PGDATA" -m fast -w stop || true
  fi
}

case "${1:-}" in start) start ;; stop) stop ;; *) echo "usage: $0 start|stop"; exit 2 ;; esac
