'use strict';
// Replacement language server, models part: copilot/models and copilot/models/getModelMetadataList
// from one small model list (the free plan's models and premium ones), copilot/setModelPolicy
// (the policy state a premium model was given, kept in the state file), and the models brought
// with the user's own keys (copilot/byok/*: provider models and API keys, kept in the state file;
// a key is never sent back in full). A turn names the model that answered, and a premium model
// whose policy was not enabled ends its turn with the error the plug-in answers with an Enable
// button. Every model is answered by the same local stand-in model.

const FREE_PLAN_NAME = 'free';
const CHAT_SCOPES = ['chat-panel', 'edit-panel', 'agent-panel', 'inline'];

/** The built-in models: family, display name, scopes, premium or not, the plan's default and fallback. */
const BUILT_IN = [
  { id: 'local-chat', family: 'local-chat', name: 'Local stand-in chat', scopes: CHAT_SCOPES, premium: false, multiplier: 0, isChatDefault: true, isChatFallback: true, vision: false },
  { id: 'local-chat-vision', family: 'local-chat-vision', name: 'Local stand-in chat with images', scopes: CHAT_SCOPES, premium: false, multiplier: 0, isChatDefault: false, isChatFallback: false, vision: true },
  { id: 'local-chat-pro', family: 'local-chat-pro', name: 'Local stand-in chat pro', scopes: CHAT_SCOPES, premium: true, multiplier: 1, isChatDefault: false, isChatFallback: false, vision: true },
  { id: 'local-completions', family: 'local-completions', name: 'Local stand-in completions', scopes: ['completion'], premium: false, multiplier: 0, isChatDefault: false, isChatFallback: false, vision: false },
];

/** A key shown back to the client: its first and last characters only. */
function maskKey(key) {
  if (typeof key !== 'string' || key.length === 0) return null;
  if (key.length <= 8) return '*'.repeat(key.length);
  return `${key.slice(0, 3)}${'*'.repeat(Math.min(12, key.length - 7))}${key.slice(-4)}`;
}

