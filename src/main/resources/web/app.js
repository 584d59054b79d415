'use strict';
// The page: renders Planner.snapshot and sends Bridge commands through window.cefQuery.
const $ = id => document.getElementById(id);
const KINDS = ['generic', 'camp', 'vehicle', 'trailhead', 'water', 'animal', 'meeting_point', 'hazard'];
const EMO = ['👍', '✅', '❤️', '😂', '❓'];
const BLANK = {version: 8, sources: {}, layers: [{id: 'bg', type: 'background', paint: {'background-color': '#eee9dc'}}]};
let S = {}, map, proto, base = BLANK, styleKey, sqKey, popup, placed, scale;
let thread = '', replyTo = null, editing = null, mode = null, strokes = [[]], meas = [], measured, found, unitsShown;
const sel = new Set(), memo = {};

// Element builder: properties the element has are set as properties (onclick, value, …), the rest as attributes.
function h(t, a, ...c) {
  const e = document.createElement(t);
  for (const k in a || {}) k in e ? e[k] = a[k] : e.setAttribute(k, a[k]);
  for (const x of c.flat(3)) if (x != null && x !== false && x !== '') e.append(x.nodeType ? x : String(x));
  return e;
}
const btn = (l, f, cls) => h('button', {onclick: f, className: cls || ''}, l);
// A button that asks for a second click before doing something that can't be undone.
function sure(l, f) {
  const b = btn(l, () => {
    if (b.dataset.sure) return f();
    b.dataset.sure = 1; b.textContent = 'Sure? Click again';
    setTimeout(() => { delete b.dataset.sure; b.textContent = l; }, 4000);
  });
  return b;
}
const say = (t, err) => { $('status').textContent = t || ''; $('status').className = err ? 'err' : ''; };
// Bridge replies are ASCII with \uXXXX escapes: JSON parses, plain text is unescaped.
const unesc = s => String(s).replace(/\\u([0-9a-fA-F]{4})/g, (_, x) => String.fromCharCode(parseInt(x, 16)));
const parse = r => { if (r === '') return null; try { return JSON.parse(r); } catch (e) { return unesc(r); } };

// Requests go the same way: text outside ASCII loses characters on its way to Bridge (emoji above all), so every
// character above 0x7F is sent as \uXXXX; a surrogate pair becomes two escapes, which JSON reads back as one.
const esc = s => s.replace(/[\u0080-\uffff]/g, c => '\\u' + c.charCodeAt(0).toString(16).padStart(4, '0'));
function call(cmd, args) {
  return new Promise((ok, no) => {
    if (!window.cefQuery) { say('Not running inside TopoKin.', 1); return no(new Error('no bridge')); }
    window.cefQuery({request: esc(JSON.stringify({cmd, ...args})), onSuccess: r => ok(parse(r)),
      onFailure: (c, m) => { m = unesc(m || 'Failed (' + c + ')'); say(m, 1); no(new Error(m)); }});
  });
}
// Fire and forget: the failure is already in the status line.
const go = (cmd, args, then) => call(cmd, args).then(r => { if (then) then(r); }, () => {});

// Units
const imp = () => S.units != 'metric';
const dist = m => m == null ? '?' : imp() ? (m < 305 ? Math.round(m * 3.2808) + ' ft' : (m / 1609.344).toFixed(2) + ' mi')
  : (m < 1000 ? Math.round(m) + ' m' : (m / 1000).toFixed(2) + ' km');
const elev = m => m == null ? '?' : imp() ? Math.round(m * 3.2808) + ' ft' : Math.round(m) + ' m';
const mb = b => (b / 1048576).toFixed(1) + ' MB';
const pct = (d, t) => t ? Math.round(100 * d / t) + '%' : '';
const ll = (lat, lon) => lat.toFixed(5) + ', ' + lon.toFixed(5);
const tm = ms => { const d = new Date(ms); return d.toDateString() == new Date().toDateString() ? d.toLocaleTimeString([], {hour: '2-digit', minute: '2-digit'}) : d.toLocaleString([], {month: 'short', day: 'numeric', hour: '2-digit', minute: '2-digit'}); };
const hav = (a, b) => { const r = Math.PI / 180, x = Math.sin((b[1] - a[1]) * r / 2) ** 2 + Math.cos(a[1] * r) * Math.cos(b[1] * r) * Math.sin((b[0] - a[0]) * r / 2) ** 2; return 12742000 * Math.asin(Math.sqrt(x)); };

// Rebuilds a container only when what it shows changed, so clicks and half-typed edits survive pushes.
function put(id, dep, fn) {
  const k = JSON.stringify([dep, S.units]);
  if (memo[id] === k) return;
  memo[id] = k;
  $(id).replaceChildren(...[fn()].flat(3).filter(x => x != null && x !== false && x !== '').map(x => x.nodeType ? x : document.createTextNode(x)));
}
const show = (id, on) => { $(id).hidden = !on; };
// Only Windows installs and restarts; elsewhere Updater hands the package to xdg-open and the app keeps running.
const installLabel = /^Win/.test(navigator.platform) ? 'Install and restart' : 'Open the installer';

