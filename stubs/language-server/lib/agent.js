'use strict';
// Replacement language server, agent part: the stand-in for the language model of Agent turns. It
// picks the plug-in's client tools by simple rules from the user's message and the files it was sent
// ("run ls", "check errors in calc.py", "create hello.py that prints hi", "add a docstring to add in
// calc.py"; the edit rules are lib/edit.js), asks for confirmation where the settings want it
// (conversation/invokeClientToolConfirmation), calls the tools (conversation/invokeClientTool), shows
// each call as an agent round in $/progress and answers from what the tools returned.
// A turn that reaches maxToolCallingLoop tool calls ends asking to continue (error code 10000);
// the user's "Continue" turn runs the calls left.
// It also keeps the tool statuses the plug-in sets (conversation/updateToolsStatus): a tool turned
// off is not called. The built-in modes' statuses are kept in memory (the plug-in sends them again to
// a restarted server); a custom mode's, with its MCP tools' (lib/mcp.js), in the state file, where
// conversation/modes reads them as the mode's customTools (lib/chat.js).

const path = require('path');
const crypto = require('crypto');
const { fileURLToPath } = require('url');
const { proposeEdits, resolveFile, workspaceRoots, HELP } = require('./edit');

const READ_ONLY = new Set(['get_errors', 'get_terminal_output']);

function toPath(uri) {
  try { return typeof uri === 'string' && uri.startsWith('file:') ? fileURLToPath(uri) : null; } catch (e) { return null; }
}

/** A terminal rule key is a command name or a /regex/flags; true auto-approves, false asks. */
function ruleMatches(key, command) {
  const re = /^\/(.*)\/([a-z]*)$/s.exec(key);
  if (re) {
    try { return new RegExp(re[1], re[2].replace(/[^gimsuy]/g, '')).test(command); } catch (e) { return false; }
  }
  return command.split(/\s*(?:&&|\|\||;|\|)\s*/).some((part) => part.trim().split(/\s+/)[0] === key);
}

/** True when the terminal rules approve the command: some rule approves it and none asks. */
function terminalApproved(rules, command) {
  const hits = Object.entries(rules || {}).filter(([key]) => ruleMatches(key, command));
  return hits.length > 0 && hits.every(([, approve]) => approve === true);
}

function globToRegExp(glob) {
  const src = glob.split(/(\*\*\/|\*\*|\*|\?)/).map((part) => ({ '**/': '(?:.*/)?', '**': '.*', '*': '[^/]*', '?': '[^/]' }[part]
    || part.replace(/[.+^${}()|[\]\\]/g, '\\$&'))).join('');
  return new RegExp(`(^|/)${src}$`);
}

/** The edit rule that asks before the file is written, if any: the last rule matching the file decides. */
function sensitiveRule(server, rules, file) {
  let found = null;
  for (const rule of rules || []) {
    if (!rule || !rule.pattern) continue;
    const re = globToRegExp(rule.pattern);
    const rel = workspaceRoots(server).map((root) => path.relative(root, file).split(path.sep).join('/')).find((r) => !r.startsWith('..'));
    if (re && (re.test(file.split(path.sep).join('/')) || (rel && re.test(rel)))) found = rule;
  }
  return found && !found.autoApprove ? found : null;
}

function resultText(result) {
  return ((result && result.content) || []).map((p) => p && p.value).filter((v) => typeof v === 'string').join('\n');
}

/** The get_errors result told plainly: each error with its file and line. */
function errorsText(text) {
  const found = [];
  for (const [, file, body] of text.matchAll(/<errors path="([^"]*)">([\s\S]*?)<\/errors>/g)) {
    for (const [, severity, line, message] of body.matchAll(/<compileError severity="([^"]*)" line="(\d+)"[^>]*>\s*([\s\S]*?)\s*<\/compileError>/g)) {
      found.push(`- \`${path.basename(file)}\`, line ${line}: ${message} (${severity.toLowerCase()})`);
    }
  }
  return found.length ? `I found ${found.length} problem(s):\n${found.join('\n')}` : text;
}

