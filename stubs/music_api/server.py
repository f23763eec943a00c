"""A stand-in for the music API service that the app's WebMusicApi calls (stubs/ is the folder for
stand-ins). It serves songs, playlists, lyrics, generated audio and covers for the sources
"netease", "qq", "kugou" and "free" from data.json next to this file, plus a plain sign-in.

Run: python3 stubs/music_api/server.py [--port N]
It listens on 127.0.0.1 at the port of music_api_base_url in src/main/res/values/strings.xml.
Errors are answered as {"message": "..."}; the login session travels in the X-Session header.
"""
import argparse
import io
import json
import math
import os
import re
import secrets
import struct
import wave
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
STRINGS_XML = os.path.join(HERE, "..", "..", "src", "main", "res", "values", "strings.xml")
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
ACCOUNT = DATA["account"]
SOURCES = ("netease", "qq", "kugou", "free")

sessions = {source: set() for source in SOURCES}  # source -> session tokens
qr_keys = {}  # key -> {"source", "confirmed", "session"}
sms_codes = {}  # (source, phone) -> code sent
verified = set()  # (source, phone, code) checked by /login/sms/verify, usable once by /login
routes = {}


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status
        self.message = message


def route(method, path):
    def register(func):
        routes[(method, path)] = func
        return func
    return register


def source_of(h):
    source = h.query.get("source", "")
    if source not in SOURCES:
        raise ApiError(404, "音乐源不存在")
    return source


def find_song(source, song_id):
    for song in DATA[source]["songs"]:
        if song["id"] == song_id:
            return song
    raise ApiError(404, "歌曲不存在")


def find_playlist(source, playlist_id):
    for playlist in DATA[source]["hot"] + ACCOUNT["playlists"][source]:
        if playlist["id"] == playlist_id:
            return playlist
    raise ApiError(404, "歌单不存在")


# "free" songs with an id "netease:<id>" and no title of their own are the Netease song.
for free_song in DATA["free"]["songs"]:
    if free_song["id"].startswith("netease:") and "title" not in free_song:
        netease_song = find_song("netease", free_song["id"].split(":", 1)[1])
        free_song.update({k: v for k, v in netease_song.items() if k != "id"})


def cover_url(h, name):
    return f"{h.base}/cover/{quote(name, safe='')}.png"


def song_json(h, source, song):
    return {"id": song["id"], "title": song["title"], "artist": song["artist"],
            "album": song.get("album"), "duration": song.get("duration"), "source": source,
            "cover": cover_url(h, f"{source}-{song['id']}")}


def playlist_json(h, source, playlist):
    return {"id": playlist["id"], "title": playlist["title"], "source": source,
            "description": playlist.get("description"), "songCount": len(playlist["songs"]),
            "cover": cover_url(h, f"{source}-{playlist['id']}")}


def songs_json(h, source, ids):
    return [song_json(h, source, find_song(source, song_id)) for song_id in ids]


def tone(key, seconds=2, rate=22050):
    """A mono 16-bit WAV sine whose pitch depends on key."""
    freq = 220 + zlib.crc32(key.encode()) % 440
    frames = b"".join(struct.pack("<h", int(12000 * math.sin(2 * math.pi * freq * i / rate)))
                      for i in range(seconds * rate))
    buf = io.BytesIO()
    with wave.open(buf, "wb") as out:
        out.setnchannels(1)
        out.setsampwidth(2)
        out.setframerate(rate)
        out.writeframes(frames)
    return buf.getvalue()


def png(name, size=64):
    """A solid-colour RGB PNG whose colour depends on name."""
    rgb = zlib.crc32(name.encode()).to_bytes(4, "big")[:3]
    raw = (b"\x00" + rgb * size) * size

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def new_session(source):
    token = secrets.token_hex(16)
    sessions[source].add(token)
    return token


def require_session(h, source):
    if h.headers.get("X-Session") not in sessions[source]:
        raise ApiError(401, "未登录")


@route("GET", "/search")
def search(h):
    source = source_of(h)
    terms = h.query.get("q", "").lower().split()
    limit = int(h.query.get("limit", "30"))
    found = [song for song in DATA[source]["songs"]
             if all(term in song["title"].lower() or term in song["artist"].lower() for term in terms)]
    return {"songs": [song_json(h, source, song) for song in found[:limit]], "playlists": []}


@route("GET", "/playlists/hot")
def hot_playlists(h):
    source = source_of(h)
    return [playlist_json(h, source, playlist) for playlist in DATA[source]["hot"]]


@route("GET", "/playlist")
def playlist_songs(h):
    source = source_of(h)
    return songs_json(h, source, find_playlist(source, h.query.get("id", ""))["songs"])


@route("GET", "/song/url")
def song_url(h):
    source = source_of(h)
    song = find_song(source, h.query.get("id", ""))
    if song.get("playable", True) is False:
        url = None
    elif source == "free" and song["id"].startswith("netease:"):
        url = f"{h.base}/audio/netease/{song['id'].split(':', 1)[1]}.wav"
    else:
        url = f"{h.base}/audio/{source}/{quote(song['id'], safe='')}.wav"
    return {"id": song["id"], "url": url, "source": source}


@route("GET", "/lyric")
def lyric(h):
    source = source_of(h)
    return {"lyric": find_song(source, h.query.get("id", "")).get("lyric", "")}


