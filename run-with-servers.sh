#!/bin/bash
# Starts what the app talks to, runs the given command, then stops them again:
# PostgreSQL 15 (Debian's "main" cluster) with parse-server on 127.0.0.1:1337, and the content
# server stand-in (stubs/content-server) on 127.0.0.1:8089, which the JVM reaches as its HTTP proxy.
set -e
cd "$(dirname "$0")"
pg_ctlcluster 15 main start 2>/dev/null || pg_ctlcluster 15 main status >/dev/null
runuser -u postgres -- psql -q -c "DO \$\$BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'parse') THEN CREATE ROLE parse LOGIN SUPERUSER PASSWORD 'parse'; END IF; END\$\$;"
runuser -u postgres -- psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'hijikatakun'" | grep -q 1 \
    || runuser -u postgres -- createdb -O parse hijikatakun
mkdir -p target
parse/node_modules/.bin/parse-server --appId hijikatakun --clientKey hijikatakun-client \
    --masterKey hijikatakun-master --databaseURI postgres://parse:parse@127.0.0.1:5432/hijikatakun \
    --serverURL http://127.0.0.1:1337/parse --host 127.0.0.1 --port 1337 \
    --allowClientClassCreation true --cloud parse/cloud/main.js --logsFolder target/parse-logs > target/parse-server.log 2>&1 &
parse_pid=$!
node stubs/content-server/server.js > target/content-server.log 2>&1 &
content_pid=$!
trap 'kill $parse_pid $content_pid 2>/dev/null' EXIT
for i in $(seq 1 60); do
    curl -sf http://127.0.0.1:1337/parse/health >/dev/null && curl -sf -x 127.0.0.1:8089 http://content.example/images/coma4.png >/dev/null && break
    sleep 1
done
curl -sf http://127.0.0.1:1337/parse/health >/dev/null || { cat target/parse-server.log; exit 1; }
"$@"
