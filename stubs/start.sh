#!/bin/bash
# Starts what the job server needs on this machine (run as root; safe to run again):
# MariaDB with database/user ccs and schema.sql, memcached, and the stand-ins
# stubs/StorageStub.java (cloud storage, port 18092) and stubs/PdmStub.java (PDM layout service, port 18091).
set -e
PATH=$PATH:/usr/sbin:/sbin
cd "$(dirname "$0")/.."
LOGS=/tmp/ccs-layout/logs
mkdir -p "$LOGS"

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { # wait_for NAME CHECK...
  local name=$1; shift
  for _ in $(seq 60); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done
  echo "$name did not start, see $LOGS" >&2; exit 1
}

missing=()
command -v mariadbd >/dev/null || missing+=(mariadb-server)
command -v memcached >/dev/null || missing+=(memcached)
command -v gs >/dev/null || missing+=(ghostscript)
if [ ${#missing[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq "${missing[@]}" >/dev/null
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >"$LOGS/mariadb-install.log" 2>&1
  mkdir -p /run/mysqld && touch "$LOGS/mariadb.log" && chown mysql:mysql /run/mysqld "$LOGS/mariadb.log"
  setsid mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 \
    --log-error="$LOGS/mariadb.log" </dev/null >/dev/null 2>&1 &
  wait_for MariaDB mariadb-admin ping --silent
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS ccs CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'ccs'@'localhost' IDENTIFIED BY 'ccs';
CREATE USER IF NOT EXISTS 'ccs'@'127.0.0.1' IDENTIFIED BY 'ccs';
GRANT ALL ON ccs.* TO 'ccs'@'localhost';
GRANT ALL ON ccs.* TO 'ccs'@'127.0.0.1';
SQL
mariadb -uroot ccs < src/main/resources/schema.sql

if ! answers 11211; then
  memcached -d -u memcache -l 127.0.0.1 -p 11211 </dev/null >"$LOGS/memcached.log" 2>&1
  wait_for memcached answers 11211
fi

for stub in StorageStub:18092 PdmStub:18091; do
  name=${stub%:*} port=${stub#*:}
  if ! answers "$port"; then
    setsid java "stubs/$name.java" </dev/null >"$LOGS/$name.log" 2>&1 &
    wait_for "$name" answers "$port"
  fi
done
