'use strict';
// Replacement language server, IDE context skills. During a turn it asks the plug-in
// (conversation/context) for the IDE skills the question needs, of those the conversation was
// created with (capabilities.skills) and not ignored, and puts what comes back into the answer:
// the current editor, the problems of the active document, git metadata, project labels, test
// and log output. It also names what the referenced files define (functions, classes), read from
// their text.

const fs = require('fs');
const path = require('path');
const { fileURLToPath } = require('url');

const SKILL_TIMEOUT_MS = 10000;

/** The skills a question needs: the current editor always, the others when the question is about them. */
const SKILL_TRIGGERS = [
  ['current-editor', /./],
  ['problems-in-active-document', /\b(problems?|errors?|warnings?|bugs?|fix|wrong|diagnos\w*)\b/i],
  ['git-metadata', /\b(git|branch\w*|commits?|remotes?|repo\w*)\b/i],
  ['project-labels', /\b(project|frameworks?|librar\w*|stack|languages?|dependenc\w*)\b/i],
  ['test-failures', /\b(tests?|failures?|failing|failed)\b/i],
  ['test-context', /\b(tests?|testing)\b/i],
  ['build-logs', /\b(build\w*|compil\w*)\b/i],
  ['runtime-logs', /\b(logs?|runtime|crash\w*|exceptions?)\b/i],
];

const OUTLINE_QUESTION = /\b(explain\w*|outline|defin\w*|functions?|class(?:es)?|methods?)\b/i;

const DEFINITION_PATTERNS = [
  /^\s*(?:async\s+)?def\s+([A-Za-z_]\w*)/,
  /^\s*(?:export\s+)?(?:default\s+)?(?:async\s+)?function\s*\*?\s*([A-Za-z_$][\w$]*)/,
  /^\s*(?:export\s+)?(?:public\s+|private\s+|internal\s+|protected\s+|abstract\s+|data\s+|open\s+|sealed\s+|final\s+|static\s+)*(?:class|interface|object|enum|struct|trait)\s+([A-Za-z_]\w*)/,
  /^\s*(?:(?:public|private|internal|protected|override|suspend|inline|open|operator)\s+)*fun\s+(?:<[^>]*>\s*)?(?:[\w.]+\.)?([A-Za-z_]\w*)\s*\(/,
  /^\s*func\s+(?:\([^)]*\)\s*)?([A-Za-z_]\w*)/,
  /^\s*(?:(?:public|private|protected|static|final|abstract|synchronized)\s+)+[\w<>[\],.?\s]+?\s+([A-Za-z_]\w*)\s*\([^;]*$/,
];

/** The functions and types a file's text defines, with their line numbers. */
function definitions(text) {
  const out = [];
  text.split(/\r?\n/).forEach((line, i) => {
    for (const re of DEFINITION_PATTERNS) {
      const m = re.exec(line);
      if (m) { out.push({ name: m[1], line: i + 1 }); break; }
    }
  });
  return out;
}

const baseName = (uri) => {
  try { return path.basename(uri.startsWith('file:') ? fileURLToPath(uri) : uri); } catch (e) { return uri; }
};
const lineRange = (r) => (r && r.start && r.end ? (r.start.line === r.end.line ? `line ${r.start.line + 1}` : `lines ${r.start.line + 1}-${r.end.line + 1}`) : 'an unknown place');

/** One line of the answer for what a skill resolved to. */
function describeSkill(skillId, value) {
  switch (skillId) {
    case 'current-editor': {
      const sel = value.selection;
      const empty = !sel || (sel.start.line === sel.end.line && sel.start.character === sel.end.character);
      return `The current editor shows \`${baseName(value.uri)}\`${empty ? '' : ` with ${lineRange(sel)} selected`}.`;
    }
    case 'problems-in-active-document': {
      const problems = value.problems || [];
      if (!problems.length) return `\`${baseName(value.uri)}\` has no problems.`;
      return `\`${baseName(value.uri)}\` has ${problems.length} problem(s): `
        + problems.slice(0, 10).map((p) => `${lineRange(p.range)}: ${p.message}`).join('; ') + '.';
    }
    case 'git-metadata': {
      const head = value.head || {};
      const upstream = head.upstream && (head.upstream.name || head.upstream);
      const remotes = (value.remotes || []).map((r) => `${r.name} (${r.url})`).join(', ');
      return `Git: the repository at \`${value.path}\` is on branch \`${head.name || 'detached'}\``
        + `${upstream ? `, tracking \`${upstream}\`` : ''}${remotes ? `; remotes ${remotes}` : '; no remotes'}.`;
    }
    case 'project-labels':
      return `Project labels: ${(value.labels || []).join(', ') || 'none'}.`;
    default: {
      const json = JSON.stringify(value);
      return `${skillId}: ${json.length > 300 ? `${json.slice(0, 300)}...` : json}`;
    }
  }
}

module.exports = function register(server) {
  (server.turnContributors = server.turnContributors || []).push(async (params, question, turn) => {
    const parts = [];
    const sources = [];
    // The skill ids the conversation was created with, kept with it (lib/conversations.js).
    if (params.capabilities && Array.isArray(params.capabilities.skills)) turn.conversation.skills = params.capabilities.skills;
    const offered = turn.conversation.skills || [];
    const ignored = new Set(params.ignoredSkills || []);
    const wanted = SKILL_TRIGGERS.filter(([id, re]) => offered.includes(id) && !ignored.has(id) && re.test(question)).map(([id]) => id);
    for (const skillId of wanted) {
      let answer;
      try {
        answer = await server.request('conversation/context', { conversationId: turn.conversationId, turnId: turn.turnId, skillId }, SKILL_TIMEOUT_MS);
      } catch (e) {
        server.log('warn', `skill ${skillId} could not be resolved: ${e.message}`);
        continue;
      }
      const [value, error] = Array.isArray(answer) ? answer : [answer, null];
      if (error || !value) continue;
      parts.push(describeSkill(skillId, value));
      if (skillId === 'current-editor' && value.uri && !(params.doc && params.doc.uri)) {
        const doc = server.documents.get(value.uri);
        let text = doc ? doc.text : null;
        try { if (text === null && value.uri.startsWith('file:')) text = fs.readFileSync(fileURLToPath(value.uri), 'utf8'); } catch (e) { /* unreadable */ }
        if (text !== null) sources.push({ uri: value.uri, name: baseName(value.uri), text, why: 'current editor' });
      }
    }
    // What the referenced files define, and the current file's when the question asks for it.
    const outlined = (params.references || []).filter((ref) => ref && (!ref.type || ref.type === 'file') && typeof ref.uri === 'string');
    if (OUTLINE_QUESTION.test(question)) {
      const current = (params.doc && params.doc.uri) || (sources[0] && sources[0].uri);
      if (current && !outlined.some((ref) => ref.uri === current)) outlined.push({ uri: current, current: true });
    }
    for (const ref of outlined) {
      const doc = server.documents.get(ref.uri);
      let text = doc ? doc.text : null;
      try { if (text === null && ref.uri.startsWith('file:')) text = fs.readFileSync(fileURLToPath(ref.uri), 'utf8'); } catch (e) { continue; }
      if (text === null) continue;
      const defs = definitions(text);
      const why = ref.current ? 'current file' : 'referenced';
      parts.push(defs.length
        ? `\`${baseName(ref.uri)}\` (${why}) defines ${defs.map((d) => `\`${d.name}\` (line ${d.line})`).join(', ')}.`
        : `\`${baseName(ref.uri)}\` (${why}) defines no functions or classes I can see.`);
    }
    return { parts, sources };
  });
};

module.exports.definitions = definitions;
