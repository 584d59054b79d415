'use strict';
// The page: renders Planner.snapshot and sends Bridge commands through window.cefQuery.
const byId = id => document.getElementById(id);
const WAYPOINT_KINDS = ['generic', 'camp', 'vehicle', 'trailhead', 'water', 'animal', 'meeting_point', 'hazard'];
const QUICK_REACTIONS = ['👍', '✅', '❤️', '😂', '❓'];
const BLANK_STYLE = {
  version: 8,
  sources: {},
  layers: [{id: 'bg', type: 'background', paint: {'background-color': '#eee9dc'}}],
};

// What the page holds between snapshots.
let snapshot = {};
let map;
let pmtilesProtocol;
let baseStyle = BLANK_STYLE;
let styleKey;
let squaresKey;
let popup;
let viewPlaced;
let scaleControl;
let thread = '';
let replyTo = null;
let editing = null;
let mode = null;
let strokes = [[]];
let measurePoints = [];
// The profile of the current measure points: undefined while asked, null where there is no terrain.
let measuredProfile;
// The last search's results, until one is picked.
let searchResults;
let unitsShown;
const selectedIds = new Set();
const renderedKeys = {};

// ---- Element helpers
// Element builder: properties the element has are set as properties (onclick, value, …), the rest as attributes.
function element(tag, attributes, ...children) {
  const created = document.createElement(tag);
  for (const name in attributes || {}) {
    if (name in created) created[name] = attributes[name];
    else created.setAttribute(name, attributes[name]);
  }
  for (const child of children.flat(3)) {
    if (child != null && child !== false && child !== '') created.append(child.nodeType ? child : String(child));
  }
  return created;
}
const button = (label, onclick, className) => element('button', {onclick, className: className || ''}, label);
// A button that asks for a second click before doing something that can't be undone.
function confirmButton(label, action) {
  const created = button(label, () => {
    if (created.dataset.sure) return action();
    created.dataset.sure = 1;
    created.textContent = 'Sure? Click again';
    setTimeout(() => {
      delete created.dataset.sure;
      created.textContent = label;
    }, 4000);
  });
  return created;
}
const say = (text, isError) => {
  byId('status').textContent = text || '';
  byId('status').className = isError ? 'err' : '';
};
const show = (id, visible) => {
  byId(id).hidden = !visible;
};

// ---- Bridge
// Bridge replies are ASCII with \uXXXX escapes: JSON parses, plain text is unescaped.
const unescapeAscii = text => String(text).replace(/\\u([0-9a-fA-F]{4})/g,
  (_, hex) => String.fromCharCode(parseInt(hex, 16)));
const parseReply = reply => {
  if (reply === '') return null;
  try {
    return JSON.parse(reply);
  } catch (notJson) {
    return unescapeAscii(reply);
  }
};
// Requests go the same way: text outside ASCII loses characters on its way to Bridge (emoji above all), so every
// character above 0x7F is sent as \uXXXX; a surrogate pair becomes two escapes, which JSON reads back as one.
const escapeAscii = text => text.replace(/[\u0080-\uffff]/g,
  character => '\\u' + character.charCodeAt(0).toString(16).padStart(4, '0'));

// Sends one command; failures show their message in the status line.
function call(cmd, args) {
  return new Promise((resolve, reject) => {
    if (!window.cefQuery) {
      say('Not running inside TopoKin.', 1);
      return reject(new Error('no bridge'));
    }
    window.cefQuery({
      request: escapeAscii(JSON.stringify({cmd, ...args})),
      onSuccess: reply => resolve(parseReply(reply)),
      onFailure: (code, message) => {
        message = unescapeAscii(message || 'Failed (' + code + ')');
        say(message, 1);
        reject(new Error(message));
      },
    });
  });
}
// Fire and forget: the failure is already in the status line.
const send = (cmd, args, then) => call(cmd, args).then(reply => {
  if (then) then(reply);
}, () => {});

// ---- Units and formats
const imperial = () => snapshot.units != 'metric';
const distanceText = metres => {
  if (metres == null) return '?';
  if (imperial()) return metres < 305 ? Math.round(metres * 3.2808) + ' ft' : (metres / 1609.344).toFixed(2) + ' mi';
  return metres < 1000 ? Math.round(metres) + ' m' : (metres / 1000).toFixed(2) + ' km';
};
const elevationText = metres => {
  if (metres == null) return '?';
  return imperial() ? Math.round(metres * 3.2808) + ' ft' : Math.round(metres) + ' m';
};
const megabytes = bytes => (bytes / 1048576).toFixed(1) + ' MB';
const percent = (done, total) => total ? Math.round(100 * done / total) + '%' : '';
const latLonText = (lat, lon) => lat.toFixed(5) + ', ' + lon.toFixed(5);
// Today's times as hour and minute, older ones with their date.
const timeText = ms => {
  const date = new Date(ms);
  if (date.toDateString() == new Date().toDateString()) {
    return date.toLocaleTimeString([], {hour: '2-digit', minute: '2-digit'});
  }
  return date.toLocaleString([], {month: 'short', day: 'numeric', hour: '2-digit', minute: '2-digit'});
};
// Great-circle distance in metres between two [lon, lat] points.
const haversineMetres = (from, to) => {
  const radians = Math.PI / 180;
  const sinLat = Math.sin((to[1] - from[1]) * radians / 2);
  const sinLon = Math.sin((to[0] - from[0]) * radians / 2);
  const chord = sinLat ** 2 + Math.cos(from[1] * radians) * Math.cos(to[1] * radians) * sinLon ** 2;
  return 12742000 * Math.asin(Math.sqrt(chord));
};
const pathLength = points => points.reduce((sum, point, i) => i ? sum + haversineMetres(points[i - 1], point) : 0, 0);

// Rebuilds a container only when what it shows changed, so clicks and half-typed edits survive pushes.
function rebuild(containerId, dependsOn, build) {
  const key = JSON.stringify([dependsOn, snapshot.units]);
  if (renderedKeys[containerId] === key) return;
  renderedKeys[containerId] = key;
  const children = [build()].flat(3).filter(child => child != null && child !== false && child !== '');
  byId(containerId).replaceChildren(...children.map(child => child.nodeType ? child : document.createTextNode(child)));
}
// Only Windows installs and restarts; elsewhere Updater hands the package to xdg-open and the app keeps running.
const installLabel = /^Win/.test(navigator.platform) ? 'Install and restart' : 'Open the installer';

