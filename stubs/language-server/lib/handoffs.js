'use strict';
// Replacement language server, hand-offs of custom modes: the `handoffs:` list in the YAML header
// of a .agent.md file (items with label, agent, prompt and send) is answered with each mode of
// conversation/modes as `handOffs`, the agent named by its mode id, so the plug-in's
// "PROCEED FROM <mode>" buttons can switch to it. Wraps the conversation/modes of lib/chat.js.

const fs = require('fs');
const { fileURLToPath } = require('url');

function unquote(s) { return s.trim().replace(/^(['"])(.*)\1$/, '$2'); }

/** The hand-offs of an .agent.md text: the items of its header's `handoffs:` list. */
function parseHandOffs(text) {
  const header = /^---\r?\n([\s\S]*?)\r?\n---/.exec(text);
  if (!header) return [];
  const out = [];
  let inList = false;
  for (const line of header[1].split(/\r?\n/)) {
    if (/^handoffs\s*:\s*$/.test(line)) { inList = true; continue; }
    if (!inList) continue;
    if (/^\S/.test(line)) break;
    const item = /^\s+-\s+(.*)$/.exec(line);
    const kv = /^\s+(?:-\s+)?([A-Za-z_]\w*)\s*:\s*(.*)$/.exec(line);
    if (item) out.push({});
    if (kv && out.length) out[out.length - 1][kv[1]] = unquote(kv[2]);
  }
  return out.filter((h) => h.label && h.agent)
    .map((h) => ({ label: h.label, agent: h.agent, prompt: h.prompt || '', send: h.send === 'true' }));
}

module.exports = function register(server) {
  const modes = server.conn.requestHandlers.get('conversation/modes');
  if (!modes) return;
  server.onRequest('conversation/modes', async (params, context) => {
    const list = await modes(params, context);
    const idOf = (name) => {
      const mode = list.find((m) => m.id === name) || list.find((m) => m.name.toLowerCase() === String(name).toLowerCase());
      return mode ? mode.id : name;
    };
    for (const mode of list) {
      if (mode.isBuiltIn || !mode.uri) continue;
      let text;
      try { text = fs.readFileSync(fileURLToPath(mode.uri), 'utf8'); } catch (e) { continue; }
      const handOffs = parseHandOffs(text).map((h) => Object.assign(h, { agent: idOf(h.agent) }));
      if (handOffs.length) mode.handOffs = handOffs;
    }
    return list;
  });
};

module.exports.parseHandOffs = parseHandOffs;