function render(s) {
  S = s;
  const v = s.vault || {}, open = v.state == 'open', L = s.location || {};
  $('ver').textContent = 'v' + s.version + (s.updatedFrom ? ' · updated from ' + s.updatedFrom : '');
  $('units').value = s.units;
  if (scale) scale.setUnit(imp() ? 'imperial' : 'metric');
  const u = s.update || {};
  put('upd', u, () => u.stage == 'available' ? ['Version ' + u.version + ' (' + mb(u.size) + ') ', btn('Download', () => go('updateDownload'))]
    : u.stage == 'downloading' ? 'Downloading ' + u.version + ': ' + pct(u.done, u.size)
    : u.stage == 'ready' ? [u.version + ' is ready ', btn(installLabel, () => go('updateInstall'))]
    : u.stage == 'failed' ? [h('span', {className: 'err'}, 'Update failed: ' + u.error + ' '), btn('Retry', () => go('updateDownload'))] : '');

  show('vault', !open);
  $('vaultMsg').textContent = {needs_new_passphrase: 'Choose a passphrase to protect this computer\'s TopoKin keys.',
    needs_passphrase: 'Enter your passphrase to unlock.', broken: 'The keys on this computer can\'t be opened.'}[v.state] || '';
  show('vaultForm', v.state != 'broken'); show('pass2', v.state == 'needs_new_passphrase');
  $('vaultProblem').textContent = v.problem || '';
  show('nogroup', open && !s.joined);
  show('group', !!s.joined); show('chat', !!s.joined);
  show('maps', !!s.maps); show('lib', !!s.library);
  if (s.joined) { group(); chat(); }
  location_(L); radio(L);
  if (s.maps) mapsPane();
  if (s.library) library();
  $('unhide').textContent = 'Unhide all (' + (s.hidden || 0) + ')';
  show('unhide', s.hidden > 0);
  if (map) { overlays(); restyle(); if (!placed) place(); }
  // The measure panel and search results hold distances: they follow a change of units.
  if (s.units != unitsShown) { unitsShown = s.units; if (mode == 'measure') tool(); results(); }
}
window.tkUpdate = render;

// ---- Group
function group() {
  const admin = S.role && S.role != 'member', stage = {};
  // S.pings comes in no order: each member shows the stage of their newest ping.
  const newest = {};
  (S.pings || []).forEach(p => { if (!newest[p.personId] || p.at > newest[p.personId].at) newest[p.personId] = p; });
  Object.values(newest).forEach(p => { stage[p.personId] = p.stage.replace('_', ' '); });
  $('me').textContent = '· ' + S.name + (S.role ? ' (' + S.role + ')' : '') + (S.connected ? '' : ' · offline');
  put('members', [S.members, stage, admin], () => (S.members || []).map(m => h('li', 0,
    h('b', 0, m.name), ' ' + m.role, m.online ? ' · online' : '', m.lastHeard ? ' · heard ' + tm(m.lastHeard) : '',
    stage[m.id] && h('i', 0, ' · ping ' + stage[m.id]), h('br'),
    m.id != S.me && [btn('Ping', () => go('ping', {id: m.id})), btn('Message', () => setThread(m.id)),
      admin && btn(m.role == 'admin' ? 'Admin off' : 'Make admin', () => go('setRole', {id: m.id, admin: m.role != 'admin'})),
      admin && sure('Remove', () => go('removeMember', {id: m.id}))])));
  put('trackers', S.trackers, () => (S.trackers || []).map(t => h('li', 0, 'Tracker ' + t.name + ' (' + t.node + ')',
    t.at ? ' · ' + tm(t.at) + ' ' + (t.freshness || '') : ' · no fix', t.battery != null ? ' · ' + t.battery + '%' : '', t.findingGps ? ' · finding GPS' : '')));
  const r = S.rally;
  put('rally', r, () => r && ['Rally: ' + r.name + ' until ' + tm(r.until) + ' ', btn('Show', () => fly(r.lat, r.lon)), btn('Clear rally', () => go('clearRally'))]);
}

// ---- Chat
function setThread(id) { thread = id; $('to').value = id; memo.msgs = 0; chat(); $('chat').open = true; }
function chat() {
  const others = (S.members || []).filter(m => m.id != S.me);
  put('to', others, () => [h('option', {value: ''}, 'Everyone'), others.map(m => h('option', {value: m.id}, 'Direct: ' + m.name))]);
  $('to').value = thread;
  const list = (S.messages || []).filter(m => (m.thread || '') == thread), box = $('msgs'), end = box.scrollTop + box.clientHeight >= box.scrollHeight - 20;
  put('msgs', [list, thread], () => list.map(m => h('div', {className: 'msg' + (m.mine ? ' mine' : '')},
    h('div', {className: 'meta'}, m.from + (m.to ? ' → ' + m.to : '') + ' · ' + tm(m.at)),
    m.reply && h('div', {className: 'quote'}, m.reply.name + ': ' + m.reply.snippet),
    h('div', {className: 'txt'}, m.text),
    h('div', {className: 'acts'},
      m.reactions.map(x => h('button', {className: x.mine ? 'on' : '', title: x.who.join(', '), onclick: () => go('react', {id: m.id, emoji: x.emoji})}, x.emoji + ' ' + x.who.length)),
      EMO.filter(e => !m.reactions.some(x => x.emoji == e)).map(e => btn(e, () => go('react', {id: m.id, emoji: e}), 'q')),
      btn('Reply', () => { replyTo = m; replyInd(); $('msgText').focus(); }, 'q'), sure('Delete', () => go('deleteMessage', {id: m.id}))),
    m.got && m.got.length > 0 && h('div', {className: 'meta'}, 'got: ' + m.got.join(', ')))));
  if (end) box.scrollTop = box.scrollHeight;
}
function replyInd() {
  $('replyInd').replaceChildren(...(replyTo ? ['Replying to ' + replyTo.from + ': ' + replyTo.snippet + ' ', btn('×', () => { replyTo = null; replyInd(); })] : []));
}
function send() {
  const text = $('msgText').value.trim();
  if (text) go('send', {text, to: thread || undefined, replyTo: replyTo ? replyTo.id : undefined}, () => { $('msgText').value = ''; replyTo = null; replyInd(); });
}

