#!/usr/bin/env python3
"""Stand-in for the BrareRio server, so that KiwiMes has something to talk to.

It answers api.php as the app calls it (version, me, sync, send, read, respond) from a
JSON file that it reads and writes for each request. The other subcommands play the people on the
other side (write, invite, accept, duel, read on the web, ...), and change the same file while the
app runs. Python's standard library only.

    python3 stubs/brarerio.py [--data FILE] serve PORT     (listens on 127.0.0.1 only)
    python3 stubs/brarerio.py [--data FILE] COMMAND ...    (see COMMANDS below)
"""
import argparse
import fcntl
import json
import os
import secrets
import sys
import time
from contextlib import contextmanager
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

COOKIE = "brarerio_sesja"
TEAM = "BrareRio"   # the team's own conversation: friend of everyone, marked system
DATA = "brarerio-data.json"


class Refused(Exception):
    """A request or command that the state does not allow; its text goes back to the caller."""


def empty():
    return {"rev": 1, "next": 1, "users": {}, "sessions": {}, "friends": [], "invites": [],
            "messages": [], "duels": []}


@contextmanager
def state(path):
    """Reads the state under a lock, lets the caller change it and writes it back when changed;
    every change but presence raises rev."""
    with open(path + ".lock", "w") as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        st = empty()
        if os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                st = json.load(f)
        seen = st.pop("presence", {})
        before = json.dumps(st, sort_keys=True)
        st["presence"] = dict(seen)
        yield st
        now_seen = st.pop("presence")
        if json.dumps(st, sort_keys=True) != before:
            st["rev"] += 1
        if json.dumps(st, sort_keys=True) != before or now_seen != seen:
            st["presence"] = now_seen
            with open(path + ".tmp", "w", encoding="utf-8") as f:
                json.dump(st, f, ensure_ascii=False, indent=1)
            os.replace(path + ".tmp", path)


def key(nick):
    return nick.lower()


def user(st, nick):
    u = st["users"].get(key(nick))
    if u is None:
        raise Refused("Nie ma użytkownika " + nick + ".")
    return u


def friends(st, a, b):
    a, b = key(a), key(b)
    return a != b and (TEAM.lower() in (a, b) or sorted([a, b]) in st["friends"])


def invite_of(st, frm, to):
    for i in st["invites"]:
        if i["from"] == key(frm) and i["to"] == key(to):
            return i
    return None


# --- what the people on the other side do (the subcommands, and the app's requests) ---

def add_user(st, nick, avatar=""):
    if key(nick) in st["users"]:
        raise Refused("Użytkownik " + nick + " już jest.")
    st["users"][key(nick)] = {"nick": nick, "avatar": avatar, "token": secrets.token_hex(12),
                              "web": False}
    return st["users"][key(nick)]["token"]


def befriend(st, a, b):
    user(st, a), user(st, b)
    if key(a) == key(b) or friends(st, a, b):
        raise Refused(a + " i " + b + " już są znajomymi.")
    st["friends"].append(sorted([key(a), key(b)]))
    st["invites"] = [i for i in st["invites"] if {i["from"], i["to"]} != {key(a), key(b)}]


def write(st, frm, to, text):
    user(st, frm), user(st, to)
    if not text.strip():
        raise Refused("Pusta wiadomość.")
    if not friends(st, frm, to):
        raise Refused(to + " nie jest znajomym " + frm + ".")
    st["messages"].append({"id": st["next"], "from": key(frm), "to": key(to), "text": text,
                           "time": int(time.time()), "read": False})
    st["next"] += 1


def invite(st, frm, to):
    user(st, frm), user(st, to)
    if key(frm) == key(to) or friends(st, frm, to) or invite_of(st, frm, to) or invite_of(st, to, frm):
        raise Refused("Zaproszenia " + frm + " do " + to + " nie można wysłać.")
    st["invites"].append({"from": key(frm), "to": key(to), "time": int(time.time())})


def respond(st, who, frm, accept):
    i = invite_of(st, frm, who)
    if i is None:
        raise Refused("Brak zaproszenia od " + frm + ".")
    st["invites"].remove(i)
    if accept:
        befriend(st, who, frm)


def duel(st, frm, to, kind):
    user(st, frm), user(st, to)
    if not friends(st, frm, to):
        raise Refused(to + " nie jest znajomym " + frm + ".")
    gid = "g" + str(st["next"])
    st["next"] += 1
    st["duels"].append({"id": gid, "from": key(frm), "to": key(to), "kind": kind,
                        "time": int(time.time())})
    return gid


