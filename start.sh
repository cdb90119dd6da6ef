#!/bin/sh
# Starts the stand-in server and the app under Robolectric; type commands (help lists them).
# A file of commands may be piped in: ./start.sh < commands.txt
# The stand-in server alone: ./start.sh server [PORT]
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test >&2
REPO=$(mvn -B -q help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed 's/\x1b\[[0-9;]*m//g')
if [ "$1" = server ]; then
  exec java -cp "target/test-classes:$(cat target/test-classpath.txt)" stubs.server.StandInServer ${2:-0}
fi
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true \
  -Drobolectric.dependency.dir="$REPO/org/robolectric/android-all/15-robolectric-14663667-2" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore com.fenneren.btv.Start
