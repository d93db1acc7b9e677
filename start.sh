#!/usr/bin/env bash
# Starts the app under Robolectric (after the build) against the stand-ins in stubs/: plugin calls
# one a line on standard input, the bridge's answers one a line on standard output.
cd "$(dirname "$0")"
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=stubs/stub.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/classpath)" fm.dharma1937.radio.Start
