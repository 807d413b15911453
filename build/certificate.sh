#!/bin/bash
# Makes the self-signed certificate the stand-in server's https hosts use; the test JVMs trust it.
set -e
cd "$(dirname "$0")/.."
K=$1/stand-in.p12
[ -f $K ] && [ $K -nt stubs/hosts ] && exit 0
mkdir -p $1 && rm -f $K
SAN=$(grep -v '^#' stubs/hosts | awk 'NF >= 2 {printf "%sdns:%s", (n++ ? "," : ""), $2}')
keytool -genkeypair -alias standin -keyalg RSA -validity 3650 -dname CN=stand-in -ext "SAN=$SAN" \
    -storetype PKCS12 -keystore $K -storepass "$2" -keypass "$2" >/dev/null 2>&1
