// Stand-in: one simulated Meshtastic radio node, replacing a real Meshtastic radio for runs and
// tests on this machine. It speaks the real ToRadio/FromRadio protobufs (@meshtastic/protobufs):
// answers want_config with its node, the nodes it hears and config_complete_id, hears two other
// nodes (positions and battery computed around its own position, sent again every few seconds),
// and applies AdminMessage set_channel / set_owner sent to it.
//   USB serial (0x94 0xC3 len16 framing on stdin/stdout, so run it behind a pty):
//     socat pty,raw,echo=0,link=/dev/ttyUSB7 EXEC:"node stubs/mesh-node.mjs --serial --lat=46.85 --lon=-121.76"
//   Bluetooth LE: a BlueZ stand-in (org.bluez: Adapter1, Device1 paired through the registered
//   agent's RequestPasskey, GATT ToRadio/FromRadio/FromNum, ObjectManager) on the bus in
//   DBUS_SYSTEM_BUS_ADDRESS (start one with stubs/system-bus.conf):
//     node stubs/mesh-node.mjs --ble --lat=46.85 --lon=-121.76 [--pin=123456] [--address=F0:0D:...]
// Other options: --alt=metres, --node=hex own node number, --every=seconds between heard packets.
import { create, fromBinary, toBinary } from "@bufbuild/protobuf";
import { Admin, Channel, Mesh, Portnums, Telemetry } from "@meshtastic/protobufs";
import { createRequire } from "node:module";

const arg = (k, d) => process.argv.find((a) => a.startsWith(`--${k}=`))?.slice(k.length + 3) ?? d;
const lat = +arg("lat", 46.8529), lon = +arg("lon", -121.7604), alt = +arg("alt", 1600);
const myNum = parseInt(arg("node", "1a2b3c4d"), 16) >>> 0;
const every = +arg("every", 10) * 1000;
const say = (t) => process.stderr.write(`mesh-node: ${t}\n`);
const t0 = Date.now();
const sec = () => Math.floor(Date.now() / 1000);
const hexId = (n) => "!" + n.toString(16).padStart(8, "0");

const user = (num, longName, shortName) =>
  create(Mesh.UserSchema, { id: hexId(num), longName, shortName, hwModel: Mesh.HardwareModel.PORTDUINO });
const owner = user(myNum, `Meshtastic ${hexId(myNum).slice(5)}`, hexId(myNum).slice(5));
let channel = create(Channel.ChannelSchema, {
  index: 0, role: Channel.Channel_Role.PRIMARY, settings: { name: "", psk: Uint8Array.of(1) },
});

// Metres north and east of our own position, as a position.
const near = (n, e) => ({ lat: lat + n / 111320, lon: lon + e / (111320 * Math.cos((lat * Math.PI) / 180)), alt });
const minutes = () => (Date.now() - t0) / 60000;
const others = [
  { // walks a 400 m circle centred 500 m north-east every 30 minutes, battery draining
    num: (myNum + 1) >>> 0, user: user((myNum + 1) >>> 0, "Tracker Alder", "ALDR"),
    at: () => { const a = (minutes() / 30) * 2 * Math.PI; return near(350 + 400 * Math.sin(a), 350 + 400 * Math.cos(a)); },
    battery: () => Math.max(5, 96 - Math.floor(minutes() / 5)),
  },
  { // stays 1.2 km south-west, slow drain
    num: (myNum + 2) >>> 0, user: user((myNum + 2) >>> 0, "Tracker Birch", "BRCH"),
    at: () => near(-850, -850),
    battery: () => Math.max(5, 64 - Math.floor(minutes() / 30)),
  },
];

const position = (p) => create(Mesh.PositionSchema, {
  latitudeI: Math.round(p.lat * 1e7), longitudeI: Math.round(p.lon * 1e7), altitude: Math.round(p.alt), time: sec(),
});
const nodeInfo = (num, u, p, batteryLevel) => create(Mesh.NodeInfoSchema, {
  num, user: u, position: position(p), lastHeard: sec(), deviceMetrics: { batteryLevel },
});
let fid = 0;
const fromRadio = (c, value) =>
  toBinary(Mesh.FromRadioSchema, create(Mesh.FromRadioSchema, { id: ++fid, payloadVariant: { case: c, value } }));
