#!/usr/bin/python3
"""Makes the small music library that the test server serves, at run time: short tones made with
Debian's sox, tagged with mutagen (artist, album artist, album, title, track and disc number, genre,
year, a compilation flag on the album of various artists), covers drawn with PIL (folder covers, one
embedded cover, one album without any), and lyrics (synced .lrc and plain .txt beside the audio, one
set embedded in the file, one in Japanese for furigana).

Usage: make-library.py DIR   (DIR is made; an existing DIR is left as it is)
"""
import io
import os
import subprocess
import sys

from mutagen.easyid3 import EasyID3
from mutagen.flac import FLAC
from mutagen.id3 import APIC, ID3
from PIL import Image, ImageDraw

# album artist, genre, year, album, sox synth sound, format, cover (folder file, "embedded" or None),
# tracks as (title, seconds, base frequency, disc[, track artist, its sound])
LIBRARY = [
    ("The Sine Waves", "Ambient", 2019, "Low Tide", "sine", "mp3", ("cover.jpg", "#2f6db5"),
     [("Slack Water", 12, 220, 1), ("Undertow", 9, 247, 1), ("Moon Pull", 40, 262, 1)]),
    ("The Sine Waves", "Ambient", 2021, "High Tide", "sine", "mp3", ("embedded", "#1b9e8f"),
     [("Spring Tide", 10, 294, 1), ("Storm Surge", 8, 330, 1)]),
    ("Square Circle", "Electronic", 2020, "Pulse Width", "square", "mp3", ("cover.png", "#e07b22"),
     [("Duty Cycle", 11, 440, 1), ("Edge Trigger", 9, 494, 1), ("Clock Divider", 13, 587, 1)]),
    ("Café Ørsted", "Jazz", 1965, "Blue Triangle", "triangle", "flac", ("folder.jpg", "#1d2b6b"),
     [("Köln Walk", 10, 349, 1), ("Three Sides", 8, 392, 1), ("Late Set", 12, 415, 2)]),
    ("Noise Collective", "Rock", 1999, "Pink Static", "pinknoise", "mp3", None,
     [("Feedback Loop", 9, 0, 1), ("Static Cling", 8, 0, 1)]),
    ("Various Artists", "Electronic", 2022, "Tide Tables", "square", "mp3", ("cover.jpg", "#6b2d8f"),
     [("Night Shift", 10, 523, 1, "Square Circle", "square"), ("Coda", 9, 370, 1, "Café Ørsted", "triangle"),
      ("Low Water Mark", 8, 196, 1, "The Sine Waves", "sine"), ("Glass Harmonica", 7, 698, 1, "Quartz Lantern", "sine")]),
]

SYNCED = {  # title -> lines of a .lrc file
    "Slack Water": ["[ar:The Sine Waves]", "[ti:Slack Water]", "[00:00.50]The water stands still",
                      "[00:03.20]Between the tides", "[00:06.80]Nothing moves at all", "[00:10.00]Until it turns"],
    "Edge Trigger": ["[offset:-200]", "[00:01.00]Rising edge", "[00:04.50]Falling edge", "[00:08.00]Count again"],
    "Static Cling": ["[00:00.50]東京の空へ", "[00:04.00]夜明けの歌"],
}
PLAIN = {  # title -> unsynced lyrics: a .txt file, or embedded for FLAC
    "Feedback Loop": "Turn it up\nUntil the speakers hum\nThat is the song",
    "Köln Walk": "Walking down the Ring\nEvery street a chord",
}


def cover_bytes(colour, label, fmt):
    image = Image.new("RGB", (300, 300), colour)
    draw = ImageDraw.Draw(image)
    draw.rectangle((30, 30, 269, 269), outline="white", width=6)
    draw.text((45, 140), label, fill="white")
    out = io.BytesIO()
    image.save(out, fmt)
    return out.getvalue()


def make_track(path, sound, freq, seconds):
    tone = [sound] if sound == "pinknoise" else [sound, str(freq)]
    rate = ["-C", "64"] if path.endswith(".mp3") else []
    subprocess.run(["sox", "-n", "-r", "22050", "-c", "1", *rate, path, "synth", str(seconds), *tone,
                    "tremolo", str(1 + freq % 5), "40", "fade", "0.2", str(seconds), "0.5"], check=True)


def main(root):
    if os.path.isdir(root):
        return
    os.makedirs(root)
    for artist, genre, year, album, sound, fmt, cover, tracks in LIBRARY:
        folder = os.path.join(root, artist, f"{year} - {album}")
        os.makedirs(folder)
        art = None
        if cover:
            name, colour = cover
            art = cover_bytes(colour, album, "PNG" if name.endswith(".png") else "JPEG")
            if name != "embedded":
                with open(os.path.join(folder, name), "wb") as f:
                    f.write(art)
        discs = max(t[3] for t in tracks)
        for index, (title, seconds, freq, disc, *performer) in enumerate(tracks):
            by, tone = performer or (artist, sound)
            number = 1 + sum(1 for t in tracks[:index] if t[3] == disc)
            on_disc = sum(1 for t in tracks if t[3] == disc)
            prefix = f"{disc}-{number:02d}" if discs > 1 else f"{number:02d}"
            path = os.path.join(folder, f"{prefix} - {title}.{fmt}")
            make_track(path, tone, freq, seconds)
            tags = {"artist": by, "albumartist": artist, "album": album, "title": title,
                    "tracknumber": f"{number}/{on_disc}", "discnumber": f"{disc}/{discs}",
                    "genre": genre, "date": str(year)}
            if by != artist:
                tags["compilation"] = "1"
            lyrics = PLAIN.get(title)
            if fmt == "flac":
                audio = FLAC(path)
                audio.update(tags)
                if lyrics:
                    audio["lyrics"] = lyrics
                audio.save()
            else:
                audio = EasyID3()
                audio.update(tags)
                audio.save(path)
                if cover and cover[0] == "embedded":
                    id3 = ID3(path)
                    id3.add(APIC(encoding=3, mime="image/jpeg", type=3, desc="Cover", data=art))
                    id3.save(path)
                if lyrics:
                    with open(path[:-4] + ".txt", "w") as f:
                        f.write(lyrics + "\n")
            if title in SYNCED:
                with open(path.rsplit(".", 1)[0] + ".lrc", "w") as f:
                    f.write("\n".join(SYNCED[title]) + "\n")


if __name__ == "__main__":
    main(sys.argv[1])
