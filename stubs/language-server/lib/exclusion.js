'use strict';
// Replacement language server, content exclusion: besides the patterns of the settings
// (github.copilot.contentExclusion), copilot/checkFileStatus reads the rules of each workspace
// folder's .github/content-exclusion file: one glob per line, relative to the folder, "#" starts
// a comment. A file a rule matches is blocked, with the rule and its file as the reason. A blocked
// file gets no completions (getCompletions, getCompletionsCycling; loaded after lib/context.js, which
// wraps them too).

const fs = require('fs');
const path = require('path');
const { fileURLToPath } = require('url');

const RULES_FILE = path.join('.github', 'content-exclusion');

module.exports = function register(server) {
  const fromSettings = server.exclusionRules.bind(server);
  server.exclusionRules = function () {
    const rules = fromSettings();
    for (const folder of server.workspaceFolders.values()) {
      let root;
      try { root = fileURLToPath(folder.uri); } catch (e) { continue; }
      let text;
      try { text = fs.readFileSync(path.join(root, RULES_FILE), 'utf8'); } catch (e) { continue; }
      for (const line of text.split(/\r?\n/)) {
        const pattern = line.replace(/#.*$/, '').trim();
        if (pattern) rules.push({ pattern, reason: `Excluded by the rule "${pattern}" in ${RULES_FILE} of ${folder.name}` });
      }
    }
    return rules;
  };

  for (const method of ['getCompletions', 'getCompletionsCycling']) {
    const complete = server.conn.requestHandlers.get(method);
    if (complete) {
      server.onRequest(method, (params, ctx) => (params && params.doc && typeof params.doc.uri === 'string'
        && server.fileStatus(params.doc.uri).status === 'blocked' ? { completions: [] } : complete(params, ctx)));
    }
  }
};
