#!/usr/bin/env bash
# Starts the stand-in servers of stubs/ on 127.0.0.1 and the program (stubs.host.Launcher) against them.
# The program runs in ./work (its conf/ is copied there on first start); the stand-ins stop when it exits.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
cp="$PWD/target/classes:$(cat target/cp.txt)"
java -cp "$cp" stubs.market.MarketUapBook > target/gateway.log 2>&1 & gateway=$!
java -cp "$cp" stubs.market.FrontServer > target/rest.log 2>&1 & rest=$!
trap 'kill $gateway $rest 2>/dev/null' EXIT
sleep 3
mkdir -p work
# the web clients' stand-in page, as each client's page (the screens load them from base.path, the working folder)
for page in cms-web/client xuncetech-web/client cms-report/client quote/index algo-web/index credit-web/index; do
	mkdir -p "work/web/${page%/*}" && cp stubs/src/main/resources/web/client.html "work/web/$page.html"
done
# the arbitrage gateway stand-in's JNI bridge, loaded by ObteNo.ObteNoJNI as ./ObteNo.dll (needs gcc)
jh="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -I"$jh/include" -I"$jh/include/linux" -o work/ObteNo.dll stubs/src/main/native/ObteNo.c || echo "ObteNo.dll not built: arbitrage calls will fail"
cd work
# JFoenix's picker skins (JFXTimePicker in 更新管理's version dialog) reach JavaFX internals through
# java.lang.reflect, which Java 17 opens only on request
java --add-opens java.base/java.lang.reflect=ALL-UNNAMED -cp "$cp" stubs.host.Launcher