// ---- Snapshot: every push from Planner renders the whole page.
function render(next) {
  snapshot = next;
  const vault = next.vault || {};
  const open = vault.state == 'open';
  const locationState = next.location || {};
  byId('ver').textContent = 'v' + next.version + (next.updatedFrom ? ' · updated from ' + next.updatedFrom : '');
  byId('units').value = next.units;
  if (scaleControl) scaleControl.setUnit(imperial() ? 'imperial' : 'metric');
  renderUpdate(next.update || {});

  show('vault', !open);
  byId('vaultMsg').textContent = {
    needs_new_passphrase: 'Choose a passphrase to protect this computer\'s TopoKin keys.',
    needs_passphrase: 'Enter your passphrase to unlock.',
    broken: 'The keys on this computer can\'t be opened.',
  }[vault.state] || '';
  show('vaultForm', vault.state != 'broken');
  show('pass2', vault.state == 'needs_new_passphrase');
  byId('vaultProblem').textContent = vault.problem || '';
  show('nogroup', open && !next.joined);
  show('group', !!next.joined);
  show('chat', !!next.joined);
  show('maps', !!next.maps);
  show('lib', !!next.library);
  if (next.joined) {
    renderGroup();
    renderChat();
  }
  renderLocation(locationState);
  renderRadio(locationState);
  if (next.maps) renderMaps();
  if (next.library) renderLibrary();
  byId('unhide').textContent = 'Unhide all (' + (next.hidden || 0) + ')';
  show('unhide', next.hidden > 0);
  if (map) {
    updateOverlays();
    restyle();
    if (!viewPlaced) placeFirstView();
  }
  // The measure panel and search results hold distances: they follow a change of units.
  if (next.units != unitsShown) {
    unitsShown = next.units;
    if (mode == 'measure') renderTool();
    renderSearchResults();
  }
}
window.tkUpdate = render;

// The update offer in the header: download, progress, install, retry.
function renderUpdate(update) {
  rebuild('upd', update, () => {
    if (update.stage == 'available') {
      return ['Version ' + update.version + ' (' + megabytes(update.size) + ') ',
        button('Download', () => send('updateDownload'))];
    }
    if (update.stage == 'downloading') {
      return 'Downloading ' + update.version + ': ' + percent(update.done, update.size);
    }
    if (update.stage == 'ready') {
      return [update.version + ' is ready ', button(installLabel, () => send('updateInstall'))];
    }
    if (update.stage == 'failed') {
      return [element('span', {className: 'err'}, 'Update failed: ' + update.error + ' '),
        button('Retry', () => send('updateDownload'))];
    }
    return '';
  });
}

// ---- Group: members with ping stage and admin actions, trackers, rally.
function renderGroup() {
  const admin = snapshot.role && snapshot.role != 'member';
  const pingStage = {};
  // snapshot.pings comes in no order: each member shows the stage of their newest ping.
  const newest = {};
  (snapshot.pings || []).forEach(ping => {
    if (!newest[ping.personId] || ping.at > newest[ping.personId].at) newest[ping.personId] = ping;
  });
  Object.values(newest).forEach(ping => {
    pingStage[ping.personId] = ping.stage.replace('_', ' ');
  });
  byId('me').textContent = '· ' + snapshot.name + (snapshot.role ? ' (' + snapshot.role + ')' : '')
    + (snapshot.connected ? '' : ' · offline');
  rebuild('members', [snapshot.members, pingStage, admin], () => (snapshot.members || []).map(member => element('li', 0,
    element('b', 0, member.name),
    ' ' + member.role,
    member.online ? ' · online' : '',
    member.lastHeard ? ' · heard ' + timeText(member.lastHeard) : '',
    pingStage[member.id] && element('i', 0, ' · ping ' + pingStage[member.id]),
    element('br'),
    member.id != snapshot.me && [
      button('Ping', () => send('ping', {id: member.id})),
      button('Message', () => setThread(member.id)),
      admin && button(member.role == 'admin' ? 'Admin off' : 'Make admin',
        () => send('setRole', {id: member.id, admin: member.role != 'admin'})),
      admin && confirmButton('Remove', () => send('removeMember', {id: member.id})),
    ])));
  rebuild('trackers', snapshot.trackers, () => (snapshot.trackers || []).map(tracker => element('li', 0,
    'Tracker ' + tracker.name + ' (' + tracker.node + ')',
    tracker.at ? ' · ' + timeText(tracker.at) + ' ' + (tracker.freshness || '') : ' · no fix',
    tracker.battery != null ? ' · ' + tracker.battery + '%' : '',
    tracker.findingGps ? ' · finding GPS' : '')));
  const rally = snapshot.rally;
  rebuild('rally', rally, () => rally && [
    'Rally: ' + rally.name + ' until ' + timeText(rally.until) + ' ',
    button('Show', () => flyTo(rally.lat, rally.lon)),
    button('Clear rally', () => send('clearRally')),
  ]);
}

