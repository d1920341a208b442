'use strict';
// Replacement language server, next edit suggestions part: textDocument/copilotInlineEdit and the
// notifyShown/notifyAccepted/notifyRejected it is told of. The stand-in model follows the user's
// last edit of each open document: a word changed into another (a rename, typed or accepted) is
// suggested again at the next place the old word still stands, nearest after the edit first.

const crypto = require('crypto');

const WORD = /[A-Za-z_$][\w$]*/g;

const IDENTIFIER = /^[A-Za-z_$][\w$]*$/;

/**
 * What [after] changed of [before], widened to whole words: the start, the old text and the new
 * text. A rename is an identifier replaced by another; while it is typed, one of them may be empty.
 */
function replaced(before, after) {
  const n = Math.min(before.length, after.length);
  let p = 0;
  while (p < n && before[p] === after[p]) p++;
  let s = 0;
  while (s < n - p && before[before.length - 1 - s] === after[after.length - 1 - s]) s++;
  while (p > 0 && /[\w$]/.test(before[p - 1])) p--;
  while (s > 0 && /[\w$]/.test(before[before.length - s])) s--;
  return { start: p, oldWord: before.slice(p, before.length - s), newWord: after.slice(p, after.length - s) };
}

/** Whether [r] is within one word: an identifier or nothing on each side. */
function inWord(r) {
  return (r.oldWord === '' || IDENTIFIER.test(r.oldWord)) && (r.newWord === '' || IDENTIFIER.test(r.newWord));
}

function positionAt(text, offset) {
  const head = text.slice(0, offset);
  const line = (head.match(/\n/g) || []).length;
  return { line, character: offset - (head.lastIndexOf('\n') + 1) };
}

module.exports = function register(server) {
  const edits = new Map(); // uri -> { base, start, oldWord, newWord }

  // Each change is compared with the text before the word began to change (base), so a rename
  // typed letter by letter, or a selected word deleted and then typed over, keeps the word it
  // started from. A change that is not within one word is compared with the text just before it
  // (an accepted suggestion is a rename too); failing that, there is no rename.
  const change = server.documents.change.bind(server.documents);
  server.documents.change = (identifier, changes) => {
    const open = server.documents.get(identifier.uri);
    const before = open ? open.text : null;
    const doc = change(identifier, changes);
    if (!doc || before === null || before === doc.text) return doc;
    let base = (edits.get(doc.uri) || { base: before }).base;
    let r = replaced(base, doc.text);
    if (!inWord(r)) {
      base = before;
      r = replaced(before, doc.text);
    }
    if (!inWord(r)) edits.set(doc.uri, { base: doc.text });
    else edits.set(doc.uri, r.oldWord && r.newWord ? { base, ...r } : { base });
    return doc;
  };

  server.onRequest('textDocument/copilotInlineEdit', (params) => {
    server.requireSignedIn();
    const uri = params && params.textDocument && params.textDocument.uri;
    const doc = uri ? server.documents.get(uri) : null;
    const edit = doc ? edits.get(doc.uri) : null;
    if (!edit || !edit.oldWord || edit.oldWord === edit.newWord) return { edits: [] };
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
