'use strict';
// Replacement language server, custom instructions part. The instructions a chat turn follows:
// the workspace's .github/copilot-instructions.md, the global copilot instructions pushed in the
// settings (github.copilot.globalCopilotInstructions), and the *.instructions.md files, from the
// workspace locations pushed in the settings (github.copilot.instructionFileLocations, else
// .github/instructions) and from the global files pushed (github.copilot.globalInstructionFiles),
// whose `applyTo` glob matches a file of the turn (a reference or the current document).
// The stand-in model cannot act on them, so its answer names each one it applied with its first
// line (server.appliedInstructions, read by the chat's answer).

const fs = require('fs');
const path = require('path');
const { fileURLToPath } = require('url');

const SUFFIX = '.instructions.md';

function toPath(uri) {
  try { return typeof uri === 'string' && uri.startsWith('file:') ? fileURLToPath(uri) : null; } catch (e) { return null; }
}

/** `**` any folders, `*` within a name, `?` one character, `{a,b}` either. */
function globRegExp(glob) {
  let re = '';
  for (let i = 0; i < glob.length; i++) {
    const c = glob[i];
    if (c === '*' && glob[i + 1] === '*') { re += glob[i + 2] === '/' ? '(?:.*/)?' : '.*'; i += glob[i + 2] === '/' ? 2 : 1; } else if (c === '*') re += '[^/]*';
    else if (c === '?') re += '[^/]';
    else if (c === '{') re += '(?:';
    else if (c === '}') re += ')';
    else if (c === ',') re += '|';
    else re += c.replace(/[.+^$()|[\]\\]/g, '\\$&');
  }
  return new RegExp(`^${re}$`);
}

/** The YAML header's applyTo (quoted or not) and the first line of the body. */
function parse(text) {
  const m = /^---\r?\n([\s\S]*?)\r?\n---\r?\n?/.exec(text);
  const header = m ? m[1] : '';
  const applyTo = (/^applyTo\s*:\s*(.*)$/m.exec(header) || [])[1];
  const body = (m ? text.slice(m[0].length) : text).trim();
  return { applyTo: applyTo ? applyTo.trim().replace(/^(['"])(.*)\1$/, '$2') : null, firstLine: body.split('\n')[0].trim() };
}

function listInstructionFiles(dir) {
  const out = [];
  let entries = [];
  try { entries = fs.readdirSync(dir, { withFileTypes: true }); } catch (e) { return out; }
  for (const e of entries.sort((a, b) => a.name.localeCompare(b.name))) {
    const p = path.join(dir, e.name);
    if (e.isDirectory()) out.push(...listInstructionFiles(p));
    else if (e.name.endsWith(SUFFIX)) out.push(p);
  }
  return out;
}

module.exports = function register(server) {
  server.appliedInstructions = (params) => {
    const folderUri = params.workspaceFolder || ([...server.workspaceFolders.values()][0] || {}).uri;
    const root = toPath(folderUri);
    const files = [...(params.references || []).map((r) => r && r.uri), params.doc && params.doc.uri]
      .map(toPath).filter(Boolean).map((p) => (root ? path.relative(root, p) : path.basename(p)).split(path.sep).join('/'));
    const applies = (applyTo) => !!applyTo && applyTo.split(',').some((g) => files.some((f) => globRegExp(g.trim()).test(f)));
    const applied = [];
    const read = (p) => { try { return fs.readFileSync(p, 'utf8'); } catch (e) { return ''; } };

    if (root) {
      const text = read(path.join(root, '.github', 'copilot-instructions.md'));
      if (text.trim()) applied.push({ name: '.github/copilot-instructions.md', firstLine: parse(text).firstLine });
    }
    const global = server.setting('github.copilot.globalCopilotInstructions');
    if (typeof global === 'string' && global.trim()) applied.push({ name: 'global-copilot-instructions.md (global)', firstLine: parse(global).firstLine });
    if (root) {
      const pushed = server.setting('github.copilot.instructionFileLocations');
      const locations = pushed && Array.isArray(pushed.locations) ? pushed.locations : ['.github/instructions'];
      for (const location of locations) {
        for (const p of listInstructionFiles(path.resolve(root, location))) {
          const { applyTo, firstLine } = parse(read(p));
          if (applies(applyTo)) applied.push({ name: path.relative(root, p).split(path.sep).join('/'), firstLine });
        }
      }
    }
    for (const file of server.setting('github.copilot.globalInstructionFiles') || []) {
      const { applyTo, firstLine } = parse(String(file.content || ''));
      if (applies(applyTo)) applied.push({ name: `${file.fileName} (global)`, firstLine });
    }
    if (applied.length === 0) return [];
    return [`Following ${applied.length === 1 ? 'the instruction file' : `${applied.length} instruction files`}: `
      + applied.map((a) => `\`${a.name}\`${a.firstLine ? ` ("${a.firstLine}")` : ''}`).join(', ') + '.'];
  };
};
