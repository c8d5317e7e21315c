#!/usr/bin/env python3
"""Stand-in for the app's news server, which cannot be had here.

It answers the routes that com.uk.alarab.utils.Api builds, computing every answer from the data
files beside it (data/*.json): the menu, the landing blocks, article lists of a category or a tag,
one article, search, a writer's articles, the issues and an issue's pages and sections. It also
serves the issues' PDF files (data/pdf) and one placeholder image for every image URL.

    python3 stubs/server/news_server.py --port 8080 [--maintenance]

--port 0 picks a free port. The chosen port is printed as "listening on port N".
--maintenance answers every route with the app's maintenance_response string.
"""
import argparse
import json
import os
import re
import sys
import xml.etree.ElementTree as ElementTree
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
STRINGS = os.path.join(HERE, "..", "..", "src", "main", "res", "values", "strings.xml")

OPINION_CATEGORIES = ("4", "7")
CARTOON_CATEGORY = "6"


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def maintenance_text():
    for string in ElementTree.parse(STRINGS).getroot().iter("string"):
        if string.get("name") == "maintenance_response":
            return string.text
    raise SystemExit("maintenance_response not found in " + STRINGS)


class News:
    """The data files, and the answers computed from them."""

    def __init__(self):
        self.menu = load("menu.json")
        self.tags = load("tags.json")
        self.writers = load("writers.json")
        self.issues = sorted(load("issues.json"), key=lambda i: i["date"], reverse=True)
        self.articles = sorted(load("articles.json"), key=lambda a: a["created"], reverse=True)
        self.by_id = {a["id"]: a for a in self.articles}

    def article(self, a, base):
        """The article as the app reads it."""
        writer = self.writers.get(a["writer"], {})
        created = datetime.fromisoformat(a["created"])
        paragraphs = a.get("paragraphs") or [
            {"type": "text", "text": "<html><body><p>%s</p></body></html>" % a["summary"]}]
        return {
            "id": a["id"],
            "created": a["created"],
            "updated": a["created"],
            "show_date": created.strftime("%d/%m/%Y"),
            "base_url": base,
            "title": a["title"],
            "titleTrim": a["title"][:40],
            "subTitle": a["summary"],
            "summary": a["summary"],
            "featuredImage": absolute(base, "/images/featured-%s.png" % a["id"]),
            "scaleFeaturedImage": absolute(base, "/images/scaled-%s.png" % a["id"]),
            "focusedImage": absolute(base, "/images/focused-%s.png" % a["id"]),
            "imageSquare": absolute(base, "/images/square-%s.png" % a["id"]),
            "thumbnail": absolute(base, "/images/thumbnail-%s.png" % a["id"]),
            "categories": [{"id": c} for c in a["categories"]],
            "tags": [{"id": t, "name": self.tags[t]} for t in a["tags"]],
            "writerId": a["writer"],
            "writer": writer.get("name", ""),
            "writerBio": writer.get("bio", ""),
            "writerPicture": absolute(base, writer.get("picture", "")),
            "paragraphs": [absolute_urls(p, base) for p in paragraphs],
            "articleUrl": absolute(base, "/article/%s" % a["id"]),
            "related": [self.related(r, base) for r in self.related_articles(a)],
        }

    def related_articles(self, a):
        """The three newest other articles that share a tag with it."""
        return [r for r in self.articles
                if r["id"] != a["id"] and set(r["tags"]) & set(a["tags"])][:3]

    def related(self, r, base):
        return {"id": r["id"], "title": r["title"],
                "image": absolute(base, "/images/thumbnail-%s.png" % r["id"]),
                "tags": [{"name": self.tags[t]} for t in r["tags"]],
                "categories": [{"id": c} for c in r["categories"]]}

    def issue(self, i, base):
        return {"id": i["id"], "title": i["title"],
                "image": absolute(base, "/images/issue-%s.png" % i["id"]),
                "url": absolute(base, "/pdf/" + i["pdf"])}

    def landing(self, base):
        general = [a for a in self.articles
                   if not set(a["categories"]) & set(OPINION_CATEGORIES + (CARTOON_CATEGORY,))]
        news = [dict(self.article(a, base), count=str(n)) for n, a in enumerate(general[1:7])]
        blocks = [("issue", [self.issue(i, base) for i in self.issues[:1]]),
                  ("featured", [self.article(a, base) for a in general[:1]]),
                  ("news", news),
                  ("opinion", [self.article(a, base) for a in self.articles
                               if set(a["categories"]) & set(OPINION_CATEGORIES)][:3]),
                  ("cartoonist", [self.article(a, base) for a in self.articles
                                  if CARTOON_CATEGORY in a["categories"]][:1])]
        return {"data": [{"type": t, "block_data": b} for t, b in blocks if b]}

    def answer(self, path, base):
        """(status, body) for a request path."""
        parts = [unquote(p) for p in path.strip("/").split("/")]
        if parts[0] != "api" or len(parts) < 2:
            return 404, {"message": "No route for " + path}
        route, args = parts[1], parts[2:]
        if route == "menu":
            return 200, {"data": self.menu}
        if route == "landing":
            return 200, self.landing(base)
        if route == "issues":
            limit, offset = int(args[0]), int(args[1])
            month = args[2] if len(args) > 2 else ""
            year = args[3] if len(args) > 3 else ""
            issues = [i for i in self.issues
                      if (not month or int(i["date"][5:7]) == int(month))
                      and (not year or i["date"][:4] == year)]
            return 200, {"data": [self.issue(i, base) for i in issues[offset:offset + limit]]}
        if route == "issue":
            issue = next((i for i in self.issues if i["id"] == args[0]), None)
            if issue is None:
                return 404, {"message": "No issue " + args[0]}
            return 200, {
                "block_1": [{"id": p["id"], "title": p["title"],
                             "image": absolute(base, "/images/page-%s.png" % p["id"]),
                             "url": absolute(base, "/pdf/" + p["pdf"])} for p in issue["pages"]],
                "block_3": [{"id": s["id"], "name": s["name"],
                             "articles": [self.article(self.by_id[a], base) for a in s["articles"]]}
                            for s in issue["sections"]],
                "pdf_url": absolute(base, "/pdf/" + issue["pdf"])}
        if route == "articles":
            key, count, start = args[0], int(args[1]), int(args[2])
            found = [a for a in self.articles if key in a["categories"] or key in a["tags"]]
            return 200, {"data": [self.article(a, base) for a in found[start:start + count]]}
        if route == "article":
            a = self.by_id.get(args[0])
            if a is None:
                return 404, {"message": "No article " + args[0]}
            return 200, {"data": self.article(a, base)}
        if route == "search":
            keyword, count, start = args[0].lower(), int(args[1]), int(args[2])
            found = [a for a in self.articles
                     if keyword in a["title"].lower() or keyword in a["summary"].lower()]
            body = {"records": [{k: v for k, v in self.article(a, base).items()
                                 if k in ("id", "featuredImage", "imageSquare", "thumbnail", "title")}
                                for a in found[start:start + count]]}
            writer = next((w for w in self.writers.values() if keyword in w["name"].lower()), None)
            if writer:
                body["author_info"] = {"name": writer["name"],
                                       "picture": absolute(base, writer["picture"])}
            return 200, body
        if route == "writer":
            writer = self.writers.get(args[0])
            if writer is None:
                return 404, {"message": "No writer " + args[0]}
            count, start = int(args[1]), int(args[2])
            found = [a for a in self.articles if a["writer"] == args[0]]
            info = {k: writer[k] for k in ("name", "facebook", "twitter", "website")}
            info["picture"] = absolute(base, writer["picture"])
            return 200, {"author_info": info,
                         "block_2": [self.article(a, base) for a in found[start:start + count]]}
        return 404, {"message": "No route for " + path}


