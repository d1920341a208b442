'use strict';
// Replacement language server, chat part: conversation/preconditions (and its notification),
// conversation/modes (built-in modes plus custom .agent.md modes of the workspace folders),
// conversation/create, conversation/turn (answers streamed as $/progress begin/report/end) and
// conversation/destroy. The stand-in chat model answers from what the request carries: the
// question, its references, the editor's document and the open documents.

const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { fileURLToPath, pathToFileURL } = require('url');

const BUILT_IN_MODES = [
  { id: 'Ask', name: 'Ask', kind: 'Ask', isBuiltIn: true, description: 'General purpose chat mode for questions and assistance' },
  { id: 'Edit', name: 'Edit', kind: 'Edit', isBuiltIn: true, description: 'Code editing mode for making changes to your files' },
  { id: 'Agent', name: 'Agent', kind: 'Agent', isBuiltIn: true, description: 'Advanced agent mode with access to tools and capabilities' },
];
const AGENT_FILE_EXTENSION = '.agent.md';
const STOP_WORDS = new Set(('the a an and or of to in on for is are was be it this that what which who how why where when does do '
  + 'did can could would should will with from by at as about me my you your our we i please show tell explain file files code '
  + 'line lines there here have has any all some').split(' '));
const MAX_QUOTED_LINES = 12;

function toPath(uri) {
  try { return typeof uri === 'string' && uri.startsWith('file:') ? fileURLToPath(uri) : null; } catch (e) { return null; }
}

/** Splits an .agent.md file into its YAML header (flat keys, strings and [lists]) and its body. */
function parseAgentFile(text) {
  const header = {};
  let body = text;
  const m = /^---\r?\n([\s\S]*?)\r?\n---\r?\n?/.exec(text);
  if (m) {
    body = text.slice(m[0].length);
    let listKey = null;
    for (const line of m[1].split(/\r?\n/)) {
      const item = /^\s+-\s*(.*)$/.exec(line);
      if (item && listKey) { header[listKey].push(unquote(item[1])); continue; }
      const kv = /^([A-Za-z_][\w-]*)\s*:\s*(.*)$/.exec(line);
      if (!kv) continue;
      const value = kv[2].trim();
      listKey = null;
      if (value === '') { header[kv[1]] = []; listKey = kv[1]; } else if (value.startsWith('[')) {
        header[kv[1]] = value.replace(/^\[|\]$/g, '').split(',').map((s) => unquote(s.trim())).filter(Boolean);
      } else header[kv[1]] = unquote(value);
    }
  }
  return { header, body: body.trim() };
}

