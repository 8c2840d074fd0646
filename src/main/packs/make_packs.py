#!/usr/bin/env python3
"""Rebuilds the case's resource packs res/raw/walk1916_images and res/raw/walk1916_audio.

Each pack is a zip whose entries are stored XOR 17, as ScopedCaseResourcesStorage decodes them.
The images are plain placeholders, one solid shape each; the sounds are a few silent MP3 frames.
Run from the project's root: python3 src/main/packs/make_packs.py
"""
import struct, zipfile, zlib

GHOSTS = {"gpo": (120, 200, 255), "liberty": (150, 255, 160), "cityhall": (255, 200, 120)}
SOUNDS = ["voice_gpo", "voice_liberty", "voice_cityhall", "pad_footsteps", "pad_whisper"]


def png(width, height, colour, ellipse):
	"""An RGBA PNG: an ellipse on a clear ground, or a full rectangle."""
	rows = b""
	for y in range(height):
		rows += b"\0"
		for x in range(width):
			dx, dy = (x + 0.5) / width * 2 - 1, (y + 0.5) / height * 2 - 1
			inside = not ellipse or dx * dx + dy * dy <= 1
			rows += bytes(colour) + (b"\xc0" if inside else b"\0")
	def chunk(kind, data):
		return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def silent_mp3(frames=4):
	"""MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, mono, all data zero: silence."""
	return (b"\xff\xfb\x90\xc0" + b"\0" * 413) * frames


def pack(name, entries):
	with zipfile.ZipFile("src/main/res/raw/" + name, "w", zipfile.ZIP_STORED) as z:
		for entry, data in entries.items():
			z.writestr(entry, bytes(b ^ 17 for b in data))


pack("walk1916_images", dict(
	[("ghost_%s.png" % g, png(64, 96, c, True)) for g, c in GHOSTS.items()]
	+ [("photo_%s.png" % g, png(96, 96, c, False)) for g, c in GHOSTS.items()]))
pack("walk1916_audio", {s + ".mp3": silent_mp3() for s in SOUNDS})
