// Stand-in for the group relay: not the real service, a small working replacement for runs and
// tests on this machine. HTTP and WebSocket on one port. PORT (0 = any free port) and RELAY_DIR
// (where it keeps what it builds) come from the environment; its first line on stdout is
// "relay listening on <port>".
'use strict';
const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');

const dir = process.env.RELAY_DIR || fs.mkdtempSync(path.join(os.tmpdir(), 'relay-'));
fs.mkdirSync(dir, { recursive: true });

// Each part answers the requests it knows and returns true, or returns false.
const parts = ['./relay-maps.js', './relay-updates.js']
  .filter((p) => fs.existsSync(path.join(__dirname, p)))
  .map((p) => require(p));

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://relay');
  const ctx = { dir, port: server.address().port };
  for (const part of parts) if (part.handle(req, res, url, ctx)) return;
  res.writeHead(404, { 'content-type': 'application/json' });
  res.end(JSON.stringify({ error: 'not found' }));
});

server.listen(Number(process.env.PORT || 8787), '127.0.0.1', () => {
  console.log(`relay listening on ${server.address().port}`);
});

module.exports = { server, dir };
