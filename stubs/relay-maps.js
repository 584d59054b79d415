// Stand-in for the relay's map side (part of stubs/relay.js): builds map squares on request from
// each square's own bounds and serves them, plus satellite-like imagery tiles. Not real map data:
// the ground is a smooth made-up elevation function of lat/lon, places come from places.json.
// POST /maps/request {cell: [x, y], need?}, GET /maps/status/<id>, GET /maps/file/<id>/<name>,
// GET /imagery/<z>/<x>/<y>. A square is built into <RELAY_DIR>/maps/<id>/: style.json,
// public.pmtiles (vector tiles: the square's outline and its places), metadata.json,
// elevation.pmtiles (Terrarium PNG terrain, transparent outside the square); search.json is made
// on the fly for any square.
'use strict';
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const jpeg = require('jpeg-js');

const PLACES = JSON.parse(fs.readFileSync(path.join(__dirname, 'places.json'), 'utf8'));
const SIZE = 0.5; // degrees per square, as com.cyletor.domain.Tile
const FILES = ['style.json', 'public.pmtiles', 'metadata.json', 'elevation.pmtiles'];
const VECTOR_ZOOMS = [6, 10];
const TERRAIN_ZOOMS = [6, 11];
const builds = new Map(); // square id -> { state, error, done: Promise }

function square(x, y) {
  if (!Number.isInteger(x) || !Number.isInteger(y) || x < 0 || x >= 720 || y < 0 || y >= 360) return null;
  const west = x * SIZE - 180, south = y * SIZE - 90;
  return { id: `c${x}_${y}`, west, south, east: west + SIZE, north: south + SIZE };
}
const byId = (id) => { const m = /^c(\d{1,4})_(\d{1,4})$/.exec(id); return m && square(+m[1], +m[2]); };
const inside = (s, lat, lon) => lat >= s.south && lat <= s.north && lon >= s.west && lon <= s.east;

/** Metres above sea level: rolling hills of a few kilometres on ridges of tens. */
function height(lat, lon) {
  return 900 + 500 * Math.sin(lat * 7) * Math.cos(lon * 5) + 200 * Math.sin(lat * 31 + 1) * Math.sin(lon * 23)
    + 50 * Math.cos(lat * 97 - lon * 83);
}

