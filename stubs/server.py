#!/usr/bin/env python3
"""Stand-in servers for the Viplus player (stub, Python 3 standard library only).

It replaces two outside servers that cannot be had here:
  * the IPTV provider's Xtream-codes server: player_api.php (login, categories, streams,
    vod/series info, short EPG), get.php (the same catalog as an M3U playlist), the stream
    URLs /live|movie|series/user/pass/id.ext and channel logos /logo/id.png; a live channel is a
    short run of MPEG-TS null packets, a film or an episode a WAV of silence that lasts
    FILM_SECONDS (8 kHz mono 8-bit PCM), so a player learns its duration and can seek in it;
  * the provider's panel: /api/lists?mac=... (the lists registered for a device MAC) and
    /api/version (the latest app version) with its APK at /update.apk.
Every answer is computed from data.json (catalog and accounts) and panel.json (what the
provider registered), both re-read on each request. "{self}" in panel.json stands for this
server's own address.

  python3 stubs/server.py [--port 8090] [--data DIR]     serve (port 0 picks a free one)
  python3 stubs/server.py register MAC [--data DIR]      register the demo lists for MAC
"""
import json, os, struct, sys, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote_plus, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = HERE
TS_PACKET = b"\x47\x1f\xff\x10" + b"\xff" * 184  # an MPEG-TS null packet
FILM_SECONDS = 600


def wav(seconds, rate=8000):
    """A WAV of silence: RIFF header, then 8-bit unsigned PCM samples at their midpoint."""
    n = seconds * rate
    return (b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
            + b"data" + struct.pack("<I", n) + b"\x80" * n)