def absolute(base, path):
    """A data path such as /images/x.png as a URL of this server; "" stays empty."""
    return base + path if path.startswith("/") else path


def absolute_urls(paragraph, base):
    paragraph = dict(paragraph)
    if paragraph.get("type") == "image":
        paragraph["url"] = absolute(base, paragraph["url"])
    if "data" in paragraph and "image" in paragraph["data"]:
        paragraph["data"] = dict(paragraph["data"], image=absolute(base, paragraph["data"]["image"]))
    return paragraph


class Handler(BaseHTTPRequestHandler):
    news = None
    maintenance = None

    def do_GET(self):
        path = urlsplit(self.path).path
        base = "http://" + self.headers.get("Host", "localhost")
        if self.maintenance is not None:
            return self.send(200, "text/plain; charset=utf-8", self.maintenance.encode("utf-8"))
        if path.startswith("/images/"):
            with open(os.path.join(DATA, "placeholder.png"), "rb") as f:
                return self.send(200, "image/png", f.read())
        if path.startswith("/pdf/"):
            name = os.path.basename(path)
            file = os.path.join(DATA, "pdf", name)
            if not re.fullmatch(r"[\w.-]+\.pdf", name) or not os.path.isfile(file):
                return self.send(404, "text/plain", b"No such file")
            with open(file, "rb") as f:
                return self.send(200, "application/pdf", f.read())
        try:
            status, body = self.news.answer(path, base)
        except (IndexError, ValueError) as e:
            status, body = 400, {"message": "Bad request: %s" % e}
        self.send(status, "application/json; charset=utf-8",
                  json.dumps(body, ensure_ascii=False).encode("utf-8"))

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description="Stand-in of the app's news server.")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--maintenance", action="store_true",
                        help="answer every route with the app's maintenance text")
    options = parser.parse_args()
    Handler.news = News()
    Handler.maintenance = maintenance_text() if options.maintenance else None
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    print("listening on port %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
