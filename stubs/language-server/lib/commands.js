'use strict';
// Replacement language server, slash commands: conversation/templates lists the commands this
// server carries out and the prompt files (.github/prompts/*.prompt.md of the workspace folders,
// the locations and global prompt files the settings name);
// a turn whose message starts with "/<id>" is expanded (a prompt file's body, or the command's
// prompt) before it is answered. MCP prompts (mcp/getPrompt, mcp/completePrompt) are lib/mcp.js's.

const fs = require('fs');
const path = require('path');
const { fileURLToPath, pathToFileURL } = require('url');
const { parseAgentFile } = require('./chat');

const PROMPT_FILE_EXTENSION = '.prompt.md';

/** The commands this server carries out, with the prompt each expands to. */
const COMMANDS = [
  {
    id: 'explain',
    description: 'Explain how the code in your active editor works',
    shortDescription: 'Explain',
    scopes: ['chat-panel', 'editor', 'inline'],
    prompt: 'Explain the code of the current file: which functions and classes does it define?',
  },
];

const toPath = (uri) => { try { return typeof uri === 'string' && uri.startsWith('file:') ? path.resolve(fileURLToPath(uri)) : null; } catch (e) { return null; } };

/** A prompt file as a command: its id is the file name without .prompt.md. */
function promptTemplate(name, text, uri) {
  const { header, body } = parseAgentFile(text);
  const id = name.slice(0, -PROMPT_FILE_EXTENSION.length);
  return {
    id,
    description: typeof header.description === 'string' ? header.description : (body.split('\n')[0] || id),
    shortDescription: id,
    scopes: ['chat-panel', 'edits-panel'],
    prompt: body,
    uri,
  };
}

/**
 * The prompt files of the workspace folders (.github/prompts and the folders the settings add
 * under promptFileLocations), then the global ones the settings carry (globalPromptFiles).
 */
function promptFiles(folders, settings = {}) {
  const out = [];
  const add = (t) => { if (!out.some((p) => p.id === t.id)) out.push(t); };
  const locations = settings.promptFileLocations;
  for (const folder of folders) {
    const root = toPath(folder && folder.uri);
    if (!root) continue;
    const extra = locations && toPath(locations.workspaceUri) === root ? locations.locations || [] : [];
    for (const location of [path.join('.github', 'prompts'), ...extra]) {
      const dir = path.resolve(root, location);
      let names = [];
      try { names = fs.readdirSync(dir).filter((n) => n.endsWith(PROMPT_FILE_EXTENSION)).sort(); } catch (e) { continue; }
      for (const name of names) {
        try { add(promptTemplate(name, fs.readFileSync(path.join(dir, name), 'utf8'), pathToFileURL(path.join(dir, name)).href)); } catch (e) { /* unreadable */ }
      }
    }
  }
  for (const file of settings.globalPromptFiles || []) {
    if (file && typeof file.fileName === 'string' && file.fileName.endsWith(PROMPT_FILE_EXTENSION)) {
      add(promptTemplate(path.basename(file.fileName), String(file.content || ''), null));
    }
  }
  return out;
}

module.exports = function register(server) {
  const folders = (params) => ((params && Array.isArray(params.workspaceFolders) && params.workspaceFolders.length)
    ? params.workspaceFolders : [...server.workspaceFolders.values()]);
  const templates = (params) => COMMANDS.concat(promptFiles(folders(params), server.setting('github.copilot') || {})
    .filter((p) => !COMMANDS.some((c) => c.id === p.id)));

  server.onRequest('conversation/templates', (params) => templates(params)
    .map(({ id, description, shortDescription, scopes }) => ({ id, description, shortDescription, scopes })));

  // A turn starting with "/<id>" is expanded; the rest of the message follows the command's prompt.
  (server.turnContributors = server.turnContributors || []).unshift(async (params, question) => {
    const m = /^\s*\/([\w.-]+)(?:\s+([\s\S]*))?$/.exec(question);
    if (!m) return {};
    const template = templates(params).find((t) => t.id === m[1]);
    if (!template) return {};
    const rest = (m[2] || '').trim();
    return {
      question: rest ? `${template.prompt}\n\n${rest}` : template.prompt,
      parts: [template.prompt !== undefined && !COMMANDS.includes(template)
        ? `Following the prompt file \`${template.id}${PROMPT_FILE_EXTENSION}\`.` : `Running /${template.id}.`],
    };
  });
};

module.exports.promptFiles = promptFiles;