// ---- Location and radio
function location_(L) {
  const f = L.fix;
  put('fix', f, () => f ? [h('b', 0, ll(f.lat, f.lon)), (f.acc != null ? ' ±' + dist(f.acc) : '') + (f.alt != null ? ' · ' + elev(f.alt) : '') + ' · ' + f.label + (f.approximate ? ' (approximate)' : '') + ' · ' + tm(f.at),
    f.notShared && h('div', {className: 'err'}, f.notShared)] : 'No position fix.');
  put('sources', L.sources, () => (L.sources || []).map(x => h('li', 0, x.label + ': ' + x.state + (x.detail ? ' – ' + x.detail : ''))));
  $('share').checked = !!L.sharing; $('sys').checked = !!L.system; $('star').checked = !!L.starlink;
  $('trip').textContent = L.tripStart ? 'Trip since ' + tm(L.tripStart) : '';
  show('tripStart', !L.tripStart); show('tripEnd', !!L.tripStart);
}
function radio(L) {
  const r = L.radio;
  $('radioSum').textContent = r ? '· ' + r.status : '';
  put('radioState', [r, L.radioProblem], () => [r ? (r.label || 'Radio') + ' (' + (r.kind || '') + ') · ' + r.status : 'No radio connected.',
    r && r.problem && h('div', {className: 'err'}, r.problem), L.radioProblem && h('div', {className: 'err'}, L.radioProblem)]);
  show('pinBox', !!(r && r.pin)); show('disc', !!r);
  if (r && r.pin) $('radio').open = true;
  $('radioLog').textContent = (L.radioLog || []).join('\n');
}

// ---- Maps & data
function mapsPane() {
  const M = S.maps, sat = S.satellite || {saved: [], progress: {}};
  put('squares', [M.squares, sat.saved], () => M.squares.map(q => h('li', 0, h('b', 0, q.id), ' ' + mb(q.size) + (q.builtAt ? ' · built ' + q.builtAt.slice(0, 10) : ''),
    q.outdated && [h('span', {className: 'err'}, ' · outdated '), btn('Update', () => go('updateSquare', {id: q.id}))], h('br'),
    q.bbox && btn('Show', () => map && map.fitBounds(q.bbox)),
    sat.saved.includes(q.id) ? btn('Remove satellite', () => go('removeSatellite', {id: q.id})) : btn('Save satellite', () => go('saveSatellite', {ids: [q.id]})),
    sure('Delete', () => go('deleteSquare', {id: q.id})))));
  const failed = Object.values(M.progress).concat(Object.values(sat.progress)).some(p => p.error);
  put('progress', [M.progress, sat.progress], () => [
    Object.entries(M.progress).map(([id, p]) => h('li', 0, id + ': ' + p.state + ' ' + pct(p.done, p.total), p.error && h('span', {className: 'err'}, ' ' + p.error))),
    Object.entries(sat.progress).map(([id, p]) => h('li', 0, id + ' satellite: ' + p.done + ' / ' + p.total, p.error && h('span', {className: 'err'}, ' ' + p.error)))]);
  show('clearFailed', failed);
  $('satInfo').textContent = 'Satellite imagery saved: ' + mb(sat.size || 0) + (sat.saved.length ? ' (' + sat.saved.join(', ') + ')' : '');
}

