'use strict';
// Replacement language server, @agents: conversation/agents lists the agents this server carries
// out, and a turn addressed to one (agentSlug) is answered by it. @workspace searches every
// watched file of the workspace folders, not only the referenced, current or open ones.

const fs = require('fs');
const path = require('path');
const { fileURLToPath } = require('url');

const MAX_FILES = 500;
const MAX_FILE_BYTES = 256 * 1024;

const AGENTS = [
  { slug: 'workspace', name: 'Workspace', description: 'Ask about the files of your workspace: every file of the workspace folders is searched', avatarUrl: null },
];

module.exports = function register(server) {
  server.onRequest('conversation/agents', () => AGENTS);

  /** The slug of a turn: conversation/turn carries it, conversation/create on its last turn. */
  const slugOf = (params) => params.agentSlug
    || (Array.isArray(params.turns) && params.turns.length ? params.turns[params.turns.length - 1].agentSlug : null);

  (server.turnContributors = server.turnContributors || []).push(async (params, question) => {
    const slug = slugOf(params);
    if (!slug) return {};
    const agent = AGENTS.find((a) => a.slug === slug);
    if (!agent) return { error: { message: `There is no agent @${slug}.`, code: 404, reason: 'agent_not_found', responseIsIncomplete: true, responseIsFiltered: false } };
    const files = server.watchedFiles ? await server.watchedFiles() : [];
    const sources = [];
    for (const uri of files.slice(0, MAX_FILES)) {
      if (server.fileStatus(uri).status === 'blocked') continue;
      let p;
      try { p = fileURLToPath(uri); } catch (e) { continue; }
      const open = server.documents.get(uri);
      let text = open ? open.text : null;
      try {
        if (text === null && fs.statSync(p).size <= MAX_FILE_BYTES) text = fs.readFileSync(p, 'utf8');
      } catch (e) { /* gone or unreadable */ }
      if (text === null || text.includes('\u0000')) continue;
      sources.push({ uri, name: path.basename(p), text, why: 'workspace' });
    }
    return {
      question: question.replace(new RegExp(`^\\s*@${slug}\\b\\s*`), ''),
      parts: [`Answering as @${agent.slug}: I searched ${sources.length} file(s) of the workspace${files.length > MAX_FILES ? ` (the first ${MAX_FILES} of ${files.length})` : ''}.`],
      sources,
    };
  });
};
