'use strict';
// Replacement language server, edit part: the stand-in model that writes file edits, and Edit mode
// (editConversation/create, editConversation/turn with its $/progress items, editConversation/destroy).
// The stand-in writes edits by simple rules from the user's message and the files it was sent:
//   "create hello.py that prints hi"          -> a new file printing the text, in the file's language
//   "add a docstring to add in calc.py"       -> a docstring (Python) or comment line above the function
//   "rename total to sum in calc.py"          -> every whole-word occurrence renamed
//   "replace "a" with "b" in notes.txt"       -> every occurrence replaced
// Files are named in the message (found under the workspace folders) or sent with the request.

const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { fileURLToPath, pathToFileURL } = require('url');

const FILE = '([\\w./-]+\\.\\w+)';
const SKIP_DIRS = new Set(['.git', 'node_modules', '.idea', 'target', 'build', 'out']);

function toPath(uri) {
  try { return typeof uri === 'string' && uri.startsWith('file:') ? fileURLToPath(uri) : null; } catch (e) { return null; }
}

function readText(server, file) {
  const open = server.documents.get(pathToFileURL(file).href);
  if (open) return open.text;
  try { return fs.readFileSync(file, 'utf8'); } catch (e) { return null; }
}

/** Finds a file named in the message: among the sent files first, then under the workspace folders. */
function resolveFile(server, name, sent, roots) {
  const hit = sent.find((f) => f === name || f.endsWith(path.sep + name) || path.basename(f) === name);
  if (hit) return hit;
  if (path.isAbsolute(name)) return name;
  for (const root of roots) {
    const direct = path.join(root, name);
    if (fs.existsSync(direct)) return direct;
  }
  for (const root of roots) {
    const found = findUnder(root, path.basename(name), 4);
    if (found) return found;
  }
  return roots.length ? path.join(roots[0], name) : null;
}

function findUnder(dir, base, depth) {
  let entries = [];
  try { entries = fs.readdirSync(dir, { withFileTypes: true }); } catch (e) { return null; }
  for (const e of entries) if (e.isFile() && e.name === base) return path.join(dir, e.name);
  if (depth <= 0) return null;
  for (const e of entries) {
    if (e.isDirectory() && !SKIP_DIRS.has(e.name)) {
      const found = findUnder(path.join(dir, e.name), base, depth - 1);
      if (found) return found;
    }
  }
  return null;
}

function printStatement(file, text) {
  const q = JSON.stringify(text);
  switch (path.extname(file).toLowerCase()) {
    case '.py': return `print(${q})\n`;
    case '.js': case '.ts': case '.mjs': return `console.log(${q});\n`;
    case '.sh': case '.bash': return `#!/bin/sh\necho ${q}\n`;
    case '.rb': return `puts ${q}\n`;
    case '.kt': return `fun main() {\n    println(${q})\n}\n`;
    case '.go': return `package main\n\nimport "fmt"\n\nfunc main() {\n\tfmt.Println(${q})\n}\n`;
    case '.java': {
      const cls = path.basename(file, '.java');
      return `public class ${cls} {\n    public static void main(String[] args) {\n        System.out.println(${q});\n    }\n}\n`;
    }
    default: return `${text}\n`;
  }
}

function words(name) {
  return name.replace(/([a-z0-9])([A-Z])/g, '$1 $2').replace(/_/g, ' ').trim().toLowerCase();
}

