/*
 * Replacement for the language server the plug-in runs as a child process
 * (`node language-server.js --stdio`). The real server is not to be had, so this one is written
 * from the plug-in's own requests: the command, result and notification classes under
 * src/main/java/com/github/cyvotia (lang/agent/commands, lang/agent/lsp, lang/agent/notifications,
 * chat/conversation/agent/rpc/command, debug, status, policy, featureflags, github/feature).
 *
 * Protocol: JSON-RPC 2.0 framed with `Content-Length: N\r\n\r\n` (N counts UTF-8 bytes) on
 * stdin/stdout. Logs go to stderr and, as window/logMessage, to the plug-in.
 *
 * Stand-ins: sign-in is a local device flow that signs in the local user on the free, unpaid
 * plan; quotas count what this server answered. Everything else (documents, workspace folders,
 * settings, telemetry) is kept as the plug-in tells it.
 *
 * Sign-in state, usage and MCP servers' OAuth clients and tokens persist in
 * <state dir>/language-server/state.json, where the state dir
 * is $COPILOT_LS_STATE_DIR, else $XDG_CONFIG_HOME/cyvotia, else %LOCALAPPDATA%/cyvotia
 * on Windows, else ~/.config/cyvotia. Set COPILOT_LS_STATE_DIR=:memory: to keep it in memory.
 *
 * Extension: every `*.js` file in ./lib next to this file is loaded at start and called with the
 * server API (`module.exports = function register(server) { server.onRequest(...) }`).
 */
'use strict';

const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const tls = require('tls');
const { fileURLToPath, pathToFileURL } = require('url');

const SERVER_NAME = 'copilot-language-server-replacement';
const SERVER_VERSION = '1.0.0';
// How long signInConfirm waits before the local user counts as having authorized the code.
const CONFIRM_POLL_MS = 250;

// stdout carries JSON-RPC frames only: anything printed with console.* goes to stderr.
for (const name of ['log', 'info', 'debug', 'warn']) {
  console[name] = (...args) => process.stderr.write(args.map(String).join(' ') + '\n');
}

// ---------------------------------------------------------------------------------------------
// Errors
// ---------------------------------------------------------------------------------------------

const ErrorCodes = {
  ParseError: -32700,
  InvalidRequest: -32600,
  MethodNotFound: -32601,
  InvalidParams: -32602,
  InternalError: -32603,
  ServerNotInitialized: -32002,
  RequestCancelled: -32800,
  // The plug-in reads 1000 as "not authenticated" (git/GitCommitService).
  NotSignedIn: 1000,
};

class RpcError extends Error {
  constructor(code, message, data) {
    super(message);
    this.code = code;
    this.data = data;
  }
}

// ---------------------------------------------------------------------------------------------
// Transport: Content-Length framing over a byte buffer
// ---------------------------------------------------------------------------------------------

class Transport {
  constructor(input, output, onMessage) {
    this.output = output;
    this.onMessage = onMessage;
    this.buffer = Buffer.alloc(0);
    this.contentLength = -1;
    input.on('data', (chunk) => this.receive(chunk));
  }

  receive(chunk) {
    this.buffer = this.buffer.length === 0 ? chunk : Buffer.concat([this.buffer, chunk]);
    for (;;) {
      if (this.contentLength < 0) {
        const headerEnd = this.buffer.indexOf('\r\n\r\n');
        if (headerEnd < 0) return;
        const headers = this.buffer.subarray(0, headerEnd).toString('ascii');
        this.buffer = this.buffer.subarray(headerEnd + 4);
        const match = /content-length:\s*(\d+)/i.exec(headers);
        if (!match) {
          logStderr('warn', `skipping data without Content-Length header: ${JSON.stringify(headers)}`);
          continue;
        }
        this.contentLength = parseInt(match[1], 10);
      }
      if (this.buffer.length < this.contentLength) return;
      const body = this.buffer.subarray(0, this.contentLength).toString('utf8');
      this.buffer = this.buffer.subarray(this.contentLength);
      this.contentLength = -1;
      let message;
      try {
        message = JSON.parse(body);
      } catch (e) {
        logStderr('error', `invalid JSON: ${e.message}`);
        this.send({ jsonrpc: '2.0', id: null, error: { code: ErrorCodes.ParseError, message: `Parse error: ${e.message}` } });
        continue;
      }
      try {
        this.onMessage(message);
      } catch (e) {
        logStderr('error', `error handling message: ${e && e.stack || e}`);
      }
    }
  }

  send(message) {
    const body = Buffer.from(JSON.stringify(message), 'utf8');
    this.output.write(`Content-Length: ${body.length}\r\n\r\n`);
    this.output.write(body);
  }
}

// ---------------------------------------------------------------------------------------------
// Logging
// ---------------------------------------------------------------------------------------------

const verbose = process.env.COPILOT_AGENT_VERBOSE === 'true' || process.env.GITHUB_COPILOT_DEBUG === 'true';

function logStderr(level, text) {
  if (level === 'debug' && !verbose) return;
  process.stderr.write(`[${new Date().toISOString()}] [${level}] ${text}\n`);
}

// LSP MessageType: 1 error, 2 warning, 3 info, 4 log (the plug-in's LspLogMessage).
const LogTypes = { error: 1, warn: 2, info: 3, debug: 4 };

let connection = null;

function log(level, text) {
  logStderr(level, text);
  if (connection) {
    connection.notify('window/logMessage', { type: LogTypes[level] || 3, message: `[${SERVER_NAME}] ${text}` });
  }
}

// ---------------------------------------------------------------------------------------------
// Connection: requests, notifications, cancellation, requests to the plug-in
// ---------------------------------------------------------------------------------------------

class Connection {
  constructor(input, output) {
    this.requestHandlers = new Map();
    this.notificationHandlers = new Map();
    this.pendingIncoming = new Map(); // id key -> { method, controller, answered }
    this.pendingOutgoing = new Map(); // id -> { resolve, reject, method, timer }
    this.nextOutgoingId = 1;
    this.transport = new Transport(input, output, (m) => this.dispatch(m));
    this.beforeRequest = null; // (method) -> RpcError | null
  }

  onRequest(method, handler) { this.requestHandlers.set(method, handler); }
  onNotification(method, handler) { this.notificationHandlers.set(method, handler); }
  hasRequestHandler(method) { return this.requestHandlers.has(method); }

