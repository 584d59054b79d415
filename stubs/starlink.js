// Stand-in for a Starlink dish's local gRPC-web API (SpaceX.API.Device.Device/Handle), as the desktop's
// Starlink.kt calls it: a get_location request (Request field 1017) is answered with the position given
// at start, hand-encoded as protobuf: Response { 1017: { lla = 1 { lat 1, lon 2, alt 3 }, sigma_m 4 } },
// framed as one gRPC-web data frame and a trailer frame. Other requests get grpc-status 12.
//
//   node stubs/starlink.js LAT LON [ALT_M] [SIGMA_M]     (STARLINK_PORT, default 9201; binds 127.0.0.1)
//
// Prints "starlink: listening on <port>". Run the desktop with -Dtopokin.starlink=127.0.0.1.
const http = require('http')

const arg = i => (process.argv[i] === undefined ? undefined : Number(process.argv[i]))
const [lat, lon, alt = 0, sigma = 5] = [arg(2), arg(3), arg(4), arg(5)]
if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) { console.error('usage: node stubs/starlink.js LAT LON [ALT_M] [SIGMA_M]'); process.exit(2) }

const varint = n => { const b = []; while (n > 127) { b.push((n & 127) | 128); n = Math.floor(n / 128) } b.push(n); return Buffer.from(b) }
const double = (f, v) => { const b = Buffer.alloc(9); b[0] = (f << 3) | 1; b.writeDoubleLE(v, 1); return b }
const bytes = (f, m) => Buffer.concat([varint((f << 3) | 2), varint(m.length), m])
const frame = (flag, m) => { const h = Buffer.alloc(5); h[0] = flag; h.writeUInt32BE(m.length, 1); return Buffer.concat([h, m]) }

/** Top-level field numbers of a protobuf message (enough to see which request it is). */
function fieldNumbers(b) {
  const out = new Set()
  let i = 0
  const vi = () => { let r = 0, m = 1, x; do { x = b[i++]; r += (x & 127) * m; m *= 128 } while (x & 128 && i < b.length); return r }
  while (i < b.length) {
    const tag = vi(), wire = tag & 7
    out.add(Math.floor(tag / 8))
    if (wire == 0) vi(); else if (wire == 1) i += 8; else if (wire == 2) i += vi(); else if (wire == 5) i += 4; else break
  }
  return out
}

const server = http.createServer((req, res) => {
  const chunks = []
  req.on('data', c => chunks.push(c))
  req.on('end', () => {
    if (req.method != 'POST' || req.url != '/SpaceX.API.Device.Device/Handle') { res.writeHead(404).end(); return }
    const body = Buffer.concat(chunks)
    const msg = body.length >= 5 && body[0] == 0 ? body.subarray(5, 5 + body.readUInt32BE(1)) : Buffer.alloc(0)
    const located = fieldNumbers(msg).has(1017)
    const out = []
    if (located) {
      const lla = Buffer.concat([double(1, lat), double(2, lon), double(3, alt)])
      out.push(frame(0, bytes(1017, Buffer.concat([bytes(1, lla), double(4, sigma)]))))
    }
    out.push(frame(0x80, Buffer.from(located ? 'grpc-status:0\r\ngrpc-message:\r\n' : 'grpc-status:12\r\ngrpc-message:Unimplemented\r\n')))
    res.writeHead(200, { 'content-type': 'application/grpc-web+proto' }).end(Buffer.concat(out))
  })
})
server.listen(Number(process.env.STARLINK_PORT ?? 9201), '127.0.0.1', () => console.log(`starlink: listening on ${server.address().port}`))
