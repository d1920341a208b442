'use strict';
// Replacement language server, coding-agent part. The coding-agent service is a plain stand-in:
// a chat turn sent with agentSlug `github-copilot-coding-agent` is recorded as a pull request of
// the workspace folder's git repository (its branch named from the request, its changed files the
// repository files the request references or names), announced with `copilot/codingAgentMessage`,
// and kept with the sign-in state. githubApi/searchPR, githubApi/listPullRequestChangedFiles and
// githubApi/cancelCodingAgent answer from these records. The stand-in agent does no work itself:
// a job stays in progress until it is cancelled.

const path = require('path');
const { execFileSync } = require('child_process');
const { fileURLToPath } = require('url');

const CODING_AGENT_SLUG = 'github-copilot-coding-agent';
const AGENT_LOGIN = 'Copilot';

function toPath(uri) {
  try { return typeof uri === 'string' && uri.startsWith('file:') ? fileURLToPath(uri) : null; } catch (e) { return null; }
}

function git(dir, args) {
  try {
    return execFileSync('git', ['-C', dir, ...args], { encoding: 'utf8', stdio: ['ignore', 'pipe', 'ignore'] }).trim();
  } catch (e) {
    return null;
  }
}

/** The git repository of a folder: its top folder, owner and name (from the origin remote, else the local user and folder name). */
function repositoryOf(folder, user) {
  const dir = toPath(folder);
  const top = dir && git(dir, ['rev-parse', '--show-toplevel']);
  if (!top) return null;
  const remote = git(top, ['remote', 'get-url', 'origin']) || '';
  const m = /[:/]([^/:]+)\/([^/]+?)(?:\.git)?\/?$/.exec(remote);
  return m ? { top, owner: m[1], name: m[2] } : { top, owner: user, name: path.basename(top) };
}

/** The repository files the request references or names (by path or by file name). */
function changedFiles(repo, question, references) {
  const files = (git(repo.top, ['ls-files']) || '').split('\n').filter(Boolean);
  const referenced = new Set((references || []).map((r) => toPath(r && r.uri)).filter(Boolean)
    .map((p) => path.relative(repo.top, p).split(path.sep).join('/')));
  const words = new Set((question.match(/[\w./-]+/g) || []).map((w) => w.replace(/[.]+$/, '')));
  return files.filter((f) => referenced.has(f) || words.has(f) || words.has(path.posix.basename(f)));
}

function branchName(question, number) {
  const slug = question.toLowerCase().replace(/[^a-z0-9]+/g, '-').replace(/^-+|-+$/g, '').split('-').slice(0, 6).join('-');
  return `cyvotia/${slug || 'task'}-${number}`;
}

