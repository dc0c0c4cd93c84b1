#!/bin/bash
# Creates (or re-creates) the till's local Firebird 3 database from
# src/main/resources/db/schema.sql and seed.sql.
#
# Run as root on a machine with the Debian packages firebird3.0-server and
# firebird3.0-utils installed. It
#  - starts the Firebird server if it is not running,
#  - makes sure SYSDBA's password is "masterkey" (a fresh Debian install puts a random one
#    in /etc/firebird/3.0/SYSDBA.password),
#  - drops the database if it exists and creates it again, owned by the server,
#  - stops with a non-zero exit status on any SQL error.
#
# Environment: DB_FILE (default /var/lib/firebird/3.0/data/jpos.fdb), DB_HOST (default localhost).
set -euo pipefail

DB_FILE=${DB_FILE:-/var/lib/firebird/3.0/data/jpos.fdb}
DB_HOST=${DB_HOST:-localhost}
DB_USER=SYSDBA
DB_PASSWORD=masterkey
PWFILE=/etc/firebird/3.0/SYSDBA.password

HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
SQLDIR=$HERE/../src/main/resources/db

ISQL=isql-fb
command -v $ISQL >/dev/null || ISQL=isql

die() { echo "create-db: $*" >&2; exit 1; }

# can SYSDBA log in to the server with this password?
login_ok() {
    fbsvcmgr "$DB_HOST:service_mgr" user "$DB_USER" password "$1" info_server_version >/dev/null 2>&1
}

# runs isql on a database with the given password; SQL on stdin or with -i; fails on any error
run_isql() {
    local pw=$1; shift
    local out rc=0
    out=$($ISQL -q -bail -ch UTF8 -user "$DB_USER" -password "$pw" "$@" 2>&1) || rc=$?
    [ -n "$out" ] && echo "$out"
    if [ $rc -ne 0 ] || grep -q -E 'Statement failed|SQLSTATE|^Dynamic SQL Error|Use CONNECT or CREATE DATABASE' <<<"$out"; then
        return 1
    fi
}

# 1. the server
if ! /etc/init.d/firebird3.0 status >/dev/null 2>&1; then
    echo "create-db: starting the Firebird server"
    /etc/init.d/firebird3.0 start
fi
up=0
for i in $(seq 1 30); do
    answer=$(fbsvcmgr "$DB_HOST:service_mgr" user "$DB_USER" password "$DB_PASSWORD" info_server_version 2>&1 || true)
    if grep -q -E 'Server version|user name and password' <<<"$answer"; then
        up=1; break
    fi
    sleep 1
done
[ $up = 1 ] || die "the Firebird server does not answer on $DB_HOST"

# 2. SYSDBA's password
PW=$DB_PASSWORD
if ! login_ok "$PW"; then
    [ -r "$PWFILE" ] || die "SYSDBA's password is not $DB_PASSWORD and $PWFILE is missing"
    ISC_PASSWORD=
    # shellcheck disable=SC1090
    . "$PWFILE"
    PW=$ISC_PASSWORD
    login_ok "$PW" || die "cannot log in as SYSDBA with $DB_PASSWORD nor with the password in $PWFILE"
fi

# 3. drop the old database
if [ -e "$DB_FILE" ]; then
    echo "create-db: dropping $DB_FILE"
    echo "DROP DATABASE;" | run_isql "$PW" "$DB_HOST:$DB_FILE" || die "cannot drop $DB_FILE (is a till still connected?)"
    rm -f "$DB_FILE"
fi
DB_DIR=$(dirname "$DB_FILE")
if [ ! -d "$DB_DIR" ]; then
    mkdir -p "$DB_DIR"
    chown firebird:firebird "$DB_DIR" 2>/dev/null || true
fi

# 4. create it through the server, so the server owns the file
echo "create-db: creating $DB_FILE"
echo "CREATE DATABASE '$DB_HOST:$DB_FILE' USER '$DB_USER' PASSWORD '$PW' PAGE_SIZE 8192 DEFAULT CHARACTER SET UTF8;" \
    | run_isql "$PW" || die "cannot create $DB_FILE"

if [ "$PW" != "$DB_PASSWORD" ]; then
    echo "create-db: setting SYSDBA's password to $DB_PASSWORD"
    printf "ALTER USER %s PASSWORD '%s';\nCOMMIT;\n" "$DB_USER" "$DB_PASSWORD" \
        | run_isql "$PW" "$DB_HOST:$DB_FILE" || die "cannot change SYSDBA's password"
    if [ -w "$PWFILE" ]; then
        sed -i "s/^ISC_PASSWORD=.*/ISC_PASSWORD=\"$DB_PASSWORD\"/" "$PWFILE"
    fi
    login_ok "$DB_PASSWORD" || die "SYSDBA's password change did not take"
fi

# 5. the schema, then the seed rows
for f in schema.sql seed.sql; do
    echo "create-db: running $f"
    run_isql "$DB_PASSWORD" "$DB_HOST:$DB_FILE" -i "$SQLDIR/$f" || die "$f failed"
done

echo "create-db: $DB_HOST:$DB_FILE is ready"
