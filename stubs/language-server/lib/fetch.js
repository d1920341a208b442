'use strict';
// Replacement language server, outgoing HTTP: server.fetch(url, options) is how the other parts
// of this server make HTTP requests. When the network settings say the client fetches
// (github.copilot.fetchStrategy "client", and the client offered the fetch capability), the
// request goes to the plug-in as copilot/fetch and the body comes back as $/progress reports of
// the request's workDoneToken, then an end; a request given up (its signal aborts or it times out)
// is cancelled with copilot/fetchCancel, and a change of the network settings drops the client's
// connections with copilot/fetchDisconnectAll. Otherwise Node's own fetch does.

const crypto = require('crypto');

const DEFAULT_TIMEOUT_MS = 30000;

module.exports = function register(server) {
  const inFlight = new Map(); // workDoneToken -> { chunks, end(error) }

  const clientFetches = () => server.setting('github.copilot.fetchStrategy') === 'client'
    && !!(server.initializationOptions && server.initializationOptions.copilotCapabilities
      && server.initializationOptions.copilotCapabilities.fetch);

  function viaClient(url, options) {
    const token = `fetch-${crypto.randomUUID()}`;
    const timeout = options.timeout || DEFAULT_TIMEOUT_MS;
    return new Promise((resolve, reject) => {
      let result = null;
      let body = null;
      let done = false;
      const finish = (error) => {
        if (done) return;
        if (error) {
          done = true;
          inFlight.delete(token);
          clearTimeout(timer);
          reject(error instanceof Error ? error : new Error(String(error)));
        } else if (result && body !== null) {
          done = true;
          inFlight.delete(token);
          clearTimeout(timer);
          resolve(new Response(result.status === 204 || result.status === 304 ? null : body, { status: result.status, headers: result.headers || {} }));
        }
      };
      const giveUp = (why) => {
        if (done) return;
        server.request('copilot/fetchCancel', { workDoneToken: token }, 5000).catch(() => {});
        finish(new Error(why));
      };
      const timer = setTimeout(() => giveUp(`${url} timed out after ${timeout} ms`), timeout);
      if (options.signal) options.signal.addEventListener('abort', () => giveUp(`${url} was cancelled`), { once: true });
      const chunks = [];
      inFlight.set(token, {
        chunks,
        end: (error) => {
          if (error) finish(new Error(`${url}: ${error}`));
          else { body = chunks.join(''); finish(); }
        },
      });
      server.request('copilot/fetch', {
        url,
        method: options.method || 'GET',
        headers: Object.fromEntries(new Headers(options.headers || {})),
        body: options.body ?? null,
        timeout,
        workDoneToken: token,
      }).then((r) => {
        if (!r || !(r.status >= 200 && r.status <= 599)) finish(new Error(`${url}: no HTTP status came back`));
        else { result = r; finish(); }
      }, (e) => finish(e));
    });
  }

  /** Fetches url as the global fetch does (options: method, headers, body, signal, timeout); resolves with a Response. */
  server.fetch = function (url, options = {}) {
    const client = clientFetches();
    server.log('debug', `fetching ${url} ${client ? 'through the client' : 'natively'}`);
    if (client) return viaClient(String(url), options);
    const signal = options.signal || AbortSignal.timeout(options.timeout || DEFAULT_TIMEOUT_MS);
    return fetch(url, Object.assign({}, options, { signal }));
  };

  const progress = server.conn.notificationHandlers.get('$/progress');
  server.onNotification('$/progress', (params) => {
    const entry = params && inFlight.get(params.token);
    if (!entry) return progress ? progress(params) : undefined;
    const value = params.value || {};
    if (value.kind === 'report' && typeof value.chunk === 'string') entry.chunks.push(value.chunk);
    else if (value.kind === 'end') entry.end(value.error || null);
    return undefined;
  });

  // New network settings: the connections the client keeps for this server are dropped.
  const network = () => JSON.stringify([server.setting('http'), server.setting('github.copilot.fetchStrategy')]);
  let lastNetwork = network();
  const configuration = server.conn.notificationHandlers.get('workspace/didChangeConfiguration');
  server.onNotification('workspace/didChangeConfiguration', (params) => {
    const wasClient = clientFetches();
    if (configuration) configuration(params);
    const now = network();
    if (now !== lastNetwork && wasClient) {
      for (const entry of inFlight.values()) entry.end('the network settings changed');
      server.request('copilot/fetchDisconnectAll', {}, 5000).catch(() => {});
    }
    lastNetwork = now;
  });
};
