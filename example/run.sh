#!/usr/bin/env bash
# Runs example/SessionExample.java against a ZooKeeper on 127.0.0.1:2181 (the address in the
# shipped bizsession.properties) and a password-protected redis-server, both started here and
# stopped at the end.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
work=$(mktemp -d)
java -cp "$cp" -Dzookeeper.admin.enableServer=false org.apache.zookeeper.server.ZooKeeperServerMain \
  2181 "$work" > "$work/zookeeper.log" 2>&1 &
zk=$!
redis-server --port 6390 --bind 127.0.0.1 --requirepass example-pwd --save "" --appendonly no \
  > "$work/redis.log" 2>&1 &
redis=$!
trap 'kill $zk $redis; wait; rm -rf "$work"' EXIT
for port in 2181 6390; do
  until (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do sleep 0.2; done
done
java -cp "$cp" example/SessionExample.java 127.0.0.1:2181 6390 example-pwd