// ---- Library
function library() {
  const lib = S.library, by = {};
  lib.waypoints.map(w => ['wp', w]).concat(lib.routes.map(r => ['rt', r])).forEach(x => (by[x[1].folder || ''] = by[x[1].folder || ''] || []).push(x));
  [...sel].forEach(id => { if (!lib.waypoints.some(w => w.id == id) && !lib.routes.some(r => r.id == id)) sel.delete(id); });
  put('libList', [lib, [...sel]], () => Object.keys(by).sort().map(f => [h('h4', 0, f || 'No folder'), by[f].map(([t, o]) => h('div', 0,
    h('input', {type: 'checkbox', checked: sel.has(o.id), onchange: e => { e.target.checked ? sel.add(o.id) : sel.delete(o.id); library(); }}),
    h('a', {href: '#', onclick: e => { e.preventDefault(); edit(t, o); }}, o.name),
    t == 'wp' ? ' · ' + o.kind.replace('_', ' ') + (o.note ? ' · ' + o.note : '') : ' · route ' + dist(len(o.points))))]));
  $('selN').textContent = sel.size ? sel.size + ' selected' : 'Select items to delete, move or export';
}
const len = p => p.reduce((a, x, i) => i ? a + hav(p[i - 1], x) : 0, 0);
function edit(t, o) {
  editing = {t, id: o.id, points: o.points};
  $('ed').className = t; $('lib').open = true;
  $('edName').value = o.name || ''; $('edFolder').value = o.folder || '';
  if (t == 'wp') { $('edKind').value = o.kind || 'generic'; $('edNote').value = o.note || ''; $('edLat').value = o.lat ?? ''; $('edLon').value = o.lon ?? ''; if (o.lat != null) fly(o.lat, o.lon); }
  else if (o.points && map) { const b = new maplibregl.LngLatBounds(); o.points.forEach(p => b.extend(p)); map.fitBounds(b, {padding: 60, maxZoom: 15}); }
  show('edShare', !!o.id);
}
function saveEdit() {
  const e = editing || {t: 'wp'}, name = $('edName').value, folder = $('edFolder').value;
  const done = id => { editing = {...e, id: id || e.id}; show('edShare', true); say('Saved.'); };
  if (e.t == 'rt') go('saveRoute', {id: e.id || '', name, folder, points: e.points.map(p => [p[1], p[0]])}, done);
  else if ($('edLat').value === '' || $('edLon').value === '') say('Give the latitude and longitude.', 1);
  else go('saveWaypoint', {id: e.id || '', name, folder, kind: $('edKind').value, note: $('edNote').value, lat: +$('edLat').value, lon: +$('edLon').value}, done);
}