function unquote(s) { return s.replace(/^(['"])(.*)\1$/, '$2'); }

/** The custom modes: .github/agents/*.agent.md under each workspace folder. */
function customModes(folders) {
  const modes = [];
  for (const folder of folders) {
    const root = toPath(folder && folder.uri);
    if (!root) continue;
    const dir = path.join(root, '.github', 'agents');
    let names = [];
    try { names = fs.readdirSync(dir).filter((n) => n.endsWith(AGENT_FILE_EXTENSION)).sort(); } catch (e) { continue; }
    for (const name of names) {
      const file = path.join(dir, name);
      let text;
      try { text = fs.readFileSync(file, 'utf8'); } catch (e) { continue; }
      const { header, body } = parseAgentFile(text);
      const uri = pathToFileURL(file).href;
      modes.push({
        id: uri,
        name: name.slice(0, -AGENT_FILE_EXTENSION.length),
        kind: 'Agent',
        isBuiltIn: false,
        uri,
        description: typeof header.description === 'string' ? header.description : (body.split('\n')[0] || null),
        customTools: Array.isArray(header.tools) ? header.tools : undefined,
        model: typeof header.model === 'string' ? header.model : undefined,
        instructions: body,
      });
    }
  }
  return modes;
}

/** The text of a turn's message: a string, or content parts of which the text parts count. */
function messageText(message) {
  if (typeof message === 'string') return message;
  if (Array.isArray(message)) return message.filter((p) => p && p.type === 'text' && typeof p.text === 'string').map((p) => p.text).join('\n');
  if (message && typeof message.text === 'string') return message.text;
  return '';
}

function questionWords(question) {
  const words = (question.toLowerCase().match(/[a-z_][a-z0-9_]*/g) || []).filter((w) => w.length >= 3 && !STOP_WORDS.has(w));
  return [...new Set(words)];
}

/** The files the answer may draw on: references first, then the editor's document, then the open documents. */
function sources(server, params) {
  const out = [];
  const seen = new Set();
  const add = (uri, why) => {
    if (typeof uri !== 'string') return;
    const key = (toPath(uri) || uri);
    if (seen.has(key)) return;
    const open = server.documents.get(uri);
    let text = open ? open.text : null;
    if (text === null) {
      const p = toPath(uri);
      try { if (p && fs.statSync(p).isFile()) text = fs.readFileSync(p, 'utf8'); } catch (e) { /* unreadable */ }
    }
    if (text === null) return;
    seen.add(key);
    out.push({ uri, name: path.basename(toPath(uri) || uri), text, why });
  };
  for (const ref of params.references || []) if (ref && (ref.type === 'file' || !ref.type)) add(ref.uri, 'referenced');
  if (params.doc && params.doc.uri) add(params.doc.uri, 'current file');
  if (out.length === 0) for (const doc of server.documents.all()) add(doc.uri, 'open');
  return out;
}

/** The stand-in model: quotes the lines of the sources that contain the question's words. */
function answer(server, conversation, params, question, mode, extra = {}) {
  const parts = [...(extra.parts || [])];
  if (mode && !mode.isBuiltIn) {
    parts.push(`Answering as the custom agent **${mode.name}**${mode.description ? ` (${mode.description})` : ''}.`);
  }
  if (server.appliedInstructions) parts.push(...server.appliedInstructions(params));
  const words = questionWords(question);
  const files = sources(server, params).concat(extra.sources || [])
    .filter((f, i, all) => all.findIndex((g) => (toPath(g.uri) || g.uri) === (toPath(f.uri) || f.uri)) === i)
    .filter((f) => server.fileStatus(f.uri).status !== 'blocked'); // content exclusion: an open or current editor's excluded file too
  const hits = [];
  for (const file of files) {
    const lines = file.text.split(/\r?\n/);
    const matched = [];
    lines.forEach((line, i) => {
      const lower = line.toLowerCase();
      const found = words.filter((w) => lower.includes(w));
      if (found.length) matched.push({ n: i + 1, line, found });
    });
    if (matched.length) hits.push({ file, matched, total: lines.length });
  }
  if (!question.trim()) {
    parts.push('Your message is empty; ask me about a file or the code that is open.');
  } else if (hits.length === 0) {
    parts.push(files.length
      ? `None of the lines in ${files.map((f) => `\`${f.name}\``).join(', ')} mention ${words.length ? words.map((w) => `"${w}"`).join(', ') : 'the words of your question'}.`
      : 'No file is referenced or open, so I have no code to look at.');
  } else {
    for (const { file, matched, total } of hits) {
      const found = [...new Set(matched.flatMap((m) => m.found))];
      parts.push(`\`${file.name}\` (${file.why}, ${total} lines) mentions ${found.map((w) => `"${w}"`).join(', ')} on ${matched.length === 1 ? 'line' : 'lines'} ${matched.slice(0, MAX_QUOTED_LINES).map((m) => m.n).join(', ')}${matched.length > MAX_QUOTED_LINES ? ` and ${matched.length - MAX_QUOTED_LINES} more` : ''}:`);
      parts.push('```\n' + matched.slice(0, MAX_QUOTED_LINES).map((m) => `${String(m.n).padStart(4)}  ${m.line}`).join('\n') + '\n```');
    }
  }
  const kind = mode ? mode.kind : params.chatMode;
  if (kind === 'Agent' || kind === 'Edit') parts.push(server.agentHelp || 'I cannot change files or run tools, so I only report what I found.');
  parts.push(`_I am a local stand-in model: I find and quote the lines of the referenced, current or open files that contain the words of your question; I cannot reason about code or write new code. This is turn ${conversation.turns.length} of this conversation._`);
  return parts.join('\n\n');
}

/**
 * What the other parts of this server add to a turn (server.turnContributors, in load order): each
 * may rewrite the question, add answer parts or source files, or end the turn with an error.
 */
async function contributions(server, params, question, turn) {
  const extra = { question, parts: [], sources: [] };
  for (const contribute of server.turnContributors || []) {
    const c = (await contribute(params, extra.question, turn)) || {};
    if (c.error) return { error: c.error };
    if (typeof c.question === 'string') extra.question = c.question;
    extra.parts.push(...(c.parts || []));
    extra.sources.push(...(c.sources || []));
  }
  return extra;
}

module.exports = function register(server) {
  const conversations = require('./conversations')(server); // conversationId -> { turns: [{ turnId, request, response }], title }
  server.conversations = conversations;
  let lastCustomModes = [];

  // --- preconditions ---

  const preconditions = () => {
    if (!server.signedIn) {
      return { status: 'failed', results: [{ type: 'token', status: 'failed', githubAppId: null }, { type: 'chat_enabled', status: 'unknown' }] };
    }
    const chat = server.featureFlags().envelope.chat_enabled;
    const status = chat ? 'ok' : 'failed';
    return { status, results: [{ type: 'token', status: 'ok', githubAppId: null }, { type: 'chat_enabled', status }] };
  };

  server.onRequest('conversation/preconditions', () => preconditions());

  // Sign-in and sign-out change the preconditions: the client hears of it.
  const announceAuth = server.announceAuth.bind(server);
  server.announceAuth = function () {
    announceAuth();
    server.notify('conversation/preconditionsNotification', preconditions());
  };

  // --- modes ---

  server.onRequest('conversation/modes', (params) => {
    const given = (params && Array.isArray(params.workspaceFolders) && params.workspaceFolders.length)
      ? params.workspaceFolders : [...server.workspaceFolders.values()];
    // The tools chosen for a custom mode in the plug-in's Tools popup (kept by lib/agent.js) amend its file's tools: list.
    lastCustomModes = customModes(given).map((mode) => {
      const chosen = server.modeTools ? server.modeTools(mode.id) : null;
      if (!chosen) return mode;
      const listed = mode.customTools || [];
      const added = Object.keys(chosen).filter((tool) => chosen[tool] === 'enabled' && !listed.includes(tool));
      return Object.assign(mode, { customTools: listed.filter((tool) => chosen[tool] !== 'disabled').concat(added) });
    });
    return BUILT_IN_MODES.concat(lastCustomModes.map(({ instructions, ...mode }) => mode));
  });

  const modeOf = (params) => {
    const id = params.customChatModeId;
    if (id) {
      const builtIn = BUILT_IN_MODES.find((m) => m.id === id);
      if (builtIn) return builtIn;
      const custom = lastCustomModes.find((m) => m.id === id)
        || customModes(params.workspaceFolders || [...server.workspaceFolders.values()]).find((m) => m.id === id);
      if (custom) return custom;
    }
    return BUILT_IN_MODES.find((m) => m.kind === params.chatMode) || BUILT_IN_MODES[0];
  };

  // --- client tools (agent mode registers them once it is on) ---

  let clientTools = [];
  server.onRequest('conversation/registerTools', (params) => {
    clientTools = (params && Array.isArray(params.tools)) ? params.tools : [];
    server.clientTools = clientTools;
    server.log('info', `client registered ${clientTools.length} tool(s)`);
    return clientTools;
  });

  // --- turns ---

  const sleep = (ms) => new Promise((r) => setTimeout(r, ms));

  /** Streams the reply of one turn as $/progress begin, reports and end; a cancelled request stops it. */
  async function stream(token, conversationId, turnId, conversation, params, question, signal) {
    await sleep(20);
    const progress = (value) => server.notify('$/progress', { token, value: Object.assign({ conversationId, turnId }, value) });
    progress({ kind: 'begin', title: conversation.title });
    const extra = await contributions(server, params, question, { conversationId, turnId, conversation });
    if (extra.error) {
      progress({ kind: 'end', error: extra.error });
      return;
    }
    if (!server.recordUsage('chat')) {
      const usage = server.usage();
      progress({ kind: 'end', error: { message: `You have used all chat messages of the free plan. They reset on ${usage.resetDate}.`, responseIsIncomplete: true, responseIsFiltered: false, code: 402, reason: 'quota' } });
      return;
    }
    const mode = modeOf(params);
    const agentReply = mode.kind === 'Agent' && server.agentTurn
      ? await server.agentTurn({ progress, conversationId, turnId, conversation, params, question: extra.question }) : null;
    if (agentReply && agentReply.error) { progress({ kind: 'end', error: agentReply.error }); return; }
    const reply = agentReply ? [...extra.parts, agentReply].join('\n\n') : answer(server, conversation, params, extra.question, mode, extra);
    const chunks = reply.match(/[^\n]*\n*|[^\n]+$/g).filter(Boolean);
    for (const chunk of chunks) {
      if (conversation.cancelled === turnId || (signal && signal.aborted)) return;
      progress({ kind: 'report', reply: chunk });
      await sleep(5);
    }
    const turn = conversation.turns.find((t) => t.turnId === turnId);
    if (turn) turn.response = reply;
    if (conversation.cancelled !== turnId) conversations.set(conversationId, conversation);
    progress({ kind: 'end', suggestedTitle: conversation.title });
  }

  function startTurn(conversationId, conversation, params, question, signal) {
    // Content exclusion: a file the rules block goes to no part of the turn, as a reference or as the current file.
    const allowed = (uri) => typeof uri !== 'string' || server.fileStatus(uri).status !== 'blocked';
    params = Object.assign({}, params, { references: (params.references || []).filter((r) => !r || allowed(r.uri)),
      doc: params.doc && allowed(params.doc.uri) ? params.doc : null });
    const turnId = crypto.randomUUID();
    conversation.turns.push({ turnId, request: question, response: null });
    conversations.set(conversationId, conversation);
    const token = params.workDoneToken;
    // the request is answered when its turn ends, so the plug-in stops a turn by cancelling it
    const streamed = token !== undefined && token !== null ? stream(token, conversationId, turnId, conversation, params, question, signal)
      .catch((e) => server.log('error', `chat turn failed: ${e && e.stack || e}`)) : Promise.resolve();
    const model = server.turnModel ? server.turnModel(params) : { modelName: params.model || 'local-chat', modelProviderName: null, billingMultiplier: 0 };
    return streamed.then(() => ({ conversationId, turnId, modelName: model.modelName, modelProviderName: model.modelProviderName, billingMultiplier: model.billingMultiplier }));
  }

  server.onRequest('conversation/create', (params, ctx) => {
    server.requireSignedIn();
    const p = params || {};
    const turns = Array.isArray(p.turns) ? p.turns : [];
    if (turns.length === 0) throw new server.RpcError(server.ErrorCodes.InvalidParams, 'turns are required');
    const conversationId = crypto.randomUUID();
    const last = turns[turns.length - 1];
    const question = messageText(last.request);
    const conversation = {
      turns: turns.slice(0, -1).map((t) => ({ turnId: crypto.randomUUID(), request: messageText(t.request), response: t.response || null })),
      title: messageText(turns[0].request).split(/\s+/).filter(Boolean).slice(0, 6).join(' ') || 'New conversation',
    };
    conversations.set(conversationId, conversation);
    server.log('info', `conversation ${conversationId} created (${p.chatMode || 'Ask'} mode, ${(p.references || []).length} reference(s))`);
    return startTurn(conversationId, conversation, p, question, ctx && ctx.signal).then((r) => Object.assign(r, { agentSlug: last.agentSlug || null }));
  });

  server.onRequest('conversation/turn', (params, ctx) => {
    server.requireSignedIn();
    const p = params || {};
    const conversation = conversations.get(p.conversationId);
    if (!conversation) throw new server.RpcError(server.ErrorCodes.InvalidParams, `Unknown conversation ${p.conversationId}`);
    return startTurn(p.conversationId, conversation, p, messageText(p.message), ctx && ctx.signal);
  });

  server.onRequest('conversation/destroy', (params) => {
    const id = params && params.conversationId;
    const conversation = conversations.get(id);
    if (conversation) conversation.cancelled = conversation.turns.length ? conversation.turns[conversation.turns.length - 1].turnId : null;
    server.log('info', `conversation ${id} ${conversations.delete(id) ? 'destroyed' : 'was not known'}`);
    return 'OK';
  });
};

module.exports.parseAgentFile = parseAgentFile;
module.exports.customModes = customModes;
