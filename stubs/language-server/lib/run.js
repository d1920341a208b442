'use strict';
// Replacement language server, run answers: the stand-in model answers "how do I run FILE" in the
// chat (not in Agent mode, which runs commands itself) with the shell command that runs the file
// from its workspace folder, as a `sh` code block, which the chat shows with Insert into Terminal.

const fs = require('fs');
const path = require('path');
const { workspaceRoots } = require('./edit');

const RUNNERS = { sh: 'sh', bash: 'bash', zsh: 'zsh', py: 'python3', js: 'node', rb: 'ruby', pl: 'perl' };

module.exports = function register(server) {
  (server.turnContributors = server.turnContributors || []).push(async (params, question) => {
    const m = /\bhow\s+(?:do|can|should)\s+I\s+run\s+([\w./-]+\.\w+)/i.exec(question);
    if (!m || params.chatMode === 'Agent') return {};
    const root = workspaceRoots(server, params.workspaceFolders).find((r) => fs.existsSync(path.join(r, m[1])));
    if (!root) return { parts: [`I could not find \`${m[1]}\` in the workspace folders.`] };
    const runner = RUNNERS[path.extname(m[1]).slice(1).toLowerCase()];
    return { parts: [`Run \`${m[1]}\` from the workspace folder \`${path.basename(root)}\`:`, '```sh\n' + (runner ? `${runner} ${m[1]}` : `./${m[1]}`) + '\n```'] };
  });
};
