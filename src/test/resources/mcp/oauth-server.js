// A test's own small MCP server behind OAuth (Streamable HTTP), written with the MCP SDK the
// language server replacement installs (run with NODE_PATH=stubs/language-server/node_modules).
// Its authorization server (the same process) does not register clients dynamically: only the
// client "test-client" is known. Usage: node oauth-server.js; prints its base URL.
'use strict';
const http = require('http');
const crypto = require('crypto');
const { McpServer } = require('@modelcontextprotocol/sdk/server/mcp.js');
const { StreamableHTTPServerTransport } = require('@modelcontextprotocol/sdk/server/streamableHttp.js');

const CLIENT_ID = 'test-client';
const codes = new Map(); // code -> code_challenge
const tokens = new Set();
let base = '';

const json = (res, status, body, headers = {}) => {
  res.writeHead(status, Object.assign({ 'Content-Type': 'application/json' }, headers));
  res.end(JSON.stringify(body));
};

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, base);
  const body = await new Promise((resolve) => { let b = ''; req.on('data', (c) => { b += c; }); req.on('end', () => resolve(b)); });
  if (url.pathname.startsWith('/.well-known/oauth-protected-resource')) {
    return json(res, 200, { resource: `${base}/mcp`, authorization_servers: [base] });
  }
  if (url.pathname.startsWith('/.well-known/oauth-authorization-server')) {
    return json(res, 200, { issuer: base, authorization_endpoint: `${base}/authorize`, token_endpoint: `${base}/token`,
      response_types_supported: ['code'], code_challenge_methods_supported: ['S256'], token_endpoint_auth_methods_supported: ['none', 'client_secret_post'] });
  }
  if (url.pathname === '/authorize') {
    if (url.searchParams.get('client_id') !== CLIENT_ID) return json(res, 400, { error: 'unauthorized_client' });
    const code = crypto.randomUUID();
    codes.set(code, url.searchParams.get('code_challenge'));
    const back = new URL(url.searchParams.get('redirect_uri'));
    back.searchParams.set('code', code);
    if (url.searchParams.get('state')) back.searchParams.set('state', url.searchParams.get('state'));
    res.writeHead(302, { Location: back.href });
    return res.end();
  }
  if (url.pathname === '/token') {
    const p = new URLSearchParams(body);
    const challenge = codes.get(p.get('code'));
    const verified = challenge && crypto.createHash('sha256').update(p.get('code_verifier') || '').digest('base64url') === challenge;
    if (p.get('client_id') !== CLIENT_ID || !verified) return json(res, 400, { error: 'invalid_grant' });
    codes.delete(p.get('code'));
    const token = crypto.randomUUID();
    tokens.add(token);
    return json(res, 200, { access_token: token, token_type: 'Bearer', expires_in: 3600 });
  }
  if (url.pathname === '/mcp') {
    const token = (req.headers.authorization || '').replace(/^Bearer /, '');
    if (!tokens.has(token)) {
      return json(res, 401, { error: 'invalid_token' }, { 'WWW-Authenticate': `Bearer resource_metadata="${base}/.well-known/oauth-protected-resource"` });
    }
    const mcp = new McpServer({ name: 'cyvotia-oauth-test-server', version: '1.0.0' });
    mcp.registerTool('whoami', { description: 'Tells that the caller is authorized', inputSchema: {} },
      async () => ({ content: [{ type: 'text', text: `authorized as ${CLIENT_ID}` }] }));
    const transport = new StreamableHTTPServerTransport({ sessionIdGenerator: undefined, enableJsonResponse: true });
    res.on('close', () => { transport.close(); mcp.close(); });
    await mcp.connect(transport);
    return transport.handleRequest(req, res, body ? JSON.parse(body) : undefined);
  }
  json(res, 404, { error: 'not found' });
});

server.listen(0, '127.0.0.1', () => {
  base = `http://127.0.0.1:${server.address().port}`;
  console.log(base);
});
