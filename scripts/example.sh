#!/usr/bin/env bash
# Starts MariaDB, the OSS/STS stand-in (port 9000), the XXL-JOB admin stand-in (port 8080) and the
# example application, which prints what it did and ends; the stand-ins stop with this script.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/mariadb.sh
mvn -q -B install -DskipTests
CP=stubs/servers/target/classes
java -Doss.port=9000 -Doss.access-key=example-ak -Doss.public-buckets=pub -cp "$CP" cn.melnorio.standin.OssStandIn &
OSS_PID=$!
java -Dxxl.port=8080 -Dxxl.username=admin -Dxxl.password=123456 -cp "$CP" cn.melnorio.standin.XxlAdminStandIn &
XXL_PID=$!
trap 'kill $OSS_PID $XXL_PID' EXIT
sleep 2
java -Daliyuncs.sdk.httpclient=cn.melnorio.standin.StsStandInHttpClient -Dsts.stand-in.url=http://127.0.0.1:9000 \
    -jar example/target/example.jar
