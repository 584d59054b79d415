// Stand-in for the relay's update feed (part of stubs/relay.js): serves the manifest made with
// `SignRelease sign` and the development key in stubs/update-key, and the installer it names.
// A test may put its own latest.json and installer into <RELAY_DIR>/updates, which then win.
'use strict';
const fs = require('fs');
const path = require('path');

function folder(ctx) {
  const own = path.join(ctx.dir, 'updates');
  return fs.existsSync(path.join(own, 'latest.json')) ? own : path.join(__dirname, 'updates');
}

function handle(req, res, url, ctx) {
  const m = /^\/app\/desktop\/([a-z0-9.]+)$/.exec(url.pathname);
  if (!m || req.method !== 'GET') return false;
  const dir = folder(ctx);
  const manifest = JSON.parse(fs.readFileSync(path.join(dir, 'latest.json'), 'utf8'));
  const entry = manifest.files.find((f) => f.platform === m[1]);
  const file = m[1] === 'latest.json' ? 'latest.json' : entry && entry.name;
  if (!file) {
    res.writeHead(404, { 'content-type': 'application/json' });
    res.end(JSON.stringify({ error: 'no build for that platform' }));
    return true;
  }
  res.writeHead(200, { 'content-type': file.endsWith('.json') ? 'application/json' : 'application/octet-stream' });
  fs.createReadStream(path.join(dir, file)).pipe(res);
  return true;
}

module.exports = { handle };
