'use strict';
// Replacement language server, MCP part. The servers that the pushed mcp.json names
// (settings github.copilot.mcp, sent by the plug-in's config push) are run as a real MCP client
// through the npm package @modelcontextprotocol/sdk (installed by `npm ci` beside
// language-server.js): stdio servers as child processes, `url` servers over Streamable HTTP (or
// SSE when their type says so). Their state, tools, prompts and resources go to the plug-in as
// copilot/mcpTools, their output and log messages as copilot/mcpRuntimeLogs; the plug-in
// controls them with mcp/serverAction and mcp/updateToolsStatus, and reads their prompts with
// mcp/getPrompt and mcp/completePrompt. The registry requests (mcp/registry/*) read the registry
// API at the URL the plug-in gives (stubs/mcp-registry serves one locally).
// A server's elicitation requests go to the plug-in as copilot/mcpElicitation; its sampling
// requests are decided by the plug-in's copilot/readMcpSamplingConfig (Ask every time asks the user
// in the chat) and answered by the stand-in model. A `url` server behind OAuth whose authorization server does not register
// clients gets its client from the user through copilot/dynamicOAuth; the stand-in for the
// user's consent in a browser authorizes as the local user.
//
// For the agent: `server.agentTurn` (called by the chat part for Agent turns) calls the MCP tools
// the message names, each shown as an agent round; a message that names none goes to the agent it wraps.

const { Client } = require('@modelcontextprotocol/sdk/client/index.js');
const { StdioClientTransport, getDefaultEnvironment } = require('@modelcontextprotocol/sdk/client/stdio.js');
const { StreamableHTTPClientTransport } = require('@modelcontextprotocol/sdk/client/streamableHttp.js');
const { SSEClientTransport } = require('@modelcontextprotocol/sdk/client/sse.js');
const { UnauthorizedError } = require('@modelcontextprotocol/sdk/client/auth.js');
const {
  ElicitRequestSchema, CreateMessageRequestSchema, ListRootsRequestSchema, LoggingMessageNotificationSchema,
  ToolListChangedNotificationSchema, PromptListChangedNotificationSchema, ResourceListChangedNotificationSchema,
} = require('@modelcontextprotocol/sdk/types.js');

const crypto = require('crypto');
const os = require('os');

const DEFAULT_MODE = 'Agent';
// Where an authorization server sends the user back; the stand-in consent reads the code off the redirect.
const REDIRECT_URL = 'http://127.0.0.1/callback';

class McpServers {
  constructor(server) {
    this.server = server;
    this.entries = new Map(); // name -> entry
    this.toolStatus = new Map(); // mode key -> Map("server/tool" -> 'enabled' | 'disabled')
    // server name -> { client, tokens, verifier, code, provider, dynamic }; all but verifier and code kept in the state file
    this.oauth = new Map(Object.entries(server.store.data.mcpOAuth || {}));
  }

  log(name, level, message) {
    this.server.notify('copilot/mcpRuntimeLogs', { time: Date.now(), message: String(message), level, server: name });
  }

  /** The servers of a pushed mcp.json (its "servers" object as text): start new, stop removed, restart changed. */
  apply(text) {
    let servers = {};
    if (typeof text === 'string' && text.trim()) {
      try { servers = JSON.parse(text) || {}; } catch (e) { this.server.log('warn', `MCP configuration is not JSON: ${e.message}`); return; }
    }
    for (const [name, entry] of this.entries) {
      if (!(name in servers)) { this.entries.delete(name); this.stop(entry); }
    }
    for (const [name, config] of Object.entries(servers)) {
      if (!config || typeof config !== 'object') continue;
      const key = JSON.stringify(config);
      const entry = this.entries.get(name);
      if (entry && entry.key === key) continue;
      if (entry) this.stop(entry);
      const fresh = { name, config, key, status: 'stopped', tools: [], prompts: [], resources: [], resourceTemplates: [], error: null, client: null };
      this.entries.set(name, fresh);
      this.start(fresh);
    }
    this.publish();
  }

