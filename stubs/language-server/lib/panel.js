'use strict';
// Replacement language server, completions panel part: getPanelCompletions answers at once with
// the panel id and how many solutions to expect, then sends each solution as a PanelSolution
// notification and ends with PanelSolutionsDone. The stand-in model offers every different way the
// other lines of the document that start like the caret line (ignoring indentation) go on, the
// nearest first, each with the lines of its block that follow it. A file the content-exclusion
// rules block gets none.

const MAX_SOLUTIONS = 10;

function indent(line) { return /^\s*/.exec(line)[0].length; }

/** The solutions for the caret line: its typed text continued as other lines continue it. */
function solutions(text, position) {
  const lines = text.split(/\r?\n/);
  const n = position.line | 0;
  if (n < 0 || n >= lines.length) return [];
  const current = lines[n];
  const prefix = current.slice(0, position.character | 0);
  const typed = prefix.trimStart();
  if (!typed || current.slice(prefix.length).trim()) return [];
  const order = lines.map((_, i) => i).filter((i) => i !== n).sort((a, b) => Math.abs(a - n) - Math.abs(b - n));
  const seen = new Set();
  const out = [];
  for (const i of order) {
    const other = lines[i].trimStart();
    if (other.length <= typed.length || !other.startsWith(typed)) continue;
    // The block the matched line opens or belongs to: the following lines indented deeper than it.
    const block = [];
    for (let k = i + 1; k < lines.length && k !== n && lines[k].trim() && indent(lines[k]) > indent(lines[i]); k++) {
      block.push(' '.repeat(Math.max(0, indent(lines[k]) - indent(lines[i]) + indent(prefix))) + lines[k].trimStart());
    }
    const rest = [other.slice(typed.length), ...block].join('\n');
    if (seen.has(rest)) continue;
    seen.add(rest);
    out.push({ completionText: prefix + rest, displayText: rest, lineLength: current.length });
    if (out.length === MAX_SOLUTIONS) break;
  }
  return out;
}

module.exports = function register(server) {
  server.onRequest('getPanelCompletions', (params) => {
    server.requireSignedIn();
    const p = params || {};
    const d = p.doc || {};
    const doc = d.uri ? server.documents.get(d.uri) : null;
    const found = doc && d.position && server.fileStatus(d.uri).status !== 'blocked' ? solutions(doc.text, d.position) : [];
    const panelId = p.panelId;
    setTimeout(() => {
      found.forEach((s, i) => {
        if (!server.recordUsage('completions')) return;
        server.notify('PanelSolution', {
          panelId,
          range: { start: { line: d.position.line, character: 0 }, end: { line: d.position.line, character: s.lineLength } },
          completionText: s.completionText,
          displayText: s.displayText,
          score: found.length - i,
          solutionId: `${panelId}-${i}`,
        });
      });
      server.notify('PanelSolutionsDone', doc
        ? { panelId, status: 'OK', message: '' }
        : { panelId, status: 'Error', message: `The document ${d.uri || ''} is not open` });
    }, 10);
    return { panelId, solutionCountTarget: found.length };
  });
};