def mark_read(st, who, other, up_to):
    for m in st["messages"]:
        if m["to"] == key(who) and m["from"] == key(other) and m["id"] <= up_to:
            m["read"] = True


def sync(st, k):
    """What the user k sees: friends with unread counts and last line, invites, duels, web."""
    def brief(nick):
        u = st["users"][nick]
        return {"nick": u["nick"], "avatar": u["avatar"]}

    out = []
    for other in sorted(st["users"]):
        if not friends(st, k, other):
            continue
        talk = [m for m in st["messages"] if {m["from"], m["to"]} == {k, other}]
        f = dict(brief(other), system=other == TEAM.lower(),
                 unread=sum(1 for m in talk if m["to"] == k and not m["read"]))
        if talk:
            last = talk[-1]
            f["last"] = {"text": last["text"], "time": last["time"], "mine": last["from"] == k,
                         "game": False}
        out.append(f)
    return {"ok": True, "rev": st["rev"], "web": st["users"][k]["web"], "friends": out,
            "incoming": [dict(brief(i["from"]), time=i["time"]) for i in st["invites"] if i["to"] == k],
            "outgoing": [{"nick": st["users"][i["to"]]["nick"]} for i in st["invites"] if i["from"] == k],
            "duels": [dict(brief(d["from"]), id=d["id"], kind=d["kind"], time=d["time"])
                      for d in st["duels"] if d["to"] == k]}


# --- api.php ---

class Handler(BaseHTTPRequestHandler):
    data = DATA

    def do_GET(self):
        self.answer(None)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            body = None
        self.answer(body if isinstance(body, dict) else {})

    def answer(self, body):
        url = urlparse(self.path)
        q = {n: v[0] for n, v in parse_qs(url.query).items()}
        cookie = None
        for part in (self.headers.get("Cookie") or "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == COOKIE:
                cookie = value
        set_cookie = None
        try:
            if not url.path.endswith("/api.php"):
                raise Refused("Nie ma takiej strony.")
            with state(self.data) as st:
                k = st["sessions"].get(cookie)
                action = q.get("action", "")
                if action == "version":
                    res = {"ok": True}
                elif action == "me" and k is None and self.headers.get("X-BrareRio-Remember"):
                    token = self.headers["X-BrareRio-Remember"]
                    k = next((n for n, u in st["users"].items() if u["token"] == token), None)
                    if k is None:
                        res = {"ok": False, "error": "auth"}
                    else:
                        # a remembered sign-in opens a session and hands out a fresh token
                        cookie = secrets.token_hex(16)
                        st["sessions"][cookie] = k
                        st["users"][k]["token"] = secrets.token_hex(12)
                        set_cookie = cookie
                        res = {"ok": True, "user": self.me(st, k), "remember": st["users"][k]["token"]}
                elif k is None:
                    res = {"ok": False, "error": "auth"}
                elif action == "me":
                    res = {"ok": True, "user": self.me(st, k)}
                elif action == "sync":
                    if q.get("here") == "1" and q.get("app") == "1":
                        st["presence"][k] = int(time.time())   # the user looks at the app now
                    res = {"ok": True, "same": True} if q.get("rev") == str(st["rev"]) else sync(st, k)
                elif action == "send" and body is not None:
                    write(st, k, str(body.get("to", "")), str(body.get("text", "")))
                    res = {"ok": True}
                elif action == "read" and body is not None:
                    mark_read(st, k, str(body.get("with", "")), int(body.get("upTo", 0)))
                    res = {"ok": True}
                elif action == "respond" and body is not None:
                    respond(st, k, str(body.get("nick", "")), bool(body.get("accept")))
                    res = {"ok": True}
                else:
                    raise Refused("Nieznane zapytanie: " + action + ".")
        except Refused as e:
            res = {"ok": False, "message": str(e)}
        text = json.dumps(res, ensure_ascii=False).encode("utf-8")
        self.send_response(401 if res.get("error") == "auth" else 200 if res["ok"] else 400)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(text)))
        if set_cookie:
            self.send_header("Set-Cookie", COOKIE + "=" + set_cookie + "; Path=/")
        self.end_headers()
        self.wfile.write(text)

    @staticmethod
    def me(st, k):
        return {"nick": st["users"][k]["nick"], "avatar": st["users"][k]["avatar"]}


# --- the command line ---