module.exports = function register(server) {
  const jobs = () => {
    if (!Array.isArray(server.store.data.codingAgentJobs)) server.store.data.codingAgentJobs = [];
    return server.store.data.codingAgentJobs;
  };

  const folderOf = (params) => params.workspaceFolder || ([...server.workspaceFolders.values()][0] || {}).uri;

  /** Records the job; answers with the pull request, or with why there can be none. */
  function delegate(params, question) {
    const repo = repositoryOf(folderOf(params), server.auth.user);
    if (!repo) return { error: 'The coding agent works on a git repository, and the workspace folder is not in one.' };
    const all = jobs();
    const number = all.filter((j) => j.repository.owner.login === repo.owner && j.repository.name === repo.name).length + 1;
    const files = changedFiles(repo, question, params.references);
    const branch = branchName(question, number);
    const pr = {
      id: Date.now() * 1000 + all.length,
      number,
      title: question.split('\n')[0].slice(0, 80) || 'Coding agent task',
      html_url: `https://github.com/${repo.owner}/${repo.name}/pull/${number}`,
      user: { login: AGENT_LOGIN },
      repository: { owner: { login: repo.owner }, name: repo.name },
      draft: true,
      body: `${question}\n\nBranch: ${branch}\nRequested by: ${server.auth.user}`,
      copilotWorkStatus: 'in_progress',
      state: 'open',
      involves: [server.auth.user],
      files,
    };
    all.push(pr);
    server.store.save();
    server.log('info', `coding agent job recorded as ${repo.owner}/${repo.name}#${number} (${files.length} file(s))`);
    return { pr, branch };
  }

  async function announce(token, ids, params, question) {
    await new Promise((r) => setTimeout(r, 20));
    const progress = (value) => server.notify('$/progress', { token, value: Object.assign({}, ids, value) });
    progress({ kind: 'begin', title: question.slice(0, 40) });
    const { pr, branch, error } = delegate(params, question);
    if (error) {
      progress({ kind: 'end', error: { message: error, responseIsIncomplete: true, responseIsFiltered: false } });
      return;
    }
    progress({ kind: 'report', reply: `The coding agent took the task as pull request #${pr.number} of ${pr.repository.owner.login}/${pr.repository.name}.` });
    // The message names the turn, so it follows once the client has had the turn's report.
    await new Promise((r) => setTimeout(r, 300));
    await server.request('copilot/codingAgentMessage', {
      title: `#${pr.number} ${pr.title}`,
      description: `Branch ${branch}; ${pr.files.length ? `changes ${pr.files.join(', ')}` : 'no file named yet'}.`,
      prLink: pr.html_url,
      conversationId: ids.conversationId,
      turnId: ids.turnId,
    }, 10000).catch((e) => server.log('warn', `copilot/codingAgentMessage failed: ${e.message}`));
    progress({ kind: 'end' });
  }

  // A coding-agent turn goes through the chat's own handler without its token (so the chat keeps
  // the conversation but streams no answer), then is announced here.
  const wrap = (method, slugOf, questionOf) => {
    const chat = server.conn.requestHandlers.get(method);
    if (!chat) return;
    server.onRequest(method, async (params, ctx) => {
      const p = params || {};
      if (slugOf(p) !== CODING_AGENT_SLUG) return chat(params, ctx);
      const result = await chat(Object.assign({}, p, { workDoneToken: null }), ctx);
      const question = questionOf(p);
      if (p.workDoneToken !== undefined && p.workDoneToken !== null) {
        announce(p.workDoneToken, { conversationId: result.conversationId, turnId: result.turnId }, p, question)
          .catch((e) => server.log('error', `coding agent turn failed: ${e && e.stack || e}`));
      }
      return Object.assign(result, { agentSlug: CODING_AGENT_SLUG });
    });
  };
  const text = (m) => (typeof m === 'string' ? m : Array.isArray(m) ? m.map((x) => (x && x.text) || '').join('\n') : (m && m.text) || '');
  const lastTurn = (p) => (Array.isArray(p.turns) && p.turns.length ? p.turns[p.turns.length - 1] : {});
  wrap('conversation/create', (p) => lastTurn(p).agentSlug, (p) => text(lastTurn(p).request));
  wrap('conversation/turn', (p) => p.agentSlug, (p) => text(p.message));

  // --- the GitHub API stand-in over the records ---

  const find = (owner, name, match) => jobs().find((j) => j.repository.owner.login === owner && j.repository.name === name && match(j));
  const publicPr = ({ state, involves, files, ...pr }) => pr;

  server.onRequest('githubApi/searchPR', (params) => {
    const auth = server.requireSignedIn();
    const p = params || {};
    const repo = repositoryOf(p.workspaceFolder || folderOf(p), auth.user);
    const query = String(p.query || '')
      .replace(/\$\{owner\}/g, repo ? repo.owner : '').replace(/\$\{repository\}/g, repo ? repo.name : '')
      .replace(/\$\{user\}/g, auth.user);
    const terms = query.split(/\s+/).filter(Boolean).map((t) => t.split(':'));
    const keep = (j) => terms.every(([key, ...rest]) => {
      const value = rest.join(':');
      if (key === 'repo') return `${j.repository.owner.login}/${j.repository.name}` === value;
      if (key === 'is') return value === 'pull-request' || value === 'pr' || j.state === value;
      if (key === 'author') return value === '@copilot' ? j.user.login === AGENT_LOGIN : j.user.login === value;
      if (key === 'involves') return j.involves.includes(value);
      return true;
    });
    return { pullRequests: jobs().filter(keep).map(publicPr) };
  });

  server.onRequest('githubApi/listPullRequestChangedFiles', (params) => {
    server.requireSignedIn();
    const p = params || {};
    const job = find(p.repoOwner, p.repoName, (j) => j.number === p.pullRequestNumber);
    if (!job) throw new server.RpcError(server.ErrorCodes.InvalidParams, `No pull request #${p.pullRequestNumber} in ${p.repoOwner}/${p.repoName}`);
    return { files: job.files.map((fileName) => ({ fileName, status: 'modified' })) };
  });

  server.onRequest('githubApi/cancelCodingAgent', (params) => {
    server.requireSignedIn();
    const p = params || {};
    const job = find(p.repoOwner, p.repoName, (j) => j.id === p.pullRequestId);
    if (!job) return { success: false, message: `No coding agent job for pull request ${p.pullRequestId} in ${p.repoOwner}/${p.repoName}` };
    if (job.copilotWorkStatus !== 'in_progress') return { success: false, message: `The job of #${job.number} is not in progress` };
    job.copilotWorkStatus = 'error';
    job.body += `\nCancelled by ${server.auth.user}`;
    server.store.save();
    server.log('info', `coding agent job of ${p.repoOwner}/${p.repoName}#${job.number} cancelled`);
    return { success: true, message: `Cancelled the coding agent job of #${job.number}` };
  });
};