// ---- Chat: the messages of the chosen thread with replies, reactions and receipts; sending.
function setThread(id) {
  thread = id;
  byId('to').value = id;
  renderedKeys.msgs = 0;
  renderChat();
  byId('chat').open = true;
}
function renderChat() {
  const others = (snapshot.members || []).filter(member => member.id != snapshot.me);
  rebuild('to', others, () => [
    element('option', {value: ''}, 'Everyone'),
    others.map(member => element('option', {value: member.id}, 'Direct: ' + member.name)),
  ]);
  byId('to').value = thread;
  const shown = (snapshot.messages || []).filter(message => (message.thread || '') == thread);
  const box = byId('msgs');
  // Follow new messages only when the reader is already at the bottom.
  const atEnd = box.scrollTop + box.clientHeight >= box.scrollHeight - 20;
  rebuild('msgs', [shown, thread], () => shown.map(messageView));
  if (atEnd) box.scrollTop = box.scrollHeight;
}
function messageView(message) {
  const react = emoji => send('react', {id: message.id, emoji});
  const reactions = message.reactions.map(reaction => element('button', {
    className: reaction.mine ? 'on' : '',
    title: reaction.who.join(', '),
    onclick: () => react(reaction.emoji),
  }, reaction.emoji + ' ' + reaction.who.length));
  const unused = QUICK_REACTIONS.filter(emoji => !message.reactions.some(reaction => reaction.emoji == emoji));
  return element('div', {className: 'msg' + (message.mine ? ' mine' : '')},
    element('div', {className: 'meta'},
      message.from + (message.to ? ' → ' + message.to : '') + ' · ' + timeText(message.at)),
    message.reply && element('div', {className: 'quote'}, message.reply.name + ': ' + message.reply.snippet),
    element('div', {className: 'txt'}, message.text),
    element('div', {className: 'acts'},
      reactions,
      unused.map(emoji => button(emoji, () => react(emoji), 'q')),
      button('Reply', () => {
        replyTo = message;
        renderReplyIndicator();
        byId('msgText').focus();
      }, 'q'),
      confirmButton('Delete', () => send('deleteMessage', {id: message.id}))),
    message.got && message.got.length > 0 && element('div', {className: 'meta'}, 'got: ' + message.got.join(', ')));
}
function renderReplyIndicator() {
  const cancel = button('×', () => {
    replyTo = null;
    renderReplyIndicator();
  });
  const shown = replyTo ? ['Replying to ' + replyTo.from + ': ' + replyTo.snippet + ' ', cancel] : [];
  byId('replyInd').replaceChildren(...shown);
}
function sendMessage() {
  const text = byId('msgText').value.trim();
  if (!text) return;
  send('send', {text, to: thread || undefined, replyTo: replyTo ? replyTo.id : undefined}, () => {
    byId('msgText').value = '';
    replyTo = null;
    renderReplyIndicator();
  });
}

// ---- Location: the fix, its sources, sharing toggles and the trip.
function renderLocation(locationState) {
  const fix = locationState.fix;
  rebuild('fix', fix, () => fix ? [
    element('b', 0, latLonText(fix.lat, fix.lon)),
    (fix.acc != null ? ' ±' + distanceText(fix.acc) : '') + (fix.alt != null ? ' · ' + elevationText(fix.alt) : '')
      + ' · ' + fix.label + (fix.approximate ? ' (approximate)' : '') + ' · ' + timeText(fix.at),
    fix.notShared && element('div', {className: 'err'}, fix.notShared),
  ] : 'No position fix.');
  rebuild('sources', locationState.sources, () => (locationState.sources || []).map(source => element('li', 0,
    source.label + ': ' + source.state + (source.detail ? ' – ' + source.detail : ''))));
  byId('share').checked = !!locationState.sharing;
  byId('sys').checked = !!locationState.system;
  byId('star').checked = !!locationState.starlink;
  byId('trip').textContent = locationState.tripStart ? 'Trip since ' + timeText(locationState.tripStart) : '';
  show('tripStart', !locationState.tripStart);
  show('tripEnd', !!locationState.tripStart);
}

// ---- Radio: status, problems, PIN prompt and log.
function renderRadio(locationState) {
  const radio = locationState.radio;
  byId('radioSum').textContent = radio ? '· ' + radio.status : '';
  rebuild('radioState', [radio, locationState.radioProblem], () => [
    radio ? (radio.label || 'Radio') + ' (' + (radio.kind || '') + ') · ' + radio.status : 'No radio connected.',
    radio && radio.problem && element('div', {className: 'err'}, radio.problem),
    locationState.radioProblem && element('div', {className: 'err'}, locationState.radioProblem),
  ]);
  show('pinBox', !!(radio && radio.pin));
  // Only a Bluetooth radio is let go of or forgotten; a USB one stays while it is plugged in.
  show('btRadio', !!radio && radio.kind == 'bluetooth');
  if (radio && radio.pin) byId('radio').open = true;
  byId('radioLog').textContent = (locationState.radioLog || []).join('\n');
}

// ---- Maps & data: installed squares with their satellite imagery, progress and failures.
function renderMaps() {
  const maps = snapshot.maps;
  const satellite = snapshot.satellite || {saved: [], progress: {}};
  rebuild('squares', [maps.squares, satellite.saved], () => maps.squares.map(square => element('li', 0,
    element('b', 0, square.id),
    ' ' + megabytes(square.size) + (square.builtAt ? ' · built ' + square.builtAt.slice(0, 10) : ''),
    square.outdated && [
      element('span', {className: 'err'}, ' · outdated '),
      button('Update', () => send('updateSquare', {id: square.id})),
    ],
    element('br'),
    square.bbox && button('Show', () => map && map.fitBounds(square.bbox)),
    satellite.saved.includes(square.id)
      ? button('Remove satellite', () => send('removeSatellite', {id: square.id}))
      : button('Save satellite', () => send('saveSatellite', {ids: [square.id]})),
    confirmButton('Delete', () => send('deleteSquare', {id: square.id})))));
  const allProgress = Object.values(maps.progress).concat(Object.values(satellite.progress));
  const failed = allProgress.some(progress => progress.error);
  const problem = progress => progress.error && element('span', {className: 'err'}, ' ' + progress.error);
  rebuild('progress', [maps.progress, satellite.progress], () => [
    Object.entries(maps.progress).map(([id, progress]) => element('li', 0,
      id + ': ' + progress.state + ' ' + percent(progress.done, progress.total), problem(progress))),
    Object.entries(satellite.progress).map(([id, progress]) => element('li', 0,
      id + ' satellite: ' + progress.done + ' / ' + progress.total, problem(progress))),
  ]);
  show('clearFailed', failed);
  byId('satInfo').textContent = 'Satellite imagery saved: ' + megabytes(satellite.size || 0)
    + (satellite.saved.length ? ' (' + satellite.saved.join(', ') + ')' : '');
}

