'use strict';
// Replacement language server, watched files: it asks the plug-in for the files of each workspace
// folder (copilot/watchedFiles, once the plug-in answers it) and keeps the list current from
// workspace/didChangeWatchedFiles (1 created, 2 changed, 3 deleted). server.watchedFiles() gives
// the list to the other parts (the @workspace agent reads it).

const { fileURLToPath, pathToFileURL } = require('url');

const uriKey = (uri) => { try { return pathToFileURL(fileURLToPath(uri)).href; } catch (e) { return uri; } };

const ASK_TIMEOUT_MS = 30000;

module.exports = function register(server) {
  const lists = new Map(); // workspace folder key -> Set of file uri keys
  const uris = new Map(); // file uri key -> uri as the plug-in wrote it

  async function ask(folder) {
    const answer = await server.request('copilot/watchedFiles',
      { workspaceUri: folder.uri, excludeGitignoredFiles: true, excludeIDEIgnoredFiles: true }, ASK_TIMEOUT_MS);
    const files = new Set();
    for (const uri of (answer && answer.files) || []) {
      files.add(uriKey(uri));
      uris.set(uriKey(uri), uri);
    }
    lists.set(uriKey(folder.uri), files);
    server.log('info', `watching ${files.size} file(s) of ${folder.uri}`);
  }

  /** The watched files of all workspace folders; folders not yet listed are asked for first. */
  server.watchedFiles = async function () {
    for (const folder of server.workspaceFolders.values()) {
      if (!lists.has(uriKey(folder.uri))) {
        try { await ask(folder); } catch (e) { server.log('warn', `cannot list the files of ${folder.uri}: ${e.message}`); }
      }
    }
    return [...new Set([...lists.values()].flatMap((s) => [...s]))].map((k) => uris.get(k));
  };

  server.onNotification('workspace/didChangeWatchedFiles', (params) => {
    const folderKey = params && params.workspaceUri ? uriKey(params.workspaceUri) : null;
    let created = 0;
    let deleted = 0;
    for (const change of (params && params.changes) || []) {
      if (!change || typeof change.uri !== 'string') continue;
      const key = uriKey(change.uri);
      const targets = folderKey && lists.has(folderKey) ? [lists.get(folderKey)]
        : [...lists.entries()].filter(([root]) => key.startsWith(root.endsWith('/') ? root : `${root}/`)).map(([, s]) => s);
      for (const files of targets) {
        if (change.type === 3) {
          if (files.delete(key)) deleted++;
        } else if (!files.has(key)) {
          files.add(key);
          uris.set(key, change.uri);
          created++;
        }
      }
    }
    server.log('debug', `watched files: ${created} added, ${deleted} removed`);
  });

  // The plug-in answers copilot/watchedFiles once its chat side has started: the list is asked
  // for at the first chat turn.
  (server.turnContributors = server.turnContributors || []).push(async () => {
    await server.watchedFiles();
    return {};
  });
};
