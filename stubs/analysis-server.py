#!/usr/bin/env python3
"""Stand-in for NeuralMail's analysis server, on 127.0.0.1.

POST /analyze takes {"subject": ..., "body": ...} and answers {"label": ...}, computed from the
words of that subject and body by the rules below; anything else gets an HTTP error.
Usage: python3 stubs/analysis-server.py [port]   (default 8765)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

# The first rule with a word in the text gives the label; none gives "normal".
RULES = [
    ("phishing", ("verify your account", "your password", "suspended", "confirm your identity")),
    ("spam", ("winner", "prize", "free offer", "unsubscribe")),
    ("important", ("urgent", "deadline", "invoice", "report")),
]


def label(subject, body):
    text = f"{subject}\n{body}".lower()
    return next((name for name, words in RULES if any(w in text for w in words)), "normal")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/analyze":
            return self.send_error(404)
        try:
            mail = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            answer = json.dumps({"label": label(str(mail["subject"]), str(mail["body"]))}).encode()
        except (ValueError, KeyError, TypeError):
            return self.send_error(400, "expected JSON with subject and body")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
