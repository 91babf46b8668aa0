#!/bin/sh
# Makes the keys of the stand-in connector and of its test client with keytool, valid for 100 years.
# Run from this folder. All stores and keys use the password changeit.
#   connector.p12        the stand-in's key; its certificate names localhost and 127.0.0.1
#   connector.cer        the stand-in's certificate (DER), for a client to trust
#   client.p12           the client certificate with its key, for TIConnectorConfiguration
#   connector-trust.p12  the client certificate that the stand-in trusts
set -e
rm -f connector.p12 connector.cer client.p12 client.cer connector-trust.p12
keytool -genkeypair -alias connector -keyalg RSA -keysize 2048 -validity 36500 \
    -dname "CN=localhost, O=Connector Stand-In" -ext san=dns:localhost,ip:127.0.0.1 \
    -storetype PKCS12 -keystore connector.p12 -storepass changeit
keytool -exportcert -alias connector -keystore connector.p12 -storepass changeit -file connector.cer
keytool -genkeypair -alias client -keyalg RSA -keysize 2048 -validity 36500 \
    -dname "CN=Practice Client, O=Connector Stand-In" -storetype PKCS12 -keystore client.p12 -storepass changeit
keytool -exportcert -alias client -keystore client.p12 -storepass changeit -file client.cer
keytool -importcert -noprompt -alias client -file client.cer \
    -storetype PKCS12 -keystore connector-trust.p12 -storepass changeit
rm client.cer