  transport(entry) {
    const c = entry.config;
    if (c.url) {
      const headers = (c.requestInit && c.requestInit.headers) || c.headers || {};
      const opts = { requestInit: { headers }, authProvider: this.authProvider(entry) };
      return c.type === 'sse' ? new SSEClientTransport(new URL(c.url), opts) : new StreamableHTTPClientTransport(new URL(c.url), opts);
    }
    if (!c.command) throw new Error('neither "command" nor "url" is given');
    const t = new StdioClientTransport({
      command: c.command, args: (c.args || []).map(String), cwd: c.cwd,
      env: Object.assign(getDefaultEnvironment(), c.env || {}), stderr: 'pipe',
    });
    let rest = '';
    t.stderr.on('data', (chunk) => {
      const lines = (rest + chunk.toString('utf8')).split(/\r?\n/);
      rest = lines.pop();
      for (const line of lines) if (line.trim()) this.log(entry.name, 'info', line);
    });
    return t;
  }

  /** A client for the entry, answering the server's requests and notifications. */
  client(entry) {
    const client = new Client({ name: 'cyvotia-language-server-replacement', version: '1.0.0' },
      { capabilities: { sampling: {}, elicitation: {}, roots: { listChanged: false } } });
    client.setNotificationHandler(LoggingMessageNotificationSchema, (n) => {
      const d = n.params.data;
      this.log(entry.name, n.params.level, typeof d === 'string' ? d : JSON.stringify(d));
    });
    for (const schema of [ToolListChangedNotificationSchema, PromptListChangedNotificationSchema, ResourceListChangedNotificationSchema]) {
      client.setNotificationHandler(schema, () => this.refresh(entry).catch(() => {}));
    }
    client.setRequestHandler(ListRootsRequestSchema, () => ({
      roots: [...this.server.workspaceFolders.values()].map((f) => ({ uri: f.uri, name: f.name })),
    }));
    client.setRequestHandler(ElicitRequestSchema, (req) => this.elicit(entry, req.params));
    client.setRequestHandler(CreateMessageRequestSchema, (req) => this.sample(entry, req.params));
    client.onclose = () => {
      if (entry.client !== client || entry.status === 'starting') return; // a failed start is reported by start()
      entry.client = null;
      if (!entry.stopping) {
        entry.status = 'error';
        entry.error = entry.error || 'The server closed the connection';
        this.log(entry.name, 'error', entry.error);
      }
      this.publish();
    };
    return client;
  }

  async start(entry) {
    if (entry.client) return;
    entry.status = 'starting';
    entry.error = null;
    entry.stopping = false;
    this.publish();
    this.log(entry.name, 'info', `Starting server ${entry.name}`);
    for (let attempt = 1; ; attempt++) {
      const client = this.client(entry);
      entry.client = client;
      let transport = null;
      try {
        transport = this.transport(entry);
        await client.connect(transport);
        await this.refresh(entry);
        entry.status = 'running';
        const info = client.getServerVersion() || {};
        this.log(entry.name, 'info', `Connection state: Running (${info.name || entry.name} ${info.version || ''}, ${entry.tools.length} tools)`);
        break;
      } catch (e) {
        if (entry.client === client) entry.client = null;
        client.close().catch(() => {});
        let failure = e;
        const retry = attempt < 4 && transport && await this.authorize(entry, transport, e).catch((err) => { failure = err; return false; });
        if (retry) continue;
        entry.status = 'error';
        entry.error = failure && failure.message || String(failure);
        this.log(entry.name, 'error', `Failed to start: ${entry.error}`);
        break;
      }
    }
    this.publish();
  }

  /** The OAuth state of a `url` server (kept across restarts and config changes): client, tokens. */
  oauthOf(name) {
    if (!this.oauth.has(name)) this.oauth.set(name, {});
    return this.oauth.get(name);
  }

  /** Writes the OAuth clients and tokens to the state file, as the sign-in is kept. */
  saveOAuth() {
    this.server.store.data.mcpOAuth = Object.fromEntries([...this.oauth].map(([name, o]) =>
      [name, { client: o.client, tokens: o.tokens, provider: o.provider, dynamic: o.dynamic }]));
    this.server.store.save();
  }