// ---- Library: waypoints and routes by folder, selection, and the editor.
function renderLibrary() {
  const library = snapshot.library;
  const byFolder = {};
  const items = library.waypoints.map(waypoint => ['wp', waypoint]).concat(library.routes.map(route => ['rt', route]));
  items.forEach(entry => {
    const folder = entry[1].folder || '';
    (byFolder[folder] = byFolder[folder] || []).push(entry);
  });
  // Forget selected items that are gone.
  [...selectedIds].forEach(id => {
    const held = library.waypoints.some(waypoint => waypoint.id == id) || library.routes.some(route => route.id == id);
    if (!held) selectedIds.delete(id);
  });
  const itemRow = ([type, item]) => element('div', 0,
    element('input', {
      type: 'checkbox',
      checked: selectedIds.has(item.id),
      onchange: event => {
        if (event.target.checked) selectedIds.add(item.id);
        else selectedIds.delete(item.id);
        renderLibrary();
      },
    }),
    element('a', {
      href: '#',
      onclick: event => {
        event.preventDefault();
        editItem(type, item);
      },
    }, item.name),
    type == 'wp' ? ' · ' + item.kind.replace('_', ' ') + (item.note ? ' · ' + item.note : '') : ' · route');
  rebuild('libList', [library, [...selectedIds]], () => Object.keys(byFolder).sort().map(folder => [
    element('h4', 0, folder || 'No folder'),
    byFolder[folder].map(itemRow),
  ]));
  const selection = selectedIds.size ? selectedIds.size + ' selected' : 'Select items to delete, move or export';
  byId('selN').textContent = selection;
}
function editItem(type, item) {
  editing = {type, id: item.id, points: item.points};
  byId('ed').className = type;
  byId('lib').open = true;
  byId('edName').value = item.name || '';
  byId('edFolder').value = item.folder || '';
  if (type == 'wp') {
    byId('edKind').value = item.kind || 'generic';
    byId('edNote').value = item.note || '';
    byId('edLat').value = item.lat ?? '';
    byId('edLon').value = item.lon ?? '';
    if (item.lat != null) flyTo(item.lat, item.lon);
  } else if (item.points && map) {
    const bounds = new maplibregl.LngLatBounds();
    item.points.forEach(point => bounds.extend(point));
    map.fitBounds(bounds, {padding: 60, maxZoom: 15});
  }
  show('edShare', !!item.id);
}
function saveEdit() {
  const edited = editing || {type: 'wp'};
  const name = byId('edName').value;
  const folder = byId('edFolder').value;
  const saved = id => {
    editing = {...edited, id: id || edited.id};
    show('edShare', true);
    say('Saved.');
  };
  if (edited.type == 'rt') {
    // The map's points are [lon, lat]; Bridge takes [lat, lon].
    const points = edited.points.map(point => [point[1], point[0]]);
    send('saveRoute', {id: edited.id || '', name, folder, points}, saved);
  } else if (byId('edLat').value === '' || byId('edLon').value === '') {
    say('Give the latitude and longitude.', 1);
  } else {
    send('saveWaypoint', {
      id: edited.id || '',
      name,
      folder,
      kind: byId('edKind').value,
      note: byId('edNote').value,
      lat: +byId('edLat').value,
      lon: +byId('edLon').value,
    }, saved);
  }
}