const packet = (from, portnum, schema, msg) => fromRadio("packet", create(Mesh.MeshPacketSchema, {
  from, to: 0xffffffff, id: (Math.random() * 0xffffffff) >>> 0, rxTime: sec(), hopLimit: 3,
  payloadVariant: { case: "decoded", value: { portnum, payload: toBinary(schema, msg) } },
}));

let send = () => {};
let live = false;

function toRadio(b) {
  const v = fromBinary(Mesh.ToRadioSchema, b).payloadVariant;
  if (v.case === "wantConfigId") {
    say(`want_config ${v.value}`);
    live = true;
    send(fromRadio("myInfo", create(Mesh.MyNodeInfoSchema, { myNodeNum: myNum, rebootCount: 1 })));
    send(fromRadio("nodeInfo", nodeInfo(myNum, owner, near(0, 0), 88)));
    for (const o of others) send(fromRadio("nodeInfo", nodeInfo(o.num, o.user, o.at(), o.battery())));
    send(fromRadio("channel", channel));
    send(fromRadio("configCompleteId", v.value));
  } else if (v.case === "disconnect") live = false;
  else if (v.case === "packet") adminPacket(v.value);
}

function adminPacket(p) {
  const d = p.payloadVariant.case === "decoded" ? p.payloadVariant.value : null;
  if (!d || d.portnum !== Portnums.PortNum.ADMIN_APP || (p.to !== myNum && p.to !== 0)) return;
  const a = fromBinary(Admin.AdminMessageSchema, d.payload).payloadVariant;
  if (a.case === "setChannel") {
    if (a.value.index === 0) channel = a.value;
    say(`channel ${a.value.index} "${a.value.settings?.name}" psk ${a.value.settings?.psk.length} bytes`);
  } else if (a.case === "setOwner") {
    owner.longName = a.value.longName || owner.longName;
    owner.shortName = a.value.shortName || owner.shortName;
    say(`owner "${owner.longName}" (${owner.shortName})`);
  } else if (a.case) say(a.case);
}

setInterval(() => {
  if (!live) return;
  send(packet(myNum, Portnums.PortNum.POSITION_APP, Mesh.PositionSchema, position(near(0, 0))));
  for (const o of others) {
    send(packet(o.num, Portnums.PortNum.POSITION_APP, Mesh.PositionSchema, position(o.at())));
    send(packet(o.num, Portnums.PortNum.TELEMETRY_APP, Telemetry.TelemetrySchema, create(Telemetry.TelemetrySchema, {
      time: sec(), variant: { case: "deviceMetrics", value: { batteryLevel: o.battery(), uptimeSeconds: sec() - Math.floor(t0 / 1000) } },
    })));
  }
}, every);

if (process.argv.includes("--serial")) serial();
else if (process.argv.includes("--ble")) ble();
else { say("give --serial or --ble"); process.exit(2); }

function serial() {
  send = (b) => process.stdout.write(Buffer.concat([Buffer.from([0x94, 0xc3, b.length >> 8, b.length & 0xff]), b]));
  let stage = 0, len = 0, cur = [];
  process.stdin.on("data", (chunk) => {
    for (const c of chunk) {
      if (stage === 0) stage = c === 0x94 ? 1 : 0;
      else if (stage === 1) stage = c === 0xc3 ? 2 : c === 0x94 ? 1 : 0;
      else if (stage === 2) { len = c << 8; stage = 3; }
      else if (stage === 3) { len |= c; cur = []; stage = len > 0 && len <= 512 ? 4 : 0; }
      else if (cur.push(c) === len) {
        stage = 0;
        try { toRadio(Uint8Array.from(cur)); } catch (e) { say(`bad ToRadio: ${e.message}`); }
      }
    }
  });
  process.stdin.on("end", () => process.exit(0));
  say(`serial node ${hexId(myNum)} at ${lat}, ${lon}`);
}