FILM = wav(FILM_SECONDS)  # every film and episode


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def png(rgb):
    """A 16x16 PNG of one colour."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\x00" + bytes(rgb) * 16 for _ in range(16))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def send(self, code, body, ctype="application/json"):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode()
        try:
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        except ConnectionError:  # the client hung up, as a player does to seek or stop
            pass

    def do_GET(self):
        u = urlsplit("http://x" + ("/" + self.path.lstrip("/")))
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        self.me = "http://" + (self.headers.get("Host") or "127.0.0.1")
        data = load("data.json")
        parts = [p for p in u.path.split("/") if p]
        try:
            if u.path == "/player_api.php":
                return self.api(data, q)
            if u.path == "/get.php":
                return self.m3u(data, q)
            if u.path == "/api/lists":
                lists = load("panel.json").get("lists", {}).get(q.get("mac", "").upper(), [])
                return self.send(200, json.loads(json.dumps(lists).replace("{self}", self.me)))
            if u.path == "/api/version":
                v = load("panel.json")["version"]
                return self.send(200, {"code": v["code"], "name": v["name"], "apk": self.me + "/update.apk"})
            if u.path == "/update.apk":
                with open(os.path.join(DATA, load("panel.json")["version"]["file"]), "rb") as f:
                    return self.send(200, f.read(), "application/vnd.android.package-archive")
            if len(parts) == 2 and parts[0] == "logo":
                n = int(parts[1].split(".")[0])
                return self.send(200, png(((n * 67) % 256, (n * 131) % 256, (n * 29) % 256)), "image/png")
            if len(parts) == 4 and parts[0] in ("live", "movie", "series"):
                return self.stream(data, parts)
        except (KeyError, ValueError, OSError, StopIteration) as e:
            return self.send(500, {"error": str(e)})
        self.send(404, {"error": "not found"})

    def account(self, data, user, pw):
        return next((a for a in data["accounts"] if a["username"] == user and a["password"] == pw), None)

    def api(self, data, q):
        acc = self.account(data, q.get("username"), q.get("password"))
        if acc is None:
            return self.send(200, {"user_info": {"auth": 0}})
        action = q.get("action", "")
        cat = q.get("category_id")
        if action == "":
            return self.send(200, {"user_info": {"username": acc["username"], "password": acc["password"], "auth": 1,
                                                 "status": acc["status"], "exp_date": str(acc["exp_date"])},
                                   "server_info": {"url": self.me, "timestamp_now": int(time.time())}})
        for k in ("live", "vod", "series"):
            if action == "get_%s_categories" % k:
                return self.send(200, data["%s_categories" % k])
        if action in ("get_live_streams", "get_vod_streams", "get_series"):
            k = {"get_live_streams": "live", "get_vod_streams": "vod", "get_series": "series"}[action]
            return self.send(200, [self.row(k, i) for i in data[k] if cat is None or i["category_id"] == cat])
        if action == "get_vod_info":
            v = next(i for i in data["vod"] if str(i["stream_id"]) == q["vod_id"])
            info = {k: v.get(k, "") for k in ("name", "plot", "genre", "releasedate", "duration", "rating",
                                               "cast", "director", "youtube_trailer")}
            info.update(movie_image=self.me + "/logo/%s.png" % v["stream_id"],
                        backdrop_path=[self.me + "/logo/%s.png" % (v["stream_id"] + 1)])
            return self.send(200, {"info": info, "movie_data": {"stream_id": v["stream_id"], "name": v["name"],
                                                                "container_extension": v["ext"]}})
        if action == "get_series_info":
            s = next(i for i in data["series"] if str(i["series_id"]) == q["series_id"])
            info = {k: s.get(k, "") for k in ("name", "plot", "genre", "rating", "cast", "director", "youtube_trailer")}
            info.update(cover=self.me + "/logo/%s.png" % s["series_id"], releaseDate=s.get("releasedate", ""))
            eps = {season: [{"id": str(e["id"]), "episode_num": n + 1, "title": e["title"], "season": int(season),
                             "container_extension": e["ext"],
                             "info": {"movie_image": self.me + "/logo/%s.png" % e["id"], "plot": e.get("plot", ""),
                                      "duration": e.get("duration", "")}}
                            for n, e in enumerate(lst)] for season, lst in s["seasons"].items()}
            return self.send(200, {"info": info, "episodes": eps})
        if action == "get_short_epg":
            ch = next(i for i in data["live"] if str(i["stream_id"]) == q["stream_id"])
            hour = int(time.time()) // 3600 * 3600
            titles = ch.get("epg", [])
            out = [{"title": quote_plus(titles[(hour // 3600 + n) % len(titles)]),
                    "start_timestamp": str(hour + n * 3600), "stop_timestamp": str(hour + (n + 1) * 3600)}
                   for n in range(int(q.get("limit", 2)))] if titles else []
            return self.send(200, {"epg_listings": out})
        self.send(200, [])

    def row(self, kind, i):
        if kind == "live":
            return {"num": i["num"], "name": i["name"], "stream_type": "live", "stream_id": i["stream_id"],
                    "stream_icon": self.me + "/logo/%s.png" % i["stream_id"], "category_id": i["category_id"]}
        if kind == "vod":
            return {"name": i["name"], "stream_type": "movie", "stream_id": i["stream_id"],
                    "stream_icon": self.me + "/logo/%s.png" % i["stream_id"], "rating": str(i["rating"]),
                    "added": str(i["added"]), "category_id": i["category_id"], "container_extension": i["ext"]}
        return {"name": i["name"], "series_id": i["series_id"], "cover": self.me + "/logo/%s.png" % i["series_id"],
                "rating": str(i["rating"]), "last_modified": str(i["added"]), "category_id": i["category_id"]}

    def m3u(self, data, q):
        u, p = q.get("username"), q.get("password")
        if self.account(data, u, p) is None:
            return self.send(403, "Forbidden", "text/plain")
        ext = q.get("output", "ts")
        names = {k: {c["category_id"]: c["category_name"] for c in data["%s_categories" % k]} for k in ("live", "vod", "series")}
        lines = ["#EXTM3U"]

        def add(name, logo, group, url):
            lines.append('#EXTINF:-1 tvg-id="" tvg-name="%s" tvg-logo="%s" group-title="%s",%s' % (name, logo, group, name))
            lines.append(url)
        for i in data["live"]:
            add(i["name"], self.me + "/logo/%s.png" % i["stream_id"], names["live"][i["category_id"]],
                "%s/live/%s/%s/%s.%s" % (self.me, u, p, i["stream_id"], ext))
        for i in data["vod"]:
            add(i["name"], self.me + "/logo/%s.png" % i["stream_id"], names["vod"][i["category_id"]],
                "%s/movie/%s/%s/%s.%s" % (self.me, u, p, i["stream_id"], i["ext"]))
        for s in data["series"]:
            for season, lst in s["seasons"].items():
                for n, e in enumerate(lst):
                    add("%s S%02dE%02d %s" % (s["name"], int(season), n + 1, e["title"]), self.me + "/logo/%s.png" % s["series_id"],
                        names["series"][s["category_id"]], "%s/series/%s/%s/%s.%s" % (self.me, u, p, e["id"], e["ext"]))
        self.send(200, "\n".join(lines) + "\n", "audio/x-mpegurl")

    def stream(self, data, parts):
        kind, user, pw, file = parts
        sid, _, ext = file.rpartition(".")
        ids = {"live": [i["stream_id"] for i in data["live"]], "movie": [i["stream_id"] for i in data["vod"]],
               "series": [e["id"] for s in data["series"] for lst in s["seasons"].values() for e in lst]}[kind]
        if self.account(data, user, pw) is None or not sid.isdigit() or int(sid) not in ids:
            return self.send(404, "", "text/plain")
        if ext == "m3u8":
            seg = "/".join(["", kind, user, pw, sid + ".ts"])
            return self.send(200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n%s\n" % seg, "application/vnd.apple.mpegurl")
        if kind == "live":
            return self.send(200, TS_PACKET * 64, "video/mp2t")
        self.send(200, FILM, "audio/wav")


def register(mac):
    path = os.path.join(DATA, "panel.json")
    panel = load("panel.json")
    panel.setdefault("lists", {})[mac.upper()] = [
        {"id": "demo-xtream", "name": "Demo Xtream", "type": "xtream", "server": "{self}", "user": "demo", "pass": "demo"},
        {"id": "demo-m3u", "name": "Demo M3U", "type": "m3u", "url": "{self}/get.php?username=demo&password=demo&type=m3u_plus&output=ts"}]
    with open(path, "w", encoding="utf-8") as f:
        json.dump(panel, f, ensure_ascii=False, indent=1)
    print("registered", mac.upper())


if __name__ == "__main__":
    args = sys.argv[1:]
    if "--data" in args:
        i = args.index("--data"); DATA = os.path.abspath(args[i + 1]); del args[i:i + 2]
    if args[:1] == ["register"]:
        register(args[1])
    else:
        port = int(args[args.index("--port") + 1]) if "--port" in args else 8090
        srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
        print("listening on http://127.0.0.1:%d" % srv.server_address[1], flush=True)
        srv.serve_forever()
