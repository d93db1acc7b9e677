/*
 * Stand-in for the radio's three servers, which can't be had here: the live Socket.IO stream
 * (MessagePack packets) at /mp3_sio/, the recordings at /records/shelf/audio?id=<SHA-256 of the
 * file> and the listen counter at /records/shelf/listen. It listens on 127.0.0.1:443 over TLS with
 * the certificate in stubs/stub.p12, which the build makes for radio.example and records.example.
 * Usage: node stubs/server.js <folder of MP3 files> <folder of Ogg files>
 */
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');
const getMp3Duration = require('get-mp3-duration');
const send = require('send');
const { Server } = require('socket.io');

const [live, shelf] = process.argv.slice(2);
if (!live || !shelf) {
  console.error('usage: node stubs/server.js <folder of MP3 files> <folder of Ogg files>');
  process.exit(2);
}
const files = (dir, ext) => fs.readdirSync(dir).filter(name => name.toLowerCase().endsWith(ext)).sort();
const recordings = new Map(files(shelf, '.ogg').map(name =>
  [crypto.createHash('sha256').update(fs.readFileSync(path.join(shelf, name))).digest('hex'), name]));
for (const [id, name] of recordings) console.log(`recording ${id} ${name}`);

const server = https.createServer({ pfx: fs.readFileSync(path.join(__dirname, 'stub.p12')), passphrase: 'changeit' }, (req, res) => {
  const url = new URL(req.url, 'https://localhost');
  const id = url.searchParams.get('id');
  if (url.pathname === '/records/shelf/audio' && recordings.has(id)) {
    // send answers Range requests with 206.
    send(req, encodeURIComponent(recordings.get(id)), { root: shelf }).pipe(res);
  } else if (url.pathname === '/records/shelf/listen' && req.method === 'POST') {
    let body = '';
    req.on('data', data => { body += data; }).on('end', () => {
      const form = new URLSearchParams(body);
      console.log(`listen id=${form.get('id')} token=${form.get('token')} sequence=${form.get('sequence')}`);
      res.writeHead(recordings.has(form.get('id')) ? 204 : 404).end();
    });
  } else {
    res.writeHead(404).end();
  }
});

const io = new Server(server, { path: '/mp3_sio/', parser: require('socket.io-msgpack-parser') });
let title = '';
const listeners = () => io.emit('listeners', io.engine.clientsCount);
io.on('connection', socket => {
  console.log(`live client connected (${io.engine.clientsCount})`);
  socket.on('get_title', () => socket.emit('title', title));
  socket.on('disconnect', listeners);
  listeners();
});

// Streams the MP3 files in turn, looping, at their real-time rate.
const tracks = files(live, '.mp3');
function play(index) {
  const track = tracks[index % tracks.length];
  const bytes = fs.readFileSync(path.join(live, track));
  const durationMs = getMp3Duration(bytes);
  const perMs = bytes.length / durationMs;
  title = path.basename(track, path.extname(track));
  console.log(`live title ${title} (${Math.round(durationMs / 1000)} s)`);
  io.emit('title', title);
  const started = Date.now();
  let sent = 0;
  const timer = setInterval(() => {
    const due = Math.min(bytes.length, Math.round((Date.now() - started) * perMs));
    if (due > sent) io.emit('data', bytes.subarray(sent, due));
    sent = due;
    if (sent === bytes.length) {
      clearInterval(timer);
      play(index + 1);
    }
  }, 100);
}
server.listen(443, '127.0.0.1', () => {
  console.log('serving https://radio.example and https://records.example on 127.0.0.1:443');
  play(0);
});
