#!/usr/bin/env python3
"""Replacement for the app's API server: a small server on loopback that answers every ApiService
path from data.json beside it, keeping every change in memory while it runs.

    python3 stubs/server/server.py

The port comes from the app's own setting, src/main/assets/server.json (the first base URL). The
server ends when its parent process ends or on SIGTERM/SIGINT. Paths under /test/ are for tests
only: POST /test/reset reloads data.json, POST /test/set merges a JSON object into the data (its
"fail" key lists API paths that then answer code 500), GET /test/captcha tells the last captcha
handed to the caller's token.
"""
import base64
import email.parser
import email.policy
import json
import os
import random
import re
import secrets
import signal
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data.json")
SETTING = os.path.join(HERE, "..", "..", "src", "main", "assets", "server.json")


class ApiError(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg


class Store:
    """The server's state: data.json plus the tokens, captchas and uploads handed out since."""

    def __init__(self):
        self.lock = threading.RLock()
        self.reset()

    def reset(self):
        with open(DATA, encoding="utf-8") as f:
            self.data = json.load(f)
        self.tokens, self.captchas, self.files = {}, {}, {}

    def merge(self, patch, into=None):
        into = self.data if into is None else into
        for key, value in patch.items():
            if isinstance(value, dict) and isinstance(into.get(key), dict):
                self.merge(value, into[key])
            else:
                into[key] = value


store = Store()


# ---- images and files -------------------------------------------------------------------------

def png(width, height, rows):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    raw = b"".join(b"\x00" + row for row in rows)
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def solid_png(name):
    """A one-colour placeholder picture; the colour follows the name, the size its kind."""
    width, height = (640, 320) if name.startswith("banner") else (96, 96) if name.startswith("avatar") else (270, 380)
    hue = zlib.crc32(name.encode())
    rgb = bytes((64 + (hue >> shift) % 160) for shift in (0, 8, 16))
    return png(width, height, [rgb * width] * height)


DIGITS = ["111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
          "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"]


def captcha_png(text, scale=6):
    """The captcha's digits drawn in a 3x5 cell font, dark on light."""
    cols, rows = 4 + 4 * len(text) - 1 + 2, 9
    lines = []
    for y in range(rows * scale):
        cy, line = y // scale - 2, bytearray()
        for x in range(cols * scale):
            cx = x // scale - 2
            on = 0 <= cy < 5 and 0 <= cx and cx % 4 < 3 and cx // 4 < len(text) \
                and DIGITS[int(text[cx // 4])][cy * 3 + cx % 4] == "1"
            line += b"\x20\x30\x60" if on else b"\xf0\xf0\xe8"
        lines.append(bytes(line))
    return png(cols * scale, rows * scale, lines)


def media_bytes(vid, ep):
    """A small stand-in video file: an MP4 file-type box and a filler that differs per episode."""
    head = b"\x00\x00\x00\x18ftypmp42\x00\x00\x00\x00mp42isom"
    return head + bytes((vid * 31 + ep * 7 + i) % 256 for i in range(16 * 1024))


# ---- beans ------------------------------------------------------------------------------------

def pick(item, keys):
    return {k: item.get(k) for k in keys}


VIDEO_KEYS = ["id", "area", "classify", "language", "actor", "name", "remarks", "score", "typeId", "videoPic",
              "videoPicSlide", "year"]
HOT_KEYS = ["id", "area", "classify", "language", "actor", "name", "remarks", "score", "typeId", "videoPic", "year",
            "blurb"]
DETAIL_KEYS = ["actor", "area", "classify", "content", "director", "duration", "id", "language", "name", "pubDate",
               "remarks", "score", "typeId", "videoPic", "year"]
HISTORY_KEYS = ["vodId", "typeId", "flag", "vodName", "vodPic", "episodeIndex", "episodeName", "sourceCode",
                "playProgress", "totalProgress", "createTime", "updateTime"]


def paging(items, page, size):
    total = len(items)
    return {"limit": size, "page": page, "totalCount": total, "totalPage": max(1, -(-total // size)),
            "list": items[(page - 1) * size: page * size]}


def video(vid):
    found = next((v for v in store.data["videos"] if v["id"] == vid), None)
    if found is None:
        raise ApiError(404, "视频不存在")
    return found


def level(user):
    count = sum(1 for u in store.data["users"] if u.get("invitedBy") == user["userId"])
    rule = [r for r in store.data["levels"] if r["count"] <= count][-1]
    return {"count": count, "vipLevel": rule["vipLevel"], "duration": rule["duration"]}


def user_info(user):
    info = pick(user, ["userId", "groupId", "userStatus", "userName", "userPortrait", "userNickName",
                       "invitationCode"])
    lv = level(user)
    info.update(vipLevel=lv["vipLevel"], freeDuration=lv["duration"])
    return info


def announcement(a):
    out = {k: v for k, v in a.items() if k != "dialog"}
    out["commentCount"] = sum(1 for c in store.data["comments"] if c["aid"] == a["id"])
    return out


def published():
    items = [a for a in store.data["announcements"] if a["state"] == 1]
    return sorted(items, key=lambda a: (-a["isTop"], -a["createdAt"]))


def comment(c):
    author = next((u for u in store.data["users"] if u["userId"] == c["uid"]), {})
    out = dict(c, username=author.get("userNickName", ""), userPic=author.get("userPortrait", ""))
    out["childCount"] = sum(1 for x in store.data["comments"] if x["cid"] == c["id"])
    return out


def resolve(code):
    """Turns a parsed line's player code ("sv-<video>-<episode>") into the episode's file URL."""
    match = re.fullmatch(r"[a-z]+-(\d+)-(\d+)", code or "")
    if match:
        vid, ep = int(match.group(1)), int(match.group(2))
        if any(v["id"] == vid and 1 <= ep <= v["episodes"] for v in store.data["videos"]):
            return "{base}media/%d/%d.mp4" % (vid, ep)
    return None


# ---- the API ----------------------------------------------------------------------------------

class Call:
    """One request as the handlers see it."""

    def __init__(self, query, body, token):
        self.query, self.body, self.token = query, body, token
        self.user = next((u for u in store.data["users"] if u["userId"] == store.tokens.get(token)), None)

    def need_user(self):
        if self.user is None:
            raise ApiError(401, "请先登录")
        return self.user

    def int(self, name, source=None):
        value = (self.query if source is None else source).get(name)
        if value in (None, ""):
            raise ApiError(400, "缺少参数 " + name)
        return int(value)


def login(c):
    user = next((u for u in store.data["users"] if u["userName"] == c.body.get("userName")), None)
    if user is None or user["userPwd"] != c.body.get("userPwd"):
        raise ApiError(400, "用户名或密码错误")
    token = secrets.token_hex(16)
    store.tokens[token] = user["userId"]
    return {"token": token, "user": user_info(user)}


def register(c):
    b, users = c.body, store.data["users"]
    name, pwd = (b.get("userName") or "").strip(), b.get("userPwd") or ""
    if not name or len(pwd) < 6:
        raise ApiError(400, "用户名不能为空，密码至少6位")
    if any(u["userName"] == name for u in users):
        raise ApiError(400, "用户名已存在")
    inviter = 0
    if b.get("invitationCode"):
        inviter = next((u["userId"] for u in users if u["invitationCode"] == b["invitationCode"]), None)
        if inviter is None:
            raise ApiError(400, "邀请码无效")
    code = secrets.token_hex(3).upper()
    while any(u["invitationCode"] == code for u in users):
        code = secrets.token_hex(3).upper()
    uid = max(u["userId"] for u in users) + 1
    users.append({"userId": uid, "groupId": 1, "userStatus": 1, "userName": name, "userPwd": pwd,
                  "userNickName": b.get("userNickName") or name, "userPortrait": "/img/avatar%d.png" % uid,
                  "invitationCode": code, "invitedBy": inviter, "deviceId": b.get("deviceId", "")})
    return True


def modify_pwd(c):
    user = c.need_user()
    if len(c.body.get("password") or "") < 6:
        raise ApiError(400, "密码至少6位")
    user["userPwd"] = c.body["password"]
    return True


def modify_info(c):
    user = c.need_user()
    nick = (c.body.get("nickName") or "").strip()
    if not nick:
        raise ApiError(400, "昵称不能为空")
    user["userNickName"] = nick
    upload = c.body.get("file")
    if upload:
        path = "/upload/avatar/%d-%s.jpg" % (user["userId"], secrets.token_hex(4))
        store.files[path] = upload
        user["userPortrait"] = path
    return user_info(user)


def get_videos(c):
    b, data = c.body, store.data
    keyword = (b.get("keyword") or "").strip()
    if keyword and data["config"]["commonConfig"]["search_verify"] == 1:
        expected = store.captchas.pop(c.token, None)
        if not b.get("captcha") or b["captcha"] != expected:
            raise ApiError(10200, "验证码错误")
    items = data["videos"]
    if b.get("typeId"):
        items = [v for v in items if v["typeId"] == b["typeId"]]
    for key in ("area", "year"):
        if b.get(key) and b[key] != "全部":
            items = [v for v in items if v[key] == b[key]]
    if b.get("classify") and b["classify"] != "全部":
        items = [v for v in items if b["classify"] in v["classify"].split(",")]
    if keyword:
        items = [v for v in items if keyword.lower() in (v["name"] + "," + v["actor"]).lower()]
    order = {"hits": "hits", "score": "score", "time": "pubDate"}.get(b.get("sortBy") or "")
    if order:
        items = sorted(items, key=lambda v: v[order], reverse=True)
    size = min(max(int(b.get("pageSize") or 40), 1), 100)
    return paging([pick(v, VIDEO_KEYS) for v in items], max(int(b.get("pageNum") or 1), 1), size)


def details(c):
    v = video(c.int("id"))
    out = pick(v, DETAIL_KEYS)
    out["playerSource"] = [dict({k: s[k] for k in s if k != "playerCode"}, episodes=[
        {"episodeName": "第%d集" % ep if v["episodes"] > 1 else "正片",
         "playerCode": s["playerCode"].replace("{id}", str(v["id"])).replace("{ep}", str(ep))}
        # a line may list fewer episodes than the video has ("episodes")
        for ep in range(1, min(v["episodes"], s.get("episodes", v["episodes"])) + 1)])
        for s in store.data["sources"] if s["state"] == 1]
    return out


def analysis(c):
    source = next((s for s in store.data["sources"] if s["sourceCode"] == c.query.get("sourceCode")), None)
    if source is None or source["direct"] == 1 or source["parseClient"] == 1:
        raise ApiError(400, "该线路不支持服务器解析")
    url = resolve(c.query.get("playerCode"))
    if url is None:
        raise ApiError(404, "解析失败")
    return url


def send_danmaku(c):
    b = c.body
    content = (b.get("content") or "").strip()
    if not content:
        raise ApiError(400, "弹幕内容不能为空")
    vid = video(int(b.get("videoId") or 0))["id"]
    store.data["danmaku"].append({"videoId": vid, "episodeIndex": int(b.get("episodeIndex") or 0),
                                  "videoTime": int(b.get("videoTime") or 0), "content": content,
                                  "color": b.get("color") or "#FFFFFF", "fontSize": 25})
    return True


def histories(c):
    uid = c.need_user()["userId"]
    return [h for h in store.data["histories"] if h["uid"] == uid]


def save_history(c):
    uid = c.need_user()["userId"]
    item = dict(pick(c.body, HISTORY_KEYS), uid=uid)
    if not item["vodId"]:
        raise ApiError(400, "缺少参数 vodId")
    rest = [h for h in store.data["histories"] if not (h["uid"] == uid and h["vodId"] == item["vodId"])]
    store.data["histories"] = rest + [item]
    return True


def del_history(c):
    uid, vod = c.need_user()["userId"], c.int("vodId", c.body)
    store.data["histories"] = [h for h in store.data["histories"] if not (h["uid"] == uid and h["vodId"] == vod)]
    return True


def announcement_detail(c):
    try:
        aid = int(c.query.get("id"))
    except (TypeError, ValueError):
        raise ApiError(400, "公告不存在")
    found = next((a for a in published() if a["id"] == aid), None)
    if found is None:
        raise ApiError(404, "公告不存在")
    found["viewCount"] += 1
    return announcement(found)


def comments(c):
    aid, cid = c.int("aid"), int(c.query.get("cid") or 0)
    items = [x for x in store.data["comments"] if x["aid"] == aid and x["cid"] == cid and x["state"] == 1]
    return [comment(x) for x in sorted(items, key=lambda x: x["createTime"], reverse=cid == 0)]


def add_comment(c):
    user, b = c.need_user(), c.body
    aid, cid, text = int(b.get("aid") or 0), int(b.get("cid") or 0), (b.get("context") or "").strip()
    if not any(a["id"] == aid for a in published()):
        raise ApiError(404, "公告不存在")
    if not text:
        raise ApiError(400, "评论内容不能为空")
    if cid and not any(x["id"] == cid and x["aid"] == aid and x["cid"] == 0 for x in store.data["comments"]):
        raise ApiError(404, "评论不存在")
    items = store.data["comments"]
    items.append({"id": max([x["id"] for x in items] + [0]) + 1, "aid": aid, "cid": cid, "uid": user["userId"],
                  "context": text, "replyUid": int(b.get("replyUid") or 0), "replyUser": b.get("replyUser") or "",
                  "state": 1, "readState": 0, "createTime": int(time.time() * 1000)})
    return True


def my_gbooks(c):
    uid = c.need_user()["userId"]
    return [g for g in store.data["gbooks"] if g["uid"] == uid]


def gbook(c, gid):
    found = next((g for g in my_gbooks(c) if g["gbookId"] == gid), None)
    if found is None:
        raise ApiError(404, "留言不存在")
    return found


def add_gbook(c):
    uid, text = c.need_user()["userId"], (c.body.get("content") or "").strip()
    if not text or len(text) > 200:
        raise ApiError(400, "留言内容为1到200个字")
    items = store.data["gbooks"]
    items.append({"gbookId": max([g["gbookId"] for g in items] + [0]) + 1, "uid": uid, "content": text,
                  "gbookStatus": 0, "gbookTime": int(time.time() * 1000), "reply": "", "replyTime": 0,
                  "readStatus": 1})
    return True


def read_gbook(c):
    gbook(c, c.int("id", c.body))["readStatus"] = 1
    return True


def dialog_announcement(c):
    found = next((a for a in published() if a.get("dialog") == 1), None)
    if found is None:
        raise ApiError(404, "暂无公告")
    return announcement(found)


def new_captcha(c):
    """A new four-digit captcha for the caller's token, as a base64 PNG."""
    store.captchas[c.token] = "%04d" % random.randrange(10000)
    return base64.b64encode(captcha_png(store.captchas[c.token])).decode()


def add_hits(c):
    found = video(c.int("vodId", c.body))
    found["hits"] += 1
    return True


def no_uid(item):
    return {k: v for k, v in item.items() if k != "uid"}


def stored(key, code, msg):
    """Answers the data's entry under key, or the code and msg when it has none."""
    def answer(c):
        if not store.data.get(key):
            raise ApiError(code, msg)
        return store.data[key]
    return answer


API = {
    ("POST", "api/user/login"): login,
    ("POST", "api/user/register"): register,
    ("POST", "api/user/password"): modify_pwd,
    ("POST", "api/user/info"): modify_info,
    ("GET", "api/user/invitation"): lambda c: level(c.need_user()),
    ("GET", "api/app/upgrade"): stored("upgrade", 404, "暂无更新"),
    ("GET", "api/app/config"): stored("config", 500, "配置缺失"),
    ("GET", "api/announcement/dialog"): dialog_announcement,
    ("GET", "api/video/tabs"): lambda c: sorted(
        [t for t in store.data["tabs"] if t["state"] == 1], key=lambda t: t["sort"]),
    ("GET", "api/home/banners"): lambda c: sorted(
        [b for b in store.data["banners"] if b["state"] == 1], key=lambda b: b["sort"]),
    ("GET", "api/home/recommended"): lambda c: [
        {"id": r["id"], "name": r["name"], "videos": [pick(video(i), VIDEO_KEYS) for i in r["videoIds"]]}
        for r in store.data["recommended"]],
    ("GET", "api/video/hot"): lambda c: [pick(v, HOT_KEYS) for v in sorted(
        (v for v in store.data["videos"] if v["typeId"] == c.int("typeId")),
        key=lambda v: v["hits"], reverse=True)][:store.data["hotLimit"]],
    ("GET", "api/live/list"): lambda c: paging([pick(video(i), VIDEO_KEYS) for i in store.data["live"]], 1, 40),
    ("GET", "api/captcha"): new_captcha,
    ("POST", "api/video/list"): get_videos,
    ("GET", "api/video/detail"): details,
    ("POST", "api/video/hits"): add_hits,
    ("GET", "api/video/analysis"): analysis,
    ("GET", "api/danmaku/list"): lambda c: [
        pick(d, ["color", "content", "fontSize", "videoTime"]) for d in store.data["danmaku"]
        if d["videoId"] == c.int("videoId") and d["episodeIndex"] == c.int("episodeIndex")],
    ("POST", "api/danmaku/send"): send_danmaku,
    ("GET", "api/history/list"): lambda c: [dict(pick(h, HISTORY_KEYS), id=0) for h in histories(c)],
    ("POST", "api/history/save"): save_history,
    ("POST", "api/history/delete"): del_history,
    ("GET", "api/announcement/list"): lambda c: [announcement(a) for a in published()],
    ("GET", "api/announcement/detail"): announcement_detail,
    ("GET", "api/comment/list"): comments,
    ("POST", "api/comment/add"): add_comment,
    ("GET", "api/gbook/list"): lambda c: [no_uid(g) for g in sorted(
        my_gbooks(c), key=lambda g: g["gbookTime"], reverse=True)],
    ("POST", "api/gbook/add"): add_gbook,
    ("GET", "api/gbook/detail"): lambda c: no_uid(gbook(c, c.int("id"))),
    ("POST", "api/gbook/read"): read_gbook,
    ("GET", "api/gbook/unread"): lambda c: c.user is not None and any(
        g["reply"] and g["readStatus"] == 0 for g in my_gbooks(c)),
}


# ---- HTTP -------------------------------------------------------------------------------------

def with_base(value, base):
    if isinstance(value, str):
        return value.replace("{base}", base)
    if isinstance(value, list):
        return [with_base(v, base) for v in value]
    if isinstance(value, dict):
        return {k: with_base(v, base) for k, v in value.items()}
    return value


def read_body(headers, raw):
    kind = headers.get("Content-Type", "")
    if not raw:
        return {}
    if kind.startswith("application/json"):
        return json.loads(raw)
    if kind.startswith("application/x-www-form-urlencoded"):
        return {k: v[0] for k, v in parse_qs(raw.decode(), keep_blank_values=True).items()}
    if kind.startswith("multipart/form-data"):
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + kind.encode() + b"\r\n\r\n" + raw)
        parts = {}
        for part in message.iter_parts():
            payload = part.get_payload(decode=True)
            name = part.get_param("name", header="content-disposition")
            parts[name] = payload if part.get_filename() else payload.decode()
        return parts
    return {}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        if os.environ.get("STUB_SERVER_LOG"):
            super().log_message(*args)

    def send(self, status, body, kind="application/json; charset=utf-8", head=False, extra=None):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for key, value in (extra or {}).items():
            self.send_header(key, value)
        self.end_headers()
        if not head:
            self.wfile.write(body)

    def send_json(self, value, head=False):
        self.send(200, json.dumps(value, ensure_ascii=False).encode(), head=head)

    def send_file(self, body, kind, head):
        """Serves a file whole, or the one byte range asked for."""
        match = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", ""))
        if not match or not (match.group(1) or match.group(2)):
            return self.send(200, body, kind, head, {"Accept-Ranges": "bytes"})
        size = len(body)
        start, end = match.group(1), match.group(2)
        first = int(start) if start else max(size - int(end), 0)
        last = min(int(end), size - 1) if start and end else size - 1
        if first >= size:
            return self.send(416, b"", kind, head, {"Content-Range": "bytes */%d" % size})
        self.send(206, body[first:last + 1], kind, head,
                  {"Accept-Ranges": "bytes", "Content-Range": "bytes %d-%d/%d" % (first, last, size)})

    def do_HEAD(self):
        self.handle_any("GET", head=True)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def handle_any(self, method, head=False):
        url = urlsplit(self.path)
        path = url.path.lstrip("/")
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
        base = "http://%s/" % (self.headers.get("Host") or "127.0.0.1")
        with store.lock:
            try:
                self.route(method, path, query, raw, token, base, head)
            except (BrokenPipeError, ConnectionResetError):
                pass

    def route(self, method, path, query, raw, token, base, head):
        data = store.data
        if path == "":
            page = "<html><body><h1>Max</h1><p>官网</p></body></html>"
            return self.send(200, page.encode(), "text/html; charset=utf-8", head)
        if path.startswith("test/"):
            return self.admin(method, path, read_body(self.headers, raw), token)
        match = re.fullmatch(r"media/(\d+)/(\d+)\.mp4", path)
        if match and resolve("x-%s-%s" % match.groups()):
            return self.send_file(media_bytes(int(match.group(1)), int(match.group(2))), "video/mp4", head)
        match = re.fullmatch(r"download/[\w.-]+\.apk", path)
        if match:
            return self.send_file(b"PK\x03\x04" + path.encode() * 512, "application/vnd.android.package-archive", head)
        match = re.fullmatch(r"img/([\w-]+)\.png", path)
        if match:
            return self.send(200, solid_png(match.group(1)), "image/png", head)
        if "/" + path in store.files:
            return self.send(200, store.files["/" + path], "image/jpeg", head)
        if path == "api/parse/url":
            url = resolve(query.get("code"))
            answer = {"code": 200, "msg": "解析成功", "url": url} if url else {"code": 404, "msg": "解析失败"}
            return self.send_json(with_base(answer, base), head)
        if path == "api/parse/danmaku":
            match = re.search(r"/media/(\d+)/(\d+)\.mp4$", query.get("url", ""))
            items = data["parsedDanmaku"] if match and resolve("x-%s-%s" % match.groups()) else []
            return self.send_json({"code": 23 if items else 404, "name": match and match.group(1),
                                   "danum": len(items), "danmuku": items}, head)
        handler = API.get((method, path))
        if handler is None:
            return self.send(404, json.dumps({"code": 404, "msg": "not found"}).encode(), head=head)
        try:
            if path in (data.get("fail") or []):
                raise ApiError(500, "服务器繁忙，请稍后再试")
            result = {"code": 200, "msg": "success", "data": handler(Call(query, read_body(self.headers, raw), token))}
        except ApiError as e:
            result = {"code": e.code, "msg": e.msg, "data": None}
        except (KeyError, TypeError, ValueError) as e:
            result = {"code": 400, "msg": "参数错误: %s" % e, "data": None}
        self.send_json(with_base(result, base), head)

    def admin(self, method, path, body, token):
        if (method, path) == ("POST", "test/reset"):
            store.reset()
        elif (method, path) == ("POST", "test/set"):
            store.merge(body)
        elif (method, path) == ("GET", "test/captcha"):
            return self.send_json({"captcha": store.captchas.get(token)})
        else:
            return self.send(404, b"{}")
        self.send_json({"code": 200})


def main():
    with open(SETTING, encoding="utf-8") as f:
        port = urlsplit(json.load(f)["urls"][0]).port
    try:
        server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    except OSError as e:
        sys.exit("stub server: port %d: %s" % (port, e))
    server.daemon_threads = True
    parent = os.getppid()

    def watch_parent():
        while os.getppid() == parent:
            time.sleep(1)
        os._exit(0)

    threading.Thread(target=watch_parent, daemon=True).start()
    for sig in (signal.SIGTERM, signal.SIGINT):
        signal.signal(sig, lambda *_: os._exit(0))
    print("stub server on http://127.0.0.1:%d/" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
