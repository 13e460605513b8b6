#!/usr/bin/env bash
# Starts a throwaway PostgreSQL cluster for the tests and a local server: installs Debian's
# postgresql package when it is missing, creates the cluster in $TALRETRO_PG_DIR (default
# /tmp/talretro-pg), starts it on 127.0.0.1 with a free port of its own and prints the connection
# settings as export lines, so that:   eval "$(bin/local-postgres.sh)"
# A cluster already running in that folder is reused. "bin/local-postgres.sh stop" stops it.
# Everything but the export lines goes to stderr.
set -euo pipefail

DIR="${TALRETRO_PG_DIR:-/tmp/talretro-pg}"
DB_USER=talretro
DB_PASSWORD=talretro
DB_NAME=talretro

log() { echo "local-postgres: $*" >&2; }

bindir() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }

if [ -z "$(bindir)" ]; then
    log "installing PostgreSQL"
    export DEBIAN_FRONTEND=noninteractive
    apt-get update >&2
    apt-get install -y postgresql >&2
fi
BIN="$(bindir)"

# initdb and postgres refuse to run as root: run them as the postgres user of the package.
as_owner() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

if [ "${1:-start}" = stop ]; then
    [ -f "$DIR/data/postmaster.pid" ] && as_owner "$BIN/pg_ctl" -D "$DIR/data" -m fast -w stop >&2
    exit 0
fi

mkdir -p "$DIR"
[ "$(id -u)" = 0 ] && chown postgres: "$DIR"

if [ ! -f "$DIR/data/PG_VERSION" ]; then
    log "creating the cluster in $DIR/data"
    echo "$DB_PASSWORD" > "$DIR/pwfile"
    [ "$(id -u)" = 0 ] && chown postgres: "$DIR/pwfile"
    as_owner "$BIN/initdb" -D "$DIR/data" -U "$DB_USER" --pwfile="$DIR/pwfile" -E UTF8 --locale=C.UTF-8 \
        --auth-local=trust --auth-host=scram-sha-256 >&2
    rm -f "$DIR/pwfile"
fi

if as_owner "$BIN/pg_ctl" -D "$DIR/data" status >/dev/null 2>&1; then
    PORT="$(sed -n 4p "$DIR/data/postmaster.pid")"
    log "reusing the cluster running on port $PORT"
else
    PORT=55432
    while (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; do PORT=$((PORT + 1)); done
    log "starting the cluster on 127.0.0.1:$PORT"
    as_owner "$BIN/pg_ctl" -D "$DIR/data" -l "$DIR/server.log" -w \
        -o "-c listen_addresses=127.0.0.1 -p $PORT -k $DIR" start >&2
fi

if [ -z "$(as_owner "$BIN/psql" -h "$DIR" -p "$PORT" -U "$DB_USER" -d postgres -Atc \
        "select 1 from pg_database where datname = '$DB_NAME'")" ]; then
    as_owner "$BIN/createdb" -h "$DIR" -p "$PORT" -U "$DB_USER" "$DB_NAME" >&2
fi

echo "export PGHOST=127.0.0.1"
echo "export PGPORT=$PORT"
echo "export PGUSER=$DB_USER"
echo "export PGPASSWORD=$DB_PASSWORD"
echo "export PGDATABASE=$DB_NAME"
