#!/bin/sh
# Part of the stand-in for the Oracle server: readies this machine for the tests and the example.
# Installs MariaDB and Xvfb when they are missing, starts MariaDB, creates the database desksign
# and its user, loads the table (Oracle DDL, under sql_mode=ORACLE) and Oracle's empty_clob().
# Safe to run again.
set -e
cd "$(dirname "$0")/.."
packages=""
command -v mariadbd >/dev/null || packages="$packages mariadb-server"
command -v xvfb-run >/dev/null || packages="$packages xvfb"
if [ -n "$packages" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $packages
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS desksign;
    CREATE USER IF NOT EXISTS 'desksign'@'localhost' IDENTIFIED BY 'desksign';
    GRANT ALL ON desksign.* TO 'desksign'@'localhost';"
mariadb desksign -e "CREATE OR REPLACE FUNCTION empty_clob() RETURNS LONGTEXT RETURN '';"
if [ -z "$(mariadb desksign -N -e "SHOW TABLES LIKE 'epos_transaction_signature'")" ]; then
    mariadb --init-command="SET sql_mode=ORACLE" desksign < src/main/resources/epos_transaction_signature.sql
fi
