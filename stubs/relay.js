// Stand-in for the group relay: not the real service, a small working replacement for runs and
// tests on this machine. HTTP and WebSocket on one port. PORT (0 = any free port) and RELAY_DIR
// (where it keeps what it builds) come from the environment; its first line on stdout is
// "relay listening on <port>".
'use strict';
const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const { WebSocketServer } = require('ws');

const dir = process.env.RELAY_DIR || fs.mkdtempSync(path.join(os.tmpdir(), 'relay-'));
fs.mkdirSync(dir, { recursive: true });

// Each part answers the requests it knows and returns true, or returns false.
const parts = ['./relay-maps.js', './relay-updates.js']
  .filter((p) => fs.existsSync(path.join(__dirname, p)))
  .map((p) => require(p));

// Groups, members, roles, invites and who is online, kept while this runs. A member's id is the
// hash of the key it proves on connect (Auth.keyId); group traffic arrives sealed and is only routed.
const groups = new Map(); // group id -> { id, members: Map(person id -> member), invites: Map(code -> invite) }
const sockets = new Map(); // person id -> its signed-in socket (ws.id, ws.group)

const rand = (n) => crypto.randomBytes(n).toString('base64url');
const keyId = (spki) => crypto.createHash('sha256').update(spki).digest('hex').slice(0, 32);
const refuse = (error, status = 403) => Object.assign(new Error(error), { status });
const send = (ws, o) => ws.send(JSON.stringify(o));

function roster(g) {
  return [...g.members.values()].map((m) => ({ id: m.id, name: m.name, role: m.role, active: m.active,
    online: m.active && sockets.get(m.id)?.group === g.id, lastHeard: m.lastHeard }));
}
function broadcast(g) {
  const members = roster(g);
  for (const m of members) if (m.online) send(sockets.get(m.id), { t: 'roster', members });
}
function inGroup(ws) {
  const g = groups.get(ws.group);
  const m = g?.members.get(ws.id);
  if (!m?.active) throw refuse('You are not in a group on this relay.');
  m.lastHeard = Date.now();
  return [g, m];
}
function admin(ws, id) {
  const [g, m] = inGroup(ws);
  if (m.role !== 'admin') throw refuse('Only an admin can do that.');
  const t = g.members.get(id);
  if (!t?.active) throw refuse('No such member.');
  return [g, t];
}
/** Takes one use of an invite, or says why it can't be used. */
function useInvite(groupId, code) {
  const inv = groups.get(groupId)?.invites.get(code);
  if (!inv) throw refuse("That invite isn't valid for this group.", 404);
  if (Date.now() >= inv.expiresAt) throw refuse('That invite has expired.', 410);
  if (inv.uses < 1) throw refuse('That invite has been used up.', 410);
  inv.uses--;
  return inv;
}
function welcome(ws) {
  const g = groups.get(ws.group);
  if (!g) return { t: 'welcome', id: ws.id, members: [] };
  broadcast(g);
  return { t: 'welcome', id: ws.id, groupId: g.id, members: roster(g) };
}

const ops = {
  hello(ws, q) {
    const spki = Buffer.from(String(q.key), 'base64');
    const ok = crypto.verify('sha256', Buffer.from(ws.nonce), { key: spki, format: 'der', type: 'spki' },
      Buffer.from(String(q.sig), 'base64'));
    if (!ok) throw refuse('That key did not sign the challenge.');
    ws.id = keyId(spki);
    ws.name = String(q.name || 'someone');
    const old = sockets.get(ws.id);
    sockets.set(ws.id, ws);
    if (old && old !== ws) old.close();
    const m = groups.get(q.groupId)?.members.get(ws.id);
    if (m?.active) { ws.group = q.groupId; m.name = ws.name; m.lastHeard = Date.now(); }
    return welcome(ws);
  },
  create(ws, q) {
    const old = groups.get(ws.group);
    const g = { id: rand(12), members: new Map(), invites: new Map() };
    g.members.set(ws.id, { id: ws.id, name: String(q.name || ws.name), role: 'admin', active: true, lastHeard: Date.now() });
    groups.set(g.id, g);
    ws.group = g.id;
    if (old) broadcast(old);
    return welcome(ws);
  },
  join(ws, q) {
    const g = groups.get(q.groupId);
    const m = g?.members.get(ws.id);
    if (!m?.active) useInvite(q.groupId, q.code);
    const old = groups.get(ws.group);
    g.members.set(ws.id, { id: ws.id, name: String(q.name || ws.name), role: m?.active ? m.role : 'member', active: true, lastHeard: Date.now() });
    ws.group = g.id;
    if (old && old !== g) broadcast(old);
    return welcome(ws);
  },
  invite(ws, q) {
    const [g] = inGroup(ws);
    const code = rand(9);
    const expiresAt = Date.now() + Number(q.seconds) * 1000;
    g.invites.set(code, { expiresAt, uses: Number(q.uses) });
    return { t: 'ok', groupId: g.id, code, expiresAt };
  },
  role(ws, q) {
    if (q.role !== 'admin' && q.role !== 'member') throw refuse('No such role.', 400);
    const [g, t] = admin(ws, q.id);
    t.role = q.role;
    broadcast(g);
    return { t: 'ok' };
  },
  remove(ws, q) {
    const [g, t] = admin(ws, q.id);
    t.active = false;
    const s = sockets.get(t.id);
    if (s?.group === g.id) { s.group = null; send(s, { t: 'roster', members: [] }); }
    broadcast(g);
    return { t: 'ok' };
  },
  rename(ws, q) {
    ws.name = String(q.name || ws.name);
    const g = groups.get(ws.group);
    const m = g?.members.get(ws.id);
    if (m?.active) { m.name = ws.name; broadcast(g); }
  },
  leave(ws) {
    const [g, m] = inGroup(ws);
    m.active = false;
    ws.group = null;
    broadcast(g);
    return { t: 'ok' };
  },
  /** Sealed traffic: to one member (answered 'unreachable' when they're offline) or to everyone else. */
  send(ws, q) {
    const [g] = inGroup(ws);
    const frame = { t: 'frame', from: ws.id, to: q.to || undefined, data: String(q.data), at: Date.now() };
    if (q.to) {
      if (!g.members.get(q.to)?.active) throw refuse('No such member.');
      const s = sockets.get(q.to);
      if (s?.group !== g.id) return { t: 'unreachable' };
      return void send(s, frame);
    }
    for (const m of g.members.values()) {
      const s = sockets.get(m.id);
      if (m.active && m.id !== ws.id && s?.group === g.id) send(s, frame);
    }
  },
};