async function ble() {
  const dbus = createRequire(import.meta.url)("dbus-next");
  const { Message, Variant } = dbus;
  const address = arg("address", "F0:0D:4D:E5:11:01").toUpperCase(), pin = +arg("pin", 123456);
  const SERVICE = "6ba1b218-15a8-461f-9fa8-5dcae273eafd";
  const ADAPTER = "/org/bluez/hci0", DEV = `${ADAPTER}/dev_${address.replace(/:/g, "_")}`;
  const SVC = `${DEV}/service0020`, TO = `${SVC}/char0021`, FROM = `${SVC}/char0023`, NUM = `${SVC}/char0025`;
  const sig = {
    Address: "s", Name: "s", Alias: "s", Powered: "b", Discovering: "b", Paired: "b", Trusted: "b", Connected: "b",
    ServicesResolved: "b", RSSI: "n", UUIDs: "as", Adapter: "o", UUID: "s", Primary: "b", Device: "o", Service: "o",
    Flags: "as", Notifying: "b", Value: "ay",
  };
  const variants = (o) => Object.fromEntries(Object.entries(o).map(([k, v]) => [k, new Variant(sig[k], v)]));
  const adapter = { Address: "00:1A:7D:DA:71:13", Name: "topokin-test", Alias: "topokin-test", Powered: true, Discovering: false };
  const dev = {
    Address: address, Name: `Meshtastic_${hexId(myNum).slice(5)}`, Alias: `Meshtastic_${hexId(myNum).slice(5)}`,
    Adapter: ADAPTER, Paired: false, Trusted: false, Connected: false, ServicesResolved: false, RSSI: -58, UUIDs: [SERVICE],
  };
  const char = (uuid, flags) => ({ UUID: uuid, Service: SVC, Flags: flags });
  const num = { ...char("ed9da18c-a800-4f66-a670-aa7547e34453", ["read", "notify"]), Notifying: false, Value: Buffer.alloc(4) };
  let known = false, agent = null, fromNum = 0;
  const queue = [];
  const C = "org.bluez.GattCharacteristic1";
  const tree = () => ({
    "/org/bluez": { "org.bluez.AgentManager1": {} },
    [ADAPTER]: { "org.bluez.Adapter1": adapter },
    ...(known && {
      [DEV]: { "org.bluez.Device1": dev },
      [SVC]: { "org.bluez.GattService1": { UUID: SERVICE, Primary: true, Device: DEV } },
      [TO]: { [C]: char("f75c76d2-129e-4dad-a1dd-7866124401e7", ["write"]) },
      [FROM]: { [C]: char("2c55e69e-4993-11ed-b878-0242ac120002", ["read"]) },
      [NUM]: { [C]: num },
    }),
  });

  const bus = dbus.systemBus();
  const change = (path, iface, obj, props) => {
    Object.assign(obj, props);
    bus.send(Message.newSignal(path, "org.freedesktop.DBus.Properties", "PropertiesChanged", "sa{sv}as", [iface, variants(props), []]));
  };
  const drop = () => { live = false; queue.length = 0; change(DEV, "org.bluez.Device1", dev, { Connected: false, ServicesResolved: false }); };
  send = (b) => {
    queue.push(Buffer.from(b));
    const v = Buffer.alloc(4); v.writeUInt32LE(++fromNum);
    if (num.Notifying) change(NUM, C, num, { Value: v }); else num.Value = v;
  };

  bus.addMethodHandler((msg) => {
    const ok = (s = "", body = []) => bus.send(Message.newMethodReturn(msg, s, body));
    const no = (name, text) => bus.send(Message.newError(msg, name, text));
    const t = tree(), obj = t[msg.path];
    const k = `${msg.interface}.${msg.member}`;
    if (k === "org.freedesktop.DBus.ObjectManager.GetManagedObjects" && msg.path === "/") {
      ok("a{oa{sa{sv}}}", [Object.fromEntries(Object.entries(t).map(([p, ifs]) =>
        [p, Object.fromEntries(Object.entries(ifs).map(([i, props]) => [i, variants(props)]))]))]);
      return true;
    }
    if (!obj || !msg.interface || msg.interface.startsWith("org.freedesktop.DBus.Introspectable")) return false;
    const [a0, a1, a2] = msg.body ?? [];
    switch (k) {
      case "org.freedesktop.DBus.Properties.Get":
        if (obj[a0]?.[a1] === undefined) no("org.freedesktop.DBus.Error.InvalidArgs", `No such property ${a1}`);
        else ok("v", [new Variant(sig[a1], obj[a0][a1])]);
        break;
      case "org.freedesktop.DBus.Properties.GetAll": ok("a{sv}", [variants(obj[a0] ?? {})]); break;
      case "org.freedesktop.DBus.Properties.Set":
        if (msg.path === DEV && a1 === "Trusted") { change(DEV, "org.bluez.Device1", dev, { Trusted: a2.value }); ok(); }
        else no("org.bluez.Error.NotSupported", `Can't set ${a1}`);
        break;
      case "org.bluez.AgentManager1.RegisterAgent": agent = { name: msg.sender, path: a0 }; ok(); break;
      case "org.bluez.AgentManager1.UnregisterAgent": agent = null; ok(); break;
      case "org.bluez.Adapter1.SetDiscoveryFilter": ok(); break;
      case "org.bluez.Adapter1.StartDiscovery":
        change(ADAPTER, "org.bluez.Adapter1", adapter, { Discovering: true });
        setTimeout(() => { known = true; }, 1000);
        ok();
        break;
      case "org.bluez.Adapter1.StopDiscovery": change(ADAPTER, "org.bluez.Adapter1", adapter, { Discovering: false }); ok(); break;
      case "org.bluez.Adapter1.RemoveDevice":
        if (dev.Connected) drop();
        known = false; dev.Paired = dev.Trusted = false;
        ok();
        break;
      case "org.bluez.Device1.Pair": pair(msg, ok, no); break;
      case "org.bluez.Device1.CancelPairing": ok(); break;
      case "org.bluez.Device1.Connect":
        change(DEV, "org.bluez.Device1", dev, { Connected: true });
        setTimeout(() => dev.Connected && change(DEV, "org.bluez.Device1", dev, { ServicesResolved: true }), 300);
        ok();
        break;
      case "org.bluez.Device1.Disconnect": if (dev.Connected) drop(); ok(); break;
      case `${C}.ReadValue`: case `${C}.WriteValue`: case `${C}.StartNotify`: case `${C}.StopNotify`:
        if (!dev.Connected) no("org.bluez.Error.Failed", "Not connected");
        else if (!dev.Paired) no("org.bluez.Error.NotPermitted", "Insufficient authentication");
        else if (msg.member === "WriteValue" && msg.path === TO) {
          try { toRadio(Uint8Array.from(a0)); ok(); } catch (e) { no("org.bluez.Error.Failed", `Bad ToRadio: ${e.message}`); }
        } else if (msg.member === "ReadValue" && msg.path === FROM) ok("ay", [queue.shift() ?? Buffer.alloc(0)]);
        else if (msg.member === "ReadValue" && msg.path === NUM) ok("ay", [num.Value]);
        else if (msg.member.endsWith("Notify") && msg.path === NUM) { change(NUM, C, num, { Notifying: msg.member === "StartNotify" }); ok(); }
        else no("org.bluez.Error.NotPermitted", `${msg.member} not permitted`);
        break;
      default: return false;
    }
    return true;
  });

  // Asks the app's agent for the passkey shown on the radio's screen, as BlueZ does.
  async function pair(msg, ok, no) {
    if (!agent) return no("org.bluez.Error.AuthenticationFailed", "No agent to ask for the passkey");
    try {
      const r = await bus.call(new Message({
        destination: agent.name, path: agent.path, interface: "org.bluez.Agent1",
        member: "RequestPasskey", signature: "o", body: [DEV],
      }));
      if (r.body[0] !== pin) { say(`wrong passkey ${r.body[0]}`); return no("org.bluez.Error.AuthenticationFailed", "Authentication Failed"); }
      change(DEV, "org.bluez.Device1", dev, { Paired: true });
      say("paired");
      ok();
    } catch (e) {
      no("org.bluez.Error.AuthenticationCanceled", `Authentication Canceled (${e.text ?? e.message})`);
    }
  }

  await bus.requestName("org.bluez", 0);
  say(`ble node ${hexId(myNum)} as ${address} at ${lat}, ${lon}, passkey ${pin}`);
}