  authProvider(entry) {
    const oauth = this.oauthOf(entry.name);
    const mcp = this;
    return {
      get redirectUrl() { return REDIRECT_URL; },
      get clientMetadata() {
        return { client_name: 'Cyvotia', redirect_uris: [REDIRECT_URL], grant_types: ['authorization_code', 'refresh_token'], response_types: ['code'],
          token_endpoint_auth_method: oauth.client && oauth.client.client_secret ? 'client_secret_post' : 'none' };
      },
      clientInformation: () => oauth.client,
      saveClientInformation: (info) => { oauth.client = info; mcp.saveOAuth(); },
      tokens: () => oauth.tokens,
      saveTokens: (tokens) => { oauth.tokens = tokens; mcp.saveOAuth(); },
      saveCodeVerifier: (verifier) => { oauth.verifier = verifier; },
      codeVerifier: () => oauth.verifier,
      // Stand-in for the user's browser: the local user consents, and the code comes back on the redirect.
      async redirectToAuthorization(url) {
        mcp.log(entry.name, 'info', `Authorizing at ${url.origin} as the local user`);
        const res = await fetch(url, { redirect: 'manual' });
        const back = res.headers.get('location') ? new URL(res.headers.get('location'), url) : null;
        oauth.code = back && back.searchParams.get('code');
        if (!oauth.code) throw new Error(`The authorization server answered ${res.status} without a code`);
        oauth.provider = url.origin;
      },
    };
  }

  /**
   * After a failed connect: an authorization server without dynamic client registration gets its
   * client from the user (copilot/dynamicOAuth); a consent's code is exchanged for tokens. True to retry.
   */
  async authorize(entry, transport, error) {
    const oauth = this.oauthOf(entry.name);
    if (/does not support dynamic client registration/.test(error && error.message)) {
      const answer = await this.server.request('copilot/dynamicOAuth', {
        title: `OAuth client for ${entry.name}`,
        header: `The authorization server of the MCP server ${entry.name} does not register clients itself.`,
        detail: `Register an OAuth client for ${entry.config.url} with the redirect URI ${REDIRECT_URL}, then enter it here.`,
        inputs: [
          { title: 'Client ID', value: 'clientId', description: 'The ID of the registered OAuth client', placeholder: 'client ID', required: true },
          { title: 'Client Secret', value: 'clientSecret', description: 'Empty for a public client', placeholder: 'client secret', required: false },
        ],
      });
      if (!answer || !answer.clientId) throw new Error('The OAuth client was not given');
      oauth.client = Object.assign({ client_id: answer.clientId }, answer.clientSecret ? { client_secret: answer.clientSecret } : {});
      oauth.dynamic = true;
      this.saveOAuth();
      return true;
    }
    if (error instanceof UnauthorizedError && oauth.code && transport.finishAuth) {
      const code = oauth.code;
      oauth.code = null;
      await transport.finishAuth(code);
      return true;
    }
    return false;
  }

  async refresh(entry) {
    const client = entry.client;
    const caps = client.getServerCapabilities() || {};
    entry.tools = caps.tools ? (await client.listTools()).tools : [];
    entry.prompts = caps.prompts ? (await client.listPrompts()).prompts : [];
    entry.resources = caps.resources ? (await client.listResources()).resources : [];
    entry.resourceTemplates = caps.resources ? (await client.listResourceTemplates().catch(() => ({ resourceTemplates: [] }))).resourceTemplates : [];
    if (entry.status === 'running') this.publish();
  }

  async stop(entry) {
    const client = entry.client;
    entry.stopping = true;
    entry.client = null;
    entry.status = 'stopped';
    entry.tools = entry.prompts = entry.resources = entry.resourceTemplates = [];
    if (client) {
      this.log(entry.name, 'info', `Stopping server ${entry.name}`);
      await client.close().catch(() => {});
    }
    entry.stopping = false;
    this.publish();
  }

  statusOf(mode, server, tool) {
    const m = this.toolStatus.get(mode || DEFAULT_MODE);
    const kept = this.server.modeTools && this.server.modeTools(mode); // a custom mode's, from before a restart
    return (m && m.get(`${server}/${tool}`)) || (kept && kept[`${server}/${tool}`]) || 'enabled';
  }

