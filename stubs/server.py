"""A stand-in for the user's own media server, used by the README and the tests."""
import hashlib, json, math, os, re, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

KEYS = set(sys.argv[2:])
LIBRARY = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "library.json")))
TITLES = {t["id"]: t for t in LIBRARY}
FILES = {e["id"]: e for t in LIBRARY for e in t["episodes"]}
PROGRESS, DEVICES = {}, {}
RATE = 8000
# One period of a 400 Hz tone as 8-bit unsigned samples.
WAVE = bytes(128 + int(60 * math.sin(2 * math.pi * i / 20)) for i in range(20))


def png(path):
    rgb = hashlib.md5(path.encode()).digest()[:3]
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\0" + rgb * 40) * 60
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 40, 60, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def wav_header(size):
    return (b"RIFF" + struct.pack("<I", 36 + size) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8) + b"data" + struct.pack("<I", size))


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, code, body=b"", kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def json(self, value):
        self.send(200, json.dumps(value).encode())

    def route(self):
        url = urlsplit(self.path)
        if not KEYS.intersection(parse_qs(url.query).get("key", [])):
            return self.send(401, b"Unknown device key", "text/plain")
        parts = url.path.strip("/").split("/", 2)
        name, arg = (parts + [None, None])[1:3] if parts[0] == "api" else (None, None)
        if self.command == "POST":
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            except ValueError:
                return self.send(400, b"Bad JSON", "text/plain")
            if name == "progress" and arg is None:
                PROGRESS[body["id"]] = {k: body.get(k) for k in ("positionSeconds", "durationSeconds")}
                return self.json({})
            if name == "heartbeat" and arg is None:
                DEVICES[body.get("deviceId")] = body
                return self.json({})
        elif name == "library" and arg is None:
            return self.json([dict({k: v for k, v in t.items() if k != "episodes"},
                                   **({"episodeCount": len(t["episodes"])} if t["type"] == "series" else {}))
                              for t in LIBRARY])
        elif name == "media" and arg in TITLES:
            return self.json({k: v for k, v in TITLES[arg].items() if k != "addedAt"})
        elif name == "images" and arg:
            return self.send(200, png(arg), "image/png")
        elif name == "progress" and arg:
            return self.json(PROGRESS.get(arg, {"positionSeconds": 0}))
        elif name == "devices" and arg is None:
            return self.json(list(DEVICES.values()))
        elif name == "stream" and arg in FILES:
            return self.stream(int(FILES[arg]["durationSeconds"] * RATE))
        self.send(404, b"Not found", "text/plain")

    def stream(self, size):
        total = 44 + size
        start, end = 0, total - 1
        m = re.match(r"bytes=(\d+)-(\d*)$", self.headers.get("Range", ""))
        if m:
            start, end = int(m[1]), min(int(m[2] or end), end)
            if start > end:
                return self.send(416, b"Bad range", "text/plain")
        self.send_response(206 if m else 200)
        for h in [("Content-Type", "audio/wav"), ("Accept-Ranges", "bytes"), ("Content-Length", end - start + 1)] + (
                [("Content-Range", "bytes %d-%d/%d" % (start, end, total))] if m else []):
            self.send_header(h[0], str(h[1]))
        self.end_headers()
        head, pos = wav_header(size), start
        while pos <= end:
            if pos < 44:
                data = head[pos:end + 1]
            else:
                n = min(65536, end + 1 - pos)
                off = (pos - 44) % 20
                data = (WAVE * (n // 20 + 2))[off:off + n]
            self.wfile.write(data)
            pos += len(data)

    def do_GET(self):
        try:
            self.route()
        except (BrokenPipeError, ConnectionResetError):
            pass

    do_POST = do_GET


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("Stub media server listening on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
