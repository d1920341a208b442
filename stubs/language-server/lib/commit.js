'use strict';
// Replacement language server, commit message part: git/commitGenerate. The stand-in model writes
// the message from what it is sent: the unified diffs (files, lines added and removed, the names
// defined or renamed), the style of the recent commits (a "type: " or "type(scope): " prefix, a
// lower-case start) and the commit instructions: the global ones from the settings
// (github.copilot.globalGitCommitInstructions) and the workspace's .github/git-commit-instructions.md.
// An instruction "start with X" or "prefix ... with X" puts X in front of the subject.

const fs = require('fs');
const path = require('path');
const { fileURLToPath, pathToFileURL } = require('url');

const DEFINITION = /^\s*(?:def|class|function|fun|func|interface|enum|(?:public|private|protected|static|final|\s)+[\w<>[\]]+)\s+([A-Za-z_$][\w$]*)\s*[(:{<]/;

/** The files, added and removed lines of one `diff --git` / `---` / `+++` unified diff. */
function parseDiff(diff) {
  const file = { name: null, added: [], removed: [], created: false, deleted: false };
  for (const line of diff.split(/\r?\n/)) {
    if (line.startsWith('+++ ')) {
      const p = line.slice(4).trim();
      if (p === '/dev/null') file.deleted = true; else file.name = p.replace(/^[ab]\//, '');
    } else if (line.startsWith('--- ')) {
      const p = line.slice(4).trim();
      if (p === '/dev/null') file.created = true; else if (!file.name) file.name = p.replace(/^[ab]\//, '');
    } else if (line.startsWith('+')) file.added.push(line.slice(1));
    else if (line.startsWith('-')) file.removed.push(line.slice(1));
  }
  return file;
}

function definitions(lines) {
  return lines.map((l) => DEFINITION.exec(l)).filter(Boolean).map((m) => m[1]);
}

/** A name changed into another on paired removed/added lines (the same line but for one word). */
function renames(file) {
  const out = new Map();
  const n = Math.min(file.added.length, file.removed.length);
  for (let i = 0; i < n; i++) {
    const a = file.removed[i].split(/([\w$]+)/);
    const b = file.added[i].split(/([\w$]+)/);
    if (a.length !== b.length) continue;
    const diff = a.map((w, k) => [w, b[k]]).filter(([x, y]) => x !== y);
    if (diff.length === 1 && /^[A-Za-z_$][\w$]*$/.test(diff[0][0]) && /^[A-Za-z_$][\w$]*$/.test(diff[0][1])) {
      out.set(diff[0][0], diff[0][1]);
    }
  }
  return [...out.entries()];
}

function instructionsOf(server, workspaceFolder) {
  const parts = [];
  const global = server.setting('github.copilot.globalGitCommitInstructions');
  if (typeof global === 'string' && global.trim()) parts.push(global);
  try {
    const root = workspaceFolder && workspaceFolder.startsWith('file:') ? fileURLToPath(workspaceFolder) : null;
    if (root) parts.push(fs.readFileSync(path.join(root, '.github', 'git-commit-instructions.md'), 'utf8'));
  } catch (e) { /* no workspace instructions */ }
  return parts.join('\n');
}

function message(diffs, recent, instructions) {
  const files = diffs.map(parseDiff).filter((f) => f.name || f.added.length || f.removed.length);
  const names = files.map((f) => path.basename(f.name || 'file'));
  const allRenames = files.flatMap(renames);
  const added = files.flatMap((f) => definitions(f.added));
  const removed = files.flatMap((f) => definitions(f.removed));
  const newDefs = added.filter((d) => !removed.includes(d) && !allRenames.some(([, to]) => to === d));
  let subject;
  if (allRenames.length) subject = `Rename ${allRenames.map(([a, b]) => `${a} to ${b}`).join(', ')} in ${names.join(', ')}`;
  else if (files.length && files.every((f) => f.created)) subject = `Add ${names.join(', ')}`;
  else if (files.length && files.every((f) => f.deleted)) subject = `Remove ${names.join(', ')}`;
  else if (newDefs.length) subject = `Add ${newDefs.join(', ')} to ${names.join(', ')}`;
  else subject = `Update ${names.join(', ')}`;

  const typed = recent.map((c) => /^(\w+)(\([^)]*\))?!?:\s/.exec(c)).filter(Boolean);
  if (typed.length && typed.length * 2 >= recent.length) {
    const type = /^Add /.test(subject) ? 'feat' : /^Rename /.test(subject) ? 'refactor' : typed[0][1];
    subject = `${type}: ${subject[0].toLowerCase()}${subject.slice(1)}`;
  } else if (recent.length && recent.every((c) => /^[a-z]/.test(c))) {
    subject = subject[0].toLowerCase() + subject.slice(1);
  }
  const prefix = /(?:start|begin|prefix)\w*\b[^\n"'`]*?\bwith\s+["'`]([^"'`\n]+)["'`]/i.exec(instructions);
  if (prefix && !subject.startsWith(prefix[1])) subject = `${prefix[1]} ${subject}`;

  const body = files.map((f) => `- ${f.name || 'file'}: +${f.added.length} -${f.removed.length} lines`);
  return files.length > 1 || allRenames.length || newDefs.length ? `${subject}\n\n${body.join('\n')}` : subject;
}

/**
 * Content exclusion: a diff names its file relative to the file's folder, so its file is the one of
 * that name (under the workspace folder, among the open documents or the workspace's files) whose
 * text holds the diff's added and context lines; a diff whose file is blocked is left out.
 */
function blocked(server, root, files, diff) {
  const name = parseDiff(diff).name;
  if (!name) return false;
  const uris = [...(root ? [pathToFileURL(path.join(root, name)).href] : []),
    ...server.documents.all().map((doc) => doc.uri), ...files].filter((uri) => uri.endsWith(`/${name}`));
  const kept = diff.split(/\r?\n/).filter((l) => /^[+ ]/.test(l) && !l.startsWith('+++ ')).map((l) => l.slice(1));
  const holds = (uri) => {
    const doc = server.documents.get(uri);
    let text = doc ? doc.text : null;
    try { if (text === null) text = fs.readFileSync(fileURLToPath(uri), 'utf8'); } catch (e) { return false; }
    const lines = new Set(text.split(/\r?\n/));
    return kept.every((l) => lines.has(l));
  };
  const own = uris.filter(holds);
  return (own.length ? own : uris).some((uri) => server.fileStatus(uri).status === 'blocked');
}

module.exports = function register(server) {
  server.onRequest('git/commitGenerate', async (params) => {
    server.requireSignedIn();
    const p = params || {};
    const root = p.workspaceFolder && p.workspaceFolder.startsWith('file:') ? fileURLToPath(p.workspaceFolder) : null;
    const files = server.watchedFiles ? await server.watchedFiles() : [];
    const diffs = (Array.isArray(p.changes) ? p.changes : []).filter((d) => typeof d === 'string' && !blocked(server, root, files, d));
    if (diffs.length === 0) throw new server.RpcError(server.ErrorCodes.InvalidParams, 'changes are required');
    const recent = [...(p.recentCommits || []), ...(p.userCommits || [])].filter((c) => typeof c === 'string' && c.trim());
    const commitMessage = message(diffs, recent, instructionsOf(server, p.workspaceFolder));
    server.log('info', `commit message for ${diffs.length} diff(s): ${commitMessage.split('\n')[0]}`);
    return { commitMessage };
  });
};