// Web Mercator: world pixel <-> lat/lon at zoom z (one tile = 1 unit).
const lonX = (lon, z) => ((lon + 180) / 360) * 2 ** z;
const latY = (lat, z) => { const r = (lat * Math.PI) / 180; return ((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2) * 2 ** z; };
const xLon = (x, z) => (x / 2 ** z) * 360 - 180;
const yLat = (y, z) => (Math.atan(Math.sinh(Math.PI * (1 - (2 * y) / 2 ** z))) * 180) / Math.PI;

/** The tiles of zooms [lo, hi] touching the square. */
function tilesOver(s, [lo, hi]) {
  const out = [];
  for (let z = lo; z <= hi; z++) {
    const x0 = Math.floor(lonX(s.west, z)), x1 = Math.floor(lonX(s.east - 1e-9, z));
    const y0 = Math.floor(latY(s.north, z)), y1 = Math.floor(latY(s.south + 1e-9, z));
    for (let y = y0; y <= y1; y++) for (let x = x0; x <= x1; x++) out.push({ z, x, y });
  }
  return out;
}

// --- Encodings: protobuf varints, PNG, PMTiles v3 ---
function varint(n) {
  const b = [];
  while (n > 127) { b.push((n & 127) | 128); n = Math.floor(n / 128); }
  b.push(n);
  return Buffer.from(b);
}
const pbBytes = (field, buf) => Buffer.concat([varint(field * 8 + 2), varint(buf.length), buf]);
const pbUint = (field, n) => Buffer.concat([varint(field * 8), varint(n)]);
const pbPacked = (field, ns) => pbBytes(field, Buffer.concat(ns.map(varint)));
const zigzag = (n) => (n << 1) ^ (n >> 31);

function png(w, h, rgba) {
  const raw = Buffer.alloc((w * 4 + 1) * h); // filter byte 0 before each row
  for (let y = 0; y < h; y++) rgba.copy(raw, y * (w * 4 + 1) + 1, y * w * 4, (y + 1) * w * 4);
  const chunk = (type, data) => {
    const body = Buffer.concat([Buffer.from(type), data]);
    const out = Buffer.alloc(body.length + 8);
    out.writeUInt32BE(data.length, 0);
    body.copy(out, 4);
    out.writeUInt32BE(zlib.crc32(body), body.length + 4);
    return out;
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = 6; // 8-bit RGBA
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

/** Position along zoom z's Hilbert curve after all lower zooms' tiles (the PMTiles tile id). */
function tileId(z, x, y) {
  const n = 2 ** z;
  let id = (n * n - 1) / 3;
  for (let s = n / 2; s >= 1; s /= 2) {
    const rx = x & s ? 1 : 0, ry = y & s ? 1 : 0;
    id += s * s * ((3 * rx) ^ ry);
    if (!ry) { if (rx) { x = n - 1 - x; y = n - 1 - y; } [x, y] = [y, x]; }
  }
  return id;
}

/** A PMTiles v3 archive: gzip root directory (one entry per tile), gzip metadata, uncompressed tiles. */
function pmtiles(tiles, type, s, zooms, metadata) {
  const sorted = tiles.map((t) => ({ id: tileId(t.z, t.x, t.y), data: t.data })).sort((a, b) => a.id - b.id);
  const dir = [varint(sorted.length)];
  let last = 0;
  for (const t of sorted) { dir.push(varint(t.id - last)); last = t.id; }
  for (const t of sorted) dir.push(varint(1)); // run lengths
  for (const t of sorted) dir.push(varint(t.data.length));
  sorted.forEach((t, i) => dir.push(varint(i ? 0 : 1))); // each tile right after the last; the first at 0 (+1)
  const root = zlib.gzipSync(Buffer.concat(dir));
  const meta = zlib.gzipSync(Buffer.from(JSON.stringify(metadata)));
  const data = Buffer.concat(sorted.map((t) => t.data));
  const h = Buffer.alloc(127);
  h.write('PMTiles', 0);
  h[7] = 3;
  const at = [127, root.length, 127 + root.length, meta.length, 127 + root.length + meta.length, 0,
    127 + root.length + meta.length, data.length, sorted.length, sorted.length, sorted.length];
  at.forEach((v, i) => h.writeBigUInt64LE(BigInt(v), 8 + i * 8));
  h[96] = 1; h[97] = 2; h[98] = 1; h[99] = type; h[100] = zooms[0]; h[101] = zooms[1]; // clustered, gzip dirs, raw tiles
  [s.west, s.south, s.east, s.north].forEach((v, i) => h.writeInt32LE(Math.round(v * 1e7), 102 + i * 4));
  h[118] = zooms[0];
  h.writeInt32LE(Math.round(((s.west + s.east) / 2) * 1e7), 119);
  h.writeInt32LE(Math.round(((s.south + s.north) / 2) * 1e7), 123);
  return Buffer.concat([h, root, meta, data]);
}

// --- The square's files ---
const placesIn = (s) => PLACES.filter((p) => inside(s, p.lat, p.lon));

/** One Mapbox Vector Tile: layer "boundary" (the square's outline) and layer "places". */
function vectorTile(s, { z, x, y }) {
  const px = (lon) => Math.round(Math.min(4160, Math.max(-64, (lonX(lon, z) - x) * 4096)));
  const py = (lat) => Math.round(Math.min(4160, Math.max(-64, (latY(lat, z) - y) * 4096)));
  const layer = (name, features, keys, values) => pbBytes(3, Buffer.concat([
    pbUint(15, 2), pbBytes(1, Buffer.from(name)), ...features,
    ...keys.map((k) => pbBytes(3, Buffer.from(k))), ...values.map((v) => pbBytes(4, pbBytes(1, Buffer.from(v)))),
    pbUint(5, 4096)]));
  const ring = [[px(s.west), py(s.north)], [px(s.east), py(s.north)], [px(s.east), py(s.south)], [px(s.west), py(s.south)]];
  const d = ring.map(([a, b], i) => (i ? [zigzag(a - ring[i - 1][0]), zigzag(b - ring[i - 1][1])] : [zigzag(a), zigzag(b)]));
  const outline = pbBytes(2, Buffer.concat([pbUint(1, 1), pbPacked(2, [0, 0]), pbUint(3, 3),
    pbPacked(4, [9, ...d[0], 26, ...d.slice(1).flat(), 15])]));
  const within = (v, t) => v >= t && v < t + 1;
  const places = placesIn(s).filter((p) => within(lonX(p.lon, z), x) && within(latY(p.lat, z), y));
  const values = places.flatMap((p) => [p.name, p.kind]);
  const points = places.map((p, i) => pbBytes(2, Buffer.concat([pbUint(1, i + 1), pbPacked(2, [0, 2 * i, 1, 2 * i + 1]),
    pbUint(3, 1), pbPacked(4, [9, zigzag(px(p.lon)), zigzag(py(p.lat))])])));
  return Buffer.concat([layer('boundary', [outline], ['id'], [s.id]), layer('places', points, ['name', 'kind'], values)]);
}

/** A 256-pixel Terrarium tile: metres + 32768 = R·256 + G + B/256; transparent outside the square. */
function terrainTile(s, { z, x, y }) {
  const rgba = Buffer.alloc(256 * 256 * 4);
  for (let j = 0; j < 256; j++) {
    const lat = yLat(y + (j + 0.5) / 256, z);
    for (let i = 0; i < 256; i++) {
      const lon = xLon(x + (i + 0.5) / 256, z);
      if (!inside(s, lat, lon)) continue;
      const v = height(lat, lon) + 32768, o = (j * 256 + i) * 4;
      rgba[o] = Math.floor(v / 256); rgba[o + 1] = Math.floor(v) % 256; rgba[o + 2] = Math.floor((v % 1) * 256); rgba[o + 3] = 255;
    }
  }
  return png(256, 256, rgba);
}

function style(s) {
  return {
    version: 8,
    name: `TopoKin ${s.id}`,
    glyphs: 'https://tiles.openfreemap.org/fonts/{fontstack}/{range}.pbf',
    sources: { basemap: { type: 'vector', url: 'pmtiles://file://{region_dir}/public.pmtiles', attribution: 'TopoKin stand-in relay' } },
    layers: [
      { id: 'background', type: 'background', paint: { 'background-color': '#f1efe8' } },
      { id: 'square-outline', type: 'line', source: 'basemap', 'source-layer': 'boundary',
        paint: { 'line-color': '#8c7b66', 'line-width': 1, 'line-dasharray': [3, 2] } },
      { id: 'place-dot', type: 'circle', source: 'basemap', 'source-layer': 'places',
        paint: { 'circle-radius': 4, 'circle-color': '#7a3b2e', 'circle-stroke-color': '#fff', 'circle-stroke-width': 1 } },
      { id: 'place-label', type: 'symbol', source: 'basemap', 'source-layer': 'places',
        layout: { 'text-field': ['get', 'name'], 'text-font': ['Noto Sans Regular'], 'text-size': 12, 'text-offset': [0, 0.8], 'text-anchor': 'top' },
        paint: { 'text-color': '#333', 'text-halo-color': '#fff', 'text-halo-width': 1 } },
    ],
  };
}

const tick = () => new Promise((r) => setImmediate(r));

/** Builds the square's files into a staging folder, yielding between tiles so status calls are answered. */
async function build(s, dir) {
  const out = path.join(dir, 'maps', s.id), tmp = `${out}.tmp`;
  fs.rmSync(tmp, { recursive: true, force: true });
  fs.mkdirSync(tmp, { recursive: true });
  const bbox = { west: s.west, south: s.south, east: s.east, north: s.north };
  const vector = [];
  for (const t of tilesOver(s, VECTOR_ZOOMS)) vector.push({ ...t, data: vectorTile(s, t) });
  fs.writeFileSync(path.join(tmp, 'public.pmtiles'), pmtiles(vector, 1, s, VECTOR_ZOOMS, {
    name: s.id, bounds: bbox,
    vector_layers: [{ id: 'boundary', fields: { id: 'String' } }, { id: 'places', fields: { name: 'String', kind: 'String' } }],
  }));
  const terrain = [];
  for (const t of tilesOver(s, TERRAIN_ZOOMS)) { terrain.push({ ...t, data: terrainTile(s, t) }); await tick(); }
  fs.writeFileSync(path.join(tmp, 'elevation.pmtiles'), pmtiles(terrain, 2, s, TERRAIN_ZOOMS, { name: s.id, encoding: 'terrarium' }));
  fs.writeFileSync(path.join(tmp, 'style.json'), JSON.stringify(style(s)));
  fs.writeFileSync(path.join(tmp, 'metadata.json'), JSON.stringify({
    id: s.id, bbox: [s.west, s.south, s.east, s.north], built_at: new Date().toISOString() }));
  fs.rmSync(out, { recursive: true, force: true });
  fs.renameSync(tmp, out);
}

function status(id, dir) {
  const b = builds.get(id);
  const folder = path.join(dir, 'maps', id);
  if (b && b.state !== 'ready') return b.state === 'failed' ? { state: 'failed', error: b.error } : { state: 'building' };
  if (!fs.existsSync(path.join(folder, 'metadata.json'))) return null;
  return { state: 'ready', files: FILES.map((name) => ({ name, size: fs.statSync(path.join(folder, name)).size })) };
}

/** Starts a build unless the square is built (with the needed file) or building; waits a little for it. */
async function request(body, dir) {
  const s = Array.isArray(body.cell) && square(body.cell[0], body.cell[1]);
  if (!s) return [400, { state: 'failed', error: 'No such map square.' }];
  if (s.south < -85 || s.north > 85) return [400, { state: 'failed', error: 'The relay only builds squares within 85° of the equator.' }];
  if (body.need && !FILES.includes(body.need)) return [400, { state: 'failed', error: `The relay can't make ${body.need}.` }];
  const folder = path.join(dir, 'maps', s.id), b = builds.get(s.id);
  const built = fs.existsSync(path.join(folder, 'metadata.json')) && (!body.need || fs.existsSync(path.join(folder, body.need)));
  if (!built && b?.state !== 'building') {
    const job = { state: 'building' };
    job.done = build(s, dir).then(() => { job.state = 'ready'; }, (e) => { job.state = 'failed'; job.error = `The map build failed: ${e.message}`; });
    builds.set(s.id, job);
  }
  const running = builds.get(s.id);
  if (running?.state === 'building') await Promise.race([running.done, new Promise((r) => setTimeout(r, 5000))]);
  return [200, status(s.id, dir)];
}

/** A made-up aerial view: green lowland to bare rock and snow with height, lit from the north-west.
 *  Heights are taken every 4 pixels (the ground is smooth), which keeps a tile quick to make. */
function imagery(z, x, y) {
  const rgba = Buffer.alloc(256 * 256 * 4);
  const g = [];
  for (let j = 0; j <= 64; j++) for (let i = 0; i <= 64; i++) g.push(height(yLat(y + j / 64, z), xLon(x + i / 64, z)));
  const metres = (360 / 2 ** z / 64) * 111000; // one grid step, roughly
  for (let j = 0; j < 256; j++) {
    for (let i = 0; i < 256; i++) {
      const k = (j >> 2) * 65 + (i >> 2), h = g[k];
      // Rising towards the south-east faces the light.
      const light = Math.max(0.4, Math.min(1.3, 1 + (g[k + 1] - h + g[k + 65] - h) / metres));
      const c = h > 1500 ? [225, 228, 232] : h > 1100 ? [128, 116, 98] : [62, 104, 52];
      const o = (j * 256 + i) * 4;
      for (let n = 0; n < 3; n++) rgba[o + n] = Math.min(255, c[n] * light);
      rgba[o + 3] = 255;
    }
  }
  return jpeg.encode({ data: rgba, width: 256, height: 256 }, 70).data;
}

function json(res, code, o) {
  res.writeHead(code, { 'content-type': 'application/json' });
  res.end(JSON.stringify(o));
}

function handle(req, res, url, ctx) {
  const p = url.pathname;
  let m;
  if (req.method === 'POST' && p === '/maps/request') {
    let text = '';
    req.on('data', (c) => { text += c; });
    req.on('end', () => {
      let body;
      try { body = JSON.parse(text); } catch { return json(res, 400, { state: 'failed', error: 'Bad request.' }); }
      request(body, ctx.dir).then(([code, o]) => json(res, code, o), (e) => json(res, 500, { state: 'failed', error: e.message }));
    });
    return true;
  }
  if (req.method !== 'GET') return false;
  if ((m = /^\/maps\/status\/(c\d{1,4}_\d{1,4})$/.exec(p))) {
    const st = status(m[1], ctx.dir);
    json(res, st ? 200 : 404, st || { error: 'That square was never requested.' });
    return true;
  }
  if ((m = /^\/maps\/file\/(c\d{1,4}_\d{1,4})\/([a-z]+\.[a-z]+)$/.exec(p))) {
    const s = byId(m[1]);
    if (s && m[2] === 'search.json') {
      json(res, 200, placesIn(s));
      return true;
    }
    const f = path.join(ctx.dir, 'maps', m[1], m[2]);
    if (!s || !FILES.includes(m[2]) || !fs.existsSync(f)) json(res, 404, { error: 'No such file.' });
    else {
      res.writeHead(200, { 'content-type': m[2].endsWith('.json') ? 'application/json' : 'application/octet-stream',
        'content-length': fs.statSync(f).size });
      fs.createReadStream(f).pipe(res);
    }
    return true;
  }
  if ((m = /^\/imagery\/(\d+)\/(\d+)\/(\d+)$/.exec(p))) {
    const [z, x, y] = [+m[1], +m[2], +m[3]];
    if (z > 20 || x >= 2 ** z || y >= 2 ** z) json(res, 404, { error: 'No such tile.' });
    else {
      res.writeHead(200, { 'content-type': 'image/jpeg' });
      res.end(imagery(z, x, y));
    }
    return true;
  }
  return false;
}

module.exports = { handle };