/** Adds a docstring (Python) or a comment line (other languages) to the function `name`. */
function addDocstring(text, name, file) {
  const lines = text.split('\n');
  const py = path.extname(file).toLowerCase() === '.py';
  const def = py ? new RegExp(`^(\\s*)(?:async\\s+)?def\\s+${name}\\s*\\(`) : new RegExp(`^(\\s*).*\\b${name}\\s*\\([^;]*\\)?\\s*[{=:]?\\s*$`);
  const at = lines.findIndex((l) => def.test(l));
  if (at < 0) return null;
  const indent = def.exec(lines[at])[1];
  if (py) {
    let end = at;
    while (end < lines.length && !/:\s*(#.*)?$/.test(lines[end])) end++;
    const body = lines.slice(end + 1).find((l) => l.trim());
    if (body && /^\s*("""|''')/.test(body)) return null;
    const inner = body ? /^(\s*)/.exec(body)[1] : indent + '    ';
    const ret = body && /^\s*return\s+(.+)$/.exec(body);
    const doc = ret ? `Return ${ret[1].trim()}.` : `${words(name).replace(/^./, (c) => c.toUpperCase())}.`;
    lines.splice(end + 1, 0, `${inner}"""${doc}"""`);
  } else {
    lines.splice(at, 0, `${indent}// ${words(name).replace(/^./, (c) => c.toUpperCase())}.`);
  }
  return lines.join('\n');
}

/**
 * The edits the message asks for, as [{ file, text, created, description }], and what could not be done.
 * `sent` are absolute paths of files sent with the request; `roots` the workspace folders.
 */
function proposeEdits(server, message, sent, roots) {
  const edits = [];
  const notes = [];
  const target = (name) => {
    const file = name ? resolveFile(server, name, sent, roots) : sent[0];
    if (!file) notes.push(name ? `I could not find \`${name}\`.` : 'No file was named or sent.');
    else if (server.fileStatus(pathToFileURL(file).href).status === 'blocked') {
      notes.push(`\`${path.basename(file)}\` is excluded by content exclusion, so I did not read it.`);
      return null;
    }
    return file;
  };
  let m;
  if ((m = new RegExp(`\\bcreate\\s+(?:a\\s+)?(?:new\\s+)?(?:file\\s+)?(?:called\\s+|named\\s+)?${FILE}(?:\\s+(?:that|which|to)\\s+(?:prints?|says?|outputs?|echoes)\\s+(.+?))?\\s*[.!]?$`, 'i').exec(message))) {
    const file = roots.length && !path.isAbsolute(m[1]) ? path.join(roots[0], m[1]) : m[1];
    const said = (m[2] || '').replace(/^["'`](.*)["'`]$/, '$1');
    const exists = fs.existsSync(file);
    edits.push({ file, text: said ? printStatement(file, said) : '', created: !exists,
      description: said ? `${exists ? 'Rewrite' : 'Create'} \`${path.basename(file)}\` so that it prints "${said}".` : `Create the empty file \`${path.basename(file)}\`.` });
  } else if ((m = new RegExp(`\\badd\\s+(?:a\\s+)?(?:docstring|doc\\s*comment|comment)\\s+to\\s+(?:the\\s+)?(?:function\\s+)?(\\w+)(?:\\s+in\\s+${FILE})?`, 'i').exec(message))) {
    const file = target(m[2]);
    const text = file && readText(server, file);
    const updated = text != null && addDocstring(text, m[1], file);
    if (updated) edits.push({ file, text: updated, created: false, description: `Document \`${m[1]}\` in \`${path.basename(file)}\`.` });
    else if (file) notes.push(`\`${path.basename(file)}\` has no function \`${m[1]}\` without documentation.`);
  } else if ((m = new RegExp(`\\brename\\s+(\\w+)\\s+to\\s+(\\w+)(?:\\s+in\\s+${FILE})?`, 'i').exec(message))) {
    const file = target(m[3]);
    const text = file && readText(server, file);
    const re = new RegExp(`\\b${m[1]}\\b`, 'g');
    const count = text ? (text.match(re) || []).length : 0;
    if (count) edits.push({ file, text: text.replace(re, m[2]), created: false, description: `Rename \`${m[1]}\` to \`${m[2]}\` (${count} place${count === 1 ? '' : 's'}) in \`${path.basename(file)}\`.` });
    else if (file) notes.push(`\`${path.basename(file)}\` does not mention \`${m[1]}\`.`);
  } else if ((m = new RegExp(`\\breplace\\s+["'\`](.+?)["'\`]\\s+with\\s+["'\`](.*?)["'\`](?:\\s+in\\s+${FILE})?`, 'i').exec(message))) {
    const file = target(m[3]);
    const text = file && readText(server, file);
    if (text && text.includes(m[1])) edits.push({ file, text: text.split(m[1]).join(m[2]), created: false, description: `Replace "${m[1]}" with "${m[2]}" in \`${path.basename(file)}\`.` });
    else if (file) notes.push(`\`${path.basename(file)}\` does not contain "${m[1]}".`);
  }
  return { edits, notes };
}

function workspaceRoots(server, folders) {
  const given = Array.isArray(folders) && folders.length ? folders : [...server.workspaceFolders.values()];
  return given.map((f) => toPath(typeof f === 'string' ? f : f && f.uri)).filter(Boolean);
}

const HELP = 'I am a local stand-in model that edits by simple rules: "create NAME that prints TEXT", '
  + '"add a docstring to FUNCTION in FILE", "rename OLD to NEW in FILE", "replace "A" with "B" in FILE".';

module.exports = function register(server) {
  const conversations = new Map(); // editConversationId -> { turns: [] }
  const sleep = (ms) => new Promise((r) => setTimeout(r, ms));

  async function stream(token, id, turnId, message, params) {
    await sleep(20);
    const item = (status, extra) => Object.assign({ editConversationId: id, editTurnId: turnId, fileGenerationStatus: status,
      modelName: params.model || 'local-edit', modelProviderName: null, billingMultiplier: null }, extra);
    const progress = (items) => server.notify('$/progress', { token, value: items });
    progress([item('edit-conversation-begin')]);
    if (!server.recordUsage('chat')) {
      progress([item('edit-conversation-end', { error: { message: 'You have used all chat messages of the free plan.', responseIsIncomplete: true, responseIsFiltered: false, code: 402, reason: 'quota' } })]);
      return;
    }
    const sent = (params.workingSet || []).map((f) => toPath(f && f.uri)).filter(Boolean);
    const { edits, notes } = proposeEdits(server, message, sent, workspaceRoots(server, params.workspaceFolder ? [params.workspaceFolder] : null));
    if (edits.length === 0) {
      progress([item('no-code-blocks-found', { rawResponse: [...notes, HELP].join('\n\n') })]);
    } else {
      progress([item('overall-description-generated', { editDescription: `I propose ${edits.length} edit${edits.length === 1 ? '' : 's'}.` })]);
      for (const edit of edits) {
        await sleep(10);
        const uri = pathToFileURL(edit.file).href;
        progress([item('updated-code-generated', { uri, basename: path.basename(edit.file), editDescription: edit.description, partialText: edit.text, languageId: path.extname(edit.file).slice(1) })]);
      }
    }
    progress([item('edit-conversation-end')]);
  }

  function turn(id, params, message) {
    const conversation = conversations.get(id);
    const turnId = crypto.randomUUID();
    conversation.turns.push({ turnId, message });
    const token = params.partialResultToken;
    if (token !== undefined && token !== null) stream(token, id, turnId, message, params).catch((e) => server.log('error', `edit turn failed: ${e && e.stack || e}`));
    return [];
  }

  server.onRequest('editConversation/create', (params) => {
    server.requireSignedIn();
    const p = params || {};
    const turns = Array.isArray(p.turns) ? p.turns : [];
    if (turns.length === 0) throw new server.RpcError(server.ErrorCodes.InvalidParams, 'turns are required');
    const id = crypto.randomUUID();
    conversations.set(id, { turns: [] });
    const last = turns[turns.length - 1];
    return turn(id, p, typeof last.request === 'string' ? last.request : (last.request && last.request.text) || '');
  });

  server.onRequest('editConversation/turn', (params) => {
    server.requireSignedIn();
    const p = params || {};
    if (!conversations.has(p.editConversationId)) conversations.set(p.editConversationId, { turns: [] });
    return turn(p.editConversationId, p, p.message || '');
  });

  server.onRequest('editConversation/destroy', (params) => {
    const id = params && params.editConversationId;
    server.log('info', `edit conversation ${id} ${conversations.delete(id) ? 'destroyed' : 'was not known'}`);
    return 'OK';
  });
};

module.exports.proposeEdits = proposeEdits;
module.exports.resolveFile = resolveFile;
module.exports.workspaceRoots = workspaceRoots;
module.exports.HELP = HELP;