COMMANDS = {
    "user": ("NICK [AVATAR]", "new account (avatar: cat, snowman, adm, team, mods, lemon, "
                              "gingerbread, ...); prints its token"),
    "token": ("NICK", "prints the account's current token (each remembered sign-in renews it)"),
    "friends": ("A B", "makes A and B friends"),
    "write": ("FROM TO TEXT...", "FROM writes TEXT to TO"),
    "invite": ("FROM TO", "FROM invites TO to be friends"),
    "accept": ("WHO FROM", "WHO accepts the invite from FROM"),
    "reject": ("WHO FROM", "WHO rejects the invite from FROM"),
    "duel": ("FROM TO KIND", "FROM challenges TO (kind: saper, chess, hexa, other); prints the id"),
    "unduel": ("ID", "the challenge ends (played or withdrawn)"),
    "read": ("WHO WITH", "WHO reads the conversation with WITH on the web"),
    "web": ("NICK on|off", "NICK's web client is active or not"),
    "expire": ("NICK", "ends NICK's sessions (the remembered token still works)"),
    "revoke": ("NICK", "ends NICK's sessions and replaces the token; prints the new one"),
    "log": ("A B", "prints the conversation of A and B with read marks"),
}


def command(st, name, a):
    if name == "user":
        return add_user(st, a[0], a[1] if len(a) > 1 else "")
    if name == "token":
        return user(st, a[0])["token"]
    if name == "friends":
        return befriend(st, a[0], a[1])
    if name == "write":
        return write(st, a[0], a[1], " ".join(a[2:]))
    if name == "invite":
        return invite(st, a[0], a[1])
    if name in ("accept", "reject"):
        return respond(st, a[0], a[1], name == "accept")
    if name == "duel":
        return duel(st, a[0], a[1], a[2])
    if name == "unduel":
        if not any(d["id"] == a[0] for d in st["duels"]):
            raise Refused("Nie ma pojedynku " + a[0] + ".")
        st["duels"] = [d for d in st["duels"] if d["id"] != a[0]]
        return None
    if name == "read":
        return mark_read(st, a[0], a[1], st["next"])
    if name == "web":
        user(st, a[0])["web"] = a[1] == "on"
        return None
    if name in ("expire", "revoke"):
        user(st, a[0])
        st["sessions"] = {s: k for s, k in st["sessions"].items() if k != key(a[0])}
        if name == "revoke":
            st["users"][key(a[0])]["token"] = secrets.token_hex(12)
            return st["users"][key(a[0])]["token"]
        return None
    if name == "log":
        user(st, a[0]), user(st, a[1])
        return "\n".join(
            time.strftime("%H:%M:%S ", time.localtime(m["time"])) + st["users"][m["from"]]["nick"]
            + ": " + m["text"] + ("" if m["read"] else "   (nieprzeczytana)")
            for m in st["messages"] if {m["from"], m["to"]} == {key(a[0]), key(a[1])})
    raise Refused("Nieznane polecenie " + name + ".")


def main():
    p = argparse.ArgumentParser(
        description="Stand-in for the BrareRio server (api.php) with its state in a JSON file.",
        formatter_class=argparse.RawDescriptionHelpFormatter,
        epilog="commands:\n  serve PORT           answers api.php on 127.0.0.1:PORT\n" + "".join(
            "  %-20s %s\n" % (n + " " + c[0], c[1]) for n, c in COMMANDS.items()))
    p.add_argument("--data", default=DATA, help="state file (default %(default)s)")
    p.add_argument("command")
    p.add_argument("args", nargs="*")
    o = p.parse_args()
    if o.command == "serve":
        Handler.data = o.data
        with state(o.data) as st:   # creates the file with the team's account
            if TEAM.lower() not in st["users"]:
                add_user(st, TEAM, "team")
        print("BrareRio stand-in on http://127.0.0.1:%s/ (data %s)" % (o.args[0], o.data), flush=True)
        HTTPServer(("127.0.0.1", int(o.args[0])), Handler).serve_forever()
    need = len(COMMANDS.get(o.command, ("",))[0].replace("...", "").replace("[AVATAR]", "").split())
    if len(o.args) < need:
        p.error(o.command + " needs " + COMMANDS.get(o.command, ("?",))[0])
    try:
        with state(o.data) as st:
            if TEAM.lower() not in st["users"]:
                add_user(st, TEAM, "team")
            out = command(st, o.command, o.args)
    except Refused as e:
        sys.exit(str(e))
    if out:
        print(out)


if __name__ == "__main__":
    main()
