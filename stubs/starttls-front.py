#!/usr/bin/env python3
"""STARTTLS front for the mail server stand-in, on 127.0.0.1.

GreenMail offers no STARTTLS on SMTP. This listens on the submission port, answers EHLO with
STARTTLS, takes TLS with the stand-in's key (mail-server.pem, the key of mail-server.p12, made
with `openssl pkcs12 -in mail-server.p12 -nodes`) and then relays the session to GreenMail's own
SMTP port, whose greeting it drops since the client already had one.
Usage: python3 stubs/starttls-front.py LISTEN_PORT GREENMAIL_SMTP_PORT   (587 2525 in the tests)
"""
import socket
import socketserver
import ssl
import sys
import threading
from pathlib import Path

TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(Path(__file__).with_name("mail-server.pem"))


def pipe(source, target):
    try:
        while data := source.recv(65536):
            target.sendall(data)
    except OSError:
        pass
    # Either side ending ends the session; shutdown also wakes the other direction's recv.
    for end in (source, target):
        try:
            end.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass


class Front(socketserver.StreamRequestHandler):
    def handle(self):
        self.wfile.write(b"220 acme-post.example ESMTP\r\n")
        while (line := self.rfile.readline()) and line.strip().upper() != b"STARTTLS":
            if line[:4].upper() == b"EHLO":
                self.wfile.write(b"250-acme-post.example\r\n250 STARTTLS\r\n")
            else:
                self.wfile.write(b"530 Must issue a STARTTLS command first\r\n")
        if not line:
            return
        self.wfile.write(b"220 Ready to start TLS\r\n")
        with TLS.wrap_socket(self.request, server_side=True) as client, \
                socket.create_connection(("127.0.0.1", int(sys.argv[2]))) as server:
            server.makefile("rb", buffering=0).readline()
            threading.Thread(target=pipe, args=(server, client), daemon=True).start()
            pipe(client, server)


if __name__ == "__main__":
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    with socketserver.ThreadingTCPServer(("127.0.0.1", int(sys.argv[1])), Front) as front:
        front.serve_forever()