// ---- Map: the composite style with terrain, imagery and the group's overlays.
// pmtiles byte reads go to /files/<id>/<file>?o=&n= on the page's own origin.
class RangeSource {
  constructor(url) {
    this.url = url;
  }
  getKey() {
    return this.url;
  }
  async getBytes(offset, length, signal) {
    const path = this.url.replace(/^\w+:\/\/[^/]+/, '');
    const response = await fetch(path + '?o=' + offset + '&n=' + length, {signal});
    if (!response.ok) throw new Error('Map file read failed (' + response.status + ')');
    return {data: await response.arrayBuffer()};
  }
}
const featureCollection = features => ({type: 'FeatureCollection', features});
// The overlay features of one source: 'tk-l' lines, 'tk-p' points, 'tk-t' the drawing or measuring in progress.
// Each carries its kind and id (for the click menu), a name, a colour and a width or radius.
function overlayFeatures(sourceId) {
  const features = [];
  const locationState = snapshot.location || {};
  const library = snapshot.library || {waypoints: [], routes: []};
  const point = (lon, lat, kind, id, name, color, radius) => features.push({
    type: 'Feature',
    geometry: {type: 'Point', coordinates: [lon, lat]},
    properties: {kind, id, name, color, radius: radius || 5},
  });
  const line = (coordinates, kind, id, name, color, width) => coordinates && coordinates.length > 1 && features.push({
    type: 'Feature',
    geometry: {type: 'LineString', coordinates},
    properties: {kind, id, name, color, width: width || 3},
  });
  const memberName = id => ((snapshot.members || []).find(member => member.id == id) || {}).name || '';
  if (sourceId == 'tk-l') {
    line(locationState.trail, 'me', '', 'Your trail', '#1565c0');
    (snapshot.trails || []).forEach(trail => line(trail.points, 'mem', trail.id, memberName(trail.id), '#2e7d32', 2));
    (snapshot.sketches || []).forEach(sketch => sketch.strokes.forEach(stroke =>
      line(stroke, 'sketch', sketch.id, sketch.note || 'Sketch by ' + sketch.from, '#ef6c00')));
    (snapshot.bearings || []).forEach(bearing => bearing.lines.forEach(bearingLine =>
      line([bearingLine.from, bearingLine.to], 'brg', bearing.target, bearing.label, '#6d4c41', 2)));
    library.routes.forEach(route => line(route.points, 'rt', route.id, route.name, '#b8860b'));
  } else if (sourceId == 'tk-p') {
    library.waypoints.forEach(waypoint =>
      point(waypoint.lon, waypoint.lat, 'wp', waypoint.id, waypoint.name, '#e0b000'));
    (snapshot.places || []).forEach(place => point(place.lon, place.lat, 'place', place.id, place.name, '#8e24aa'));
    (snapshot.trackers || []).forEach(tracker => {
      const color = typeof tracker.color == 'string' && tracker.color ? tracker.color : '#00838f';
      if (tracker.lat != null) point(tracker.lon, tracker.lat, 'trk', tracker.node, tracker.name, color);
    });
    (snapshot.bearings || []).forEach(bearing => bearing.fix
      && point(bearing.fix.lon, bearing.fix.lat, 'brg', bearing.target, bearing.label, '#6d4c41', 6));
    (snapshot.positions || []).forEach(position =>
      point(position.lon, position.lat, 'mem', position.id, position.name, '#2e7d32', 6));
    const rally = snapshot.rally;
    if (rally) point(rally.lon, rally.lat, 'rally', rally.id, 'Rally: ' + rally.name, '#d50000', 8);
    const fix = locationState.fix;
    if (fix) point(fix.lon, fix.lat, 'me', '', 'You', '#1565c0', 7);
  } else {
    strokes.forEach(stroke => line(stroke, 'tmp', '', '', '#000', 2));
    line(measurePoints, 'tmp', '', '', '#000', 2);
    strokes.concat([measurePoints]).flat().forEach(corner => point(corner[0], corner[1], 'tmp', '', '', '#000', 3));
  }
  return featureCollection(features);
}
// A short token that changes with its text. The tile URLs carry one for what lies behind them (installed squares,
// saved imagery), so setStyle drops a source whose tiles were fetched before; AppPages reads only the path's numbers.
const version = text => {
  const hash = [...text].reduce((sum, character) => (sum * 31 + character.charCodeAt(0)) >>> 0, 7);
  return 'v' + hash.toString(36);
};
const imageryVersion = () => version(JSON.stringify(snapshot.satellite ? snapshot.satellite.saved : []));
// The style from Bridge with imagery and hillshade under its labels and the overlays on top.
function composeStyle(base) {
  const style = JSON.parse(JSON.stringify(base));
  const layers = style.layers;
  const origin = location.origin;
  const dem = snapshot.maps && snapshot.maps.dem;
  let labelsAt = layers.findIndex(layer => layer.type == 'symbol');
  if (labelsAt < 0) labelsAt = layers.length;
  const font = (layers.find(layer => layer.layout && layer.layout['text-font']) || {layout: {}}).layout['text-font'];
  const imageryVisibility = byId('imgOn').checked ? 'visible' : 'none';
  const under = [{id: 'tk-img', type: 'raster', source: 'tk-img', layout: {visibility: imageryVisibility}}];
  const imageryTiles = origin + '/imagery/' + imageryVersion() + '/{z}/{x}/{y}';
  style.sources['tk-img'] = {type: 'raster', tiles: [imageryTiles], tileSize: 256};
  if (dem) {
    // The DEM tiles are read as Terrarium; the tile server must encode them that way.
    style.sources['tk-dem'] = {
      type: 'raster-dem',
      // restyle keeps the installed squares in squaresKey before it composes.
      tiles: [origin + '/dem/' + version(squaresKey || '') + '/{z}/{x}/{y}'],
      encoding: 'terrarium',
      tileSize: 256,
      minzoom: dem[0],
      maxzoom: dem[1],
    };
    under.push({id: 'tk-hill', type: 'hillshade', source: 'tk-dem', paint: {'hillshade-exaggeration': .4}});
  }
  layers.splice(labelsAt, 0, ...under);
  ['tk-l', 'tk-p', 'tk-t'].forEach(sourceId => {
    style.sources[sourceId] = {type: 'geojson', data: overlayFeatures(sourceId)};
  });
  const color = ['get', 'color'];
  layers.push({
    id: 'tk-l',
    type: 'line',
    source: 'tk-l',
    layout: {'line-cap': 'round', 'line-join': 'round'},
    paint: {'line-color': color, 'line-width': ['get', 'width'], 'line-opacity': .85},
  }, {
    id: 'tk-t',
    type: 'line',
    source: 'tk-t',
    paint: {'line-color': '#000', 'line-width': 2, 'line-dasharray': [2, 1]},
  }, {
    id: 'tk-tp',
    type: 'circle',
    source: 'tk-t',
    filter: ['==', '$type', 'Point'],
    paint: {'circle-radius': 3, 'circle-color': '#000'},
  }, {
    id: 'tk-p',
    type: 'circle',
    source: 'tk-p',
    paint: {
      'circle-color': color,
      'circle-radius': ['get', 'radius'],
      'circle-stroke-color': '#fff',
      'circle-stroke-width': 2,
    },
  });
  // Names need the style's glyphs and one of its fonts.
  if (style.glyphs && font) {
    layers.push({
      id: 'tk-n',
      type: 'symbol',
      source: 'tk-p',
      layout: {
        'text-field': ['get', 'name'],
        'text-font': font,
        'text-size': 12,
        'text-offset': [0, 1.2],
        'text-anchor': 'top',
        'text-optional': true,
      },
      paint: {'text-color': '#222', 'text-halo-color': '#fff', 'text-halo-width': 1.5},
    });
  }
  return style;
}
function updateOverlays() {
  ['tk-l', 'tk-p', 'tk-t'].forEach(sourceId => {
    const source = map.getSource(sourceId);
    if (source) source.setData(overlayFeatures(sourceId));
  });
}

// The composite style of the squares in view, asked again only when that set (or overview) changes.
async function restyle() {
  if (!snapshot.maps) return;
  const bounds = map.getBounds();
  const clamp = (value, limit) => Math.max(-limit, Math.min(limit, value));
  const maps = snapshot.maps;
  const area = [
    clamp(bounds.getWest(), 180),
    clamp(bounds.getSouth(), 85),
    clamp(bounds.getEast(), 180),
    clamp(bounds.getNorth(), 85),
  ];
  const overview = map.getZoom() < 7;
  const inView = square => !square.bbox || square.bbox[0] < area[2] && square.bbox[2] > area[0]
    && square.bbox[1] < area[3] && square.bbox[3] > area[1];
  const ids = maps.squares.filter(inView).map(square => square.id);
  const squares = JSON.stringify(maps.squares.map(square => [square.id, square.size, square.builtAt]));
  const key = JSON.stringify([ids, overview, maps.dem, squares, snapshot.satellite && snapshot.satellite.saved]);
  if (key == styleKey) return;
  styleKey = key;
  const style = await call('style', {area, overview}).catch(() => null);
  // A newer restyle started while this one waited.
  if (key != styleKey) return;
  // A square updated in place gets a fresh archive reader.
  if (squares != squaresKey) {
    pmtilesProtocol.tiles.clear();
    squaresKey = squares;
  }
  baseStyle = style && style.layers ? style : BLANK_STYLE;
  Object.values(baseStyle.sources || {}).forEach(source => [source.url].concat(source.tiles || []).forEach(url => {
    if (!url || !url.startsWith('pmtiles://')) return;
    url = url.slice(10).replace(/\/\{z\}.*$/, '');
    if (!pmtilesProtocol.get(url)) pmtilesProtocol.add(new pmtiles.PMTiles(new RangeSource(url)));
  }));
  map.setStyle(composeStyle(baseStyle));
}
// First view: own position, else the first square, else the whole country.
function placeFirstView() {
  const fix = snapshot.location && snapshot.location.fix;
  const square = snapshot.maps && snapshot.maps.squares.find(candidate => candidate.bbox);
  if (fix) map.jumpTo({center: [fix.lon, fix.lat], zoom: 12});
  else if (square) map.fitBounds(square.bbox, {animate: false});
  else return;
  viewPlaced = true;
}
function flyTo(lat, lon, withMenu) {
  if (!map) return;
  map.flyTo({center: [lon, lat], zoom: Math.max(map.getZoom(), 13)});
  if (withMenu) showMenu(lat, lon);
}