module.exports = function register(server) {
  const data = () => {
    const d = server.store.data;
    if (!d.modelPolicies || typeof d.modelPolicies !== 'object') d.modelPolicies = {};
    if (!d.byok || typeof d.byok !== 'object') d.byok = { models: [], apiKeys: {} };
    return d;
  };

  const policyState = (m) => (m.premium ? (data().modelPolicies[m.id] || 'unconfigured') : 'enabled');
  const terms = (m) => (m.premium
    ? `${m.name} is a premium model; each request counts as ${m.multiplier} premium request. Enable it to use it: [model settings](https://github.com/settings/copilot)`
    : `${m.name} is included in the ${FREE_PLAN_NAME} plan`);

  const toCopilotModel = (m) => ({
    modelFamily: m.family,
    modelName: m.name,
    id: m.id,
    modelPolicy: { state: policyState(m), terms: terms(m) },
    scopes: m.scopes,
    preview: false,
    isChatDefault: m.isChatDefault,
    isChatFallback: m.isChatFallback,
    capabilities: { supports: { vision: m.vision } },
    billing: { isPremium: m.premium, multiplier: m.multiplier },
    providerName: null,
    byokCapabilities: null,
  });

  server.onRequest('copilot/models', () => {
    server.requireSignedIn();
    return BUILT_IN.map(toCopilotModel);
  });

  server.onRequest('copilot/models/getModelMetadataList', () => ({
    models: BUILT_IN.map((m) => ({
      id: m.id,
      name: m.name,
      version: '1.0.0',
      model_picker_enabled: m.scopes.some((s) => s.endsWith('-panel')),
      is_chat_default: m.isChatDefault,
      is_chat_fallback: m.isChatFallback,
      capabilities: { supports: { vision: m.vision } },
      billing: { isPremium: m.premium, multiplier: m.multiplier },
      object: 'model',
      preview: false,
      policy: { state: policyState(m), terms: terms(m) },
      supported_endpoints: m.scopes.includes('completion') ? ['/completions'] : ['/chat/completions'],
    })),
    xGithubRequestId: require('crypto').randomUUID(),
  }));

  server.onRequest('copilot/setModelPolicy', (params) => {
    server.requireSignedIn();
    const id = params && params.model;
    const m = BUILT_IN.find((x) => x.id === id || x.family === id);
    if (!m) throw new server.RpcError(server.ErrorCodes.InvalidParams, `Unknown model ${id}`);
    const status = params.status === 'enabled' ? 'enabled' : 'disabled';
    if (m.premium) {
      data().modelPolicies[m.id] = status;
      server.store.save();
    }
    server.log('info', `model policy of ${m.id} is ${policyState(m)}`);
    return 'OK';
  });

  // --- bring your own key ---

  const byokModels = () => data().byok.models;
  const findByok = (provider, id) => byokModels().find((x) => x.providerName === provider && x.modelId === id);

  server.onRequest('copilot/byok/listModels', (params) => {
    const provider = params && params.providerName;
    const models = byokModels().filter((m) => !provider || m.providerName === provider);
    // A provider's own list needs its key; Azure lists only the deployments added with their keys.
    if (provider && params.enableFetchUrl && provider !== 'Azure' && !data().byok.apiKeys[provider]) {
      throw new server.RpcError(server.ErrorCodes.InvalidRequest, `No API key is saved for ${provider}`);
    }
    return {
      models,
      // Provider catalogues are not fetched: this replacement talks to no model provider.
      message: params && params.enableFetchUrl && provider ? `${provider} lists only the models added here; provider catalogues are not fetched` : null,
    };
  });

  server.onRequest('copilot/byok/saveModel', (params) => {
    const p = params || {};
    if (!p.providerName || !p.modelId) return { success: false, message: 'providerName and modelId are required' };
    const model = {
      modelId: p.modelId,
      providerName: p.providerName,
      isRegistered: !!p.isRegistered,
      isCustomModel: !!p.isCustomModel,
      deploymentUrl: p.deploymentUrl || null,
      modelCapabilities: p.modelCapabilities || { name: p.modelId, maxInputTokens: null, maxOutputTokens: null, toolCalling: false, vision: false },
    };
    const list = byokModels();
    const i = list.findIndex((x) => x.providerName === p.providerName && x.modelId === p.modelId);
    if (i >= 0) list[i] = model; else list.push(model);
    if (p.apiKey) data().byok.apiKeys[p.providerName] = { apiKey: p.apiKey, modelId: null };
    server.store.save();
    server.log('info', `BYOK model ${p.providerName}/${p.modelId} saved (${model.isRegistered ? 'in the picker' : 'not in the picker'})`);
    return { success: true, message: null };
  });

  server.onRequest('copilot/byok/deleteModel', (params) => {
    const p = params || {};
    const list = byokModels();
    const i = list.findIndex((x) => x.providerName === p.providerName && x.modelId === p.modelId);
    if (i < 0) return { success: false, message: `No model ${p.modelId} of ${p.providerName}` };
    list.splice(i, 1);
    server.store.save();
    return { success: true, message: null };
  });

  server.onRequest('copilot/byok/listApiKeys', (params) => {
    const provider = params && params.providerName;
    const keys = data().byok.apiKeys;
    return {
      apiKeys: Object.keys(keys).filter((name) => !provider || name === provider)
        .map((name) => ({ providerName: name, modelId: keys[name].modelId || null, apiKey: maskKey(keys[name].apiKey) })),
    };
  });

  server.onRequest('copilot/byok/saveApiKey', (params) => {
    const p = params || {};
    if (!p.providerName || typeof p.apiKey !== 'string' || !p.apiKey.trim()) return { success: false, message: 'providerName and apiKey are required' };
    data().byok.apiKeys[p.providerName] = { apiKey: p.apiKey.trim(), modelId: p.modelId || null };
    server.store.save();
    return { success: true, message: null };
  });

  server.onRequest('copilot/byok/deleteApiKey', (params) => {
    const provider = params && params.providerName;
    const keys = data().byok.apiKeys;
    if (!provider || !keys[provider]) return { success: false, message: `No API key is saved for ${provider}` };
    delete keys[provider];
    server.store.save();
    return { success: true, message: null };
  });

  // --- the model of a turn ---

  /** The model a turn asked for (family or id, with a provider for BYOK), else the plan's default. */
  server.turnModel = function (params) {
    const asked = params && params.model;
    const provider = params && params.modelProviderName;
    if (provider) {
      const m = findByok(provider, asked);
      const name = m ? ((m.modelCapabilities && m.modelCapabilities.name) || m.modelId) : asked;
      return { modelName: name, modelProviderName: provider, billingMultiplier: 0, known: !!m };
    }
    const m = BUILT_IN.find((x) => x.id === asked || x.family === asked) || BUILT_IN.find((x) => x.isChatDefault);
    return { modelName: m.name, modelProviderName: null, billingMultiplier: m.multiplier, model: m, known: true };
  };

  (server.turnContributors = server.turnContributors || []).unshift(async (params) => {
    const chosen = server.turnModel(params);
    if (!chosen.known) {
      return { error: { message: `The model ${chosen.modelName} of ${chosen.modelProviderName} is not registered; add it under Manage models.`, code: 400, reason: 'model_not_supported', modelName: chosen.modelName, modelProviderName: chosen.modelProviderName, responseIsIncomplete: true, responseIsFiltered: false } };
    }
    if (chosen.model && policyState(chosen.model) !== 'enabled') {
      return { error: { message: `${chosen.modelName} is a premium model that is not enabled.`, code: 400, reason: 'model_not_supported', modelName: chosen.modelName, modelProviderName: null, responseIsIncomplete: true, responseIsFiltered: false } };
    }
    return { parts: [`_Answered by ${chosen.modelName}${chosen.modelProviderName ? ` (${chosen.modelProviderName}, your key)` : ''}._`] };
  });
};

module.exports.maskKey = maskKey;
