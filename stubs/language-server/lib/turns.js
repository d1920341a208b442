'use strict';
// Replacement language server, part for what the plug-in does with the turns of a conversation:
// conversation/turnDelete (the turn leaves its conversation), conversation/rating (kept by turn:
// 1 helpful, -1 unhelpful, 0 none), conversation/copyCode and conversation/insertCode (kept by
// turn: what was copied or inserted from which code block). The conversations are those
// lib/chat.js keeps (server.conversations).

module.exports = function register(server) {
  const ratings = new Map(); // turnId -> -1 | 0 | 1
  const codeBlockUses = new Map(); // turnId -> [{ kind, codeBlockIndex, source, characters, totalCharacters }]

  server.onRequest('conversation/turnDelete', (params) => {
    const p = params || {};
    const conversation = server.conversations && server.conversations.get(p.conversationId);
    const index = conversation ? conversation.turns.findIndex((t) => t.turnId === p.turnId) : -1;
    if (index < 0) throw new server.RpcError(server.ErrorCodes.InvalidParams, `Unknown turn ${p.turnId} of conversation ${p.conversationId}`);
    conversation.turns.splice(index, 1);
    server.conversations.set(p.conversationId, conversation);
    server.log('info', `turn ${p.turnId} deleted from conversation ${p.conversationId} (${conversation.turns.length} turn(s) left)`);
    return 'OK';
  });

  server.onRequest('conversation/rating', (params) => {
    const p = params || {};
    if (typeof p.turnId !== 'string') throw new server.RpcError(server.ErrorCodes.InvalidParams, 'turnId is required');
    const rating = Math.sign(Number(p.rating) || 0);
    ratings.set(p.turnId, rating);
    server.log('info', `turn ${p.turnId} rated ${rating > 0 ? 'helpful' : rating < 0 ? 'unhelpful' : 'unrated'}`);
    return 'OK';
  });

  const codeBlockUse = (kind, characters) => (params) => {
    const p = params || {};
    if (typeof p.turnId !== 'string') throw new server.RpcError(server.ErrorCodes.InvalidParams, 'turnId is required');
    const use = { kind, codeBlockIndex: p.codeBlockIndex, source: p.source, characters: characters(p), totalCharacters: p.totalCharacters };
    codeBlockUses.set(p.turnId, (codeBlockUses.get(p.turnId) || []).concat(use));
    server.log('info', `${use.characters} of ${use.totalCharacters} character(s) of code block ${use.codeBlockIndex} of turn ${p.turnId} ${kind} (${use.source})`);
    return 'OK';
  };
  server.onRequest('conversation/copyCode', codeBlockUse('copied', (p) => p.copiedCharacters));
  server.onRequest('conversation/insertCode', codeBlockUse('inserted', (p) => p.acceptedLength));
};