  report(mode) {
    return [...this.entries.values()].map((e) => ({
      name: e.name,
      status: e.status,
      tools: e.tools.map((t) => ({
        name: t.name,
        description: t.description || '',
        inputSchema: Object.assign({ type: 'object', properties: {}, required: [], title: t.name }, t.inputSchema),
        _status: this.statusOf(mode, e.name, t.name),
      })),
      prompts: e.prompts.map((p) => ({ name: p.name, title: p.title, description: p.description, arguments: p.arguments || [] })),
      resources: e.resources.map((r) => ({ uri: r.uri, name: r.name, description: r.description, mimeType: r.mimeType })),
      resourceTemplates: e.resourceTemplates.map((r) => ({ uriTemplate: r.uriTemplate, name: r.name, description: r.description, mimeType: r.mimeType })),
      authInfo: (this.oauth.get(e.name) || {}).tokens ? { providerId: this.oauth.get(e.name).provider || e.config.url,
        accountName: os.userInfo().username, isDynamic: !!this.oauth.get(e.name).dynamic } : undefined,
      error: e.error,
    }));
  }

  publish() { this.server.notify('copilot/mcpTools', { servers: this.report() }); }

  entry(name) {
    const e = this.entries.get(name);
    if (!e) throw new this.server.RpcError(this.server.ErrorCodes.InvalidParams, `No MCP server named ${name}`);
    return e;
  }

  running(name) {
    const e = this.entry(name);
    if (!e.client || e.status !== 'running') throw new this.server.RpcError(this.server.ErrorCodes.InvalidParams, `MCP server ${name} is not running`);
    return e.client;
  }

  /** An elicitation of a tool call goes to the plug-in, which shows the form in the chat. */
  async elicit(entry, params) {
    const call = entry.call || {};
    this.log(entry.name, 'info', `Elicitation request: ${params.message}`);
    const answer = await this.server.request('copilot/mcpElicitation', {
      mcpServer: entry.name, message: params.message, requestedSchema: params.requestedSchema,
      conversationId: call.conversationId || '', turnId: call.turnId || '', toolCallId: call.toolCallId || '', roundId: call.roundId || 0,
    });
    this.log(entry.name, 'info', `Elicitation answered: ${answer && answer.action}`);
    return { action: answer && answer.action || 'cancel', content: answer && answer.content || undefined };
  }

  /** A sampling request: the plug-in's sampling config decides, the stand-in model answers from the messages. */
  async sample(entry, params) {
    const [config, error] = await this.server.request('copilot/readMcpSamplingConfig', { serverName: entry.name }) || [];
    if (error || !config) throw new Error(`Sampling config unavailable: ${error && error.message}`);
    const model = (entry.call && entry.call.model) || 'local-chat';
    const denied = config.alwaysDeny ? `Sampling requests of ${entry.name} are always denied`
      : !(config.allowedModels || []).includes(model) ? `${entry.name} is not allowed to use the model ${model} for sampling`
        : (entry.call ? config.allowedDuringChat === false : config.allowedOutsideChat === false)
          ? `${entry.name} may not sample ${entry.call ? 'during' : 'outside'} a chat` : null;
    if (denied) {
      this.log(entry.name, 'warning', denied);
      throw new Error(denied);
    }
    // Ask every time (neither flag): the user is asked in the chat; outside a chat nobody can be.
    if (!config.alwaysAllow) {
      const call = entry.call;
      const [answer] = call ? await this.server.request('conversation/invokeClientToolConfirmation', {
        name: `${entry.name}/sampling`, title: `Allow MCP tools from "${entry.name}" to make LLM requests?`,
        message: `The MCP server ${entry.name} asks the model ${model} to answer ${(params.messages || []).length} message(s).`,
        input: { messages: params.messages }, conversationId: call.conversationId, turnId: call.turnId, toolCallId: call.toolCallId, roundId: call.roundId }) || [] : [];
      const refused = !call ? `Sampling requests of ${entry.name} ask every time, and outside a chat there is nobody to ask`
        : !answer || answer.result !== 'accept' ? `You did not allow the sampling request of ${entry.name}` : null;
      if (refused) {
        this.log(entry.name, 'warning', refused);
        throw new Error(refused);
      }
    }
    const texts = (params.messages || []).map((m) => (m.content && m.content.type === 'text' ? m.content.text : '')).filter(Boolean);
    const words = texts.join(' ').split(/\s+/).filter(Boolean);
    const text = `I am a local stand-in model. You sent ${texts.length} message(s) of ${words.length} word(s); the last one was: "${texts[texts.length - 1] || ''}"`;
    this.log(entry.name, 'info', `Sampling request answered by ${model}`);
    return { role: 'assistant', content: { type: 'text', text: text.slice(0, Math.max(64, (params.maxTokens || 1000) * 4)) }, model, stopReason: 'endTurn' };
  }

