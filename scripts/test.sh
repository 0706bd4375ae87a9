#!/usr/bin/env bash
# Starts MariaDB, then builds every module and runs all tests; the tests start the stand-ins.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/mariadb.sh
mvn -B install
