#!/bin/bash
# Installs MariaDB when missing, starts it, and makes the databases pelrabex and pelrabex_test
# (user pelrabex, password pelrabex) with the schema.
set -e
cd "$(dirname "$0")"
if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
for db in pelrabex pelrabex_test; do
    mysql -e "CREATE DATABASE IF NOT EXISTS $db;
        CREATE USER IF NOT EXISTS 'pelrabex'@'localhost' IDENTIFIED BY 'pelrabex';
        GRANT ALL ON $db.* TO 'pelrabex'@'localhost';"
    mysql "$db" < src/main/resources/schema.sql
done
