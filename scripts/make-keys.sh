#!/usr/bin/env bash
# Makes the keys and certificates of the sample parties for signing and HTTPS, in folder $1
# (default target/keys), all with the password $2 (default changeit):
#   msh.jks        JKS keystore (and truststore) with the keys of urn:partyA (alias partya) and
#                  urn:partyB (alias partyb), certificates for host localhost
#   signPri.key    partya's private key as encrypted PKCS#8 (DER), for payload signing (SignatureUtil)
#   signCert.der   partya's certificate (DER)
set -euo pipefail
dir=${1:-target/keys}
pass=${2:-changeit}
mkdir -p "$dir"
rm -f "$dir/msh.jks" "$dir/partya.p12" "$dir/signPri.key" "$dir/signCert.der"
for party in partya partyb; do
  keytool -genkeypair -noprompt -storetype JKS -keystore "$dir/msh.jks" -storepass "$pass" -keypass "$pass" \
    -alias "$party" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost, OU=$party" -ext SAN=dns:localhost
done
keytool -importkeystore -noprompt -srckeystore "$dir/msh.jks" -srcstorepass "$pass" -srcalias partya \
  -destkeystore "$dir/partya.p12" -deststoretype PKCS12 -deststorepass "$pass" -destkeypass "$pass"
openssl pkcs12 -in "$dir/partya.p12" -passin "pass:$pass" -nocerts -nodes \
  | openssl pkcs8 -topk8 -v2 aes-128-cbc -outform DER -passout "pass:$pass" -out "$dir/signPri.key"
keytool -exportcert -keystore "$dir/msh.jks" -storepass "$pass" -alias partya -file "$dir/signCert.der"
rm -f "$dir/partya.p12"
