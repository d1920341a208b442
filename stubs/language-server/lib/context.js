'use strict';
// Replacement language server, context provider part: context/registerProviders and
// context/unregisterProviders keep the plug-in's providers and the languages they serve. A
// completion request for a document they serve uses the context items it carries (traits such as
// "Imports", code snippets of the types the file uses); when a provider's items are missing or still
// updating, the server asks the plug-in with context/update and takes the items sent back as
// $/progress under the request's token. Where the document itself gives no completion, the stand-in
// model completes the word at the caret from those items: the imported class names and the classes,
// methods and fields the snippets declare.

const crypto = require('crypto');

const UPDATE_WAIT_MS = 300;
const DECLARATION = /\b(?:class|interface|enum|record)\s+([A-Za-z_$][\w$]*)|\b([A-Za-z_$][\w$]*)\s*\(|\b([A-Za-z_$][\w$]*)\s*[;=]/g;
const KEYWORDS = new Set(('if for while switch catch return new throw super this synchronized else do try public private protected '
  + 'static final void int long short byte char boolean double float package import').split(' '));

function matches(provider, languageId) {
  return (provider.selector || []).some((s) => !s.language || s.language === languageId);
}

/** The names the context items offer: imported classes first, then what the snippets declare. */
function namesOf(items) {
  const names = [];
  for (const item of items) {
    if (item && item.name === 'Imports' && typeof item.value === 'string') {
      for (const m of item.value.matchAll(/import\s+(?:static\s+)?[\w.]*?\.?([A-Za-z_$][\w$]*)\s*;/g)) names.push({ name: m[1], call: false });
    } else if (item && typeof item.value === 'string' && item.uri) {
      for (const m of item.value.matchAll(DECLARATION)) {
        const name = m[1] || m[2] || m[3];
        if (!KEYWORDS.has(name)) names.push({ name, call: !!m[2] });
      }
    }
  }
  return names;
}

module.exports = function register(server) {
  const providers = new Map(); // id -> { id, selector }
  const updates = new Map(); // partialResultToken -> items received

  server.onRequest('context/registerProviders', (params) => {
    const registered = [];
    for (const p of (params && params.providers) || []) {
      if (!p || !p.id) continue;
      providers.set(p.id, { id: p.id, selector: Array.isArray(p.selector) ? p.selector : [] });
      registered.push(p.id);
    }
    server.log('info', `context providers registered: ${registered.join(', ') || 'none'}`);
    return { registered, unregistered: [] };
  });

  server.onRequest('context/unregisterProviders', (params) => {
    const unregistered = [];
    const notUnregistered = [];
    for (const p of (params && params.providers) || []) (providers.delete(p && p.id) ? unregistered : notUnregistered).push(p && p.id);
    server.log('info', `context providers unregistered: ${unregistered.join(', ') || 'none'}`);
    return { unregistered, notUnregistered };
  });

  // Items sent for a context/update come as $/progress under its token.
  const progress = server.conn.notificationHandlers.get('$/progress');
  server.onNotification('$/progress', (params) => {
    const items = params && updates.get(params.partialResultToken);
    if (items && Array.isArray(params.value)) items.push(...params.value);
    else if (progress) progress(params);
  });

  /** The context items for the request: those it carries, else those a context/update brings. */
  async function contextItems(params, doc) {
    const given = (params.contextItems && params.contextItems.providers) || [];
    const updating = (params.contextItems && params.contextItems.updating) || [];
    const items = given.flatMap((p) => p.contextItems || []);
    for (const provider of providers.values()) {
      if (!matches(provider, doc.languageId) || (given.some((p) => p.id === provider.id) && !updating.includes(provider.id))) continue;
      const partialResultToken = crypto.randomUUID();
      updates.set(partialResultToken, items);
      try {
        await server.request('context/update', {
          partialResultToken,
          providerId: provider.id,
          textDocument: { uri: doc.uri, languageId: doc.languageId, version: doc.version },
          position: params.doc.position,
          data: null,
        }, 5000);
        await new Promise((resolve) => setTimeout(resolve, UPDATE_WAIT_MS));
      } catch (e) {
        server.log('debug', `context/update for ${provider.id} failed: ${e && e.message || e}`);
      } finally {
        updates.delete(partialResultToken);
      }
    }
    return items;
  }

  for (const method of ['getCompletions', 'getCompletionsCycling']) {
    const complete = server.conn.requestHandlers.get(method);
    if (!complete) continue;
    server.onRequest(method, async (params, ctx) => {
      const result = await complete(params, ctx);
      const d = (params && params.doc) || {};
      const doc = d.uri ? server.documents.get(d.uri) : null;
      if (!doc || !d.position || result.completions.length || ![...providers.values()].some((p) => matches(p, doc.languageId))) {
        return result;
      }
      const line = doc.text.split(/\r?\n/)[d.position.line] || '';
      const prefix = line.slice(0, d.position.character);
      const word = /[A-Za-z_$][\w$]*$/.exec(prefix);
      if (!word || line.slice(prefix.length).trim()) return result;
      const found = namesOf(await contextItems(params, doc)).find((n) => n.name.length > word[0].length && n.name.startsWith(word[0]));
      if (!found || !server.recordUsage('completions')) return result;
      const rest = found.name.slice(word[0].length) + (found.call ? '(' : '');
      server.log('debug', `completed ${word[0]} to ${found.name} from the context of ${doc.uri}`);
      return {
        completions: [{
          uuid: crypto.randomUUID(),
          text: prefix + rest,
          range: { start: { line: d.position.line, character: 0 }, end: { line: d.position.line, character: line.length } },
          displayText: rest,
          position: d.position,
          docVersion: d.version ?? doc.version,
        }],
      };
    });
  }
};
