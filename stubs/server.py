#!/usr/bin/env python3
"""Stand-in HTTPS server for the outside servers the app talks to, which cannot be reached here:
api.weather.gov (points, forecasts, active alerts), radar-service.example and radar-tiles.example
(radar loop manifest and frames), widgets-api.example (radar widget image), updates.example
(release manifest and APK) and reports.example (spotter network). One process serves all six
names, picked by the Host header; every answer is computed from the request and the current time.
stubs/run.sh makes the certificate and starts it: server.py CERT KEY [PORT]; it prints the
loopback address it listens on (127.0.0.1, or the next free one when another run holds that).
GET https://<host>/_stub/fault/<kind>[?path=<prefix>] makes the next answer of that host (whose
path starts with prefix) faulty, for tests of the callers' checks: status (503), body (cut JSON,
a 256x256 PNG, an APK with one byte changed) or coords (widget latitude/longitude off by 1).
"""
import datetime, hashlib, http.server, io, json, math, re, ssl, struct, sys, threading, time
import zipfile, zlib
from urllib.parse import parse_qs, urlsplit

# NEXRAD sites served (id: latitude, longitude); an unknown site gets 404.
SITES = {"KAMA": (35.2333, -101.7092), "KLBB": (33.6541, -101.8142), "KTLX": (35.3331, -97.2778),
         "KFDR": (34.3622, -98.9764), "KDDC": (37.7608, -99.9689), "KFWS": (32.5731, -97.3031),
         "KICT": (37.6545, -97.4431), "KMAF": (31.9433, -102.1894)}
TOWNS = [("Amarillo", "TX", 35.2220, -101.8313), ("Canyon", "TX", 34.9803, -101.9188),
         ("Dumas", "TX", 35.8656, -101.9732), ("Pampa", "TX", 35.5362, -100.9599),
         ("Hereford", "TX", 34.8151, -102.3977), ("Lubbock", "TX", 33.5779, -101.8552),
         ("Midland", "TX", 31.9974, -102.0779), ("Wichita Falls", "TX", 33.9137, -98.4934),
         ("Fort Worth", "TX", 32.7555, -97.3308), ("Dallas", "TX", 32.7767, -96.7970),
         ("Oklahoma City", "OK", 35.4676, -97.5164), ("Norman", "OK", 35.2226, -97.4395),
         ("Guymon", "OK", 36.6828, -101.4816), ("Dodge City", "KS", 37.7528, -100.0171),
         ("Wichita", "KS", 37.6872, -97.3301)]
PRODUCTS = {"reflectivity": "N0B", "velocity": "N0G", "zdr": "N0X", "cc": "N0C", "kdp": "N0K"}
PALETTES = {"N0B": [(0, 160, 60), (240, 220, 0), (230, 30, 30)], "N0G": [(0, 200, 90), (120, 120, 120), (220, 40, 60)],
            "N0X": [(90, 90, 220), (200, 200, 240), (240, 120, 40)], "N0C": [(100, 60, 160), (60, 170, 200), (240, 240, 240)],
            "N0K": [(60, 120, 60), (200, 160, 60), (200, 60, 200)]}
# event, severity, certainty, urgency, minutes valid, warning colour
EVENTS = [("Tornado Warning", "Extreme", "Observed", "Immediate", 45, "#FF0000"),
          ("Severe Thunderstorm Warning", "Severe", "Observed", "Immediate", 60, "#FFA500"),
          ("Flash Flood Warning", "Severe", "Likely", "Immediate", 180, "#8B0000"),
          ("Tornado Watch", "Extreme", "Possible", "Future", 360, "#FFFF00"),
          ("Severe Thunderstorm Watch", "Severe", "Possible", "Future", 360, "#DB7093"),
          ("Special Weather Statement", "Moderate", "Observed", "Expected", 60, "#FFE4B5"),
          ("Wind Advisory", "Minor", "Likely", "Expected", 480, "#D2B48C"),
          ("Flood Advisory", "Minor", "Likely", "Expected", 120, "#00FF7F"),
          ("Red Flag Warning", "Severe", "Likely", "Expected", 600, "#FF1493"),
          ("Dense Fog Advisory", "Minor", "Likely", "Expected", 240, "#708090")]