// ---- Click menu: what's here, then what can be done with this spot.
function onMapClick(event) {
  const lngLat = event.lngLat;
  if (mode) {
    const points = mode == 'draw' ? strokes[strokes.length - 1] : measurePoints;
    points.push([lngLat.lng, lngLat.lat]);
    return renderTool(1);
  }
  const pixel = event.point;
  const near = [[pixel.x - 6, pixel.y - 6], [pixel.x + 6, pixel.y + 6]];
  const feature = map.queryRenderedFeatures(near, {layers: ['tk-p', 'tk-l']})[0];
  showMenu(lngLat.lat, lngLat.lng, feature && feature.properties);
}
function showMenu(lat, lon, feature) {
  const nameInput = element('input', {placeholder: 'Name', value: feature && feature.name || ''});
  const noteInput = element('input', {placeholder: 'Note (optional)'});
  const output = element('div');
  const name = () => nameInput.value.trim() || 'Dropped pin';
  const note = () => noteInput.value;
  const showSharedText = text => output.replaceChildren(
    element('textarea', {value: text, rows: 4}),
    button('Copy', () => send('copy', {text}, () => say('Copied.'))));
  const box = element('div', {className: 'menu'},
    feature && itemDetails(feature),
    element('div', 0, element('b', 0, latLonText(lat, lon))),
    nameInput,
    noteInput,
    element('div', 0,
      button('Share place', () => send('place', {name: name(), note: note(), lat, lon}, () => say('Place shared.'))),
      button('Rally here', () => send('rally', {name: nameInput.value, lat, lon}, () => say('Rally point set.'))),
      button('Elevation', () => send('elevation', {lat, lon}, metres => {
        output.textContent = metres == null ? 'No terrain data here.' : 'Elevation ' + elevationText(metres);
      })),
      button('Save as waypoint', () => send('saveWaypoint', {name: name(), note: note(), lat, lon},
        () => say('Saved to the library.'))),
      button('Share text', () => send('shareText', {name: name(), lat, lon}, showSharedText))),
    output);
  if (popup) popup.remove();
  popup = new maplibregl.Popup({maxWidth: '320px'}).setLngLat([lon, lat]).setDOMContent(box).addTo(map);
}
// Details and actions of a clicked map item.
function itemDetails(properties) {
  const library = snapshot.library || {waypoints: [], routes: []};
  const id = properties.id;
  const kind = properties.kind;
  const lists = {
    mem: snapshot.positions,
    place: snapshot.places,
    sketch: snapshot.sketches,
    trk: snapshot.trackers,
    wp: library.waypoints,
    rt: library.routes,
    brg: snapshot.bearings,
  };
  const item = (lists[kind] || []).find(candidate =>
    String(candidate.id || candidate.node || candidate.target) == String(id)) || {};
  const parts = [element('b', 0, properties.name || ''), ' '];
  const battery = item.battery != null ? ' · ' + item.battery + '%' : '';
  const hide = () => button('Hide', () => send('hide', {id}));
  if (kind == 'me' && snapshot.location.fix) {
    const fix = snapshot.location.fix;
    parts.push(fix.label + ' ±' + distanceText(fix.acc) + ' · ' + timeText(fix.at));
  }
  if (kind == 'mem') {
    const accuracy = item.accuracyM != null ? ' ±' + distanceText(item.accuracyM) : '';
    parts.push(item.at ? timeText(item.at) + ' · ' + (item.freshness || '') + accuracy + battery : '',
      button('Ping', () => send('ping', {id})),
      button('Message', () => setThread(id)));
  }
  if (kind == 'place') {
    const waypoint = {name: item.name, note: item.note || '', folder: item.folder || '', lat: item.lat, lon: item.lon};
    parts.push('from ' + item.from + (item.folder ? ' · ' + item.folder : ''),
      item.note && element('div', 0, item.note),
      button('Keep as waypoint', () => send('saveWaypoint', {...waypoint, sourceId: id},
        () => say('Saved to the library.'))),
      hide());
  }
  if (kind == 'sketch') {
    parts.push('by ' + item.from + ' · ' + timeText(item.at),
      hide(),
      item.mine && confirmButton('Remove for everyone', () => send('removeSketch', {id})));
  }
  if (kind == 'rally' && snapshot.rally) {
    parts.push('until ' + timeText(snapshot.rally.until), button('Clear rally', () => send('clearRally')));
  }
  if (kind == 'trk') {
    parts.push(item.at ? timeText(item.at) + ' · ' + item.freshness : 'no fix', battery,
      item.findingGps ? ' · finding GPS' : '');
  }
  if (kind == 'brg') {
    parts.push((item.lines || []).map(bearingLine =>
      element('div', 0, bearingLine.by + ': ' + Math.round(bearingLine.deg) + '° · ' + timeText(bearingLine.at))),
    item.fix && element('div', 0,
      'Crossing within ' + distanceText(item.fix.spreadM) + (item.fix.weak ? ' (weak angle)' : '')));
  }
  if (kind == 'wp' || kind == 'rt') {
    parts.push(item.kind || 'route', item.note ? ' · ' + item.note : '', element('br'),
      button('Edit', () => editItem(kind, item)),
      button('Share to group', () => send(kind == 'wp' ? 'shareWaypoint' : 'shareRoute', {id}, () => say('Shared.'))));
  }
  return element('div', {className: 'item'}, parts);
}

