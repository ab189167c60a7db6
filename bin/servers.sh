#!/usr/bin/env bash
# Installs what is missing and starts MariaDB, Redis, memcached and Tarantool on localhost.
# Idempotent: a server that already answers is left as it is.
set -e
cd "$(dirname "$0")/.."
up() { (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_up() { for _ in $(seq 60); do up "$1" && return; sleep 1; done; echo "port $1 did not open" >&2; exit 1; }
missing=""
for p in mysqld_safe:mariadb-server redis-server:redis-server memcached:memcached tarantool:tarantool; do
  command -v "${p%%:*}" >/dev/null || missing="$missing ${p#*:}"
done
if [ -n "$missing" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi
up 3306 || { (mysqld_safe --user=mysql >/dev/null 2>&1 &); wait_up 3306; }
up 6379 || redis-server --daemonize yes >/dev/null
up 11211 || memcached -d -u root -l 127.0.0.1
mkdir -p /tmp/rest-tarantool
up 3301 || (cd /tmp/rest-tarantool && nohup tarantool "$OLDPWD/src/main/resources/tarantool.lua" >tarantool.log 2>&1 &)
wait_up 6379; wait_up 11211; wait_up 3301
for _ in $(seq 30); do mariadb -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
mariadb -e "CREATE DATABASE IF NOT EXISTS rest;
  CREATE USER IF NOT EXISTS 'rest'@'localhost' IDENTIFIED BY 'rest'; GRANT ALL ON rest.* TO 'rest'@'localhost';
  CREATE USER IF NOT EXISTS 'rest'@'127.0.0.1' IDENTIFIED BY 'rest'; GRANT ALL ON rest.* TO 'rest'@'127.0.0.1';"
mariadb rest < src/main/resources/sasaccounts.sql
echo "servers up: mariadb 3306, redis 6379, memcached 11211, tarantool 3301"
