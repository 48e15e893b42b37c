#!/usr/bin/env python3
"""Stand-in for the SolleDor server, which can't be had here: a small HTTP server on this machine.

It keeps the pushed records in memory and computes every answer from them: records that follow each
other at one place (within 100 m of that place's first record) form one stay. The port is the first
argument, 8093 by default: python3 stubs/server.py [port]
"""
import json
import math
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

PLACE_RADIUS_M = 100
records = []


def distance_m(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2)
    return 2 * 6371000 * math.asin(math.sqrt(a))


def places_and_stays():
    places, stays = [], []
    for r in sorted(records, key=lambda r: r['time']):
        lat, lon = r['latitude'], r['longitude']
        pid = next((i + 1 for i, (plat, plon) in enumerate(places)
                    if distance_m(plat, plon, lat, lon) <= PLACE_RADIUS_M), None)
        if pid is None:
            places.append((lat, lon))
            pid = len(places)
        if stays and stays[-1]['location_id'] == pid:
            stays[-1]['end_time'] = r['time']
        else:
            stays.append({'activity_id': len(stays) + 1, 'type': 'S', 'location_id': pid, 'status': 2,
                          'start_time': r['time'], 'end_time': r['time'],
                          'latitude': places[pid - 1][0], 'longitude': places[pid - 1][1]})
        stays[-1]['sensor_activity_all'] = r.get('sensor_activity_all')
    if stays:
        stays[-1]['status'] = 0
    return places, stays


def overlapping(stays, start, end):
    return [s for s in stays if s['start_time'] <= end and s['end_time'] >= start]


def prediction(stays, start, end, location_id):
    left = [(s, stays[i + 1]) for i, s in enumerate(stays[:-1])
            if s['location_id'] == location_id and overlapping([s], start, end)]
    if not left:
        return []
    mean_stay = sum(s['end_time'] - s['start_time'] for s, _ in left) / len(left)
    counts = {}
    for _, nxt in left:
        counts[nxt['location_id']] = counts.get(nxt['location_id'], 0) + 1
    return [{'jumpTo': to, 'probability': n / len(left), 'timeToJump': mean_stay} for to, n in counts.items()]


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=None):
        data = json.dumps(body).encode() if body is not None else b''
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if not q.get('token') or not q.get('project_token'):
            return self.answer(401)
        path = url.path.strip('/')
        if self.command == 'POST' and path == 'locations':
            pushed = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
            records.extend(pushed)
        places, stays = places_and_stays()
        if self.command == 'POST' and path == 'locations':
            times = [r['time'] for r in pushed]
            return self.answer(200, {'geoActivities': overlapping(stays, min(times), max(times)) if times else []})
        if self.command != 'GET':
            return self.answer(404)
        if path == 'activities':
            return self.answer(200, {'geoActivities': overlapping(stays, int(q['from']), int(q['to']))})
        if path == 'prediction':
            return self.answer(200, {'prediction': prediction(stays, int(q['from']), int(q['to']),
                                                              int(q['location_id']))})
        if path == 'locname':
            pid = int(q['location_id'])
            if not 1 <= pid <= len(places):
                return self.answer(404)
            lat, lon = places[pid - 1]
            return self.answer(200, {'location_id': pid, 'name': 'Place at %.4f, %.4f' % (lat, lon)})
        return self.answer(404)

    def do_GET(self):
        try:
            self.route()
        except (KeyError, ValueError) as ex:
            self.answer(400, {'error': str(ex)})

    do_POST = do_GET


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8093
    print('stand-in server on http://localhost:%d/' % port, flush=True)
    HTTPServer(('127.0.0.1', port), Handler).serve_forever()
