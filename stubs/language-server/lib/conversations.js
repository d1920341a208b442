'use strict';
// Replacement language server, conversation store: the conversations of lib/chat.js kept as one
// JSON file each under the folder the conversation/persistence answer names, so a session the
// plug-in continues by its conversation id goes on after the server (or the program) restarts.

const fs = require('fs');
const path = require('path');

/** A Map-like store: get reads a conversation from its file when it is not in memory; set writes it. */
module.exports = function conversationStore(server) {
  const live = new Map();
  const file = (id) => path.join(server.persistenceDir(), 'conversations', `${encodeURIComponent(id)}.json`);
  return {
    get(id) {
      if (typeof id !== 'string') return undefined;
      if (!live.has(id)) {
        try { live.set(id, JSON.parse(fs.readFileSync(file(id), 'utf8'))); } catch (e) { return undefined; }
      }
      return live.get(id);
    },
    set(id, conversation) {
      live.set(id, conversation);
      try {
        fs.mkdirSync(path.dirname(file(id)), { recursive: true });
        fs.writeFileSync(file(id), JSON.stringify(conversation));
      } catch (e) { server.log('warn', `conversation ${id} not saved: ${e.message}`); }
      return this;
    },
    delete(id) {
      let known = live.delete(id);
      try { fs.unlinkSync(file(id)); known = true; } catch (e) { /* never saved */ }
      return known;
    },
  };
};