  notify(method, params) {
    this.transport.send({ jsonrpc: '2.0', method, params: params === undefined ? null : params });
  }

  /** Sends a request to the plug-in; resolves with its result, rejects with an RpcError. */
  request(method, params, timeoutMs = 0) {
    const id = this.nextOutgoingId++;
    return new Promise((resolve, reject) => {
      const entry = { resolve, reject, method, timer: null };
      if (timeoutMs > 0) {
        entry.timer = setTimeout(() => {
          this.pendingOutgoing.delete(id);
          reject(new RpcError(ErrorCodes.RequestCancelled, `${method} timed out after ${timeoutMs} ms`));
        }, timeoutMs);
        entry.timer.unref();
      }
      this.pendingOutgoing.set(id, entry);
      this.transport.send({ jsonrpc: '2.0', id, method, params: params === undefined ? null : params });
    });
  }

  dispatch(message) {
    if (!message || typeof message !== 'object' || Array.isArray(message)) {
      this.transport.send({ jsonrpc: '2.0', id: null, error: { code: ErrorCodes.InvalidRequest, message: 'Invalid request' } });
      return;
    }
    const hasId = message.id !== undefined && message.id !== null;
    if (typeof message.method === 'string') {
      if (hasId) this.handleRequest(message);
      else this.handleNotification(message);
    } else if (hasId) {
      this.handleResponse(message);
    }
  }

  handleResponse(message) {
    const entry = this.pendingOutgoing.get(message.id);
    if (!entry) {
      logStderr('debug', `response for unknown request ${message.id}`);
      return;
    }
    this.pendingOutgoing.delete(message.id);
    if (entry.timer) clearTimeout(entry.timer);
    if (message.error) {
      entry.reject(new RpcError(message.error.code, message.error.message, message.error.data));
    } else {
      entry.resolve(message.result === undefined ? null : message.result);
    }
  }

  handleNotification(message) {
    const handler = this.notificationHandlers.get(message.method);
    if (!handler) {
      logStderr('debug', `ignoring notification ${message.method}`);
      return;
    }
    try {
      const r = handler(message.params === undefined ? null : message.params);
      if (r && typeof r.catch === 'function') {
        r.catch((e) => log('error', `${message.method} failed: ${e && e.message || e}`));
      }
    } catch (e) {
      log('error', `${message.method} failed: ${e && e.stack || e}`);
    }
  }

  async handleRequest(message) {
    const { id, method } = message;
    const key = JSON.stringify(id);
    const entry = { method, controller: new AbortController(), answered: false };
    this.pendingIncoming.set(key, entry);
    const answer = (payload) => {
      if (entry.answered) return;
      entry.answered = true;
      this.pendingIncoming.delete(key);
      this.transport.send(Object.assign({ jsonrpc: '2.0', id }, payload));
    };
    try {
      const gate = this.beforeRequest ? this.beforeRequest(method) : null;
      if (gate) throw gate;
      const handler = this.requestHandlers.get(method);
      if (!handler) throw new RpcError(ErrorCodes.MethodNotFound, `Unhandled method ${method}`);
      const result = await handler(message.params === undefined ? null : message.params,
        { id, method, signal: entry.controller.signal });
      answer({ result: result === undefined ? null : result });
    } catch (e) {
      if (e instanceof RpcError) {
        const error = { code: e.code, message: e.message };
        if (e.data !== undefined) error.data = e.data;
        answer({ error });
      } else {
        logStderr('error', `${method} failed: ${e && e.stack || e}`);
        answer({ error: { code: ErrorCodes.InternalError, message: `${method} failed: ${e && e.message || e}` } });
      }
    }
  }

  /** $/cancelRequest: a request still pending is answered with RequestCancelled at once. */
  cancel(id) {
    const key = JSON.stringify(id);
    const entry = this.pendingIncoming.get(key);
    if (!entry || entry.answered) return false;
    entry.answered = true;
    this.pendingIncoming.delete(key);
    entry.controller.abort();
    this.transport.send({ jsonrpc: '2.0', id, error: { code: ErrorCodes.RequestCancelled, message: `Request ${entry.method} was cancelled` } });
    return true;
  }

  rejectOutgoing(reason) {
    for (const [id, entry] of this.pendingOutgoing) {
      if (entry.timer) clearTimeout(entry.timer);
      entry.reject(new RpcError(ErrorCodes.RequestCancelled, reason));
      this.pendingOutgoing.delete(id);
    }
  }
}

// ---------------------------------------------------------------------------------------------
// Persistent state (sign-in and usage)
// ---------------------------------------------------------------------------------------------

function resolveStateDir() {
  const explicit = process.env.COPILOT_LS_STATE_DIR;
  if (explicit === ':memory:') return null;
  if (explicit && explicit.trim()) return path.resolve(explicit.trim());
  const xdg = process.env.XDG_CONFIG_HOME;
  if (xdg && path.isAbsolute(xdg)) return path.join(xdg, 'cyvotia');
  if (process.platform === 'win32' && process.env.LOCALAPPDATA) return path.join(process.env.LOCALAPPDATA, 'cyvotia');
  return path.join(os.homedir(), '.config', 'cyvotia');
}

class StateStore {
  constructor(dir) {
    this.dir = dir;
    this.file = dir ? path.join(dir, 'language-server', 'state.json') : null;
    this.data = { auth: null, usages: {} };
    this.load();
  }

  load() {
    if (!this.file) return;
    try {
      const parsed = JSON.parse(fs.readFileSync(this.file, 'utf8'));
      if (parsed && typeof parsed === 'object') this.data = Object.assign(this.data, parsed);
    } catch (e) {
      if (e.code !== 'ENOENT') logStderr('warn', `cannot read ${this.file}: ${e.message}`);
    }
  }

  save() {
    if (!this.file) return;
    try {
      fs.mkdirSync(path.dirname(this.file), { recursive: true });
      const tmp = `${this.file}.${process.pid}.tmp`;
      fs.writeFileSync(tmp, JSON.stringify(this.data, null, 2), { mode: 0o600 });
      fs.renameSync(tmp, this.file);
    } catch (e) {
      logStderr('warn', `cannot write ${this.file}: ${e.message}`);
    }
  }

  get location() { return this.file || '(memory)'; }
}

// ---------------------------------------------------------------------------------------------
// Plans and quotas
// ---------------------------------------------------------------------------------------------