// ---- Drawing and measuring modes, with their panel over the map; a sketch is sent, a path is profiled.
function setMode(next) {
  mode = mode == next ? null : next;
  strokes = [[]];
  measurePoints = [];
  measuredProfile = undefined;
  if (popup) popup.remove();
  renderTool();
}
function renderTool(pointsChanged) {
  if (map) {
    const source = map.getSource('tk-t');
    if (source) source.setData(overlayFeatures('tk-t'));
  }
  byId('drawGo').className = mode == 'draw' ? 'on' : '';
  byId('measGo').className = mode == 'measure' ? 'on' : '';
  const panel = byId('tool');
  const undo = button('Undo', () => {
    const points = mode == 'draw' ? strokes[strokes.length - 1] : measurePoints;
    points.pop();
    renderTool(1);
  });
  if (mode == 'draw') renderDrawPanel(panel, undo);
  else if (mode == 'measure') renderMeasurePanel(panel, undo, pointsChanged);
  else panel.replaceChildren();
}
function renderDrawPanel(panel, undo) {
  // The note lives on the panel, so it survives the panel's redraws.
  const note = element('input', {
    placeholder: 'Note',
    value: panel.dataset.note || '',
    oninput: event => {
      panel.dataset.note = event.target.value;
    },
  });
  const drawn = () => strokes.filter(stroke => stroke.length > 1);
  const sendSketch = () => {
    // The map's points are [lon, lat]; Bridge takes [lat, lon].
    const sent = drawn().map(stroke => stroke.map(point => [point[1], point[0]]));
    send('sketch', {note: note.value, strokes: sent}, () => {
      panel.dataset.note = '';
      say('Sketch sent.');
      setMode(null);
    });
  };
  panel.replaceChildren('Click the map to draw. ' + drawn().length + ' stroke(s). ', note, undo,
    button('New stroke', () => {
      if (strokes[strokes.length - 1].length) strokes.push([]);
      renderTool();
    }),
    button('Send to group', sendSketch),
    button('Cancel', () => setMode(null)));
}
function renderMeasurePanel(panel, undo, pointsChanged) {
  if (pointsChanged && measurePoints.length > 1) {
    const count = measurePoints.length;
    measuredProfile = undefined;
    call('profile', {points: measurePoints.map(point => [point[1], point[0]])}).then(profile => {
      // The path changed, or measuring ended, while the profile was asked.
      if (measurePoints.length != count || mode != 'measure') return;
      measuredProfile = profile;
      renderTool();
    }, () => {});
  }
  const profile = measuredProfile;
  // Empty while the profile is asked.
  let text = '';
  if (measurePoints.length < 2) {
    text = 'Click the map to measure a path.';
  } else if (profile) {
    text = 'Distance ' + distanceText(profile.distanceM) + ' · ascent ' + elevationText(profile.ascentM)
      + ' · descent ' + elevationText(profile.descentM)
      + ' · ' + elevationText(profile.minM) + '–' + elevationText(profile.maxM)
      + (profile.missing > 0 ? ' · no terrain for ' + Math.round(100 * profile.missing) + '%' : '');
  } else if (profile === null) {
    // No terrain here at all: the length is measured on the page.
    text = 'Distance ' + distanceText(pathLength(measurePoints)) + ' · no terrain data here';
  }
  panel.replaceChildren(element('div', 0, text), undo,
    measurePoints.length > 1 ? button('Save as route', () => {
      editItem('rt', {name: '', folder: '', points: measurePoints.slice()});
      byId('edName').focus();
    }) : '',
    button('Done', () => setMode(null)));
}

function initMap() {
  try {
    pmtilesProtocol = new pmtiles.Protocol();
    maplibregl.addProtocol('pmtiles', pmtilesProtocol.tile);
    map = new maplibregl.Map({
      container: 'map',
      style: composeStyle(BLANK_STYLE),
      center: [-98, 39],
      zoom: 3,
      attributionControl: false,
    });
  } catch (error) {
    map = null;
    say(/WebGL/.test(error.message) ? 'The map needs WebGL, which is not available here.'
      : 'The map could not start: ' + error.message, 1);
    return;
  }
  map.addControl(new maplibregl.NavigationControl(), 'top-right');
  scaleControl = new maplibregl.ScaleControl({unit: imperial() ? 'imperial' : 'metric'});
  map.addControl(scaleControl);
  map.on('moveend', restyle);
  map.on('click', onMapClick);
  map.on('style.load', updateOverlays);
  // A user who moved the map keeps their view.
  map.on('dragstart', () => {
    viewPlaced = true;
  });
  map.on('error', event => console.warn(event.error && event.error.message));
}

// The last search's results, nearest first as Bridge sends them.
function renderSearchResults() {
  const rows = !searchResults ? [] : searchResults.length ? searchResults : [null];
  byId('results').replaceChildren(...rows.map(result => {
    if (!result) return element('li', 0, 'Nothing found.');
    const pick = () => {
      searchResults = null;
      renderSearchResults();
      flyTo(result.lat, result.lon, 1);
    };
    return element('li', {onclick: pick},
      element('b', 0, result.name),
      ' ' + result.kind + (result.detail ? ' · ' + result.detail : '') + ' · ' + distanceText(result.km * 1000));
  }));
}

