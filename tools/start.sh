#!/bin/bash
# Starts the app under Robolectric with the backend stand-in (needs root for ports 80 and 443). Arguments are JVM options,
# e.g. -Dfacebook.account=kai@example.com for the Facebook account signed in on the phone.
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile
mvn -B -q dependency:build-classpath -DexcludeTypes=aar -Dmdep.outputFile=target/classpath.txt
exec tools/netns/bin/java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file=stubs/hosts \
	-Djavax.net.ssl.trustStore=target/backend-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit "$@" \
	-cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.norroza.start.Start