// The free plan's monthly entitlements. Premium interactions on the free plan are the chat
// requests (every free chat request counts against the premium allowance).
const FREE_PLAN = {
  copilotPlan: 'free',
  sku: 'free_limited_copilot',
  entitlements: { chat: 50, completions: 2000, premiumInteractions: 50 },
};

function isoDate(d) { return d.toISOString().slice(0, 10); }

/** The next monthly reset after `now`, on the day of month the plan was assigned (clamped). */
function nextResetDate(assignedIso, now) {
  const assigned = new Date(assignedIso || now);
  const day = assigned.getUTCDate();
  const candidate = (year, month) => {
    const last = new Date(Date.UTC(year, month + 1, 0)).getUTCDate();
    return new Date(Date.UTC(year, month, Math.min(day, last)));
  };
  let c = candidate(now.getUTCFullYear(), now.getUTCMonth());
  if (c <= now) c = candidate(now.getUTCFullYear(), now.getUTCMonth() + 1);
  return c;
}

// ---------------------------------------------------------------------------------------------
// Documents
// ---------------------------------------------------------------------------------------------

/** Keys URIs so that file:/a, file:///a and percent-encoded forms of the same path match. */
function uriKey(uri) {
  if (typeof uri !== 'string') return String(uri);
  if (uri.startsWith('file:')) {
    try { return pathToFileURL(fileURLToPath(uri)).href; } catch (e) { /* keep as is */ }
  }
  return uri;
}

function uriToPath(uri) {
  try { return uri.startsWith('file:') ? fileURLToPath(uri) : null; } catch (e) { return null; }
}

function lineStarts(text) {
  const starts = [0];
  for (let i = 0; i < text.length; i++) {
    const c = text.charCodeAt(i);
    if (c === 13 /* \r */) {
      if (text.charCodeAt(i + 1) === 10) i++;
      starts.push(i + 1);
    } else if (c === 10 /* \n */) {
      starts.push(i + 1);
    }
  }
  return starts;
}

/** LSP position (UTF-16 code units, as JS strings) to a string offset, clamped to the text. */
function offsetAt(text, starts, position) {
  if (!position) return 0;
  const line = Math.max(0, position.line | 0);
  if (line >= starts.length) return text.length;
  const start = starts[line];
  let end = line + 1 < starts.length ? starts[line + 1] : text.length;
  // The line's own end excludes its line break.
  while (end > start && (text.charCodeAt(end - 1) === 10 || text.charCodeAt(end - 1) === 13)) end--;
  return Math.min(start + Math.max(0, position.character | 0), end);
}

class DocumentStore {
  constructor() { this.docs = new Map(); this.focused = null; }

  open(item) {
    const doc = { uri: item.uri, languageId: item.languageId, version: item.version | 0, text: item.text || '', openedAt: Date.now() };
    this.docs.set(uriKey(item.uri), doc);
    return doc;
  }

  change(identifier, changes) {
    const doc = this.docs.get(uriKey(identifier.uri));
    if (!doc) return null;
    for (const change of changes || []) {
      if (!change) continue;
      if (!change.range) {
        doc.text = change.text || '';
      } else {
        const starts = lineStarts(doc.text);
        const s = offsetAt(doc.text, starts, change.range.start);
        const e = Math.max(s, offsetAt(doc.text, starts, change.range.end));
        doc.text = doc.text.slice(0, s) + (change.text || '') + doc.text.slice(e);
      }
    }
    if (identifier.version !== undefined && identifier.version !== null) doc.version = identifier.version;
    return doc;
  }

  close(identifier) {
    const key = uriKey(identifier.uri);
    const had = this.docs.delete(key);
    if (this.focused === key) this.focused = null;
    return had;
  }

  focus(identifier) { this.focused = identifier && identifier.uri ? uriKey(identifier.uri) : null; }
  get(uri) { return this.docs.get(uriKey(uri)) || null; }
  get focusedDocument() { return this.focused ? this.docs.get(this.focused) || null : null; }
  get size() { return this.docs.size; }
  all() { return [...this.docs.values()]; }
}

// ---------------------------------------------------------------------------------------------
// Glob matching for content exclusion
// ---------------------------------------------------------------------------------------------

function globToRegExp(glob) {
  let re = '';
  for (let i = 0; i < glob.length; i++) {
    const c = glob[i];
    if (c === '*') {
      if (glob[i + 1] === '*') {
        i++;
        if (glob[i + 1] === '/') { i++; re += '(?:.*/)?'; } else { re += '.*'; }
      } else {
        re += '[^/]*';
      }
    } else if (c === '?') {
      re += '[^/]';
    } else if (c === '{') {
      const close = glob.indexOf('}', i);
      if (close > i) {
        re += '(?:' + glob.slice(i + 1, close).split(',').map((p) => p.replace(/[.+^$()|[\]\\]/g, '\\$&')).join('|') + ')';
        i = close;
      } else {
        re += '\\{';
      }
    } else {
      re += c.replace(/[.+^$()|[\]\\}]/g, '\\$&');
    }
  }
  return new RegExp('^' + re + '$');
}

// ---------------------------------------------------------------------------------------------
// The server
// ---------------------------------------------------------------------------------------------

class Server {
  constructor(conn, store) {
    this.conn = conn;
    this.store = store;
    this.documents = new DocumentStore();
    this.workspaceFolders = new Map(); // key -> { uri, name }
    this.settings = {};
    this.settingsUpdates = 0;
    this.clientInfo = null;
    this.editorInfo = null;
    this.editorPluginInfo = null;
    this.initializationOptions = null;
    this.clientCapabilities = null;
    this.clientProcessId = null;
    this.initializeReceived = false;
    this.initialized = false;
    this.shutdownReceived = false;
    this.startedAt = new Date();
    this.telemetry = { counts: {}, recent: [] };
    this.deviceCodes = new Map(); // userCode -> { createdAt, expiresAt, githubAppId }
    this.deviceCodeCounter = 0;
    this.quotaWarned = {};
    this.ErrorCodes = ErrorCodes;
    this.RpcError = RpcError;
    this.log = log;
  }

  // --- API for extension modules ---

  onRequest(method, handler) { this.conn.onRequest(method, handler); }
  onNotification(method, handler) { this.conn.onNotification(method, handler); }
  notify(method, params) { this.conn.notify(method, params); }
  request(method, params, timeoutMs) { return this.conn.request(method, params, timeoutMs); }
  get stateDir() { return this.store.dir; }