@route("GET", "/recommend")
def recommend(h):
    source = source_of(h)
    return songs_json(h, source, DATA[source]["recommend"])


@route("POST", "/login")
def login(h):
    """token is "sms:<phone>:<code>", "password:<account>:<password>" or a raw cookie."""
    source = source_of(h)
    token = str(h.body.get("token", "")).strip()
    kind, _, rest = token.partition(":")
    if kind == "sms":
        phone, _, code = rest.partition(":")
        ok = (source, phone, code) in verified
        verified.discard((source, phone, code))
    elif kind == "password":
        account, _, password = rest.partition(":")
        ok = account == ACCOUNT["account"] and password == ACCOUNT["password"]
    else:
        ok = token == ACCOUNT["cookie"]
    if not ok:
        return {"success": False, "message": "登录失败，账号信息不正确"}
    return {"success": True, "message": "登录成功", "session": new_session(source)}


@route("POST", "/login/qr")
def create_qr(h):
    source = source_of(h)
    key = secrets.token_hex(8)
    qr_keys[key] = {"source": source, "confirmed": False, "session": None}
    return {"key": key, "loginUrl": f"{h.base}/login/qr/confirm?key={key}",
            "qrImageUrl": cover_url(h, f"qr-{key}"), "source": source}


@route("GET", "/login/qr/confirm")
def confirm_qr(h):
    entry = qr_keys.get(h.query.get("key", ""))
    if entry is None:
        raise ApiError(404, "二维码不存在或已过期")
    entry["confirmed"] = True
    return "<html><meta charset='utf-8'><body><h1>已确认登录</h1></body></html>"


@route("GET", "/login/qr/check")
def check_qr(h):
    source = source_of(h)
    entry = qr_keys.get(h.query.get("key", ""))
    if entry is None or entry["source"] != source:
        return {"code": 800, "message": "二维码不存在或已过期", "loggedIn": False}
    if not entry["confirmed"]:
        return {"code": 801, "message": "等待扫码", "loggedIn": False}
    entry["session"] = entry["session"] or new_session(source)
    return {"code": 803, "message": "授权登录成功", "loggedIn": True, "session": entry["session"]}


@route("POST", "/login/sms/send")
def send_code(h):
    source = source_of(h)
    phone = str(h.body.get("phone", ""))
    code = f"{secrets.randbelow(10000):04d}"
    sms_codes[(source, phone)] = code
    print(f"[sms] {source} {phone} code {code}", flush=True)
    return {"success": True, "message": "验证码已发送"}


@route("POST", "/login/sms/verify")
def verify_code(h):
    source = source_of(h)
    phone, code = str(h.body.get("phone", "")), str(h.body.get("code", ""))
    if sms_codes.get((source, phone)) != code:
        return {"success": False, "message": "验证码错误"}
    verified.add((source, phone, code))
    return {"success": True, "message": "验证码正确"}


@route("GET", "/login/status")
def login_status(h):
    return {"loggedIn": h.headers.get("X-Session") in sessions[source_of(h)]}


@route("POST", "/logout")
def logout(h):
    sessions[source_of(h)].discard(h.headers.get("X-Session"))
    return {"success": True, "message": "已退出登录"}


@route("GET", "/user/profile")
def profile(h):
    source = source_of(h)
    require_session(h, source)
    fields = ("id", "nickname", "signature", "level", "follows", "followers")
    return dict({k: ACCOUNT[k] for k in fields}, avatar=cover_url(h, ACCOUNT["avatar"]),
                playlistCount=len(ACCOUNT["playlists"][source]))


@route("GET", "/user/playlists")
def user_playlists(h):
    source = source_of(h)
    require_session(h, source)
    return [playlist_json(h, source, playlist) for playlist in ACCOUNT["playlists"][source]]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def handle_call(self, method):
        url = urlsplit(self.path)
        path = unquote(url.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        self.base = "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address)
        length = int(self.headers.get("Content-Length") or 0)
        try:
            self.body = json.loads(self.rfile.read(length)) if length else {}
            if method == "GET" and path.startswith("/audio/") and path.endswith(".wav"):
                source, _, song_id = path[len("/audio/"):-len(".wav")].partition("/")
                if source not in SOURCES:
                    raise ApiError(404, "音乐源不存在")
                find_song(source, song_id)
                return self.send(200, "audio/wav", tone(f"{source}-{song_id}"))
            if method == "GET" and path.startswith("/cover/") and path.endswith(".png"):
                return self.send(200, "image/png", png(path[len("/cover/"):-len(".png")]))
            if (method, path) not in routes:
                raise ApiError(404, "接口不存在")
            result = routes[(method, path)](self)
            if isinstance(result, str):
                return self.send(200, "text/html; charset=utf-8", result.encode())
            self.send(200, "application/json; charset=utf-8", json.dumps(result, ensure_ascii=False).encode())
        except ApiError as e:
            body = json.dumps({"message": e.message}, ensure_ascii=False).encode()
            self.send(e.status, "application/json; charset=utf-8", body)

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def default_port():
    with open(STRINGS_XML, encoding="utf-8") as xml:
        return int(re.search(r'name="music_api_base_url">[^<]*:(\d+)', xml.read()).group(1))


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in for the music API service.")
    parser.add_argument("--port", type=int, help="default: the port of music_api_base_url")
    port = parser.parse_args().port or default_port()
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"Music API stand-in listening on http://127.0.0.1:{port}", flush=True)
    server.serve_forever()
