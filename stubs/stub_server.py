#!/usr/bin/env python3
"""Stand-in for the kiosk's outside servers, for trying the program on a machine without them.

It plays the Apigee token server, the employee server, the Workday photo report, the meal
management server (/meal/set-time, /meal/use, /meal/use-offline) and the SiteCube card server,
answering only what the program calls, from stubs/data.json. Meal uses are counted in memory.

    python3 stubs/stub_server.py            # port 18090, or STUB_PORT
"""
import base64
import json
import os
import secrets
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
MEALS = [("A", "bf"), ("B", "lun"), ("C", "din"), ("D", "ngt")]  # readerCountA..D
issued_tokens = set()
served = set()  # (eeid, day, meal)
counts = {}  # (readerNo, day) -> {"A": n, ...}
lock = threading.Lock()


def basic(user, password):
    return "Basic " + base64.b64encode(f"{user}:{password}".encode()).decode()


def meal_of(reader, hhmmss):
    for letter, prefix in MEALS:
        begin, end = reader.get(prefix + "BeginTime"), reader.get(prefix + "EndTime")
        if begin and end and begin <= hhmmss <= end:
            return letter
    return None


def meal_use(req):
    reader_no = str(req.get("readerNo"))
    use_time = datetime.strptime(req.get("useTime") or datetime.now().strftime("%Y-%m-%d %H:%M:%S"), "%Y-%m-%d %H:%M:%S")
    day = use_time.strftime("%Y%m%d")
    meal = meal_of(DATA["readers"].get(reader_no, {}), use_time.strftime("%H%M%S"))
    with lock:
        count = counts.setdefault((reader_no, day), {letter: 0 for letter, _ in MEALS})
        if req.get("cardNo") not in DATA["employees"]:
            status, message = 1, "등록된 ID아님"
        elif meal is None:
            status, message = 1, "취식시간아님"
        elif (req["cardNo"], day, meal) in served:
            status, message = 1, "중복사용"
        else:
            served.add((req["cardNo"], day, meal))
            count[meal] += 1
            status, message = 0, "OK"
        return dict({"status": status, "message": message}, **{"readerCount" + k: v for k, v in count.items()})


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body=None):
        data = b"" if body is None else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()

    def authorized(self):
        return self.headers.get("Authorization") in issued_tokens

    def do_POST(self):
        path, body = urlsplit(self.path).path, self.read_body()
        if path == "/oauth/token":
            return self.token(body)
        if not self.authorized():
            return self.reply(401, {"error": "invalid_token"})
        req = json.loads(body or "{}")
        if path == "/employee":
            employee = DATA["employees"].get(req.get("eeid"))
            return self.reply(200, {"eeid": req["eeid"], "nameKor": employee["nameKor"]} if employee else {})
        if path == "/meal/set-time":
            reader = DATA["readers"].get(str(req.get("readerNo")))
            return self.reply(200, dict(reader, readerNo=req["readerNo"]) if reader else None)
        if path in ("/meal/use", "/meal/use-offline"):
            return self.reply(200, meal_use(req))
        self.reply(404, {"error": "not_found"})

    def token(self, body):
        form = parse_qs(body)
        known = {basic(i, s) for i, s in DATA["clients"].items()}
        if form.get("grant_type") != ["client_credentials"] or self.headers.get("Authorization") not in known:
            return self.reply(401, {"error": "invalid_client", "error_description": "Client authentication failed"})
        token = secrets.token_urlsafe(24)
        issued_tokens.add("Bearer " + token)
        self.reply(200, {"token_type": "Bearer", "access_token": token, "expires_in": 7199})

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/sitecube/card":
            if self.headers.get("login_token") != DATA["siteCubeLoginToken"]:
                return self.reply(401, {"code": 401, "error_message": "invalid login_token"})
            eeid = DATA["cards"].get(query.get("card_no", "").upper())
            if eeid is None:
                return self.reply(200, {"code": 1, "error_message": "등록되지 않은 카드입니다."})
            return self.reply(200, {"code": 0, "card": {
                "card_no": query["card_no"], "card_type": 1, "card_status": 1, "mobile_status": 0,
                "start_date": "2024-01-01T00:00:00", "end_date": "2099-12-31T23:59:59",
                "modify_date": "2024-01-01T00:00:00", "user_id": eeid,
                "user_name": DATA["employees"][eeid]["nameKor"], "user_type": 1}})
        if url.path == "/photo":
            workday = basic(DATA["workday"]["id"], DATA["workday"]["pw"])
            if not self.authorized() or self.headers.get("Authorization_workday") != workday:
                return self.reply(401, {"error": "invalid_token"})
            employee = DATA["employees"].get(query.get("eeid"))
            entries = [{"eeid": query["eeid"], "photo": employee["photo"]}] if employee and employee["photo"] else []
            return self.reply(200, {"Report_Entry": entries})
        self.reply(404, {"error": "not_found"})


if __name__ == "__main__":
    port = int(os.environ.get("STUB_PORT", "18090"))
    print(f"stand-in servers on http://localhost:{port}")
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
