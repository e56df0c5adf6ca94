#!/usr/bin/env python3
"""Stand-in for the lab server and the update server, which can't be had here.

Serves https://lab.example and https://updates.example on 127.0.0.1:443 (the tests resolve both
names to this machine through stubs/hosts), from the orders, API secret and newest version in
lab_data.json:
  POST /corona_registration/update/check.php              is a newer version there?
  POST /corona_registration/api/get_patient_data_json.php   an order, for a request signed with the secret
  GET  /corona_registration/activate_order_extern.php       activates an order, or reconditions it
Activation state lives as long as the server runs. At its start it makes a self-signed certificate
for both names and a trust store holding it (password changeit) in the folder that it is given.

Usage: lab_server.py <folder>
"""
import hashlib
import hmac
import json
import os
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'lab_data.json'), encoding='utf-8') as f:
    DATA = json.load(f)
ORDERS = DATA['orders']
lock = threading.Lock()


def find_order(labnr):
    return next((order for order in ORDERS if order['labornr'] == labnr), None)


def signature_ok(url, headers, params):
    """The app's RequestSigner: HMAC-SHA256 over URL, timestamp and the sorted parameters."""
    content = '\n'.join([url, headers.get('X-Timestamp', '')] + [f'{k}={params[k]}' for k in sorted(params)])
    expected = hmac.new(DATA['apiSecret'].encode(), content.encode(), hashlib.sha256).hexdigest()
    return hmac.compare_digest(expected, headers.get('X-Signature', ''))


class Handler(BaseHTTPRequestHandler):

    def answer(self, status, body):
        data = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'text/plain; charset=utf-8' if isinstance(body, str) else 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()
        params = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        if path == '/corona_registration/update/check.php':
            if 'versionCode' not in params:
                return self.answer(200, {'status': 1, 'error': 'versionCode fehlt'})
            newest = DATA['newestVersion']
            return self.answer(200, {'status': 0, 'update': int(params['versionCode']) < newest['code'],
                                     'newVersionName': newest['name']})
        if path == '/corona_registration/api/get_patient_data_json.php':
            host = self.headers.get('Host', '').split(':')[0]
            if not signature_ok(f'https://{host}{path}', self.headers, params):
                return self.answer(401, {'error': 'Signatur ungueltig'})
            with lock:
                order = find_order(params.get('barcode'))
                if order is None:
                    return self.answer(200, {'error': 'Labornummer unbekannt'})
                return self.answer(200, {k: v for k, v in order.items() if k != 'active'})
        self.answer(404, {'error': 'unbekannte Adresse'})

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != '/corona_registration/activate_order_extern.php':
            return self.answer(404, '9;unbekannte Adresse')
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        with lock:
            order = find_order(query.get('labnumber'))
            if order is None:
                return self.answer(200, '2;Labornummer unbekannt')
            if 'recondition' in query:
                if (query['recondition'], query.get('einsender')) != (order['id'], order['einsender']):
                    return self.answer(200, '2;Auftrag passt nicht zur Labornummer')
                order['labornr'] = str(max(int(o['labornr']) for o in ORDERS) + 1)
                order['active'] = True
                return self.answer(200, '1;' + order['labornr'])
            if order.get('active'):
                return self.answer(200, '3;Auftrag ist bereits aktiviert')
            order['active'] = True
            return self.answer(200, '1;Auftrag aktiviert')


def main():
    folder = sys.argv[1]
    os.makedirs(folder, exist_ok=True)
    cert, key, store = (os.path.join(folder, name) for name in ('cert.pem', 'key.pem', 'truststore.p12'))
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '7', '-subj', '/CN=lab.example',
                    '-addext', 'subjectAltName=DNS:lab.example,DNS:updates.example', '-keyout', key, '-out', cert],
                   check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-storetype', 'PKCS12', '-alias', 'lab-server-stub',
                    '-file', cert, '-keystore', store, '-storepass', 'changeit'], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print('listening on https://127.0.0.1:443', flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