/** POST /ai/pair {groupId, invite, key}: a valid, unexpired invite for that group becomes a
 *  one-time code the Board AI types in; the key is held for it alongside. */
function aiPair(req, res) {
  let body = '';
  req.on('data', (c) => { body += c; });
  req.on('end', () => {
    let status = 200;
    let out;
    try {
      let q;
      try { q = JSON.parse(body); } catch { throw refuse('The request was not JSON.', 400); }
      if (!q.groupId || !q.invite || !q.key) throw refuse('groupId, invite and key are all needed.', 400);
      const inv = useInvite(q.groupId, q.invite);
      const code = Array.from({ length: 8 }, () => 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789'[crypto.randomInt(32)]).join('');
      out = { code, expiresAt: inv.expiresAt };
    } catch (e) {
      status = e.status || 500;
      out = { error: e.message };
    }
    res.writeHead(status, { 'content-type': 'application/json' });
    res.end(JSON.stringify(out));
  });
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://relay');
  if (req.method === 'POST' && url.pathname === '/ai/pair') return aiPair(req, res);
  const ctx = { dir, port: server.address().port };
  for (const part of parts) if (part.handle(req, res, url, ctx)) return;
  res.writeHead(404, { 'content-type': 'application/json' });
  res.end(JSON.stringify({ error: 'not found' }));
});

// The JDK's HttpClient asks a plain-HTTP server to upgrade to h2c. Only WebSocket upgrades are
// taken; anything else goes back on its socket without the Upgrade headers and is read as the
// ordinary HTTP/1.1 request it also is.
const wss = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
  if (String(req.headers.upgrade).toLowerCase() === 'websocket') {
    return wss.handleUpgrade(req, socket, head, (ws) => wss.emit('connection', ws, req));
  }
  const lines = [`${req.method} ${req.url} HTTP/1.1`];
  for (let i = 0; i < req.rawHeaders.length; i += 2) {
    if (!/^(upgrade|connection|http2-settings)$/i.test(req.rawHeaders[i])) lines.push(`${req.rawHeaders[i]}: ${req.rawHeaders[i + 1]}`);
  }
  socket.unshift(Buffer.concat([Buffer.from(lines.join('\r\n') + '\r\n\r\n'), head]));
  server.emit('connection', socket);
});

// The group side: the relay sends a nonce, the client signs it with its key (hello), and from
// then on every message is one of the ops above; answers carry the request's rid.
wss.on('connection', (ws) => {
  ws.nonce = rand(24);
  send(ws, { t: 'challenge', nonce: ws.nonce });
  ws.on('message', (raw) => {
    let q;
    try { q = JSON.parse(raw); } catch { return; }
    try {
      if (!Object.hasOwn(ops, q.t) || (!ws.id && q.t !== 'hello')) throw refuse('Say hello first.', 400);
      const r = ops[q.t](ws, q);
      if (r) send(ws, { ...r, rid: q.rid });
    } catch (e) {
      send(ws, { t: 'error', rid: q.rid, error: e.message });
      if (!ws.id) ws.close();
    }
  });
  ws.on('close', () => {
    if (sockets.get(ws.id) !== ws) return;
    sockets.delete(ws.id);
    const g = groups.get(ws.group);
    const m = g?.members.get(ws.id);
    if (m) { m.lastHeard = Date.now(); broadcast(g); }
  });
});

server.listen(Number(process.env.PORT || 8787), '127.0.0.1', () => {
  console.log(`relay listening on ${server.address().port}`);
});

module.exports = { server, dir };