/** The tool calls the message asks for, in order. */
function plan(server, question, params) {
  const calls = [];
  const notes = [];
  const roots = workspaceRoots(server, params.workspaceFolders);
  const sent = (params.references || []).map((r) => toPath(r && r.uri)).filter(Boolean);
  if (params.doc && params.doc.uri && toPath(params.doc.uri)) sent.push(toPath(params.doc.uri));
  let m;
  if ((m = /\brun\s+(?:the\s+command\s+)?(?:[`"'](.+?)[`"']|(.+?))(\s+in\s+the\s+background)?\s*$/i.exec(question))) {
    const command = (m[1] || m[2]).trim();
    const isBackground = !!m[3];
    calls.push({ name: 'run_in_terminal', input: { command, explanation: `Runs \`${command}\` in the project folder.`, isBackground },
      progress: `Running \`${command}\`` });
    if (isBackground) calls.push({ name: 'get_terminal_output', input: null, progress: 'Reading the terminal output' });
    return { calls, notes };
  }
  if ((m = /\b(?:errors?|problems?)\b.*?\b(?:in|of)\s+([\w./-]+\.\w+)/i.exec(question))) {
    const file = resolveFile(server, m[1], sent, roots);
    calls.push({ name: 'get_errors', input: { filePaths: [file] }, progress: `Checking \`${path.basename(file)}\` for errors` });
    return { calls, notes };
  }
  const proposed = proposeEdits(server, question, sent, roots);
  for (const edit of proposed.edits) {
    calls.push(edit.created
      ? { name: 'create_file', input: { filePath: edit.file, content: edit.text }, progress: `Creating \`${path.basename(edit.file)}\``, edit }
      : { name: 'insert_edit_into_file', input: { filePath: edit.file, code: edit.text, explanation: edit.description }, progress: `Editing \`${path.basename(edit.file)}\``, edit });
  }
  return { calls, notes: proposed.notes };
}

const AGENT_HELP = 'None of my tools fits your message, so I only report what I found. I also run commands ("run COMMAND", '
  + 'optionally "in the background") and check files ("check errors in FILE"). ' + HELP;

module.exports = function register(server) {
  server.agentHelp = AGENT_HELP;
  const builtIn = {}; // tool name -> 'enabled' | 'disabled'
  const kept = () => server.store.data.modeTools || (server.store.data.modeTools = {}); // custom mode id -> { tool -> status }
  // Built-in modes share one set of statuses; a turn in a built-in mode sends the mode's name as its id.
  const modeKey = (customChatModeId) => (!customChatModeId || ['Ask', 'Edit', 'Agent'].includes(customChatModeId) ? 'built-in' : customChatModeId);
  const statusesOf = (customChatModeId) => (modeKey(customChatModeId) === 'built-in' ? builtIn : kept()[customChatModeId] || {});
  const enabled = (name, customChatModeId) => statusesOf(customChatModeId)[name] !== 'disabled';

  /** Keeps statuses ([tool, status] pairs; an MCP tool as "server/tool") of a custom mode in the state file. */
  server.keepModeTools = (modeId, pairs) => {
    const statuses = kept()[modeId] || (kept()[modeId] = {});
    for (const [tool, status] of pairs) statuses[tool] = status === 'disabled' ? 'disabled' : 'enabled';
    server.store.save();
  };
  server.modeTools = (modeId) => kept()[modeId] || null;

  server.onRequest('conversation/updateToolsStatus', (params) => {
    const p = params || {};
    const key = modeKey(p.customChatModeId);
    const pairs = (p.tools || []).filter((t) => t && t.name).map((t) => [t.name, t.status]);
    if (key === 'built-in') for (const [tool, status] of pairs) builtIn[tool] = status === 'disabled' ? 'disabled' : 'enabled';
    else server.keepModeTools(key, pairs);
    server.log('info', `tool status for ${key}: ${(p.tools || []).map((t) => `${t.name}=${t.status}`).join(', ')}`);
    return (server.clientTools || []).map((t) => Object.assign({}, t, { status: enabled(t.name, p.customChatModeId) ? 'enabled' : 'disabled' }));
  });

  const sleep = (ms) => new Promise((r) => setTimeout(r, ms));

  /** Whether the call must be confirmed by the user, and how to ask. */
  function confirmation(call) {
    const agent = server.setting('github.copilot.agent') || {};
    if (agent.toolConfirmAutoApprove === true || READ_ONLY.has(call.name)) return null;
    const tool = (server.clientTools || []).find((t) => t.name === call.name) || {};
    if (call.name === 'run_in_terminal') {
      if (terminalApproved(agent.tools && agent.tools.terminal && agent.tools.terminal.autoApprove, call.input.command)) return null;
      const messages = tool.confirmationMessages || {};
      return { name: call.name, title: messages.title || 'Run command in terminal', message: messages.message || `Run \`${call.input.command}\`?`, input: call.input };
    }
    if (call.edit) {
      // The server's default rules stay in force before the plug-in's list, so a later rule of the list wins.
      const sent = (agent.tools && agent.tools.edit && agent.tools.edit.autoApprove) || [];
      const defaults = server.conn.requestHandlers.get('getDefaultFileSafetyRules')().defaultRules;
      const rule = sensitiveRule(server, defaults.concat(sent), call.edit.file);
      if (!rule) return null;
      const verb = call.name === 'create_file' ? 'create' : 'edit';
      return { name: `copilot.${call.name}`, title: `Allow ${verb} of a sensitive file?`,
        message: `\`${path.basename(call.edit.file)}\` matches the rule "${rule.description || rule.pattern}".`,
        input: Object.assign({ ruleDescription: rule.description || rule.pattern }, call.input) };
    }
    return null;
  }

  /** Runs an Agent turn; answers the text of the reply, streamed by the chat part. */
  server.agentTurn = async function agentTurn({ progress, conversationId, turnId, conversation, params, question }) {
    // A turn stopped at maxToolCallingLoop keeps its calls left; the user's "Continue" resumes them.
    const left = /^continue\b/i.test(question.trim()) ? conversation.toolCallsLeft : null;
    conversation.toolCallsLeft = null;
    const { calls, notes } = left ? { calls: left.calls, notes: [] } : plan(server, question, params);
    const limit = Number((server.setting('github.copilot.agent') || {}).maxToolCallingLoop) || 25;
    server.log('info', `agent turn: ${calls.map((c) => c.name).join(', ') || 'no tool'} for "${question.slice(0, 80)}"`);
    if (calls.length === 0) return notes.join('\n\n') || null;
    // The plug-in takes the turn id from the turn's first report, handled after requests: it goes first.
    progress({ kind: 'report' });
    await sleep(1000);
    const lines = [];
    let roundId = 0;
    let lastTerminalId = left ? left.lastTerminalId : null;
    for (const [index, call] of calls.entries()) {
      if (conversation.cancelled === turnId) return lines.join('\n\n');
      if (roundId >= limit) {
        conversation.toolCallsLeft = { calls: calls.slice(index), lastTerminalId };
        return { error: { code: 10000, message: `${lines.join('\n\n')}\n\nThis turn has made ${limit} tool call(s), the most the settings allow; ${calls.length - index} more are planned. Continue to let them run.`.trim() } };
      }
      roundId++;
      const toolCallId = crypto.randomUUID();
      const round = (status, extra) => progress({ kind: 'report', editAgentRounds: [{ roundId, reply: '', toolCalls: [Object.assign({ id: toolCallId, name: call.name, toolType: 'client', progressMessage: call.progress, status, input: call.input || {} }, extra)] }] });
      const ids = { conversationId, turnId, toolCallId, roundId };
      if (!(server.clientTools || []).some((t) => t.name === call.name)) {
        lines.push(`The tool \`${call.name}\` is not registered by the IDE, so I could not use it.`);
        continue;
      }
      if (!enabled(call.name, params.customChatModeId)) {
        lines.push(`The tool \`${call.name}\` is turned off for this mode, so I did not use it.`);
        continue;
      }
      if (call.name === 'get_terminal_output') {
        if (!lastTerminalId) continue;
        await sleep(800);
        call.input = { id: lastTerminalId };
      }
      round('running');
      const ask = confirmation(call);
      if (ask) {
        const [answer] = await server.request('conversation/invokeClientToolConfirmation', Object.assign(ask, ids));
        if (!answer || answer.result !== 'accept') {
          round('cancelled');
          lines.push(`You skipped \`${call.name}\` (${call.progress.replace(/`/g, '')}), so I did not do it.`);
          continue;
        }
      }
      server.log('info', `agent calls ${call.name} (round ${roundId})`);
      let result;
      let error;
      try {
        [result, error] = await server.request('conversation/invokeClientTool', Object.assign({ name: call.name, input: call.input }, ids));
      } catch (e) {
        error = { message: e.message };
      }
      const text = resultText(result);
      const failed = !!error || (result && result.status === 'error');
      const cancelled = result && result.status === 'cancelled';
      round(failed ? 'error' : cancelled ? 'cancelled' : 'completed', failed ? { error: (error && error.message) || text } : {});
      const idMatch = /ID=([\w-]+)/.exec(text);
      if (idMatch) lastTerminalId = idMatch[1];
      if (failed) lines.push(`\`${call.name}\` failed: ${(error && error.message) || text}`);
      else if (cancelled) lines.push(`\`${call.name}\` was cancelled: ${text}`);
      else if (call.edit) lines.push(`${call.edit.description} The change is waiting for you to accept or discard it.`);
      else if (call.name === 'get_errors') lines.push(errorsText(text));
      else if (call.name === 'run_in_terminal' && !call.input.isBackground) lines.push(`I ran \`${call.input.command}\`. ${text.replace(/^Executed command: '.*?'\. .*?\n\n/s, '')}`);
      else lines.push(text);
    }
    // The model answers from the tools' results in a round of its own, which takes time as the first one did.
    await sleep(1000);
    return [...lines, ...notes].join('\n\n') || HELP;
  };
};