  persistenceDir() {
    if (this.store.dir) return this.store.dir;
    return path.join(os.tmpdir(), `cyvotia-${localUserName()}-${this.clientProcessId ?? process.pid}`);
  }

  /** Reads a dotted path from the settings pushed by workspace/didChangeConfiguration. */
  setting(dotted) {
    let v = this.settings;
    for (const part of dotted.split('.')) {
      if (v === null || typeof v !== 'object') return undefined;
      v = v[part];
    }
    return v;
  }

  // --- auth ---

  get auth() { return this.store.data.auth; }
  get signedIn() { return !!(this.auth && this.auth.user); }

  requireSignedIn() {
    if (!this.signedIn) throw new RpcError(ErrorCodes.NotSignedIn, 'Not signed in to Cyvotia');
    return this.auth;
  }

  authStatus(localChecksOnly) {
    if (!this.signedIn) return { status: 'NotSignedIn', user: null, errorMessage: null };
    return { status: localChecksOnly ? 'MaybeOK' : 'OK', user: this.auth.user, errorMessage: null };
  }

  signIn(user, source, extra) {
    const previous = this.auth;
    const now = new Date();
    const sameUser = previous && previous.user === user;
    this.store.data.auth = Object.assign({
      user,
      source,
      plan: FREE_PLAN.copilotPlan,
      signedInAt: now.toISOString(),
      // The plan stays assigned at its first date while the same user signs in again.
      assignedAt: sameUser && previous.assignedAt ? previous.assignedAt : now.toISOString(),
    }, extra || {});
    this.store.save();
    log('info', `signed in as ${user} (${source}, ${FREE_PLAN.copilotPlan} plan)`);
    this.announceAuth();
  }

  signOut() {
    const user = this.auth && this.auth.user;
    this.store.data.auth = null;
    this.store.save();
    this.deviceCodes.clear();
    log('info', user ? `signed out ${user}` : 'sign-out requested while not signed in');
    this.announceAuth();
  }

  /** didChangeStatus, and after a sign-in the feature flags and the policy. */
  announceAuth() {
    if (this.signedIn) {
      this.notify('didChangeStatus', { kind: 'Normal', busy: false, message: '' });
      this.sendFeatureFlags();
      this.sendPolicy();
    } else {
      // The protocol's kinds have no "not signed in": Inactive is the closest (the plug-in shows
      // it with the same disconnected icon).
      this.notify('didChangeStatus', { kind: 'Inactive', busy: false, message: 'Not signed in to GitHub' });
    }
  }

  featureFlags() {
    const has = (m) => this.conn.hasRequestHandler(m);
    const flag = (on) => (on ? '1' : '0');
    const preview = this.setting('github.copilot.editorPreviewFeatures');
    const agentMode = has('conversation/turn');
    return {
      // Token entries: "0" disables the feature in the plug-in. A feature is on when this server
      // answers the requests behind it.
      token: {
        sku: FREE_PLAN.sku,
        chat: flag(has('conversation/create')),
        agent_mode: flag(agentMode),
        mcp: flag(has('mcp/serverAction') || has('conversation/turn')),
        ccr: flag(has('copilot/codeReview/reviewChanges')),
        editor_preview_features: flag(preview !== false),
      },
      envelope: {
        copilot_plan: FREE_PLAN.copilotPlan,
        sku: FREE_PLAN.sku,
        login: this.auth ? this.auth.user : null,
        chat_enabled: true,
        assigned_date: this.auth ? this.auth.assignedAt : null,
      },
      activeExps: {
        ExpContextProviders: has('context/registerProviders') ? ['*'] : [],
      },
      byok: has('copilot/byok/listModels'),
      agent_as_default: agentMode,
      data_migration_completed: false,
    };
  }

  sendFeatureFlags() { this.notify('copilot/didChangeFeatureFlags', this.featureFlags()); }

  policy() {
    const caps = (this.initializationOptions && this.initializationOptions.copilotCapabilities)
      || (this.clientCapabilities && this.clientCapabilities.copilot) || {};
    return {
      'mcp.contributionPoint.enabled': !!caps.mcpServerManagement,
      'subagent.enabled': !!caps.subAgent,
    };
  }

  sendPolicy() { this.notify('policy/didChange', this.policy()); }

  newUserCode() {
    const alphabet = 'BCDFGHJKLMNPQRSTVWXZ0123456789';
    const counter = ++this.deviceCodeCounter;
    const digest = crypto.createHash('sha256').update(`${process.pid}:${counter}:${Date.now()}:${process.hrtime.bigint()}`).digest();
    let code = '';
    for (let i = 0; i < 8; i++) code += alphabet[digest[i] % alphabet.length];
    return `${code.slice(0, 4)}-${code.slice(4)}`;
  }

  // --- usage ---

  usage() {
    const auth = this.auth;
    const now = new Date();
    // Usage belongs to the user: it stays across sign-out and is counted apart for each user.
    const usages = this.store.data.usages;
    let usage = usages[auth ? auth.user : ''];
    if (!usage || !usage.resetDate || new Date(usage.resetDate) <= now) {
      usage = {
        chat: 0,
        completions: 0,
        premiumInteractions: 0,
        periodStart: isoDate(now),
        resetDate: isoDate(nextResetDate(auth && auth.assignedAt, now)),
      };
      usages[auth ? auth.user : ''] = usage;
      this.quotaWarned = {};
      this.store.save();
    }
    return usage;
  }

  remaining(kind) {
    const limit = FREE_PLAN.entitlements[kind];
    return Math.max(0, limit - (this.usage()[kind] || 0));
  }