  /**
   * The MCP tools an Agent turn's message names (as `tool` or `server/tool`), enabled for its mode,
   * of running servers; their arguments are read from `key=value` / `key: value` pairs.
   */
  named(text, mode) {
    const found = [];
    for (const entry of this.entries.values()) {
      if (entry.status !== 'running') continue;
      for (const tool of entry.tools) {
        const esc = (x) => x.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
        if (!new RegExp(`(^|[^\\w-])(${esc(entry.name)}/)?${esc(tool.name)}(?![\\w-])`).test(text) || this.statusOf(mode, entry.name, tool.name) !== 'enabled') continue;
        const args = {};
        for (const [key, schema] of Object.entries((tool.inputSchema && tool.inputSchema.properties) || {})) {
          const m = new RegExp(`\\b${key}\\s*[=:]\\s*(?:"([^"]*)"|(\\S+))`).exec(text);
          if (!m) continue;
          const raw = m[1] !== undefined ? m[1] : m[2];
          args[key] = schema && (schema.type === 'number' || schema.type === 'integer') ? Number(raw) : schema && schema.type === 'boolean' ? raw === 'true' : raw;
        }
        found.push({ entry, tool, args });
      }
    }
    return found;
  }

  /** Calls the tools an Agent turn names, each shown as an agent round; answers the lines of the reply. */
  async agentTools({ progress, conversationId, turnId, params, question }) {
    const calls = this.named(question, params.customChatModeId || params.chatMode);
    if (calls.length) { progress({ kind: 'report' }); await new Promise((r) => setTimeout(r, 200)); } // the plug-in knows the turn id first
    const lines = [];
    let roundId = 0;
    for (const { entry, tool, args } of calls) {
      roundId++;
      const toolCallId = crypto.randomUUID();
      const round = (status, extra) => progress({ kind: 'report', editAgentRounds: [{ roundId, reply: '', toolCalls: [Object.assign(
        { id: toolCallId, name: tool.name, toolType: 'mcp', progressMessage: `Running ${tool.name} (${entry.name})`, status, input: args }, extra)] }] });
      round('running');
      try {
        const result = await this.callTool(entry.name, tool.name, args, { conversationId, turnId, toolCallId, roundId, model: params.model });
        const parts = (result.content || []).map((c) => (c.type === 'text' ? { type: 'text', value: c.text } : { type: c.type, value: JSON.stringify(c) }));
        const text = parts.filter((p) => p.type === 'text').map((p) => p.value).join('\n');
        round(result.isError ? 'error' : 'completed', result.isError ? { error: text } : { result: parts });
        lines.push(`\`${tool.name}\` of the MCP server ${entry.name} ${result.isError ? 'failed' : 'answered'}: ${text}`);
      } catch (e) {
        round('error', { error: e.message });
        lines.push(`\`${tool.name}\` of the MCP server ${entry.name} failed: ${e.message}`);
      }
    }
    return lines;
  }

  async callTool(serverName, toolName, args, call) {
    const entry = this.entry(serverName);
    const client = this.running(serverName);
    entry.call = call;
    try {
      return await client.callTool({ name: toolName, arguments: args || {} });
    } finally {
      entry.call = null;
    }
  }
}