// ---- Map
// pmtiles byte reads go to /files/<id>/<file>?o=&n= on the page's own origin.
class RangeSource {
  constructor(u) { this.u = u; }
  getKey() { return this.u; }
  async getBytes(o, n, signal) {
    const r = await fetch(this.u.replace(/^\w+:\/\/[^/]+/, '') + '?o=' + o + '&n=' + n, {signal});
    if (!r.ok) throw new Error('Map file read failed (' + r.status + ')');
    return {data: await r.arrayBuffer()};
  }
}
const FC = F => ({type: 'FeatureCollection', features: F});
function feats(k) {
  const F = [], L = S.location || {}, lib = S.library || {waypoints: [], routes: []};
  const pt = (x, y, k, id, n, c, r) => F.push({type: 'Feature', geometry: {type: 'Point', coordinates: [x, y]}, properties: {k, id, n, c, r: r || 5}});
  const ln = (cs, k, id, n, c, w) => cs && cs.length > 1 && F.push({type: 'Feature', geometry: {type: 'LineString', coordinates: cs}, properties: {k, id, n, c, w: w || 3}});
  const who = id => ((S.members || []).find(m => m.id == id) || {}).name || '';
  if (k == 'tk-l') {
    ln(L.trail, 'me', '', 'Your trail', '#1565c0');
    (S.trails || []).forEach(t => ln(t.points, 'mem', t.id, who(t.id), '#2e7d32', 2));
    (S.sketches || []).forEach(s => s.strokes.forEach(st => ln(st, 'sketch', s.id, s.note || 'Sketch by ' + s.from, '#ef6c00')));
    (S.bearings || []).forEach(b => b.lines.forEach(l => ln([l.from, l.to], 'brg', b.target, b.label, '#6d4c41', 2)));
    lib.routes.forEach(r => ln(r.points, 'rt', r.id, r.name, '#b8860b'));
  } else if (k == 'tk-p') {
    lib.waypoints.forEach(w => pt(w.lon, w.lat, 'wp', w.id, w.name, '#e0b000'));
    (S.places || []).forEach(p => pt(p.lon, p.lat, 'place', p.id, p.name, '#8e24aa'));
    (S.trackers || []).forEach(t => t.lat != null && pt(t.lon, t.lat, 'trk', t.node, t.name, typeof t.color == 'string' && t.color ? t.color : '#00838f'));
    (S.bearings || []).forEach(b => b.fix && pt(b.fix.lon, b.fix.lat, 'brg', b.target, b.label, '#6d4c41', 6));
    (S.positions || []).forEach(p => pt(p.lon, p.lat, 'mem', p.id, p.name, '#2e7d32', 6));
    if (S.rally) pt(S.rally.lon, S.rally.lat, 'rally', S.rally.id, 'Rally: ' + S.rally.name, '#d50000', 8);
    if (L.fix) pt(L.fix.lon, L.fix.lat, 'me', '', 'You', '#1565c0', 7);
  } else {
    strokes.forEach(s => ln(s, 'tmp', '', '', '#000', 2));
    ln(meas, 'tmp', '', '', '#000', 2);
    strokes.concat([meas]).flat().forEach(p => pt(p[0], p[1], 'tmp', '', '', '#000', 3));
  }
  return FC(F);
}
// A short token that changes with its text. The tile URLs carry one for what lies behind them (installed squares,
// saved imagery), so setStyle drops a source whose tiles were fetched before; AppPages reads only the path's numbers.
const version = t => 'v' + [...t].reduce((a, c) => (a * 31 + c.charCodeAt(0)) >>> 0, 7).toString(36);
const demVersion = () => version(JSON.stringify(S.maps ? S.maps.squares.map(q => [q.id, q.size, q.builtAt]) : []));
const imgVersion = () => version(JSON.stringify(S.satellite ? S.satellite.saved : []));
function compose(b) {
  const s = JSON.parse(JSON.stringify(b)), L = s.layers, o = location.origin, dem = S.maps && S.maps.dem;
  let i = L.findIndex(l => l.type == 'symbol');
  if (i < 0) i = L.length;
  const font = (L.find(l => l.layout && l.layout['text-font']) || {layout: {}}).layout['text-font'];
  const under = [{id: 'tk-img', type: 'raster', source: 'tk-img', layout: {visibility: $('imgOn').checked ? 'visible' : 'none'}}];
  s.sources['tk-img'] = {type: 'raster', tiles: [o + '/imagery/' + imgVersion() + '/{z}/{x}/{y}'], tileSize: 256};
  if (dem) {
    // The DEM tiles are read as Terrarium; the tile server must encode them that way.
    s.sources['tk-dem'] = {type: 'raster-dem', tiles: [o + '/dem/' + demVersion() + '/{z}/{x}/{y}'], encoding: 'terrarium', tileSize: 256, minzoom: dem[0], maxzoom: dem[1]};
    under.push({id: 'tk-hill', type: 'hillshade', source: 'tk-dem', paint: {'hillshade-exaggeration': .4}});
  }
  L.splice(i, 0, ...under);
  ['tk-l', 'tk-p', 'tk-t'].forEach(k => { s.sources[k] = {type: 'geojson', data: feats(k)}; });
  const c = ['get', 'c'];
  L.push({id: 'tk-l', type: 'line', source: 'tk-l', layout: {'line-cap': 'round', 'line-join': 'round'}, paint: {'line-color': c, 'line-width': ['get', 'w'], 'line-opacity': .85}},
    {id: 'tk-t', type: 'line', source: 'tk-t', paint: {'line-color': '#000', 'line-width': 2, 'line-dasharray': [2, 1]}},
    {id: 'tk-tp', type: 'circle', source: 'tk-t', filter: ['==', '$type', 'Point'], paint: {'circle-radius': 3, 'circle-color': '#000'}},
    {id: 'tk-p', type: 'circle', source: 'tk-p', paint: {'circle-color': c, 'circle-radius': ['get', 'r'], 'circle-stroke-color': '#fff', 'circle-stroke-width': 2}});
  if (s.glyphs && font) L.push({id: 'tk-n', type: 'symbol', source: 'tk-p', layout: {'text-field': ['get', 'n'], 'text-font': font, 'text-size': 12, 'text-offset': [0, 1.2], 'text-anchor': 'top', 'text-optional': true},
    paint: {'text-color': '#222', 'text-halo-color': '#fff', 'text-halo-width': 1.5}});
  return s;
}
function overlays() { ['tk-l', 'tk-p', 'tk-t'].forEach(k => { const s = map.getSource(k); if (s) s.setData(feats(k)); }); }

// The composite style of the squares in view, asked again only when that set (or overview) changes.
async function restyle() {
  if (!S.maps) return;
  const b = map.getBounds(), cl = (v, a) => Math.max(-a, Math.min(a, v)), M = S.maps;
  const area = [cl(b.getWest(), 180), cl(b.getSouth(), 85), cl(b.getEast(), 180), cl(b.getNorth(), 85)], overview = map.getZoom() < 7;
  const ids = M.squares.filter(q => !q.bbox || q.bbox[0] < area[2] && q.bbox[2] > area[0] && q.bbox[1] < area[3] && q.bbox[3] > area[1]).map(q => q.id);
  const sq = JSON.stringify(M.squares.map(q => [q.id, q.size, q.builtAt]));
  const key = JSON.stringify([ids, overview, M.dem, sq, S.satellite && S.satellite.saved]);
  if (key == styleKey) return;
  styleKey = key;
  const st = await call('style', {area, overview}).catch(() => null);
  if (key != styleKey) return;
  // A square updated in place gets a fresh archive reader.
  if (sq != sqKey) { proto.tiles.clear(); sqKey = sq; }
  base = st && st.layers ? st : BLANK;
  Object.values(base.sources || {}).forEach(src => [src.url].concat(src.tiles || []).forEach(u => {
    if (!u || !u.startsWith('pmtiles://')) return;
    u = u.slice(10).replace(/\/\{z\}.*$/, '');
    if (!proto.get(u)) proto.add(new pmtiles.PMTiles(new RangeSource(u)));
  }));
  map.setStyle(compose(base));
}
// First view: own position, else the first square, else the whole country.
function place() {
  const f = S.location && S.location.fix, q = S.maps && S.maps.squares.find(x => x.bbox);
  if (f) map.jumpTo({center: [f.lon, f.lat], zoom: 12}); else if (q) map.fitBounds(q.bbox, {animate: false}); else return;
  placed = true;
}
function fly(lat, lon, menuToo) {
  if (!map) return;
  map.flyTo({center: [lon, lat], zoom: Math.max(map.getZoom(), 13)});
  if (menuToo) menu(lat, lon);
}