  /**
   * Counts one answered completion ('completions') or chat request ('chat', which on the free
   * plan is also a premium interaction). Returns false when the free plan's allowance is used up.
   */
  recordUsage(kind, amount = 1) {
    if (!this.signedIn) return false;
    const kinds = kind === 'chat' ? ['chat', 'premiumInteractions'] : [kind];
    const usage = this.usage();
    if (this.remaining(kind) <= 0) return false;
    for (const k of kinds) usage[k] = (usage[k] || 0) + amount;
    this.store.save();
    if (this.remaining(kind) <= 0 && !this.quotaWarned[kind]) {
      this.quotaWarned[kind] = true;
      const what = kind === 'chat' ? 'chat messages' : kind;
      const text = `You have used all ${FREE_PLAN.entitlements[kind]} ${what} of the free plan. It resets on ${usage.resetDate}.`;
      log('warn', text);
      this.notify('didChangeStatus', { kind: 'Warning', busy: false, message: text });
      // Chat runs out inside the chat panel (a panel dialog); completions in the editor (a notification).
      const asked = kind === 'chat'
        ? this.request('copilot/showPanelMessageRequest', { type: 2, title: 'Chat quota reached', message: text, actions: [{ title: 'OK' }], location: 'Panel' }, 10 * 60 * 1000)
        : this.request('window/showMessageRequest', { type: 2, message: text, actions: [{ title: 'OK' }] }, 10 * 60 * 1000);
      asked.then((answer) => {
        const item = Array.isArray(answer) ? answer[0] : answer;
        log('info', `quota message answered with ${item && item.title ? `"${item.title}"` : 'no choice'}`);
      }).catch(() => { /* dismissed */ });
    }
    return true;
  }

  quota() {
    const usage = this.usage();
    const pct = (kind) => {
      const limit = FREE_PLAN.entitlements[kind];
      return Math.round(Math.max(0, limit - usage[kind]) / limit * 10000) / 100;
    };
    const q = (kind) => ({ percentRemaining: pct(kind), unlimited: false, overagePermitted: false });
    return {
      chat: q('chat'),
      completions: q('completions'),
      premiumInteractions: q('premiumInteractions'),
      copilotPlan: FREE_PLAN.copilotPlan,
      resetDate: usage.resetDate,
    };
  }

  // --- content exclusion ---

  /** Patterns from settings: github.copilot.contentExclusion or contentExclusion, as globs or {pattern, reason}. */
  exclusionRules() {
    const raw = this.setting('github.copilot.contentExclusion') || this.setting('contentExclusion') || [];
    const list = Array.isArray(raw) ? raw : (typeof raw === 'string' ? [raw] : []);
    return list.map((r) => (typeof r === 'string' ? { pattern: r } : r)).filter((r) => r && typeof r.pattern === 'string');
  }

  fileStatus(uri) {
    const filePath = uriToPath(uri) || uri;
    const posix = filePath.split(path.sep).join('/');
    const relatives = [];
    for (const folder of this.workspaceFolders.values()) {
      const root = uriToPath(folder.uri);
      if (!root) continue;
      const rel = path.relative(root, filePath);
      if (rel && !rel.startsWith('..') && !path.isAbsolute(rel)) relatives.push(rel.split(path.sep).join('/'));
    }
    for (const rule of this.exclusionRules()) {
      const re = globToRegExp(rule.pattern);
      const base = path.posix.basename(posix);
      const hit = re.test(posix) || re.test(base) || relatives.some((r) => re.test(r) || globToRegExp(`**/${rule.pattern}`).test(r));
      if (hit) {
        return { status: 'blocked', reason: rule.reason || `Excluded by the content exclusion setting "${rule.pattern}"` };
      }
    }
    const doc = this.documents.get(uri);
    const disabled = (this.settings.disabledLanguages || []).map((l) => (l && l.languageId) || l);
    if (doc && disabled.includes(doc.languageId)) {
      return { status: 'not_included', reason: `Cyvotia is disabled for ${doc.languageId} in the settings` };
    }
    return { status: 'included', reason: null };
  }

  // --- reports ---

  diagnosticsReport() {
    const lines = [];
    const section = (title) => { lines.push('', `## ${title}`, ''); };
    lines.push(`# ${SERVER_NAME} ${SERVER_VERSION} diagnostics`);
    section('Server');
    lines.push(`- Started: ${this.startedAt.toISOString()} (pid ${process.pid})`);
    lines.push(`- Node.js: ${process.version} on ${process.platform}-${process.arch} (${os.release()})`);
    lines.push(`- State: ${this.store.location}`);
    lines.push(`- Persistence: ${this.persistenceDir()}`);
    section('Client');
    const nv = (x) => (x ? `${x.readableName || x.name} ${x.version || ''}`.trim() : 'unknown');
    lines.push(`- Client: ${nv(this.clientInfo)} (process ${this.clientProcessId ?? 'unknown'})`);
    lines.push(`- Editor: ${nv(this.editorInfo)}`);
    lines.push(`- Plug-in: ${nv(this.editorPluginInfo)}`);
    const caps = (this.initializationOptions && this.initializationOptions.copilotCapabilities) || {};
    lines.push(`- Cyvotia capabilities: ${Object.keys(caps).filter((k) => caps[k]).join(', ') || 'none'}`);
    section('Account');
    if (this.signedIn) {
      const q = this.quota();
      lines.push(`- User: ${this.auth.user} (${this.auth.source}, since ${this.auth.signedInAt})`);
      lines.push(`- Plan: ${FREE_PLAN.copilotPlan} (${FREE_PLAN.sku})`);
      const u = this.usage();
      lines.push(`- Used: ${u.chat}/${FREE_PLAN.entitlements.chat} chat, ${u.completions}/${FREE_PLAN.entitlements.completions} completions, resets ${q.resetDate}`);
    } else {
      lines.push('- Not signed in');
    }
    section('Workspace');
    lines.push(`- Folders (${this.workspaceFolders.size}): ${[...this.workspaceFolders.values()].map((f) => f.uri).join(', ') || 'none'}`);
    lines.push(`- Open documents: ${this.documents.size}`);
    for (const doc of this.documents.all()) {
      const digest = crypto.createHash('sha256').update(doc.text, 'utf8').digest('hex').slice(0, 16);
      lines.push(`  - ${doc.uri} [${doc.languageId}] v${doc.version}, ${doc.text.length} chars, sha256 ${digest}`);
    }
    const focused = this.documents.focusedDocument;
    lines.push(`- Focused: ${focused ? focused.uri : 'none'}`);
    section('Settings');
    lines.push(`- Configuration updates received: ${this.settingsUpdates}`);
    const http = this.settings.http || {};
    lines.push(`- Proxy: ${http.proxy ? http.proxy.replace(/\/\/[^@/]*@/, '//***@') : 'none'}${http.proxyAuthorization ? ' (with credentials)' : ''}, strict SSL ${http.proxyStrictSSL !== false}`);
    if (http.noProxy && http.noProxy.length) lines.push(`- No proxy for: ${http.noProxy.join(', ')}`);
    const ghe = this.settings['github-enterprise'];
    lines.push(`- GitHub Enterprise: ${ghe && ghe.uri ? ghe.uri : 'none'}`);
    const copilot = this.setting('github.copilot') || {};
    lines.push(`- Fetch strategy: ${copilot.fetchStrategy || 'default'}`);
    lines.push(`- Completion model: ${copilot.selectedCompletionModel || 'default'}`);
    lines.push(`- Auto completions: ${this.settings.enableAutoCompletions !== false}`);
    const disabled = (this.settings.disabledLanguages || []).map((l) => (l && l.languageId) || l);
    lines.push(`- Disabled languages: ${disabled.join(', ') || 'none'}`);
    lines.push(`- MCP configuration: ${copilot.mcp ? `${copilot.mcp.length} chars` : 'none'}`);
    const agent = copilot.agent || {};
    lines.push(`- Agent: max tool calls ${agent.maxToolCallingLoop ?? 'default'}, auto-approve tool confirmations ${!!agent.toolConfirmAutoApprove}, trust tool annotations ${!!agent.trustToolAnnotations}`);
    section('Network');
    lines.push(`- Environment proxy: ${process.env.HTTPS_PROXY || process.env.https_proxy || process.env.HTTP_PROXY || process.env.http_proxy || 'none'}`);
    lines.push(`- CA certificates: ${this.certificates().length}`);
    section('Telemetry');
    const counts = Object.entries(this.telemetry.counts);
    lines.push(counts.length ? counts.map(([k, v]) => `- ${k}: ${v}`).join('\n') : '- none recorded');
    return lines.join('\n');
  }

