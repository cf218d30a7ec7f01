#!/usr/bin/env python3
"""Writes src/main/resources: the /csys/*.dat text files stored as AppCanvas.xorBytes writes
them, and blank placeholder art (images, tile sheets, sprites) of the sizes the client draws.
Run from the repository root: python3 tools/resources.py"""
import os
import struct
import zlib

OUT = "src/main/resources"


def png(width, height, rgba):
    """A PNG of one colour; columns of 16 pixels get alternate shades so sheets show tiles."""
    rows = b""
    for _ in range(height):
        row = bytearray(b"\0")
        for x in range(width):
            r, g, b, a = rgba
            if a and (x // 16) % 2:
                r, g, b = max(r - 24, 0), max(g - 24, 0), max(b - 24, 0)
            row += bytes((r, g, b, a))
        rows += bytes(row)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def xor_bytes(data):
    """AppCanvas.xorBytes: each byte chained with the previous one, the first with the length."""
    out, key = bytearray(), len(data) & 0xFF
    for b in data:
        key = b ^ key
        out.append(key)
    return bytes(out)


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def sprite(width, height, rgba):
    """Sprite's layout: size, 8 facings of one frame each, all on the image's only column."""
    frames = 8
    starts = bytes(range(frames + 1))
    return (bytes((0, 0, width, height, 0, 0, frames)) + starts + bytes(frames)
            + png(width, height, rgba))


GATEWAY = "127.0.0.1:18000"
HTTP_HOST = "127.0.0.1:18001"
SOCKET_HOST = "127.0.0.1:18002"

ITEM_NAMES = ["\u7b11", "\u54ed", "\u6012", "\u6655", "\u6c57", "\u9177", "\u7231", "\u7761", "\u5410",
              "\u82b1", "\u5fc3", "\u661f", "\u94b1", "\u5251", "\u76fe", "\u836f", "\u4e66", "\u4fe1"]
ITEM_TEXTS = ["warn", "b", "nb", "p", "chat", "link", "rht", ":-D"]
ITEM_HINTS = ["\u4ea4\u8c08", "\u4e70\u4e1c\u897f", "\u5356\u4e1c\u897f", "\u5b58\u94b1", "\u53d6\u94b1",
              "\u5b66\u6280\u80fd", "\u4efb\u52a1", "\u4f20\u9001", "\u4f11\u606f", "\u4fee\u7406",
              "\u9274\u5b9a", "\u5408\u6210", "\u6253\u542c", "\u7ec4\u961f", "\u6311\u6218",
              "\u79bb\u5f00", "\u5e2e\u52a9", "\u5176\u5b83"]
SETTINGS = [
    ("newproxy", "#1_h%s|s%s" % (HTTP_HOST, SOCKET_HOST)),
    ("borough", "<menu(bg)(secret)>{link}\u8bf7\u9009\u62e9\u670d\u52a1\u5668|[1town#1]\u98ce\u4e91\u57ce"),
    ("ver", "1"),
    ("photo", "http://%s/photo" % HTTP_HOST),
    ("gateway", GATEWAY),
    ("uatest", "http://%s/ua" % HTTP_HOST),
    ("9", "<menu(x:\u001b)>{p}\u5feb\u6377\u83dc\u5355|[<chatlog]\u804a\u5929\u8bb0\u5f55|[<imshow]\u79c1\u804a\u6d88\u606f"),
]
HELP = ("\u65b9\u5411\u952e\u884c\u8d70\uff0c\u786e\u5b9a\u952e\u6216\u5de6\u8f6f\u952e\u9009\u62e9\u3002\u001a"
        "\u6570\u5b57\u952e0 1 3 7 9\u4e3a\u5feb\u6377\u83dc\u5355\uff0c5\u4e3a\u72b6\u6001\u3002\u001a"
        "\u9047\u5230\u602a\u7269\u81ea\u52a8\u8fdb\u5165\u6218\u6597\u3002")


def main():
    lines = ITEM_NAMES + [""] + ITEM_TEXTS + [""] + ITEM_HINTS + [""]
    for key, value in SETTINGS:
        lines += [key, value]
    lines.append("")
    write("csys/list.dat", xor_bytes(("\n".join(lines) + "\n").encode("utf-8")))
    write("csys/ver.dat", xor_bytes(b"2.1.0"))
    write("csys/help.dat", xor_bytes(HELP.encode("utf-8")))

    grey, dark, clear = (200, 200, 200, 255), (40, 40, 60, 255), (0, 0, 0, 0)
    images = {"first": (176, 208, dark), "cover": (176, 208, dark), "anniu": (42, 16, (220, 160, 60, 255)),
              "quick": (56, 20, grey), "ico": (144, 112, (90, 140, 200, 255)), "si": (144, 9, (230, 230, 90, 255)),
              "jd": (86, 18, (60, 200, 60, 255)), "comm": (176, 22, grey), "heng": (176, 12, (150, 110, 60, 255)),
              "shu": (10, 208, (150, 110, 60, 255)), "ba": (176, 32, (240, 225, 190, 255)),
              "fback": (144, 98, grey), "fmenu": (80, 128, grey), "b2": (48, 48, (70, 60, 90, 255)),
              "num": (91, 18, (255, 255, 255, 255)), "tou5": (176, 34, (110, 80, 60, 255)),
              "mp": (80, 16, (255, 80, 80, 255)), "dh": (41, 20, (255, 255, 255, 255)),
              "tou3": (176, 34, clear), "tou7": (176, 34, clear), "toua": (176, 34, clear)}
    for name, (w, h, rgba) in images.items():
        write("csys/%s.dat" % name, xor_bytes(png(w, h, rgba)))
    for i in range(24):
        write("d/%d.dat" % i, xor_bytes(png(256, 16, (60 + 7 * i, 140, 70, 255))))
    for name, rgba in (("53", (230, 120, 160, 255)), ("54", (90, 120, 230, 255)),
                       ("99", (128, 128, 128, 255)), ("60", (200, 180, 60, 255))):
        write("c/%s.chj" % name, sprite(24, 32, rgba))


if __name__ == "__main__":
    main()
