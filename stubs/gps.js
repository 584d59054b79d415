// Stand-in for a USB GPS receiver: writes NMEA GGA and RMC sentences (real checksums, the current UTC
// time) once a second for one fixed position, through a pseudo-terminal that jSerialComm lists as a port.
//
//   node stubs/gps.js LAT LON [ALT_M]     (or GPS_LAT, GPS_LON, GPS_ALT; GPS_LINK names the port)
//
// It runs `socat pty,raw,echo=0,link=$GPS_LINK STDIO` (default /dev/ttyUSB6) and prints "gps: <link>"
// once the port exists. jSerialComm 2.11 on Linux lists every symlink placed directly in /dev that
// points at a /dev/pts/N pseudo-terminal, whatever its name ("Pseudo-Terminal Device", vendor id -1,
// so SerialProbe tries the GPS check first); no /sys entries are needed. A link anywhere else
// (e.g. /tmp) or a bare /dev/pts/N is not listed. The pty ignores baud, so the probe's first rate
// (9600) matches. Sentences written while no one has the port open wait in the pty and pipe buffers.
const { spawn } = require('child_process')
const fs = require('fs')

const arg = (i, env, d) => Number(process.argv[i] ?? process.env[env] ?? d)
const lat = arg(2, 'GPS_LAT', NaN), lon = arg(3, 'GPS_LON', NaN), alt = arg(4, 'GPS_ALT', 0)
if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) { console.error('usage: node stubs/gps.js LAT LON [ALT_M]'); process.exit(2) }
const link = process.env.GPS_LINK || '/dev/ttyUSB6'

/** Degrees as NMEA (d)ddmm.mmmm plus hemisphere letter. */
function dm(v, width, pos, neg) {
  const m = Math.round(Math.abs(v) * 60 * 1e4) / 1e4, d = Math.floor(m / 60)
  return `${String(d).padStart(width, '0')}${(m - d * 60).toFixed(4).padStart(7, '0')},${v < 0 ? neg : pos}`
}
const sentence = body => {
  let x = 0
  for (const c of body) x ^= c.charCodeAt(0)
  return `$${body}*${x.toString(16).toUpperCase().padStart(2, '0')}\r\n`
}

const socat = spawn('socat', [`pty,raw,echo=0,link=${link}`, 'STDIO'], { stdio: ['pipe', 'ignore', 'inherit'] })
socat.on('exit', code => process.exit(code ?? 1))
socat.stdin.on('error', () => {})
for (const s of ['SIGTERM', 'SIGINT']) process.on(s, () => { socat.kill(); process.exit(0) })

const wait = setInterval(() => { if (fs.existsSync(link)) { clearInterval(wait); console.log(`gps: ${link}`) } }, 50)
setInterval(() => {
  const iso = new Date().toISOString() // 2025-01-31T12:34:56.789Z
  const time = iso.slice(11, 19).replace(/:/g, '') + '.00'
  const date = iso.slice(8, 10) + iso.slice(5, 7) + iso.slice(2, 4)
  const pos = `${dm(lat, 2, 'N', 'S')},${dm(lon, 3, 'E', 'W')}`
  socat.stdin.write(
    sentence(`GPGGA,${time},${pos},1,08,0.9,${alt.toFixed(1)},M,0.0,M,,`) +
    sentence(`GPRMC,${time},A,${pos},0.0,0.0,${date},,,A`))
}, 1000)