  certificates() {
    const pems = [...tls.rootCertificates];
    const extra = process.env.NODE_EXTRA_CA_CERTS;
    if (extra) {
      try {
        const text = fs.readFileSync(extra, 'utf8');
        pems.push(...(text.match(/-----BEGIN CERTIFICATE-----[\s\S]+?-----END CERTIFICATE-----/g) || []));
      } catch (e) { /* unreadable */ }
    }
    const seen = new Set();
    const out = [];
    for (const pem of pems) {
      try {
        const cert = new crypto.X509Certificate(pem);
        if (seen.has(cert.fingerprint256)) continue;
        seen.add(cert.fingerprint256);
        const subject = cert.subject.split('\n').join(', ');
        out.push(`${subject} (valid ${cert.validFrom} - ${cert.validTo}, SHA-256 ${cert.fingerprint256})`);
      } catch (e) { /* not a certificate */ }
    }
    return out;
  }

  recordTelemetry(method, params) {
    this.telemetry.counts[method] = (this.telemetry.counts[method] || 0) + 1;
    this.telemetry.recent.push({ method, at: new Date().toISOString(), params });
    if (this.telemetry.recent.length > 200) this.telemetry.recent.shift();
  }
}

// ---------------------------------------------------------------------------------------------
// Handlers
// ---------------------------------------------------------------------------------------------

