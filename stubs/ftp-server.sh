#!/usr/bin/env bash
# Stand-in for the statistics FTP server that "send log" uploads to: Debian's pyftpdlib
# (apt-get install python3-pyftpdlib) on 127.0.0.1, port 21 by default, user FTP_USER with
# password FTP_PASSWORD, serving a folder that holds Chronos/. Usage: stubs/ftp-server.sh [dir] [port]
set -eu
root="${1:-/tmp/chronos-ftp}"
mkdir -p "$root/Chronos"
exec /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p "${2:-21}" -u FTP_USER -P FTP_PASSWORD -d "$root" -w
