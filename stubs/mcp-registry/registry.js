/*
 * Stand-in for an MCP registry: a small local HTTP server that serves the registry listing of a
 * JSON file ({ "servers": [{ "server": {...}, "_meta": {...} }] }, the shape the registry API
 * answers) with the registry API's two reads:
 *   GET /v0.1/servers?search=&limit=&cursor=&version=latest   a page of the listing
 *   GET /v0.1/servers/<name>/versions/<version|latest>         one server
 * Usage: node registry.js <listing.json> [port]   (port 0 or none: any free port). It prints its
 * base URL on the first line of stdout; point the setting mcpRegistryUrl there.
 */
'use strict';

const fs = require('fs');
const http = require('http');

const [file, port = '0'] = process.argv.slice(2);
if (!file) {
  console.error('usage: node registry.js <listing.json> [port]');
  process.exit(2);
}

const listing = () => JSON.parse(fs.readFileSync(file, 'utf8')).servers || [];
const isLatest = (entry) => {
  const official = entry._meta && entry._meta['io.modelcontextprotocol.registry/official'];
  return !official || official.isLatest !== false;
};

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const parts = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
  if (req.method !== 'GET' || parts[0] !== 'v0.1' || parts[1] !== 'servers') return send(res, 404, { error: 'Not found' });
  let entries;
  try { entries = listing(); } catch (e) { return send(res, 500, { error: `Cannot read ${file}: ${e.message}` }); }

  if (parts.length === 2) {
    const search = (url.searchParams.get('search') || '').toLowerCase();
    const limit = Math.max(1, parseInt(url.searchParams.get('limit') || '30', 10) || 30);
    const cursor = url.searchParams.get('cursor');
    let found = entries.filter((e) => (!search || e.server.name.toLowerCase().includes(search))
      && (url.searchParams.get('version') !== 'latest' || isLatest(e)));
    if (cursor) found = found.slice(found.findIndex((e) => `${e.server.name}:${e.server.version}` === cursor) + 1);
    const page = found.slice(0, limit);
    const last = page[page.length - 1];
    return send(res, 200, {
      servers: page,
      metadata: { count: page.length, nextCursor: found.length > limit && last ? `${last.server.name}:${last.server.version}` : null },
    });
  }
  // /v0.1/servers/<name, which has slashes>/versions/<version>
  const at = parts.lastIndexOf('versions');
  if (at < 3 || at !== parts.length - 2) return send(res, 404, { error: 'Not found' });
  const name = parts.slice(2, at).join('/');
  const version = parts[at + 1];
  const entry = entries.find((e) => e.server.name === name && (version === 'latest' ? isLatest(e) : e.server.version === version));
  return entry ? send(res, 200, entry) : send(res, 404, { error: `Server ${name} ${version} not found` });
});

server.listen(parseInt(port, 10), '127.0.0.1', () => {
  console.log(`http://127.0.0.1:${server.address().port}`);
});