function click(e) {
  const p = e.lngLat;
  if (mode) { (mode == 'draw' ? strokes[strokes.length - 1] : meas).push([p.lng, p.lat]); return tool(1); }
  const q = e.point, f = map.queryRenderedFeatures([[q.x - 6, q.y - 6], [q.x + 6, q.y + 6]], {layers: ['tk-p', 'tk-l']})[0];
  menu(p.lat, p.lng, f && f.properties);
}
// The click menu: what's here, then what can be done with this spot.
function menu(lat, lon, f) {
  const name = h('input', {placeholder: 'Name', value: f && f.n || ''}), note = h('input', {placeholder: 'Note (optional)'}), out = h('div');
  const nm = () => name.value.trim() || 'Dropped pin';
  const box = h('div', {className: 'menu'}, f && item(f), h('div', 0, h('b', 0, ll(lat, lon))), name, note, h('div', 0,
    btn('Share place', () => go('place', {name: nm(), note: note.value, lat, lon}, () => say('Place shared.'))),
    btn('Rally here', () => go('rally', {name: name.value, lat, lon}, () => say('Rally point set.'))),
    btn('Elevation', () => go('elevation', {lat, lon}, r => { out.textContent = r == null ? 'No terrain data here.' : 'Elevation ' + elev(r); })),
    btn('Save as waypoint', () => go('saveWaypoint', {name: nm(), note: note.value, lat, lon}, () => say('Saved to the library.'))),
    btn('Share text', () => go('shareText', {name: nm(), lat, lon}, t => out.replaceChildren(h('textarea', {value: t, rows: 4}), btn('Copy', () => go('copy', {text: t}, () => say('Copied.')))))),
    btn('Copy coordinates', () => go('copy', {text: ll(lat, lon)}, () => say('Copied.')))), out);
  if (popup) popup.remove();
  popup = new maplibregl.Popup({maxWidth: '320px'}).setLngLat([lon, lat]).setDOMContent(box).addTo(map);
}
// Details and actions of a clicked map item.
function item(p) {
  const lib = S.library || {waypoints: [], routes: []}, id = p.id, k = p.k;
  const o = ({mem: S.positions, place: S.places, sketch: S.sketches, trk: S.trackers, wp: lib.waypoints, rt: lib.routes, brg: S.bearings}[k] || [])
    .find(x => String(x.id || x.node || x.target) == String(id)) || {};
  const r = [h('b', 0, p.n || ''), ' '];
  if (k == 'me' && S.location.fix) { const f = S.location.fix; r.push(f.label + ' ±' + dist(f.acc) + ' · ' + tm(f.at)); }
  if (k == 'mem') r.push(o.at ? tm(o.at) + ' · ' + (o.freshness || '') + (o.accuracyM != null ? ' ±' + dist(o.accuracyM) : '') + (o.battery != null ? ' · ' + o.battery + '%' : '') : '',
    btn('Ping', () => go('ping', {id})), btn('Message', () => setThread(id)));
  if (k == 'place') r.push('from ' + o.from + (o.folder ? ' · ' + o.folder : ''), o.note && h('div', 0, o.note),
    btn('Keep as waypoint', () => go('saveWaypoint', {name: o.name, note: o.note || '', folder: o.folder || '', lat: o.lat, lon: o.lon, sourceId: id}, () => say('Saved to the library.'))),
    btn('Hide', () => go('hide', {id})));
  if (k == 'sketch') r.push('by ' + o.from + ' · ' + tm(o.at), btn('Hide', () => go('hide', {id})), o.mine && sure('Remove for everyone', () => go('removeSketch', {id})));
  if (k == 'rally' && S.rally) r.push('until ' + tm(S.rally.until), btn('Clear rally', () => go('clearRally')));
  if (k == 'trk') r.push(o.at ? tm(o.at) + ' · ' + o.freshness : 'no fix', o.battery != null ? ' · ' + o.battery + '%' : '', o.findingGps ? ' · finding GPS' : '');
  if (k == 'brg') r.push((o.lines || []).map(l => h('div', 0, l.by + ': ' + Math.round(l.deg) + '° · ' + tm(l.at))),
    o.fix && h('div', 0, 'Crossing within ' + dist(o.fix.spreadM) + (o.fix.weak ? ' (weak angle)' : '')));
  if (k == 'wp' || k == 'rt') r.push(o.kind || 'route', o.note ? ' · ' + o.note : '', h('br'), btn('Edit', () => edit(k, o)),
    btn('Share to group', () => go(k == 'wp' ? 'shareWaypoint' : 'shareRoute', {id}, () => say('Shared.'))));
  return h('div', {className: 'item'}, r);
}

