// Stand-in for GeoClue2, the Linux location service, on the (private) system bus named by
// DBUS_SYSTEM_BUS_ADDRESS: the Manager, Client and Location objects, reporting the position given at start.
//
//   node stubs/geoclue.js LAT LON [ACCURACY_M] [ALT_M]     (accuracy defaults to 100 m, altitude unknown)
//
// Prints "geoclue: ready" once it owns org.freedesktop.GeoClue2. Behaves as GeoClue 2.7 (Debian 12) does,
// checked against the real daemon on a private bus: GetClient gives each D-Bus peer its own client
// (the same one on a second call); only that peer may use the client and its location (others get
// AccessDenied); the client is dropped when that peer leaves the bus; Start needs DesktopId set; the
// client's Location is "/" until Start, then a Location object and LocationUpdated(old, new).
const dbus = require('dbus-next')
const { Interface, ACCESS_READ } = dbus.interface

const [lat, lon, accuracy = 100, altitude = -Number.MAX_VALUE] = process.argv.slice(2).map(Number)
if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) { console.error('usage: node stubs/geoclue.js LAT LON [ACCURACY_M] [ALT_M]'); process.exit(2) }

const NAME = 'org.freedesktop.GeoClue2', ROOT = '/org/freedesktop/GeoClue2'
const bus = dbus.systemBus()
const clients = new Map() // peer unique name -> Client
let made = 0

class Location extends Interface {
  constructor() {
    super(`${NAME}.Location`)
    const now = Date.now()
    Object.assign(this, { Latitude: lat, Longitude: lon, Accuracy: accuracy, Altitude: altitude, Speed: -1, Heading: -1,
      Description: '', Timestamp: [BigInt(Math.floor(now / 1000)), BigInt((now % 1000) * 1000)] })
  }
}
Location.configureMembers({ properties: Object.fromEntries(
  [['Latitude', 'd'], ['Longitude', 'd'], ['Accuracy', 'd'], ['Altitude', 'd'], ['Speed', 'd'], ['Heading', 'd'],
    ['Description', 's'], ['Timestamp', '(tt)']].map(([k, signature]) => [k, { signature, access: ACCESS_READ }])) })

class Client extends Interface {
  constructor(peer) {
    super(`${NAME}.Client`)
    Object.assign(this, { peer, path: `${ROOT}/Client/${++made}`, fixes: 0, Location: '/', DistanceThreshold: 0,
      TimeThreshold: 0, DesktopId: '', RequestedAccuracyLevel: 4, Active: false })
  }
  Start() {
    if (!this.DesktopId) throw new dbus.DBusError('org.freedesktop.DBus.Error.AccessDenied', "'DesktopId' property must be set")
    if (this.Active) return
    this.Active = true
    setImmediate(() => {
      if (!this.Active) return
      const old = this.Location
      this.Location = `${this.path}/Location/${this.fixes++}`
      bus.export(this.Location, new Location())
      this.LocationUpdated(old, this.Location)
      if (old != '/') bus.unexport(old)
    })
  }
  Stop() { this.Active = false }
  LocationUpdated(old, now) { return [old, now] }
  drop() { this.Active = false; if (this.Location != '/') bus.unexport(this.Location); bus.unexport(this.path) }
}
Client.configureMembers({
  properties: { Location: { signature: 'o', access: ACCESS_READ }, DistanceThreshold: { signature: 'u' },
    TimeThreshold: { signature: 'u' }, DesktopId: { signature: 's' }, RequestedAccuracyLevel: { signature: 'u' },
    Active: { signature: 'b', access: ACCESS_READ } },
  methods: { Start: {}, Stop: {} },
  signals: { LocationUpdated: { signature: 'oo' } },
})

class Manager extends Interface {
  GetClient() {
    let c = clients.get(sender)
    if (!c) { c = new Client(sender); clients.set(sender, c); bus.export(c.path, c) }
    return c.path
  }
}
Manager.configureMembers({ methods: { GetClient: { outSignature: 'o' } } })
bus.export(`${ROOT}/Manager`, new Manager(`${NAME}.Manager`))

// Every call is checked against its sender before the exported objects see it (they run in the same tick).
let sender
bus.addMethodHandler(msg => {
  sender = msg.sender
  const owner = [...clients.values()].find(c => msg.path == c.path || msg.path.startsWith(c.path + '/'))
  const err = owner ? owner.peer != sender && ['AccessDenied', 'Access denied']
    : msg.path.startsWith(`${ROOT}/Client/`) && ['UnknownMethod', `Object does not exist at path “${msg.path}”`]
  if (err) bus.send(dbus.Message.newError(msg, `org.freedesktop.DBus.Error.${err[0]}`, err[1]))
  return !!err
})

// A peer that leaves the bus takes its client with it.
bus.on('message', msg => {
  if (msg.member != 'NameOwnerChanged' || msg.sender != 'org.freedesktop.DBus') return
  const [name, , now] = msg.body
  const c = clients.get(name)
  if (c && !now) { clients.delete(name); c.drop() }
})

;(async () => {
  await bus.call(new dbus.Message({ destination: 'org.freedesktop.DBus', path: '/org/freedesktop/DBus',
    interface: 'org.freedesktop.DBus', member: 'AddMatch', signature: 's',
    body: ["type='signal',sender='org.freedesktop.DBus',member='NameOwnerChanged'"] }))
  if (await bus.requestName(NAME, dbus.NameFlag.DO_NOT_QUEUE) != dbus.RequestNameReply.PRIMARY_OWNER) throw new Error(`${NAME} is taken`)
  console.log('geoclue: ready')
})().catch(e => { console.error(`geoclue: ${e.message}`); process.exit(1) })