// ---- Controls: what each control sends.
function wireControls() {
  const on = (id, handler, eventName) => byId(id).addEventListener(eventName || 'click', handler);
  const value = id => byId(id).value.trim();
  const onEnter = (id, handler) => on(id, event => {
    if (event.key == 'Enter') handler();
  }, 'keydown');
  const kindOptions = () => WAYPOINT_KINDS.map(kind => element('option', {value: kind}, kind.replace('_', ' ')));
  byId('mkKind').append(...kindOptions());
  byId('edKind').append(...kindOptions());
  wireHeaderAndGroup(on, value);
  wireChatAndLocation(on, value, onEnter);
  wireRadioAndData(on, value);
  wireMapBar(on, value, onEnter);
}
function wireHeaderAndGroup(on, value) {
  on('units', () => send('units', {units: byId('units').value}), 'change');
  on('help', () => send('help'));
  on('refresh', () => send('state', {}, render));
  on('vaultGo', () => {
    if (snapshot.vault.state == 'needs_new_passphrase') {
      if (byId('pass').value != byId('pass2').value) return say('The two passphrases differ.', 1);
      send('setPassphrase', {passphrase: byId('pass').value}, () => say('Keys protected.'));
    } else {
      send('unlock', {passphrase: byId('pass').value}, () => say('Unlocked.'));
    }
    byId('pass').value = '';
    byId('pass2').value = '';
  });
  const reset = confirmButton('Reset and start over', () => send('resetVault', {}, () => say('Reset.')));
  byId('vaultReset').replaceWith(reset);
  on('cgGo', () => send('createGroup', {name: value('cgName')}, () => say('Group created.')));
  on('jGo', () => send('join', {link: value('jLink'), name: value('jName')}, () => say('Joined.')));
  const showInvite = invite => byId('invOut').replaceChildren(
    element('img', {src: invite.qr, className: 'qr', alt: 'Invite QR code'}),
    element('input', {value: invite.link, readOnly: true}),
    button('Copy', () => send('copy', {text: invite.link}, () => say('Invite copied.'))),
    ' valid ' + invite.hours + ' h, ' + invite.uses + ' use(s)');
  on('invGo', () => send('invite', {hours: +byId('invH').value || 24, uses: +byId('invU').value || 1}, showInvite));
  on('rnGo', () => send('rename', {name: value('rnName')}, () => say('Renamed.')));
  const leave = confirmButton('Leave group', () => send('leaveGroup', {}, () => say('You left the group.')));
  byId('leave').replaceWith(leave);
  const showAiCode = reply => byId('aiOut').replaceChildren(
    element('b', 0, reply && (reply.code || reply.pairingCode || JSON.stringify(reply))),
    reply && reply.expiresAt ? ' valid until ' + timeText(reply.expiresAt) : '');
  on('aiGo', () => send('aiCode', {}, showAiCode));
}
function wireChatAndLocation(on, value, onEnter) {
  on('to', () => setThread(byId('to').value), 'change');
  on('sendGo', sendMessage);
  onEnter('msgText', sendMessage);
  on('share', event => send('share', {on: event.target.checked}), 'change');
  on('sys', event => send('systemLocation', {on: event.target.checked}), 'change');
  on('star', event => send('starlink', {on: event.target.checked}), 'change');
  on('mkGo', () => send('markHere', {name: value('mkName'), kind: byId('mkKind').value}, () => {
    say('Marked.');
    byId('mkName').value = '';
  }));
  on('brGo', () => {
    // An empty field would read as 0°.
    if (value('brDeg') === '') return say('Give a bearing.', 1);
    send('bearing', {deg: +value('brDeg'), label: value('brLabel')}, () => say('Bearing sent.'));
  });
  on('tripStart', () => send('tripStart'));
  // tripEnd answers the saved route's id, or nothing when the trip was too short to keep.
  const tripEnded = id => say(id ? 'Trip saved to the library (Trips).' : 'Trip too short to save.');
  on('tripEnd', () => send('tripEnd', {}, tripEnded));
}
function wireRadioAndData(on, value) {
  const radioRow = radio => element('li', 0,
    (radio.name || radio.address) + ' ' + (radio.rssi != null ? radio.rssi + ' dBm ' : ''),
    button('Connect', () => send('radioConnect', {address: radio.address, name: radio.name || ''},
      () => say('Connecting…'))));
  on('scan', () => {
    say('Scanning…');
    send('radioScan', {}, radios => {
      say(radios.length ? '' : 'No radios found.');
      byId('scanList').replaceChildren(...radios.map(radioRow));
    });
  });
  on('pinGo', () => send('radioPin', {pin: value('pin')}, () => {
    byId('pin').value = '';
  }));
  on('pinNo', () => send('radioPin', {pin: ''}));
  on('disc', () => send('radioDisconnect', {forget: false}));
  byId('forget').replaceWith(confirmButton('Forget radio', () => send('radioDisconnect', {forget: true})));
  on('clearFailed', () => send('clearFailed'));
  on('dlArea', () => {
    if (!map) return;
    const bounds = map.getBounds();
    const area = {west: bounds.getWest(), south: bounds.getSouth(), east: bounds.getEast(), north: bounds.getNorth()};
    const started = count => say(count ? 'Getting ' + count + ' square(s).' : 'Nothing new to get in view.');
    send('download', area, started);
  });
  on('sqGo', () => send('getSquares', {ids: value('sqIds').split(/[\s,]+/).filter(Boolean)},
    count => say('Getting ' + count + ' square(s).')));
  byId('libDel').replaceWith(confirmButton('Delete', () => send('deleteItems', {ids: [...selectedIds]},
    () => selectedIds.clear())));
  on('libMove', () => send('moveItems', {ids: [...selectedIds], folder: value('mvFolder')}));
  on('gpxOut', () => send('exportGpx', {name: value('gpxName'), ids: [...selectedIds]},
    file => say(file ? 'Exported ' + file + '.' : '')));
  on('gpxIn', () => send('importGpx', {}, imported => say(imported
    ? 'Imported ' + imported.waypoints + ' waypoint(s) and ' + imported.lines + ' route(s) from ' + imported.file + '.'
    : '')));
  on('edSave', saveEdit);
  on('edShare', () => editing && editing.id
    && send(editing.type == 'wp' ? 'shareWaypoint' : 'shareRoute', {id: editing.id}, () => say('Shared.')));
  on('edNew', () => {
    const center = map ? map.getCenter() : {lat: 0, lng: 0};
    editItem('wp', {name: '', lat: +center.lat.toFixed(6), lon: +center.lng.toFixed(6)});
  });
}
function wireMapBar(on, value, onEnter) {
  const search = () => {
    // Without the map, around the own position.
    const fix = () => snapshot.location.fix;
    const center = map ? map.getCenter() : {lat: fix() ? fix().lat : 0, lng: fix() ? fix().lon : 0};
    send('search', {q: value('q'), lat: center.lat, lon: center.lng}, results => {
      searchResults = results;
      renderSearchResults();
    });
  };
  on('qGo', search);
  onEnter('q', search);
  const goToCoordinates = () => send('parseCoords', {text: value('coords')}, latLon => latLon
    ? flyTo(latLon[0], latLon[1], 1)
    : say('Those aren\'t coordinates I can read.', 1));
  on('cGo', goToCoordinates);
  onEnter('coords', goToCoordinates);
  on('drawGo', () => setMode('draw'));
  on('measGo', () => setMode('measure'));
  on('imgOn', () => {
    if (map && map.getLayer('tk-img')) {
      map.setLayoutProperty('tk-img', 'visibility', byId('imgOn').checked ? 'visible' : 'none');
    }
  }, 'change');
  on('unhide', () => send('unhideAll'));
}

wireControls();
initMap();
call('subscribe').then(render, () => {});