function registerCore(server) {
  const conn = server.conn;

  conn.beforeRequest = (method) => {
    if (method === 'initialize') {
      return server.initializeReceived ? new RpcError(ErrorCodes.InvalidRequest, 'initialize was already received') : null;
    }
    if (!server.initializeReceived) return new RpcError(ErrorCodes.ServerNotInitialized, `Server not initialized; cannot answer ${method}`);
    if (server.shutdownReceived) return new RpcError(ErrorCodes.InvalidRequest, `Server is shutting down; cannot answer ${method}`);
    return null;
  };

  // --- lifecycle ---

  conn.onRequest('initialize', (params) => {
    params = params || {};
    server.initializeReceived = true;
    server.clientInfo = params.clientInfo || null;
    server.clientProcessId = params.processId ?? null;
    server.clientCapabilities = params.capabilities || {};
    server.initializationOptions = params.initializationOptions || {};
    server.editorInfo = server.initializationOptions.editorInfo || server.clientInfo;
    server.editorPluginInfo = server.initializationOptions.editorPluginInfo || null;
    for (const folder of params.workspaceFolders || []) addFolder(server, folder);
    if (params.rootUri && server.workspaceFolders.size === 0) addFolder(server, { uri: params.rootUri });
    log('info', `initialize from ${server.clientInfo ? server.clientInfo.name : 'unknown client'}`
      + `${server.editorPluginInfo ? ` (${server.editorPluginInfo.name} ${server.editorPluginInfo.version || ''})` : ''}`
      + `, ${server.workspaceFolders.size} workspace folder(s), state in ${server.store.location}`);
    return {
      capabilities: {
        textDocumentSync: { openClose: true, change: 2 /* incremental */ },
        workspace: { workspaceFolders: { supported: true, changeNotifications: true } },
      },
      serverInfo: { name: SERVER_NAME, version: SERVER_VERSION },
    };
  });

  conn.onNotification('initialized', () => {
    server.initialized = true;
    log('info', server.signedIn ? `ready, signed in as ${server.auth.user}` : 'ready, not signed in');
    // A restarted server that is still signed in tells the plug-in at once.
    if (server.signedIn) server.announceAuth();
  });

  conn.onRequest('shutdown', () => {
    server.shutdownReceived = true;
    log('info', 'shutdown requested');
    return null;
  });

  conn.onNotification('exit', () => exitProcess(server.shutdownReceived ? 0 : 1));

  conn.onNotification('$/cancelRequest', (params) => {
    if (params && params.id !== undefined && conn.cancel(params.id)) log('debug', `cancelled request ${params.id}`);
  });

  conn.onNotification('$/setTrace', () => {});

  // --- auth ---

  conn.onRequest('checkStatus', (params) => server.authStatus(!!(params && params.localChecksOnly)));

  conn.onRequest('signInInitiate', (params) => {
    if (server.signedIn) {
      return { status: 'AlreadySignedIn', user: server.auth.user, userCode: null, verificationUri: null, expiresIn: 0, interval: 0 };
    }
    const userCode = server.newUserCode();
    const expiresIn = 900;
    const interval = 5;
    const now = Date.now();
    server.deviceCodes.set(userCode, { createdAt: now, expiresAt: now + expiresIn * 1000, githubAppId: params && params.githubAppId || null });
    log('info', `device flow started with code ${userCode}`);
    return {
      status: 'PromptUserDeviceFlow',
      userCode,
      verificationUri: 'http://localhost/login/device',
      expiresIn,
      interval,
      user: null,
    };
  });

  conn.onRequest('signInConfirm', async (params, ctx) => {
    // One poll of the stand-in authorization; a $/cancelRequest meanwhile ends the wait.
    await new Promise((resolve) => {
      const timer = setTimeout(resolve, CONFIRM_POLL_MS);
      ctx.signal.addEventListener('abort', () => { clearTimeout(timer); resolve(); }, { once: true });
    });
    if (ctx.signal.aborted) return null;
    if (server.signedIn) return server.authStatus(false);
    let userCode = params && params.userCode;
    if (!userCode) {
      const codes = [...server.deviceCodes.keys()];
      userCode = codes[codes.length - 1];
    }
    const pending = userCode ? server.deviceCodes.get(userCode) : null;
    if (!pending) {
      return { status: 'NotSignedIn', user: null, errorMessage: userCode ? `Unknown device code ${userCode}; start the sign-in again` : 'No sign-in was started' };
    }
    server.deviceCodes.delete(userCode);
    if (Date.now() > pending.expiresAt) {
      return { status: 'NotSignedIn', user: null, errorMessage: `The device code ${userCode} expired; start the sign-in again` };
    }
    server.signIn(localUserName(), 'deviceFlow', { githubAppId: pending.githubAppId });
    return server.authStatus(false);
  });

  conn.onRequest('signInWithGithubToken', (params) => {
    const user = params && typeof params.user === 'string' ? params.user.trim() : '';
    const token = params && typeof params.githubToken === 'string' ? params.githubToken.trim() : '';
    if (!token) return { status: 'TokenInvalid', user: user || null, errorMessage: 'The GitHub token is empty' };
    if (!user) return { status: 'NotSignedIn', user: null, errorMessage: 'No GitHub user name was given with the token' };
    server.signIn(user, 'githubToken', {
      tokenFingerprint: crypto.createHash('sha256').update(token).digest('hex').slice(0, 16),
    });
    return server.authStatus(false);
  });

  conn.onRequest('signOut', () => {
    server.signOut();
    return server.authStatus(false);
  });

  // --- account ---

  conn.onRequest('checkQuota', () => {
    server.requireSignedIn();
    return server.quota();
  });

  conn.onRequest('getUserInfo', () => {
    const auth = server.requireSignedIn();
    const usage = server.usage();
    const e = FREE_PLAN.entitlements;
    return {
      userName: auth.user,
      copilotPlan: FREE_PLAN.copilotPlan,
      rawUserInfo: {
        access_type_sku: FREE_PLAN.sku,
        analytics_tracking_id: crypto.createHash('sha256').update(`copilot:${auth.user}`).digest('hex').slice(0, 32),
        assigned_date: auth.assignedAt,
        can_signup_for_limited: false,
        chat_enabled: true,
        copilot_plan: FREE_PLAN.copilotPlan,
        organization_login_list: [],
        organization_list: [],
        limited_user_quotas: { chat: Math.max(0, e.chat - usage.chat), completions: Math.max(0, e.completions - usage.completions) },
        monthly_quotas: { chat: e.chat, completions: e.completions },
        limited_user_reset_date: usage.resetDate,
      },
    };
  });

  // --- telemetry ---

  const telemetry = (method) => (params) => {
    server.recordTelemetry(method, params);
    if (method === 'telemetry/exception') {
      log('warn', `client exception reported: ${String(params && params.stacktrace || '').split('\n')[0]}`);
    } else {
      log('debug', `telemetry ${method}`);
    }
    return null;
  };
  for (const m of ['telemetry/exception', 'telemetry/newGitHubLogin', 'telemetry/gitHubLoginSuccess',
    'telemetry/authNotifyShown', 'telemetry/authNotifyDismissed', 'telemetry/track']) {
    conn.onRequest(m, telemetry(m));
    conn.onNotification(m, telemetry(m));
  }

  // --- documents ---

  conn.onNotification('textDocument/didOpen', (params) => {
    const item = params && params.textDocument;
    if (!item || !item.uri) return;
    const doc = server.documents.open(item);
    log('debug', `opened ${doc.uri} [${doc.languageId}] v${doc.version} (${doc.text.length} chars)`);
  });

  conn.onNotification('textDocument/didChange', (params) => {
    if (!params || !params.textDocument) return;
    const doc = server.documents.change(params.textDocument, params.contentChanges);
    if (!doc) {
      log('warn', `change for a document that is not open: ${params.textDocument.uri}`);
      return;
    }
    log('debug', `changed ${doc.uri} to v${doc.version} (${doc.text.length} chars)`);
  });

  conn.onNotification('textDocument/didClose', (params) => {
    if (!params || !params.textDocument) return;
    if (server.documents.close(params.textDocument)) log('debug', `closed ${params.textDocument.uri}`);
  });

  conn.onNotification('textDocument/didFocus', (params) => {
    server.documents.focus(params && params.textDocument);
    log('debug', `focus on ${params && params.textDocument ? params.textDocument.uri : 'nothing'}`);
  });

  conn.onNotification('textDocument/didSave', () => {});

  // --- workspace ---

  conn.onNotification('workspace/didChangeWorkspaceFolders', (params) => {
    const event = (params && params.event) || {};
    for (const folder of event.removed || []) {
      const uri = typeof folder === 'string' ? folder : folder && folder.uri;
      if (uri && server.workspaceFolders.delete(uriKey(uri))) log('info', `workspace folder removed: ${uri}`);
    }
    for (const folder of event.added || []) {
      const added = addFolder(server, folder);
      if (added) log('info', `workspace folder added: ${added.uri}`);
    }
  });

  conn.onNotification('workspace/didChangeConfiguration', (params) => {
    const settings = params && params.settings;
    if (!settings || typeof settings !== 'object') return;
    server.settings = settings;
    server.settingsUpdates++;
    const copilot = (settings.github && settings.github.copilot) || {};
    log('info', `configuration updated: ${(settings.disabledLanguages || []).length} disabled language(s)`
      + `, proxy ${settings.http && settings.http.proxy ? 'set' : 'none'}`
      + `, mcp config ${copilot.mcp ? 'present' : 'absent'}`);
    // Settings can switch features; a signed-in client gets the flags again.
    if (server.signedIn && server.initialized) server.sendFeatureFlags();
  });

  conn.onNotification('workspace/didChangeWatchedFiles', () => {});

  // --- content exclusion ---

  conn.onRequest('copilot/checkFileStatus', (params) => {
    if (!params || typeof params.uri !== 'string') throw new RpcError(ErrorCodes.InvalidParams, 'uri is required');
    return server.fileStatus(params.uri);
  });

  // --- debug ---

  conn.onRequest('debug/diagnostics', () => ({ report: server.diagnosticsReport() }));

  // --- file safety ---

  // The files an agent edit must not change without asking: those that steer the editor, the agent
  // or the build's secrets; none is approved without asking.
  conn.onRequest('getDefaultFileSafetyRules', () => {
    const rules = [
      { pattern: '**/.env*', description: 'Environment files, which may hold secrets' },
      { pattern: '**/.git/**', description: 'Git repository data' },
      { pattern: '**/.github/copilot-instructions.md', description: 'Cyvotia instructions' },
      { pattern: '**/.github/instructions/**', description: 'Cyvotia instruction files' },
      { pattern: '**/.vscode/*.json', description: 'Editor settings and MCP configuration' },
      { pattern: '**/.idea/**/*', description: 'JetBrains settings files' },
    ];
    return { defaultRules: rules.map((r) => ({ pattern: r.pattern, autoApprove: false, description: r.description })) };
  });

  // --- persistence ---

  // The folder the plug-in keeps its chat and agent sessions under: the state folder, or with the
  // state kept in memory a temporary folder of this client process (so nothing outlives it).
  conn.onRequest('conversation/persistence', () => ({ path: server.persistenceDir() }));
  conn.onRequest('debug/listCertificates', () => ({ certificates: server.certificates() }));

  // --- completions ---

  const completions = (cycling) => (params) => {
    server.requireSignedIn();
    const d = (params && params.doc) || {};
    const doc = d.uri ? server.documents.get(d.uri) : null;
    if (!doc || !d.position) return { completions: [] };
    const found = completeLine(doc.text, d.position).slice(0, cycling ? 3 : 1);
    if (found.length === 0 || !server.recordUsage('completions')) return { completions: [] };
    return {
      completions: found.map((c) => ({
        uuid: crypto.randomUUID(),
        text: c.text,
        range: { start: { line: d.position.line, character: 0 }, end: { line: d.position.line, character: c.lineLength } },
        displayText: c.displayText,
        position: d.position,
        docVersion: d.version ?? doc.version,
      })),
    };
  };
  conn.onRequest('getCompletions', completions(false));
  conn.onRequest('getCompletionsCycling', completions(true));
  for (const m of ['notifyShown', 'notifyAccepted', 'notifyRejected']) conn.onRequest(m, () => 'OK');
}

