#!/usr/bin/env bash
# Starts the web UI: builds the war, fetches Apache Tomcat 7.0.109 through Maven, deploys the war
# at /webui with a context file that names the config directory, and starts Tomcat.
#   ./start.sh          build (unless SKIP_BUILD=1), then start
#   ./start.sh stop     stop everything this script started
# Ports: WEBUI_HTTP_PORT (default 18480), WEBUI_SHUTDOWN_PORT (18405), WEBUI_ERP_PORT (17150) for
# the ERP server stand-in, WEBUI_IDP_PORT (17160) for the identity provider stand-in and
# WEBUI_IFS_PORT (17170) for the identity federation service stand-in, which start first.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd)
RUN=${WEBUI_RUN_DIR:-$ROOT/target/run}
HTTP_PORT=${WEBUI_HTTP_PORT:-18480}
SHUTDOWN_PORT=${WEBUI_SHUTDOWN_PORT:-18405}
ERP_PORT=${WEBUI_ERP_PORT:-17150}
IDP_PORT=${WEBUI_IDP_PORT:-17160}
IFS_PORT=${WEBUI_IFS_PORT:-17170}
TOMCAT_VERSION=7.0.109
CATALINA_HOME=$RUN/apache-tomcat-$TOMCAT_VERSION
export CATALINA_PID=$RUN/tomcat.pid

stop() {
  if [ -f "$CATALINA_PID" ]; then
    "$CATALINA_HOME/bin/shutdown.sh" 10 -force >/dev/null 2>&1 || true
    rm -f "$CATALINA_PID"
  fi
  for pidfile in "$RUN"/*.standin.pid; do
    if [ -f "$pidfile" ]; then kill "$(cat "$pidfile")" 2>/dev/null || true; rm -f "$pidfile"; fi
  done
}

# Starts a stand-in server of stubs/ in the background: name, main class, arguments.
start_standin() {
  local name=$1; shift
  java -cp "$ROOT/target/classes:$ROOT/target/webui/WEB-INF/lib/*" "$@" > "$RUN/$name.log" 2>&1 &
  echo $! > "$RUN/$name.standin.pid"
}

if [ "${1:-}" = stop ]; then stop; exit 0; fi

stop
[ "${SKIP_BUILD:-}" = 1 ] || mvn -B -q package -DskipTests
mkdir -p "$RUN"
if [ ! -d "$CATALINA_HOME" ]; then
  mvn -B -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:$TOMCAT_VERSION:zip -DoutputDirectory="$RUN"
  (cd "$RUN" && unzip -q tomcat-$TOMCAT_VERSION.zip && rm tomcat-$TOMCAT_VERSION.zip)
  chmod +x "$CATALINA_HOME"/bin/*.sh
  sed -i -e "s/port=\"8005\"/port=\"$SHUTDOWN_PORT\"/" -e "s/port=\"8080\"/port=\"$HTTP_PORT\"/" \
         -e 's#<Connector port="8009"[^>]*/>##' "$CATALINA_HOME/conf/server.xml"
  rm -rf "$CATALINA_HOME/webapps/"{docs,examples,ROOT,host-manager}
  # The manager user of the shipped config's workbenchdeployer settings.
  sed -i 's#</tomcat-users>#<user username="manager" password="manager" roles="manager-script"/></tomcat-users>#' \
      "$CATALINA_HOME/conf/tomcat-users.xml"
fi

start_standin erp standin.erp.ErpServer "$ERP_PORT" "$ROOT/stubs/erp/users.xml"
start_standin idp standin.idp.IdpServer "$IDP_PORT" "$ROOT/stubs/idp/users.properties" "$RUN/idp.p12"
start_standin ifs standin.ifs.IfsServer "$IFS_PORT" "http://localhost:$IDP_PORT/idp.xml" "$ROOT/stubs/ifs/users.properties"

# The config directory: one environment and one logical id, pointing at this machine.
CONFIG=$RUN/config
if [ ! -f "$CONFIG/webuiProperties.xml" ]; then
  mkdir -p "$CONFIG"
  cp "$ROOT"/config/* "$CONFIG/"
  sed -i -e "s#<port>17150</port>#<port>$ERP_PORT</port>#" -e "s#<port>18480</port>#<port>$HTTP_PORT</port>#" \
      -e "s#localhost:17170/#localhost:$IFS_PORT/#" \
      "$CONFIG/webuiProperties.xml"
fi

rm -rf "$RUN/webui"
mkdir -p "$RUN/webui" && (cd "$RUN/webui" && unzip -q "$ROOT/target/webui.war")
mkdir -p "$CATALINA_HOME/conf/Catalina/localhost"
cat > "$CATALINA_HOME/conf/Catalina/localhost/webui.xml" <<XML
<Context docBase="$RUN/webui">
  <Parameter name="ConfigPath" value="$CONFIG" override="false"/>
  <Manager pathname=""/>
</Context>
XML

# GWT RPC serializes exceptions through reflection on java.lang.Throwable.
echo 'CATALINA_OPTS="$CATALINA_OPTS --add-opens=java.base/java.lang=ALL-UNNAMED"' > "$CATALINA_HOME/bin/setenv.sh"
"$CATALINA_HOME/bin/startup.sh" >/dev/null
for _ in $(seq 1 120); do
  if curl -s -o /dev/null "http://localhost:$HTTP_PORT/webui/servlet/nodecheck"; then
    echo "web UI started: http://localhost:$HTTP_PORT/webui/ (config $CONFIG, log $CATALINA_HOME/logs/catalina.out)"
    exit 0
  fi
  sleep 1
done
echo "web UI did not start; see $CATALINA_HOME/logs/catalina.out" >&2
exit 1
