#!/usr/bin/env bash
# Stand-in for NeuralMail's mail server: GreenMail standalone, a real IMAP/SMTP server served by
# Maven Central, with user alice / secret (alice@acme-post.example), IMAPS on 993 and SMTP on the
# port given (default 2525; starttls-front.py on 587 puts STARTTLS before it, which GreenMail lacks)
# at 127.0.0.1 (ports below 1024 need root), the seed mail under stubs/mail/ and the TLS key
# stubs/mail-server.p12 (password changeit), made with:
#   keytool -genkeypair -alias mail -keyalg RSA -keysize 2048 -validity 36500 -dname CN=acme-post.example
#     -ext san=dns:acme-post.example,dns:imap.acme-post.example,dns:mail.acme-post.example
#     -storetype PKCS12 -keystore mail-server.p12 -storepass changeit
# The app reaches it through stubs/hosts and that key as its trust store (see pom.xml).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
repo=${MAVEN_REPO:-$HOME/.m2/repository}
jar=$repo/com/icegreen/greenmail-standalone/2.1.13/greenmail-standalone-2.1.13.jar
[ -f "$jar" ] || mvn -q dependency:get -Dartifact=com.icegreen:greenmail-standalone:2.1.13 -Dmaven.repo.local="$repo"
exec java -Dgreenmail.imaps.hostname=127.0.0.1 -Dgreenmail.imaps.port=993 \
  -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port="${1:-2525}" \
  -Dgreenmail.users=alice:secret@acme-post.example -Dgreenmail.preload.dir="$here/mail" \
  -Dgreenmail.tls.keystore.file="$here/mail-server.p12" -Dgreenmail.tls.keystore.password=changeit \
  -jar "$jar"