/**
 * The stand-in completion model: the line at the caret is continued like the other lines of the
 * document that start with the same text (ignoring indentation), nearest first.
 */
function completeLine(text, position) {
  const starts = lineStarts(text);
  const lineOf = (i) => text.slice(starts[i], i + 1 < starts.length ? starts[i + 1] : text.length).replace(/\r?\n$/, '');
  const line = Math.max(0, position.line | 0);
  if (line >= starts.length) return [];
  const current = lineOf(line);
  const prefix = current.slice(0, position.character | 0);
  const typed = prefix.trimStart();
  if (!typed.trim() || current.slice(prefix.length).trim()) return [];
  const seen = new Set();
  const out = [];
  const order = [...starts.keys()].filter((i) => i !== line).sort((a, b) => Math.abs(a - line) - Math.abs(b - line));
  for (const i of order) {
    const other = lineOf(i).trimStart();
    if (other.length <= typed.length || !other.startsWith(typed)) continue;
    const rest = other.slice(typed.length);
    if (seen.has(rest)) continue;
    seen.add(rest);
    out.push({ text: prefix + rest, displayText: rest, lineLength: current.length });
  }
  return out;
}

function addFolder(server, folder) {
  const uri = typeof folder === 'string' ? folder : folder && folder.uri;
  if (!uri) return null;
  const p = uriToPath(uri);
  const entry = { uri, name: (folder && folder.name) || (p ? path.basename(p) : uri) };
  server.workspaceFolders.set(uriKey(uri), entry);
  return entry;
}

function localUserName() {
  try {
    return os.userInfo().username;
  } catch (e) {
    return process.env.USER || process.env.USERNAME || 'user';
  }
}

let exiting = false;
function exitProcess(code) {
  if (exiting) return;
  exiting = true;
  logStderr('info', `exiting with code ${code}`);
  if (connection) connection.rejectOutgoing('Server is exiting');
  // Let pending frames reach the plug-in before leaving.
  process.stdout.write('', () => process.exit(code));
  setTimeout(() => process.exit(code), 500).unref();
}

function loadExtensions(server) {
  const dir = path.join(__dirname, 'lib');
  let files = [];
  try { files = fs.readdirSync(dir).filter((f) => f.endsWith('.js')).sort(); } catch (e) { return; }
  for (const f of files) {
    try {
      const mod = require(path.join(dir, f));
      const register = typeof mod === 'function' ? mod : mod && mod.register;
      if (typeof register === 'function') register(server);
      logStderr('debug', `loaded extension ${f}`);
    } catch (e) {
      logStderr('error', `cannot load extension ${f}: ${e && e.stack || e}`);
    }
  }
}

function main() {
  connection = new Connection(process.stdin, process.stdout);
  const server = new Server(connection, new StateStore(resolveStateDir()));
  registerCore(server);
  loadExtensions(server);
  process.stdin.on('end', () => exitProcess(server.shutdownReceived ? 0 : 1));
  process.stdout.on('error', (e) => {
    if (e.code === 'EPIPE') exitProcess(1);
  });
  process.on('uncaughtException', (e) => logStderr('error', `uncaught: ${e && e.stack || e}`));
  process.on('unhandledRejection', (e) => logStderr('error', `unhandled rejection: ${e && e.stack || e}`));
  logStderr('info', `${SERVER_NAME} ${SERVER_VERSION} started (pid ${process.pid}, args ${process.argv.slice(2).join(' ')})`);
  return server;
}

if (require.main === module) {
  main();
} else {
  module.exports = { Server, Connection, Transport, DocumentStore, StateStore, RpcError, ErrorCodes, FREE_PLAN, globToRegExp, lineStarts, offsetAt, uriKey };
}