// Drawing and measuring modes, with their panel over the map.
function setMode(m) {
  mode = mode == m ? null : m; strokes = [[]]; meas = []; measured = undefined;
  if (popup) popup.remove();
  tool();
}
function tool(changed) {
  if (map) { const s = map.getSource('tk-t'); if (s) s.setData(feats('tk-t')); }
  $('drawGo').className = mode == 'draw' ? 'on' : ''; $('measGo').className = mode == 'measure' ? 'on' : '';
  const t = $('tool'), undo = btn('Undo', () => { const a = mode == 'draw' ? strokes[strokes.length - 1] : meas; a.pop(); tool(1); });
  if (mode == 'draw') {
    const note = h('input', {placeholder: 'Note', value: t.dataset.note || '', oninput: e => { t.dataset.note = e.target.value; }});
    t.replaceChildren('Click the map to draw. ' + strokes.filter(s => s.length > 1).length + ' stroke(s). ', note, undo,
      btn('New stroke', () => { if (strokes[strokes.length - 1].length) strokes.push([]); tool(); }),
      btn('Send to group', () => go('sketch', {note: note.value, strokes: strokes.filter(s => s.length > 1).map(s => s.map(p => [p[1], p[0]]))},
        () => { t.dataset.note = ''; say('Sketch sent.'); setMode(null); })),
      btn('Cancel', () => setMode(null)));
  } else if (mode == 'measure') {
    // measured is the profile of the current points: undefined while asked, null where there is no terrain.
    if (changed && meas.length > 1) {
      const pts = meas.map(p => [p[1], p[0]]), n = meas.length;
      measured = undefined;
      call('profile', {points: pts}).then(r => {
        if (meas.length != n || mode != 'measure') return;
        measured = r;
        tool();
      }, () => {});
    }
    const r = measured;
    const measOut = r === undefined ? 'Straight line ' + dist(len(meas)) + ' …'
      : r ? 'Distance ' + dist(r.distanceM) + ' · ascent ' + elev(r.ascentM) + ' · descent ' + elev(r.descentM) + ' · ' + elev(r.minM) + '–' + elev(r.maxM) + (r.missing > 0 ? ' · no terrain for ' + Math.round(100 * r.missing) + '%' : '')
      : 'Distance ' + dist(len(meas)) + ' · no terrain data here';
    t.replaceChildren(h('div', 0, meas.length < 2 ? 'Click the map to measure a path.' : measOut), undo,
      meas.length > 1 && btn('Save as route', () => { edit('rt', {name: '', folder: '', points: meas.slice()}); $('edName').focus(); }),
      btn('Done', () => setMode(null)));
  } else t.replaceChildren();
}

function initMap() {
  try {
    proto = new pmtiles.Protocol();
    maplibregl.addProtocol('pmtiles', proto.tile);
    map = new maplibregl.Map({container: 'map', style: compose(BLANK), center: [-98, 39], zoom: 3, attributionControl: false});
  } catch (e) { map = null; say(/WebGL/.test(e.message) ? 'The map needs WebGL, which is not available here.' : 'The map could not start: ' + e.message, 1); return; }
  map.addControl(new maplibregl.NavigationControl(), 'top-right');
  map.addControl(scale = new maplibregl.ScaleControl({unit: imp() ? 'imperial' : 'metric'}));
  map.on('moveend', restyle);
  map.on('click', click);
  map.on('style.load', overlays);
  map.on('dragstart', () => { placed = true; });
  map.on('error', e => console.warn(e.error && e.error.message));
}

