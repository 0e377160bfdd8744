#!/usr/bin/env bash
# Starts the project's own MariaDB (Debian's mariadb-server) on localhost:3307, the port that
# quartz.properties names, with its data in .mariadb/, then creates the database and user of
# quartz.properties and loads the schema. A second run finds the server up and changes nothing.
set -eu
export PATH="$PATH:/usr/sbin"
cd "$(dirname "$0")/.."
DATA="$PWD/.mariadb"
SOCK="$DATA/mariadb.sock"
SQL="mariadb --no-defaults --socket=$SOCK -uroot"
up() { mariadb-admin --no-defaults --socket="$SOCK" -uroot ping >/dev/null 2>&1; }

if ! up; then
  if [ ! -d "$DATA/mysql" ]; then
    mkdir -p "$DATA"
    mariadb-install-db --no-defaults --datadir="$DATA" --user="$(id -un)" \
      --lower-case-table-names=1 >"$DATA/install.log"
  fi
  setsid mariadbd --no-defaults --datadir="$DATA" --socket="$SOCK" --port=3307 \
    --bind-address=127.0.0.1 --lower-case-table-names=1 --user="$(id -un)" \
    --pid-file="$DATA/mariadb.pid" --log-error="$DATA/error.log" </dev/null >/dev/null 2>&1 &
  for i in $(seq 60); do
    up && break
    [ "$i" = 60 ] && { cat "$DATA/error.log"; exit 1; }
    sleep 1
  done
fi

$SQL <<'SQL'
CREATE DATABASE IF NOT EXISTS timerplatform CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'timer'@'localhost' IDENTIFIED BY 'timerpass';
CREATE USER IF NOT EXISTS 'timer'@'127.0.0.1' IDENTIFIED BY 'timerpass';
GRANT ALL ON timerplatform.* TO 'timer'@'localhost';
GRANT ALL ON timerplatform.* TO 'timer'@'127.0.0.1';
SQL
$SQL timerplatform < src/main/resources/schema.sql
echo "MariaDB is up on localhost:3307, database timerplatform"