module.exports = function register(server) {
  const mcp = new McpServers(server);
  server.mcp = mcp;

  // The config push carries mcp.json: the core handler keeps the settings, this one runs the servers.
  const core = server.conn.notificationHandlers.get('workspace/didChangeConfiguration');
  server.onNotification('workspace/didChangeConfiguration', (params) => {
    if (core) core(params);
    mcp.apply(server.setting('github.copilot.mcp'));
  });

  // Agent turns call the MCP tools their message names, or else whatever the wrapped agent does.
  const otherTurn = server.agentTurn;
  server.agentTurn = async (turn) => {
    const lines = await mcp.agentTools(turn);
    if (!lines.length) return otherTurn ? otherTurn(turn) : null; // its reply text, or { error } at the loop limit
    return lines.join('\n\n');
  };

  server.onRequest('mcp/serverAction', async (params) => {
    const entry = mcp.entry(params && params.serverName);
    switch (params.action) {
      case 'start': await mcp.start(entry); break;
      case 'stop': await mcp.stop(entry); break;
      case 'restart': await mcp.stop(entry); await mcp.start(entry); break;
      // Logout forgets the tokens, Clear OAuth Registration the client too; the server starts again.
      case 'logout': delete mcp.oauthOf(entry.name).tokens; mcp.saveOAuth(); await mcp.stop(entry); await mcp.start(entry); break;
      case 'clearOAuth': mcp.oauth.delete(entry.name); mcp.saveOAuth(); await mcp.stop(entry); await mcp.start(entry); break;
      default: throw new server.RpcError(server.ErrorCodes.InvalidParams, `Unknown action ${params.action}`);
    }
    return null;
  });

  server.onRequest('mcp/updateToolsStatus', (params) => {
    const mode = (params && (params.customChatModeId || params.chatModeKind)) || DEFAULT_MODE;
    const statuses = mcp.toolStatus.get(mode) || new Map();
    mcp.toolStatus.set(mode, statuses);
    for (const s of (params && params.servers) || []) {
      for (const t of s.tools || []) statuses.set(`${s.name}/${t.name}`, t.status === 'disabled' ? 'disabled' : 'enabled');
    }
    // A custom mode's choices outlive this server (lib/agent.js keeps them in the state file).
    if (params && params.customChatModeId && server.keepModeTools) server.keepModeTools(params.customChatModeId, [...statuses]);
    return mcp.report(mode);
  });

  server.onRequest('mcp/getPrompt', async (params) => {
    const result = await mcp.running(params.serverName).getPrompt({ name: params.promptName, arguments: params.arguments || {} });
    return result.messages;
  });

  server.onRequest('mcp/completePrompt', async (params) => {
    const result = await mcp.running(params.serverName).complete({
      ref: { type: 'ref/prompt', name: params.promptName },
      argument: { name: params.argumentName, value: params.prefix || '' },
      context: { arguments: params.alreadyResolved || {} },
    });
    return result.completion.values;
  });

  server.onRequest('mcp/readResource', async (params) => {
    const result = await mcp.running(params.serverName).readResource({ uri: params.uri });
    return { contents: result.contents };
  });

  // The registry the plug-in names: baseUrl is its servers endpoint (<mcpRegistryUrl>/v0.1/servers).
  // server.fetch (lib/fetch.js) asks the plug-in to fetch when the network setting says Client.
  const registry = async (url) => {
    const res = await server.fetch(url);
    if (!res.ok) throw new Error(`The MCP registry at ${url} answered ${res.status}`);
    return res.json();
  };
  server.onRequest('mcp/registry/listServers', (p) => {
    const q = new URLSearchParams();
    for (const k of ['cursor', 'limit', 'search', 'version']) if (p[k] !== undefined && p[k] !== null) q.set(k, p[k]);
    if (p.updatedSince) q.set('updated_since', p.updatedSince);
    return registry(`${p.baseUrl}?${q}`);
  });
  server.onRequest('mcp/registry/getServer', (p) =>
    registry(`${p.baseUrl}/${encodeURIComponent(p.serverName)}/versions/${encodeURIComponent(p.version)}`));
  // No organization restricts the registries of the free plan's user.
  server.onRequest('mcp/registry/getAllowlist', () => ({ mcp_registries: [] }));

  // Children do not outlive this server.
  process.on('exit', () => {
    for (const e of mcp.entries.values()) {
      const pid = e.client && e.client.transport && e.client.transport.pid;
      if (pid) try { process.kill(pid); } catch (err) { /* gone */ }
    }
  });
};

