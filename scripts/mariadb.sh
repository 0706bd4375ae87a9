#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it on this machine and makes
# the user and databases that the tests and the example use.
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
for db in wjee wjee_slave_a wjee_slave_b; do
    mariadb -e "CREATE DATABASE IF NOT EXISTS $db"
done
mariadb -e "CREATE USER IF NOT EXISTS 'wjee'@'localhost' IDENTIFIED BY 'wjee'; GRANT ALL ON \`wjee%\`.* TO 'wjee'@'localhost'"
