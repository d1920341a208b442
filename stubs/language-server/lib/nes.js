'use strict';
// Replacement language server, next edit suggestions part: textDocument/copilotInlineEdit and the
// notifyShown/notifyAccepted/notifyRejected it is told of. The stand-in model follows the user's
// last edit of each open document: a word changed into another (a rename, typed or accepted) is
// suggested again at the next place the old word still stands, nearest after the edit first.

const crypto = require('crypto');

const WORD = /[A-Za-z_$][\w$]*/g;

/** The identifier of [text] that touches [offset] (start and word), or null. */
function wordAt(text, offset) {
  let s = offset;
  let e = offset;
  while (s > 0 && /[\w$]/.test(text[s - 1])) s--;
  while (e < text.length && /[\w$]/.test(text[e])) e++;
  const word = text.slice(s, e);
  return /^[A-Za-z_$]/.test(word) ? { start: s, word } : null;
}

/** The edited region of [before] that became [after]: the offset where the texts start to differ. */
function changedAt(before, after) {
  let p = 0;
  const n = Math.min(before.length, after.length);
  while (p < n && before[p] === after[p]) p++;
  return p;
}

function positionAt(text, offset) {
  const head = text.slice(0, offset);
  const line = (head.match(/\n/g) || []).length;
  return { line, character: offset - (head.lastIndexOf('\n') + 1) };
}

module.exports = function register(server) {
  const edits = new Map(); // uri -> { start, oldWord, newWord }

  // Each change is compared with the text before it, so a rename typed letter by letter keeps the
  // word it started from.
  const change = server.documents.change.bind(server.documents);
  server.documents.change = (identifier, changes) => {
    const open = server.documents.get(identifier.uri);
    const before = open ? open.text : null;
    const doc = change(identifier, changes);
    if (!doc || before === null || before === doc.text) return doc;
    const at = changedAt(before, doc.text);
    const old = wordAt(before, at);
    const now = wordAt(doc.text, at);
    const last = edits.get(doc.uri);
    if (now && last && last.start === now.start) {
      last.newWord = now.word;
    } else if (now && old && old.start === now.start) {
      edits.set(doc.uri, { start: now.start, oldWord: old.word, newWord: now.word });
    } else {
      edits.delete(doc.uri);
    }
    return doc;
  };

  server.onRequest('textDocument/copilotInlineEdit', (params) => {
    server.requireSignedIn();
    const uri = params && params.textDocument && params.textDocument.uri;
    const doc = uri ? server.documents.get(uri) : null;
    const edit = doc ? edits.get(doc.uri) : null;
    if (!edit || edit.oldWord === edit.newWord || !edit.newWord) return { edits: [] };
    const found = [];
    for (const m of doc.text.matchAll(WORD)) {
      if (m[0] === edit.oldWord && m.index !== edit.start) found.push(m.index);
    }
    if (found.length === 0) return { edits: [] };
    const next = found.find((i) => i > edit.start) ?? found[0];
    const suggestion = {
      range: { start: positionAt(doc.text, next), end: positionAt(doc.text, next + edit.oldWord.length) },
      text: edit.newWord,
      uuid: crypto.randomUUID(),
    };
    server.log('debug', `next edit: ${edit.oldWord} -> ${edit.newWord} at line ${suggestion.range.start.line + 1}`);
    return { edits: [suggestion] };
  });

  // Shown, accepted and rejected suggestions count in the diagnostics report.
  for (const m of ['notifyShown', 'notifyAccepted', 'notifyRejected']) {
    server.onRequest(m, (params) => { server.recordTelemetry(m, params); return 'OK'; });
  }
};