// ---- Controls
function wire() {
  const on = (id, f, ev) => $(id).addEventListener(ev || 'click', f), v = id => $(id).value.trim();
  const enter = (id, f) => on(id, e => { if (e.key == 'Enter') f(); }, 'keydown');
  [$('mkKind'), $('edKind')].forEach(s => s.append(...KINDS.map(k => h('option', {value: k}, k.replace('_', ' ')))));
  on('units', () => go('units', {units: $('units').value}), 'change');
  on('help', () => go('help'));
  on('refresh', () => go('state', {}, render));
  on('vaultGo', () => {
    if (S.vault.state == 'needs_new_passphrase') {
      if ($('pass').value != $('pass2').value) return say('The two passphrases differ.', 1);
      go('setPassphrase', {passphrase: $('pass').value}, () => say('Keys protected.'));
    } else go('unlock', {passphrase: $('pass').value}, () => say('Unlocked.'));
    $('pass').value = $('pass2').value = '';
  });
  const reset = sure('Reset and start over', () => go('resetVault', {}, () => say('Reset.')));
  $('vaultReset').replaceWith(reset);
  on('cgGo', () => go('createGroup', {name: v('cgName')}, () => say('Group created.')));
  on('jGo', () => go('join', {link: v('jLink'), name: v('jName')}, () => say('Joined.')));
  on('invGo', () => go('invite', {hours: +$('invH').value || 24, uses: +$('invU').value || 1}, r => $('invOut').replaceChildren(
    h('img', {src: r.qr, className: 'qr', alt: 'Invite QR code'}), h('input', {value: r.link, readOnly: true}),
    btn('Copy', () => go('copy', {text: r.link}, () => say('Invite copied.'))), ' valid ' + r.hours + ' h, ' + r.uses + ' use(s)')));
  on('rnGo', () => go('rename', {name: v('rnName')}, () => say('Renamed.')));
  $('leave').replaceWith(sure('Leave group', () => go('leaveGroup', {}, () => say('You left the group.'))));
  on('aiGo', () => go('aiCode', {}, r => $('aiOut').replaceChildren(h('b', 0, r && (r.code || r.pairingCode || JSON.stringify(r))), r && r.expiresAt ? ' valid until ' + tm(r.expiresAt) : '')));
  on('to', () => setThread($('to').value), 'change');
  on('sendGo', send); enter('msgText', send);
  on('share', e => go('share', {on: e.target.checked}), 'change');
  on('sys', e => go('systemLocation', {on: e.target.checked}), 'change');
  on('star', e => go('starlink', {on: e.target.checked}), 'change');
  on('mkGo', () => go('markHere', {name: v('mkName'), kind: $('mkKind').value}, () => { say('Marked.'); $('mkName').value = ''; }));
  // An empty field would read as 0°.
  on('brGo', () => v('brDeg') === '' ? say('Give a bearing.', 1)
    : go('bearing', {deg: +v('brDeg'), label: v('brLabel')}, () => say('Bearing sent.')));
  on('tripStart', () => go('tripStart'));
  on('tripEnd', () => go('tripEnd', {}, id => say(id ? 'Trip saved to the library (Trips).' : 'Trip too short to save.')));
  on('scan', () => { say('Scanning…'); go('radioScan', {}, r => { say(r.length ? '' : 'No radios found.'); $('scanList').replaceChildren(...r.map(x => h('li', 0,
    (x.name || x.address) + ' ' + (x.rssi != null ? x.rssi + ' dBm ' : ''), btn('Connect', () => go('radioConnect', {address: x.address, name: x.name || ''}, () => say('Connecting…')))))); }); });
  on('pinGo', () => go('radioPin', {pin: v('pin')}, () => { $('pin').value = ''; }));
  on('pinNo', () => go('radioPin', {pin: ''}));
  on('disc', () => go('radioDisconnect', {forget: false}));
  $('forget').replaceWith(sure('Forget radio', () => go('radioDisconnect', {forget: true})));
  on('clearFailed', () => go('clearFailed'));
  on('dlArea', () => {
    if (!map) return;
    const b = map.getBounds();
    go('download', {west: b.getWest(), south: b.getSouth(), east: b.getEast(), north: b.getNorth()}, n => say(n ? 'Getting ' + n + ' square(s).' : 'Everything in view is already here.'));
  });
  on('sqGo', () => go('getSquares', {ids: v('sqIds').split(/[\s,]+/).filter(Boolean)}, n => say('Getting ' + n + ' square(s).')));
  $('libDel').replaceWith(sure('Delete', () => go('deleteItems', {ids: [...sel]}, () => sel.clear())));
  on('libMove', () => go('moveItems', {ids: [...sel], folder: v('mvFolder')}));
  on('gpxOut', () => go('exportGpx', {name: v('gpxName'), ids: [...sel]}, f => say(f ? 'Exported ' + f + '.' : '')));
  on('gpxIn', () => go('importGpx', {}, r => say(r ? 'Imported ' + r.waypoints + ' waypoint(s) and ' + r.lines + ' route(s) from ' + r.file + '.' : '')));
  on('edSave', saveEdit);
  on('edShare', () => editing && editing.id && go(editing.t == 'wp' ? 'shareWaypoint' : 'shareRoute', {id: editing.id}, () => say('Shared.')));
  on('edNew', () => { const c = map ? map.getCenter() : {lat: 0, lng: 0}; edit('wp', {name: '', lat: +c.lat.toFixed(6), lon: +c.lng.toFixed(6)}); });
  const search = () => {
    const c = map ? map.getCenter() : {lat: S.location.fix ? S.location.fix.lat : 0, lng: S.location.fix ? S.location.fix.lon : 0};
    go('search', {q: v('q'), lat: c.lat, lon: c.lng}, r => { found = r; results(); });
  };
  on('qGo', search); enter('q', search);
  const coords = () => go('parseCoords', {text: v('coords')}, r => r ? fly(r[0], r[1], 1) : say('Those aren\'t coordinates I can read.', 1));
  on('cGo', coords); enter('coords', coords);
  on('drawGo', () => setMode('draw')); on('measGo', () => setMode('measure'));
  on('imgOn', () => map && map.getLayer('tk-img') && map.setLayoutProperty('tk-img', 'visibility', $('imgOn').checked ? 'visible' : 'none'), 'change');
  on('unhide', () => go('unhideAll'));
}

// The last search's results (found), until one is picked.
function results() {
  $('results').replaceChildren(...(!found ? [] : found.length ? found : [null]).map(x => x ? h('li', {onclick: () => { found = null; results(); fly(x.lat, x.lon, 1); }},
    h('b', 0, x.name), ' ' + x.kind + (x.detail ? ' · ' + x.detail : '') + ' · ' + dist(x.km * 1000)) : h('li', 0, 'Nothing found.')));
}

wire();
initMap();
call('subscribe').then(render, () => {});
