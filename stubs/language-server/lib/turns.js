'use strict';
// Replacement language server, part for what the plug-in does with the turns of a conversation:
// conversation/turnDelete (the turn leaves the conversation),
// conversation/rating (kept on the turn: 1 helpful, -1 unhelpful, 0 none), conversation/copyCode
// and conversation/insertCode (kept on the turn as what was copied and inserted from which code
// block). The conversations are those lib/chat.js keeps (server.conversations).

module.exports = function register(server) {
  /** Finds a turn by its id, in the named conversation or in any. */
  const findTurn = (turnId, conversationId) => {
    const all = server.conversations || new Map();
    const ids = conversationId ? [conversationId] : [...all.keys()];
    for (const id of ids) {
      const conversation = all.get(id);
      const turn = conversation && conversation.turns.find((t) => t.turnId === turnId);
      if (turn) return { id, conversation, turn };
    }
    return null;
  };

  const requireTurn = (params) => {
    const p = params || {};
    const found = typeof p.turnId === 'string' ? findTurn(p.turnId, p.conversationId) : null;
    if (!found) throw new server.RpcError(server.ErrorCodes.InvalidParams, `Unknown turn ${p.turnId}`);
    return found;
  };

  server.onRequest('conversation/turnDelete', (params) => {
    const { id, conversation, turn } = requireTurn(params);
    conversation.turns.splice(conversation.turns.indexOf(turn), 1);
    server.log('info', `turn ${turn.turnId} deleted from conversation ${id} (${conversation.turns.length} turn(s) left)`);
    return 'OK';
  });

  server.onRequest('conversation/rating', (params) => {
    const { turn } = requireTurn(params);
    const rating = Number(params.rating) || 0;
    turn.rating = Math.sign(rating);
    server.log('info', `turn ${turn.turnId} rated ${turn.rating > 0 ? 'helpful' : turn.rating < 0 ? 'unhelpful' : 'unrated'}`);
    return 'OK';
  });

  const codeBlockUse = (kind, chars) => (params) => {
    const { turn } = requireTurn(params);
    const use = { codeBlockIndex: params.codeBlockIndex, source: params.source, characters: chars(params), totalCharacters: params.totalCharacters };
    (turn[kind] = turn[kind] || []).push(use);
    server.log('info', `${use.characters} of ${use.totalCharacters} character(s) of code block ${use.codeBlockIndex} of turn ${turn.turnId} ${kind} (${use.source})`);
    return 'OK';
  };
  server.onRequest('conversation/copyCode', codeBlockUse('copied', (p) => p.copiedCharacters));
  server.onRequest('conversation/insertCode', codeBlockUse('inserted', (p) => p.acceptedLength));
};