FAULTS = {}
SESSIONS = {}
REVOKED = set()
LOCK = threading.Lock()


def h(*parts):
    return int.from_bytes(hashlib.sha256(repr(parts).encode()).digest()[:8], "big")


def iso(ms):
    return datetime.datetime.fromtimestamp(ms // 1000, datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def clock(ms):
    return datetime.datetime.fromtimestamp(ms / 1000, datetime.timezone.utc).strftime("%b %d at %I:%M%p UTC")


def now_ms():
    return int(time.time() * 1000)


def km_between(lat1, lon1, lat2, lon2):
    dy = (lat2 - lat1) * 111.2
    dx = (lon2 - lon1) * 111.2 * math.cos(math.radians((lat1 + lat2) / 2))
    return dx, dy


def nearest(table, lat, lon):
    return min(table, key=lambda item: math.hypot(*km_between(lat, lon, item[-2], item[-1])))


def as_json(status, value, kind="application/json", extra=None):
    return status, dict({"Content-Type": kind}, **(extra or {})), json.dumps(value).encode()


def problem(status, detail):
    return as_json(status, {"title": "Error", "status": status, "detail": detail}, "application/problem+json")


def coordinate(text):
    m = re.fullmatch(r"(-?\d{1,3}(?:\.\d+)?),(-?\d{1,3}(?:\.\d+)?)", text or "")
    if not m or abs(float(m.group(1))) > 90 or abs(float(m.group(2))) > 180:
        return None
    return float(m.group(1)), float(m.group(2))


# ---- api.weather.gov -------------------------------------------------------------------------

def grid_office(lat, lon):
    return nearest([(s, *c) for s, c in SITES.items()], lat, lon)[0][1:]


def points(lat, lon):
    if not (18 <= lat <= 72 and -180 <= lon <= -64):
        return problem(404, "Unable to provide data for requested point %.4f,%.4f" % (lat, lon))
    office, x, y = grid_office(lat, lon), round((lon + 130) * 40), round((lat - 20) * 40)
    city, state, tlat, tlon = nearest(TOWNS, lat, lon)
    dx, dy = km_between(tlat, tlon, lat, lon)
    base = "https://api.weather.gov/gridpoints/%s/%d,%d" % (office, x, y)
    return as_json(200, {"id": "https://api.weather.gov/points/%.4f,%.4f" % (lat, lon), "type": "Feature",
        "geometry": {"type": "Point", "coordinates": [lon, lat]},
        "properties": {"gridId": office, "gridX": x, "gridY": y, "forecast": base + "/forecast",
            "forecastHourly": base + "/forecast/hourly", "radarStation": "K" + office,
            "relativeLocation": {"type": "Feature", "geometry": {"type": "Point", "coordinates": [tlon, tlat]},
                "properties": {"city": city, "state": state,
                    "distance": {"unitCode": "wmoUnit:m", "value": round(math.hypot(dx, dy) * 1000)},
                    "bearing": {"unitCode": "wmoUnit:degree_(angle)", "value": round(math.degrees(math.atan2(dx, dy))) % 360}}}}},
        "application/geo+json")


def weather_at(lat, lon, start, hours, x, y):
    """Temperature (F), chance of rain and a short text for the hours from start (ms)."""
    day = datetime.datetime.fromtimestamp(start / 1000, datetime.timezone.utc).timetuple().tm_yday
    local_hour = (start / 3_600_000 + round(lon / 15)) % 24
    mean = 58 - (lat - 35) * 1.5 + 18 * math.sin(2 * math.pi * (day - 110) / 365)
    temps = [mean + 11 * math.sin(2 * math.pi * ((local_hour + i) % 24 - 9) / 24) for i in range(hours)]
    temp = max(temps) if hours > 1 and local_hour % 24 < 12 else min(temps) if hours > 1 else temps[0]
    chance = h("rain", x, y, start // 10_800_000) % 11 * 10
    daytime = 6 <= local_hour < 18
    text, icon = ((("Sunny" if daytime else "Clear"), "skc") if chance < 20 else
                  ("Partly Cloudy", "sct") if chance < 40 else
                  ("Chance Showers And Thunderstorms", "tsra_sct") if chance < 70 else
                  ("Showers And Thunderstorms Likely", "tsra"))
    return round(temp + h("t", x, y, start) % 5 - 2), chance, text, icon, daytime


def forecast(office, x, y, hourly, etag):
    if "K" + office not in SITES:
        return problem(404, "Invalid grid office " + office)
    lat, lon, now = y / 40 + 20, x / 40 - 130, now_ms()
    hour = now // 3_600_000 * 3_600_000
    offset = round(lon / 15) * 3_600_000
    periods = []
    if hourly:
        spans = [(hour + i * 3_600_000, 3_600_000) for i in range(48)]
    else:
        first = (now + offset - 21_600_000) // 43_200_000 * 43_200_000 + 21_600_000 - offset
        spans = [(first + i * 43_200_000, 43_200_000) for i in range(14)]
    for number, (start, length) in enumerate(spans, 1):
        temp, chance, text, icon, daytime = weather_at(lat, lon, start, length // 3_600_000, x, y)
        wind = 5 + h("wind", x, y, start // 10_800_000) % 20
        name = ""
        if not hourly:
            local = datetime.datetime.fromtimestamp((start + offset) / 1000, datetime.timezone.utc)
            name = ("Today" if daytime else "Tonight") if number == 1 else local.strftime("%A") + ("" if daytime else " Night")
        periods.append({"number": number, "name": name, "startTime": iso(start), "endTime": iso(start + length),
            "isDaytime": daytime, "temperature": temp, "temperatureUnit": "F",
            "probabilityOfPrecipitation": {"unitCode": "wmoUnit:percent", "value": chance},
            "windSpeed": "%d mph" % wind, "windDirection": ["N", "E", "S", "W"][h("dir", x, y, start // 10_800_000) % 4],
            "icon": "https://api.weather.gov/icons/land/%s/%s,%d?size=small" % ("day" if daytime else "night", icon, chance),
            "shortForecast": text,
            "detailedForecast": "" if hourly else "%s, with a %s near %d. Chance of precipitation is %d%%." % (
                text, "high" if daytime else "low", temp, chance)})
    status, headers, body = as_json(200, {"type": "Feature", "properties": {"units": "us", "updateTime": iso(hour),
        "forecastGenerator": "HourlyForecastGenerator" if hourly else "BaselineForecastGenerator",
        "periods": periods}}, "application/geo+json")
    tag = '"%s"' % hashlib.sha256(body).hexdigest()[:20]
    if etag == tag:
        return 304, {"ETag": tag}, b""
    headers["ETag"] = tag
    return status, headers, body


def alerts_for(lat, lon, now):
    """Active alerts near a point: a new one each 10 minutes at most points, from the coordinates."""
    cell = (round(lat, 2), round(lon, 2))
    if h("quiet", cell) % 5 == 0:
        return []
    city, state = nearest(TOWNS, lat, lon)[:2]
    office, found = grid_office(lat, lon), []
    for back in range(12):
        slot = now // 600_000 - back
        pick = h("alert", cell, slot)
        if back and pick % 4:
            continue
        event, severity, certainty, urgency, minutes, color = EVENTS[pick % len(EVENTS)]
        sent, ends = slot * 600_000, slot * 600_000 + minutes * 60_000
        if ends <= now:
            continue
        parameters = {"NWSheadline": ["%s IN EFFECT FOR %s" % (event.upper(), city.upper())]}
        if event == "Tornado Warning":
            parameters["tornadoDetection"] = ["OBSERVED" if pick % 2 else "RADAR INDICATED"]
            parameters["tornadoDamageThreat"] = [["CONSIDERABLE", "CATASTROPHIC", "BASE"][pick % 3]]
        elif event == "Severe Thunderstorm Warning":
            parameters["thunderstormDamageThreat"] = [["CONSIDERABLE", "DESTRUCTIVE", "BASE"][pick % 3]]
            parameters["maxHailSize"], parameters["maxWindGust"] = ["%.2f" % (1 + pick % 3 * .75)], ["%d MPH" % (60 + pick % 3 * 10)]
        elif event == "Flash Flood Warning":
            parameters["flashFloodDamageThreat"] = [["CONSIDERABLE", "CATASTROPHIC", "BASE"][pick % 3]]
        aid = "urn:oid:2.49.0.1.840.0.%s.001.1" % hashlib.sha1(repr((cell, slot)).encode()).hexdigest()
        found.append({"id": "https://api.weather.gov/alerts/" + aid, "type": "Feature", "geometry": None,
            "properties": {"id": aid, "areaDesc": "%s area, %s" % (city, state), "sent": iso(sent), "effective": iso(sent),
                "onset": iso(sent), "expires": iso(ends), "ends": iso(ends), "status": "Actual",
                "messageType": "Alert" if back == 0 or pick >> 3 & 1 else "Update", "category": "Met", "severity": severity,
                "certainty": certainty, "urgency": urgency, "event": event, "senderName": "NWS " + office,
                "headline": "%s issued %s until %s by NWS %s" % (event, clock(sent), clock(ends), office),
                "description": "%s for the %s area." % (event, city),
                "instruction": "Stay alert and follow the advice of local officials.", "response": "Prepare",
                "parameters": parameters}, "color": color})
    return found


def weather(method, path, query, headers, body):
    if method != "GET":
        return problem(405, "Method not allowed")
    m = re.fullmatch(r"/points/([^/]+)", path)
    if m:
        point = coordinate(m.group(1))
        return points(*point) if point else problem(404, "Invalid point")
    m = re.fullmatch(r"/gridpoints/([A-Z]{3})/(\d+),(\d+)/forecast(/hourly)?", path)
    if m:
        return forecast(m.group(1), int(m.group(2)), int(m.group(3)), bool(m.group(4)), headers.get("If-None-Match"))
    if path == "/alerts/active":
        point = coordinate(query.get("point", [""])[0])
        if not point:
            return problem(400, "Parameter \"point\" is invalid")
        features = alerts_for(point[0], point[1], now_ms())
        for feature in features:
            feature.pop("color")
        return as_json(200, {"type": "FeatureCollection", "features": features,
            "title": "Current watches, warnings, and advisories for %s N, %s W" % point, "updated": iso(now_ms())},
            "application/geo+json")
    return problem(404, "Not found")


# ---- radar -----------------------------------------------------------------------------------

def png(width, height, rows, palette):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes([0, 0, 0] + [c for rgb in palette for c in rgb]))
            + chunk(b"tRNS", b"\x00") + chunk(b"IDAT", zlib.compress(b"".join(b"\x00" + r for r in rows), 6))
            + chunk(b"IEND", b""))


def radar_image(site, code, range_km, volume, size=512):
    """Storm cells that drift with the scan time, as rings coloured by the product's palette."""
    rows = [bytearray(size) for _ in range(size)]
    minutes = volume / 60_000
    for cell in range(3 + h(site) % 3):
        seed = h(site, cell)
        speed, heading = 0.3 + seed % 7 / 10, math.radians(seed % 360)
        span = 2 * range_km
        x = ((seed >> 8) % 1000 / 1000 * span + speed * minutes * math.sin(heading)) % span - range_km
        y = ((seed >> 20) % 1000 / 1000 * span + speed * minutes * math.cos(heading)) % span - range_km
        radius = 8 + (seed >> 32) % 25
        cx, cy = size / 2 + x * size / span, size / 2 - y * size / span
        for ring in range(3):
            r = radius * (3 - ring) / 3 * size / span
            for row in range(max(0, int(cy - r)), min(size, int(cy + r) + 1)):
                half = math.sqrt(max(0.0, r * r - (row - cy) ** 2))
                left, right = max(0, int(cx - half)), min(size, int(cx + half) + 1)
                if left < right:
                    rows[row][left:right] = bytes([ring + 1]) * (right - left)
    return png(size, size, rows, PALETTES[code])


def scans(site, now):
    """Volume start times of the last five scans (oldest first) and each scan's sweep time."""
    latest = (now - 60_000) // 300_000 * 300_000
    volumes = [latest - k * 300_000 for k in range(4, -1, -1)]
    return volumes, {v: v + 20_000 + h(site, v) % 40 * 1000 for v in volumes}


def radar_place(site, product, query):
    code = PRODUCTS.get(product, product if product in PRODUCTS.values() else None)
    rng = query.get("range", [""])[0]
    if site not in SITES or not code:
        return None, None, problem(404, "Unknown radar site or product")
    if not re.fullmatch(r"\d{2,3}", rng) or not 50 <= int(rng) <= 460:
        return None, None, problem(400, "Invalid range")
    return code, int(rng), None


def map_overlay(site, range_km):
    lat, lon = SITES[site]
    rings = [[[round(0.5 + r / (2 * range_km) * math.sin(a * math.pi / 18), 4),
               round(0.5 - r / (2 * range_km) * math.cos(a * math.pi / 18), 4)]
              for a in range(37)] for r in range(50, range_km + 1, 50)]
    cities = []
    for city, state, tlat, tlon in TOWNS:
        dx, dy = km_between(lat, lon, tlat, tlon)
        if abs(dx) < range_km and abs(dy) < range_km:
            cities.append({"name": city, "point": [round(0.5 + dx / (2 * range_km), 4), round(0.5 - dy / (2 * range_km), 4)]})
    return {"paths": rings, "cities": cities}


def radar_warnings(site, range_km, now):
    lat, lon = SITES[site]
    out = []
    for k, (dx, dy) in enumerate([(-0.2, 0.1), (0.15, -0.15), (0.1, 0.2)]):
        for alert in alerts_for(lat + dy, lon + dx, now):
            p = alert["properties"]
            if not p["event"].endswith("Warning"):
                continue
            x, y = round(0.5 + dx * 111 / (2 * range_km), 4), round(0.5 - dy * 111 / (2 * range_km), 4)
            d = round(15 / (2 * range_km), 4)
            out.append({"id": p["id"], "event": p["event"], "headline": p["headline"], "description": p["description"],
                "instruction": p["instruction"], "expires": p["expires"], "color": alert["color"],
                "paths": [[[x - d, y - d], [x + d, y - d], [x + d, y + d], [x - d, y + d], [x - d, y - d]]]})
    return out


def radar_loop(method, path, query, headers, body):
    m = re.fullmatch(r"/api/radar/watch/([^/]+)/([^/]+)/(frames|frame\.png)", path)
    if method != "GET" or not m:
        return problem(404, "Not found")
    site, product, what = m.groups()
    code, range_km, error = radar_place(site, product, query)
    if error:
        return error
    now = now_ms()
    volumes, sweeps = scans(site, now)
    base = "/api/radar/watch/%s/%s" % (site, product)
    if what == "frames":
        return as_json(200, {"site": site, "product": product, "range": range_km, "projection": "web-mercator",
            "generated": iso(now), "frames": [{"time": iso(v), "url": "%s/frame.png?range=%d&time=%d" % (base, range_km, v)}
                                              for v in volumes],
            "map": map_overlay(site, range_km), "warnings": radar_warnings(site, range_km, now), "warningsAvailable": True})
    stamp = query.get("time", [""])[0]
    if not stamp.isdigit() or int(stamp) not in sweeps:
        return problem(404, "No such scan")
    volume = int(stamp)
    return 200, {"Content-Type": "image/png", "X-HookScan-Radar-Site": site, "X-HookScan-Radar-Product": product,
                 "X-HookScan-Radar-Volume-Time": str(volume), "X-HookScan-Radar-Time": iso(sweeps[volume])}, \
        radar_image(site, code, range_km, volume)


def radar_widget(method, path, query, headers, body):
    m = re.fullmatch(r"/api/radar/widget/([^/]+)/([^/]+)\.png", path)
    if method != "GET" or not m:
        return problem(404, "Not found")
    site, product = m.groups()
    code, range_km, error = radar_place(site, product, query)
    if error:
        return error
    if query.get("projection") != ["web-mercator"]:
        return problem(400, "Unsupported projection")
    volumes, sweeps = scans(site, now_ms())
    sweep = sweeps[volumes[-1]]
    lat, lon = SITES[site]
    key = site[1:] + "_" + code + datetime.datetime.fromtimestamp(sweep / 1000, datetime.timezone.utc).strftime("_%Y_%m_%d_%H_%M_%S")
    return 200, {"Content-Type": "image/png", "X-HookScan-Radar-Site": site, "X-HookScan-Radar-Product": product,
                 "X-HookScan-Radar-Source-Product": code, "X-HookScan-Radar-Projection": "web-mercator",
                 "X-HookScan-Radar-Range-Km": str(range_km), "X-HookScan-Radar-Latitude": str(lat),
                 "X-HookScan-Radar-Longitude": str(lon), "X-HookScan-Radar-Elevation": "0.5",
                 "X-HookScan-Radar-Key": key, "X-HookScan-Radar-Time": iso(sweep), "X-HookScan-Has-Esri-Map": "false"}, \
        radar_image(site, code, range_km, volumes[-1])


# ---- updates.example -------------------------------------------------------------------------

def release(now):
    """Today's beta build: the build number is the UTC date, the APK a zip made for it."""
    day = datetime.datetime.fromtimestamp(now / 1000, datetime.timezone.utc)
    build = int(day.strftime("%Y%m%d"))
    version = "1.2.%d" % build
    data = io.BytesIO()
    with zipfile.ZipFile(data, "w") as apk:
        for name in ("AndroidManifest.xml", "classes.dex"):
            entry = zipfile.ZipInfo(name, (day.year, day.month, day.day, 0, 0, 0))
            apk.writestr(entry, "com.pelbenia.hookscan.direct %s (%d) stand-in build\n" % (version, build))
    apk = data.getvalue()
    return {"packageId": "com.pelbenia.hookscan.direct", "channel": "public-beta-direct", "version": version,
            "build": build, "filename": "HookScan-%s.apk" % version, "sizeBytes": len(apk),
            "sha256": hashlib.sha256(apk).hexdigest(), "minimumAndroidApi": 24, "countries": ["US"],
            "signingCertificateSha256": "643148b92d917f18ae9efe8db5054f618bb667db79e8e393beff00113eec4fe6",
            "publishedAt": iso(int(day.replace(hour=0, minute=0, second=0).timestamp()) * 1000)}, apk


def updates(method, path, query, headers, body):
    manifest, apk = release(now_ms())
    if method != "GET":
        return problem(405, "Method not allowed")
    if path == "/downloads/android-beta.json":
        return as_json(200, manifest)
    if path == "/downloads/" + manifest["filename"]:
        return 200, {"Content-Type": "application/vnd.android.package-archive"}, apk
    return problem(404, "Not found")


# ---- reports.example -------------------------------------------------------------------------

def spotter(method, path, query, headers, body):
    m = re.fullmatch(r"/api/spotter-network/(location|reporting|logout)", path)
    if not m:
        return problem(404, "Not found")
    if method != "POST":
        return problem(405, "Method not allowed")
    token = (headers.get("Authorization") or "")[7:].strip() if (headers.get("Authorization") or "").startswith("Bearer ") else ""
    if not token or token in REVOKED:
        return as_json(401, {"success": False, "error": "Sign in again"})
    try:
        request = json.loads(body or b"{}")
        assert isinstance(request, dict)
    except (ValueError, AssertionError):
        return as_json(400, {"success": False, "error": "Invalid JSON"})
    now, session = now_ms(), SESSIONS.get(token)
    if m.group(1) == "logout":
        REVOKED.add(token)
        SESSIONS.pop(token, None)
        return as_json(200, {"success": True})
    revision = request.get("revision")
    if not isinstance(revision, int) or isinstance(revision, bool):
        return as_json(400, {"success": False, "error": "Missing revision"})
    if session and revision < session["revision"]:
        return as_json(409, {"success": False, "error": "A newer session revision is active"})
    if m.group(1) == "reporting":
        duration = request.get("durationSeconds")
        if not isinstance(request.get("enabled"), bool) or not (duration is None or isinstance(duration, int) and 0 < duration <= 604800):
            return as_json(400, {"success": False, "error": "Invalid reporting request"})
        ends = 0 if duration is None else now + duration * 1000
        SESSIONS[token] = {"revision": revision, "enabled": request["enabled"], "endsAt": ends}
        if not request["enabled"]:
            return as_json(200, {"success": True, "enabled": False, "revision": revision})
        return as_json(200, {"success": True, "enabled": True, "revision": revision, "endsAt": ends,
                             "expiresAt": now + 7_200_000})
    fix = [request.get(k) for k in ("lat", "lon", "accuracy", "at")]
    if not all(isinstance(v, (int, float)) and not isinstance(v, bool) for v in fix) \
            or abs(fix[0]) > 90 or abs(fix[1]) > 180 or fix[2] < 0:
        return as_json(400, {"success": False, "error": "Invalid location"})
    if session and revision == session["revision"] and (not session["enabled"] or 0 < session["endsAt"] <= now):
        return as_json(409, {"success": False, "error": "Reporting is not enabled for this revision"})
    return as_json(200, {"success": True, "receivedAt": now, "expiresAt": now + 7_200_000})


HOSTS = {"api.weather.gov": weather, "radar-service.example": radar_loop, "radar-tiles.example": radar_loop,
         "widgets-api.example": radar_widget, "updates.example": updates, "reports.example": spotter}


def fault(kind, status, headers, body):
    content_type = headers.get("Content-Type", "")
    if kind == "status":
        return problem(503, "Service unavailable (fault asked for)")
    if kind == "coords" and "X-HookScan-Radar-Latitude" in headers:
        for name in ("X-HookScan-Radar-Latitude", "X-HookScan-Radar-Longitude"):
            headers[name] = str(float(headers[name]) + 1)
    elif kind == "body" and content_type == "image/png":
        body = png(256, 256, [bytearray(256)] * 256, PALETTES["N0B"])
    elif kind == "body" and "json" in content_type:
        body = body[:len(body) // 2]
    elif kind == "body" and body:
        body = body[:-1] + bytes([body[-1] ^ 1])
    return status, headers, body


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.answer(b"")

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def answer(self, body):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlsplit(self.path)
        query = parse_qs(url.query, keep_blank_values=True)
        if url.path.startswith("/_stub/fault/") and host in HOSTS:
            with LOCK:
                FAULTS[host] = (url.path[len("/_stub/fault/"):], query.get("path", ["/"])[0])
            status, headers, out = 204, {}, b""
        elif host not in HOSTS:
            status, headers, out = problem(421, "Unknown host " + host)
        else:
            with LOCK:
                status, headers, out = HOSTS[host](self.command, url.path, query, self.headers, body)
                armed = FAULTS.get(host)
                if armed and url.path.startswith(armed[1]):
                    del FAULTS[host]
                    status, headers, out = fault(armed[0], status, headers, out)
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        if status != 304:
            self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        if status != 304:
            self.wfile.write(out)


def main():
    cert, key = sys.argv[1], sys.argv[2]
    port = int(sys.argv[3]) if len(sys.argv) > 3 else 443
    # Another run (another worktree) may hold 127.0.0.1:443: take the next free loopback address.
    for last in range(1, 65):
        try:
            server = http.server.ThreadingHTTPServer(("127.0.0.%d" % last, port), Handler)
            break
        except OSError:
            if last == 64:
                raise
    print(server.server_address[0], flush=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    # The handshake runs in each request's thread, so a stalled client does not block the others.
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.serve_forever()


if __name__ == "__main__":
    main()
