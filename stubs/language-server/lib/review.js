'use strict';
// Replacement language server, code review part: copilot/codeReview/reviewSnippets (the selected
// code) and copilot/codeReview/reviewChanges (base and head content of each changed file, of which
// the lines added or changed are reviewed). The stand-in reviewer reads the code line by line and
// finds two faults, each with a fix: a local variable assigned and never read, and a value computed
// as the last statement of a block and dropped (a missing return).

const ASSIGNMENTS = [
  /^(\s+)(?:let|const|var)\s+([A-Za-z_$][\w$]*)\s*=(?!=)\s*(.+?);?\s*$/, // JavaScript
  /^(\s+)(?:final\s+)?[A-Za-z_][\w<>[\],.]*\s+([A-Za-z_]\w*)\s*=(?!=)\s*(.+?);\s*$/, // Java, Kotlin-like
  /^(\s+)([A-Za-z_]\w*)\s*=(?!=)\s*(.+?)\s*$/, // Python
];
const STATEMENT_WORDS = /^(return|yield|raise|throw|pass|break|continue|if|elif|else|for|while|do|try|catch|except|finally|with|def|class|function|import|from|case|switch|print|assert|del|var|let|const|new)\b/;

function occurrences(text, word) {
  const re = new RegExp(`(?<![\\w$])${word.replace(/\$/g, '\\$')}(?![\\w$])`, 'g');
  return (text.match(re) || []).length;
}

function indentOf(line) { return /^\s*/.exec(line)[0].length; }

/**
 * The comments for [lines] (the document's lines, 0-based) at the line numbers [reviewed] holds;
 * [text] is the whole document, where a variable's readers are looked for.
 */
function reviewLines(uri, text, lines, reviewed) {
  const comments = [];
  const lineRange = (n, from, to) => ({ start: { line: n, character: from }, end: { line: n, character: to } });
  for (const n of reviewed) {
    const line = lines[n];
    if (line === undefined || !line.trim()) continue;
    const assignment = ASSIGNMENTS.map((re) => re.exec(line)).find(Boolean);
    if (assignment && !assignment[2].startsWith('_') && occurrences(text, assignment[2]) === 1) {
      comments.push({
        uri,
        // The range is the line's text: the plug-in lists each line from the start's to the end's as
        // removed, also once a change moved the range, so Apply empties the one line listed.
        range: lineRange(n, 0, line.length),
        message: `\`${assignment[2]}\` is assigned \`${assignment[3]}\` but never read; remove the assignment or use the value.`,
        kind: 'unused variable',
        severity: 'low',
        suggestion: '',
      });
      continue;
    }
    const statement = line.trim().replace(/;$/, '');
    let next = n + 1;
    while (next < lines.length && !lines[next].trim()) next++;
    const endsBlock = next >= lines.length || indentOf(lines[next]) < indentOf(line) || lines[next].trim().startsWith('}');
    const bareExpression = !STATEMENT_WORDS.test(statement) && !/[{}:]$/.test(statement)
      && !/(^|[^=!<>])=($|[^=])/.test(statement) && /^[\w$.()[\]\s]+\s*[-+*/%]\s*[\w$.()[\]\s+\-*/%]+$/.test(statement);
    if (indentOf(line) > 0 && endsBlock && bareExpression) {
      comments.push({
        uri,
        range: lineRange(n, indentOf(line), line.length),
        message: `The value of \`${statement}\` is computed and dropped at the end of the block; it is likely meant to be returned.`,
        kind: 'missing return',
        severity: 'medium',
        suggestion: `return ${statement}${line.trim().endsWith(';') ? ';' : ''}`,
      });
    }
  }
  return comments;
}

/** The 0-based numbers of the lines of [head] that are not in [base] (a longest-common-subsequence diff). */
function changedLines(base, head) {
  const a = base.split(/\r?\n/);
  const b = head.split(/\r?\n/);
  if (!base) return b.map((_, i) => i);
  const lcs = Array.from({ length: a.length + 1 }, () => new Uint32Array(b.length + 1));
  for (let i = a.length - 1; i >= 0; i--) {
    for (let j = b.length - 1; j >= 0; j--) {
      lcs[i][j] = a[i] === b[j] ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
    }
  }
  const out = [];
  let i = 0;
  let j = 0;
  while (j < b.length) {
    if (i < a.length && a[i] === b[j]) { i++; j++; } else if (i < a.length && lcs[i + 1][j] >= lcs[i][j + 1]) i++; else out.push(j++);
  }
  return out;
}

function range(from, to) { return Array.from({ length: Math.max(0, to - from + 1) }, (_, k) => from + k); }

module.exports = function register(server) {
  server.onRequest('copilot/codeReview/reviewSnippets', (params) => {
    server.requireSignedIn();
    const comments = [];
    for (const snippet of (params && params.snippets) || []) {
      if (server.fileStatus(snippet.uri).status === 'blocked') continue; // content exclusion
      const open = server.documents.get(snippet.uri);
      const start = Math.max(1, snippet.startLine | 0);
      // The open document gives the lines around the selection, where a variable may be read.
      const text = open ? open.text : snippet.content;
      const lines = open ? text.split(/\r?\n/) : Array(start - 1).fill('').concat(snippet.content.split(/\r?\n/));
      comments.push(...reviewLines(snippet.uri, text, lines, range(start - 1, (snippet.endLine | 0) - 1)));
    }
    server.log('info', `reviewed ${((params && params.snippets) || []).length} snippet(s): ${comments.length} comment(s)`);
    return { comments };
  });

  server.onRequest('copilot/codeReview/reviewChanges', (params) => {
    server.requireSignedIn();
    const comments = [];
    for (const change of (params && params.changes) || []) {
      if (server.fileStatus(change.uri).status === 'blocked') continue; // content exclusion
      const head = change.headContent || '';
      comments.push(...reviewLines(change.uri, head, head.split(/\r?\n/), changedLines(change.baseContent || '', head)));
    }
    server.log('info', `reviewed ${((params && params.changes) || []).length} changed file(s): ${comments.length} comment(s)`);
    return { comments };
  });
};
