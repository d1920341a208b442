// A test's own small MCP server (stdio), written with the MCP SDK the language server replacement
// installs (run with NODE_PATH=stubs/language-server/node_modules). Its tools ask back through the
// client: ask_name elicits a name from the user, confirm_go a bare confirmation, summarize asks the client's model (sampling).
'use strict';
const { McpServer } = require('@modelcontextprotocol/sdk/server/mcp.js');
const { StdioServerTransport } = require('@modelcontextprotocol/sdk/server/stdio.js');
const { z } = require('zod');

const server = new McpServer({ name: 'cyvotia-test-server', version: '1.0.0' });

server.registerTool('ask_name', { description: 'Asks the user for a name and greets it', inputSchema: {} }, async () => {
  const answer = await server.server.elicitInput({
    message: 'Who should be greeted?',
    requestedSchema: { type: 'object', properties: { name: { type: 'string', title: 'Name', description: 'The name to greet' } }, required: ['name'] },
  });
  const text = answer.action === 'accept' ? `Hello, ${answer.content.name}!` : `No name was given (${answer.action}).`;
  return { content: [{ type: 'text', text }] };
});

server.registerTool('confirm_go', { description: 'Asks the user to confirm, with a form of no fields', inputSchema: {} }, async () => {
  const answer = await server.server.elicitInput({ message: 'Go ahead?', requestedSchema: { type: 'object', properties: {} } });
  return { content: [{ type: 'text', text: `Confirmation: ${answer.action}` }] };
});

server.registerTool('summarize', { description: 'Asks the client model to summarize a text', inputSchema: { text: z.string() } }, async ({ text }) => {
  try {
    const reply = await server.server.createMessage({ messages: [{ role: 'user', content: { type: 'text', text: `Summarize: ${text}` } }], maxTokens: 100 });
    return { content: [{ type: 'text', text: `Sampled by ${reply.model}: ${reply.content.text}` }] };
  } catch (e) {
    return { content: [{ type: 'text', text: `Sampling failed: ${e.message}` }], isError: true };
  }
});

server.connect(new StdioServerTransport());
